/*
 * Runs MMS report queries and reads the address rows of one MMS message from the Android Telephony
 * provider. safeQuery builds a MmsReportBuilder on the IO dispatcher and turns either its result
 * or a recognised exception into a ReceiptResult. queryAddresses checks the subscription helper,
 * picks the address URI for the running API level and reads at most 129 rows through
 * AddressRowReader. Both calls share the platform policy, which is fixed at construction from the
 * SDK level. The companion maps a control header and an error code into a MmsReportRowIssue.
 */
package app.mms.receipts

import android.content.Context
import android.os.Build
import android.provider.Telephony
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import app.mms2.AddressSource as AddressFactory
import app.mms2.MmsAddress
import app.mms2.InvalidDraftException
import app.mms2.MmsCursorHelper
import app.mms2.PlatformPolicy
import app.mms2.SubscriptionPrefs
import widget.scrollbar.AddressRowReader

internal class MmsAddressLoader(
    context: Context,
) {
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Only the resolver and the helper are kept, both built from the application context, so the
     * passed Context is not stored.
     */
    internal val contentResolver = context.applicationContext.contentResolver
    internal val mmsHelper = SubscriptionPrefs(
        context = context.applicationContext,
        kind = 4,
    )

    init {
        // Only fails early when the application context has no package name.
        val packageName: String = context.applicationContext.packageName
    }

    /**
     * Computed once per loader: isApi30 chooses how the address URI is built, and isApi34 chooses
     * the projection and the row reader mode.
     */
    private val platformPolicy = PlatformPolicy(
        isApi30 = Build.VERSION.SDK_INT >= 30,
        isApi34 = Build.VERSION.SDK_INT >= 34,
    )

    /**
     * Only safeQuery switches to the dispatcher, so queryAddresses blocks whatever thread calls
     * it. Throwables that are not Exceptions are not caught here and propagate.
     */
    suspend fun safeQuery(
        operation: String,
        query: MmsReportBuilder,
    ): ReceiptResult =
        try {
            withContext(dispatcher) { Success(query.build()) }
        } catch (error: CancellationException) {
            // Rethrown so that a cancelled coroutine stops instead of receiving a Failure.
            throw error
        } catch (error: WrappedInputError) {
            Failure(error.failure)
        } catch (error: SecurityException) {
            // A permission denial is reported as Cancelled rather than Unexpected.
            Failure(Cancelled)
        } catch (error: Exception) {
            Failure(Unexpected(operation, error))
        }

    /**
     * Returns null when there are more than 129 addresses or when InvalidDraftException is thrown,
     * and an empty list when there are no rows. A WrappedInputError is not caught here and reaches
     * the caller.
     */
    fun queryAddresses(
        messageId: Long,
        messageTextLimit: Int,
        addressLimit: AddressFactory,
    ): ArrayList<MmsAddress>? {
        val policy = platformPolicy
        return try {
            // Checked before any query, so an unavailable platform fails with PlatformUnavailable
            // without touching the provider.
            if (!mmsHelper.hasExpectedStatus()) throw WrappedInputError(PlatformUnavailable)
            val resolver = contentResolver
            val messageColumns = MmsCursorHelper.getMessageProjection(policy.isApi34)
            val cursor =
                resolver.query(
                    if (policy.isApi30) {
                        Telephony.Mms.Addr.getAddrUriForMessage(messageId.toString())
                    } else {
                        Telephony.Mms.CONTENT_URI.buildUpon()
                            .appendPath(messageId.toString())
                            .appendPath("addr")
                            .build()
                    },
                    messageColumns,
                    null,
                    null,
                    // One row past the 129-address limit is fetched to detect overflow.
                    "_id ASC LIMIT 130",
                ) ?: throw WrappedInputError(NullCursor)
            // use closes the cursor on every path, including when readRow throws.
            cursor.use {
                val addressReader = AddressRowReader(it, policy.isApi34)
                val rows = ArrayList<MmsAddress>()
                var reachedLimit = false
                while (it.moveToNext()) {
                    // Traced with 130 rows: rows 1 to 129 are added, then the 130th move sees a
                    // size of 129, sets reachedLimit and the method returns null. With exactly 129
                    // rows, moveToNext returns false and the list is returned.
                    if (rows.size >= 129) {
                        reachedLimit = true
                        break
                    }
                    rows += addressReader.readRow(it, messageId, messageTextLimit, addressLimit)
                }
                if (reachedLimit) null else rows
            }
        } catch (error: InvalidDraftException) {
            null
        }
    }

    companion object {
        @JvmField
        val DEFAULT_FLAGS = 0

        init {
            Mutex()
        }

        /**
         * Takes the report id from the header and passes storedMessageType through unchanged as
         * originalMessageId.
         */
        fun toReceiptRecord(
            key: MmsReportControlHeader,
            outcome: ReceiptErrorCode,
            storedMessageType: Long?,
        ): MmsReportRowIssue =
            MmsReportRowIssue(
                reportMessageId = key.id,
                originalMessageId = storedMessageType,
                kind = outcome,
            )
    }
}
