/*
 * Drives ConnectivityPoller on virtual test time with a Monitor that always allows refresh and
 * counts each check call.
 */
package unnamed

import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectivityPollerTest {
    private var checks = 0
    private val monitor = object : Monitor {
        override fun canRefresh() = true
        override suspend fun check() { checks++ }
    }

    @Test
    fun pollsEveryThreeSecondsForFortyChecksThenEveryThirty() = runTest {
        backgroundScope.launch { ConnectivityPoller(true, monitor).poll() }
        runCurrent()
        assertEquals(1, checks)
        advanceTimeBy(40 * 3000L)
        runCurrent()
        assertEquals(41, checks)
        // After the immediate check and forty more at 3000 ms steps, the gap widens to 30000 ms:
        // 29999 ms adds nothing, and the next millisecond adds the forty-second check.
        advanceTimeBy(29999L)
        runCurrent()
        assertEquals(41, checks)
        advanceTimeBy(1L)
        runCurrent()
        assertEquals(42, checks)
    }

    @Test
    fun disabledPollerNeverChecks() = runTest {
        ConnectivityPoller(false, monitor).poll()
        assertEquals(0, checks)
    }
}
