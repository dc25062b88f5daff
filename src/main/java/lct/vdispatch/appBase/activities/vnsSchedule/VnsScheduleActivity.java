/*
 * Shows the active schedule jobs in a RecyclerView and reloads them from the server on
 * swipe-to-refresh. onCreate installs a VnsScheduleJobsAdapter and triggers one refresh. onRefresh
 * sends the request with the current user's Principal and pushes the returned list into the
 * adapter, and every outcome stops the refresh spinner.
 */
package lct.vdispatch.appBase.activities.vnsSchedule;

import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleActiveListRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleActiveListResponseModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VnsScheduleActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
	private VnsScheduleJobsAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vns_schedule);

		mAdapter = new VnsScheduleJobsAdapter();
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setAdapter(mAdapter);

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// Posted so it runs after the layout is attached. setRefreshing does not call the
		// listener, so the spinner is switched on by hand and onRefresh is invoked directly.
		mSwipeRefreshLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				mSwipeRefreshLayout.setRefreshing(true);
				onRefresh();
			}
		});
	}

	@Override
	public void onRefresh()
	{
		final UserService userService = UserService.getInstance();
		final Principal principal = userService.getCurrentPrincipal(this);

		final VnsScheduleActiveListRequestModel requestModel = new VnsScheduleActiveListRequestModel();
		// The request model is sent empty. Retrofit's enqueue runs the call in the background and
		// delivers callbacks on the Android main thread, so views can be touched inside them.
		final Call<VnsScheduleActiveListResponseModel> call = PlexsussServiceFactory.create(principal).vnsScheduleActiveList(requestModel);
		call.enqueue(new Callback<VnsScheduleActiveListResponseModel>()
		{
			@Override
			public void onResponse(Call<VnsScheduleActiveListResponseModel> call, Response<VnsScheduleActiveListResponseModel> response)
			{
				try
				{
					final VnsScheduleActiveListResponseModel responseModel = response.body();
					// A missing body, or any code other than ResponseCodes.OK, keeps the current
					// list and only shows a toast.
					if (responseModel == null || responseModel.code != ResponseCodes.OK)
					{
						Toast.makeText(VnsScheduleActivity.this, R.string.something_wrong_try_again_later, Toast.LENGTH_SHORT).show();
						return;
					}

					mAdapter.updateData(responseModel.data);
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
					Toast.makeText(VnsScheduleActivity.this, R.string.something_wrong_try_again_later, Toast.LENGTH_SHORT).show();
				}
				finally
				{
					// Also runs after the early return above, so the spinner stops on every path
					// through onResponse.
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onFailure(Call<VnsScheduleActiveListResponseModel> call, Throwable t)
			{
				// A transport failure leaves the list unchanged, as a bad response does.
				mSwipeRefreshLayout.setRefreshing(false);
				Toast.makeText(VnsScheduleActivity.this, R.string.something_wrong_try_again_later, Toast.LENGTH_SHORT).show();
				t.printStackTrace();
			}
		});
	}
}
