package app.ai

import android.content.Context

/** The conversation screen's composer controller; the screen builds it with (context, 1) and reads nothing from it yet. */
class SmsHelper(val context: Context, val kind: Int)
