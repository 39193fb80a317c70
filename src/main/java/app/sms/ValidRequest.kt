/*
 * Wraps one SendSmsRequest as a ValidRequest value without adding any fields.
 */
package app.sms

data class ValidRequest(val request: SendSmsRequest)
