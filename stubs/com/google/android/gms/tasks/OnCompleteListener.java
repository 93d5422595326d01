package com.google.android.gms.tasks;

/**
 * Stand-in for the Play services Task API: told when a task has finished, either way.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
