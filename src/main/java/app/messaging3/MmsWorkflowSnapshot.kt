/*
 * Holds per-key MMS attempt states together with a flag marking completion.
 */
package app.messaging3

data class MmsWorkflowSnapshot(
    val states: Map<String, MmsAttemptState>,
    val complete: Boolean,
)
