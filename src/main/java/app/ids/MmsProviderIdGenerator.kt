package app.ids

/**
 * Hands out the local sequence numbers of the provider rows one repository writes, starting after
 * [start]. The promotion side (DraftPromoter, still out of the build) also asks it to compose send
 * requests; that member comes with it.
 */
class MmsProviderIdGenerator(start: Int) {
    private var last = start

    @Synchronized
    fun next(): Int = ++last
}
