package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task

/** Stand-in for kotlinx-coroutines-play-services' await (not in the build), over the completed Task. */
suspend fun <T> Task<T>.await(): T = result
