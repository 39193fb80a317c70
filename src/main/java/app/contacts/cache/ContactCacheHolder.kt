/*
 * Keeps one cached value plus a version counter and a flow that republishes that version, so
 * readers can notice each replacement of the cache.
 */
package app.contacts.cache

import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.Serializable
import java.util.concurrent.atomic.AtomicLong

class ContactCacheHolder {
    val counter: Serializable

    val holder: Any

    /**
     * Replaced from IO coroutines and read from other threads; volatile so each thread sees the
     * latest reference.
     */
    @Volatile
    var cache: Any? = null

    constructor() {
        counter = AtomicLong(0L)
        holder = MutableStateFlow(0L)
    }

    constructor(name: String, handler: ObjectRef<*>?, callback: Function1<*, *>?, scope: CoroutineScope?) {
        counter = name
        holder = Any()
    }
}
