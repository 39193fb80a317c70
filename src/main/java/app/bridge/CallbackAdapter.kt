/*
 * Adapts one object to many unrelated callback and provider interfaces by keeping an untyped
 * payload and an integer kind, and each method casts the payload to the one type it needs. A call
 * therefore only works on an instance built by the constructor that stored that type, and the
 * wrong payload fails at the cast. The methods fall into groups: list and scroll geometry, content
 * info building, profile install result logging, token refresh backoff, recaptcha task chaining, a
 * rotating diagnostics log, and resolving a carrier policy for an outgoing draft. The groups share
 * no state beyond the payload.
 */
package app.bridge

import messaging.ConversationListBinding
import recycler.NetworkFailure
import widget.scrollbar.ConversationAdapter
import recycler.ScrollLayoutManager
import app.wrapper.Wrapper
import sessions.InlinePartSource
import sessions.QueryResult
import sessions.SessionRepository
import viewcompat.ConversationListHolder
import viewcompat.ViewTagStore
import viewcompat.WindowInsetsCompat
import viewcompat.ContentInfoCompat
import errors.UnexpectedStateException
import parts.PartResult
import app.draft.RejectedList
import app.draft.SendAsMms
import app.draft.SendAsSms
import app.draft.DraftValidator
import app.draft.InvalidMessageFailure
import app.draft.Available
import app.draft.Unavailable
import app.draft.OutgoingMessageDraft
import outgoing.DraftInput
import outgoing.SubscriptionMismatch
import app.draft.FailedWithFailure
import app.draft.SendAsMms2
import app.draft.SendAsSms2
import app.draft.CarrierPolicyUnavailableFailure
import core.Message
import app.messages.MessagingUtils
import collections.CollectionUtils
import profile.InstallerCallback
import content.ContentInfoBuilders
import install.InstallResult
import install.InstallResultFactory
import tokens.SubscriptionReader
import tokens.ServiceSpec
import tokens.TokenRefresher
import com.lannerix.jennamessages.MainActivity
import com.lannerix.jennamessages.mms.ui.MmsImageViewerActivity
import com.google.android.gms.common.api.internal.v_2
import com.google.android.gms.common.internal.G_2
import com.google.android.gms.common.internal.u_2
import com.google.android.gms.internal.base.zac
import com.google.android.gms.measurement.api.AppMeasurementSdk
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.common.util.concurrent.M_2
import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.util.AtomicFile
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.profileinstaller.ProfileInstallReceiver
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.atomic.AtomicReference
import text.StringSplitter
import coroutines.CancellableContinuation
import failures.ContinuationFailure
import service.ServiceClient
import service.ServiceStub
import inject.ValueSupplier
import inject.AppHolder
import inject.RepositoryProvider
import callbacks.ErrorInfo
import callbacks.ErrorListener
import app.executors.ServiceLocator
import carrier.CarrierPolicyResolver
import listeners.ListenerAdapter
import viewcompat.ScrollAdapter
import viewcompat.ContentInfoBuilder
import coordinator.LayoutBehaviorParams
import recycler.FailureCause

/**
 * Among the methods, only get() reads kind; every other method relies on the payload type alone,
 * so kind mainly records which constructor made the instance.
 */
class CallbackAdapter(
    @JvmField var payload: Any?,
    @JvmField val kind: Int,
) : ScrollAdapter, InstallerCallback, NetworkFailure, ValueSupplier, v_2, ContentInfoBuilder, ConversationListHolder, PartResult, ErrorListener, OnFailureListener, Continuation<RecaptchaTasksClient, Task<String>> {
    companion object {
        /**
         * Volatile, so a value written on one thread is visible to reads on any other thread.
         */
        @Volatile
        @JvmField
        var instance: CallbackAdapter? = null

        @JvmStatic
        fun obtainCollectionItem(selected: Boolean, rowIndex: Int, rowSpan: Int, columnIndex: Int, columnSpan: Int): CallbackAdapter {
            // The heading argument is fixed to false and only the selected flag varies; the
            // resulting info object becomes the payload.
            val obj2 = AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected)
            return CallbackAdapter(obj2, 16)
        }

        @JvmStatic
        fun fromString(string: String?): CallbackAdapter {
            // Only a string of exactly one character is decoded; null, "" and a longer string such
            // as "ab" all give UNINITIALIZED without calling fromCode.
            val result = if(string.isNullOrEmpty() || string.length > 1) InstallResult.UNINITIALIZED else InstallResultFactory.fromCode(string[0])
            return CallbackAdapter(result, 29)
        }
    }

    constructor(sdk: AppMeasurementSdk, reader: SubscriptionReader) : this(reader, 24) {
        // The reader becomes the payload, and a listener wrapping this instance is registered with
        // the sdk, so the sdk's callbacks reach this object.
        val listenerAdapter = ListenerAdapter(this)
        sdk.a.zzf(listenerAdapter)
    }

    /**
     * Mode 0 opens the preferences privately to the app; the preferences object becomes the
     * payload.
     */
    constructor(activity: MainActivity) : this(activity.applicationContext.getSharedPreferences("messaging_permission_setup", 0), 28)

    /**
     * Placed in the no-backup directory, so the cache file is left out of automatic backups.
     */
    constructor(context: Context) : this(AtomicFile(File(context.noBackupFilesDir, "conversation_list_cache")), 8)

    /**
     * Only the action is kept, and then() later passes it to executeTask; the binding is not
     * stored.
     */
    constructor(binding: ConversationListBinding, action: RecaptchaAction) : this(action, 27)

    // The payload depends on the kind: none, an empty reference or an empty set.
    constructor(kind: Int) : this(
        when(kind) {
            3, 22 -> null
            25 -> AtomicReference<Any?>(null)
            else -> HashSet<Any?>()
        },
        kind,
    )

    /**
     * The builder made here is changed by getExtras, setContentUriAt and setLocalOnlyFlag, and
     * build2 turns it into the finished value, so the setters must run before build2.
     */
    constructor(data: ClipData, flags: Int) : this(ContentInfoBuilders.create(data, flags), 15)

    override fun say(error: ErrorInfo) {
        // The payload must be the image viewer activity, because it serves as the context for the
        // short toast.
        Toast.makeText(payload as MmsImageViewerActivity, 2131886127, Toast.LENGTH_SHORT).show()
    }

    override fun accept(t: Any, u: Any) {
        val serviceClient = t as ServiceClient
        val taskCompletionSource = u as TaskCompletionSource<Any?>
        val serviceStub = serviceClient.getService() as ServiceStub
        val parcel: Parcel = serviceStub.zaa()
        // The payload is written into the parcel from the stub before the parcel goes out with
        // call code 1.
        zac.zac(parcel, payload as u_2)
        serviceStub.zad(1, parcel)
        // The task completes with null as soon as zad returns, and no value from the call is
        // passed to the task.
        taskCompletionSource.setResult(null)
    }

    override fun build2(): ContentInfoCompat {
        // Builds the platform ContentInfo from the stored builder and wraps it, so later changes
        // to the builder do not affect this result.
        val wrapper = Wrapper((payload as ContentInfo.Builder).build())
        return ContentInfoCompat(wrapper)
    }

    override fun addErrorCallback(whatWentWrong: Int, data: Serializable?) {
        var str2 = ""
        // An unlisted code leaves the name empty, so the log line is blank, but the code is still
        // passed to the receiver.
        when(whatWentWrong) {
            4 -> str2 = "RESULT_NOT_WRITABLE"
            5 -> str2 = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> str2 = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> str2 = "RESULT_IO_EXCEPTION"
            8 -> str2 = "RESULT_PARSE_EXCEPTION"
            1 -> str2 = "RESULT_INSTALL_SUCCESS"
            2 -> str2 = "RESULT_ALREADY_INSTALLED"
            3 -> str2 = "RESULT_UNSUPPORTED_ART_VERSION"
            10 -> str2 = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> str2 = "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }
        // Codes 6, 7 and 8 are logged as errors, and for them data must be a Throwable or null;
        // every other code is logged at debug level with no data.
        if(whatWentWrong == 6 || whatWentWrong == 7 || whatWentWrong == 8) {
            Log.e("ProfileInstaller", str2, data as Throwable?)
        }
        else {
            Log.d("ProfileInstaller", str2)
        }
        (payload as ProfileInstallReceiver).setResultCode(whatWentWrong)
    }

    override fun getExtras(info: Bundle?) {
        ContentInfoBuilders.setExtras(payload as ContentInfo.Builder, info)
    }

    override fun size(): Int {
        val pile = payload as ScrollLayoutManager
        // Spans still free in the row; for example, a span count of 3 with 2 in use gives 1.
        return pile.spanCount - pile.usedSpan()
    }

    override fun clear(exception: Any) {
        val failure = exception as ContinuationFailure
        val cancelableContinuation = payload as CancellableContinuation<Any?>
        // Resuming is guarded by isActive, so a continuation that was cancelled or already resumed
        // is left untouched.
        if(cancelableContinuation.isActive) {
            cancelableContinuation.resumeWith(Result.failure(failure))
        }
    }

    override fun getViewStart(view: View): Int {
        val layoutParams = view.layoutParams as FailureCause
        val left = view.left
        val layoutParams3 = view.layoutParams as FailureCause
        val pile = layoutParams3.decorInsets
        val leftMargin = pile.left + layoutParams.leftMargin
        // Start edge including decoration and margin; for example, left 100, decor inset 8 and
        // margin 12 give 80.
        return left - leftMargin
    }

    override fun get(): Any? {
        when(kind) {
            // Kind 11 builds a query result from the locator held by the app holder; any other
            // kind expects a repository provider and wraps the repository it returns.
            11 -> {
                val arrayOf = (payload as AppHolder).value as ServiceLocator
                return QueryResult.forApp(arrayOf)
            }
            else -> {
                val proxy = (payload as RepositoryProvider).get()
                return InlinePartSource(proxy as SessionRepository)
            }
        }
    }

    override fun startNestedScroll(target: Float): Boolean {
        // A value of zero is refused with false and leaves any running scroll alone; otherwise the
        // running animation is stopped first and the value, truncated toward zero, is handed to
        // the view.
        return if(target == 0f) false else {
            abortScroll()
            (payload as NestedScrollView).j(target.toInt())
            true
        }
    }

    override fun postWarning() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onEmpty() {}

    override fun getViewAt(i: Int): View? {
        return (payload as ScrollLayoutManager).childAt(i)
    }

    override fun getChildCount(): Int {
        return (payload as ScrollLayoutManager).childCount()
    }

    override fun setContentUriAt(path: Uri?) {
        ContentInfoBuilders.setLinkUri(payload as ContentInfo.Builder, path)
    }

    override fun getViewEnd(view: View): Int {
        val layoutParams = view.layoutParams as FailureCause
        val right = view.right
        val layoutParams3 = view.layoutParams as FailureCause
        val pile = layoutParams3.decorInsets
        val rightMargin = pile.right + layoutParams.rightMargin
        // End edge including decoration and margin; for example, right 300, decor inset 4 and
        // margin 6 give 310.
        return right + rightMargin
    }

    override fun onApplyWindowInsets(view: View?, insets: WindowInsetsCompat): WindowInsetsCompat {
        val coordinatorLayout = payload as CoordinatorLayout
        // Work is done only when the insets differ from the ones last stored, so repeated
        // identical insets cause no new layout request.
        if(!Objects.equals(coordinatorLayout.u, insets)) {
            coordinatorLayout.u = insets
            val bool = insets.topInset() > 0
            coordinatorLayout.v = bool
            // Drawing is skipped only when there is no top inset and no background to paint.
            coordinatorLayout.setWillNotDraw(!bool && coordinatorLayout.background == null)
            val impl = insets.impl
            if(!impl.isConsumed()) {
                val count = coordinatorLayout.childCount
                // The loop stops early at the first child that fits system windows and has a
                // behavior, once the insets report being consumed.
                for(i in 0..<count) {
                    val childAt = coordinatorLayout.getChildAt(i)
                    val viewTagStore = ViewTagStore.tags
                    if(childAt.fitsSystemWindows && (childAt.layoutParams as LayoutBehaviorParams).behavior != null && impl.isConsumed()) break
                }
            }
            coordinatorLayout.requestLayout()
        }
        // The insets are always returned unchanged, whether or not they differed.
        return insets
    }

    override fun onFailure(exception: Exception) {
        // Only Message failures schedule a retry; any other exception is ignored here and no
        // refresh is posted.
        if(exception is Message) {
            val logger = TokenRefresher.logger
            logger.verbose("Failure to refresh token; scheduling refresh after failure")
            val refreshCallback = payload as M_2
            val tokenRefresher = refreshCallback.c as TokenRefresher
            // Double the backoff up to 960 seconds; unexpected values restart at 30 seconds.
            when(tokenRefresher.backoffSeconds.toInt()) {
                30, 60, 120, 240, 480 -> tokenRefresher.backoffSeconds = 2L * tokenRefresher.backoffSeconds
                960 -> tokenRefresher.backoffSeconds = 960L
                else -> {
                    tokenRefresher.backoffSeconds = 30L
                }
            }
            // For example, a backoff of 120 becomes 240, so the next refresh is set to the current
            // time plus 240000 ms, and the handler post uses the same delay.
            tokenRefresher.nextRefreshAt = tokenRefresher.backoffSeconds * 1000L + System.currentTimeMillis()
            val format = com.google.android.gms.internal.measurement.a_2.h("Scheduling refresh for ", tokenRefresher.nextRefreshAt)
            logger.verbose(format)
            tokenRefresher.handler.postDelayed(tokenRefresher.refreshTask, tokenRefresher.backoffSeconds * 1000L)
        }
    }

    override fun onResult(value: Any?) {
        val voidValue = value as Void?
        val cancelableContinuation = payload as CancellableContinuation<Any?>
        if(cancelableContinuation.isActive) {
            cancelableContinuation.resumeWith(Result.success(Unit))
        }
    }

    override fun getVerticalScrollFactor(): Float {
        return -(payload as NestedScrollView).getVerticalScrollFactorCompat()
    }

    override fun abortScroll() {
        (payload as NestedScrollView).d.abortAnimation()
    }

    override fun setLocalOnlyFlag(flags: Int) {
        ContentInfoBuilders.setFlags(payload as ContentInfo.Builder, flags)
    }

    @Throws(IOException::class)
    fun execute(entry: String) {
        val builder: File = payload as File
        // The directory is created on demand, and failing to create it throws before anything is
        // written.
        if(!builder.isDirectory() && !builder.mkdirs()) {
            throw IllegalStateException("Cannot create diagnostics directory")
        }
        val file = File(builder, "current.log")
        // Entries longer than 3000 are cut to that length and marked, which keeps a single entry
        // from filling the log.
        val msg = if(entry.length > 3000) StringSplitter.take(3000, entry) + "\n[entry truncated]" else entry
        val line = com.google.android.gms.internal.measurement.a_2.i(msg, "\n")
        val bytes = line.toByteArray(Charsets.UTF_8)
        // Rotate into previous.log once current.log would exceed 48 KiB.
        if(file.length() + bytes.size > 49152L) {
            val file2 = File(builder, "previous.log")
            if(file2.exists() && !file2.delete()) {
                throw IllegalStateException("Cannot rotate diagnostics")
            }
            if(!file.renameTo(file2)) {
                throw IllegalStateException("Cannot rotate diagnostics")
            }
        }
        // Opened in append mode, so earlier entries stay in place.
        FileOutputStream(file, true).use{
            it.write(bytes)
        }
    }

    override fun then(task: Task<RecaptchaTasksClient>): Task<String> {
        // On success, the stored action is run on the client; on failure, the exception is passed
        // to G_2.g before it is classified.
        val obj2 = if(task.isSuccessful) (task.result as RecaptchaTasksClient).executeTask(payload as RecaptchaAction) else {
            val exception = task.exception
            G_2.g(exception)
            // ServiceSpec errors become a successful empty-string result and are logged at info
            // level when that level is enabled; any other error turns into a failed task.
            if(exception is ServiceSpec) {
                if(Log.isLoggable("RecaptchaHandler", 4)) {
                    Log.i("RecaptchaHandler", "Ignoring error related to fetching recaptcha config - " + exception.message)
                }
                Tasks.forResult("")
            }
            else {
                Tasks.forException<String>(exception as Exception)
            }
        }
        return obj2
    }

    fun notifyRangeChanged(start: Int, count: Int) {
        (payload as ConversationAdapter).observable.notifyItemRangeChanged(start, count)
    }

    @Throws(IOException::class)
    fun readLogs(): String {
        val builder = StringBuilder()
        // previous.log is read before current.log so the text comes out oldest first; a missing
        // file is skipped, and if both are missing the result is empty.
        listOf("previous.log", "current.log").forEach {logName ->
            val directory = payload as File
            val file = File(directory, logName)
            if(file.exists()) {
                val reader = InputStreamReader(FileInputStream(file), Charsets.UTF_8)
                val body = reader.use { it.readText() }
                reader.close()
                builder.append(body)
            }
        }
        return builder.toString()
    }

    suspend fun fetchResult(presetId: Int, draftResult: DraftInput): Any {
        val thread = MessagingUtils.singletonList2(draftResult.thread)
        val draftOptions = CollectionUtils.toSet(draftResult.options)
        val attachments = CollectionUtils.toList(draftResult.attachments)
        val source = draftResult.source
        val date = draftResult.date
        // The draft is built from copies of the input's thread, options and attachments before the
        // policy is resolved.
        val draft = OutgoingMessageDraft(thread, draftOptions, source, attachments, date, 6)
        val policyRequestListener = payload as CarrierPolicyResolver
        // The payload must be a carrier policy resolver, and it is asked for the policy of the
        // preset subscription.
        val result = policyRequestListener.resolve(presetId)
        return if(result is Available) {
            val descriptor = result.policy
            val resultSubId = descriptor.subscriptionId
            // A policy for another subscription is rejected; for example, preset 2 with a policy
            // for 3 gives a mismatch carrying 2 and 3.
            if(resultSubId != presetId) FailedWithFailure(SubscriptionMismatch(presetId, resultSubId)) else {
                val outcome = DraftValidator.validate(draft, descriptor)
                // An SMS outcome carries its recipient and body, an MMS outcome carries its
                // message, and a rejection carries its failures list; any other outcome throws.
                if(outcome is SendAsSms) SendAsSms2(presetId = presetId, service = outcome.recipient, message = outcome.body) else if(outcome is SendAsMms) SendAsMms2(presetId = presetId, message = outcome.message) else if(outcome is RejectedList) FailedWithFailure(InvalidMessageFailure(failures = outcome.failures)) else throw UnexpectedStateException()
            }
        } else if(result is Unavailable) {
            // An unavailable policy is reported with its reason and not thrown, while any result
            // type other than Available or Unavailable throws.
            FailedWithFailure(CarrierPolicyUnavailableFailure(reason = result.reason))
        } else
            throw UnexpectedStateException()
    }
}
