/*
 * Ready draft state holding the exact draft; toString prints Ready.
 */
package app.messaging3

import app.sms.Draft

internal data class Ready2(
    val exactDraft: Draft,
) : DraftState2 {
    override fun toString(): String = "Ready(exactDraft=$exactDraft)"
}
