/*
 * Lists the integer trip status codes 0 through 13 carried in TripResponse.status and groups them
 * with two classifiers. The codes are plain ints rather than an enum, so any int from the server
 * passes through, and values outside this range simply match no case.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

/**
 * Trip status codes.
 */
public class TripStatus
{
    /**
     * Value a primitive status field keeps when the JSON omits the key.
     */
    public static final int Unknown = 0;
    /**
     * 调度前（排程）
     */
    public static final int Scheduling = 1;
    /**
     * 调度中
     */
    public static final int Dispatching = 2;
    /**
     * 已派车 （搜索司机中）
     */
    public static final int Assigning = 3;
    /**
     * 已受理(司机已接单)
     */
    public static final int Assigned = 4;
    /**
     * 已到达乘客位置
     */
    public static final int At_Passenger_location = 5;
    /**
     * 未找到乘客
     */
    public static final int Not_Found_Passenger = 6;
    /**
     * 已接单（接乘客中）
     */
    public static final int Pickup_Passenger = 7;
    /**
     * 司机报结束  (Driver Drop Off)
     */
    public static final int Completed_By_Driver = 8;
    /**
     * 乘客报结束 (Customer Drop Off)
     */
    public static final int Completed_By_Passenger = 9;
    /**
     * 最终结束（可评价）(Trip completed)
     */
    public static final int Completed = 10;
    /**
     * 客服取消
     */
    public static final int Cancelled_By_System = 11;
    /**
     * 乘客取消
     */
    public static final int Cancelled_By_Passenger = 12;
    /**
     * 停止派单 (调度失败)
     */
    public static final int Dispatch_Stopped = 13;

    /**
     * Returns true for codes 4 through 10, from driver acceptance to final completion; codes 1 to
     * 3, both cancellations and Dispatch_Stopped give false, so for example 3 is false and 7 is
     * true.
     */
    public static boolean isAssigned(final int status)
    {
        switch (status)
        {
            case Assigned:
            case At_Passenger_location:
            case Not_Found_Passenger:
            case Pickup_Passenger:
            case Completed_By_Driver:
            case Completed_By_Passenger:
            case Completed:
                return true;
        }
        return false;
    }

    /**
     * Only codes 11 and 12 count; Dispatch_Stopped (13) is not treated as cancelled here.
     */
    public static boolean isCancelled(final int status)
    {
        switch (status)
        {
            case Cancelled_By_Passenger:
            case Cancelled_By_System:
                return true;
        }
        return false;
    }

}
