/*
 * Finds the most recent OTP, reading SMS only when READ_SMS is granted, and shows it in the
 * fragment's card unless it matches the code already copied.
 */
package app.ai

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import kotlinx.coroutines.withContext

class RecentOtpLoader(private val owner: HomeFragment) {

    suspend fun run() {

        val finder = owner.recentOtpFinder
        // Without the permission, otp is null, which hides the card and clears pendingOtp below.
        val otp = if(ContextCompat.checkSelfPermission(finder.context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            // The lookup runs on the finder's own dispatcher, and the view updates afterwards run
            // back in the caller's context.
            withContext(finder.dispatcher) {
                finder.getRecentOtp()
            }
        } else {
            null
        }
        // If the views are gone, nothing is updated and pendingOtp keeps its old value.
        owner.views?.run {
            // An OTP that was already copied is not offered again
            val filtered = otp?.takeIf { it.code != owner.copiedOtp }
            owner.pendingOtp = filtered?.code
            card.visibility = if(filtered != null) View.VISIBLE else View.GONE
            if(filtered != null) {
                code.text = filtered.code
                preview.text = filtered.messagePreview
            }
        }

    }
}
