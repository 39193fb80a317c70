package widget.scrollbar

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A timeline row holder on the list that ScrollbarDecoration draws its scrollbar over. */
open class ScrollbarHolder(view: View) : RecyclerView.ViewHolder(view)
