package app.style

import jsonchecks.escapePointerToken
import jsonchecks.validateFiniteNumber
import jsonchecks.validateObjectMember
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.MapProvider
import model.PartResult
import model.ServiceConnectionManager
import model.SimSubscription
import model.SubscriptionsError
import parsing.StyleParser
import validation.ValidationException
import validation.ValidationIssue

/**
 * Typed wrapper over a style-definition JSON object.
 *
 * Gives callers lazily built accessors to the top-level `meta`, `canvas`, `components`
 * and `colors` children.
 *
 * The top-level JSON is validated in [init]: `canvas` is mandatory, and the shape of each
 * component and color is checked. For every `extends` reference, the target must be a real
 * component key (i.e. not itself an alias). Alias chains are therefore rejected — a component
 * that extends another component must terminate at a concrete (non-alias) component in a
 * single step. References to undefined components are rejected as well. Invalid definitions
 * throw [ValidationException].
 */
public class StyleDefinition(definition: JsonObject) {
    /**
     * The cast throws ClassCastException if the parsed result is not an object.
     */
    private val root: JsonObject = StyleParser.parse(definition) as JsonObject

    init {
        val issues = mutableListOf<ValidationIssue>()

        val canvas = root["canvas"]
        // A missing canvas is null, which fails this check and is reported as "must be an object".
        if (canvas !is JsonObject) {
            issues += ValidationIssue("/canvas", "must be an object")
        } else {
            validateFiniteNumber(canvas["width"], "/canvas/width", issues)
            validateFiniteNumber(canvas["height"], "/canvas/height", issues)
            val elements = canvas["elements"]
            if (elements !is JsonArray) {
                issues += ValidationIssue("/canvas/elements", "must be an array")
            }
        }

        validateObjectMember(root, "meta", issues)
        validateObjectMember(root, "attributes", issues)

        root["components"]?.let { compsElement ->
            if (compsElement !is JsonObject) {
                issues += ValidationIssue("/components", "must be an object")
            } else {
                compsElement.forEach { (key, value) ->
                    val path = "/components/${escapePointerToken(key)}"
                    if (value !is JsonObject) {
                        issues += ValidationIssue(path, "must be an object")
                    } else if ("extends" in value) {
                        val target = (value["extends"] as? JsonPrimitive)?.takeIf { it.isString }
                        if (target == null) {
                            issues += ValidationIssue("$path/extends", "must be a string")
                        }
                        // Deferred to the alias-resolution pass below, which also has access
                        // to the full set of defined components.
                    } else {
                        validateFiniteNumber(value["width"], "$path/width", issues)
                        validateFiniteNumber(value["height"], "$path/height", issues)
                        if (value["variants"] !is JsonObject) {
                            issues += ValidationIssue("$path/variants", "must be an object")
                        }
                    }
                }
            }
        }

        root["colors"]?.let { colorsElement ->
            if (colorsElement !is JsonObject) {
                issues += ValidationIssue("/colors", "must be an object")
            } else {
                colorsElement.forEach { (key, value) ->
                    val path = "/colors/${escapePointerToken(key)}"
                    if (value !is JsonObject) {
                        issues += ValidationIssue(path, "must be an object")
                    } else if (value["values"] !is JsonArray) {
                        issues += ValidationIssue("$path/values", "must be an array")
                    }
                }
            }
        }

        // Shape issues throw before the alias pass runs. That pass can therefore assume every
        // component is an object and every extends value is a string.
        if (issues.isNotEmpty()) {
            throw ValidationException("Invalid style definition", issues)
        }

        // Resolve alias references now, with full visibility of all defined components.
        // Each alias must target a non-alias component directly: alias-of-alias (and any
        // cycles) are rejected so resolution is always a single dictionary lookup.
        val componentsRoot = root["components"] as? JsonObject
        if (componentsRoot != null) {
            val aliasIssues = mutableListOf<ValidationIssue>()
            for ((key, value) in componentsRoot) {
                val obj = value as? JsonObject ?: continue
                val targetKey = obj["extends"]?.jsonPrimitive?.contentOrNull ?: continue
                val path = "/components/${escapePointerToken(key)}/extends"
                // Shapes have already passed, so null here means the key is undefined. A
                // self-reference, such as "a" extending "a", reaches the alias branch and is
                // rejected.
                val targetObj = componentsRoot[targetKey] as? JsonObject
                when {
                    targetObj == null ->
                        aliasIssues += ValidationIssue(path, "references unknown component \"$targetKey\"")
                    "extends" in targetObj ->
                        aliasIssues += ValidationIssue(
                            path,
                            "references alias \"$targetKey\" — alias chains are not allowed",
                        )
                }
            }
            // Alias problems surface only once every shape problem has been fixed.
            if (aliasIssues.isNotEmpty()) {
                throw ValidationException("Invalid style definition", aliasIssues)
            }
        }
    }

    public val meta: MapProvider by lazy {
        val metaElement = root["meta"]
        // A missing meta gives an empty map, while a present non-object makes jsonObject throw.
        val metaObject = if (metaElement != null) metaElement.jsonObject else JsonObject(emptyMap())
        MapProvider(metaObject)
    }

    public val canvas: SimSubscription by lazy {
        // getValue cannot throw here, because init requires canvas to be an object.
        SimSubscription(root.getValue("canvas").jsonObject)
    }

    public val components: Map<String, ServiceConnectionManager> by lazy {
        val out = linkedMapOf<String, ServiceConnectionManager>()
        val componentsRoot = root["components"] as? JsonObject ?: JsonObject(emptyMap())

        // First pass: real (non-alias) components. Alias-of-alias and cycles were rejected
        // at init, so aliases are guaranteed to target a key in this set.
        for ((compId, entry) in componentsRoot) {
            // init rejected non-object component entries, so jsonObject cannot throw here.
            val compObj = entry.jsonObject
            // Aliases are skipped here so that every target already exists when the second pass
            // looks it up.
            if ("extends" in compObj) continue
            out[compId] = ServiceConnectionManager(compId, null, PartResult(compObj))
        }

        // Second pass: aliases. Each resolves in a single dictionary lookup.
        for ((compId, entry) in componentsRoot) {
            val compObj = entry.jsonObject
            val targetId = compObj["extends"]?.jsonPrimitive?.contentOrNull ?: continue
            // This cannot throw, because init rejected unknown and alias targets and the first
            // pass added every concrete component. The alias reuses the base component's part
            // instance.
            val baseComp = out.getValue(targetId)
            out[compId] = ServiceConnectionManager(
                id = compId,
                aliasOf = targetId,
                part = baseComp.part,
            )
        }

        // Entries come out as every concrete component in JSON order, then every alias. This is
        // not the original JSON order.
        out.toMap()
    }

    public val colors: Map<String, SubscriptionsError> by lazy {
        val out = linkedMapOf<String, SubscriptionsError>()
        val root_ = root["colors"] as? JsonObject ?: JsonObject(emptyMap())
        for ((name, entry) in root_) {
            // init checked that every color entry is an object, so jsonObject cannot throw here.
            out[name] = SubscriptionsError(entry.jsonObject)
        }
        out.toMap()
    }

    /** The definition's JSON, as parsed. */
    public val json: JsonObject get() = root

    public companion object {
        /**
         * JSON instance built from the default configuration.
         */
        public val json: Json = Json {}
    }
}
