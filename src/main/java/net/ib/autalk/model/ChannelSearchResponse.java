/*
 * One page of channel search results, with the maximum page number kept as a string for callers to
 * parse.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * 검색 reponse 정보
 */
public class ChannelSearchResponse extends BaseResponse {
    /**
     * 채널 리스트
     */
    @SerializedName("Results")
    private List<Channel> results;
    @SerializedName("MaxPage")
    private String maxPage;

    /**
     * Each call stamps every channel with page 0 and returns the same list; a null results list
     * throws NullPointerException.
     */
    public List<Channel> getResults() {
        // 아래 객체를 구분하기 위해
        for (Channel channel : results) {
            channel.setPage(0);
        }

        return results;
    }

    /**
     * 최대 페이지
     */
    public String getMaxPage() {
        return maxPage;
    }
}
