/*
 * Reply carrying only the Friends list; a missing key leaves getFriends returning null.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * 친구 리스트 응답
 */
public class FriendsResponse extends BaseResponse {

    @SerializedName("Friends")
    private List<Friend> friends;

    public List<Friend> getFriends() {
        return friends;
    }
}
