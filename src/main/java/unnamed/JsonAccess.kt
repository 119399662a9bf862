/*
 * Lenient reads of JsonObject members shared by the config and report code: each returns null when
 * the key is missing or holds another kind of value.
 */
package unnamed

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull

fun JsonObject.optArray(key: String): JsonArray? = this[key] as? JsonArray

fun JsonObject.optObject(key: String): JsonObject? = this[key] as? JsonObject

/** The content of a string primitive. */
fun JsonObject.optString(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** A number primitive; strings, booleans and null give null. */
fun JsonObject.optNumber(key: String): Double? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

fun JsonObject.readString(key: String): String? = optString(key)

fun JsonObject.getString(key: String): String? = optString(key)

/** A number primitive truncated to a whole number. */
fun JsonObject.readLong(key: String): Long? = optNumber(key)?.toLong()

fun JsonObject.getLong(key: String): Long? = readLong(key)

fun toJsonArray(values: List<String>): JsonArray = JsonArray(values.map { JsonPrimitive(it) })

fun routingRule(block: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(block)
