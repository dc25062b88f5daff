/*
 * Sends the go request for one scheduled job, with the note the user typed, as an async dialog
 * whose result is a Bolts Task. create stores the job and note and makes a fresh completion
 * source. executeAsync enqueues the call and returns that source's task, which completes with true
 * on an OK response, false on any other code, and an error on a thrown exception or transport
 * failure.
 */
package lct.vdispatch.appBase.activities.vnsSchedule;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleGoRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleGoResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleResponse;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.ThrowUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VnsScheduleGoDialog extends BaseAsyncDialogFragment
{
	private String mNote;
	private VnsScheduleResponse mVns;
	/**
	 * Created in create and completed from the Retrofit callbacks; executeAsync hands out its
	 * task.
	 */
	private TaskCompletionSource<Boolean> mTcs;

	public static VnsScheduleGoDialog create(VnsScheduleResponse vns, String note)
	{
		VnsScheduleGoDialog dlg = new VnsScheduleGoDialog();
		dlg.mVns = vns;
		dlg.mNote = note;
		dlg.mTcs = new TaskCompletionSource<Boolean>();
		return dlg;
	}

	@Override
	protected Task<Boolean> executeAsync()
	{
		// These fields are set only by create, so an instance built any other way, such as one the
		// framework recreates, yields a cancelled task and sends no request.
		if (mTcs == null || mVns == null)
			return Task.cancelled();

		UserService userService = UserService.getInstance();
		Principal principal = userService.getCurrentPrincipal(getActivity());

		VnsScheduleGoRequestModel model = new VnsScheduleGoRequestModel();
		model.id = mVns.id;
		model.note = mNote;

		Call<VnsScheduleGoResponseModel> call = PlexsussServiceFactory.create(principal).vnsScheduleGo(model);
		call.enqueue(new Callback<VnsScheduleGoResponseModel>()
		{
			@Override
			public void onResponse(Call<VnsScheduleGoResponseModel> call, Response<VnsScheduleGoResponseModel> response)
			{
				try
				{
					VnsScheduleGoResponseModel responseModel = response.body();
					// A null body throws when its code is read, and the catch below turns that
					// into an error result on the task.
					if (responseModel.code != ResponseCodes.OK)
					{
						// A false result shows the failed message; trySetResult does not throw on a
						// second completion attempt.
						mTcs.trySetResult(false);
						return;
					}

					mTcs.setResult(true);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					mTcs.trySetError(ThrowUtils.toException(e));
				}
			}

			@Override
			public void onFailure(Call<VnsScheduleGoResponseModel> call, Throwable t)
			{
				t.printStackTrace();
				mTcs.trySetError(ThrowUtils.toException(t));
			}
		});

		return mTcs.getTask();
	}
}
