/*
 * What TaskDispatcher's connect report (mode 0) reads: the connect result, the analytics logger
 * handed in by the app, and the controller with its lazy report uploader and wall clock.
 */
package unnamed

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** The analytics service. */
fun interface EventLogger {
    fun logEvent(category: String, name: String, params: Array<KeyValue>)
}

class KeyValue(val key: String, val value: Any?)

enum class ConnectOrigin { USER, AUTO }

class ConnectResult(
    @JvmField val origin: ConnectOrigin,
    @JvmField val network: String,
    @JvmField val attempts: Int,
    @JvmField val durationMs: Long,
    @JvmField val route: String?,
    @JvmField val errorCode: ErrorCode?,
)

/** value is in epoch milliseconds. */
class Timestamp(@JvmField val value: Long)

fun interface WallClock {
    fun now(): Timestamp
}

class ConnectionController(
    @JvmField val reporter: Lazy<ReportUploader?>,
    @JvmField val clock: WallClock = WallClock { Timestamp(System.currentTimeMillis()) },
)

object TimeFormat {
    val ZONE_OFFSET: ZoneOffset = ZoneOffset.UTC

    /** ISO-8601 in ZONE_OFFSET. */
    @JvmStatic
    fun format(ms: Long): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(ms).atOffset(ZONE_OFFSET))
}
