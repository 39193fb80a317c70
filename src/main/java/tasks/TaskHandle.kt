package tasks

import kotlinx.coroutines.Job

/** A running task of the screen, cancelled through its job. */
class TaskHandle(val job: Job) {
    fun cancel() = job.cancel()
}
