package app.callbacks

import android.content.Context
import mms.staging.SharedPrefsCallbackStore

/**
 * Chosen by [kind]. AppComponents builds two for the incoming MMS graph: the transport callback
 * listener over the callback store (kind 0, [value] is the store) and the downloads listener (24).
 */
internal class CompletionListener(
    @JvmField val context: Context,
    @JvmField val value: Any?,
    @JvmField val kind: Int,
) {
    constructor(context: Context, store: SharedPrefsCallbackStore) : this(context, store, 0)

    constructor(context: Context, kind: Int) : this(context, null, kind)
}
