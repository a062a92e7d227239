/*
 * Shows the channels stored in the ChannelContract provider as a grid and turns a tap into a
 * driving_change_channel event for the host. onActivityCreated creates the WeakQueryHandler and
 * the ChannelGridAdapter, then starts an asynchronous provider query under token 0 and a network
 * fetch through ApiService. The query result arrives in onQueryComplete, which swaps the adapter's
 * cursor and sets the empty state. The cursor field mirrors the adapter's cursor so that
 * onItemClick can read the tapped row. The fetch callbacks only reveal the content and never touch
 * the cursor.
 */
package net.ib.autalk.ui.channel;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import net.ib.autalk.R;
import net.ib.autalk.api.ApiService;
import net.ib.autalk.api.ResponseCallback;
import net.ib.autalk.model.ChannelListResponse;
import net.ib.autalk.fragment.GridFragment;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.model2.ChannelItem;
import net.ib.autalk.model2.TalkRecord;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.QueryListener;
import net.ib.autalk.utils.WeakQueryHandler;

public class ChannelGridFragment extends GridFragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, QueryListener {

  private static final String TAG = ChannelGridFragment.class.getSimpleName();

  protected WeakQueryHandler queryHelper;

  protected Cursor cursor;

  private ChannelGridAdapter cursorAdapter;

  private String sipId;

  /**
   * The sip id is stored under "extra_sip_id", and onActivityCreated reads it back through
   * getArguments(), so a fragment made without this argument bundle fails there.
   */
  public static ChannelGridFragment newInstance(String sipId) {
    ChannelGridFragment fragment = new ChannelGridFragment();
    Bundle args = new Bundle();
    args.putString("extra_sip_id", sipId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The error, success and failure outcomes all just end the loading state; the response is not
   * read, so the grid's rows change only through the provider query.
   */
  private void loadChannels() {
    ApiService.fetchChannels(getAppContext(), new ResponseCallback<ChannelListResponse>() {
      @Override
      public void onError() {
        setContentShown(true);
      }

      @Override
      public void onSuccess(ChannelListResponse result) {
        setContentShown(true);
      }

      @Override
      public void onFailure() {
        setContentShown(true);
      }

    });
  }

  /**
   * Only token 0, from queryChannels, is handled. A null cursor leaves the previous one in place.
   * The cursor field is kept in step with the adapter for onItemClick.
   */
  @Override
  public void onQueryComplete(int token, Object cookie, Cursor result) {
    Log.e(TAG, "onQueryComplete = " + token);
    if (token == 0) {
      if (result != null) {
        try {
          cursor = result;
          // Any open action mode is ended before new rows appear, and the field is cleared so that
          // onItemClick, which acts only while actionMode is null, responds again.
          if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
          }

          cursorAdapter.changeCursor(result);
          // The empty view is chosen from the row count after the swap; zero rows shows it.
          setContentEmpty(cursorAdapter.getCount() == 0);
          setContentShown(true);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public void refreshData() {
    loadChannels();
  }

  public Uri getContentUri() {
    return ChannelContract.CONTENT_URI;
  }

  public String getSortOrder() {
    // Rows come back ordered by the first_letter column, ascending.
    return "first_letter ASC";
  }


  protected void queryChannels() {
    // A pending token-0 query is cancelled before a new one starts under the same token, so only
    // the latest query reaches onQueryComplete. The selection keeps rows whose type and subtype
    // both equal 1, passed as selection arguments.
    queryHelper.cancelOperation(0);

    queryHelper
        .startQuery(0, null, getContentUri(), null,
            "type=? AND subtype=?",
            new String[] { String.valueOf(1), String.valueOf(1) },
            getSortOrder());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Log.e(TAG, "onViewCreated");
    sipId = getArguments().getString("extra_sip_id");

    queryHelper = new WeakQueryHandler(getAppContext(), this);
    // On first creation the cursor is still null, so the grid stays empty until onQueryComplete
    // supplies rows.
    cursorAdapter = new ChannelGridAdapter(this, getAppContext(), cursor);

    gridView.setAdapter(cursorAdapter);
    gridView.setOnItemClickListener(this);

    setContentShown(true);

    // The local query fills the grid from stored rows; refreshData then starts the network fetch.
    queryChannels();

    refreshData();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_driving_member_grid_layout, null);
    TextView headerTextView = (TextView) rootView.findViewById(R.id.header);
    headerTextView.setText(R.string.joined_channel);

    View rootView = inflater.inflate(R.layout.fragment_custom_progress3, container, false);
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    Log.e(TAG, "onItemClick");
    // Nothing happens while an action mode is open, before a cursor has arrived, or when
    // moveToPosition fails for a position outside the cursor. Otherwise the row's ChannelItem
    // fields and the "pref_domain" preference are copied into a TalkRecord and sent to the host
    // callbacks.
    if (actionMode == null) {
      if (cursor != null) {
        if (cursor.moveToPosition(position)) {
          ChannelItem item = ChannelItem.fromCursor(cursor);
          TalkRecord selectedChannel = new TalkRecord();
          selectedChannel.thumb = item.subject;
          selectedChannel.description = item.thumb;
          selectedChannel.extra = PrefUtils.getPref(getAppContext(), "pref_domain");
          selectedChannel.title = item.id;
          getCallbacks().onFragmentEvent(Event.driving_change_channel, selectedChannel);
        }
      }
    }
  }
}
