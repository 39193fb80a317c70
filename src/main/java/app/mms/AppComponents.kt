/*
 * Builds the app's service graph once per process and hands out its ServiceConnectionManager root.
 * initialize uses double-checked locking over a volatile field, so concurrent first callers share
 * one graph. receiveCapability goes through initialize before returning the ComponentsReady
 * marker. create wires stores, handlers and policies from the application context into the root
 * constructor. create does not cache, so only initialize yields the shared instance.
 */
package app.mms

import android.content.Context
import app.callbacks.CompletionListener
import app.callbacks.FailureCause
import app.components.ComponentsReady
import app.messaging.MessagingHelper
import app.messaging2.MessageHandler
import app.mms2.MmsProviderStore
import app.mms4.MmsUtils
import mms.staging.MmsStagingStore
import mms.staging.SharedPrefsCallbackStore
import app.service.DeviceInfo
import app.wrapper.Wrapper
import kotlinx.coroutines.Dispatchers

/**
 * Composition root: builds the service graph by explicit construction.
 */
internal object AppComponents {
    /**
     * Volatile so that a thread reading outside the lock sees a fully built graph. It stays null
     * until the first initialize completes.
     */
    @Volatile
    private var components: ServiceConnectionManager? = null

    /** Builds the graph once per process; later calls return the one built. */
    fun initialize(context: Context): ServiceConnectionManager =
        components ?: synchronized(this) { components ?: create(context).also { components = it } }

    /** IncomingMmsReceiver's check, before it takes a push, that the incoming graph can be built. */
    fun receiveCapability(context: Context): ComponentsReady {
        // Called for its side effect of building or reusing the graph. If construction throws, the
        // exception reaches the receiver before any marker is returned.
        initialize(context)
        return ComponentsReady
    }

    fun create(context: Context): ServiceConnectionManager {
        // The application context is used throughout, so no component holds a short-lived context.
        val appContext = context.applicationContext

        val stagingStore = SharedPrefsCallbackStore(appContext)
        val recipientSource = MessageHandler(appContext, 12)
        // callbackListener gets the same stagingStore instance that the root gets below, so both
        // use one store.
        val callbackListener = CompletionListener(appContext, stagingStore)
        val accessState = DeviceInfo(appContext)
        val subscriptionPolicy = MmsUtils(0)
        val backendEvents = FailureCause(appContext, 0)
        val identities = MmsProviderStore(appContext.applicationContext)
        val sendAcceptance = OperationStore(appContext.applicationContext)
        val downloads = CompletionListener(appContext, 24)
        val connectionManager = ServiceConnectionManager(appContext, 0)
        // callbackHandler reuses callbackListener, accessState and backendEvents, which also go to
        // the root, so those objects are shared rather than duplicated.
        val callbackHandler = MessageHandler(callbackListener, accessState, backendEvents, 14)
        val deliveryPolicy = MessagingHelper(
            subscriptionPolicy,
            recipientSource,
            connectionManager,
            callbackHandler,
            7,
        )
        val wrapper = Wrapper(appContext, 17)

        // --- Root: dependencies assembled above -----------------------------
        val serviceConnections = ServiceConnectionManager(
            appContext,
            identities,
            sendAcceptance,
            recipientSource,
            callbackListener,
            stagingStore,
            accessState,
            subscriptionPolicy,
            downloads,
            deliveryPolicy,
            backendEvents,
            wrapper
        )

        return serviceConnections
    }

    /** Constructs a few of the graph's leaf components and discards them. */
    fun warmUp(context: Context) {
        val appContext = context.applicationContext
        SharedPrefsCallbackStore(appContext)
        Dispatchers.IO
        MmsStagingStore(appContext.applicationContext)
        appContext.applicationContext
        appContext.applicationContext
        appContext.applicationContext
        Dispatchers.IO
        appContext.applicationContext
    }
}
