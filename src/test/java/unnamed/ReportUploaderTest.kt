/*
 * Runs ReportUploader against a local HttpServer that records each request's chosen headers,
 * parsed JSON body and byte size. The server answers with a status, body and Retry-After that each
 * test can set. A Connection whose session decides sign-in and a Store in a temporary folder let
 * the tests check what was sent, what result came back and what stays stored.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.function.Supplier
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ReportUploaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    private class Received(val headers: Map<String, String?>, val body: JsonObject, val size: Int)

    private val received = mutableListOf<Received>()
    private var status = 201
    private var answer = """{"report_id":"r-1","request_id":"q-1"}"""
    private var retryAfter: String? = null
    /**
     * Port 0 picks a free port; echoing X-Request-Id back lets tests match it to the requestId in
     * the result.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/reports") { exchange ->
            val bytes = exchange.requestBody.readAllBytes()
            val headers = listOf("Authorization", "X-Request-Id").associateWith { exchange.requestHeaders.getFirst(it) }
            received += Received(headers, Json.parseToJsonElement(bytes.decodeToString()).jsonObject, bytes.size)
            retryAfter?.let { exchange.responseHeaders.set("Retry-After", it) }
            exchange.responseHeaders.set("X-Request-Id", headers["X-Request-Id"])
            val out = answer.encodeToByteArray()
            exchange.sendResponseHeaders(status, out.size.toLong())
            exchange.responseBody.use { it.write(out) }
        }
        start()
    }
    private var url = "http://localhost:${server.address.port}/reports"

    private var session: String? = null
    private val connection = object : Connection {
        override fun isConnected() = session?.let { "user@example.test" }
        override fun proxy(): String? = null
        override fun installationId() = "install-1"
        override fun session() = session
    }
    /**
     * Lazy so that the TemporaryFolder rule has created its root before Store uses it.
     */
    private val store by lazy { Store(folder.root) }
    private val uploader by lazy { ReportUploader(Environment(connection, Api(), Supplier { url }), store, object : Scheduler {}) }

    @After
    fun stop() = server.stop(0)

    private fun pending(vararg values: Pair<String, Long>) =
        store.save(JsonObject(mapOf("text" to JsonPrimitive("slow"), "network" to JsonPrimitive("wifi")) + values.associate { it.first to JsonPrimitive(it.second) }))

    /**
     * Passes whatever report is pending as the one being retried, so the uploader can count tries
     * and then clear or reschedule it.
     */
    private suspend fun send(log: List<String> = listOf("line")) =
        uploader.sendReport("It drops", "de", "wifi", "310-26", log, store.lastReport())

    @Test
    fun signedInUploadSucceedsAndClearsPendingAndCrash() = runTest {
        session = "token-1"
        File(folder.root, "last_crash.json").writeText("""{"trace":"boom"}""")
        pending("first_ms" to System.currentTimeMillis())
        // Fifty-one attempts are added but the body carries fifty, starting with t1, so the oldest
        // one is dropped.
        repeat(51) { uploader.addAttempt(Attempt("t$it", "vpn", null, null, true, null, 10)) }

        assertEquals(UploadSuccess("r-1", "q-1"), send())
        val request = received.single()
        assertEquals("Bearer token-1", request.headers["Authorization"])
        // When signed in, the body leaves out installation_id and carries the crash file content
        // as last_crash.
        assertFalse(request.body.containsKey("installation_id"))
        assertEquals("""{"trace":"boom"}""", request.body["last_crash"].toString())
        assertEquals(50, request.body["attempts"]!!.jsonArray.size)
        assertEquals("\"t1\"", request.body["attempts"]!!.jsonArray[0].jsonObject["time"].toString())
        assertNull(store.lastReport())
        assertFalse(store.reportFile.exists())
    }

    @Test
    fun rateLimitedReportIsStoredForRetryAfter() = runTest {
        status = 429
        retryAfter = "120"
        answer = """{"error":{"message":"slow down"}}"""
        val before = System.currentTimeMillis()

        val state = send() as RetryState
        assertEquals("slow down", state.message)
        // A Retry-After of 120 seconds becomes a retryInMs of 120000, and the stored report gets
        // tries 1 with next_ms exactly 120000 after first_ms.
        assertEquals(120000L, state.retryInMs)
        assertEquals(received.single().headers["X-Request-Id"], state.requestId)
        // Without a session no Authorization header is sent, and installation_id goes in the body
        // instead.
        assertNull(received.single().headers["Authorization"])
        assertEquals("\"install-1\"", received.single().body["installation_id"].toString())
        val stored = store.lastReport()!!
        assertEquals(1L, stored.getLong("tries"))
        assertTrue(stored.getLong("next_ms")!! - stored.getLong("first_ms")!! == 120000L && stored.getLong("first_ms")!! >= before)
    }

    @Test
    fun clientErrorClearsAndServerErrorOrNoAnswerReschedules() = runTest {
        status = 400
        pending("first_ms" to 1L, "tries" to 2L)
        // A 400 gives no retry time and drops the pending report even though it already had two
        // tries.
        assertNull((send() as RetryState).retryInMs)
        assertNull(store.lastReport())

        status = 503
        pending("first_ms" to 1L, "tries" to 2L)
        // A 503 waits 15 minutes after a report with two earlier tries, and tries rises to 3.
        assertEquals(15 * 60000L, (send() as RetryState).retryInMs)
        assertEquals(3L, store.lastReport()!!.getLong("tries"))

        // The port 0 socket is closed before use, leaving nothing listening, so the request gets
        // no answer; the wait grows to 30 minutes at four tries, and a request id is still
        // returned.
        url = "http://localhost:${ServerSocket(0).use { it.localPort }}/reports"
        val state = send() as RetryState
        assertEquals(30 * 60000L, state.retryInMs)
        assertNotNull(state.requestId)
        assertEquals(4L, store.lastReport()!!.getLong("tries"))
    }

    @Test
    fun payloadIsCutToLimitOldestLogLinesFirst() = runTest {
        // A thousand 150-character lines exceed the 100000-byte limit, so lines are dropped from
        // the start, keeping the newest one and more than 600 in all.
        val log = (1..1000).map { "line $it ".padEnd(150, 'x') }
        send(log)
        val request = received.single()
        assertTrue(request.size <= 100000)
        val sent = request.body["app_log"]!!.jsonArray
        assertEquals(JsonPrimitive(log.last()), sent.last())
        assertTrue(sent.size in 600 until 1000)
    }

    @Test
    fun computeWaitTimeWaitsDropsOrResends() = runTest {
        val now = System.currentTimeMillis()
        // With next_ms ten minutes ahead, the wait is that time minus the elapsed test time, and
        // nothing is sent.
        pending("first_ms" to now, "next_ms" to now + 600000)
        assertTrue(uploader.computeWaitTime()!! in 590000L..600000L)
        assertTrue(received.isEmpty())

        // A report first saved a day ago is dropped without being sent.
        pending("first_ms" to now - 86400000L)
        assertNull(uploader.computeWaitTime())
        assertNull(store.lastReport())

        // A due report is sent at once, so computeWaitTime returns null and the store is cleared
        // after the 201.
        pending("first_ms" to now, "next_ms" to now - 1)
        assertNull(uploader.computeWaitTime())
        assertEquals("\"slow\"", received.single().body["text"].toString())
        assertNull(store.lastReport())
    }
}
