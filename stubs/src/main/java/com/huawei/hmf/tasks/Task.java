// Stand-in for Huawei's hmf Task: a result or a failure that arrives once, told to the listeners added to it.
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private volatile boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public Task() {
    }

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.setException(exception);
        return task;
    }

    public void setResult(TResult result) {
        synchronized (this) {
            this.result = result;
            this.complete = true;
        }
        notifyListeners();
    }

    public void setException(Exception exception) {
        synchronized (this) {
            this.exception = exception;
            this.complete = true;
        }
        notifyListeners();
    }

    /** The listener hears the result once: now if the task is complete, else when it completes. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        synchronized (this) {
            successListeners.add(listener);
        }
        notifyListeners();
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            failureListeners.add(listener);
        }
        notifyListeners();
        return this;
    }

    private void notifyListeners() {
        List<OnSuccessListener<TResult>> successes;
        List<OnFailureListener> failures;
        synchronized (this) {
            if (!complete) {
                return;
            }
            successes = new ArrayList<>(successListeners);
            failures = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        if (exception == null) {
            for (OnSuccessListener<TResult> listener : successes) {
                listener.onSuccess(result);
            }
        } else {
            for (OnFailureListener listener : failures) {
                listener.onFailure(exception);
            }
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
