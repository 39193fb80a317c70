package app.messaging

import android.view.LayoutInflater
import app.composer.image.ImageLeaseStore
import app.draft.RecoveryStore
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.lannerix.jennamessages.R
import androidx.viewbinding.ViewBindings
import app.options.PartList
import app.style.StyleDefinition
import app.xml.XmlUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Clock
import java.time.ZoneId
import java.util.Locale

/**
 * A group of unrelated pieces chosen by [kind]: with four views it is a view binding (kind 3: the
 * settings screen shell of [inflateBinding]; 4: the appearance content; 5: a search result row);
 * kind 6 holds what the search list formats message times with: the clock, the zone, the locale
 * and the label for yesterday; kind 8 writes the SVG elements of one avatar ([style] drawn with the
 * picks of a [PartList]), collecting the shared parts in [defs].
 */
class MessagingHelper(
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val quaternary: Any?,
    val kind: Int,
) {
    constructor(yesterdayLabel: String) :
        this(Clock.systemDefaultZone(), ZoneId.systemDefault(), Locale.getDefault(), yesterdayLabel, 6)

    /**
     * Kind 9: the conversation screen's audio session, over the composer image lease store, the
     * callback into the group MMS workflow and the outgoing MMS journal.
     */
    internal constructor(leaseStore: ImageLeaseStore, callback: Any, journal: RecoveryStore) :
        this(leaseStore, callback, journal, null, 9)

    val first: Any? get() = primary
    val second: Any? get() = secondary
    val third: Any? get() = tertiary
    val fourth: Any? get() = quaternary

    constructor(style: StyleDefinition, options: PartList) :
        this(style, options, LinkedHashMap<String, String>(), HashSet<String>(), 8)

    val style: StyleDefinition get() = primary as StyleDefinition
    private val options: PartList get() = secondary as PartList

    /** Kind 8: the `<defs>` entries by id, in the order they were made. */
    @Suppress("UNCHECKED_CAST")
    val defs: MutableMap<String, String> get() = tertiary as MutableMap<String, String>

    /** Kind 8: the ids that the definition's elements carry, and those handed out by [nextId]. */
    @Suppress("UNCHECKED_CAST")
    private val ids: MutableSet<String> get() = quaternary as MutableSet<String>

    /** Notes the ids that [elements] and their children carry, so that [nextId] avoids them. */
    fun prepare(elements: List<JsonObject>) {
        for (element in elements) {
            ((element["attributes"] as? JsonObject)?.get("id") as? JsonPrimitive)?.takeIf { it.isString }?.let { ids += it.content }
            prepare(childrenOf(element))
        }
    }

    /** An id made from the seed's hash that no element carries and none handed out before. */
    fun nextId(): String {
        val base = options.seedHash
        var id = base
        var n = 1
        while (ids.any { it.endsWith(id) }) id = base + "-" + ++n
        ids += id
        return id
    }

    /** The fill of the colour [name]: its picked colour, or "none" when it has none. */
    fun colorOf(name: String): String = options.listOption(name).firstOrNull() ?: "none"

    fun renderElements(elements: List<JsonObject>): String = elements.joinToString("") { renderElement(it) }

    /** ` key="value"` for each attribute that is set, values escaped; empty when none is. */
    fun renderAttributes(attributes: JsonObject?): String {
        if (attributes == null) return ""
        val parts = attributes.mapNotNull { (key, value) ->
            val text = when {
                value is JsonPrimitive -> value.contentOrNull
                value is JsonObject && value["type"]?.jsonPrimitive?.contentOrNull == "color" ->
                    colorOf(value.getValue("name").jsonPrimitive.content)
                value is JsonObject -> resolveVariable(value.getValue("name").jsonPrimitive.content)
                else -> null
            } ?: return@mapNotNull null
            key + "=\"" + XmlUtils.escape(text) + "\""
        }
        return if (parts.isEmpty()) "" else " " + parts.joinToString(" ")
    }

    private fun childrenOf(element: JsonObject): List<JsonObject> =
        (element["children"] as? JsonArray)?.map { it.jsonObject } ?: emptyList()

    private fun renderElement(element: JsonObject): String = when (element["type"]?.jsonPrimitive?.contentOrNull) {
        "element" -> renderSvgElement(element)
        "text" -> when (val value = element["value"]) {
            is JsonPrimitive -> XmlUtils.escape(value.content)
            is JsonObject -> XmlUtils.escape(resolveVariable(value.getValue("name").jsonPrimitive.content))
            else -> ""
        }
        "component" -> renderComponent(element)
        else -> ""
    }

    private fun renderSvgElement(element: JsonObject): String {
        val name = element["name"]?.jsonPrimitive?.contentOrNull
        if (name.isNullOrEmpty()) return ""
        val children = childrenOf(element)
        val attributes = element["attributes"] as? JsonObject
        if (name == "defs") {
            // A defs element's children join the document's one <defs>, keyed by their id.
            for (child in children) {
                val rendered = renderElement(child)
                if (rendered.isNotEmpty()) {
                    val id = ((child["attributes"] as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull
                    defs[id ?: "_" + defs.size] = rendered
                }
            }
            return ""
        }
        val attrs = renderAttributes(attributes)
        val body = renderElements(children)
        if (body.isEmpty()) {
            // A wrapper whose children all came out empty is dropped, unless references may name it.
            if (children.isNotEmpty() && attributes?.get("id") == null) return ""
            return "<$name$attrs/>"
        }
        return "<$name$attrs>$body</$name>"
    }

    /** A component drawn once into defs per variant and placed with <use>, moved as its picks say. */
    private fun renderComponent(element: JsonObject): String {
        val name = element["name"]?.jsonPrimitive?.contentOrNull ?: return ""
        val variantName = options.variant(name) ?: return ""
        val component = style.components[name] ?: return ""
        val variant = component.definition.variants.value[variantName] ?: return ""
        val id = component.sourceName + "-" + variantName + "-" + options.seedHash
        if (!defs.containsKey(id)) {
            defs[id] = "<g id=\"" + id + "\">" + renderElements(variant.elements.value) + "</g>"
        }
        val transforms = ArrayList<String>()
        val rotate = options.rotate(component)
        val translateX = options.translateX(component)
        val translateY = options.translateY(component)
        val scale = options.scale(component)
        val cx = component.definition.width / 2
        val cy = component.definition.height / 2
        if (translateX != 0.0 || translateY != 0.0) {
            transforms += "translate(" + formatNumber(translateX / 100 * component.definition.width) + ", " +
                formatNumber(translateY / 100 * component.definition.height) + ")"
        }
        if (rotate != 0.0) transforms += "rotate(" + formatNumber(rotate) + ", " + formatNumber(cx) + ", " + formatNumber(cy) + ")"
        if (scale != 1.0) {
            transforms += "translate(" + formatNumber(cx) + ", " + formatNumber(cy) + ") scale(" + formatNumber(scale) +
                ") translate(" + formatNumber(-cx) + ", " + formatNumber(-cy) + ")"
        }
        var attributes = element["attributes"] as? JsonObject
        if (transforms.isNotEmpty()) {
            val own = (attributes?.get("transform") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
            val all = listOfNotNull(own) + transforms
            attributes = JsonObject((attributes ?: JsonObject(emptyMap())) + ("transform" to JsonPrimitive(all.joinToString(" "))))
        }
        return "<use" + renderAttributes(attributes) + " href=\"#" + id + "\"/>"
    }

    private fun resolveVariable(name: String): String = when (name) {
        "initial" -> initials().let { if (it.isEmpty()) "" else String(Character.toChars(it.codePointAt(0))) }
        "initials" -> initials()
        "fontWeight" -> formatNumber(options.fontWeight())
        "fontFamily" -> options.fontFamily()
        else -> ""
    }

    /**
     * The seed's initials: the first letter of its first and last words (the first two letters of
     * a lone word), upper case; an "@" and what follows are dropped unless nothing else is left.
     */
    private fun initials(): String {
        val seed = options.optionValues.seed
        for (input in listOf(seed.replace(Regex("@.*", RegexOption.DOT_MATCHES_ALL), ""), seed)) {
            val words = Regex("\\p{L}[\\p{L}\\p{M}]*").findAll(input.replace(Regex("[`´'ʼ]"), "")).map { it.value }.toList()
            if (words.isEmpty()) continue
            val letter = Regex("^\\p{L}\\p{M}*")
            if (words.size == 1) return Regex("^(?:\\p{L}\\p{M}*){1,2}").find(words[0])!!.value.uppercase()
            return (letter.find(words.first())!!.value + letter.find(words.last())!!.value).uppercase()
        }
        return ""
    }

    companion object {
        /** [value] for SVG: rounded to at most five decimals, with no exponent and no trailing zeros. */
        @JvmStatic
        fun formatNumber(value: Number): String {
            val v = value.toDouble()
            if (v.isNaN()) return "NaN"
            if (v.isInfinite()) return if (v > 0) "Infinity" else "-Infinity"
            var scaled = Math.round(v * 100000)
            val sign = if (scaled < 0) "-" else ""
            scaled = Math.abs(scaled)
            val fraction = (scaled % 100000).toString().padStart(5, '0').trimEnd('0')
            return sign + (scaled / 100000) + if (fraction.isEmpty()) "" else ".$fraction"
        }

        /**
         * The shell that the settings screens share: a root column, a toolbar holding the title
         * and the container that each screen fills with its own content.
         */
        fun inflateBinding(inflater: LayoutInflater): MessagingHelper {
            val root = inflater.inflate(R.layout.activity_settings_page, null, false)
            var missingId = R.id.settings_container
            val container = ViewBindings.findChildViewById<FrameLayout>(root, R.id.settings_container)
            if (container != null) {
                missingId = R.id.settings_toolbar
                val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(root, R.id.settings_toolbar)
                if (toolbar != null) {
                    missingId = R.id.settings_toolbar_title
                    val title = ViewBindings.findChildViewById<TextView>(root, R.id.settings_toolbar_title)
                    if (title != null) {
                        return MessagingHelper(root as LinearLayout, container, toolbar, title, 3)
                    }
                }
            }
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))
        }
    }
}
