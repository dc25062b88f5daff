/*
 * Asks the server for a masked number for a trip's driver and, on success, opens the phone app
 * with it. executeAsync checks the trip and driver, sends the driver's phone in a phone-masking
 * request and turns the Retrofit callback into a bolts Task through a TaskCompletionSource.
 * onExecuteFinished then dials the number kept in mResultNumber. Instances come from create, the
 * only place the trip and driver are set.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.text.TextUtils;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.PhoneMaskingCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PhoneMaskingCreateResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;
import lct.vdispatch.appBase.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallDriverMaskingDialogFragment extends BaseAsyncDialogFragment {
  private Trip mTrip;
  private Driver mDriver;
  /**
   * Set by the response callback before the task completes, then read in onExecuteFinished.
   */
  private String mResultNumber;

  public static CallDriverMaskingDialogFragment create(Trip trip, Driver driver){
    CallDriverMaskingDialogFragment f = new CallDriverMaskingDialogFragment();
    f.mTrip = trip;
    f.mDriver = driver;
    return f;
  }

  @Override
  protected Task<Boolean> executeAsync() {
    // A missing or invalid trip or driver, or an empty driver phone, completes at once with false,
    // so nothing is dialled.
    if (mTrip == null || !mTrip.isValid() || mDriver == null || !mDriver.isValid() || TextUtils.isEmpty(mDriver.getPhone())){
      return Task.forResult(false);
    }

    PhoneMaskingCreateRequestModel requestModel = new PhoneMaskingCreateRequestModel();
    requestModel.to_number = mDriver.getPhone();

    final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
    PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(App.getAppContext())).phoneMaskingCreate(requestModel).enqueue(new Callback<PhoneMaskingCreateResponseModel>() {
      @Override
      public void onResponse(Call<PhoneMaskingCreateResponseModel> call, Response<PhoneMaskingCreateResponseModel> response) {
        PhoneMaskingCreateResponseModel result = response.body();
        if (result != null && result.code == ResponseCodes.OK) {
          mResultNumber = result.new_to_number;
          tcs.trySetResult(true);
        } else {
          tcs.trySetResult(false);
        }
      }

      @Override
      public void onFailure(Call<PhoneMaskingCreateResponseModel> call, Throwable t) {
        // A network failure completes the task with an error instead of a result.
        tcs.trySetError(ThrowUtils.toException(t));
      }
    });

    return tcs.getTask();
  }

  @Override
  protected void onExecuteFinished(Task<Boolean> task) {
    // Dials only when the result is true and a number came back; an OK reply with an empty number
    // dials nothing.
    if (BoolUtils.isTrue(task.getResult()) && !TextUtils.isEmpty(mResultNumber)) {
      Utils.openPhoneApp(getActivity(), mResultNumber, false);
    }
    super.onExecuteFinished(task);
  }
}
