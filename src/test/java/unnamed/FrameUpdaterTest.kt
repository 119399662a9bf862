/*
 * Runs FrameUpdater modes 0 and 1 on one SeekAnimationState at set frame times and checks the
 * progress of queued and current animations and the change-listener calls.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class FrameUpdaterTest {
    @Test
    fun framesAdvanceQueuedAndCurrentAnimations() {
        val state = SeekAnimationState(2.0)
        var changes = 0
        state.changeListener = ChangeListener { changes++ }
        val queued = listOf(SeekAnimation(0f, 1f, 64), SeekAnimation(1f, 0f, 32), SeekAnimation(0.5f, 0.5f, 10))
        queued.forEach { state.animations.add(it) }
        val current = SeekAnimation(0f, 0f, 32)
        state.currentAnimation = current
        state.target = 1f

        FrameUpdater(state, 0).invoke(1000L)
        assertEquals(0, changes)
        FrameUpdater(state, 1).invoke(1032L)

        // One mode-1 frame updates every queued animation, then empties the queue and nulls its
        // backing slots, while the current animation stays.
        assertEquals(listOf(0.25f, 0.5f, 0.5f), queued.map { it.fraction })
        assertEquals(0, state.animations.size)
        assertArrayEquals(arrayOfNulls(3), state.animations.content.copyOf(3))
        assertEquals(0.5f, state.fraction)
        assertSame(current, state.currentAnimation)
        assertEquals(2, changes)

        // A later frame finishes the current animation toward target 1 and clears it.
        FrameUpdater(state, 1).invoke(1080L)
        assertEquals(1f, state.fraction)
        assertNull(state.currentAnimation)
        assertEquals(3, changes)
    }
}
