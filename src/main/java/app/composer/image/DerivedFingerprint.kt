/*
 * Wraps an image import fingerprint as derived import state; two instances are equal exactly when
 * their fingerprints are equal.
 */
package app.composer.image

/** Import state that holds a derived image fingerprint. */
class DerivedFingerprint(val fingerprint: ImageImportFingerprint) : DerivedState {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DerivedFingerprint) {
            return false
        }
        if (fingerprint != other.fingerprint) {
            return false
        }
        return true
    }

    /**
     * Hashes the fingerprint's bytes by content.
     */
    override fun hashCode(): Int = fingerprint.bytes.contentHashCode()

    override fun toString(): String = "Derived(fingerprint=$fingerprint)"
}
