package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;

/**
 * 썸네일 응답
 */
public class ThumbnailResponse extends BaseResponse {
    /*
    {
        "Thumbnail":"20160115210049486.jpg"
    }
     */
    @SerializedName(value = "Thumbnail")
    public String thumbnail;
}
