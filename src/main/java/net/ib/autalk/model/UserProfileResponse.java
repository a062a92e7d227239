/*
 * Another user's profile as parsed from a reply: public string fields set by Gson, the Relation
 * code, and Mutual friends as Friend objects. Those Friends get no page or section here.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * 사용자 프로파일 응답
 */
public class UserProfileResponse extends BaseResponse {

    @SerializedName(value = "Name")
    public String name;
    @SerializedName(value = "AccountID")
    public String accountId;
    @SerializedName(value = "Photo")
    public String photo;
    @SerializedName(value = "Birth")
    public String birth;
    @SerializedName(value = "Location")
    public String location;
    @SerializedName(value = "About")
    public String about;
    @SerializedName(value = "Relation")
    public String relation;
    @SerializedName(value = "Mutual")
    public List<Friend> mutualFriends;
}
