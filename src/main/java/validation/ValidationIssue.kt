package validation

/** One fault of a style definition: [path] is the JSON pointer of the member at fault. */
data class ValidationIssue(val path: String, val message: String)
