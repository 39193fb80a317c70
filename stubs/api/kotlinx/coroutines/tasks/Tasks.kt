// Stand-in for kotlinx-coroutines-play-services' await (not in the build), over the completed Task.
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task

suspend fun <T> Task<T>.await(): T = result
