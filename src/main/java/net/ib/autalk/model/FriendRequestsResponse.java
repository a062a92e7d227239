/*
 * Friend list reply split into three Gson lists: New, Request and Friends. The getters return the
 * parsed lists as is, so a key missing from the JSON yields null.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * 친구 리스트 응답
 */
public class FriendRequestsResponse extends BaseResponse {

    @SerializedName("New")
    private List<Friend> newFriends;
    @SerializedName("Request")
    private List<Friend> requests;
    @SerializedName("Friends")
    private List<Friend> friends;


    public List<Friend> getNewFriends() {
        return newFriends;
    }

    public List<Friend> getRequests() {
        return requests;
    }

    public List<Friend> getFriends() {
        return friends;
    }
}
