package app.options

import app.config.OptionValues
import app.style.StyleDefinition
import jsonchecks.escapePointerToken
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import model.ServiceConnectionManager
import validation.ValidationException
import validation.ValidationIssue

/**
 * The picks of one avatar: which variant each component shows, whether it shows at all, its
 * rotation, scale and shift, and each named colour. Every pick is derived from the seed and the
 * pick's key alone, so one seed always gives the same avatar. Each pick is made once and kept in
 * [cache], which is also the record of what was picked.
 */
class PartList(val style: StyleDefinition, val optionValues: OptionValues) {
    val cache = LinkedHashMap<String, Any?>()
    private val seed = optionValues.seed
    private val resolving = ArrayList<String>()

    /** The seed's hash in hex, which the ids of the drawn parts end with. */
    val seedHash: String by lazy {
        val sourceName = style.meta.value.source.value.title ?: ""
        hash("$sourceName:$seed").toString(16).padStart(8, '0')
    }

    /** The colours picked for the colour [name]: the first is the one drawn; empty when it has none. */
    fun listOption(name: String): List<String> = memo("${name}Color") { resolveColor(name) }

    /** The variant that the component [name] shows, or null when it is not drawn. */
    fun variant(name: String): String? = memo("${name}Variant") {
        val component = style.components[name] ?: return@memo null
        val probability = (optionValues["${component.sourceName}Probability"] as? Number)?.toDouble()
            ?: component.definition.probability
        if (!bool("${name}Probability", probability)) null
        else weightedPick("${name}Variant", variantWeights(component))
    }

    fun rotate(component: ServiceConnectionManager): Double =
        memoFloat("${component.id}Rotate", component.definition.rotate, 0.0)

    fun translateX(component: ServiceConnectionManager): Double =
        memoFloat("${component.id}TranslateX", component.definition.translateX, 0.0)

    fun translateY(component: ServiceConnectionManager): Double =
        memoFloat("${component.id}TranslateY", component.definition.translateY, 0.0)

    fun scale(component: ServiceConnectionManager): Double =
        memoFloat("${component.id}Scale", component.definition.scale, 1.0)

    fun fontFamily(): String = memo("fontFamily") {
        pick("fontFamily", optionValues.list("fontFamily").map { it.toString() }) ?: "system-ui"
    }

    fun fontWeight(): Double = memo("fontWeight") {
        pick("fontWeight", optionValues.list("fontWeight").map { it.toString() })?.toDouble() ?: 400.0
    }

    private fun variantWeights(component: ServiceConnectionManager): Map<String, Double> {
        val variants = component.definition.variants.value
        // A "<name>Variant" option narrows the pool: one name, a list of names (each weighted 1)
        // or a map of names to weights.
        val named: Map<String, Double>? = when (val option = optionValues["${component.sourceName}Variant"]) {
            null -> null
            is Map<*, *> -> option.entries.associate { it.key.toString() to (it.value as Number).toDouble() }
            else -> optionValues.list("${component.sourceName}Variant").associate { it.toString() to 1.0 }
        }
        val weights = LinkedHashMap<String, Double>()
        for (name in named?.keys ?: variants.keys) {
            val variant = variants[name] ?: continue
            weights[name] = named?.getValue(name) ?: variant.weight
        }
        return weights
    }

    private fun resolveColor(name: String): List<String> {
        val userColors = if (optionValues["${name}Color"] != null) optionValues.list("${name}Color").map { it.toString() } else null
        val styleColor = style.colors[name]
        var candidates = (userColors ?: styleColor?.values ?: emptyList()).map { toHex(it) }
        if (styleColor == null) return shuffle("${name}Color", candidates).take(1)
        check(name !in resolving) { "Circular color reference: " + (resolving + name).joinToString(" -> ") }
        resolving += name
        val contrastTo = styleColor.contrastTo
        try {
            if (contrastTo != null) {
                listOption(contrastTo).firstOrNull()?.let { reference -> candidates = sortByContrast(candidates, reference) }
            }
            if (styleColor.notEqualTo.isNotEmpty()) {
                val excluded = styleColor.notEqualTo.flatMap { listOption(it) }.map { it.take(7) }.toSet()
                // A colour is kept apart from the ones it must differ from, unless none would be left.
                candidates = candidates.filter { it.take(7) !in excluded }.ifEmpty { candidates }
            }
        } finally {
            resolving.removeAt(resolving.size - 1)
        }
        // Sorted by contrast, the order is kept; otherwise it is shuffled by the seed.
        return (if (contrastTo != null) candidates else shuffle("${name}Color", candidates)).take(1)
    }

    @Suppress("UNCHECKED_CAST")
    private inline fun <T> memo(key: String, compute: () -> T): T {
        if (cache.containsKey(key)) return cache[key] as T
        val value = compute()
        cache[key] = value
        return value
    }

    private fun memoFloat(key: String, range: ClosedFloatingPointRange<Double>?, fallback: Double): Double =
        memo(key) {
            if (range == null) fallback
            else ((range.start + value(key) * (range.endInclusive - range.start)) * 10000).roundToLong() / 10000.0
        }

    /** A number in [0, 1) that the seed and [key] alone decide. */
    private fun value(key: String): Double = Mulberry32(hash("$seed:$key").toInt()).nextFloat()

    private fun bool(key: String, likelihood: Double): Boolean = value(key) * 100 < likelihood

    private fun pick(key: String, items: List<String>): String? {
        val unique = items.distinct().sorted()
        if (unique.size <= 1) return unique.firstOrNull()
        return unique[floor(value(key) * unique.size).toInt()]
    }

    private fun weightedPick(key: String, weights: Map<String, Double>): String? {
        val names = weights.keys.sorted()
        if (names.size <= 1) return names.firstOrNull()
        val total = names.sumOf { weights.getValue(it) }
        if (total == 0.0) return pick(key, names)
        val threshold = value(key) * total
        var cumulative = 0.0
        for (name in names) {
            cumulative += weights.getValue(name)
            if (threshold < cumulative) return name
        }
        return names.last()
    }

    private fun shuffle(key: String, items: List<String>): List<String> {
        if (items.size <= 1) return items.toList()
        val result = items.distinct().sorted().toMutableList()
        val random = Mulberry32(hash("$seed:$key").toInt())
        for (i in result.size - 1 downTo 1) {
            val j = floor(random.nextFloat() * (i + 1)).toInt()
            val swap = result[i]
            result[i] = result[j]
            result[j] = swap
        }
        return result
    }

    private class Mulberry32(private var state: Int) {
        fun nextFloat(): Double {
            state += 0x6d2b79f5
            val z = state
            var t = (z xor (z ushr 15)) * (z or 1)
            t = t xor (t + (t xor (t ushr 7)) * (t or 61))
            return ((t xor (t ushr 14)).toLong() and 0xffffffffL) / 4294967296.0
        }
    }

    companion object {
        /** FNV-1a (32 bit, unsigned) of the UTF-16 units of [input]. */
        fun hash(input: String): Long {
            var hash = 0x811c9dc5.toInt()
            for (c in input) {
                hash = (hash xor c.code) * 0x01000193
            }
            return hash.toLong() and 0xffffffffL
        }

        /**
         * Checks the variants of [component]: each must be an object whose "elements" (when given)
         * is an array and whose "weight" (when given) is a number.
         */
        @JvmStatic
        fun validate(component: ServiceConnectionManager) {
            val issues = mutableListOf<ValidationIssue>()
            val path = "/components/" + escapePointerToken(component.sourceName) + "/variants"
            val variants = component.definition.json["variants"] as? JsonObject
            if (variants == null) {
                issues += ValidationIssue(path, "must be an object")
            } else {
                for ((name, variant) in variants) {
                    val variantPath = path + "/" + escapePointerToken(name)
                    if (variant !is JsonObject) {
                        issues += ValidationIssue(variantPath, "must be an object")
                        continue
                    }
                    variant["elements"]?.let { if (it !is JsonArray) issues += ValidationIssue("$variantPath/elements", "must be an array") }
                    variant["weight"]?.let {
                        if (it !is JsonPrimitive || it.isString || it.doubleOrNull == null) issues += ValidationIssue("$variantPath/weight", "must be a number")
                    }
                }
            }
            if (issues.isNotEmpty()) throw ValidationException("Invalid style definition", issues)
        }

        /** A picked value as plain data: lists and maps copied item by item, anything else as it is. */
        @JvmStatic
        fun normalize(value: Any): Any? = when (value) {
            is List<*> -> value.map { it?.let(::normalize) }
            is Map<*, *> -> value.entries.associate { it.key.toString() to it.value?.let(::normalize) }
            else -> value
        }

        private fun toHex(color: String): String {
            val h = color.removePrefix("#").lowercase()
            return when (h.length) {
                3, 4 -> "#" + h.map { "$it$it" }.joinToString("")
                else -> "#$h"
            }
        }

        private fun luminance(hex: String): Double {
            val h = toHex(hex).substring(1)
            fun linear(channel: Int): Double {
                val c = channel / 255.0
                return if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
            }
            return 0.2126 * linear(h.substring(0, 2).toInt(16)) + 0.7152 * linear(h.substring(2, 4).toInt(16)) +
                0.0722 * linear(h.substring(4, 6).toInt(16))
        }

        /** [candidates] by their contrast to [reference], the strongest first. */
        private fun sortByContrast(candidates: List<String>, reference: String): List<String> {
            val ref = luminance(reference)
            return candidates.sortedByDescending {
                val lum = luminance(it)
                (max(lum, ref) + 0.05) / (min(lum, ref) + 0.05)
            }
        }
    }
}
