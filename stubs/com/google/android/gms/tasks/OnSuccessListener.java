package com.google.android.gms.tasks;

/**
 * Stand-in for the Play services Task API: told the result of a task that succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
