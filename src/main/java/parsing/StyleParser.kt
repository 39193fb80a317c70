package parsing

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Reads a style definition's JSON into the tree the style model wraps. */
object StyleParser {
    /**
     * The definition without its JSON-schema annotations ("$schema", "$comment" and the other
     * members whose name starts with "$"), at every depth; anything else is kept as it is.
     */
    fun parse(definition: JsonElement): JsonElement = when (definition) {
        is JsonObject -> JsonObject(
            definition.filterKeys { !it.startsWith("$") }.mapValues { parse(it.value) }
        )
        is JsonArray -> JsonArray(definition.map { parse(it) })
        else -> definition
    }
}
