package app.messaging3

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.wrapper.Wrapper
import java.time.Clock
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * itemView.value must be a TextView, or the cast in the constructor throws ClassCastException.
 */
class DateHeaderHolder(
    private val itemView: Wrapper,
    private val clock: Clock
) : RecyclerView.ViewHolder((itemView.value) as TextView) {
    private val dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
}
