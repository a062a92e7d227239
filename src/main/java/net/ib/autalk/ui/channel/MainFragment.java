/*
 * Hosts the main screen's three tab lists (neighborhood, channels, friends) in a ViewPager tied to
 * a sliding tab strip in the activity header, and routes app-wide ActionEvents to them.
 * onActivityCreated builds the child fragments in index order 0, 1, 2, and every tab-index method
 * and listener here relies on that order. Event handling is tied to onStart and onStop through the
 * bus registration. Location updates follow the neighborhood tab's focus and the fragment's resume
 * and pause. Incoming talk events go to a list chosen by the sip id prefix, and the last id is
 * kept so a later removal with no id is routed the same way.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import com.flurry.android.FlurryAgent;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

import net.ib.autalk.R;
import net.ib.autalk.adapter.TabFragmentAdapter;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.fragment.RecyclerListFragment;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.widget.SlidingTabLayout;
import net.ib.autalk.utils.SyncCallback;
import net.ib.autalk.utils.SyncManager;

public class MainFragment extends ProgressFragment {
    private static final String TAG = MainFragment.class.getSimpleName();
    protected FloatingActionButton addButton;
    ViewPager pager;
    private TabFragmentAdapter adapter;
    NeighborhoodFragment localFragment;
    private ChannelListFragment channelFragment;
    private FriendListFragment friendsFragment;
    /**
     * A fragment's position in this list is its tab index; onActivityCreated clears and refills
     * it, so index 0 is neighborhood, 1 channels and 2 friends.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>(3);
    /**
     * Read from the "extra_action" argument: -1 when absent, 0 jumps to the channel tab, and any
     * other non-negative value jumps to the friends tab.
     */
    int action;
    /**
     * Index of the previously selected page, updated near the end of onPageSelected.
     */
    int lastPage = 0;

    /**
     * Sip id of the most recent incoming talk, used when a remove event carries an empty id; while
     * still empty it matches neither prefix and routes to friends.
     */
    private String lastSipId = "";

    /**
     * Stores act in the arguments bundle, so it survives fragment recreation; onActivityCreated
     * reads it back under the same key.
     */
    public static MainFragment newInstance(int act) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt("extra_action", act);
        fragment.setArguments(args);

        return fragment;
    }

    public boolean isTabReady(int idx) {
        // Casts the tab at idx, so idx must be 0 to 2 and onActivityCreated must already have
        // filled the list; the result is whatever that fragment's hasMore reports.
        return ((RecyclerListFragment) fragments.get(idx)).hasMore();
    }

    public void refreshTab(int idx) {
        final RecyclerListFragment tabFragment = (RecyclerListFragment) fragments.get(idx);
        if(tabFragment != null) {
            // Defers the load by 200 ms on the pager's message queue, so a call made from
            // onPageSelected runs after the page change has been dispatched.
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabFragment.loadData();
                }
            }, 200);
        }
    }

    public int getCurrentTab() {
        return pager.getCurrentItem();
    }

    public void setCurrentTab(int idx) {
        // Skips re-selecting the page that is already current.
        if(pager.getCurrentItem() != idx) {
            pager.setCurrentItem(idx, true);
        }
    }

    public boolean isCurrentTabReady() {
        return isTabReady(getCurrentTab());
    }

    public boolean canSortCurrent() {
        // Tab 0 always answers true; tabs 1 and 2 ask their own list whether it is sorted by
        // subtype.
        boolean isSort = false;
        if(getCurrentTab() == 1) {
            isSort = channelFragment.isSortedBySubtype();
        } else if(getCurrentTab() == 2) {
            isSort = friendsFragment.isSortBySubtype();
        } else {
            isSort = true;
        }

        return isSort;
    }

    public void showSortMenu() {
        // Toggles the current list's sort and records an analytics event; on tab 0 nothing
        // happens.
        if(getCurrentTab() == 1) {
            channelFragment.toggleSortOrder();

            FlurryAgent.onEvent("Channel Sort Menu");
        } else if(getCurrentTab() == 2) {
            friendsFragment.toggleSortMode();

            FlurryAgent.onEvent("Friends Sort Menu");
        }
    }

    public void syncFriends() {
        // The result is only written to the log, at error level even on success; nothing in this
        // fragment changes either way.
        SyncManager.getInstance().syncBuddies(getAppContext(), new SyncCallback(){
                public void onResult(final boolean success, final String url) {
                    Logger.error("syncFriends success = ", success, " [", url, "]");
                }
            });
    }

    /**
     * Registration and removal share the same EventBus.getDefault().isRegistered(this) check, so a repeated call skips the
     * second step. Registered sticky, so an update posted while the tabs were stopped (a channel
     * joined in another screen) arrives on the next start; each handler then removes it.
     */
    protected void registerBus() {
        if(!EventBus.getDefault().isRegistered(this)) {
           EventBus.getDefault().registerSticky(this);
        }
    }

    protected void unregisterBus() {
        if(EventBus.getDefault().isRegistered(this)) {
           EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.debug(TAG, "onActivityCreated savedInstanceState = " + savedInstanceState);

        // Defaults to -1 when the argument is missing, which skips the delayed tab jump further
        // down.
        action = getArguments().getInt("extra_action", -1);

        addButton = (FloatingActionButton) getView().findViewById(R.id.fab);
        localFragment = NeighborhoodFragment.newInstance();
        channelFragment = ChannelListFragment.newInstance();
        friendsFragment = FriendListFragment.newInstance();

        // Clearing first keeps exactly three entries if this instance gets its activity created
        // again.
        fragments.clear();
        fragments.add(localFragment);
        fragments.add(channelFragment);
        fragments.add(friendsFragment);

        pager = (ViewPager) getView().findViewById(R.id.pager);
        // A limit of 3 keeps all three pages alive off screen, so the references above stay
        // attached and can take onMessage and loadData calls while hidden.
        pager.setOffscreenPageLimit(3);
        adapter = new TabFragmentAdapter(getChildFragmentManager(), fragments,
                                         getResources().getStringArray(R.array.title_list));
        pager.setAdapter(adapter);

        // The tab strip lives in the activity's header view, so the host must be a MainActivity
        // whose header view already exists.
        SlidingTabLayout tabs = (SlidingTabLayout) ((MainActivity) getActivity()).getHeader().getView().findViewById(R.id.sliding_tabs);

        tabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.tab_selected_strip));
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // Any exception thrown while handling the selection is caught and printed, so
                    // it does not leave the page-change callback.
                    try {
                        boolean isReady = isTabReady(lastPage);
                        if(position == 0) {
                            localFragment.startLocationUpdates();
                            if(addButton.isVisible()) {
                                addButton.postDelayed(new Runnable() {
                                        public void run() {
                                            addButton.hide();
                                        }
                                    }, 150);
                            }
                        } else {
                            localFragment.stopLocationUpdates();
                            refreshTab(position);
                            if(!addButton.isVisible()) {
                                addButton.postDelayed(new Runnable() {
                                        public void run() {
                                            addButton.show();
                                        }
                                    }, 150);
                            }
                        }

                        lastPage = position;
                        // Reports the new index to the host boxed as a Long, e.g. 2L for the
                        // friends tab.
                        getCallbacks().onFragmentEvent(Event.change_main_fragment, new Long(position));

                        switch(position) {
                            case 0: FlurryAgent.onEvent("Local Channel");break;
                            case 1: FlurryAgent.onEvent("Social Channel");break;
                            case 2: FlurryAgent.onEvent("Friends Channel");break;
                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        // Hidden without animation at first, since the pager starts on tab 0, where the page
        // listener also keeps it hidden.
        addButton.hide(false);
        addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The one button means driving mode, add channel or add friend, depending on
                    // the current tab.
                    if(getCurrentTab() == 0) {
                        getCallbacks().onFragmentEvent(Event.run_driving_mode, null);
                    } else if(getCurrentTab() == 1) {
                        getCallbacks().onFragmentEvent(Event.add_channel, null);
                    } else if(getCurrentTab() == 2) {
                        getCallbacks().onFragmentEvent(Event.add_friend, null);
                    }
                }
            });

        if(action >= 0) {
            // Delayed 100 ms so the jump happens after the pager and tabs are wired up; the
            // animated selection then goes through onPageSelected like a swipe.
            pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(action == 0) {
                            pager.setCurrentItem(1, true);
                        } else {
                            pager.setCurrentItem(2, true);
                        }
                    }
                }, 100);
        }

        // Friend sync starts 500 ms after setup, later than the optional 100 ms tab jump.
        pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncFriends();
                }
            }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false leaves attaching the view to the framework instead of adding it to
        // container here.
        return inflater.inflate(R.layout.fragment_main_layout, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregisters again in case onStop did not; the isRegistered check makes a second call do
        // nothing.
        unregisterBus();

        super.onDestroy();
    }

    /**
     * Called by EventBus for posted and sticky ActionEvents while registered; only AT_ACTION
     * events lead to any work.
     */
    public void onEvent(ActionEvent ev) {
        Logger.debug(TAG, "onEvent = " + ev);
        switch(ev.type) {
            case AT_ACTION:
                switch(ev.action) {
                    case AT_ACTION_LOCATION_UPDATE: {
                        // Every handled action calls EventBus.getDefault().removeStickyEvent(ev) before acting on it.
                        EventBus.getDefault().removeStickyEvent(ev);
                        // Refreshes only while tab 0 is showing; the event is consumed either way,
                        // and selecting tab 0 later does not reload it.
                        if(getCurrentTab() == 0) {
                            pager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshTab(0);
                                    }
                                });
                        }
                    }
                    break;
                    case AT_ACTION_CHANNEL_UPDATE: {
                        EventBus.getDefault().removeStickyEvent(ev);
                        // When hidden, the update is dropped, but the channel tab still reloads
                        // when it is selected, through refreshTab in onPageSelected.
                        if(getCurrentTab() == 1) {
                            pager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshTab(1);
                                    }
                                });
                        }
                    }
                    break;
                    case AT_ACTION_FRIEND_UPDATE: {
                        EventBus.getDefault().removeStickyEvent(ev);
                        if(getCurrentTab() == 2) {
                            pager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshTab(2);
                                    }
                                });
                        }
                    }
                    break;
                    case AT_ACTION_TALK_INCOMING_CALL_BY_RECORD:
                    case AT_ACTION_TALK_INCOMING_CALL: {
                        EventBus.getDefault().removeStickyEvent(ev);
                        // ev.obj must be a Bundle holding a non-null "extra_sip_id", because the
                        // prefix checks below call startsWith on it.
                        Bundle b = (Bundle) ev.obj;
                        String sipId = b.getString("extra_sip_id");
                        lastSipId = sipId;

                        // "C" prefix: channel talk, "L" prefix: local talk, otherwise a friend
                        boolean isChannel = sipId.startsWith("C");
                        boolean isAdHoc = sipId.startsWith("L");

                        if(isChannel) {
                            channelFragment.onMessage(sipId);
                        } else if(isAdHoc) {
                            localFragment.onMessage(sipId);
                        } else {
                            friendsFragment.onMessage(sipId);
                        }

                        // The whole bundle is handed on as the data for the talk banner.
                        getCallbacks().onFragmentEvent(Event.show_talk_banner, ev.obj);
                    }
                    break;
                    case AT_ACTION_TALK_REMOVE_BY_RECORD:
                    case AT_ACTION_TALK_REMOVE: {
                        EventBus.getDefault().removeStickyEvent(ev);
                        // Here ev.obj is the sip id string itself, not a Bundle as in the incoming
                        // case; an empty or null id falls back to the last incoming one.
                        String sipId = (String) ev.obj;
                        if(TextUtils.isEmpty(sipId)) {
                            sipId = lastSipId;
                        }

                        // Prefix tests that allow null: "C12" goes to channels, "L7" to local, and
                        // null or any other id to friends.
                        boolean isChannel = !(sipId == null || !sipId.startsWith("C"));
                        boolean isAdHoc = !(sipId == null || !sipId.startsWith("L"));

                        if(isChannel) {
                            // The affected list gets onDataLoaded and then a fresh loadData.
                            channelFragment.onDataLoaded();
                            channelFragment.loadData();
                        } else if(isAdHoc) {
                            localFragment.onDataLoaded();
                            localFragment.loadData();
                        } else {
                            friendsFragment.onDataLoaded();
                            friendsFragment.loadData();
                        }

                        // The banner is hidden whichever list was refreshed.
                        getCallbacks().onFragmentEvent(Event.hide_talk_banner, null);
                    }
                    break;
                    case AT_ACTION_LOGOUT: {
                        EventBus.getDefault().removeStickyEvent(ev);
                        // Stops location updates before the host handles the logout.
                        localFragment.stopLocationUpdates();
                        getCallbacks().onFragmentEvent(Event.action_logout, null);
                    }
                    break;
                    case AT_ACTION_TALK_REG: {
                        EventBus.getDefault().removeStickyEvent(ev);
                        getCallbacks().onFragmentEvent(Event.action_reg, null);
                    }
                    break;
                    default:
                    break;
                }

                break;
            case AT_MESSAGE:
                // No message actions are handled yet; every AT_MESSAGE event falls through
                // untouched.
                switch(ev.action) {
                    default:
                    break;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check covers a pause that comes before onActivityCreated has created the child
        // fragments.
        if(localFragment != null) {
            localFragment.stopLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts location updates only when the neighborhood tab is showing, the same rule
        // onPageSelected uses.
        if(pager.getCurrentItem() == 0 
            && localFragment != null) {
            localFragment.startLocationUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterBus in onStop, so onEvent runs only between start and stop.
        registerBus();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBus();
    }
}
