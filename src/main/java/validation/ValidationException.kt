package validation

/** A style definition that breaks its rules; [issues] name every member at fault. */
class ValidationException(message: String, val issues: List<ValidationIssue>) :
    IllegalArgumentException(message + ": " + issues.joinToString("; ") { it.path + " " + it.message })
