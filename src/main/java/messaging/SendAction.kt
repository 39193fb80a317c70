package messaging

/**
 * What the screen does once the outbox took a direct SMS, after the thread's SMS draft was dealt
 * with (SmsSendResult.detail; ConversationActivity.applySendResult).
 */
enum class SendAction { OPEN_DIRECT_MMS, PRESERVE, RENDER_MMS, REQUIRE_NEW_ATTACHMENT }
