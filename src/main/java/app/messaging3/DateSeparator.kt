/*
 * A thread row marking a date; its key is "date:" plus the date's ISO text.
 */
package app.messaging3

import java.time.LocalDate

data class DateSeparator(
    val date: LocalDate,
) : ThreadRow {
    override val key = "date:$date"
}
