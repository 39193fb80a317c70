/*
 * Converts a message's parts state to and from one pipe-separated line. stateToString writes each
 * state kind with its tag first, and parseState reads such a line back. parseState returns null
 * rather than throwing for any line it cannot accept. Part indexes are written sorted, so equal
 * states give equal text.
 */
package app.sms

/**
 * The text form of a message's parts state that SmsPartProgressStore keeps: "completed|N",
 * "active|N|i,j" (the parts reported sent) and "failed|N|s|code|radio".
 */
object PartsStateCodec {
    @JvmStatic
    fun parseState(value: String): PartsState? {
        // Keeps a count only when it is above zero, so a total of 0 or less rejects the whole
        // line; "completed|0" parses to null.
        fun Int.positive(): Int? {
            return if (this > 0) {
                this
            } else {
                null
            }
        }

        // split keeps empty fields, so "active|3|" gives three fields with an empty last one, read
        // below as an empty index set.
        val parts = value.split('|')
        return when (parts.firstOrNull()) {
            "failed" -> {
                if (parts.size != 5) {
                    return null
                }
                val totalRecipients = parts[1].toIntOrNull()?.positive() ?: return null
                // The index must lie in 0 until the total: "failed|4|4|7|" is rejected, while
                // "failed|4|1|7|" gives FailedReport(4, 1, 7, null).
                val successfulRecipients =
                    parts[2].toIntOrNull()?.takeIf { it in 0..<totalRecipients } ?: return null
                val errorCode = parts[3].toIntOrNull() ?: return null
                // An empty or non-numeric last field gives null here instead of rejecting the
                // line.
                val retryAt = parts[4].ifEmpty { null }?.toIntOrNull()
                FailedReport(totalRecipients, successfulRecipients, errorCode, retryAt)
            }

            "completed" -> {
                if (parts.size != 2) {
                    return null
                }
                CompletedState(parts[1].toIntOrNull()?.positive() ?: return null)
            }

            "active" -> {
                if (parts.size != 3) {
                    return null
                }
                val totalRecipients = parts[1].toIntOrNull()?.positive() ?: return null
                val pendingIndexes =
                    if (parts[2].isEmpty()) {
                        emptySet()
                    } else {
                        val indexes = mutableSetOf<Int>()
                        // Any entry that is not an integer rejects the whole line, and repeated
                        // indexes collapse into one in the set.
                        for (index in parts[2].split(',')) {
                            indexes += index.toIntOrNull() ?: return null
                        }
                        indexes
                    }
                // "active|3|2,0" passes and gives ActiveState(3, {2, 0}), which stateToString
                // writes back as "active|3|0,2"; "active|3|3" is rejected.
                if (pendingIndexes.any { it !in 0..<totalRecipients }) {
                    return null
                }
                ActiveState(totalRecipients, pendingIndexes)
            }

            else -> null
        }
    }

    @JvmStatic
    fun stateToString(state: PartsState): String =
        buildString {
            when (state) {
                is ActiveState -> {
                    append("active")
                    append('|')
                    append(state.totalParts)
                    append('|')
                    // Part indexes are sorted so that equal states always serialize to the
                    // same text.
                    append(state.successfulParts.sorted().joinToString(","))
                }

                is CompletedState -> {
                    append("completed")
                    append('|')
                    append(state.totalParts)
                }

                is FailedReport -> {
                    append("failed")
                    append('|')
                    append(state.totalParts)
                    append('|')
                    append(state.failedPartIndex)
                    append('|')
                    append(state.resultCode)
                    append('|')
                    // A null radioErrorCode becomes an empty last field, which parseState reads back
                    // as null.
                    append(state.radioErrorCode?.toString() ?: "")
                }
            }
        }
}
