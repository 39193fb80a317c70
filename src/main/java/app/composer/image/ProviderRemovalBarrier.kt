/*
 * Ties a provider source to the body it should have and the write output planned for it, as a
 * value whose equality requires all three to match.
 */
package app.composer.image

/** Binds a provider source to the desired body and the output planned for it. */
internal class ProviderRemovalBarrier(
    val source: ProviderSource,
    val desiredBody: ProviderBody,
    val plannedOutput: ComposerImageWriteOutput,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ProviderRemovalBarrier) {
            return false
        }
        if (source != other.source) {
            return false
        }
        if (desiredBody != other.desiredBody) {
            return false
        }
        if (plannedOutput != other.plannedOutput) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = source.hashCode()
        // The desired body enters the hash through its reference alone, mixed with 31 like the
        // other two fields.
        result = 31 * result + desiredBody.reference.hashCode()
        result = 31 * result + plannedOutput.hashCode()
        return result
    }

    override fun toString(): String = "ComposerImageProviderRemovalBarrier(" +
        "source=$source, " +
        "desiredBody=$desiredBody, " +
        "plannedOutput=$plannedOutput" +
        ")"
}
