/*
 * Reply with a text message and a URL, both public fields filled by Gson from Msg and URL.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;

public class MessageResponse extends BaseResponse {

    @SerializedName("Msg")
    public String message;
    @SerializedName("URL")
    public String url;

}
