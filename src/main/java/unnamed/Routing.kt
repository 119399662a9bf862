/*
 * Which outbound or balancer the full config routes through, the burst candidates that replace an
 * outbound, and the sharing inbounds added when the user shares the connection.
 */
package unnamed

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

sealed class Selection(val id: String)

class SingleSelection(val tag: String) : Selection(tag)

class GroupSelection(val groupId: String) : Selection(groupId)

/** A group's id picks the group, an outbound's tag that outbound; else the first group, else the first outbound. */
fun selectionFor(document: JsonObject, name: String?): Selection {
    val config = ServerConfig(document)
    val groups = config.groups()
    val tags = config.outbounds().mapNotNull { it.optString("tag") }
    return when {
        name != null && groups.any { it.id == name } -> GroupSelection(name)
        name != null && name in tags -> SingleSelection(name)
        groups.isNotEmpty() -> GroupSelection(groups.first().id)
        else -> SingleSelection(tags.first())
    }
}

/** Routes to the single outbound, or to the balancer that buildConfig writes for the group. */
fun JsonObjectBuilder.putTarget(selection: Selection) {
    when (selection) {
        is SingleSelection -> put("outboundTag", selection.tag)
        is GroupSelection -> put("balancerTag", "bal-" + selection.groupId.replace(':', '-'))
    }
}

fun observedTags(document: JsonObject, selection: Selection): List<String> = when (selection) {
    is SingleSelection -> listOf(selection.tag)
    is GroupSelection -> ServerConfig(document).groups().firstOrNull { it.id == selection.groupId }?.members ?: emptyList()
}

object HandlerLookup {
    /** The document's "candidates": {tag: [objects]}. */
    fun candidates(document: JsonObject, tag: String): List<JsonObject> =
        document.optObject("candidates")?.optArray(tag)?.filterIsInstance<JsonObject>() ?: emptyList()

    /** The candidate's keys over the outbound's; the outbound keeps its tag. */
    fun applyCandidate(outbound: JsonObject, candidate: JsonObject): JsonObject =
        JsonObject(outbound + candidate.filterKeys { it != "tag" })
}

object ConnectionOptions {
    fun shareInbound(sniffing: JsonElement?, tag: String, protocol: String, port: Int, settings: JsonObject): JsonObject =
        buildJsonObject {
            put("tag", tag)
            put("protocol", protocol)
            put("listen", "0.0.0.0")
            put("port", port)
            put("settings", settings)
            if (sniffing != null) put("sniffing", sniffing)
        }
}
