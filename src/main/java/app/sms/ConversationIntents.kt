/*
 * Builds and parses the Intent that opens a conversation screen, and both sides share the EXTRA_
 * keys and the same filters. The builder checks its arguments with require and writes only the
 * extras that pass: non-blank address and title, a non-empty body and a valid subscription id. The
 * parser reads every extra first, then checks them in a fixed order and returns the first failure
 * it finds, or Valid with normalized ConversationInputs. The private runCatching turns the
 * IllegalArgumentException thrown by the token wrappers into null.
 */
package app.sms

import android.content.Context
import android.content.Intent
import android.telephony.SubscriptionManager
import app.composer.image.ComposerImageToken
import app.composer.image.LeaseOwnerKey

const val EXTRA_THREAD_ID: String = "com.example.app.extra.THREAD_ID"

const val EXTRA_ADDRESS: String = "com.example.app.extra.ADDRESS"

const val EXTRA_SUBSCRIPTION_ID: String = "com.example.app.extra.SUBSCRIPTION_ID"

const val EXTRA_TITLE: String = "com.example.app.extra.TITLE"

const val EXTRA_INITIAL_BODY: String = "com.example.app.extra.INITIAL_BODY"

const val EXTRA_INITIAL_IMAGE_TOKEN: String = "com.example.app.extra.INITIAL_IMAGE_TOKEN"

const val EXTRA_INITIAL_IMAGE_LEASE_OWNER: String = "com.example.app.extra.INITIAL_IMAGE_LEASE_OWNER"

const val EXTRA_TARGET_MESSAGE_ID: String = "com.example.app.extra.TARGET_MESSAGE_ID"


fun buildConversationIntent(
    context: Context,
    threadId: Long,
    address: String?,
    subscriptionId: Int? = null,
    title: String?,
    initialBody: String? = null,
    imageToken: ComposerImageToken? = null,
    leaseOwner: LeaseOwnerKey? = null,
    targetMessageId: Long? = null,
): Intent {
    // A zero or negative id throws before any Intent exists; the parser also treats any value of
    // zero or below as missing.
    require(threadId > 0L) { "threadId must be positive" }
    targetMessageId?.let { require(it > 0L) { "targetMessageId must be positive when supplied" } }
    // The token and the owner must be both present or both absent, so a token without an owner
    // throws here.
    require((imageToken == null) == (leaseOwner == null)) {
        "Image token and lease owner must be supplied together"
    }
    // Named, not referenced: com.lannerix.jennamessages.thread.ConversationActivity is not in the build yet.
    return Intent().setClassName(context, "com.lannerix.jennamessages.thread.ConversationActivity").apply {
        putExtra(EXTRA_THREAD_ID, threadId)
        address?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_ADDRESS, it) }
        subscriptionId?.takeIf { SubscriptionManager.isValidSubscriptionId(it) }
            ?.let { putExtra(EXTRA_SUBSCRIPTION_ID, it) }
        title?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_TITLE, it) }
        // The body only has to be non-empty, so whitespace-only text is kept, unlike address and
        // title.
        initialBody?.takeIf { it.isNotEmpty() }?.let { putExtra(EXTRA_INITIAL_BODY, it) }
        // The token and owner are stored as their raw value strings; the parser reads them as
        // strings and wraps them again.
        imageToken?.let { putExtra(EXTRA_INITIAL_IMAGE_TOKEN, it.value) }
        leaseOwner?.let { putExtra(EXTRA_INITIAL_IMAGE_LEASE_OWNER, it.value) }
        targetMessageId?.let { putExtra(EXTRA_TARGET_MESSAGE_ID, it) }
    }
}

fun parseConversationIntent(intent: Intent): ParsedIntent {
    // Both an absent extra and an invalid id give null.
    val subscriptionId = intent.takeIf { it.hasExtra(EXTRA_SUBSCRIPTION_ID) }
        ?.getIntExtra(EXTRA_SUBSCRIPTION_ID, SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        ?.takeIf { SubscriptionManager.isValidSubscriptionId(it) }
    val threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1L)
    val address = intent.getStringExtra(EXTRA_ADDRESS)
    val title = intent.getStringExtra(EXTRA_TITLE)
    val body = intent.getStringExtra(EXTRA_INITIAL_BODY)
    // The presence flags tell an absent extra apart from a value of the wrong type, which
    // getStringExtra returns as null.
    val hasImageToken = intent.hasExtra(EXTRA_INITIAL_IMAGE_TOKEN)
    val imageToken = intent.getStringExtra(EXTRA_INITIAL_IMAGE_TOKEN)
    val hasLeaseOwner = intent.hasExtra(EXTRA_INITIAL_IMAGE_LEASE_OWNER)
    val leaseOwner = intent.getStringExtra(EXTRA_INITIAL_IMAGE_LEASE_OWNER)
    val hasTargetMessageId = intent.hasExtra(EXTRA_TARGET_MESSAGE_ID)
    val targetMessageId = intent.getLongExtra(EXTRA_TARGET_MESSAGE_ID, -1L)
    // The first failing check decides the result; for example, a thread id of 0 together with a
    // bad token gives MissingThreadId.
    if (threadId <= 0L) return MissingThreadId
    // A target that is present but not positive fails, including one stored with another type,
    // which reads back as -1.
    if (hasTargetMessageId && targetMessageId <= 0L) return MissingTargetMessage
    // Only one of the token and the owner is present.
    if (hasImageToken != hasLeaseOwner) return NoConversation
    val parsedImageToken = if (hasImageToken) {
        // A token string that is null or that the ComposerImageToken constructor rejects gives
        // InvalidImageToken.
        runCatching { imageToken?.let(::ComposerImageToken) } ?: return InvalidImageToken
    } else {
        null
    }
    val parsedLeaseOwner = if (hasLeaseOwner) {
        // A bad owner maps to NoConversation, not to InvalidImageToken.
        runCatching { leaseOwner?.let(::LeaseOwnerKey) } ?: return NoConversation
    } else {
        null
    }
    return Valid(
        ConversationInputs(
            threadId = threadId,
            address = address?.takeIf { it.isNotBlank() },
            subscriptionId = subscriptionId,
            title = title?.takeIf { it.isNotBlank() },
            initialBody = body?.takeIf { it.isNotEmpty() },
            imageToken = parsedImageToken,
            leaseOwner = parsedLeaseOwner,
            targetMessageId = targetMessageId.takeIf { hasTargetMessageId },
        ),
    )
}

/** Runs [block], mapping an [IllegalArgumentException] to null. */
private inline fun <T> runCatching(block: () -> T?): T? =
    try {
        // Only IllegalArgumentException is caught, and any other exception passes to the caller.
        block()
    } catch (_: IllegalArgumentException) {
        null
    }
