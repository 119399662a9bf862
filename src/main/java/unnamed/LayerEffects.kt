/*
 * Inputs of TaskDispatcher's layer branches: the effect kinds of mode 8, the animated values, and
 * the display metrics that scale distances.
 */
package unnamed

/** In the order of mode 8's switch. */
enum class EffectKind { WOBBLE, FLIP, SHAKE, SINK, RISE, SLIDE, SPIN }

class ValueState<T>(val value: T)

object EffectMath {
    /** The state's number clamped to 0..1. */
    @JvmStatic
    fun progress(state: ValueState<*>): Float = (state.value as Number).toFloat().coerceIn(0f, 1f)
}

class Metrics(val density: Float)

class AnimatedFloat(private val value: Float) {
    fun current(): Float = value
}
