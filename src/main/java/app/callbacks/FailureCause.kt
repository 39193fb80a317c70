package app.callbacks

import android.content.Context

/**
 * The backend events of the incoming MMS graph (AppComponents' backendEvents, kind 0), handed to
 * its callback handler. Not the sealed app.mms.FailureCause of a platform failure.
 */
internal class FailureCause(@JvmField val context: Context, @JvmField val kind: Int)
