/*
 * One page of Friend search results plus the page count as a string; unlike ChannelSearchResponse,
 * getResults leaves each Friend's page unchanged.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * 검색 reponse 정보
 */
public class FriendSearchResponse extends BaseResponse {
    /**
     * 친구 리스트
     */
    @SerializedName("Results")
    private List<Friend> results;
    @SerializedName("MaxPage")
    private String maxPage;

    public List<Friend> getResults() {
        return results;
    }

    /**
     * 최대 페이지
     */
    public String getMaxPage() {
        return maxPage;
    }

}
