/*
 * Builds a feedback submission from free text plus snapshots of the trip and the driver, nested as
 * JSON objects under trip and driver. The two nested classes are plain holders, so callers copy
 * values into them by hand before Gson serializes the request.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class FeedbackCreateRequestModel extends RequestModel {

    @SerializedName("trip")
    public TripDetails trip;

    @SerializedName("driver")
    public DriverDetails driver;

    @SerializedName("text")
    public String text;

    /**
     * Static, so Gson can create it without an outer instance; cp_name and cp_baseLic map to
     * company_name and company_baseLic.
     */
    public static class DriverDetails {
        @SerializedName("id")
        public String id;

        @SerializedName("local_id")
        public String local_id;

        @SerializedName("name")
        public String name;

        @SerializedName("phone")
        public String phone;

        @SerializedName("plate")
        public String plate;

        @SerializedName("cp_name")
        public String company_name;

        @SerializedName("cp_baseLic")
        public String company_baseLic;
    }

    public static class TripDetails {
        @SerializedName("id")
        public String id;

        @SerializedName("call_no")
        public Long call_no;

        @SerializedName("status")
        public Integer status;

        @SerializedName("from")
        public String from;

        @SerializedName("to")
        public String to;

        @SerializedName("comments")
        public String comments;

        /**
         * These Joda DateTime values depend on whatever adapters the Gson instance has for that
         * type.
         */
        @SerializedName("created_at")
        public DateTime created_at;

        @SerializedName("departure_at")
        public DateTime departure_at;

        @SerializedName("rate")
        public Double rate;

        @SerializedName("paid")
        public Double paid;

        @SerializedName("price")
        public Double price;

        @SerializedName("estimate_price")
        public Double estimate_price;

    }
}
