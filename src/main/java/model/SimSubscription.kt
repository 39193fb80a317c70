package model

import kotlinx.serialization.json.JsonObject

/** A style's canvas: [value] is its drawing, whose attributes are the canvas width and height. */
class SimSubscription(json: JsonObject) {
    val value = Drawing(json)

    class Drawing(json: JsonObject) {
        val attributes = JsonObject(json.filterKeys { it != "elements" })
        val elements: Lazy<List<JsonObject>> = lazy { json.elementList() }
    }
}
