package app.mms2

import app.tokens.TransactionTokenFormat
import java.util.UUID

/** The two kinds of transaction id this app writes: "jmd-" for drafts, "jm-" for outgoing messages. */
enum class MmsTransactionKind(val prefix: String) {
    DRAFT("jmd-"),
    OUTGOING("jm-"),
}

/** The name the journal, the promoter and the mail support give the kind (app.mms2.DraftKind). */
typealias DraftKind = MmsTransactionKind

/** A transaction id this app wrote: its [kind] and its token (32 lowercase hex digits). */
data class MmsTransactionId(val kind: MmsTransactionKind, val token: String) {
    /** The value stored in the provider's tr_id column, e.g. "jmd-<token>". */
    val wireValue: String get() = kind.prefix + token

    /** The token is left out so logs never print it. */
    override fun toString(): String = "MmsTransactionId(kind=$kind, token=<redacted>)"

    companion object {
        /** A fresh draft transaction id with a random token. */
        fun createDraft(): MmsTransactionId =
            MmsTransactionId(MmsTransactionKind.DRAFT, UUID.randomUUID().toString().replace("-", ""))

        /** Parses "jmd-<token>" or "jm-<token>"; any other prefix or a malformed token gives null. */
        fun parse(value: String): MmsTransactionId? {
            val kind = MmsTransactionKind.entries.firstOrNull { value.startsWith(it.prefix) } ?: return null
            val token = value.substring(kind.prefix.length)
            return if (TransactionTokenFormat.matches(token)) MmsTransactionId(kind, token) else null
        }
    }
}
