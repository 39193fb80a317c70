package app.mms2

/** How a promotion classified its header row: still the source draft ([SOURCE]) or already promoted ([PROMOTED]). */
enum class HeaderRole {
    SOURCE,
    PROMOTED,
}
