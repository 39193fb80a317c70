package model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A style's meta block: [value] holds its source, creator and license entries, each read when it
 * is first asked for; a missing entry reads as an empty one.
 */
class MapProvider(json: JsonObject) {
    val value: Meta by lazy { Meta(json) }

    class Meta(json: JsonObject) {
        val source: Lazy<Entry> = lazy { Entry(json.objectOrEmpty("source")) }
        val creator: Lazy<Entry> = lazy { Entry(json.objectOrEmpty("creator")) }
        val license: Lazy<Entry> = lazy { Entry(json.objectOrEmpty("license")) }
    }

    /** One meta entry; [title] is its name ("name"), or null when it has none. */
    class Entry(val json: JsonObject) {
        val title: String? get() = json["name"]?.jsonPrimitive?.contentOrNull
    }
}
