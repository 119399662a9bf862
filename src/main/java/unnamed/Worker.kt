/*
 * The work that DispatchedTask runs or cancels; the app hands it in.
 */
package unnamed

enum class Priority { Default, UserInput }

interface Worker {
   suspend fun run(priority: Priority)
   fun cancel()
}
