/*
 * Bridges Bolts tasks and Retrofit calls by copying one task's outcome into a
 * TaskCompletionSource. Each converter hooks a continuation onto the source task and hands back
 * the completion source's task, so the returned task finishes only after the source task has
 * finished. Cancellation and faults are passed through unchanged, and only a successful result is
 * mapped to a new type. Retrofit calls are enqueued and their callbacks complete a fresh source.
 */
package lct.vdispatch.appBase.utils;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskUtils {

    /**
     * Gives true only when the source task's result is a non-null Boolean equal to true, so a
     * String "true" or a null result gives false.
     */
    public static <T> Task<Boolean> toBoolTask(Task<T> task) {
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        task.continueWith(new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {

                try {

                    if (task.isCancelled()) {
                        tcs.trySetCancelled();
                    } else if (task.isFaulted()) {
                        tcs.trySetError(task.getError());
                    } else {
                        T result = task.getResult();
                        boolean isTruth = result != null && result instanceof Boolean && (Boolean) result;
                        tcs.trySetResult(isTruth);
                    }

                } finally {
                    // Takes effect only when nothing above completed the source, such as when
                    // reading the result throws, because a completed source ignores later trySet
                    // calls.
                    tcs.trySetResult(true);
                }
                return null;
            }
        });
        return tcs.getTask();
    }

    /**
     * Copies the outcome into a source the caller owns; if that source was already completed
     * elsewhere, every trySet here is ignored.
     */
    public static <T> void fill(final TaskCompletionSource<T> tcs, Task<T> task) {
        task.continueWith(new Continuation<T, Object>() {
            @Override
            public Object then(Task<T> task) throws Exception {

                try {
                    if (task.isCancelled()) {
                        tcs.trySetCancelled();
                    } else if (task.isFaulted()) {
                        tcs.trySetError(task.getError());
                    } else {
                        tcs.trySetResult(task.getResult());
                    }
                } finally {
                    // Completes with null only if the branches above set nothing, since trySet is
                    // ignored on a completed source.
                    tcs.trySetResult(null);
                }
                return null;
            }
        });
    }

    /**
     * Drops the result but keeps cancellation and errors, for callers that only care when the task
     * ends.
     */
    public static <T> Task<Void> toVoidTask(Task<T> task) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();

        task.continueWith(new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {

                try {

                    if (task.isCancelled()) {
                        tcs.trySetCancelled();
                    } else if (task.isFaulted()) {
                        tcs.trySetError(task.getError());
                    } else {
                        tcs.trySetResult(null);
                    }

                } finally {
                    tcs.trySetResult(null);
                }
                return null;
            }
        });
        return tcs.getTask();
    }

    /**
     * Wraps a Retrofit callback as a task: a response with any HTTP status completes it with
     * body(), which Retrofit gives as null for unsuccessful statuses, and a transport failure
     * faults it.
     */
    public static <T> Task<T> enqueueAsTask(final Call<T> call) {
        final TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                try {
                    tcs.trySetResult(response.body());
                } catch (Throwable ex) {
                    tcs.trySetError(new Exception(ex.getMessage(), ex));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable ex) {
                // Wrapping keeps the original Throwable as the cause, so Errors also reach the
                // task as an Exception.
                tcs.trySetError(new Exception(ex.getMessage(), ex));
            }
        });
        return tcs.getTask();
    }

    /**
     * True once the task has ended in any of its three final states.
     */
    public static <T> boolean isFinished(Task<T> task) {
        return task.isCancelled() || task.isCompleted() || task.isFaulted();
    }

}
