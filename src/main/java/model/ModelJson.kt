package model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun JsonObject.objectOrEmpty(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

/** The element objects of the "elements" array; none when it is missing. */
internal fun JsonObject.elementList(): List<JsonObject> = (this["elements"] as? JsonArray)?.map { it.jsonObject } ?: emptyList()

internal fun JsonObject.number(key: String): Double? = (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull

internal fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

/** A {min, max} range of the definition, a lone number being a range of one value; null when absent. */
internal fun JsonObject.range(key: String): ClosedFloatingPointRange<Double>? {
    number(key)?.let { return it..it }
    val range = this[key] as? JsonObject ?: return null
    val min = range.number("min") ?: return null
    val max = range.number("max") ?: min
    return minOf(min, max)..maxOf(min, max)
}
