/*
 * Shows nearby channels kept in a local content provider and keeps them in step with the device
 * location. The fused location client is built in onActivityCreated. Each connection or location
 * change stores currentLocation and calls loadData, which syncs channels for that location and
 * calls loadChannels on success. loadChannels runs an asynchronous provider query, and its result
 * arrives in onQueryComplete, where the cursor is swapped into the adapter and the sticky headers
 * are rebuilt. Toggling receive and leaving a channel both go through requestChannelStatus, and a
 * long press on a subType 1 row opens the action mode that leaves it.
 */
package net.ib.autalk.ui.channel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.adapter.CursorRecyclerAdapter;
import net.ib.autalk.adapter.StickyHeaderAdapter;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.ActionResponse;
import net.ib.autalk.fragment.RecyclerListFragment;
import net.ib.autalk.fragment.RecyclerViewCallback;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ChannelItem;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.ui.TalkActivity;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.QueryListener;
import net.ib.autalk.utils.SyncCallback;
import net.ib.autalk.utils.SyncManager;
import net.ib.autalk.utils.WeakQueryHandler;

public class NeighborhoodFragment extends RecyclerListFragment implements View.OnClickListener,
        View.OnLongClickListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener, QueryListener {
    static final String TAG = NeighborhoodFragment.class.getSimpleName();
    /**
     * Runs the channel query on token 0; loadChannels cancels that token before each new query.
     */
    protected WeakQueryHandler queryHandler;

    /**
     * Latest query result; onClick and onLongClick read rows from it by adapter position.
     */
    protected Cursor mCursor;
    CursorRecyclerAdapter channelAdapter;

    /**
     * Id from onMessage whose row shows the animation; onDataLoaded sets it back to null.
     */
    String selectedId;

    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    /**
     * Last known or last reported location; while it is null, loadData skips the sync.
     */
    Location currentLocation;
    /**
     * Keeps requestLocationUpdates from being registered twice; stopLocationUpdates resets it.
     */
    private boolean locationUpdatesStarted = false;

    private boolean refreshEnabled = true;

    /**
     * Posts a channel status change with the stored credentials. type is sent unchanged as Type,
     * and callers here pass "ON", "OFF" or "EXIT". A request error is logged and shown, and ends
     * the progress; listener runs only when a response arrives.
     */
    void requestChannelStatus(String channelId, final String type, final com.android.volley.Response.Listener<ActionResponse> listener) {
        String url = String.format("%s/chStatus.php", "https://api.service.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));
        params.put("CH_ID", channelId);
        params.put("Type", type);

        GsonRequest<ActionResponse> request = new GsonRequest<>(com.android.volley.Request.Method.POST, url,
                ActionResponse.class, null, listener,
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        Logger.logException(error);
                        AppUtils.showExceptionToast(getAppContext(), error);
                        hideProgress();
                    }
                }
        );
        request.setParams(params);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    /**
     * Action mode for a single long-pressed row. onLongClick must call bindView with the row
     * before starting the mode, because the remove item reads the ChannelItem from that view's
     * tag.
     */
    private RecyclerViewCallback actionModeCallback = new RecyclerViewCallback() {

        public View selectedView;

        @Override
        public void bindView(View view) {
            selectedView = view;
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.neighborhood_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Nothing changes after creation, so the menu is never refreshed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final android.support.v7.view.ActionMode mode, MenuItem item) {
            boolean ret;
            switch(item.getItemId()) {
                case R.id.ic_remove:
                    if(selectedView != null) {
                        // The tag is the ChannelItem that onLongClick set on the pressed row.
                        final ChannelItem channel = (ChannelItem)selectedView.getTag();
                        showProgress(getString(R.string.loading));
                        requestChannelStatus(channel.id, "EXIT", new com.android.volley.Response.Listener<ActionResponse>() {
                            @Override
                            public void onResponse(ActionResponse response) {
                                if(response.isSuccess()) {
                                    // The local row is deleted by cid only after the server
                                    // accepts EXIT, and then the list is queried again.
                                    int deletedCount = getAppContext().getContentResolver().delete(getContentUri(), "cid=?",
                                            new String[]{channel.id});
                                    loadChannels();
                                    Logger.error(TAG, "delete count = " + deletedCount);
                                } else {
                                    AppUtils.showToast(getAppContext(), response.getErrorMessage());
                                }
                                hideProgress();
                            }
                        });
                    }
                    // The mode ends at once without waiting for the response; the progress dialog
                    // covers the request.
                    mode.finish();
                    ret = true;
                    break;
                case R.id.ic_cancel:
                    mode.finish();
                    ret = true;
                    break;
                // Returning false leaves any other menu item unhandled.
                default:
                    ret = false;
            }
            return ret;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Clearing actionMode lets onClick and onLongClick respond again; both ignore taps while
            // it is set.
            actionMode = null;
            // Drops the highlight that onLongClick set on the row.
            selectedView.setSelected(false);
        }
    };
    private void showPlayServicesErrorDialog(int statusCode) {
        com.google.android.gms.common.GooglePlayServicesUtil.showErrorDialogFragment(statusCode, getActivity(), 9000);
    }

    public static NeighborhoodFragment newInstance() {
        return new NeighborhoodFragment();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.debug("onConnectionSuspended = " + i);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        try {
            // Only token 0, the channel query, is handled; a null cursor leaves the list as it
            // was.
            if(token == 0 && cursor != null) {
                // The old decoration is removed first so headers don't stack up on each new query.
                if (headerDecoration != null)
                    recyclerView.removeItemDecoration(headerDecoration);
                mCursor = cursor;
                // An open action mode refers to a row of the old cursor, so it is closed before
                // the swap.
                if(actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                List<String> headerList = new ArrayList<String>();
                headerList.add(getAppContext().getString(R.string.driving_channel_header_title1));
                headerList.add(getAppContext().getString(R.string.driving_channel_header_title2));
                // rebuild the section headers for the new cursor
                headerDecoration = new com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder()
                        .setAdapter(channelAdapter)
                        .setRecyclerView(recyclerView)
                        .setStickyHeadersAdapter(new StickyHeaderAdapter(mCursor, headerList), false)
                        .build();
                recyclerView.addItemDecoration(headerDecoration);

                channelAdapter.changeCursor(cursor);
                // The empty view follows the adapter count, so a query that returns no rows shows
                // it.
                setContentEmpty(channelAdapter.getItemCount() == 0);
                setContentShown(true);

                Logger.error(TAG, "onQueryComplete = " + token + " count = " + channelAdapter.getItemCount()
                        + " mCursor.getColumnCount() = " + mCursor.getColumnCount() + " count = " +
                        mCursor.getCount());
            }
        } catch (Exception e) {
            // An exception during the swap is printed instead of being thrown back to the query
            // handler.
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.debug("onLocationChanged = " + location);
        if (location != null) {
            Logger.debug("Updated Location : lat[", location.getLatitude(), "] long[", location.getLongitude(), "]");
        }
        // A null location is stored too; loadData then logs and skips the sync.
        currentLocation = location;

        loadData();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("onConnected = " + bundle);
        // startLocationUpdates repeats this check and also needs a connected client, which holds
        // inside onConnected.
        if(!locationUpdatesStarted)
            startLocationUpdates();

        // The last known location may be null, and loadData then skips the sync until
        // onLocationChanged delivers one.
        currentLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
        loadData();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        Logger.debug("onConnectionFailed = " + connectionResult);
        // A resolvable failure opens the Play services resolution; otherwise the error dialog is
        // shown for the error code.
        if(connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), 9000);
            } catch (IntentSender.SendIntentException e) {
                Logger.logException(e);
            }
        } else {
            showPlayServicesErrorDialog(connectionResult.getErrorCode());
        }
    }

    @Override
    public void onMessage(String sipId) {
        this.selectedId = sipId;
        // Rebinds every row on the view's queue, so only the row matching selectedId shows its
        // animation.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                channelAdapter.notifyItemRangeChanged(0, channelAdapter.getItemCount());
            }
        });
    }

    @Override
    public void onDataLoaded() {
        // Clears the highlighted channel and rebinds only if one was set, so repeated calls do
        // nothing.
        if(this.selectedId != null) {
            this.selectedId = null;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    channelAdapter.notifyItemRangeChanged(0, channelAdapter.getItemCount());
                }
            });
        }
    }

    @Override
    public void loadData() {
        if(currentLocation == null) {
            Logger.error(TAG, "onRefresh mCurrentLocation is NULL!!!!");
        } else {
            // The sync starts from the RecyclerView's message queue and reads currentLocation when
            // it runs.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    SyncManager.getInstance().syncLocalChannels(getAppContext(), currentLocation, new SyncCallback() {
                        @Override
                        public void onResult(boolean success, String errMsg) {
                            // A failed sync is only logged, so the list keeps showing the channels
                            // already stored.
                            if (success)
                                loadChannels();
                            Logger.info("syncChannel success = ", success, " [", errMsg, "]");
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean hasMore() {
        boolean hasMore = true;
        // Returns false only while actionMode is set.
        if(actionMode != null) {
            // A refresh while the action mode is open closes the mode.
            actionMode.finish();
            hasMore = false;
        }
        return hasMore;
    }

    public Uri getContentUri() {
        return ChannelContract.CONTENT_URI;
    }

    public String getSortOrder() {
        // Rows come ordered by subtype, so subtype 0 rows come before subtype 1 rows.
        return "subtype ASC";
    }

    protected void loadChannels() {
        // check whether a cached location exists
        if(currentLocation == null) {
            // Without a location the list is shown empty and the refresh spinner stops. If GPS is
            // off, the user is asked to open the location settings and no query runs.
            Logger.warn("Not exist cached location.");
            this.setContentShown(true);
            this.setContentEmpty(true);
            this.stopRefreshing();

            // With GPS on, the query below still runs and shows the channels already stored.
            if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                        .title(R.string.app_name)
                        .content(R.string.quest_gps_setting)
                        .callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                                Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(viewIntent);
                            }
                        })
                        .positiveText(android.R.string.yes)
                        .negativeText(android.R.string.cancel)
                        .show();
                return;
            }
        }

        // Cancelling token 0 keeps an older, slower query from delivering its cursor after this
        // one.
        this.queryHandler.cancelOperation(0);
        // Selects rows with type 0, ordered by getSortOrder.
        this.queryHandler.startQuery(0, null, getContentUri(), null, "type=?",
                new String[]{String.valueOf(0)},
                getSortOrder());
    }

    protected void startLocationUpdates() {
        Logger.error(TAG, "startLocationUpdates");
        if(apiClient != null
                && apiClient.isConnected() && !locationUpdatesStarted) {
            // The flag is set before the request, so a second call while connected returns without
            // registering again.
            locationUpdatesStarted = true;
            com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    protected void stopLocationUpdates() {
        Logger.error(TAG, "stopLocationUpdates");
        if(apiClient != null && apiClient.isConnected()) {
            // Removal needs a connected client; the flag is cleared either way, so a later
            // connection can register again.
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        locationUpdatesStarted = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler is created before loadChannels, which uses it, and it reports back through
        // onQueryComplete.
        this.queryHandler = new WeakQueryHandler(getAppContext(), this);

        // mCursor may still be null here; the adapter receives the query's cursor in
        // onQueryComplete.
        this.channelAdapter = new NeighborhoodAdapter(this, mCursor);
        recyclerView.setAdapter(channelAdapter);
        setContentShown(true);

        this.addItemDecoration();
        // initLocationClient must run before loadChannels, which reads locationManager when no
        // location is cached yet.
        initLocationClient();
        loadChannels();
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while the action mode is open.
        if(actionMode == null) {
            int position = recyclerView.getChildAdapterPosition(view);
            // A view no longer in the adapter gives a position the cursor cannot move to, so the
            // tap is dropped.
            if(mCursor != null && mCursor.moveToPosition(position)) {
                ChannelItem item = ChannelItem.fromCursor(mCursor);
                Bundle args = new Bundle();
                args.putString("extra_sip_id", item.id);
                args.putString("extra_title", item.subject);
                args.putString("extra_thumb_url", item.thumb);
                args.putLong("extra_date", item.lastTalkTime);
                args.putLong("extra_count", item.onlineUserCount);

                // The channel's id, subject, thumb, last talk time and online count go to
                // TalkActivity as extras.
                TalkActivity.start(getAppContext(), args);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Updates are removed before disconnecting, since removal needs a connected client.
        stopLocationUpdates();
        if(apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        apiClient = null;
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug("onHiddenChanged hidden = " + hidden);
    }

    @Override
    public boolean onLongClick(View view) {
        boolean ret = false;
        // While the action mode is open, the press is not consumed and false is returned.
        if(actionMode == null) {
            int pos = recyclerView.getChildAdapterPosition(view);
            if(mCursor != null && mCursor.moveToPosition(pos)) {
                ChannelItem item = ChannelItem.fromCursor(mCursor);
                // Only subType 1 rows can be selected for leaving; for other rows the press is
                // still consumed and true is returned.
                if (item.subType == 1) {
                    // viewType here holds the adapter position of the pressed row.
                    item.viewType = pos;
                    view.setTag(item);
                    view.setSelected(true);
                    actionModeCallback.bindView(view);
                    // The fragment's activity is cast to AppCompatActivity to start the support
                    // action mode.
                    actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                }
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initLocationClient() {
        Logger.error(TAG, "initLocationClient");
        // locationManager is used only to check whether the GPS provider is on.
        locationManager = (LocationManager)getAppContext().getSystemService(Context.LOCATION_SERVICE);
        buildGoogleApiClient();
        createLocationRequest();
    }

    protected void createLocationRequest() {
        Logger.debug("createLocationRequest");
        locationRequest = new LocationRequest();
        // Asks for a fix every 60000 ms and accepts fixes as often as every 5000 ms, at high
        // accuracy.
        locationRequest.setInterval(60 * 1000L);
        locationRequest.setFastestInterval(5 * 1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Registers this fragment for both client callbacks and starts the client at once.
     * startLocationUpdates does nothing until apiClient.isConnected() holds.
     */
    protected synchronized void buildGoogleApiClient() {
        Logger.debug("buildGoogleApiClient");
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(getAppContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .build();
        apiClient.connect();
    }
}
