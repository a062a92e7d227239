/*
 * Shows one talk room with its title, its logo and a bottom button that starts or ends a call. The
 * button sends make_call and hangup events carrying currentChannel to the host through
 * getCallbacks. onActivityCreated looks up the views, wires the button and then reads the
 * arguments. With the broadcast flag it builds currentChannel and calls at once; otherwise it
 * shows the passed logo, fetches the room details (whose success sets currentChannel) and may show
 * the in-call picture. onChannelChanged switches to another channel, and handleBack hangs up and
 * flips back to the channel shown before the first switch.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import net.ib.autalk.R;
import net.ib.autalk.api.ApiService;
import net.ib.autalk.api.ResponseCallback;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.RoomInfo;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.model2.TalkRecord;
import net.ib.autalk.utils.CountdownAnimator;
import net.ib.autalk.utils.PrefUtils;

public class TalkRoomFragment extends ProgressFragment {

    private static final String TAG = TalkRoomFragment.class.getSimpleName();

    private ImageView logoView;

    TextView tickCount;

    private TextView titleView;

    /**
     * Removed from tickCount's message queue by stopTicking.
     */
    private CountdownAnimator tickRunnable;

    /**
     * currentChannel is the record sent with make_call and hangup events. previousChannel is the
     * channel shown before the first switch, and handleBack restores it.
     */
    private TalkRecord currentChannel, previousChannel;

    private View callOverlay;

    private ImageView inCallIcon;

    private View topLayout;

    View bottomLayout;

    /**
     * Set by a channel switch in onChannelChanged and cleared when handleBack reverts it; it
     * decides whether back is consumed.
     */
    boolean switching = false;

    public TalkRoomFragment() {

    }

    public static TalkRoomFragment newInstance(Bundle args) {
        TalkRoomFragment fragment = new TalkRoomFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called with the server's room details. Views are looked up on first use, because whichever
     * of bindInfo, showChannel or readArguments runs first caches them.
     */
    private void bindInfo(RoomInfo room) {
        if (titleView == null) {
            titleView = (TextView) getView().findViewById(R.id.title);
        }

        if (logoView == null) {
            logoView = (ImageView) getView().findViewById(R.id.logo);
        }

        titleView.setText(room.title);
        if (!TextUtils.isEmpty(room.thumbnail)) {
            VolleyManager.getImageLoader(getAppContext()).get(room.thumbnail, ImageLoader.getImageListener(logoView, R.drawable.img_load, R.drawable.img_load));
        } else {
            logoView.setImageResource(R.drawable.img_load);
        }

        // Same field mapping as the rest of the channel code: title is the room id, extra the
        // domain, thumb the shown title and description the logo URL.
        currentChannel = new TalkRecord();
        currentChannel.title = room.roomId;
        currentChannel.extra = room.domain;
        currentChannel.thumb = room.title;
        currentChannel.description = room.thumbnail;
    }

    private void showChannel(TalkRecord item, boolean left) {
        // Set only while still null, so it keeps the channel shown before the first switch. With A
        // shown, switching to B and then to C leaves it at A, and back returns to A.
        if (previousChannel == null) {
            previousChannel = currentChannel;
        }

        currentChannel = item;

        if (titleView == null) {
            titleView = (TextView) getView().findViewById(R.id.title);
        }

        if (logoView == null) {
            logoView = (ImageView) getView().findViewById(R.id.logo);
        }

        titleView.setText(item.thumb);
        if (!TextUtils.isEmpty(item.description)) {
            VolleyManager.getImageLoader(getAppContext()).get(item.description, ImageLoader.getImageListener(logoView, R.drawable.img_load, R.drawable.img_load));
        } else {
            logoView.setImageResource(R.drawable.img_load);
        }

        // left is used when returning to the previous channel. Besides the reverse flip, it flips
        // back to the call button if the in-call picture is showing, and it clears the button's
        // selected state.
        if (left) {
            int animationResId = R.anim.card_flip_left_in;
            com.nineoldandroids.animation.AnimatorSet animation = (com.nineoldandroids.animation.AnimatorSet) com.nineoldandroids.animation.AnimatorInflater.loadAnimator(getAppContext(), animationResId);
            animation.setTarget(topLayout);
            animation.start();

            if (inCallIcon.isShown()) {
                flipCard(true);
            }

            bottomLayout.setSelected(false);
        } else {
            int animationResId = R.anim.card_flip_right_in;
            com.nineoldandroids.animation.AnimatorSet animation = (com.nineoldandroids.animation.AnimatorSet) com.nineoldandroids.animation.AnimatorInflater.loadAnimator(getAppContext(), animationResId);
            animation.setTarget(topLayout);
            animation.start();
        }
    }

    /**
     * Shows a progress dialog until the server answers. On success, bindInfo updates the title,
     * the logo and currentChannel; on error or failure, only the progress dialog is dismissed.
     */
    private void loadChannel(String roomId) {
        showProgress(getString(R.string.loading));
        ApiService.requestRoom(getAppContext(), roomId, new ResponseCallback<RoomInfo>() {

            @Override
            public void onError() {
                dismissProgress();
            }

            @Override
            public void onSuccess(RoomInfo result) {
                bindInfo(result);
                dismissProgress();
            }

            @Override
            public void onFailure() {
                dismissProgress();
            }
        });
    }

    private void readArguments(Bundle args) {
        if (titleView == null) {
            titleView = (TextView) getView().findViewById(R.id.title);
        }

        if (logoView == null) {
            logoView = (ImageView) getView().findViewById(R.id.logo);
        }

        // The argument keys are the room id, title, logo URL, a flag that starts a call at once
        // and a flag that shows the in-call picture.
        String roomId = args.getString("extra_sip_id");
        String roomTitle = args.getString("extra_title");
        String roomLogo = args.getString("extra_thumb_url");
        args.getLong("extra_date");
        boolean makeCall = args.getBoolean("extra_is_broadcast", false);
        boolean isCalling = args.getBoolean("extra_is_calling", false);

        titleView.setText(roomTitle);

        // This path builds currentChannel from the arguments and the stored domain preference,
        // because makeCall sends nothing while currentChannel is null. It loads no logo and
        // fetches no room details.
        if (makeCall) {
            currentChannel = new TalkRecord();
            currentChannel.title = roomId;
            currentChannel.extra = PrefUtils.getPrefString(getAppContext(), "pref_domain");
            currentChannel.thumb = roomTitle;
            makeCall();
        } else {
            if (!TextUtils.isEmpty(roomLogo)) {
                VolleyManager.getImageLoader(getAppContext()).get(roomLogo, ImageLoader.getImageListener(logoView, R.drawable.img_load, R.drawable.img_load));
            } else {
                logoView.setImageResource(R.drawable.img_load);
            }

            // In this branch, currentChannel stays null until loadChannel succeeds, so a button
            // tap before then sends nothing.
            loadChannel(roomId);

            if (isCalling) {
                showInCallThumb(args);
            }


        }
    }


    /**
     * Asks the host to start a call for currentChannel. It does nothing when no channel is set,
     * and it drops any exception thrown by the host callback.
     */
    final void makeCall() {
        try {
            if (currentChannel != null) {
                getCallbacks().onFragmentEvent(Event.make_call, currentChannel);
            }
        } catch (Exception e) {
            // do nothing here!!
        }
    }

    /**
     * The hangup counterpart of makeCall, also run from the button, handleBack and onDestroy.
     */
    final void hangUp() {
        try {
            if (currentChannel != null) {
                getCallbacks().onFragmentEvent(Event.hangup, currentChannel);
            }
        } catch (Exception e) {}
    }


    /**
     * Does nothing unless both the runnable and tickCount are set.
     */
    final void stopTicking() {
        if (tickRunnable != null && tickCount != null) {
            tickCount.removeCallbacks(tickRunnable);
        }
    }

    /**
     * currentChannel must already be set, or this throws NullPointerException. Channels are
     * compared by title, which is the room id, so picking the current room again does nothing. A
     * switch shows the overlay and sets switching so that back reverts it.
     */
    public void onChannelChanged(TalkRecord item) {
        if (!currentChannel.title.equals(item.title)) {
            callOverlay.setVisibility(View.VISIBLE);
            switching = true;
            showChannel(item, false);
        }
    }

    /**
     * true shows the call button and hides the in-call picture with a right flip; false does the
     * reverse with a left flip.
     */
    public void flipCard(boolean side) {
        if (side) {
            inCallIcon.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            int animationResId = R.anim.card_flip_right_in;
            com.nineoldandroids.animation.AnimatorSet animation = (com.nineoldandroids.animation.AnimatorSet) com.nineoldandroids.animation.AnimatorInflater.loadAnimator(getAppContext(), animationResId);
            animation.setTarget(bottomLayout);
            animation.start();
        } else {
            bottomLayout.setVisibility(View.GONE);
            inCallIcon.setVisibility(View.VISIBLE);
            int animationResId = R.anim.card_flip_left_in;
            com.nineoldandroids.animation.AnimatorSet animation = (com.nineoldandroids.animation.AnimatorSet) com.nineoldandroids.animation.AnimatorInflater.loadAnimator(getAppContext(), animationResId);
            animation.setTarget(inCallIcon);
            animation.start();
        }
    }

    /**
     * Flips to the in-call picture and then loads a larger variant of the passed URL: a name
     * ending in _Q.jpg or _T.png is turned into .jpg, so pic_T.png becomes pic.jpg. String.replace
     * changes every occurrence, not only the suffix.
     */
    public void showInCallThumb(Bundle args) {
        String thumbUrl;

        thumbUrl = args.getString("extra_thumb_url");

        flipCard(false);

        if (!TextUtils.isEmpty(thumbUrl)) {
            if (thumbUrl.endsWith("_Q.jpg")) {
                thumbUrl = thumbUrl.replace("_Q.jpg", ".jpg");
            } else if (thumbUrl.endsWith("_T.png")) {
                thumbUrl = thumbUrl.replace("_T.png", ".jpg");
            }

            VolleyManager.getImageLoader(getAppContext()).get(thumbUrl, ImageLoader.getImageListener(inCallIcon, R.drawable.img_account_empty, R.drawable.img_account_empty));
        } else {
            inCallIcon.setImageResource(R.drawable.img_account_empty);
        }
    }

    /**
     * Returns true, consuming back, only during a channel switch; the overlay is hidden either
     * way. hangUp runs before showChannel because it sends currentChannel, which at that point is
     * still the switched-to channel.
     */
    public boolean handleBack() {
        boolean isHandled = true;
        callOverlay.setVisibility(View.GONE);
        if (switching) {
            switching = false;
            hangUp();
            showChannel(previousChannel, true);
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    /**
     * Stops ticking now and, 100 ms later, hides the tick count and deselects the call button.
     */
    public void scheduleHide() {
        stopTicking();
        bottomLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                tickCount.setVisibility(View.INVISIBLE);
                bottomLayout.setSelected(false);
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.e(TAG, "onViewCreated");

        tickCount = (TextView) getView().findViewById(R.id.tick_count);
        topLayout = getView().findViewById(R.id.top_layout);
        bottomLayout = getView().findViewById(R.id.bottom_layout);
        inCallIcon = (ImageView) getView().findViewById(R.id.in_call);
        callOverlay = getView().findViewById(R.id.call_overlay);

        // The button's selected state marks an active call. Tapping it while unselected starts a
        // call and disables the button for 1000 ms, so a repeat tap in that time is ignored.
        // Tapping it while selected hangs up and, after 300 ms, deselects and re-enables it.
        bottomLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (!v.isSelected()) {
                    makeCall();
                    v.setSelected(true);
                    v.setEnabled(false);
                    bottomLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 1000);
                } else {
                    stopTicking();
                    v.setEnabled(false);
                    tickCount.setVisibility(View.INVISIBLE);
                    hangUp();
                    bottomLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setSelected(false);
                            v.setEnabled(true);
                        }
                    }, 300);
                }
            }
        });
        // Runs last because it may call flipCard and showInCallThumb, which need inCallIcon and
        // bottomLayout to have been looked up above.
        readArguments(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_talk_room_main_layout2, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends hangup for currentChannel, if one is set, when the fragment is destroyed.
        hangUp();
        stopTicking();
    }
}
