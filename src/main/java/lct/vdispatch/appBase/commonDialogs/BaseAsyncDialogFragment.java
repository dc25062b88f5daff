/*
 * Runs one background task behind a non-cancellable progress dialog, then shows the outcome in the
 * dialog and dismisses it. The fragment is retained, so the task starts only on the first resume
 * and mTask survives activity recreation; later resumes only check whether it has ended.
 * Completion is handled on the UI thread while the fragment is resumed, or otherwise on the next
 * resume. True shows the success text, false or faulted shows the error or failure text, and
 * cancellation dismisses at once.
 */
package lct.vdispatch.appBase.commonDialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import bolts.Continuation;
import bolts.Task;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;

public abstract class BaseAsyncDialogFragment extends BaseDialogFragment {
    private Task<Boolean> mTask;
    private boolean mWillDismiss;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps mTask across activity recreation, so the work is not
        // started a second time.
        setRetainInstance(true);
        setCancelable(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final Dialog createDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return createProgressDialog(savedInstanceState);
    }

    protected Dialog createProgressDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.busy_processing));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A thrown exception becomes a faulted task, so it still reaches onExecuteFinished like
        // any other failure.
        if (mTask == null) {
            try {
                mTask = executeAsync();
            } catch (Throwable e) {
                mTask = Task.forError(ThrowUtils.toException(e));
            }
            if (mTask != null) {
                mTask.continueWith(new Continuation<Boolean, Object>() {
                    @Override
                    public Object then(Task task) throws Exception {
                        // If the task ends while the fragment is not resumed, nothing happens
                        // here; the else branch on the next resume calls checkFinish instead.
                        if (isResumed()) {
                            checkFinish();
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else {
                // A null task leaves nothing to wait for.
                dismiss();
            }
        } else {
            checkFinish();
        }
    }

    protected abstract Task<Boolean> executeAsync();

    protected void onExecuteFinished(Task<Boolean> task) {
        if (task.isCancelled()) {
            dismiss();
        } else if (!BoolUtils.isTrue(task.getResult())) {
            Exception error = task.getError();
            if (error != null) {
                setMessageAndDismiss(error.getLocalizedMessage());
            } else {
                setMessageAndDismiss(getString(R.string.failed));
            }
        } else {
            setMessageAndDismiss(getString(R.string.success));
        }
    }

    private void checkFinish() {
        // Once setMessageAndDismiss has run, a later resume dismisses directly instead of
        // reporting the result again.
        if (mWillDismiss) {
            dismiss();
        } else if (mTask != null) {
            if (mTask.isCancelled() || mTask.isFaulted() || mTask.isCompleted()) {
                onExecuteFinished(mTask);
            }
        }
    }

    // Shows the message briefly, then dismisses the dialog if still resumed.
    public void setMessageAndDismiss(final String message) {
        // Set before the delays so a resume during them goes straight to dismiss. The message
        // appears after 200 ms and the dismissal follows 500 ms later, about 700 ms in all; if the
        // fragment is not resumed then, checkFinish dismisses on the next resume.
        mWillDismiss = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setDialogMessage(message);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWillDismiss = true;
                        if (isResumed()) {
                            dismiss();
                        }
                    }
                }, 500);
            }
        }, 200);
    }

    public void setDialogTitle(String title) {
        getDialog().setTitle(title);
    }

    public void setDialogMessage(String message) {
        Dialog dialog = getDialog();
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).setMessage(message);
        } else if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(message);
        }
    }
}
