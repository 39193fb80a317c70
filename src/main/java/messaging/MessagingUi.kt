package messaging

object MessagingUi {
    /** Preview text and whether it shows less than the whole source. */
    data class Preview(val text: String, val truncated: Boolean)

    /**
     * Joins [texts] with blank lines, keeping at most [maximumCharacters] code points: shared by
     * all texts, or for each text on its own when [allowSharedLimitExpansion]. The preview is
     * truncated when anything was cut or the source itself [possiblyTruncated].
     */
    fun previewText(
        texts: List<String>,
        maximumCharacters: Int,
        allowSharedLimitExpansion: Boolean,
        possiblyTruncated: Boolean,
    ): Preview {
        var remaining = maximumCharacters
        var cut = false
        val kept = ArrayList<String>()
        for (text in texts) {
            val budget = if (allowSharedLimitExpansion) maximumCharacters else remaining
            if (budget <= 0) {
                cut = true
                break
            }
            val count = text.codePointCount(0, text.length)
            if (count > budget) {
                kept += text.substring(0, text.offsetByCodePoints(0, budget))
                cut = true
                if (!allowSharedLimitExpansion) break
            } else {
                kept += text
            }
            remaining -= minOf(count, budget)
        }
        return Preview(kept.joinToString("\n\n"), cut || possiblyTruncated)
    }
}
