/*
 * Shows a channel's details in a dialog-style progress fragment: a header with logo, subject,
 * owner, description and join button above a grid of members. onActivityCreated reads the channel
 * id from the bundle that newInstance filled, builds the header, grid, adapter and scroll
 * listener, then calls loadChannelInfo. That method POSTs the stored login values and the channel
 * id, and on success refills the shared items list, the header and channelInfo. Tapping join calls
 * postChannelStatus with the type "JOIN".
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
import net.ib.autalk.fragment.DialogProgressFragment;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.ui.widget.MultiSwipeRefreshLayout;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

public class ChannelInfoFragment extends DialogProgressFragment {

  private static final String tag = ChannelInfoFragment.class.getSimpleName();

  /**
   * Only a loading indicator, because the pull gesture is disabled in onActivityCreated.
   */
  protected MultiSwipeRefreshLayout swipeRefreshLayout;
  GridViewWithHeaderAndFooter gridView;
  ChannelInfoAdapter adapter;
  View infoView;

  String channelId;

  private View stickyView;

  /**
   * Shared with the adapter by reference. Each successful load clears and refills this same list,
   * so the adapter always reads current data.
   */
  List<Friend> items = new ArrayList<Friend>();

  ChannelDetail channelInfo;

  /**
   * Puts the id under the key that onActivityCreated reads, so the fragment must be created here
   * for that lookup to succeed.
   */
  public static ChannelInfoFragment newInstance(String channelid) {
    ChannelInfoFragment fragment = new ChannelInfoFragment();

    Bundle args = new Bundle();
    args.putString("extra_sip_id", channelid);
    fragment.setArguments(args);

    return fragment;
  }

  public ChannelInfoFragment() {
  }

  /**
   * Relies on swipeRefreshLayout and infoView, so it may only be called after onActivityCreated
   * has assigned them.
   */
  public void loadChannelInfo() {
    // Posting defers turning on the indicator until the layout is attached, and runs it on the UI
    // thread.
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

    // Each load first resets the logo to the empty-group image, so an earlier picture is not left
    // showing.
    final ImageView logo = (ImageView) infoView.findViewById(R.id.logo);
    logo.setImageResource(R.drawable.img_group_empty);

    GsonRequest<ChannelDetail> request =
        new GsonRequest<ChannelDetail>(Request.Method.POST, url, ChannelDetail.class, null,
            new Response.Listener<ChannelDetail>() {

              @Override
              public void onResponse(ChannelDetail response) {
                try {
                  if (response.isSuccess()) {
                    Logger.debug("getChannelInfo success [", new Gson().toJson(response).toString(), "]");

                    channelInfo = response;

                    // A reload replaces the members wholesale, keeping the server's order and any
                    // repeated entries.
                    items.clear();
                    items.addAll(response.friends);
                    adapter.notifyDataSetChanged();

                    // Without a photo URL the logo stays on the empty-group image.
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
                    // Hidden when joined is "Y"; shown for any other value.
                    button.setVisibility(response.joined.equals("Y") ? View.GONE : View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {

                      @Override
                      public void onClick(final View v) {
                        // Disabled at once so repeated taps cannot queue more join requests while
                        // one is in flight.
                        v.setEnabled(false);

                        postChannelStatus(channelId, "JOIN",
                                          new Response.Listener<ActionResponse>() {

                                            @Override
                                            public void onResponse(ActionResponse response) {
                                              // A successful join hides the button and posts a
                                              // channel-update action event; a failure response
                                              // enables it again for a retry.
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
                    // The failure is logged and its message shown as a toast, and the grid and
                    // header keep what they showed before.
                    response.logRegisterFailure();
                    AppUtils.showToast(getAppContext(), response.getErrorMessage());
                  }

                  // The indicator is stopped here and again in the catch block, so it ends whether
                  // the response is handled or throws.
                  swipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                  e.printStackTrace();

                  swipeRefreshLayout.setRefreshing(false);
                }
              }
            }, new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                // A network or parse error is logged and the indicator stops; no toast is shown,
                // and the header and grid are left unchanged.
                Logger.logException(error);
                swipeRefreshLayout.setRefreshing(false);
              }
            });

    request.setParams(params);
    VolleyManager.addToRequestQueue(getAppContext(), request);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle args = getArguments();
    channelId = args.getString("extra_sip_id");

    swipeRefreshLayout = (MultiSwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
    swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                                               android.R.color.holo_orange_light, android.R.color.holo_red_light);

    // Turning the layout off blocks the user's pull gesture, while loadChannelInfo can still show
    // the indicator.
    swipeRefreshLayout.setEnabled(false);

    gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid);

    adapter = new ChannelInfoAdapter(this, getAppContext(), items);

    // The header is inflated without a parent and must be added to the grid before setAdapter.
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
          // If the first child's top is -81, unary minus then integer division give 81 / 2 = 40,
          // so the logo moves down 40 pixels.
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
   * POSTs a status change of the given type for the channel, with the stored login values. The
   * callback receives only parsed responses; network errors are logged and shown as a toast.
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
        AppUtils.showExceptionToast(getAppContext(), error);
      }
    });

    request.setParams(params);
    VolleyManager.addToRequestQueue(getAppContext(), request);
  }

}
