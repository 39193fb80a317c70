package app.util

object CollectionUtils {
    /** A read-only snapshot of [list]: later changes to the caller's list don't reach it. */
    @JvmStatic
    fun <T> copyList(list: List<T>): List<T> = ArrayList(list)
}
