/*
 * The seekable animation state that FrameUpdater advances each frame: queued animations in an
 * ItemList, a current animation moving toward the state's target, and a listener told of changes.
 */
package unnamed

class SeekAnimation(
    @JvmField var fraction: Float,
    @JvmField var target: Float,
    @JvmField val durationMs: Long,
) {
    @JvmField var finished = false
}

fun interface ChangeListener {
    fun onChanged()
}

class ItemList {
    @JvmField var content: Array<Any?> = arrayOfNulls(8)
    @JvmField var size = 0

    fun isNotEmpty(): Boolean = size > 0

    fun add(item: Any?) {
        if (size == content.size) content = content.copyOf(size * 2)
        content[size++] = item
    }
}

class SeekAnimationState(@JvmField var durationScale: Double = 1.0) {
    @JvmField var lastFrameTime = 0L
    @JvmField val animations = ItemList()
    @JvmField var changeListener: ChangeListener? = null
    @JvmField var currentAnimation: SeekAnimation? = null
    @JvmField var target = 0f
    var fraction = 0f

    fun updateValues() {
        changeListener?.onChanged()
    }

    companion object {
        /** Moves the fraction toward the target by elapsed / duration, stopping exactly on the target. */
        @JvmStatic
        fun advance(animation: SeekAnimation, elapsedMs: Long) {
            val step = if (animation.durationMs > 0) elapsedMs.toFloat() / animation.durationMs else 1f
            animation.fraction = if (animation.fraction < animation.target) {
                (animation.fraction + step).coerceAtMost(animation.target)
            } else {
                (animation.fraction - step).coerceAtLeast(animation.target)
            }
        }
    }
}
