/*
 * One page of lease states, plus the owner key to resume after when more follow.
 */
package app.composer.image

internal data class ImportLeasePage(
    val states: List<StoreAccessor>,
    val nextAfterOwnerKey: LeaseOwnerKey?
) {
    init {
        // An empty page may not carry a resume cursor.
        require(states.isNotEmpty() || nextAfterOwnerKey == null)
    }

    override fun toString(): String =
        "ComposerImageImportLeasePage(states=$states, nextAfterOwnerKey=$nextAfterOwnerKey)"
}
