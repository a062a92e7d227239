/*
 * Channel detail reply: type, subject, photo, description, owner name, a joined flag and a list of
 * Friend objects, all public fields set by Gson.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * 채널 상세 응답
 */
public class ChannelDetail extends BaseResponse {

    @SerializedName(value = "chType")
    public String channelType;
    @SerializedName(value = "Subject")
    public String subject;
    @SerializedName(value = "Photo")
    public String photo;
    @SerializedName(value = "Description")
    public String description;
    @SerializedName(value = "OwnerName")
    public String ownerName;
    /**
     * isJoined arrives as a string; nothing here converts it to a boolean.
     */
    @SerializedName(value = "isJoined")
    public String joined;
    @SerializedName(value = "Friends")
    public List<Friend> friends;
}
