/*
 * Gate state carrying only a target, which getDraft returns.
 */
package app.messaging3

data class Marker(
    override val target: ComposerTarget,
) : GateState {
    override fun getDraft() = target
}
