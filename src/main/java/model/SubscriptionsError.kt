package model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A named colour of a style: the [values] it is picked from, the colours it must differ from
 * ([notEqualTo]) and the colour it is ordered by contrast to ([contrastTo]).
 */
class SubscriptionsError(val json: JsonObject) {
    val values: List<String> get() = json.strings("values")
    val notEqualTo: List<String> get() = json.strings("notEqualTo")
    val contrastTo: String? get() = json["contrastTo"]?.jsonPrimitive?.contentOrNull
}
