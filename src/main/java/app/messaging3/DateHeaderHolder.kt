/*
 * Binds a RecyclerView date header row, naming today and yesterday by the injected clock and
 * formatting other days with a localized medium formatter.
 */
package app.messaging3

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.wrapper.Wrapper
import com.lannerix.jennamessages.R
import java.time.Clock
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

class DateHeaderHolder(
    private val itemView: Wrapper,
    private val clock: Clock
) : RecyclerView.ViewHolder((itemView.value) as TextView) {
    private val dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

    /** Today and yesterday by name, other days in the locale's medium date form. */
    fun bind(date: LocalDate) {
        val view = itemView.value as TextView
        // Dates compare by value with the clock's local date, so two days back already goes to the
        // formatter.
        val today = LocalDate.now(clock)
        when (date) {
            today -> view.setText(R.string.date_header_today)
            today.minusDays(1) -> view.setText(R.string.date_header_yesterday)
            else -> view.text = dateFormat.format(date)
        }
    }
}
