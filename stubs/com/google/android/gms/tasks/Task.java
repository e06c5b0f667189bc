// Stand-in for Google Play services' Task, which is not served here: the result of an operation,
// handed to each listener once the operation has completed.
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnCompleteListener<TResult>> completeListeners = new ArrayList<>();
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    /**
     * In the SDK this factory lives in Tasks; the real Task is abstract.
     */
    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    protected void setResult(TResult result) {
        this.result = result;
        finish();
    }

    protected void setException(Exception exception) {
        this.exception = exception;
        finish();
    }

    private void finish() {
        complete = true;
        for (OnCompleteListener<TResult> listener : completeListeners) listener.onComplete(this);
        for (OnSuccessListener<? super TResult> listener : successListeners) notifySuccess(listener);
        for (OnFailureListener listener : failureListeners) notifyFailure(listener);
    }

    private void notifySuccess(OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) listener.onSuccess(result);
    }

    private void notifyFailure(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * The activity is ignored here; the SDK drops the listener once that activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // Listeners run at once on the calling thread; the SDK posts them to the main thread
        // instead.
        if (complete) listener.onComplete(this);
        else completeListeners.add(listener);
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (complete) notifySuccess(listener);
        else successListeners.add(listener);
        return this;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (complete) notifyFailure(listener);
        else failureListeners.add(listener);
        return this;
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
