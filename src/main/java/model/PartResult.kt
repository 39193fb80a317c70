package model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A component's definition: its size, the likelihood (0-100) that it is drawn at all, the ranges
 * its rotation, scale and shift are picked from, and its variants by name.
 */
class PartResult(val json: JsonObject) {
    val width: Double get() = json.number("width") ?: 0.0
    val height: Double get() = json.number("height") ?: 0.0
    val probability: Double get() = json.number("probability") ?: 100.0
    val rotate: ClosedFloatingPointRange<Double>? get() = json.range("rotate")
    val scale: ClosedFloatingPointRange<Double>? get() = json.range("scale")
    val translateX: ClosedFloatingPointRange<Double>? get() = json.objectOrEmpty("translate").range("x")
    val translateY: ClosedFloatingPointRange<Double>? get() = json.objectOrEmpty("translate").range("y")
    val variants: Lazy<Map<String, Variant>> = lazy {
        json.objectOrEmpty("variants").mapValues { Variant(it.value.jsonObject) }
    }

    /** One look of a component: its elements and its weight in the pick (1 when unset). */
    class Variant(val json: JsonObject) {
        val weight: Double get() = json.number("weight") ?: 1.0
        val elements: Lazy<List<JsonObject>> = lazy { json.elementList() }
    }
}
