/*
 * What ReportUploader works with: the clock, the store of the pending report and recent attempts,
 * the signed-in account handed in by the app, and the Api that posts a report over HTTP.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.function.Supplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun interface Clock {
   fun now(): Long
}

/** The system clock in milliseconds. */
object DefaultClock : Clock {
   override fun now(): Long = System.currentTimeMillis()
}

/** Runs computeWaitTime again later; the app supplies it. */
interface Scheduler

/** The pending report in dir/pending_report.json; the app's crash handler writes dir/last_crash.json. */
class Store(val dir: File) {
   val reportFile: File = File(dir, "last_crash.json")
   private val pendingFile = File(dir, "pending_report.json")
   private var attempts: List<Attempt> = emptyList()

   fun lastReport(): JsonObject? =
      runCatching { Json.parseToJsonElement(pendingFile.readText()) as JsonObject }.getOrNull()

   /** Null deletes the pending report. */
   fun save(report: JsonObject?) {
      if (report == null) pendingFile.delete() else pendingFile.writeText(report.toString())
   }

   fun attempts(): List<Attempt> = attempts

   fun setAttempts(attempts: List<Attempt>) {
      this.attempts = attempts
   }
}

class Attempt(
   val time: String,
   val kind: String,
   val server: String?,
   val route: String?,
   val succeeded: Boolean,
   val category: String?,
   val durationMs: Long,
) {
   fun toJson(): JsonObject = buildJsonObject {
      put("time", time)
      put("kind", kind)
      put("server", server)
      put("route", route)
      put("succeeded", succeeded)
      put("category", category)
      put("duration_ms", durationMs)
   }
}

/** The signed-in account. */
interface Connection {
   /** The account, null when signed out. */
   fun isConnected(): String?

   /** Non-null while the account acts through a proxy. */
   fun proxy(): String?

   fun installationId(): String

   /** The session token, null when there is none. */
   fun session(): String?
}

class ReportRequest(val json: JsonObject, val session: Any?)

data class RetryState(val message: String?, val requestId: String?, val retryInMs: Long?)

data class UploadSuccess(val reportId: String, val requestId: String?)

/** retryAfter is in seconds. */
class ApiResponse(val status: Int, val body: JsonObject?, val requestId: String?, val retryAfter: Long?)

/** requestId() is the id that was sent with the call. */
sealed class CallResult(private val requestId: String) {
   fun requestId(): String = requestId
}

class Responded(requestId: String, val response: ApiResponse) : CallResult(requestId)

class NoResponse(requestId: String, val error: IOException) : CallResult(requestId)

class Api {
   /** Posts the report's JSON with a fresh X-Request-Id, and the session as a bearer token when there is one. */
   suspend fun send(request: ReportRequest, endpoint: String): CallResult = withContext(Dispatchers.IO) {
      val requestId = UUID.randomUUID().toString()
      try {
         val connection = URI(endpoint).toURL().openConnection() as HttpURLConnection
         connection.requestMethod = "POST"
         connection.doOutput = true
         connection.setRequestProperty("Content-Type", "application/json")
         connection.setRequestProperty("X-Request-Id", requestId)
         if (request.session != null) connection.setRequestProperty("Authorization", "Bearer ${request.session}")
         connection.outputStream.use { it.write(request.json.toString().encodeToByteArray()) }
         val status = connection.responseCode
         val text = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes().decodeToString() }
         val body = text?.let { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }
         val retryAfter = connection.getHeaderField("Retry-After")?.toLongOrNull()
         Responded(requestId, ApiResponse(status, body, connection.getHeaderField("X-Request-Id"), retryAfter))
      } catch (e: IOException) {
         NoResponse(requestId, e)
      }
   }
}

/** endpoint gives the report URL. */
class Environment(val connection: Connection, val api: Api, val endpoint: Supplier<String>) {
   /** Null without a session; else sends the request built for the session. */
   suspend fun sendWithSession(request: (String) -> ReportRequest): CallResult? {
      val session = connection.session() ?: return null
      return api.send(request(session), endpoint.get())
   }
}
