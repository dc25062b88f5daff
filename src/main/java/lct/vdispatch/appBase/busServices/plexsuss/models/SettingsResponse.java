/*
 * Holds the server's configuration for the app: number and currency formatting, card and cash
 * payment switches and percentages, polling intervals, vehicle types, image base URLs, login
 * options and feature flags. It arrives inside the app start and app update responses.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SettingsResponse {

    /**
     * The primitive boolean flags read as false when their keys are missing. The boxed Boolean,
     * Integer and Double fields stay null instead, so readers must null-check those.
     */
    @SerializedName("is_all")
    public boolean is_all;

    @SerializedName("stripe_publishable_key")
    public String stripe_publishable_key;

    @SerializedName("number_thousands_separator")
    public String number_thousands_separator;

    @SerializedName("number_fraction_separator")
    public String number_fraction_separator;

    @SerializedName("currency_min_fraction_digits")
    public Integer currency_min_fraction_digits;

    @SerializedName("currency_max_fraction_digits")
    public Integer currency_max_fraction_digits;

    @SerializedName("currency_code")
    public String currency_code;

    @SerializedName("currency_symbol")
    public String currency_symbol;

    /**
     * cc_auth_percent is primitive and reads 0.0 when absent, while cc_fee_percent below is boxed
     * and can be null.
     */
    @SerializedName("cc_auth_percent")
    public double cc_auth_percent;

    @SerializedName("cc_disabled")
    public boolean cc_disabled;

    @SerializedName("cc_zip_enabled")
    public boolean cc_zip_enabled;

    @SerializedName("cc_zip_allow_empty")
    public boolean cc_zip_allow_empty;

    @SerializedName("cash_disabled")
    public boolean cash_disabled;

    @SerializedName("cc_fee_percent")
    public Double cc_fee_percent;

    /**
     * The three timer fields are boxed Integers in milliseconds, as their names state, and are
     * null when the server omits them.
     */
    @SerializedName("track_trip_timer_millis")
    public Integer track_trip_timer_millis;

    @SerializedName("track_trip_timeout_millis")
    public Integer track_trip_timeout_millis;

    @SerializedName("app_update_timer_millis")
    public Integer app_update_timer_millis;

    @SerializedName("region_code_by_ip")
    public String region_code_by_ip;

    @SerializedName("miles_per_hour")
    public Double miles_per_hour;

    /**
     * Null when absent; otherwise Gson fills it as an ArrayList of VehicleTypeResponse.
     */
    @SerializedName("vehicle_types")
    public ArrayList<VehicleTypeResponse> vehicle_types;

    @SerializedName("psg_avatar_base_url")
    public String psg_avatar_base_url;

    @SerializedName("drv_avatar_base_url")
    public String drv_avatar_base_url;

    @SerializedName("vehicle_thumbnail_base_url")
    public String vehicle_thumbnail_base_url;

    @SerializedName("phone_mask_disabled")
    public boolean phone_mask_disabled;

    @SerializedName("can_login_by_facebook")
    public boolean can_login_by_facebook;

    @SerializedName("can_login_by_google")
    public boolean can_login_by_google;

    @SerializedName("google_login_server_client_id")
    public String google_login_server_client_id;

    /**
     * JSON key sp_phone fills support_phone.
     */
    @SerializedName("sp_phone")
    public String support_phone;

    @SerializedName("sms_origin")
    public String sms_origin;

    @SerializedName("book_later_disabled")
    public Boolean book_later_disabled;

    /**
     * A String here, not a Boolean like the flags that follow.
     */
    @SerializedName("device_push_token_expired")
    public String device_push_token_expired;

    @SerializedName("is_dropoff_address_required")
    public Boolean is_dropoff_address_required;

    @SerializedName("is_passengers_editor_enabled")
    public Boolean is_passengers_editor_enabled;

    @SerializedName("is_luggages_editor_enabled")
    public Boolean is_luggages_editor_enabled;

    @SerializedName("is_phone_masking_enabled")
    public Boolean is_phone_masking_enabled;
}
