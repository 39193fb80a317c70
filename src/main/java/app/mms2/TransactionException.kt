/*
 * A RuntimeException that carries a DraftError reason and sets no message.
 */
package app.mms2

public class TransactionException(public val reason: DraftError) : RuntimeException()
