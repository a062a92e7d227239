/*
 * Current user's profile parsed from the server reply, alongside the BaseResponse status fields;
 * values stay as the strings sent.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * 서버에서 받은 내 정보
 */
public class MyProfile extends BaseResponse {

    @SerializedName(value = "Name")
    public String name;
    @SerializedName(value = "About")
    public String about;
    @SerializedName(value = "Photo")
    public String photo;
    @SerializedName(value = "Email")
    public String email;
    @SerializedName(value = "Phone")
    public String phone;
    @SerializedName(value = "Birth")
    public String birth;
    @SerializedName(value = "Gender")
    public String gender;
    /**
     * HideRecommend arrives as a string flag and is not converted here.
     */
    @SerializedName(value = "HideRecommend")
    public String hideRecommend;
    /**
     * Language is a list of strings; a missing key leaves it null rather than empty.
     */
    @SerializedName(value = "Language")
    public List<String> languages;
}
