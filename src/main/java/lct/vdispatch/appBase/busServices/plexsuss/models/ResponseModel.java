/*
 * Base of every response model here: a primitive status code that reads 0 when absent, a message,
 * a developer message and the server's time.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class ResponseModel {
    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    @SerializedName("development_message")
    public String development_message;

    @SerializedName("server_time")
    public DateTime server_time;
}
