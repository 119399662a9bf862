/*
 * Tests ConfigGenerator.buildConfig against the server-config.json test resource and one deeplink
 * whose hosts mix a server name, an IPv4 literal and an IPv6 literal. Each test builds a VpnState
 * through state(), where one flow serves as both the newest and the in-use config, with the
 * Monitor answer, burst counts and geo cache chosen per case. generator() wires in a Starter and a
 * Fetcher that only record their calls in started and fetched. Results are checked by parsing the
 * generated JSON and reducing the routing rules to "match->target" strings with rules().
 */
package unnamed

import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ConfigGeneratorTest {
    private val sample = Json.parseToJsonElement(javaClass.getResource("/server-config.json")!!.readText()).jsonObject
    /**
     * The two domains differ only in case, and the restricted test expects a single lower-case
     * domain entry.
     */
    private val deeplink = Deeplink(Profile(Endpoints(listOf("srv.example.test", "203.0.113.7", "2001:db8::1"), listOf("Api.Example.test", "api.example.test"))))
    /**
     * JUnit makes a new instance for each test method, so these counters start empty in every
     * test.
     */
    private var started = 0
    private val fetched = mutableListOf<String?>()

    /**
     * With active set to null, the snapshot holds no config, which leads to the restricted config.
     */
    private fun state(active: JsonObject?, canRefresh: Boolean = true, bursts: Map<String, Int> = emptyMap(), cache: GeoCache = GeoCache { null }): VpnState {
        val state = VpnState(object : Monitor {
            override fun canRefresh() = canRefresh
            override suspend fun check() {}
        })
        // The same flow is passed as config and as ActiveConfig.flow, so the newest and in-use
        // configs always agree here.
        val config = MutableStateFlow(active?.let { ServerConfig(it) })
        state.link.value = deeplink
        state.snapshot.value = EndpointSnapshot(deeplink, config, ActiveConfig(config), BurstStore(bursts), cache, BundledGeo())
        return state
    }

    private fun generator(state: VpnState, options: Options = Options(null, false)) = ConfigGenerator(
        state,
        object : Starter { override suspend fun start() { started++ } },
        object : Fetcher { override suspend fun fetch(name: String?) { fetched += name } },
        OptionsProvider { options },
    )

    /**
     * Walks objects along every key but the last, then reads the last key as an array; !! fails
     * the test if any step is missing.
     */
    private fun JsonObject.arr(vararg path: String): JsonArray =
        path.dropLast(1).fold(this) { node, key -> node[key]!!.jsonObject }[path.last()]!!.jsonArray

    /** Each rule as "match->target". */
    private fun rules(config: JsonObject) = config.arr("routing", "rules").map { rule ->
        val match = rule.jsonObject.let { it["domain"] ?: it["ip"] ?: it["network"] }
        val target = rule.jsonObject.let { it["outboundTag"] ?: it["balancerTag"] }!!.jsonPrimitive.content
        "$match->$target"
    }

    /**
     * single() fails unless exactly one config was generated.
     */
    private fun full(result: ConfigResult) = Json.parseToJsonElement(result.configs.single().json).jsonObject

    @Test
    fun restrictedConfigLetsOnlyTheEndpointsThrough() = runTest {
        val state = state(null)
        val result = generator(state).buildConfig(Request())

        assertTrue(state.restrictedActive.value)
        assertEquals(1500, result.mtu)
        assertEquals("restricted", result.configs.single().name)
        assertNull(result.configs.single().outbounds)
        val config = full(result)
        val domains = """["domain:api.example.test","full:srv.example.test"]"""
        assertEquals(domains, config["dns"]!!.jsonObject.arr("servers")[0].jsonObject["domains"].toString())
        assertEquals(
            listOf("null->dns-out", "$domains->direct", """["203.0.113.7","2001:db8::1"]->direct""", "\"tcp,udp\"->block"),
            rules(config),
        )
        // The core is started once even for the restricted config.
        assertEquals(1, started)
    }

    @Test
    fun fullConfigFromTheActiveDocument() = runTest {
        // de-1 has a count of 1, so withBurst merges candidates(document, "de-1")[1] over it while
        // keeping its tag, which is checked at the address below. nl-1 has a count of 0, so it
        // stays as it is.
        val state = state(sample, bursts = mapOf("de-1" to 1, "nl-1" to 0))
        // A null name falls through selectionFor to the first group, eu:fast; fetch is called once
        // with null.
        val result = generator(state, Options("dns.custom.test", true)).buildConfig(NamedRequest(null))

        assertEquals(listOf<String?>(null), fetched)
        assertTrue(!state.restrictedActive.value)
        assertEquals(1400, result.mtu)
        val request = result.configs.single()
        assertEquals("eu:fast", request.name)
        val members = request.outbounds!!.map { Json.parseToJsonElement(it).jsonObject }
        assertEquals(listOf("trojan", "vless"), members.map { it["protocol"]!!.jsonPrimitive.content })
        assertEquals("de-1", members[0]["tag"]!!.jsonPrimitive.content)

        val config = full(result)
        // The custom DNS server comes first as a plain string, ahead of the localhost server for
        // domain:ir.
        assertEquals("""["dns.custom.test",{"address":"localhost","domains":["domain:ir"],"skipFallback":true}]""", config["dns"]!!.jsonObject.arr("servers").toString())
        val inbounds = config.arr("inbounds").map { it.jsonObject }
        // Sharing adds share-socks and share-http after tun-in; share-http reuses tun-in's
        // sniffing object.
        assertEquals(listOf("tun-in", "share-socks", "share-http"), inbounds.map { it["tag"]!!.jsonPrimitive.content })
        assertEquals("""{"name":"tun0","mtu":1400}""", inbounds[0]["settings"].toString())
        assertEquals("""["http","tls"]""", inbounds[0]["sniffing"]!!.jsonObject["destOverride"].toString())
        assertEquals(inbounds[0]["sniffing"], inbounds[2]["sniffing"])
        val outbounds = config.arr("outbounds").map { it.jsonObject }
        // The server outbounds come first, followed by direct, block and dns-out.
        assertEquals(listOf("de-1", "nl-1", "direct", "block", "dns-out"), outbounds.map { it["tag"]!!.jsonPrimitive.content })
        assertEquals("de1-b.example.test", outbounds[0]["settings"]!!.jsonObject["address"]!!.jsonPrimitive.content)
        assertEquals(
            """[{"tag":"bal-eu-fast","selector":["de-1","nl-1"],"strategy":{"type":"leastPing"},"fallbackTag":"de-1"}]""",
            config.arr("routing", "balancers").toString(),
        )
        // In the full config the endpoint rules go to the balancer, where the restricted config
        // sent them direct.
        assertEquals(
            listOf(
                "null->dns-out", """["full:srv.example.test"]->bal-eu-fast""", """["203.0.113.7","2001:db8::1"]->bal-eu-fast""",
                """["10.0.0.0/8"]->direct""", """["::/0"]->block""", "\"udp\"->block", """["domain:ir"]->direct""",
                """["geoip:ir"]->direct""", "\"tcp,udp\"->bal-eu-fast",
            ),
            rules(config),
        )
        // subjectSelector lists the group's members, the same tags that observedTags gives.
        assertEquals(
            """{"subjectSelector":["de-1","nl-1"],"pingConfig":{"destination":"https://probe.example.test/generate_204","interval":"30s","timeout":"5s","sampling":3}}""",
            config["burstObservatory"].toString(),
        )
    }

    @Test
    fun requestNameSelectsGroupOrOutboundElseTheDefault() = runTest {
        // With no groups, a null name falls back to the first outbound tag, de-1.
        val noGroups = JsonObject(sample - "groups")
        val cases = listOf(
            Triple(sample, "eu:fast", "eu:fast"),
            Triple(sample, "nl-1", "nl-1"),
            Triple(sample, "unknown", "eu:fast"),
            Triple(noGroups, null, "de-1"),
        )
        for ((document, name, expected) in cases) {
            val result = generator(state(document)).buildConfig(NamedRequest(name))
            assertEquals(expected, result.configs.single().name)
            // A group is routed through balancerTag "bal-" plus its id, while an outbound is
            // routed by its own tag.
            val target = if (expected == "eu:fast") "bal-eu-fast" else expected
            assertEquals("\"tcp,udp\"->$target", rules(full(result)).last())
        }
    }

    @Test
    fun cachedGeoListIsUsedOnlyWhenItMatchesThePin() = runTest {
        val bytes = """{"name":"ir-ip","ips":["198.51.100.0/24"]}""".encodeToByteArray()
        val checksum = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val cache = GeoCache { name -> if (name == "ir-ip") CachedGeo(bytes, checksum, null, "cdn") else null }
        // The map plus operator replaces any geo entry from the sample with a pin on this cache's
        // checksum.
        val pinned = JsonObject(sample + ("geo" to Json.parseToJsonElement("""{"ir-ip":{"checksum":"$checksum"}}""")))

        // The checksum matches, so the cached ir-ip list is used and its IP range becomes a direct
        // rule.
        val matching = rules(full(generator(state(pinned, cache = cache)).buildConfig(Request())))
        assertTrue(matching.contains("""["198.51.100.0/24"]->direct"""))
        // The sample pins the bundled ir-ip copy, so the cached list misses that pin.
        val mismatched = rules(full(generator(state(sample, cache = cache)).buildConfig(Request())))
        // When the pin does not match, the rule falls back to geoip:ir.
        assertTrue(mismatched.contains("""["geoip:ir"]->direct"""))
        assertTrue(mismatched.none { it.contains("198.51.100.0/24") })
    }

    @Test
    fun missingServersEndInVpnNoServers() = runTest {
        val noSnapshot = state(null).also { it.snapshot.value = null }
        val noDeeplink = state(null).also { it.link.value = null }
        // The only outbound is a primitive, so outbounds() drops it and isValid is false;
        // canRefresh false means no refresh is possible.
        val invalid = state(JsonObject(mapOf("outbounds" to JsonArray(listOf(JsonPrimitive("x"))))), canRefresh = false)
        for (state in listOf(noSnapshot, noDeeplink, invalid)) {
            try {
                generator(state).buildConfig(Request())
                fail("expected ConfigException")
            } catch (e: ConfigException) {
                assertEquals(ErrorCode.VPN_NO_SERVERS, e.code)
            }
        }
        // The core started once for each of the three cases, even though each buildConfig threw.
        assertEquals(3, started)
    }
}
