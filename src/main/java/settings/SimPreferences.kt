package settings

import android.content.Context
import android.content.SharedPreferences

/** The SIM chosen for each conversation, stored as `thread_<threadId>` = subscription id. */
class SimPreferences(context: Context) {
    val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("sim_preferences", Context.MODE_PRIVATE)
}
