/*
 * Room reply with id, title, thumbnail and domain as public strings set by Gson, plus the
 * inherited status fields.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;

/**
 * 방 정보 응답
 */
public class RoomInfo extends BaseResponse {

    @SerializedName(value = "RoomID")
    public String roomId;
    @SerializedName(value = "Title")
    public String title;
    @SerializedName(value = "Thumbnail")
    public String thumbnail;
    @SerializedName(value = "Domain")
    public String domain;
}
