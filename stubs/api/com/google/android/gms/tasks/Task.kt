// Stand-in for Play services' Task (com.google.android.gms:play-services-tasks, not in the build):
// a task that has already completed with its result.
package com.google.android.gms.tasks

class Task<T>(val result: T)
