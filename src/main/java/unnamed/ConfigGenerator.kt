/*
 * Turns the current endpoint snapshot into JSON configs for a TUN-based proxy core, returned with
 * an MTU in a ConfigResult. buildConfig takes one of two paths. When the active config is missing
 * or invalid and the monitor allows a refresh, it builds a restricted config from the deeplink's
 * endpoints and sets state.restrictedActive. Otherwise it clears that flag, fetches, and builds a
 * full config from the validated document: burst counts rewrite outbounds, geo lists come from
 * cache or bundled copies, and DNS, inbounds, outbounds, balancers, routing rules and the
 * observatory are assembled. User options such as a custom DNS server and sharing inbounds are
 * applied last, each step replacing whole top-level sections through map addition rather than
 * merging inside them.
 */
package unnamed

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Builds the core configs for the current endpoint snapshot. */
class ConfigGenerator(
    val state: VpnState,
    val starter: Starter,
    val fetcher: Fetcher,
    val optionsProvider: OptionsProvider
) {

    /**
     * starter.start() always runs first, even when the method later throws. A missing snapshot, a
     * missing deeplink in the restricted path, or a missing or invalid config in the full path all
     * end in a ConfigException with VPN_NO_SERVERS.
     */
    suspend fun buildConfig(request: Request): ConfigResult {
        starter.start()

        val snapshot = state.endpointSnapshot()
            ?: throw ConfigException(ErrorCode.VPN_NO_SERVERS, "no endpoint list")

        // Without a usable config, build a restricted config that only lets
        // traffic to the endpoints through and blocks everything else.
        val current = snapshot.activeConfig.flow.value
        // Both conditions must hold for the restricted path. If the config is invalid but
        // canRefresh() is false, control falls through to the full path, which throws at the
        // resolved step when snapshot.config holds no valid config.
        if ((current == null || !current.isValid()) && state.monitor.canRefresh()) {
            val deeplink = state.deeplink()
            val json = deeplink?.let { link ->
                val endpoints = link.profile.endpoints
                // splitHosts divides the endpoints into host names and IP entries. The two lists
                // feed separate domain and ip routing rules, because a rule keys on either domain
                // or ip.
                val (hosts, ips) = splitHosts(endpoints)
                // Domains are lowercased before distinct(), so "A.test" and "a.test" collapse to a
                // single "domain:a.test" entry.
                val domainNames = endpoints.domains
                    .map { it.lowercase() }.distinct()
                    .map { "domain:$it" }
                // Domains keep the "domain:" prefix and endpoint hosts get "full:". The same list
                // drives both the DNS server scope and the direct routing rule, so only these
                // names resolve and pass.
                val routeDomains = domainNames + hosts.map { "full:$it" }

                buildJsonObject {
                    // Logging is switched off entirely, for the access log and DNS queries alike.
                    putJsonObject("log") { put("loglevel", "none"); put("access", "none"); put("dnsLog", false) }
                    putJsonObject("dns") {
                        put("tag", "dns-module")
                        // The only DNS server is localhost, limited to the endpoint names with
                        // skipFallback. Names outside the list get no server chosen for them by
                        // domain.
                        putJsonArray("servers") {
                            addJsonObject {
                                put("address", "localhost")
                                put("domains", toJsonArray(routeDomains))
                                put("skipFallback", true)
                            }
                        }
                    }
                    // The sole inbound is tun0 with routeOnly sniffing, so sniffed HTTP/TLS host
                    // names are used for routing without rewriting the destination.
                    putJsonArray("inbounds") { addJsonObject {
                        put("tag", "tun-in"); put("protocol", "tun")
                        putJsonObject("settings") { put("name", "tun0") }
                        putJsonObject("sniffing") {
                            put("enabled", true)
                            put("destOverride", toJsonArray(listOf("http", "tls")))
                            put("routeOnly", true)
                        }
                    }}
                    // Only fixed local outbounds exist here: direct, block and dns-out. No proxy
                    // outbound is defined, so traffic can only pass directly or be dropped.
                    putJsonArray("outbounds") {
                        addJsonObject { put("tag", "direct"); put("protocol", "freedom") }
                        addJsonObject { put("tag", "block"); put("protocol", "blackhole") }
                        addJsonObject { put("tag", "dns-out"); put("protocol", "dns") }
                    }
                    putJsonObject("routing") {
                        put("domainStrategy", "AsIs")
                        putJsonArray("rules") {
                            addJsonObject {
                                // DNS on port 53 from the TUN inbound is sent to dns-out ahead of
                                // every other rule, so queries reach the DNS module before the
                                // blocking rule can catch them.
                                put("type", "field"); put("inboundTag", JsonArray(listOf(JsonPrimitive("tun-in"))))
                                put("port", 53); put("outboundTag", "dns-out") }
                            // The endpoint domain and IP rules are added only when their lists are
                            // non-empty, since a rule with an empty domain or ip array is left out
                            // rather than written.
                            if (routeDomains.isNotEmpty()) add(routingRule {
                                put("type", "field")
                                put("domain", toJsonArray(routeDomains))
                                put("outboundTag", "direct")
                            })
                            if (ips.isNotEmpty()) add(routingRule {
                                put("type", "field")
                                put("ip", toJsonArray(ips))
                                put("outboundTag", "direct")
                            })
                            // The catch-all block rule is last, so only the DNS and endpoint rules
                            // above it let anything through.
                            addJsonObject { put("type", "field"); put("network", "tcp,udp"); put("outboundTag", "block") }
                        }
                    }
                }.toString()
            }

            // A null deeplink leaves json null, and the restricted path throws instead of
            // returning an empty config.
            if (json == null)
                throw ConfigException(ErrorCode.VPN_NO_SERVERS, "no endpoint list", null)

            // restrictedActive is set to true here and reset to false on the full path, so the
            // flag always reflects which path the last call took.
            state.restrictedActive.value = true
            val configs = listOf(
                GeneratedRequest("restricted", json, null)
            )
            // The restricted result always uses the fixed MTU of 1500 and carries no outbound JSON
            // list.
            return ConfigResult(MTU, configs)
        }
        state.restrictedActive.value = false

        // Only a NamedRequest supplies a name. Any other request passes null to both fetch and
        // selectionFor.
        val name = (request as? NamedRequest)?.name
        // fetch is called before snapshot.config is read below.
        fetcher.fetch(name)

        val resolved = snapshot.config.value
            ?.takeIf { it.isValid() }
            ?.let { config ->
                val selection = selectionFor(config.document, name)
                var document = config.document

                // Outbounds with a positive burst count use the matching candidate instead.
                val bursts = HashMap(snapshot.burstStore.counts)
                // When no count is positive, the document's outbounds are used as they stand.
                if (bursts.values.any { it > 0 }) {
                    val outbounds = document.optArray("outbounds")
                    if (outbounds != null) {
                        val updated = outbounds.map { element ->
                            var node = element
                            val outbound = element as? JsonObject
                            if (outbound != null) {
                                val tag = outbound.optString("tag")
                                if (tag != null) {
                                    // Only tags with a count above zero are rewritten; a zero or
                                    // missing count keeps the outbound as written.
                                    val count = bursts[tag]?.takeIf { it > 0 }
                                    if (count != null) {
                                        // The count is used as an index into the candidate list. A
                                        // count of 2 picks the third candidate, and a count past
                                        // the end yields null and leaves the outbound unchanged.
                                        val candidate = HandlerLookup.candidates(document, tag).getOrNull(count)
                                        if (candidate != null) {
                                            node = HandlerLookup.applyCandidate(outbound, candidate)
                                        }
                                    }
                                }
                            }
                            // Non-object elements and objects without a tag pass through
                            // untouched, keeping the array's order and length.
                            node
                        }
                        // Map addition replaces the outbounds key with the rewritten array and
                        // keeps every other key of the document.
                        document = JsonObject(document + ("outbounds" to JsonArray(updated)))
                    }
                }

                val endpoints = snapshot.deeplink.profile.endpoints
                val geoLists = listOf("ir-domains", "ir-ip").mapNotNull { listName ->
                    val pin = EndpointSnapshot.geoPin(snapshot.config.value?.document, listName)
                    // ir-ip is loaded only when geoPin finds a pin for it; ir-domains is loaded in
                    // every case. mapNotNull also drops a list when neither a cached nor a bundled
                    // copy yields one.
                    if (listName == "ir-ip" && pin == null) {
                        null
                    } else {
                        val cached = snapshot.geoCache.load(listName)
                        // Only a cached entry that GeoSources.parse turns into a ParsedGeo yields
                        // a list. Any other parse result counts the same as no cache.
                        val parsed = if (cached != null) {
                            (GeoSources.parse(cached.bytes, cached.checksum, cached.signature, cached.source, endpoints)
                                as? ParsedGeo)?.list
                        } else {
                            null
                        }
                        // A cached list that parsed is used when there is no pin or it matches the
                        // pin. Otherwise the bundled copy from bundledGeo is taken.
                        parsed?.takeIf { pin == null || it.checksum == pin.checksum }
                            ?: snapshot.bundledGeo.get(listName)
                    }
                }

                // Missing client, dns, tun, sniffing and selection sections default to empty
                // objects, so each later lookup yields null and its key is left out of the output.
                val client = document.optObject("client") ?: JsonObject(emptyMap())
                val dns = client.optObject("dns") ?: JsonObject(emptyMap())
                val tun = client.optObject("tun") ?: JsonObject(emptyMap())
                val sniffing = client.optObject("sniffing") ?: JsonObject(emptyMap())
                val selectionSettings = document.optObject("selection") ?: JsonObject(emptyMap())
                // An absent geo list gives an empty list, which suppresses the matching direct-DNS
                // scope and routing rule.
                val irDomains = geoLists.firstOrNull { it.name == "ir-domains" }?.domains ?: emptyList()
                val irIps = geoLists.firstOrNull { it.name == "ir-ip" }?.ips ?: emptyList()
                val outbounds = document.optArray("outbounds") ?: emptyList()
                val (hosts, ips) = splitHosts(endpoints)

                val generated = buildJsonObject {
                    putJsonObject("log") { put("loglevel", "none"); put("access", "none"); put("dnsLog", false) }
                    putJsonObject("dns") {
                        put("tag", "dns-module")
                        val queryStrategy = dns.optString("query_strategy")
                        if (queryStrategy != null) {
                            put("queryStrategy", queryStrategy)
                        }
                        putJsonArray("servers") {
                            // Remote DNS servers are copied exactly as the document gives them,
                            // with no domain restriction.
                            for (server in dns.optArray("remote") ?: emptyList()) {
                                add(server)
                            }
                            // Direct servers resolve only the domains of the local list.
                            for (server in dns.optArray("direct") ?: emptyList()) {
                                // Each direct server is wrapped in an object limited to the
                                // ir-domains names with skipFallback. When that list is empty, the
                                // domains array is empty too.
                                addJsonObject {
                                    put("address", server)
                                    put("domains", JsonArray(irDomains.map { JsonPrimitive(it) }))
                                    put("skipFallback", true)
                                }
                            }
                        }
                    }
                    putJsonArray("inbounds") {
                        addJsonObject {
                            put("tag", "tun-in")
                            put("protocol", "tun")
                            putJsonObject("settings") {
                                put("name", "tun0")
                                val mtu = tun.optNumber("mtu")
                                if (mtu != null) {
                                    // The MTU is truncated to a whole number, then clamped: 1000
                                    // becomes 1280, 1500.7 becomes 1500, and 12000 becomes 9000.
                                    put("mtu", mtu.toLong().coerceIn(1280L, 9000L))
                                }
                            }
                            putJsonObject("sniffing") {
                                put("enabled", true)
                                val destOverride = sniffing.optArray("dest_override")
                                if (destOverride != null) {
                                    // Entries whose content is "fakedns" are removed;
                                    // non-primitive entries are kept. ["http","fakedns"] becomes
                                    // ["http"].
                                    put("destOverride", JsonArray(destOverride.filter {
                                        (it as? JsonPrimitive)?.content != "fakedns"
                                    }))
                                }
                                val routeOnly = sniffing["route_only"]
                                if (routeOnly != null) {
                                    put("routeOnly", routeOnly)
                                }
                            }
                        }
                    }
                    putJsonArray("outbounds") {
                        // The document's outbounds come first, and the fixed direct, block and
                        // dns-out outbounds are appended after them.
                        for (outbound in outbounds) {
                            add(outbound)
                        }
                        addJsonObject { put("tag", "direct"); put("protocol", "freedom") }
                        addJsonObject { put("tag", "block"); put("protocol", "blackhole") }
                        addJsonObject { put("tag", "dns-out"); put("protocol", "dns") }
                    }
                    putJsonObject("routing") {
                        put("domainStrategy", "AsIs")
                        putJsonArray("balancers") {
                            // Groups that are not objects or have no id are skipped. A group
                            // without members gets an empty selector and no fallbackTag.
                            for (group in document.optArray("groups") ?: emptyList()) {
                                val groupObject = group as? JsonObject ?: continue
                                val members = groupObject.optArray("members") ?: emptyList()
                                val id = groupObject.optString("id") ?: continue
                                addJsonObject {
                                    // Colons in the id become dashes: id "eu:fast" gives the
                                    // balancer tag "bal-eu-fast".
                                    put("tag", "bal-" + id.replace(':', '-'))
                                    put("selector", JsonArray(members))
                                    putJsonObject("strategy") { put("type", "leastPing") }
                                    // The first member is named as the fallback used alongside the
                                    // leastPing strategy.
                                    val fallback = members.firstOrNull()
                                    if (fallback != null) {
                                        put("fallbackTag", fallback)
                                    }
                                }
                            }
                        }
                        putJsonArray("rules") {
                            addJsonObject {
                                put("type", "field")
                                put("inboundTag", JsonArray(listOf(JsonPrimitive("tun-in"))))
                                put("port", 53)
                                put("outboundTag", "dns-out")
                            }
                            // Endpoint hosts and IPs are sent to the selection's target, so
                            // traffic to the servers themselves goes the way putTarget writes for
                            // that selection.
                            if (hosts.isNotEmpty()) add(routingRule {
                                put("type", "field")
                                put("domain", toJsonArray(hosts.map { "full:$it" }))
                                putTarget(selection)
                            })
                            if (ips.isNotEmpty()) {
                                add(buildJsonObject {
                                    put("type", "field")
                                    put("ip", toJsonArray(ips))
                                    putTarget(selection)
                                })
                            }
                            // An empty bypass_cidrs array adds no rule, just as a missing one adds
                            // none.
                            val bypass = client.optArray("bypass_cidrs")?.takeIf { it.isNotEmpty() }
                            if (bypass != null) {
                                addJsonObject {
                                    put("type", "field")
                                    put("ip", bypass)
                                    put("outboundTag", "direct")
                                }
                            }
                            // Setting ipv6_mode to "block" sends all IPv6 destinations ("::/0") to
                            // the blackhole outbound.
                            if (tun.optString("ipv6_mode") == "block") add(routingRule {
                                put("type", "field")
                                put("ip", toJsonArray(listOf("::/0")))
                                put("outboundTag", "block")
                            })
                            // The content check accepts both the JSON boolean true and the string
                            // "true".
                            if ((client["block_udp443"] as? JsonPrimitive)?.content == "true") {
                                add(buildJsonObject {
                                    put("type", "field")
                                    put("network", "udp")
                                    put("port", JsonPrimitive(443))
                                    put("outboundTag", "block")
                                })
                            }
                            // Local-list domains and IPs go direct. They sit after the endpoint,
                            // bypass and block rules, so those earlier rules decide first.
                            if (irDomains.isNotEmpty()) add(routingRule {
                                put("type", "field")
                                put("domain", toJsonArray(irDomains))
                                put("outboundTag", "direct")
                            })
                            if (irIps.isNotEmpty()) add(routingRule {
                                put("type", "field")
                                put("ip", toJsonArray(irIps))
                                put("outboundTag", "direct")
                            })
                            // The final tcp,udp rule sends all remaining traffic to the
                            // selection's target.
                            add(routingRule {
                                put("type", "field")
                                put("network", "tcp,udp")
                                putTarget(selection)
                            })
                        }
                    }
                    putJsonObject("burstObservatory") {
                        // The observatory probes the tags that observedTags returns for this
                        // document and selection.
                        put("subjectSelector", JsonArray(observedTags(document, selection).map { JsonPrimitive(it) }))
                        putJsonObject("pingConfig") {
                            val probeUrl = selectionSettings["probe_url"]
                            if (probeUrl != null) {
                                put("destination", probeUrl)
                            }
                            val interval = selectionSettings.optNumber("interval_s")
                            if (interval != null) {
                                // Seconds are truncated and given a unit suffix: interval_s 30.9
                                // becomes "30s". timeout_s follows the same rule.
                                put("interval", JsonPrimitive("${interval.toLong()}s"))
                            }
                            val timeout = selectionSettings.optNumber("timeout_s")
                            if (timeout != null) {
                                put("timeout", JsonPrimitive("${timeout.toLong()}s"))
                            }
                            val sampling = selectionSettings["sampling"]
                            if (sampling != null) {
                                put("sampling", sampling)
                            }
                        }
                    }
                }
                // The selection is returned together with the generated config. A null or invalid
                // config reaches the elvis operator below and throws.
                selection to generated
            }
            ?: throw ConfigException(ErrorCode.VPN_NO_SERVERS, "no usable config")

        val (selection, generated) = resolved
        val active = snapshot.activeConfig.flow.value
            ?: throw ConfigException(ErrorCode.VPN_NO_SERVERS, "no usable config")

        val bursts = HashMap(snapshot.burstStore.counts)
        // A single selection yields its one tag. A group yields the members of the group in the
        // active config whose id matches, or an empty list when none does.
        val memberTags = when (selection) {
            is SingleSelection -> listOf(selection.tag)
            is GroupSelection ->
                active.groups().firstOrNull { it.id == selection.groupId }?.members ?: emptyList()
        }
        // Tags with no matching outbound in the active config are dropped. The rest are passed
        // through withBurst with the copied counts and turned into JSON strings.
        val outboundJson = memberTags.mapNotNull { tag ->
            active.outbounds().firstOrNull { it.readString("tag") == tag }
                ?.let { active.withBurst(it, bursts) }
        }.map { it.toString() }

        val options = optionsProvider.get()
        var config = generated

        // A custom DNS server goes first; only servers bound to domains stay.
        val customDns = options.customDns
        if (customDns != null) {
            val dnsSection = config["dns"] as? JsonObject
            if (dnsSection != null) {
                // With a custom DNS server set, only object servers that have a domains key are
                // kept. That drops the copied remote servers unless they carry domains, while the
                // domain-bound direct servers stay.
                val servers = (dnsSection["servers"] as? JsonArray ?: emptyList())
                    .filter { (it as? JsonObject)?.containsKey("domains") == true }
                // The custom server is placed first in the list, ahead of the domain-bound ones.
                val updatedDns = JsonObject(
                    dnsSection + ("servers" to JsonArray(listOf(JsonPrimitive(customDns)) + servers))
                )
                config = JsonObject(config + ("dns" to updatedDns))
            }
        }

        // Sharing adds SOCKS and HTTP inbounds with the TUN inbound's sniffing settings.
        if (options.shareEnabled) {
            val inbounds = config["inbounds"] as? JsonArray ?: emptyList()
            // The first inbound is the generated tun-in, so its sniffing block is reused for both
            // sharing inbounds.
            val sniffingSettings = (inbounds.firstOrNull() as? JsonObject)?.get("sniffing")
            // The SOCKS inbound listens on port 20808 without authentication and with UDP; the
            // HTTP inbound listens on 20809 with empty settings.
            val shareInbounds = listOf(
                ConnectionOptions.shareInbound(
                    sniffingSettings, "share-socks", "socks", 20808,
                    buildJsonObject {
                        put("auth", "noauth")
                        put("udp", true)
                    }
                ),
                ConnectionOptions.shareInbound(
                    sniffingSettings, "share-http", "http", 20809, JsonObject(emptyMap())
                )
            )
            // Sharing inbounds are appended after tun-in, so tun-in stays first in the inbounds
            // array.
            config = JsonObject(config + ("inbounds" to JsonArray(inbounds + shareInbounds)))
        }

        // An empty stats section and the system policy turn on inbound uplink and downlink
        // counters. Map addition overwrites any existing stats or policy key.
        val finalConfig = JsonObject(
            config + mapOf(
                "stats" to JsonObject(emptyMap()),
                "policy" to buildJsonObject {
                    putJsonObject("system") {
                        put("statsInboundUplink", true)
                        put("statsInboundDownlink", true)
                    }
                }
            )
        )
        // Exactly one request is returned, named by the selection's id and carrying the outbound
        // JSON strings built above.
        val configs = listOf(GeneratedRequest(selection.id, finalConfig.toString(), outboundJson))

        val tunSettings = (active.document["client"] as? JsonObject)?.get("tun") as? JsonObject
        // The MTU comes from the active document's client.tun.mtu, defaulting to 1500 and clamped
        // to 1280..9000 like the value written into the TUN settings.
        val mtu = tunSettings?.readLong("mtu") ?: 1500L
        return ConfigResult(mtu.coerceIn(1280L, 9000L).toInt(), configs)
    }

    companion object {
        /** TUN MTU of the restricted config. */
        const val MTU: Int = 1500
    }
}
