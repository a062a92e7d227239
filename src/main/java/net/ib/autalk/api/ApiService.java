/*
 * Sends three kinds of authenticated POST requests to the chat API and sends the parsed replies to
 * a ResponseCallback. Each method reads the stored ID, password and auth key from preferences and
 * adds the fields that request needs. It wraps them in a GsonRequest that turns the JSON reply
 * into a typed model, then puts it on the shared Volley queue and returns at once. Results arrive
 * later through listeners, on the main thread under Volley's default delivery. A reply whose
 * success flag is false, or any exception while handling it, leads to onFailure. A network or
 * parse error leads to onError. The callback may be null.
 */
package net.ib.autalk.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.ib.autalk.model.ChannelListResponse;
import net.ib.autalk.model.PresenceResponse;
import net.ib.autalk.model.RoomInfo;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.log.Logger;

/**
 * Rest API.
 */
public class ApiService {

    /**
     * TAG.
     */
    public static final String TAG = ApiService.class.getSimpleName();

    /**
     * 채널 Member 목록을 요청한다
     */
    public static void fetchChannelMembers(final Context context, String chId, final ResponseCallback callback) {
        final String url = String.format("%s/chMembers.php", "https://chat-api.example/API");

        // Request Params
        Map<String, String> params = new HashMap<String, String>();
        // Credentials are read from preferences on every call, so a newly stored login applies to
        // the next request without any reset.
        params.put("ID", PrefUtils.getPref(context, "pref_id"));
        params.put("PW", PrefUtils.getPref(context, "pref_pw"));
        params.put("Auth", PrefUtils.getPref(context, "pref_auth_key"));
        params.put("CH_ID", chId);
        // A class and a null type are passed, so GsonRequest parses through its Class branch into
        // PresenceResponse.
        GsonRequest gsonRequest = new GsonRequest<PresenceResponse>(Request.Method.POST, url, PresenceResponse.class, null,
                new Response.Listener<PresenceResponse>() {
                    @Override
                    public void onResponse(PresenceResponse response) {
                        try {
                            // The HTTP call itself succeeded here. The model's own success flag
                            // decides between the success and the server-reported failure paths.
                            if (response.isSuccess()) {
                                // The parsed model is serialized back to JSON only to feed the
                                // debug log line.
                                String json = new com.google.gson.Gson().toJson(response).toString();
                                Logger.debug("chMembers success [", json, "]");
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            } else {
                                // On a server-reported failure the code logs it, shows the
                                // server's error message as a toast and reports onFailure, which
                                // callers can tell apart from onError.
                                response.logRegisterFailure();
                                AppUtils.showToast(context, response.getErrorMessage());
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception thrown inside the handler is caught here, including
                            // one thrown from callback.onSuccess. A callback can therefore see
                            // onSuccess and then onFailure for one reply.
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This path covers transport errors and the ParseError that GsonRequest
                        // returns for bad JSON or charset. Callers get onError rather than
                        // onFailure.
                        Logger.logException(error);
                        AppUtils.showExceptionToast(context, error);
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                });

        // The params must be set before the request is queued, because Volley reads them through
        // getParams when it builds the body on its network thread.
        gsonRequest.setParams(params);

        // The request gets the default tag when it has none, and is added to the single shared
        // queue.
        VolleyManager.addToRequestQueue(context, gsonRequest);
    }

    /**
     * 채널 목록을 요청한다
     */
    public static void fetchChannels(final Context context, final ResponseCallback callback) {
        // Resolves to ".../API/chList.php" on the same base as the other calls.
        final String url = String.format("%s/chList.php", "https://chat-api.example/API");

        Map<String, String> params = new HashMap<String, String>();
        params.put("ID", PrefUtils.getPref(context, "pref_id"));
        params.put("PW", PrefUtils.getPref(context, "pref_pw"));
        params.put("Auth", PrefUtils.getPref(context, "pref_auth_key"));
        // The device locale's language code, for example "ko" or "en", is sent so the reply can be
        // given in that language.
        params.put("Language", context.getResources().getConfiguration().locale.getLanguage());

        // Same flow as fetchChannelMembers, but the reply is parsed into ChannelListResponse.
        GsonRequest gsonRequest = new GsonRequest<ChannelListResponse>(Request.Method.POST, url, ChannelListResponse.class, null,
                new Response.Listener<ChannelListResponse>() {
                    @Override
                    public void onResponse(ChannelListResponse response) {
                        try {
                            // The reply's success flag is checked before the callback gets it; a
                            // false flag goes to the toast and onFailure branch below.
                            if (response.isSuccess()) {
                                String json = new com.google.gson.Gson().toJson(response).toString();
                                Logger.debug("reqChannels success [", json, "]");
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            } else {
                                response.logRegisterFailure();
                                AppUtils.showToast(context, response.getErrorMessage());
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logException(error);
                        AppUtils.showExceptionToast(context, error);
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                });

        gsonRequest.setParams(params);

        VolleyManager.addToRequestQueue(context, gsonRequest);
    }

    /**
     * 방 정보를 요청한다
     */
    public static void requestRoom(final Context context, String chId, final ResponseCallback<RoomInfo> callback) {
        // Resolves to ".../API/reqRoom.php".
        final String url = String.format("%s/reqRoom.php", "https://chat-api.example/API");

        // The language is read once from the current locale and sent as the Language field, as in
        // fetchChannels.
        String language = context.getResources().getConfiguration().locale.getLanguage();

        // Request Params
        Map<String, String> params = new HashMap<String, String>();
        params.put("ID", PrefUtils.getPref(context, "pref_id"));
        params.put("PW", PrefUtils.getPref(context, "pref_pw"));
        params.put("Auth", PrefUtils.getPref(context, "pref_auth_key"));
        params.put("Language", language);
        // The channel id is sent under the "RoomID" field name.
        params.put("RoomID", chId);

        // The callback here is typed to RoomInfo, so onSuccess gets the parsed room model
        // directly.
        GsonRequest gsonRequest = new GsonRequest<RoomInfo>(Request.Method.POST, url, RoomInfo.class, null,
                new Response.Listener<RoomInfo>() {
                    @Override
                    public void onResponse(RoomInfo response) {
                        try {
                            if (response.isSuccess()) {
                                String json = new com.google.gson.Gson().toJson(response).toString();
                                Logger.debug("reqRoom success [", json, "]");
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            } else {
                                response.logRegisterFailure();
                                AppUtils.showToast(context, response.getErrorMessage());
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        } catch (Exception e) {
                            // Unlike the other two methods, an exception here is turned into
                            // onFailure without printing a stack trace.
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logException(error);
                        // Unlike the other methods, the toast shows the error's localized message
                        // rather than going through showExceptionToast.
                        AppUtils.showToast(context, error.getLocalizedMessage());
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                });

        gsonRequest.setParams(params);

        VolleyManager.addToRequestQueue(context, gsonRequest);
    }

}
