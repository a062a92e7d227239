/*
 * Drives a push-to-talk screen for one channel. It fills the header from the arguments and the
 * channel provider, and posts a room request whose reply updates the online count, last-talk time
 * and session domain. Presses on the speak button become make_call and call_hangup events sent
 * through getCallbacks(). The host reports call progress back through setCallSession,
 * setupIncomingCall, clearCall, resetCall, endCallUi and the playError methods. sTouched,
 * sTouchStartTime and callSession are shared by the touch listener, the delayed tick runnable and
 * these callbacks, and callSession is only built in initViews, so they all depend on
 * onActivityCreated having run.
 */
package net.ib.autalk.ui.channel;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.normetix.api.SipCallSession;
import com.flurry.android.FlurryAgent;
import com.skyfishjy.library.RippleBackground;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.DomainStatusResponse;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.log.Logger;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.sound.SoundPlayer;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

public class TalkFragment extends ProgressFragment {
    final static String TAG = TalkFragment.class.getSimpleName();
    private com.normetix.d.i sipManager;
    TextView countView, timeView;
    private TextView titleView;
    RippleBackground rippleView;
    private SeekBar volumeBar;
    ImageView btnSpeak;
    private ImageView thumbView;
    private AudioManager audioManager;

    /**
     * Built once in initViews from the arguments. callState -1 marks an idle session, which the
     * down handler requires before it schedules tickRunnable; setupIncomingCall sets 2 for a
     * matching incoming call.
     */
    SipCallSession callSession;
    String peerId;
    /**
     * True from a single-pointer down until the matching up or cancel. tickRunnable reads it 400
     * ms after the press, and setupIncomingCall returns it to the host.
     */
    Boolean sTouched = false;
    /**
     * Press start in milliseconds, or -1 when no press is tracked; hangupCall derives the hangup
     * delay from it.
     */
    long sTouchStartTime = -1;
    Handler mHandler = new Handler();
    // Runs shortly after the press: starts the call if the button is still held, otherwise reports a too short press
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run()
        {
            synchronized (sTouched) {
                getCallbacks().onFragmentEvent(Event.tick_init, null);
                // The button was already released inside the 400 ms window. After a further 500 ms
                // the short-press toast is shown, tick_stop is sent, and an error is reported if
                // the session has already ended.
                if(sTouched == false){
                    rippleView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToastWithDuration(getAppContext(), R.string.short_time_message, Toast.LENGTH_SHORT);
                            getCallbacks().onFragmentEvent(Event.tick_stop, callSession);
                            if(callSession.isAfterEnded()){
                                onErrorTalking(peerId);
                            }
                        }
                    }, 500);
                }else if(callSession.isAfterEnded()){
                    // Still held after 400 ms and the session has ended, so a new call is placed;
                    // if the session has not ended, nothing is done.
                    makeCall();
                }
            }
        }
    };
    private boolean pendingStart = false;

    public static TalkFragment newInstance(Bundle args) {
        TalkFragment fragment = new TalkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs getView() to be non-null, so it runs from onActivityCreated after onCreateView has
     * inflated the layout. The arguments bundle is changed in place with the provider values.
     */
    private void initViews(Bundle arguments) {
        if (sipManager == null) {
            sipManager = new com.normetix.d.i(getAppContext());
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getAppContext().getSystemService(Context.AUDIO_SERVICE);
        }
        String sid = arguments.getString("extra_sip_id");
        // Ids starting with "F" skip the provider lookup and keep the arguments as passed; other
        // ids are looked up by cid in ChannelContract, and any failure there is only printed.
        if (!sid.startsWith("F")) {
            try {
                Cursor cursor = getActivity().getContentResolver().query(ChannelContract.CONTENT_URI, null, "cid=?", new String[]{sid}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            // The title is replaced only by a non-empty value. The description and
                            // thumb keys are removed first, so an empty provider value clears
                            // whatever the caller passed.
                            String title_ = cursor.getString(cursor.getColumnIndex("name"));
                            if (!TextUtils.isEmpty(title_)) {
                                arguments.remove("extra_title");
                                arguments.putString("extra_title", title_);
                            }
                            String desc_ = cursor.getString(cursor.getColumnIndex("description"));
                            arguments.remove("extra_desc");
                            if (!TextUtils.isEmpty(desc_)) {
                                arguments.putString("extra_desc", desc_);
                            }
                            String thumb_ = cursor.getString(cursor.getColumnIndex("thumb"));
                            arguments.remove("extra_thumb_url");
                            if (!TextUtils.isEmpty(thumb_)) {
                                arguments.putString("extra_thumb_url", thumb_);
                            }
                        }
                    }
                    Logger.error(TAG, "initViews bundle = " + arguments);
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String id = arguments.getString("extra_sip_id");
        String dom = PrefUtils.getString(getAppContext(), "pref_domain");
        String title = arguments.getString("extra_title");
        long last = arguments.getLong("extra_date");
        // getLong returns 0 when the key is absent, so the count shows "0" in that case.
        Long count = arguments.getLong("extra_count");
        String url = arguments.getString("extra_thumb_url");
        // Falls back to a fixed image when the url is null or empty. A url ending in "_Q.jpg" is
        // rewritten, so "a_Q.jpg" becomes "a_T.png".
        String thumb = TextUtils.isEmpty(url) ? "http://media.example/_Storage/Service/empty_T.png" : url;
        if (url != null && url.endsWith("_Q.jpg")) {
            thumb = thumb.replace("_Q.jpg", "_T.png");
        }
        // Runs before callSession exists. The reply is delivered on the main thread after
        // initViews returns, and it then overwrites callSession.domain, which was first set from
        // the stored preference.
        requestRoom(id);
        peerId = id;
        callSession = new SipCallSession();
        callSession.userId = id;
        callSession.name = title;
        callSession.domain = dom;
        callSession.startTime = last;
        callSession.thumbUrl = thumb;
        callSession.callInfoId = id;
        // -1 is the idle state; without it, the first press would never schedule tickRunnable.
        callSession.callState = -1;
        boolean isCalling = arguments.getBoolean("extra_is_calling", false);
        Logger.error(TAG, "EXTRA_IS_CALLING = " + isCalling);
        countView = (TextView) getView().findViewById(R.id.tv_count);
        titleView = (TextView) getView().findViewById(R.id.tv_title);
        timeView = (TextView) getView().findViewById(R.id.tv_time);
        countView.setText(String.valueOf(count));
        // extra_date is in seconds. 0 shows the "now" text; otherwise, for example, 1500000000
        // becomes 1500000000000 ms and is compared with the current time by getTimeAgo.
        if (last == 0L) {
            timeView.setText(R.string.now);
        } else {
            Date d = new Date();
            final long lastTime = Long.valueOf(last) * 1000l;
            timeView.setText(AppUtils.getTimeAgo(getAppContext(), d.getTime(), lastTime));
        }
        rippleView = (RippleBackground) getView().findViewById(R.id.ripple);
        volumeBar = (SeekBar) getView().findViewById(R.id.seekBar);
        btnSpeak = (ImageView) getView().findViewById(R.id.btn_speak);
        // The bar range comes from SoundPlayer's maximum volume. Only drags by the user write back
        // to SoundPlayer, so the programmatic setProgress here and in setVolume does not loop.
        int maxV = SoundPlayer.getInstance().getMaxVolume(getAppContext());
        int curV = SoundPlayer.getInstance().getVolume(getAppContext());
        volumeBar.setMax(maxV);
        volumeBar.setProgress(curV);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int vol, boolean fromTouch) {
                if (fromTouch == true) {
                    Logger.error(TAG, "onProgressChanged = " + vol + " fromUser = " + fromTouch);
                    SoundPlayer.getInstance().setVolume(getAppContext(), vol);
                }
            }
        });


        btnSpeak.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                // Events with more than one pointer are ignored, but every event is still consumed
                // because the listener returns true.
                if (event.getPointerCount() == 1) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Logger.error(TAG, "OnTouchListener event.getAction() = " + event.getAction());
                        synchronized (sTouched) {
                            // A press is started only when no press is active and the session is
                            // idle. Any pending tick is removed before a new one is posted, so at
                            // most one is queued.
                            if (sTouched == false) {
                                if (callSession != null) {
                                    if (callSession.callState == -1) {
                                        Logger.error(TAG, "OnTouchListener call action sTouched = " + String.valueOf(callSession));
                                        sTouchStartTime = System.currentTimeMillis();
                                        setSpeaking(false);
                                        mHandler.removeCallbacks(tickRunnable);
                                        mHandler.postDelayed(tickRunnable, 400L);
                                    }
                                }
                            }
                            // Set even when no tick was scheduled, so the following up event still
                            // reaches hangupCall.
                            sTouched = true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        Logger.error(TAG, "OnTouchListener event.getAction() = " + event.getAction());
                        synchronized (sTouched) {
                            // On release, only outgoing sessions are hung up here; incoming
                            // sessions are left for the host to end.
                            if (sTouched == true) {
                                if (callSession != null) {
                                    if (!callSession.isIncoming()) {
                                        Logger.error(TAG, "OnTouchListener CALL hangup #! !!!!");
                                        hangupCall();
                                    }
                                }
                            }
                            sTouched = false;
                        }
                    }
                }
                return true;
            }
        });

        // Posted through the button's queue, so the host is asked for the call status 20 ms after
        // initViews returns.
        btnSpeak.postDelayed(new Runnable() {

            @Override
            public void run() {
                Logger.error(TAG, "onCallbackAction check_call_status");
                getCallbacks().onFragmentEvent(Event.check_call_status, null);
            }
        }, 20);
        titleView.setText(title);
        thumbView = (ImageView) getView().findViewById(R.id.iv_thumb);
        if (!TextUtils.isEmpty(thumb)) {
            VolleyManager.getImageLoader(getAppContext()).get(thumb,
                    ImageLoader.getImageListener(thumbView, R.drawable.img_group, R.drawable.img_group));
        } else {
            thumbView.setImageResource(R.drawable.img_group);
        }
    }

    /**
     * Moves the bar only. fromTouch is false for this change, so SoundPlayer's volume is not
     * written.
     */
    public void setVolume(int v) {
        volumeBar.setProgress(v);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.error(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_talk_layout, container, false);
    }

    @Override
    public void onDestroy() {
        Logger.error(TAG, "onDestroy");
        try {
            // Sends call_hangup with the session so the host can end any live call. Exceptions are
            // logged so super.onDestroy still runs.
            getCallbacks().onFragmentEvent(Event.call_hangup, callSession);
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Uses btnSpeak, which initViews set during onActivityCreated; that runs before onResume.
        // The host is asked to check for a disconnected call 200 ms later.
        btnSpeak.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.error(TAG, "onCallbackAction check_disconneted_call_status");
                getCallbacks().onFragmentEvent(Event.check_disconneted_call_status, null);
            }
        }, 200l);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setCallSession(SipCallSession callInfo) {
        Logger.error(TAG, "setCallSession = " + callInfo);
        // Updates for any other callInfoId value are ignored, so one fragment only follows its own
        // channel's session.
        if (callSession.callInfoId.equals(callInfo.callInfoId)) {
            callSession.callId = callInfo.getCallId();
            callSession.incoming = callInfo.isIncoming();
            callSession.callState = callInfo.getCallState();
            setSpeaking(false);
        }
    }

    /**
     * Posted to the button's queue. In every case the button becomes unclickable and selected, and
     * the ripple starts. makeCall true also disables the button, and only the delayed runnables in
     * clearCall and resetCall enable it again.
     */
    public void setSpeaking(final boolean makeCall) {
        btnSpeak.post(new Runnable() {
            @Override
            public void run() {
                if (makeCall) {
                    btnSpeak.setEnabled(false);
                    Logger.error(TAG, "mBtnSpeak.setEnable false2");
                }
                btnSpeak.setClickable(false);
                btnSpeak.setSelected(true);
                rippleView.startRippleAnimation();
            }
        });
    }


    /**
     * POSTs the stored id, password and auth key with the room id and the device language. The
     * progress view stays up until either the success or the error listener dismisses it.
     */
    public void requestRoom(String roomId) {
        showProgress(getString(R.string.loading));

        final String url = String.format("%s/reqRoom.php", "https://api.example/API");
        Map<String, String> params = new HashMap<>();

        params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));
        params.put("RoomID", roomId);
        params.put("Language", getResources().getConfiguration().locale.getLanguage());

        GsonRequest<DomainStatusResponse> request = new GsonRequest<>(Request.Method.POST, url, DomainStatusResponse.class, null,
                new Response.Listener<DomainStatusResponse>() {
                    @Override
                    public void onResponse(DomainStatusResponse response) {
                        try {
                            if (response.isSuccess()) {
                                Logger.debug("getRequestRoom success [", new com.google.gson.Gson().toJson(response).toString(), "]");
                                // lastTalk is in seconds like extra_date and is multiplied by 1000
                                // before getTimeAgo. An exception while applying the reply is only
                                // printed; finally still dismisses the progress.
                                countView.setText(response.online);
                                Date d = new Date();
                                final long lastTime = Long.valueOf(response.lastTalk) * 1000l;
                                timeView.setText(AppUtils.getTimeAgo(getAppContext(), d.getTime(), lastTime));
                                callSession.domain = response.domain;
                            } else {
                                response.logRegisterFailure();
                                AppUtils.showToast(getAppContext(), response.getErrorMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            dismissProgress();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logException(error);
                AppUtils.showExceptionToast(getAppContext(), error);
                dismissProgress();
            }
        });
        request.setParams(params);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }


    /**
     * Plays the error sound for any user, but clears the call only when userId equals the
     * session's callInfoId. Exceptions from the callbacks are dropped.
     */
    public void onErrorTalking(String userId) {
        Logger.error(TAG, "onCallStateChange errorTalking fromId = " + userId);
        Logger.error(TAG, "onCallStateChange errorTalking callInfoId = " + callSession.callInfoId);
        try {
            getCallbacks().onFragmentEvent(Event.play_error_wav, callSession);
            clearCallIfMatches(userId);
        } catch (Exception e) {
        }
    }

    /**
     * Hands the session to the host as make_call and records an analytics event; any exception is
     * printed and the UI is left as it is.
     */
    public void makeCall() {
        Logger.error(TAG, "Make Call");
        try {
            getCallbacks().onFragmentEvent(Event.make_call, callSession);
            FlurryAgent.onEvent("Make Call");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a call for another channel from resetting this screen: a different id is ignored.
     */
    public void clearCallIfMatches(String userId) {
        Logger.error(TAG, "clear userId = " + userId);
        Logger.error(TAG, "clear mCallSession.callInfoId = " + callSession.callInfoId);
        if (callSession.callInfoId.equals(userId)) {
            clearCall();
        }
    }

    /**
     * The delay comes from the press length t = now - sTouchStartTime. For t > 2000 it is 300 ms,
     * and for 1000 <= t <= 2000 it is also 300 ms. For 0 < t < 1000 it is (1000 + t) - t, so a 600
     * ms press waits 1000 ms, and t <= 0 also gives 1000 ms. With sTouchStartTime at -1, t is
     * larger than 2000, so the delay is 300 ms.
     */
    public void hangupCall() {
        FlurryAgent.onEvent("Hangup Call");
        Logger.error(TAG, "hangup room_id = " + callSession.callInfoId);
        long endTime = System.currentTimeMillis();
        long totalTime = endTime - sTouchStartTime;
        long hangupDelay = 300L;    // default
        if (totalTime > 0) {
            if (totalTime > 2000L) {
                hangupDelay = 300L;
            } else if (totalTime < 1000L) {
                hangupDelay = (1000L + totalTime) - totalTime;
            } else {
                hangupDelay = 300L;
            }
        } else {
            hangupDelay = 1000L;
        }

        try {
            btnSpeak.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCallbacks().onFragmentEvent(Event.call_hangup, callSession);
                }
            }, hangupDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The returned value is sTouched read before any change, so the host learns whether the button
     * was held when the incoming call arrived, even when the id does not match.
     */
    public boolean setupIncomingCall(String callInfoId) {
        Logger.error(TAG, "setupIncomingCallById = " + callInfoId);
        Logger.error(TAG, "setupIncomingCallById this.mCallSession.fromId = " + callSession.userId);
        Logger.error(TAG, "setupIncomingCallById this.mCallSession.callInfoId = " + callSession.callInfoId);

        boolean pending = sTouched;
        if (callSession.callInfoId.equals(callInfoId)) {
            callSession.incoming = true;
            // Sets the session to state 2 and disables the button through setSpeaking(true), but
            // only for a matching callInfoId.
            callSession.callState = 2;
            setSpeaking(true);
        }
        return pending;
    }


    /**
     * Sends play_error_wav, then resets the call state through clearCallIfMatches; exceptions are
     * dropped.
     */
    public void playErrorAndClear() {
        Logger.error(TAG, "onCallStateChange errorTalking");
        try {
            getCallbacks().onFragmentEvent(Event.play_error_wav, callSession);
            // Always matches, since it passes the session's own callInfoId.
            clearCallIfMatches(callSession.callInfoId);
        } catch (Exception e) {
        }
    }

    /**
     * Plays the error sound but leaves the call state and the button untouched.
     */
    public void playErrorKeepCall() {
        Logger.error(TAG, "onCallStateChange errorTalkingNoClear");
        try {
            getCallbacks().onFragmentEvent(Event.play_error_wav, callSession);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike resetCall, this leaves sTouched as it is. The button is restored only if isAfterEnded() or !isIncoming()
     * holds when the 700 ms runnable fires, after tick_stop at 300 ms.
     */
    public void clearCall() {
        Logger.error(TAG, "clear");
        if (callSession != null) {
            // Returning to -1 first lets the next down event schedule a new tick without waiting
            // for the delayed UI reset.
            callSession.callState = -1;
        }
        sTouchStartTime = -1L;

        try {
            // tick_stop is sent with a null session 300 ms later, and only while callbacks are
            // available.
            timeView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (getCallbacks() != null)
                        getCallbacks().onFragmentEvent(Event.tick_stop, null);
                }
            }, 300L);
            timeView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (callSession.isAfterEnded() || !callSession.isIncoming()) {
                            if (!btnSpeak.isEnabled()) {
                                btnSpeak.setEnabled(true);
                                Logger.error(TAG, "mBtnSpeak.setEnable true1");
                            }
                            if (rippleView.isRippleAnimationRunning()) {
                                rippleView.stopRippleAnimation();
                            }
                            btnSpeak.setClickable(true);
                            btnSpeak.setSelected(false);
                        }
                    } catch (Exception e) {
                    }
                }
            }, 700L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live session object that the fragment keeps updating, not a snapshot.
     */
    public SipCallSession getCallSession() {
        return callSession;
    }


    /**
     * Also clears sTouched, so the next down event starts a fresh press. The button is always
     * restored, after 700 ms when isIncoming() is true and 500 ms otherwise.
     */
    public void resetCall() {
        Logger.error(TAG, "clear");
        if (callSession != null) {
            callSession.callState = -1;
        }
        sTouchStartTime = -1L;
        // With sTouched cleared, an up event from a press that is still held skips hangupCall,
        // because the up handler needs sTouched to be true.
        sTouched = false;

        try {
            btnSpeak.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getCallbacks() != null)
                        getCallbacks().onFragmentEvent(Event.tick_stop, null);
                }
            }, 300L);
            btnSpeak.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!btnSpeak.isEnabled()) {
                            btnSpeak.setEnabled(true);
                            Logger.error(TAG, "mBtnSpeak.setEnable true1");
                        }
                        if (rippleView.isRippleAnimationRunning()) {
                            rippleView.stopRippleAnimation();
                        }
                        btnSpeak.setClickable(true);
                        btnSpeak.setSelected(false);
                    } catch (Exception e) {
                    }
                }
            }, callSession.isIncoming() ? 700L : 500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks the button as in a live call: disabled, unclickable and selected, with the ripple
     * started only if it is not already running. The lock is posted without delay and so applies
     * before tick_stop, which is sent with the session after 100 ms. Only clearCall or resetCall
     * undo it.
     */
    public void endCallUi() {
        btnSpeak.postDelayed(new Runnable() {
            @Override
            public void run() {
                getCallbacks().onFragmentEvent(Event.tick_stop, callSession);
            }
        }, 100);
        btnSpeak.post(new Runnable() {

            @Override
            public void run() {
                btnSpeak.setEnabled(false);
                btnSpeak.setClickable(false);
                btnSpeak.setSelected(true);

                if (!rippleView.isRippleAnimationRunning()) {
                    rippleView.startRippleAnimation();
                }
            }
        });
    }
}
