/*
 * Reply with two channel lists, invited and joined, parsed by Gson from InvitedCH and JoinedCH.
 * The getters return the parsed lists directly; a missing key gives null, not an empty list.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * 채널 리스트 응답
 */
public class ChannelListResponse extends BaseResponse {
    /*
    {
    "InvitedCH":[""]
    "JoinedCH":[""]
    }
     */
    @SerializedName("InvitedCH")
    private List<Channel> invitedChannels;
    @SerializedName("JoinedCH")
    private List<Channel> joinedChannels;

    /**
     * 초대받은 채널 리스트
     */
    public List<Channel> getInvitedChannels() {
        return invitedChannels;
    }

    /**
     * 참여한 채널 리스트
     */
    public List<Channel> getJoinedChannels() {
        return joinedChannels;
    }
}
