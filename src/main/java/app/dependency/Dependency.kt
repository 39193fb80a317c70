/*
 * Pairs a coroutine Mutex with an optional, mutable Provider subscriber; @JvmOverloads lets Java
 * callers omit the subscriber.
 */
package app.dependency

import kotlinx.coroutines.sync.Mutex

data class Dependency @JvmOverloads constructor(
    val mutex: Mutex,
    @JvmField var subscriber: Provider? = null
)
