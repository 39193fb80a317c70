package app.xml

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

object XmlUtils {
    /** [value] with the five predefined XML entities escaped, for text and attribute content. */
    @JvmStatic
    fun escape(value: String): String {
        val out = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '&' -> out.append("&amp;")
                '\'' -> out.append("&apos;")
                '"' -> out.append("&quot;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /** The attributes that are set: members that are null are left out, at every depth. */
    @JvmStatic
    fun resolveAttributes(attributes: JsonElement): JsonElement = when (attributes) {
        is JsonObject -> JsonObject(attributes.filterValues { it != JsonNull }.mapValues { resolveAttributes(it.value) })
        is JsonArray -> JsonArray(attributes.filter { it != JsonNull }.map { resolveAttributes(it) })
        else -> attributes
    }
}
