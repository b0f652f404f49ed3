// Stand-in written for this project, not the real library: replaces Google Play services'
// com.google.android.gms.tasks.Task. A concrete task that the other stand-ins complete with
// setResult or setException (in place of TaskCompletionSource). Every listener is called later on
// the main looper, never synchronously, whether it was added before or after completion.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    /** The activity is not tracked: the listener is kept as with the plain form. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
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

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /** Plumbing for the stand-ins: completes the task successfully. */
    public void setResult(TResult value) {
        finish(value, null);
    }

    /** Plumbing for the stand-ins: completes the task with a failure. */
    public void setException(Exception e) {
        finish(null, e);
    }

    private synchronized void finish(TResult value, Exception e) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        exception = e;
        for (Runnable callback : waiting) post(callback);
        waiting.clear();
    }

    private synchronized Task<TResult> whenComplete(Runnable callback) {
        if (complete) post(callback);
        else waiting.add(callback);
        return this;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
