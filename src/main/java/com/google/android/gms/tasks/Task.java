package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task (play-services-tasks is not in the build): a task that has
 * already completed with its result. Only the members the app calls.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
