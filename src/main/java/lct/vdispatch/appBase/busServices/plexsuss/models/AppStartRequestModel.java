/*
 * Carries no fields beyond the shared device data that RequestModel.init fills in.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class AppStartRequestModel extends RequestModel {
}
