/*
 * Shows the members of one channel in a grid, online members first and then offline, and reports a
 * tapped member to the host as a channel switch. newInstance stores the channel id in the
 * arguments. onActivityCreated reads that id, adds the two section titles, attaches a
 * MemberGridAdapter over the shared members list and starts the first fetch. Each fetch result
 * replaces the list's contents in place, so the adapter, which reads the same list object, keeps
 * working.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import net.ib.autalk.R;
import net.ib.autalk.api.ApiService;
import net.ib.autalk.api.ResponseCallback;
import net.ib.autalk.model.Friend;
import net.ib.autalk.model.PresenceResponse;
import net.ib.autalk.fragment.GridFragment;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.model2.TalkRecord;

public class MembersFragment extends GridFragment implements
        AdapterView.OnItemClickListener {

    private static final String TAG = MembersFragment.class.getSimpleName();

    /**
     * Shared with MemberGridAdapter, which reads it by position. It is cleared and refilled in
     * place rather than replaced.
     */
    ArrayList<Friend> members = new ArrayList<Friend>();

    /**
     * Indexed by a member's item type: entry 0 is the online title and entry 1 is the offline
     * title.
     */
    List<String> sectionTitles = new ArrayList<String>();

    MemberGridAdapter gridAdapter;

    private String sipId;

    public MembersFragment() {
        super();
    }

    public static MembersFragment newInstance(String sipId) {
        MembersFragment frag = new MembersFragment();
        Bundle args = new Bundle();
        args.putString("extra_sip_id", sipId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * On error or failure, any members loaded earlier are kept, and the empty state is shown only
     * if the list has none.
     */
    private void loadMembers() {
        ApiService.fetchChannelMembers(getAppContext(), sipId, new ResponseCallback<PresenceResponse>() {

            @Override
            public void onError() {
                setContentShown(true);
                setContentEmpty(members.isEmpty());
                dismissProgress();
            }

            @Override
            public void onSuccess(PresenceResponse result) {
                // Online members are added before offline ones, so each type forms one run and
                // gets a single header.
                members.clear();

                members.addAll(result.getOnlineFriends());
                members.addAll(result.getOfflineFriends());
                gridAdapter.notifyDataSetChanged();

                setContentShown(true);
                setContentEmpty(members.isEmpty());
            }

            @Override
            public void onFailure() {
                setContentShown(true);
                setContentEmpty(members.isEmpty());
                dismissProgress();
            }
        });
    }

    public void onChannelChanged(TalkRecord item) {

    }

    @Override
    public void refreshData() {
        loadMembers();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onViewCreated");

        // The arguments must hold the id set by newInstance, because refreshData sends sipId with
        // the fetch.
        sipId = getArguments().getString("extra_sip_id");
        sectionTitles.add(getString(R.string.online));
        sectionTitles.add(getString(R.string.offline));

        gridAdapter = new MemberGridAdapter(this, getAppContext(), members);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);

        refreshData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The grid layout is kept in the inherited rootView, while the progress layout is returned
        // as the fragment's view.
        rootView = inflater.inflate(R.layout.fragment_driving_member_grid_layout, null);
        return inflater.inflate(R.layout.fragment_custom_progress3, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
        Log.e(TAG, "onItemClick");
        // Taps are ignored while an action mode is active.
        if (actionMode == null) {
            Friend member = members.get(index);
            // The TalkRecord fields are filled the way TalkRoomFragment reads them: thumb holds
            // the display name, description the picture URL, extra the domain and title the member
            // id.
            TalkRecord record = new TalkRecord();
            record.thumb = member.getName();
            record.description = member.getThumbnail();
            record.extra = member.getDomain();
            record.title = member.getId();
            getCallbacks().onFragmentEvent(Event.driving_change_channel, record);
        }
    }

}
