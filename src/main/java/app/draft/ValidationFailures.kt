/*
 * An ExactMessageFailure listing validation failure strings, printed as Validation(failures=...).
 */
package app.draft

internal data class ValidationFailures(val failures: List<String>) : ExactMessageFailure {
    override fun toString(): String = "Validation(failures=$failures)"
}
