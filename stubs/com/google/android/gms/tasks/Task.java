// Stand-in for Play services' Task: a result or an exception that arrives once; listeners run on
// the main thread, continuations on the executor given.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {
    /** Each entry hands one waiting listener or continuation to its executor. */
    private final List<Runnable> mPending = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    Task() {
    }

    void complete(TResult result, Exception exception) {
        List<Runnable> pending;
        synchronized (this) {
            if (mComplete) throw new IllegalStateException("Task is already complete");
            mComplete = true;
            mResult = result;
            mException = exception;
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable dispatch : pending) dispatch.run();
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    /** Throws IllegalStateException before completion, a RuntimeException around a failure. */
    public synchronized TResult getResult() {
        if (!mComplete) throw new IllegalStateException("Task is not yet complete");
        // Wraps the failure in a plain RuntimeException, where Play services throws its
        // RuntimeExecutionException.
        if (mException != null) throw new RuntimeException(mException);
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(TaskExecutors.MAIN_THREAD, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(Executor executor,
            final Continuation<TResult, TContinuationResult> continuation) {
        final Task<TContinuationResult> next = new Task<>();
        whenComplete(executor, new Runnable() {
            @Override
            public void run() {
                TContinuationResult result;
                try {
                    result = continuation.then(Task.this);
                } catch (Exception e) {
                    next.complete(null, e);
                    return;
                }
                next.complete(result, null);
            }
        });
        return next;
    }

    private void whenComplete(final Executor executor, final Runnable runnable) {
        synchronized (this) {
            if (!mComplete) {
                mPending.add(new Runnable() {
                    @Override
                    public void run() {
                        executor.execute(runnable);
                    }
                });
                return;
            }
        }
        executor.execute(runnable);
    }
}
