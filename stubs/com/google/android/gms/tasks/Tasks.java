package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Stand-in for the Play services Task API: starts tasks.
 */
public final class Tasks {

    private Tasks() {
    }

    /**
     * Runs the work on the executor; the task succeeds with its value or fails with its exception.
     */
    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> work) {
        final Task<TResult> task = new Task<>();
        executor.execute(() -> {
            try {
                task.finish(work.call(), null);
            } catch (Exception e) {
                task.finish(null, e);
            }
        });
        return task;
    }
}
