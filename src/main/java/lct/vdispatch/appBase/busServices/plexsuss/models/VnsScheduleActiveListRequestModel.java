/*
 * Request for the active schedule list; adds no fields to RequestModel.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class VnsScheduleActiveListRequestModel extends RequestModel
{

}
