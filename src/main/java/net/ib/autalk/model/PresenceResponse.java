/*
 * Online and offline friend lists from a presence reply. Each getter stamps its Friends with a
 * page before returning them, 0 for online and 1 for offline, so rows from both lists can be told
 * apart by page.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * 친구 온오프라인 상태
 */
public class PresenceResponse extends BaseResponse {

    @SerializedName(value = "Online")
    private List<Friend> onlineFriends;
    @SerializedName(value = "Offline")
    private List<Friend> offlineFriends;

    /**
     * Iterating a null list throws NullPointerException, so the Online key must be present; the
     * same holds for Offline below.
     */
    public List<Friend> getOnlineFriends() {
        // 아래 객체를 구분하기 위해
        for (Friend friend : onlineFriends) {
            friend.setPage(0);
        }

        return onlineFriends;
    }

    public List<Friend> getOfflineFriends() {
        for (Friend friend : offlineFriends) {
            friend.setPage(1);
        }

        return offlineFriends;
    }
}
