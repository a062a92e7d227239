/*
 * Shows one channel's details: a header with logo, subject, owner, description and join button,
 * above a grid of the channel's members. The channel id travels in the arguments bundle from
 * newInstance to onActivityCreated, which builds the views, adapter and scroll listener and then
 * calls loadChannelInfo. That method POSTs the stored login values and channel id to the info
 * endpoint, and on success fills the shared items list, the header and channelInfo. The join
 * button sends its request through postChannelStatus, and buildArguments reads channelInfo, so it
 * works only after a load has succeeded.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.ActionResponse;
import net.ib.autalk.model.ChannelDetail;
import net.ib.autalk.model.Friend;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.ui.widget.MultiSwipeRefreshLayout;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

public class ChannelDetailFragment extends ProgressFragment {

  private static final String tag = ChannelDetailFragment.class.getSimpleName();

  /**
   * Serves only as a loading indicator, because pull-to-refresh is switched off in
   * onActivityCreated.
   */
  protected MultiSwipeRefreshLayout swipeRefreshLayout;
  GridViewWithHeaderAndFooter gridView;
  ChannelDetailAdapter adapter;
  View infoView;

  String channelId;

  private View stickyView;

  /**
   * Shared with the adapter, which reads it by position. Each successful load clears and refills
   * it in place rather than replacing it, so the adapter keeps seeing the same list.
   */
  List<Friend> items = new ArrayList<Friend>();

  /**
   * Null until the first successful response arrives.
   */
  ChannelDetail channelInfo;

  /**
   * The id is stored under the key that onActivityCreated reads back, so the fragment must be
   * built here for that read to find it.
   */
  public static ChannelDetailFragment newInstance(String channelid) {
    ChannelDetailFragment fragment = new ChannelDetailFragment();

    Bundle args = new Bundle();
    args.putString("extra_sip_id", channelid);
    fragment.setArguments(args);

    return fragment;
  }

  public ChannelDetailFragment() {
  }

  /**
   * Uses swipeRefreshLayout and infoView, so it can run only after onActivityCreated has set them.
   */
  public void loadChannelInfo() {
    // Posted to the layout's queue so the indicator is turned on on the UI thread once the view is
    // attached, not immediately.
    swipeRefreshLayout.post(new Runnable() {

      @Override
      public void run() {
        swipeRefreshLayout.setRefreshing(true);
      }
    });

    String url = String.format("%s/chInfo.php", "https://chat.example/API");
    Map<String, String> params = new HashMap<String, String>();
    params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
    params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
    params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
    params.put("CH_ID", channelId);

    // Each request first resets the logo to the empty-group image, so no earlier picture shows
    // while the request is pending.
    final ImageView logo = (ImageView) infoView.findViewById(R.id.logo);
    logo.setImageResource(R.drawable.img_group_empty);

    GsonRequest<ChannelDetail> request = new GsonRequest<ChannelDetail>(Request.Method.POST, url,
        ChannelDetail.class, null,
        new Response.Listener<ChannelDetail>() {

          @Override
          public void onResponse(ChannelDetail response) {
            try {
              if (response.isSuccess()) {
                Logger.debug("getChannelInfo success [", new Gson().toJson(response).toString(), "]");

                channelInfo = response;

                // Clearing before adding makes a reload replace the member list; entries are kept
                // in the order and number the server sent.
                items.clear();
                items.addAll(response.friends);
                adapter.notifyDataSetChanged();

                // With no photo, the logo keeps the empty-group image set before the request.
                if (!TextUtils.isEmpty(response.photo)) {
                  VolleyManager.getImageLoader(getAppContext()).get(response.photo, ImageLoader.getImageListener(logo,
                      R.drawable.img_group_empty, R.drawable.img_group_empty));
                }

                ((TextView) infoView.findViewById(R.id.tv_subject)).setText(response.subject);
                ((TextView) infoView.findViewById(R.id.tv_owner)).setText(response.ownerName);
                if (!TextUtils.isEmpty(response.description)) {
                  ((TextView) infoView.findViewById(R.id.tv_description)).setText(response.description);
                } else {
                  infoView.findViewById(R.id.tv_description).setVisibility(View.GONE);
                }
                Button button = (Button) infoView.findViewById(R.id.btn_join);
                // A joined value of "Y" hides the button; any other value shows it.
                button.setVisibility(response.joined.equals("Y") ? View.GONE : View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(final View v) {
                    // Disabled at once so repeated taps cannot send several join requests while
                    // one is pending.
                    v.setEnabled(false);

                    postChannelStatus(channelId, "JOIN",
                        new Response.Listener<ActionResponse>() {

                          @Override
                          public void onResponse(ActionResponse response) {
                            // On success the button is hidden and a channel-update action event is
                            // posted. A failure response re-enables it so the user can try again.
                            if (response.isSuccess()) {
                              v.setVisibility(View.GONE);
                              AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_CHANNEL_UPDATE), true);
                            } else {
                              v.setEnabled(true);
                            }
                          }
                        });
                  }
                });
              } else {
                // A failure response is logged and its error message shown as a toast; the list
                // and header keep their earlier contents.
                response.logRegisterFailure();
                AppUtils.showToast(getAppContext(), response.getErrorMessage());
              }

              dismissProgress();
            } catch (Exception e) {
              e.printStackTrace();
            } finally {
              // Runs after success, a failure response or a caught exception alike, so the
              // indicator always stops once a response has been parsed.
              swipeRefreshLayout.setRefreshing(false);
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // Network and parse errors from Volley end up here: the indicator stops, the error is
        // shown as a toast and the progress is dismissed.
        Logger.logException(error);
        swipeRefreshLayout.setRefreshing(false);
        AppUtils.showExceptionToast(getAppContext(), error);
        dismissProgress();
      }
    });

    request.setParams(params);
    VolleyManager.addToRequestQueue(getAppContext(), request);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    swipeRefreshLayout = (MultiSwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
    swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
        android.R.color.holo_orange_light, android.R.color.holo_red_light);

    // Disabling the layout blocks the user's pull gesture, while loadChannelInfo still drives the
    // indicator.
    swipeRefreshLayout.setEnabled(false);

    Bundle args = getArguments();
    channelId = args.getString("extra_sip_id");

    gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid);

    adapter = new ChannelDetailAdapter(this, getAppContext(), items);

    // The header is inflated without a parent and added to the grid before setAdapter is called.
    infoView = LayoutInflater.from(getAppContext()).inflate(R.layout.info_layout, null);
    stickyView = infoView.findViewById(R.id.sticky);
    gridView.addHeaderView(infoView);
    gridView.setAdapter(adapter);

    infoView.setClickable(false);
    final ImageView logo = (ImageView) infoView.findViewById(R.id.logo);

    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        // parallax: move the logo at half the scroll speed of the first row
        if (visibleItemCount != 0 && firstVisibleItem == 0) {
          // For example, a first child top of -81 gives 81 / 2 = 40 in integer division, so the
          // logo shifts down 40 pixels.
          logo.setTranslationY(-gridView.getChildAt(0).getTop() / 2);
        }
      }
    });

    loadChannelInfo();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_channel_info_layout, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Sends a status change of the given type for a channel, with the stored login values, to the
   * status endpoint. The caller's callback receives every parsed response, while network errors
   * are only logged.
   */
  final void postChannelStatus(String channelid, String type, Response.Listener<ActionResponse> callback) {

    String url = String.format("%s/chStatus.php", "https://chat.example/API");
    Map<String, String> params = new HashMap<String, String>();
    params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
    params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
    params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
    params.put("CH_ID", channelid);
    params.put("Type", type);

    GsonRequest<ActionResponse> request = new GsonRequest<ActionResponse>(Request.Method.POST, url,
        ActionResponse.class,
        null, callback, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Logger.logException(error);
      }
    });

    request.setParams(params);
    VolleyManager.addToRequestQueue(getAppContext(), request);
  }

  /**
   * Builds a bundle from the loaded channelInfo, which must be non-null; extra_info_type is true
   * only when channelType equals "T".
   */
  public Bundle buildArguments(String channelId) {
    Bundle args = new Bundle();
    args.putString("extra_sip_id", channelId);
    args.putString("extra_title", this.channelInfo.subject);
    args.putString("extra_thumb_url", this.channelInfo.photo);
    args.putBoolean("extra_info_type", this.channelInfo.channelType.equals("T"));
    args.putString("extra_info_desc", this.channelInfo.description);
    return args;
  }
}
