/*
 * Query result wrapping a successfully assembled incoming SMS.
 */
package app.sms

data class Success(val message: AssembledIncomingSms) : QueryResult
