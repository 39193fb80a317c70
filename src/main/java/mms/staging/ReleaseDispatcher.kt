package mms.staging

import android.content.Context
import android.content.Intent

/** Releases a staged route: revokes the URI grants given out for its staging URI. */
internal class ReleaseDispatcher(context: Context) : (MmsStagingRoute) -> Unit {
    private val context = context.applicationContext

    override fun invoke(route: MmsStagingRoute) {
        context.revokeUriPermission(
            WapPushCodec.buildStagingUri(context, route.kind, route.token),
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
    }
}
