/*
 * Carries a lease owner key as a derive result, printed through the key's own toString.
 */
package app.composer.image

data class DerivedOwnerState(
    val ownerKey: LeaseOwnerKey
) : DeriveResult {
    override fun toString(): String = "Derived(ownerKey=$ownerKey)"
}
