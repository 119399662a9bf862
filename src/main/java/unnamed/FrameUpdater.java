/*
 * Per-frame callback for a seekable animation state: mode 0 only records the frame time as a
 * baseline, and any other mode turns the gap since the last frame into a scaled elapsed time. That
 * time advances every queued animation, notifies the state's change listener, compacts the queue,
 * and then advances the current animation, pushing its fraction into the state. Both modes share
 * lastFrameTime, so the baseline call has to run before the advancing ones.
 */
package unnamed;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class FrameUpdater implements Function1<Object, Object> {
    public final byte mode;

    public final SeekAnimationState state;
    public FrameUpdater(SeekAnimationState seekState, byte mode) {
        this.mode = mode;

        this.state = seekState;
    }

    @Override
    public final Object invoke(Object obj) {
        long frameTime = (Long) obj;
        SeekAnimationState seekState = this.state;
        switch (this.mode) {
            case 0:
                seekState.lastFrameTime = frameTime;
                break;
            default:
                long elapsed = frameTime - seekState.lastFrameTime;
                seekState.lastFrameTime = frameTime;
                // Elapsed time is divided by durationScale and rounded; e.g. 16 with a scale of
                // 2.0 gives 8, so a larger scale slows every animation.
                long scaledElapsed = MathKt.roundToLong(elapsed / seekState.durationScale);
                ItemList animations = seekState.animations;
                if (animations.isNotEmpty()) {
                    Object[] items = animations.content;
                    int count = animations.size;
                    int removed = 0;
                    for (int index = 0; index < count; index++) {
                        SeekAnimation item = (SeekAnimation)items[index];
                        SeekAnimationState.advance(item, scaledElapsed);
                        // Each advanced item is marked finished, which the compaction pass below
                        // reads to decide whether to drop it.
                        item.finished = true;
                    }
                    ChangeListener callback = seekState.changeListener;
                    if (callback != null) {
                        callback.onChanged();
                    }
                    int size = animations.size;
                    Object[] content = animations.content;
                    IntRange range = RangesKt.until(0, size);
                    int start = range.getFirst();
                    int end = range.getLast();
                    // compact the list, dropping finished animations
                    if (start <= end) {
                        while (true) {
                            // Each slot shifts left by the number of finished items seen before
                            // it; a finished item is copied first and counted after, so the next
                            // kept item overwrites it.
                            content[start - removed] = content[start];
                            if (((SeekAnimation)content[start]).finished) {
                                removed++;
                            }
                            if (start != end) {
                                start++;
                                continue;
                            }
                            break;
                        }
                    }
                    // Vacated tail slots are nulled; e.g. size 5 with 2 removed clears indices 3
                    // and 4 and leaves size 3.
                    Arrays.fill(content, size - removed, size, null);
                    animations.size -= removed;
                }
                SeekAnimation animation = seekState.currentAnimation;
                if (animation != null) {
                    // The state's target is copied onto the animation before each advance, so a
                    // changed target takes effect on the next frame.
                    animation.target = seekState.target;
                    SeekAnimationState.advance(animation, scaledElapsed);
                    seekState.setFraction(animation.fraction);
                    // Only an exact fraction of 1.0 clears the current animation; updateValues
                    // still runs for that last frame.
                    if (animation.fraction == 1.0f) {
                        seekState.currentAnimation = null;
                    }
                    seekState.updateValues();
                }
        }
        return Unit.INSTANCE;
    }
}
