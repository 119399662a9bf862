/*
 * Checks how the DispatchedTask mode number picks a Worker call: mode 0 runs at Default priority,
 * mode 1 cancels on false and records nothing on true, and mode 2 runs at UserInput.
 */
package unnamed

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class DispatchedTaskTest {
    @Test
    fun modesRunAtDefaultCancelOnFalseOrRunAtUserInput() = runTest {
        val calls = mutableListOf<Any>()
        val worker = object : Worker {
            override suspend fun run(priority: Priority) { calls += priority }
            override fun cancel() { calls += "cancel" }
        }
        DispatchedTask(0, worker).run(null)
        DispatchedTask(1, worker).run(true)
        DispatchedTask(1, worker).run(false)
        DispatchedTask(2, worker).run(null)
        assertEquals(listOf(Priority.Default, "cancel", Priority.UserInput), calls)
    }
}
