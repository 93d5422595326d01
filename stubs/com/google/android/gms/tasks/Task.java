package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services Task API: the outcome of asynchronous work. Listeners run on the
 * main thread, in the order they were added, once the task has finished (at once if it has).
 */
public class Task<TResult> {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    synchronized void finish(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        waiting.forEach(mainThread::post);
        waiting.clear();
    }

    private synchronized Task<TResult> whenComplete(Runnable listener) {
        if (complete) mainThread.post(listener);
        else waiting.add(listener);
        return this;
    }
}
