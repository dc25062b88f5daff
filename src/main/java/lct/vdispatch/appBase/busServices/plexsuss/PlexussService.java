/*
 * Declares the passenger-side backend API as Retrofit methods, each a POST to a path relative to
 * the base URL set in PlexsussServiceFactory. Most methods send their model as a JSON body and
 * return a Call typed to that endpoint's own response model. profileDeleteAccount sends no body at
 * all, and profileUploadAvatar sends a single multipart part. Nothing is sent until a caller
 * executes or enqueues the returned Call. Each request then passes through the factory's header
 * interceptor, so the identity headers are all that profileDeleteAccount carries.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PhoneMaskingCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PhoneMaskingCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUploadAvatarReponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleActiveListRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleActiveListResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleGoRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleGoResponseModel;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * A Call returned here can be executed only once, so to retry, clone it or call the method again.
 * The interface sets no order among endpoints, for example between paymentCreateCharge and
 * paymentCaptureCharge, so any sequence the backend expects must be kept by the callers.
 * profileDeleteAccount answers with the shared ResponseModel. The name and media type of the
 * upload part are set by whoever builds the MultipartBody.Part.
 */
public interface PlexussService {
    ///api/v2/psg/app/start
    @POST("api/v2/psg/app/start")
    Call<AppStartResponseModel> appStart(@Body AppStartRequestModel model);

    ///api/v2/psg/app/update
    @POST("api/v2/psg/app/update")
    Call<AppUpdateResponseModel> appUpdate(@Body AppUpdateRequestModel model);


    ///api/v2/psg/feedback/create
    @POST("api/v2/psg/feedback/create")
    Call<FeedbackCreateResponseModel> feedbackCreate(
            @Body FeedbackCreateRequestModel model
    );



    ///api/v2/psg/payment/captureCharge
    @POST("api/v2/psg/payment/captureCharge")
    Call<PaymentCaptureChargeResponseModel> paymentCaptureCharge(
            @Body PaymentCaptureChargeRequestModel model
    );


    ///api/v2/psg/payment/createCharge
    @POST("api/v2/psg/payment/createCharge")
    Call<PaymentCreateChargeResponseModel> paymentCreateCharge(
            @Body PaymentCreateChargeRequestModel model
    );


    ///api/v2/psg/payment/createCustomer
    @POST("api/v2/psg/payment/createCustomer")
    Call<PaymentCreateCustomerResponseModel> paymentCreateCustomer(
            @Body PaymentCreateCustomerRequestModel model
    );

    ///api/v2/psg/payment/deleteCustomer
    @POST("api/v2/psg/payment/deleteCustomer")
    Call<PaymentDeleteCustomerResponseModel> paymentDeleteCustomer(
            @Body PaymentDeleteCustomerRequestModel model
    );


    ///api/v2/psg/phoneMasking/create
    @POST("api/v2/psg/phoneMasking/create")
    Call<PhoneMaskingCreateResponseModel> phoneMaskingCreate(
            @Body PhoneMaskingCreateRequestModel model
    );


    ///api/v2/psg/profile/delete
    @POST("api/v2/psg/profile/delete")
    Call<ResponseModel> profileDeleteAccount();


    ///api/v2/psg/profile/login
    @POST("api/v2/psg/profile/login")
    Call<ProfileLoginResponseModel> profileLogin(@Body ProfileLoginRequestModel model);


    ///api/v2/psg/profile/update
    @POST("api/v2/psg/profile/update")
    Call<ProfileUpdateResponseModel> profileUpdate(@Body ProfileUpdateRequestModel model);

    ///api/v2/psg/profile/upload-avatar
    @Multipart
    @POST("api/v2/psg/profile/upload-avatar")
    Call<ProfileUploadAvatarReponseModel> profileUploadAvatar(
            @Part MultipartBody.Part file
    );


    ///api/v2/psg/trip/cancel
    @POST("api/v2/psg/trip/cancel")
    Call<TripCancelResponseModel> tripCancel(@Body TripCancelRequestModel model);


    ///api/v2/psg/trip/complete
    @POST("api/v2/psg/trip/complete")
    Call<TripCompleteResponseModel> tripComplete(@Body TripCompleteRequestModel model);


    ///api/v2/psg/trip/create
    @POST("api/v2/psg/trip/create")
    Call<TripCreateResponseModel> tripCreate(
            @Body TripCreateRequestModel model
    );


    ///api/v2/psg/trip/details
    @POST("api/v2/psg/trip/details")
    Call<TripDetailsResponseModel> tripDetails(
            @Body TripDetailsRequestModel model
    );



    ///api/v2/psg/trip/estimate
    @POST("api/v2/psg/trip/estimate")
    Call<TripEstimateResponseModel> tripEstimate(
            @Body TripEstimateRequestModel model
    );


    ///api/v2/psg/vnsSchedule/activeList
    @POST("api/v2/psg/vnsSchedule/activeList")
    Call<VnsScheduleActiveListResponseModel> vnsScheduleActiveList(
            @Body VnsScheduleActiveListRequestModel model
    );


    ///api/v2/psg/vnsSchedule/go
    @POST("api/v2/psg/vnsSchedule/go")
    Call<VnsScheduleGoResponseModel> vnsScheduleGo(
            @Body VnsScheduleGoRequestModel model
    );









}
