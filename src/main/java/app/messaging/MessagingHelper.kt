package app.messaging

import java.time.Clock
import java.time.ZoneId
import java.util.Locale

/**
 * A group of unrelated pieces chosen by [kind]: with four views it is a view binding (5: a search
 * result row); built from the yesterday label it is the search screen's timestamp formatter
 * (clock, zone, locale, label).
 */
class MessagingHelper(
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val quaternary: Any?,
    val kind: Int,
) {
    constructor(yesterdayLabel: String) :
        this(Clock.systemDefaultZone(), ZoneId.systemDefault(), Locale.getDefault(), yesterdayLabel, 6)
}
