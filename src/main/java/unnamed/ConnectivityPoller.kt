/*
 * While enabled, calls monitor.check forever, with the count reset on each poll call. Checks 1 to
 * 40 are each followed by a 3000 ms wait, later ones by 30000 ms.
 */
package unnamed

import kotlinx.coroutines.delay

/** Runs the monitor's check repeatedly, waiting 3 s after each of the first 40 checks and 30 s after later ones. */
class ConnectivityPoller(
   private val enabled: Boolean,
   private val monitor: Monitor,
) {
   private var attempt = 0

   suspend fun poll() {
      if (!enabled) return
      attempt = 0
      while (true) {
         monitor.check()
         attempt++
         delay(if (attempt <= 40) 3000L else 30000L)
      }
   }
}
