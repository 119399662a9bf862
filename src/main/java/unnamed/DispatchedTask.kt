/*
 * Mode 0 runs the worker at Default priority, and mode 1 cancels it when the Boolean argument is
 * false. Every other mode runs it at UserInput priority.
 */
package unnamed

/** Depending on the mode, runs the worker at default or user-input priority, or cancels it when the given flag is false. */
class DispatchedTask(
   private val mode: Byte,
   private val worker: Worker,
) {
   suspend fun run(argument: Any?) {
      when (mode) {
         0.toByte() -> worker.run(Priority.Default)
         1.toByte() -> if (!(argument as Boolean)) worker.cancel()
         else -> worker.run(Priority.UserInput)
      }
   }
}
