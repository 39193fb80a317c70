/*
 * An IntentState case that carries a RemovalProof.
 */
package app.messaging3

import app.composer.image.RemovalProof

internal data class Removed(
    val proof: RemovalProof
) : IntentState
