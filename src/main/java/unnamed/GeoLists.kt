/*
 * Geo lists for the full config: a cached download is read by GeoSources when its bytes match
 * their SHA-256 checksum; BundledGeo reads the copies shipped as resources under geo/.
 */
package unnamed

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A list document {"name": ..., "domains": [...], "ips": [...]}; checksum is its SHA-256. */
class GeoList(val name: String, val domains: List<String>, val ips: List<String>, val checksum: String)

/** The app's download cache of geo lists. */
fun interface GeoCache {
    fun load(name: String): CachedGeo?
}

class CachedGeo(val bytes: ByteArray, val checksum: String, val signature: String?, val source: String)

sealed class GeoParseResult

class ParsedGeo(val list: GeoList) : GeoParseResult()

class RejectedGeo(val reason: String) : GeoParseResult()

private fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private fun readList(bytes: ByteArray, checksum: String = sha256(bytes)): GeoList? {
    val document = runCatching { Json.parseToJsonElement(bytes.decodeToString()) as JsonObject }.getOrNull() ?: return null
    val strings = { key: String -> document.optArray(key)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList() }
    val name = document.optString("name") ?: return null
    return GeoList(name, strings("domains"), strings("ips"), checksum)
}

object GeoSources {
    /** No key ships to check the signature with, so signature, source and endpoints are not read. */
    fun parse(bytes: ByteArray, checksum: String, signature: String?, source: String, endpoints: Endpoints): GeoParseResult {
        val digest = sha256(bytes)
        if (digest != checksum.lowercase()) return RejectedGeo("checksum mismatch")
        return readList(bytes, digest)?.let { ParsedGeo(it) } ?: RejectedGeo("not a list document")
    }
}

class BundledGeo {
    fun get(name: String): GeoList? {
        if (name != "ir-domains" && name != "ir-ip") return null
        return javaClass.getResourceAsStream("/geo/$name.json")?.use { readList(it.readBytes()) }
    }
}
