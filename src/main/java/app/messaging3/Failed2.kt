/*
 * Declares Failed, a SendOutcome case that carries a ProviderResult as its reason.
 */
package app.messaging3

import app.sms.ProviderResult

data class Failed(
    val reason: ProviderResult
) : SendOutcome
