/*
 * What ConfigGenerator reads and returns: the VPN state with its endpoint snapshot and deeplink,
 * the server config document, the requests and results, the errors, and the interfaces that the
 * app hands in to start the core, fetch configs, give user options and watch connectivity.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

enum class ErrorCode {
    VPN_NO_SERVERS,
    VPN_PERMISSION_DENIED,
    CORE_CONFIG_INVALID,
    CORE_START_FAILED,
    ENGINE_LOAD_FAILED,
    CORE_CONNECTION_REFUSED,
    CORE_DNS_FAILURE,
    CORE_TLS_HANDSHAKE,
    CORE_DIAL_TIMEOUT,
    CORE_CONNECTION_RESET,
    CORE_REALITY_AUTH,
    CORE_PROBE_FAILED,
    CORE_PROBE_STATUS,
    CORE_UDP_BLOCKED,
}

class ConfigException(val code: ErrorCode, message: String, cause: Throwable? = null) : Exception(message, cause)

/** A plain request asks for the default selection. */
open class Request

class NamedRequest(val name: String?) : Request()

data class ConfigResult(val mtu: Int, val configs: List<GeneratedRequest>)

data class GeneratedRequest(val name: String, val json: String, val outbounds: List<String>?)

interface Starter {
    suspend fun start()
}

interface Fetcher {
    suspend fun fetch(name: String?)
}

fun interface OptionsProvider {
    fun get(): Options
}

class Options(val customDns: String?, val shareEnabled: Boolean)

interface Monitor {
    fun canRefresh(): Boolean
    suspend fun check()
}

/** The caller sets snapshot and link, and keeps the snapshot's deeplink in step with link. */
class VpnState(val monitor: Monitor) {
    val snapshot = MutableStateFlow<EndpointSnapshot?>(null)
    val link = MutableStateFlow<Deeplink?>(null)
    val restrictedActive = MutableStateFlow(false)

    fun endpointSnapshot(): EndpointSnapshot? = snapshot.value

    fun deeplink(): Deeplink? = link.value
}

class Deeplink(val profile: Profile)

class Profile(val endpoints: Endpoints)

/** hosts are server names or IP literals, without ports. */
class Endpoints(val hosts: List<String>, val domains: List<String>)

private val ipv4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

/** Splits the endpoint hosts into names and IP literals, keeping their order. */
fun splitHosts(endpoints: Endpoints): Pair<List<String>, List<String>> =
    endpoints.hosts.partition { ':' !in it && !ipv4.matches(it) }

class Group(val id: String, val members: List<String>)

class ServerConfig(val document: JsonObject) {
    /** At least one outbound object carries a string tag. */
    fun isValid(): Boolean = outbounds().any { it.optString("tag") != null }

    fun outbounds(): List<JsonObject> = document.optArray("outbounds")?.filterIsInstance<JsonObject>() ?: emptyList()

    fun groups(): List<Group> = document.optArray("groups")?.filterIsInstance<JsonObject>()?.mapNotNull { group ->
        group.optString("id")?.let { id ->
            Group(id, group.optArray("members")?.mapNotNull { (it as? JsonPrimitive)?.takeIf { it.isString }?.content } ?: emptyList())
        }
    } ?: emptyList()

    /** A count above zero picks that candidate for the outbound's tag when there is one. */
    fun withBurst(outbound: JsonObject, bursts: Map<String, Int>): JsonObject {
        val tag = outbound.optString("tag") ?: return outbound
        val count = bursts[tag]?.takeIf { it > 0 } ?: return outbound
        return HandlerLookup.candidates(document, tag).getOrNull(count)?.let { HandlerLookup.applyCandidate(outbound, it) } ?: outbound
    }
}

/** flow holds the config in use; EndpointSnapshot.config holds the newest one fetched. */
class ActiveConfig(val flow: StateFlow<ServerConfig?>)

/** Failures per outbound tag. */
class BurstStore(val counts: Map<String, Int>)

class GeoPin(val checksum: String)

class EndpointSnapshot(
    val deeplink: Deeplink,
    val config: StateFlow<ServerConfig?>,
    val activeConfig: ActiveConfig,
    val burstStore: BurstStore,
    val geoCache: GeoCache,
    val bundledGeo: BundledGeo,
) {
    companion object {
        /** document.geo.<listName>.checksum, a lower-case hex SHA-256. */
        fun geoPin(document: JsonObject?, listName: String): GeoPin? =
            document?.optObject("geo")?.optObject(listName)?.optString("checksum")?.let { GeoPin(it) }
    }
}
