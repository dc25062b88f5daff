/*
 * Response to the go request; adds nothing to ResponseModel.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class VnsScheduleGoResponseModel extends ResponseModel
{
}
