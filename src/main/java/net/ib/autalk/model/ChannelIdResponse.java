/*
 * Reply carrying one channel id under CH_ID, kept as a string as in the sample JSON.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;

/**
 * 채널 아이디 응답
 */
public class ChannelIdResponse extends BaseResponse {
    /**
        {
        "Success":true,
        "CH_ID":"820160601326695110"
        }
     */
    @SerializedName("CH_ID")
    private String channelId;

    public String getChannelId() {
        return channelId;
    }
}
