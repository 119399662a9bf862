/*
 * Uploads a problem report made from user text, network details, recent attempts, a saved crash
 * and app log lines, and keeps one pending report in the store for retries. computeWaitTime reads
 * the pending report and drops it after one day. If the report is not yet due, it returns the time
 * left; otherwise it resends it through sendReport. sendReport fits the payload into 100000 bytes
 * by rebuilding it with buildReport, sends it with or without a session, and then either clears
 * the pending report or rewrites its tries and next_ms for a later attempt.
 */
package unnamed

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Uploads reports and keeps their retry state in the store. */
class ReportUploader(
   val environment: Environment,
   val store: Store,
   val scheduler: Scheduler,
) {
   /**
    * Gives the current time in milliseconds; every first_ms and next_ms in the stored report comes
    * from it.
    */
   val clock: Clock = DefaultClock

   /**
    * Reschedules after a failed send. With tries 2, retryDelays[2] gives 15 minutes, tries becomes
    * 3 and next_ms becomes now plus that delay. If there is no report, or the store holds none
    * (for example after a client error cleared it), the given state is returned unchanged.
    */
   fun updateRetryState(report: JsonObject?, state: RetryState): RetryState {
      if (report == null) return state
      if (store.lastReport() == null) return state
      val tries = report.getLong("tries") ?: 1L
      val delay = retryDelays[tries.toInt().coerceAtMost(retryDelays.lastIndex)]
      store.save(JsonObject(report + mapOf("tries" to JsonPrimitive(tries + 1), "next_ms" to JsonPrimitive(clock.now() + delay))))
      return RetryState(state.message, state.requestId, delay)
   }

   /** Appends an attempt to the stored attempts, keeping the last 50. */
   @Synchronized
   fun addAttempt(attempt: Attempt) {
      store.setAttempts((store.attempts() + attempt).takeLast(50))
   }

   suspend fun computeWaitTime(): Long? {
      val report = store.lastReport() ?: return null
      val now = clock.now()
      // A report without first_ms is discarded, as is one at least 86400000 ms old.
      val first = report.getLong("first_ms")
      if (first == null || now - first >= TimeUnit.DAYS.toMillis(1)) {
         // Too old, give up
         store.save(null)
         return null
      }
      val next = report.getLong("next_ms") ?: now
      // If the report is not yet due, returns the milliseconds left; next_ms 1000 ahead of now
      // gives 1000.
      if (now < next) return next - now
      // Time to try
      val log = (report["app_log"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { it.isString }?.content }
      sendReport(report.getString("text"), report.getString("server_code"), report.getString("network") ?: "other", report.getString("carrier"), log ?: emptyList(), report)
      // The send may have removed or rewritten the stored report, so it is read again. Null means
      // nothing is left to retry; otherwise the wait is the new next_ms minus now, never below
      // zero.
      val updated = store.lastReport()
      return updated?.getLong("next_ms")?.let { (it - now).coerceAtLeast(0L) }
   }

   suspend fun sendReport(
      text: String?,
      serverCode: String?,
      network: String,
      carrier: String?,
      appLog: List<String>,
      report: JsonObject?
   ): Any {
      val file = store.reportFile
      // When this is false, the report carries installation_id and is sent without a session.
      val includeUserInfo = environment.connection.isConnected() != null && environment.connection.proxy() == null
      // These are copies, so the trimming below never changes the stored attempts or the caller's
      // log.
      val attempts = ArrayList(store.attempts().takeLast(50))
      // If the crash file is missing or does not parse to an object, lastCrash stays null.
      var lastCrash = runCatching { Json.parseToJsonElement(file.readText()) as JsonObject }.getOrNull()
      val logCopy = ArrayList(appLog)

      var json = buildReport(includeUserInfo, this, serverCode, network, carrier, text, attempts, lastCrash, logCopy)

      // Drop in one step as many of the oldest log lines as cover the excess size
      var length = json.toString().encodeToByteArray().size
      if (length > 100000 && logCopy.isNotEmpty()) {
         var count = 0
         while (length > 100000 && count < logCopy.size) {
            // Each line costs its encoded JSON string plus one separator byte. At 100300 bytes
            // with 121-byte lines, three lines are dropped, reaching 99937.
            length -= JsonPrimitive(logCopy[count]).toString().encodeToByteArray().size + 1
            count++
         }
         logCopy.subList(0, count).clear()
         json = buildReport(includeUserInfo, this, serverCode, network, carrier, text, attempts, lastCrash, logCopy)
      }

      // Remove elements as needed to shrink to size
      while (true) {
         val bytes = json.toString().encodeToByteArray()
         // Stops once the payload fits or nothing removable is left, so text and the other fields
         // alone may still exceed the limit.
         if (bytes.size <= 100000 || (logCopy.isEmpty() && attempts.isEmpty() && lastCrash == null)) {
            break
         }
         // Reduce in order
         if (logCopy.isNotEmpty()) {
            logCopy.removeAt(0)
         } else if (attempts.isNotEmpty()) {
            attempts.removeAt(0)
         } else {
            lastCrash = null
         }
         json = buildReport(includeUserInfo, this, serverCode, network, carrier, text, attempts, lastCrash, logCopy)
      }

      val request = { session: Any? -> ReportRequest(json, session) }
      val result: CallResult = if (!includeUserInfo) {
         environment.api.send(request(null), environment.endpoint.get())
      } else {
         // A null from sendWithSession ends the call with an empty RetryState and leaves the
         // stored report as it was.
         environment.sendWithSession { request(it) } ?: return RetryState(null, null, null)
      }

      val response = (result as? Responded)?.response
      if (response != null) {
         val requestId = response.requestId
         val body = response.body
         val error = body?.get("error") as? JsonObject
         val message = error?.getString("message")
         val status = response.status
         if (status == 201) {
            if (body == null) return RetryState(null, requestId, null)
            val reportId = body.getString("report_id") ?: return RetryState(null, requestId, null)
            // The crash file is deleted only when its content went into this report.
            if (lastCrash != null) {
               file.delete()
            }
            if (report != null) {
               store.save(null)
            }
            // The body's request_id takes precedence over the response's.
            return UploadSuccess(reportId, body.getString("request_id") ?: requestId)
         }
         if (status == 429) {
            // Rate limited: keep the report and schedule the next try
            val tries = report?.getLong("tries") ?: 0L
            val nextTries = tries + 1
            val retryAfter = response.retryAfter
            val delay = if (retryAfter != null) {
               retryAfter.coerceIn(0L, 86400L) * 1000L
            } else {
               retryDelays[tries.toInt().coerceAtMost(retryDelays.lastIndex)]
            }
            val now = clock.now()
            // The pending report is rebuilt from the original inputs with the untrimmed log. It
            // keeps the earlier first_ms, so the one-day limit counts from the first failure.
            val pending = mutableMapOf<String, JsonElement>()
            pending["text"] = JsonPrimitive(text)
            pending["server_code"] = JsonPrimitive(serverCode)
            pending["network"] = JsonPrimitive(network)
            pending["carrier"] = JsonPrimitive(carrier)
            if (appLog.isNotEmpty()) {
               pending["app_log"] = JsonArray(appLog.map { JsonPrimitive(it) })
            }
            val first = report?.getLong("first_ms") ?: now
            pending["first_ms"] = JsonPrimitive(first)
            pending["tries"] = JsonPrimitive(nextTries)
            pending["next_ms"] = JsonPrimitive(now + delay)
            store.save(JsonObject(pending))
            return RetryState(message, requestId, delay)
         }
         // Client errors are not retried
         if (status < 500 && report != null) {
            store.save(null)
         }
         return updateRetryState(report, RetryState(message, requestId, null))
      }
      // When no response came back, the stored report is rescheduled and the call's request id is
      // returned.
      return updateRetryState(report, RetryState(null, result.requestId(), null))
   }

   companion object {
      // 1 minute, 5 minutes, 15 minutes, 30 minutes, 1 hour (in milliseconds)
      val retryDelays: List<Long> = listOf<Long>(1L, 5L, 15L, 30L, 60L).map { it * 60 * 1000L }

      /**
       * Keeps carrier only in the form three digits, dash, two or three digits (such as 310-26).
       * Text is trimmed, cut to 1000 characters and dropped when empty. last_crash is always
       * written, using JsonNull when it is null.
       */
      fun buildReport(
         includeUserInfo: Boolean,
         uploader: ReportUploader,
         serverCode: String?,
         network: String,
         carrier: String?,
         text: String?,
         attempts: List<Attempt>,
         lastCrash: JsonObject?,
         appLog: List<String>,
      ): JsonObject {
         val report = mutableMapOf<String, JsonElement>()
         if (!includeUserInfo) {
            report["installation_id"] = JsonPrimitive(uploader.environment.connection.installationId())
         }
         report["server_code"] = JsonPrimitive(serverCode)
         report["network"] = JsonPrimitive(network)
         report["carrier"] = JsonPrimitive(carrier?.takeIf { Regex("^[0-9]{3}-[0-9]{2,3}$").matches(it) })
         report["text"] = JsonPrimitive(text?.trim()?.take(1000)?.takeIf { it.isNotEmpty() })
         report["attempts"] = JsonArray(attempts.map { it.toJson() })
         report["last_crash"] = lastCrash ?: JsonNull
         if (appLog.isNotEmpty()) {
            report["app_log"] = JsonArray(appLog.map { JsonPrimitive(it) })
         }
         return JsonObject(report)
      }
   }
}
