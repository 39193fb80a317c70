/*
 * A ChannelState variant holding a free-text detail string, with data-class equality over it.
 */
package app.draft

internal data class CallbackRegistration(val detail: String) : ChannelState
