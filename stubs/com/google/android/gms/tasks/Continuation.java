// Stand-in for Play services' Continuation: work run on a finished Task, giving the next result.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
