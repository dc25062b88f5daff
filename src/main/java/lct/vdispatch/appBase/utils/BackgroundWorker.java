package lct.vdispatch.appBase.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on its own thread and then calls onPostExecute on the main thread, where
 * getResult gives the result or throws what doInBackground threw. Progress is handed to the main
 * thread the same way.
 * <p>
 * Subclasses are inner classes of fragments that call getActivity, isResumed, dismiss and the like
 * on the fragment, so this class must not declare methods of those names. onPostExecute takes no
 * arguments because the fragment calls it again from onResume to deliver a result it could not
 * handle while paused; isCompleted tells whether there is one yet.
 */
public abstract class BackgroundWorker<Params, Progress, Result> {

    /**
     * One handler for all workers, so results and progress reach the main thread in the order they
     * were posted.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private boolean mIsExecuted;
    /**
     * Set on the main thread together with the result, just before onPostExecute runs.
     */
    private boolean mIsCompleted;
    private Result mResult;
    private Throwable mError;

    protected abstract Result doInBackground(Params... params) throws Throwable;

    /**
     * Runs on the main thread for each publishProgress call.
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs on the main thread once the work has finished.
     */
    protected void onPostExecute() {
    }

    /**
     * Starts the work. A worker runs only once; a second call throws IllegalStateException.
     */
    @SafeVarargs
    public final void execute(final Params... params) {
        if (mIsExecuted) {
            throw new IllegalStateException("The worker has already been executed.");
        }
        // Set before the thread starts, so a second call throws even while the first one is still
        // running.
        mIsExecuted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                Throwable error = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable e) {
                    error = e;
                }
                final Result finalResult = result;
                final Throwable finalError = error;
                // The result fields are written only in this runnable on the main thread, so
                // main-thread reads of isCompleted and getResult need no lock.
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mResult = finalResult;
                        mError = finalError;
                        // Set before onPostExecute, so isCompleted is already true inside it and
                        // later in the fragment's onResume.
                        mIsCompleted = true;
                        onPostExecute();
                    }
                });
            }
        }).start();
    }

    /**
     * Called from doInBackground; onProgressUpdate gets the values on the main thread.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // Called from doInBackground, each update is queued ahead of the result runnable, so every
        // onProgressUpdate runs before onPostExecute.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    public boolean isExecuted() {
        return mIsExecuted;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    /**
     * The result of doInBackground, or what it threw. Call it once isCompleted is true.
     */
    public Result getResult() throws Throwable {
        // A null result without an error is a valid outcome. Before completion both are null, so
        // an early call returns null.
        if (mError != null) {
            throw mError;
        }
        return mResult;
    }
}
