package app.mms

import android.content.Context
import app.callbacks.CompletionListener
import app.callbacks.FailureCause as BackendEvents
import app.messaging.MessagingHelper
import app.messaging2.MessageHandler
import app.mms2.MmsProviderStore
import app.mms4.MmsUtils
import app.service.DeviceInfo
import app.wrapper.Wrapper
import mms.staging.SharedPrefsCallbackStore

/**
 * Chosen by constructor. With a kind (0) it is the connection manager the delivery policy holds;
 * with its twelve parts it is the root of the incoming MMS graph that AppComponents.create builds.
 */
internal class ServiceConnectionManager private constructor(
    @JvmField val context: Context,
    @JvmField val kind: Int,
    @JvmField val parts: List<Any>,
) {
    constructor(context: Context, kind: Int) : this(context, kind, emptyList())

    constructor(
        context: Context,
        identities: MmsProviderStore,
        sendAcceptance: OperationStore,
        recipientSource: MessageHandler,
        callbackListener: CompletionListener,
        stagingStore: SharedPrefsCallbackStore,
        accessState: DeviceInfo,
        subscriptionPolicy: MmsUtils,
        downloads: CompletionListener,
        deliveryPolicy: MessagingHelper,
        backendEvents: BackendEvents,
        wrapper: Wrapper,
    ) : this(
        context,
        -1,
        listOf(
            identities, sendAcceptance, recipientSource, callbackListener, stagingStore, accessState,
            subscriptionPolicy, downloads, deliveryPolicy, backendEvents, wrapper,
        ),
    )

    /** The incoming engine's journal, which the root hands on (its sendAcceptance). */
    val sendAcceptance: OperationStore get() = parts[1] as OperationStore

    /** The device's messaging access, which the root hands on (its accessState). */
    val accessState: DeviceInfo get() = parts[5] as DeviceInfo
}
