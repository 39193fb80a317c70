package app.collections

/** The rows or issues a provider read gathers (MmsCursorHelper counts, adds and takes the single one). */
typealias ContentValuesBuilder<T> = MutableList<T>
