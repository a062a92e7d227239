/*
 * Keeps the local content provider in step with the server for three data sets: nearby and recent
 * channels, invited and joined channels, and the friend list. Each sync method builds a POST form
 * from stored credentials and the device language, queues a GsonRequest through VolleyManager and
 * returns at once. The listener then replaces that data set's rows and reports through the
 * optional SyncCallback. A busy flag per method on the shared singleton drops calls made while the
 * same request is in flight, and each outcome of the request clears it. An error code in the 1xx
 * group posts a logout event instead of calling back.
 */
package net.ib.autalk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.Channel;
import net.ib.autalk.model.ChannelHistoryResponse;
import net.ib.autalk.model.ChannelListResponse;
import net.ib.autalk.model.Friend;
import net.ib.autalk.model.FriendRequestsResponse;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.provider.contract.FriendContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state apart from the three busy flags, so sharing one instance is what lets a flag
 * block duplicate requests.
 */
public class SyncManager {
    static final String TAG = SyncManager.class.getSimpleName();
    /**
     * Created lazily by getInstance on first use, then returned on every later call.
     */
    private static SyncManager instance = null;
    private SyncManager() {
    }
    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Endpoint for invited and joined channels, used by syncChannels; all three URLs are formatted
     * once, when the class loads.
     */
    static final String CHANNEL_LIST_URL = String.format("%s/chList.php", "https://api.chat-service.example/API");
    /**
     * Endpoint for nearby and history channels, used by syncLocalChannels.
     */
    static final String LOCAL_CHANNEL_URL = String.format("%s/chLocal.php", "https://api.chat-service.example/API");
    /**
     * Endpoint for the friend list, used by syncBuddies.
     */
    static final String BUDDY_LIST_URL = String.format("%s/buddyList.php", "https://api.chat-service.example/API");

    // 주변채널 sync 처리중 여부 체크 플래그
    boolean isSyncingLocalChannels = false;
    // 현재 채널 sync 처리중 여부 체크 플래그
    boolean isSyncingChannels = false;
    // 친구 목록 sync 처리중 여부 체크 플래그
    boolean isSyncingBuddies = false;

    // 주변 채널 업데이트
    public void syncLocalChannels(Context context, Location location, SyncCallback callback) {
        // While a local-channel request is pending, further calls return immediately and their
        // callbacks are never invoked. Each sync method has its own flag, so different data sets
        // can sync at the same time.
        if (!isSyncingLocalChannels) {
            // Set before the request is built, so any call that arrives before a listener clears
            // it is dropped.
            isSyncingLocalChannels = true;

            Map<String, String> params = new HashMap<>();
            // Every request in this class starts with the same four fields, ID, PW, Auth and
            // Language; only this one adds a coordinate.
            params.put("ID", PrefUtils.getPref(context, "pref_id"));
            params.put("PW", PrefUtils.getPref(context, "pref_pw"));
            params.put("Auth", PrefUtils.getPref(context, "pref_auth_key"));
            // Language is the ISO code of the current configuration locale, for example "ko" or
            // "en".
            params.put("Language", context.getResources().getConfiguration().locale.getLanguage());
            // location must be non-null. The coordinate is latitude then longitude joined by a
            // comma, so 37.56 and 126.97 become "37.56,126.97".
            params.put("Coordinate", location.getLatitude() + "," + location.getLongitude());

            // The Response.Listener handler gets the parsed ChannelHistoryResponse and the Response.ErrorListener handler gets request
            // failures; both end by clearing the flag.
            GsonRequest<ChannelHistoryResponse> req = new GsonRequest<>(
                    Request.Method.POST,
                    LOCAL_CHANNEL_URL,
                    ChannelHistoryResponse.class, null,
                    new Response.Listener<ChannelHistoryResponse>() {
                        @Override
                        public void onResponse(ChannelHistoryResponse response) {
                            // The whole handler sits in a try, so a provider or response failure
                            // still reports false and clears the flag.
                            try {
                                // On success, the stored local and history channels, all kept with
                                // type 0, are deleted and rebuilt from the response, so earlier
                                // rows of this type do not linger.
                                if (response.isSuccess()) { // 정상적 응답
                                    // 기존 local, history 데이터 삭제하기
                                    context.getContentResolver().delete(ChannelContract.CONTENT_URI, "type=?", new String[]{ String.valueOf(0) });
                                    // DB 인서트
                                    ArrayList<ContentValues> contentValueses = new ArrayList();
                                    // Current channels go into section 0 and history channels into
                                    // section 1. Both get type 0, which matches the delete filter
                                    // above, so the next sync removes them; toContentValues
                                    // receives the same type value.
                                    for (Channel local : response.getCurrentChannels()) {
                                        local.setSection(0);
                                        local.setType(0);
                                        contentValueses.add(local.toContentValues(0));
                                    }
                                    for (Channel history : response.getHistoryChannels()) {
                                        history.setSection(1);
                                        history.setType(0);
                                        contentValueses.add(history.toContentValues(0));
                                    }

                                    // bulkInsert takes an array. An empty response still passes an
                                    // empty array, after the old rows have already been deleted.
                                    ContentValues[] compactCVS = contentValueses.toArray(new ContentValues[contentValueses.size()]);
                                    // The provider's insert count becomes the success message; for
                                    // example, three current plus two history channels give "5"
                                    // when all rows are accepted.
                                    int bulkInserted = context.getContentResolver().bulkInsert(ChannelContract.CONTENT_URI, compactCVS);
                                    Logger.error(TAG, "syncLocalChannel bulkInsert = " + bulkInserted + " contentValueses size = " + compactCVS.length); // DEBUG
                                    if (null != callback) callback.onResult(true, String.valueOf(bulkInserted));
                                    // Cleared after the callback, so a callback that calls
                                    // syncLocalChannels again still sees the flag set and is
                                    // ignored.
                                    isSyncingLocalChannels = false;

                                } else { // 에러 발생
                                    response.logRegisterFailure();
                                    // A 1xx error code posts a logout event only when an auth key
                                    // is stored; with no key, nothing beyond the logging happens.
                                    // This branch never calls the callback, so callers get no
                                    // result for it.
                                    if (response.isErrorCode1xx()) {
                                        if (!TextUtils.isEmpty(PrefUtils.getPref(context, "pref_auth_key"))) {
                                            AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_LOGOUT), true);
                                        }
                                    } else {
                                        // Other server errors pass the server's message to the
                                        // callback.
                                        if (null != callback) {
                                            callback.onResult(false, response.getErrorMessage());
                                        }
                                    }
                                    // Reached for every unsuccessful response, whichever branch
                                    // ran above.
                                    isSyncingLocalChannels = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (null != callback) {
                                    // The exception message, which may be null, goes to the
                                    // callback as a failure.
                                    callback.onResult(false, ex.getMessage());
                                }
                                isSyncingLocalChannels = false;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley calls this for transport and HTTP status failures; the
                            // VolleyError message can be null.
                            Logger.logException(error);
                            if (null != callback) {
                                callback.onResult(false, error.getMessage());
                            }
                            isSyncingLocalChannels = false;
                        }
                    });
            // Form fields must be attached before the request is queued.
            req.setParams(params);
            // Queued asynchronously: the method returns before any listener runs, and the flag
            // stays set until one does.
            VolleyManager.addToRequestQueue(context, req);
        }
    }

    // 친구 목록 업데이트
    public void syncBuddies(Context context, SyncCallback callback) {
        // Guarded like syncLocalChannels, but by its own flag; overlapping calls are dropped
        // without a callback.
        if (!isSyncingBuddies) {
            isSyncingBuddies = true;

            // Same credential and language fields as the channel syncs, without a coordinate.
            Map<String, String> params = new HashMap<>();
            params.put("ID", PrefUtils.getPref(context, "pref_id"));
            params.put("PW", PrefUtils.getPref(context, "pref_pw"));
            params.put("Auth", PrefUtils.getPref(context, "pref_auth_key"));
            params.put("Language", context.getResources().getConfiguration().locale.getLanguage());

            GsonRequest<FriendRequestsResponse> req = new GsonRequest<>(
                    Request.Method.POST,
                    BUDDY_LIST_URL,
                    FriendRequestsResponse.class, null,
                    new Response.Listener<FriendRequestsResponse>() {
                        @Override
                        public void onResponse(FriendRequestsResponse response) {
                            try {
                                // On success, every friend row is deleted (no selection) and the
                                // table is rebuilt from the three lists in the response.
                                if (response.isSuccess()) {
                                    // 기존 데이터 삭제
                                    context.getContentResolver().delete(FriendContract.CONTENT_URI, null, null);
                                    // DB 삽입
                                    ArrayList<ContentValues> contentValueses = new ArrayList<>();
                                    // Relation marks the list each entry came from: 0 for new
                                    // friends, 1 for requests, 2 for established friends. Example:
                                    // 1 new friend, 2 requests and 4 friends insert 7 rows and
                                    // report "7" if all are accepted.
                                    for (Friend newbie : response.getNewFriends()) {
                                        newbie.setRelation(0);
                                        contentValueses.add(newbie.toContentValues());
                                    }
                                    for (Friend requester : response.getRequests()) {
                                        requester.setRelation(1);
                                        contentValueses.add(requester.toContentValues());
                                    }
                                    for (Friend friend : response.getFriends()) {
                                        friend.setRelation(2);
                                        contentValueses.add(friend.toContentValues());
                                    }

                                    // Array order follows the three loops: new friends, then
                                    // requests, then friends.
                                    ContentValues[] compactCVS = contentValueses.toArray(new ContentValues[contentValueses.size()]);
                                    int bulkInserted = context.getContentResolver().bulkInsert(FriendContract.CONTENT_URI, compactCVS);
                                    Logger.error(TAG, "syncFriends bulkInsert = " + bulkInserted + " contentValueses size = " + compactCVS.length); // DEBUG
                                    if (null != callback) {
                                        callback.onResult(true, String.valueOf(bulkInserted));
                                    }
                                    // Cleared after the callback, as in syncLocalChannels.
                                    isSyncingBuddies = false;
                                } else {
                                    response.logRegisterFailure();
                                    // Same handling as the channel syncs: a 1xx code posts a
                                    // logout only when an auth key is stored, and it skips the
                                    // callback.
                                    if (response.isErrorCode1xx()) {
                                        if (!TextUtils.isEmpty(PrefUtils.getPref(context, "pref_auth_key"))) {
                                            AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_LOGOUT), true);
                                        }
                                    } else {
                                        if (null != callback) {
                                            callback.onResult(false, response.getErrorMessage());
                                        }
                                    }
                                    isSyncingBuddies = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (null != callback) {
                                    callback.onResult(false, ex.getMessage());
                                }
                                isSyncingBuddies = false;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Transport or HTTP failure; the callback gets the VolleyError
                            // message, which may be null.
                            Logger.logException(error);
                            if (null != callback) {
                                callback.onResult(false, error.getMessage());
                            }
                            isSyncingBuddies = false;
                        }
                    });
            req.setParams(params);
            VolleyManager.addToRequestQueue(context, req);
        }
    }

    // 현재 채널 업데이트
    public void syncChannels(Context context, SyncCallback callback) {
        // Has its own flag, independent of the local-channel flag, even though both methods write
        // to the channel table.
        if (!isSyncingChannels) {
            isSyncingChannels = true;

            Map<String, String> params = new HashMap<>();
            params.put("ID", PrefUtils.getPref(context, "pref_id"));
            params.put("PW", PrefUtils.getPref(context, "pref_pw"));
            params.put("Auth", PrefUtils.getPref(context, "pref_auth_key"));
            params.put("Language", context.getResources().getConfiguration().locale.getLanguage());

            GsonRequest<ChannelListResponse> req = new GsonRequest<>(
                    Request.Method.POST,
                    CHANNEL_LIST_URL,
                    ChannelListResponse.class, null,
                    new Response.Listener<ChannelListResponse>() {
                        @Override
                        public void onResponse(ChannelListResponse response) {
                            try {
                                // Deletes only type 1 rows, so the type 0 rows written by
                                // syncLocalChannels stay untouched, just as that method leaves
                                // these rows alone.
                                if (response.isSuccess()) {
                                    // 기존 데이터 삭제하기
                                    context.getContentResolver().delete(ChannelContract.CONTENT_URI, "type=?", new String[]{ String.valueOf(1) });
                                    // DB 인서트
                                    ArrayList<ContentValues> contentValueses = new ArrayList();
                                    // Invited channels take section 0 and joined channels section
                                    // 1, both with type 1; here the fields are assigned directly
                                    // instead of through setters.
                                    for (Channel invited : response.getInvitedChannels()) {
                                        invited.section = 0;
                                        invited.type = 1;
                                        contentValueses.add(invited.toContentValues(1));
                                    }
                                    for (Channel joined : response.getJoinedChannels()) {
                                        joined.section = 1;
                                        joined.type = 1;
                                        contentValueses.add(joined.toContentValues(1));
                                    }

                                    ContentValues[] compactCVS = contentValueses.toArray(new ContentValues[contentValueses.size()]);
                                    // The insert count is reported as the message; for example, 2
                                    // invited plus 6 joined give "8" when all rows go in.
                                    int bulkInserted = context.getContentResolver().bulkInsert(ChannelContract.CONTENT_URI, compactCVS);
                                    Logger.error(TAG, "syncChannel bulkInsert = " + bulkInserted + " contentValueses size = " + compactCVS.length); // DEBUG
                                    if (null != callback) callback.onResult(true, String.valueOf(bulkInserted));
                                    isSyncingChannels = false;
                                } else {
                                    response.logRegisterFailure();
                                    // As in the other syncs, a 1xx code posts a logout when an
                                    // auth key is stored and leaves the callback uncalled; other
                                    // errors forward the server's message.
                                    if (response.isErrorCode1xx()) {
                                        if (!TextUtils.isEmpty(PrefUtils.getPref(context, "pref_auth_key"))) {
                                            AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_LOGOUT), true);
                                        }
                                    } else {
                                        if (null != callback) {
                                            callback.onResult(false, response.getErrorMessage());
                                        }
                                    }
                                    isSyncingChannels = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (null != callback) {
                                    callback.onResult(false, ex.getMessage());
                                }
                                isSyncingChannels = false;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failure reported by Volley; clearing the flag lets the next call
                            // retry.
                            Logger.logException(error);
                            if (null != callback) {
                                callback.onResult(false, error.getMessage());
                            }
                            isSyncingChannels = false;
                        }
                    });
            req.setParams(params);
            VolleyManager.addToRequestQueue(context, req);
        }
    }
}
