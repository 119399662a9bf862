/*
 * Plays the library's caller: builds the restricted config and then the full config from a server
 * config document, and sends a problem report to a report server.
 * Arguments: the server config JSON file, then the report URL.
 */
package unnamed

import java.io.File
import java.nio.file.Files
import java.util.function.Supplier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

fun main(args: Array<String>) = runBlocking {
    val document = Json.parseToJsonElement(File(args[0]).readText()).jsonObject
    // Starting empty makes the first buildConfig run without an active server config; assigning
    // the parsed document later switches the same generator to the full config.
    val active = MutableStateFlow<ServerConfig?>(null)
    val state = VpnState(object : Monitor {
        override fun canRefresh() = true
        override suspend fun check() {}
    })
    val deeplink = Deeplink(Profile(Endpoints(listOf("srv.example.test", "203.0.113.7"), listOf("api.example.test"))))
    state.link.value = deeplink
    // The snapshot sees the active flow both directly and through ActiveConfig, so that later
    // assignment reaches both.
    state.snapshot.value = EndpointSnapshot(deeplink, active, ActiveConfig(active), BurstStore(emptyMap()), GeoCache { null }, BundledGeo())
    val generator = ConfigGenerator(
        state,
        object : Starter { override suspend fun start() {} },
        object : Fetcher { override suspend fun fetch(name: String?) {} },
        OptionsProvider { Options(null, false) },
    )
    println("restricted: ${generator.buildConfig(Request())}")
    active.value = ServerConfig(document)
    println("full: ${generator.buildConfig(Request())}")

    val connection = object : Connection {
        // With no session, ReportUploaderTest shows the report goes out without an Authorization
        // header and with the installation id in the body.
        override fun isConnected(): String? = null
        override fun proxy(): String? = null
        override fun installationId() = "example-install"
        override fun session(): String? = null
    }
    // A fresh temporary directory gives the Store nothing pending from earlier runs.
    val store = Store(Files.createTempDirectory("reports").toFile())
    val uploader = ReportUploader(Environment(connection, Api(), Supplier { args[1] }), store, object : Scheduler {})
    // The final null means there is no earlier pending report to retry, so a stored retry would
    // start at one try.
    println("report: ${uploader.sendReport("The connection drops every few minutes.", "de", "wifi", null, emptyList(), null)}")
}
