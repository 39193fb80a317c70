package app.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import app.ai.store.AiReceivedMessageDao
import app.ai.store.AiReceivedMessageEntity
import app.compose.coroutines.ChangeObserver
import com.google.firebase.auth.FirebaseAuth
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.ai.AiDatabase
import com.lannerix.jennamessages.settings.AccountActivity
import kotlinx.coroutines.launch

/**
 * The home screen: the newest one-time code found by classification (copied with one tap), the
 * codes of the last day, and a sign-in prompt while no account is signed in. It reloads when the
 * SMS provider changes and whenever the classification work settles.
 */
class HomeFragment : Fragment(R.layout.fragment_home) {
    class Views(
        val card: View,
        val code: TextView,
        val preview: TextView,
        val signInPrompt: View,
        val recentOtpList: TextView,
    )

    var views: Views? = null
    lateinit var aiReceivedMessageDao: AiReceivedMessageDao
    lateinit var recentOtpFinder: RecentOtpFinder
    var recentOtps: List<AiReceivedMessageEntity> = emptyList()

    /** The code the card shows now, and the last one copied (not offered again). */
    var pendingOtp: String? = null
    var copiedOtp: String? = null
    private var changeObserver: ContentObserver? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        aiReceivedMessageDao = AiDatabase.getInstance(requireContext()).aiReceivedMessageDao()
        recentOtpFinder = RecentOtpFinder(requireContext(), aiReceivedMessageDao)
        views = Views(
            view.findViewById(R.id.otp_card),
            view.findViewById(R.id.otp_code),
            view.findViewById(R.id.otp_preview),
            view.findViewById(R.id.sign_in_prompt),
            view.findViewById(R.id.recent_otps),
        )
        view.findViewById<View>(R.id.otp_copy_button).setOnClickListener { copyOtp() }
        view.findViewById<View>(R.id.sign_in_button).setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch { Refresher(this@HomeFragment).run() }
        }
        val workManager = WorkManager.getInstance(requireContext())
        viewLifecycleOwner.lifecycleScope.launch { LifecycleWatcher(this@HomeFragment, workManager).run() }
        // ChangeObserver kind 4 reloads the inbox card and the account prompt.
        val observer = ChangeObserver(this, Handler(Looper.getMainLooper()), 4)
        requireContext().contentResolver.registerContentObserver(SMS_URI, true, observer)
        changeObserver = observer
        loadInbox()
    }

    override fun onStart() {
        super.onStart()
        // Re-read on every return, e.g. after signing in or out on the account screen.
        loadAccount()
    }

    override fun onDestroyView() {
        changeObserver?.let { requireContext().contentResolver.unregisterContentObserver(it) }
        changeObserver = null
        views = null
        super.onDestroyView()
    }

    /** Shows the newest code of the last day on the card. */
    fun loadInbox() {
        viewLifecycleOwner.lifecycleScope.launch { RecentOtpLoader(this@HomeFragment).run() }
    }

    /** Shows the sign-in prompt while no user is signed in. */
    fun loadAccount() {
        val signedIn = FirebaseAuth.getInstance().currentUser != null
        views?.signInPrompt?.visibility = if (signedIn) View.GONE else View.VISIBLE
    }

    /** Signs in as the account screen does (its events, failure message and user sync), then hides the prompt. */
    suspend fun runGoogleSignIn() {
        AccountActivity.signInWithGoogle(requireActivity(), {}, ::loadAccount)
    }

    /** Classification has settled: reload the day's codes and the card. */
    suspend fun runEntityExtraction() {
        ReceivedMessagesLoader(this).run()
        RecentOtpLoader(this).run()
    }

    fun renderOtps() {
        val list = views?.recentOtpList ?: return
        val lines = recentOtps.mapNotNull { row ->
            RecentOtpFinder.codeOf(row)?.let { code -> "$code · ${row.title ?: row.address}" }
        }
        list.text = (listOf(getString(R.string.home_recent_otps_title)) + lines).joinToString("\n")
        list.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun copyOtp() {
        val code = pendingOtp ?: return
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.home_otp_title), code))
        copiedOtp = code
        pendingOtp = null
        views?.card?.visibility = View.GONE
        Toast.makeText(requireContext(), R.string.home_otp_copied, Toast.LENGTH_SHORT).show()
    }

    companion object {
        val SMS_URI: Uri = Uri.parse("content://sms")
    }
}
