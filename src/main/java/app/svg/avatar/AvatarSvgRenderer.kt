/*
 * Builds a complete SVG document for one avatar from a style definition and option values, and
 * also holds a few unrelated helpers that all read the same stored string. The style constructor
 * checks variant weights and has the messaging helper prepare every element list. It then renders
 * an optional background rect and the canvas elements inside a clip group, builds Dublin Core
 * metadata and an attribution line, and stores the finished markup in lay. The other members use
 * lay as a plain value: a join separator, a text span excluded from emoji rasterizing, or the URL
 * quoted in settings-response logs. The companion builds headers and query parameters for a
 * Crashlytics settings request.
 */
package app.svg.avatar

import com.google.firebase.crashlytics.internal.network.HttpResponse
import android.text.TextUtils
import android.util.Log
import app.config.OptionValues
import app.messaging.MessagingHelper
import app.options.PartList
import app.style.StyleDefinition
import app.xml.XmlUtils
import com.google.firebase.crashlytics.internal.network.HttpRequestFactory
import com.google.firebase.crashlytics.internal.Logger
import java.io.IOException
import java.util.Objects
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import androidx.emoji2.text.TypefaceEmojiRasterizer
import com.google.firebase.crashlytics.internal.network.HttpGetRequest
import org.json.JSONObject
import com.google.firebase.crashlytics.internal.settings.SettingsRequest

/**
 * Renders a single avatar encoded as SVG.
 */
class AvatarSvgRenderer {
    /**
     * Chooses what toString returns: 1 yields the rendered SVG held in lay, and other values fall
     * back to the default object string.
     */
    val mode: Int
    /**
     * Holds the rendered SVG in mode 1; the other constructors store a separator, text or URL
     * here, which the helper methods read.
     */
    var lay: String? = null

    constructor() {
        mode = 2
    }

    /**
     * Stores the given text as lay with a caller-chosen mode, and nothing is rendered.
     */
    constructor(value: String?, mode: Int) {
        this.mode = mode
        lay = value
    }

    constructor(
        style: StyleDefinition,
        options: Map<String, Any>
    ) {
        mode = 1
        // PartList merges the style with the raw options; its cache is read later for the size
        // option, and the helper resolves colors from it.
        val finalOptions = PartList(style, OptionValues(options))
        val mh = MessagingHelper(style, finalOptions)

        // Every variant weight has to be a finite, non-negative number.
        for (dc in style.components.values) {
            PartList.validate(dc)
            for (variant in dc.definition.variants.value.values) {
                val v = variant.weight
                // abs(v) <= Double.MAX_VALUE is false for infinities and for NaN, since every NaN
                // comparison is false, so a weight of NaN or -0.5 makes require throw
                // IllegalArgumentException.
                require(abs(v) <= Double.MAX_VALUE && v >= 0.0) {
                    "Component variant weights must be finite non-negative numbers"
                }
            }
        }

        val renderStyle = mh.style
        val rc = renderStyle.canvas
        // Every element list, the canvas first and then each variant of each component, goes
        // through prepare before any of the rendering calls below.
        mh.prepare(rc.value.elements.value)
        for (component in renderStyle.components.values) {
            for (variant in component.definition.variants.value.values) {
                mh.prepare(variant.elements.value)
            }
        }

        val rootComponent = rc.value
        var body: String
        // An empty background option list means no background rect; otherwise a full-canvas rect
        // is filled with the color resolved for background, escaped for XML.
        if (finalOptions.listOption("background").isEmpty()) {
            body = ""
        } else {
            val t = mh.colorOf("background")
            val s = "<rect width=\"" + MessagingHelper.formatNumber(rootComponent.attributes.getValue("width").jsonPrimitive.int)
            val s3 = s + "\" height=\"" + MessagingHelper.formatNumber(rootComponent.attributes.getValue("height").jsonPrimitive.int)
            body = s3 + "\" fill=\"" + XmlUtils.escape(t) + "\"/>"
        }

        // Canvas elements are appended after the background so they paint above it.
        body += mh.renderElements(rootComponent.elements.value)

        // The whole drawing is clipped to the canvas size.
        val id = "clip-" + mh.nextId()
        val attributes = rootComponent.attributes
        val w = MessagingHelper.formatNumber(attributes.getValue("width").jsonPrimitive.int)
        val h = MessagingHelper.formatNumber(attributes.getValue("height").jsonPrimitive.int)

        // The clip path goes into the helper's defs map, whose values are all joined into the
        // single defs block built further down; nextId supplies the id suffix.
        val defs = mh.defs
        defs[id] = "<clipPath id=\"" + id + "\"><rect width=\"" + w + "\" height=\"" + h + "\" rx=\"0\" ry=\"0\"/></clipPath>"
        body = "<g clip-path=\"url(#" + id + ")\">" + body + "</g>"

        val meta = renderStyle.meta.value
        val title = meta.source.value.title
        val creatorName = meta.creator.value.json["name"]?.jsonPrimitive?.contentOrNull
        val sourceUrl = meta.source.value.json["url"]?.jsonPrimitive?.contentOrNull
        val licenseUrl = meta.license.value.json["url"]?.jsonPrimitive?.contentOrNull
        val licenseName = meta.license.value.json["name"]?.jsonPrimitive?.contentOrNull

        val licenseComponentsText: String
        // Attribution text is built only when at least one of title, creator name or license name
        // exists; source and license URLs alone do not trigger it.
        if (title == null && creatorName == null && licenseName == null) {
            licenseComponentsText = ""
        } else {
            val designBuilder = StringBuilder()
            if (title != null) {
                designBuilder.append('\u201C').append(title).append('\u201D')
            } else {
                designBuilder.append("Design")
            }

            if (sourceUrl != null) {
                designBuilder.append(" (")
                designBuilder.append(sourceUrl)
                designBuilder.append(')')
            }

            val design = designBuilder.toString()
            val licenseComponentsBuilder = StringBuilder()

            // The Remix of prefix is added only when a title exists, the license name is not MIT
            // and the creator name differs from the fixed creator string compared here.
            if (licenseName != "MIT" && creatorName != "DiceBear" && title != null) {
                licenseComponentsBuilder.append("Remix of ")
            }

            // Artist identifier.
            licenseComponentsBuilder.append(design).append(" by ").append('\u201C')
                .append(creatorName ?: "Unknown").append('\u201D')

            if (licenseName != null) {
                licenseComponentsBuilder.append(", licensed under ").append('\u201C')
                    .append(licenseName)
                    .append('\u201D')

                if (licenseUrl != null) {
                    licenseComponentsBuilder.append(" (")
                    licenseComponentsBuilder.append(licenseUrl)
                    licenseComponentsBuilder.append(')')
                }
            }

            // Example: title Foo, source URL u, no creator, license CC0 with URL l gives Remix of
            // “Foo” (u) by “Unknown”, licensed under “CC0” (l).
            licenseComponentsText = licenseComponentsBuilder.toString()
        }

        // The metadata block is emitted when any field is present; each Dublin Core element
        // appears only for its non-null value, and every value goes through XmlUtils.escape.
        val metadata =
            if (title != null || creatorName != null || sourceUrl != null || licenseUrl != null || licenseComponentsText.isNotEmpty()) {
                val builder = StringBuilder()

                if (title != null) {
                    builder.append("<dc:title>" + XmlUtils.escape(title) + "</dc:title>")
                }

                if (creatorName != null) {
                    builder.append("<dc:creator>" + XmlUtils.escape(creatorName) + "</dc:creator>")
                }

                if (sourceUrl != null) {
                    builder.append("<dc:source xsi:type=\"dcterms:URI\">" + XmlUtils.escape(sourceUrl) + "</dc:source>")
                }

                if (licenseUrl != null) {
                    builder.append("<dcterms:license xsi:type=\"dcterms:URI\">" + XmlUtils.escape(
                        licenseUrl
                    ) + "</dcterms:license>")
                }

                if (licenseComponentsText.isNotEmpty()) {
                    builder.append("<dc:rights>" + XmlUtils.escape(licenseComponentsText) + "</dc:rights>")
                }

                "<metadata xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\">" +
                        "<rdf:RDF><rdf:Description>" +
                        builder +
                        "</rdf:Description></rdf:RDF>" +
                        "</metadata>"
            } else {
                ""
            }

        // All collected defs, including the clip path, are concatenated in the map's iteration
        // order.
        val svgDefs = "<defs>" + defs.values.joinToString("") + "</defs>"

        // The viewBox uses the canvas width and height, so a 100 by 100 canvas gives viewBox 0 0
        // 100 100 whatever size is rendered.
        val args = mutableListOf(
            "xmlns=\"http://www.w3.org/2000/svg\"",
            "viewBox=\"0 0 " + MessagingHelper.formatNumber(attributes.getValue("width").jsonPrimitive.int) + " " + MessagingHelper.formatNumber(
                attributes.getValue("height").jsonPrimitive.int
            ) + "\""
        )

        val styleAttributes = renderStyle.json["attributes"] as? JsonObject
        // Style-level attributes default to an empty object; leading space is trimmed from the
        // rendered attributes because args are joined with single spaces.
        val resolvedAttributes = XmlUtils.resolveAttributes(styleAttributes ?: JsonObject(emptyMap())) as JsonObject
        val props = mh.renderAttributes(resolvedAttributes)
        if (props.isNotEmpty()) {
            args.add(props.trimStart())
        }

        // Accessibility.
        args.add("aria-hidden=\"true\"")

        // The size value is memoized in the options cache: the first lookup reads
        // optionValues.size and stores it, and later lookups reuse the stored value even when it
        // is null.
        val cache = finalOptions.cache
        val size: Any?
        if (cache.containsKey("size")) {
            size = cache["size"]
        } else {
            size = finalOptions.optionValues.size
            cache["size"] = size
        }

        (size as Int?)?.let {
            // A non-null size sets equal width and height attributes, so a size of 64 adds width
            // 64 and height 64.
            val text = MessagingHelper.formatNumber(it)
            args.add("width=\"" + text + "\"")
            args.add("height=\"" + text + "\"")
        }

        // The output order is fixed: root attributes, the generator comment, optional metadata,
        // defs, then the clipped body.
        val header = StringBuilder("<svg ")
        header.append(args.joinToString(" "))
        header.append("><!-- Generated by DiceBear (https://www.dicebear.com) -->")
        header.append(metadata) // optional
        header.append(svgDefs)

        // lay now holds the full document, which toString returns in mode 1.
        lay = header.append(body).append("</svg>").toString()

        val normalizedOptions = LinkedHashMap<String, Any?>()
        for ((key, value) in cache) {
            if (value != null) {
                normalizedOptions[key] = PartList.normalize(value)
            }
        }
    }

    /**
     * Stores a settings URL in lay for the log messages of parseSettingsResponse; the request
     * factory argument is not kept.
     */
    constructor(url: String?, requestFactory: HttpRequestFactory?) {
        mode = 4
        if (url == null) {
            throw IllegalArgumentException("url must not be null.")
        }
        lay = url
    }

    override fun toString(): String {
        return when (mode) {
            1 -> lay!!
            5 -> "<" + lay + ">"
            else -> super.toString()
        }
    }

    fun a(): Any {
        return this
    }

    fun b(charSequence: CharSequence, start: Int, end: Int, glyph: TypefaceEmojiRasterizer): Boolean {
        // A span equal to lay is marked as the exclusion and returns false. Any other span
        // returns true.
        if (TextUtils.equals(
                charSequence.subSequence(start, end),
                lay
            )
        ) {
            // Marking the glyph as an exclusion flags the match on the rasterizer object itself,
            // in addition to the false result.
            glyph.setExclusion(true)
            return false
        }
        return true
    }

    // Joins the remaining items of the iterator into the builder, separated by this instance's text.
    fun appendJoined(builder: StringBuilder, iterator: Iterator<*>) {
        try {
            if (iterator.hasNext()) {
                // requireNonNull makes a null item throw NullPointerException; CharSequence items
                // are appended directly, and others through toString.
                val first: Any = Objects.requireNonNull<Any>(iterator.next())
                builder.append(if (first is CharSequence) first else first.toString())
                while (iterator.hasNext()) {
                    // The separator goes before each item after the first, so items a, b, c with a
                    // comma separator give a,b,c.
                    builder.append(lay as CharSequence?)
                    val next: Any = Objects.requireNonNull<Any>(iterator.next())
                    builder.append(if (next is CharSequence) next else next.toString())
                }
            }
        } catch (e: IOException) {
            throw AssertionError(e)
        }
    }

    fun parseSettingsResponse(response: HttpResponse): JSONObject? {
        val code = response.code()
        val message = "Settings response code was: " + code
        val logger = Logger.getLogger()
        logger.v(message)
        val url = lay
        // Only status codes 200 to 203 are parsed; the body goes to JSONObject, and a parse
        // failure logs warnings with the URL and the raw body, then yields null.
        if (code == 200 || code == 201 || code == 202 || code == 203) {
            val body = response.body()
            try {
                return JSONObject(body)
            } catch (e: Exception) {
                logger.w("Failed to parse settings JSON from " + url, e)
                logger.w("Settings response " + body, null)
                return null
            }
        }
        val failure = "Settings request failed; (status: " + code + ") from " + url
        // The error-level log depends on logger.canLog(6). null is returned either way.
        if (logger.canLog(6)) {
            // 6 is the Android Log.ERROR level; the failure is written through android.util.Log
            // with a fixed tag rather than through the Crashlytics logger.
            Log.e("FirebaseCrashlytics", failure, null)
            return null
        }
        return null
    }

    companion object {
        @JvmStatic
        fun applyHeaders(request: HttpGetRequest, settings: SettingsRequest) {
            // Every header except client type, client version and Accept is optional and is set
            // only when its settings value is non-null.
            val appId = settings.googleAppId
            if (appId != null) {
                request.header("X-CRASHLYTICS-GOOGLE-APP-ID", appId)
            }
            request.header("X-CRASHLYTICS-API-CLIENT-TYPE", "android")
            request.header("X-CRASHLYTICS-API-CLIENT-VERSION", "20.0.5")
            request.header("Accept", "application/json")
            val deviceModel = settings.deviceModel
            if (deviceModel != null) {
                request.header("X-CRASHLYTICS-DEVICE-MODEL", deviceModel)
            }
            val osBuildVersion = settings.osBuildVersion
            if (osBuildVersion != null) {
                request.header("X-CRASHLYTICS-OS-BUILD-VERSION", osBuildVersion)
            }
            val osDisplayVersion = settings.osDisplayVersion
            if (osDisplayVersion != null) {
                request.header("X-CRASHLYTICS-OS-DISPLAY-VERSION", osDisplayVersion)
            }
            val installationId = settings.installIdProvider.installIds.crashlyticsInstallId
            if (installationId != null) {
                request.header("X-CRASHLYTICS-INSTALLATION-ID", installationId)
            }
        }

        @JvmStatic
        fun queryParams(settings: SettingsRequest): HashMap<String, String> {
            val map = HashMap<String, String>()
            // Build version, display version and source are always included; instance is added
            // only when TextUtils.isEmpty reports it non-empty, so a null or empty id is left out.
            map["build_version"] = settings.buildVersion
            map["display_version"] = settings.displayVersion
            map["source"] = settings.source.toString()
            val instance = settings.instanceId
            if (!TextUtils.isEmpty(instance)) {
                map["instance"] = instance
            }
            return map
        }
    }
}
