package jsonchecks

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import validation.ValidationIssue

/** A member name as a JSON pointer token: "~" becomes "~0" and "/" becomes "~1". */
fun escapePointerToken(token: String): String = token.replace("~", "~0").replace("/", "~1")

/** Reports [path] unless [element] is a finite JSON number (a missing one is reported too). */
fun validateFiniteNumber(element: JsonElement?, path: String, issues: MutableList<ValidationIssue>) {
    val number = (element as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
    if (number == null || !number.isFinite()) {
        issues += ValidationIssue(path, "must be a finite number")
    }
}

/** Reports the optional member [key] of [parent] when it is there but not an object. */
fun validateObjectMember(parent: JsonObject, key: String, issues: MutableList<ValidationIssue>) {
    val member = parent[key] ?: return
    if (member !is JsonObject) {
        issues += ValidationIssue("/" + escapePointerToken(key), "must be an object")
    }
}
