/*
 * Response whose data key holds the active schedules as a list of VnsScheduleResponse entries.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VnsScheduleActiveListResponseModel extends ResponseModel
{
    @SerializedName("data")
    public ArrayList<VnsScheduleResponse> data;
}
