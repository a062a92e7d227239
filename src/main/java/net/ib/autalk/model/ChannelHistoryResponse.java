/*
 * Reply with current and past channel lists from CurrentCH and HistoryCH; unlike
 * ChannelSearchResponse, the getters return the lists untouched, without setting any page.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class ChannelHistoryResponse extends BaseResponse {

    @SerializedName("CurrentCH")
    private List<Channel> currentChannels;
    @SerializedName("HistoryCH")
    private List<Channel> historyChannels;

    public List<Channel> getCurrentChannels() {
        return currentChannels;
    }

    public List<Channel> getHistoryChannels() {
        return historyChannels;
    }
}
