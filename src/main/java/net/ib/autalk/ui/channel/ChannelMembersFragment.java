/*
 * Lists a channel's members in a grid split into online and offline sections, and lets the user
 * send buddy requests and kick members. refreshData posts the stored credentials and the channel
 * id to chMembers.php through Volley, and the response refills the members list in place.
 * MemberListAdapter reads members, selectionMode, myId, headerLabels and actionMode straight from
 * this fragment. Kicking runs in a support action mode: setSelectionMode opens it, the adapter's
 * checkboxes fill the selection, and the remove item confirms with a dialog before kickMembers
 * posts the selected ids. Ending the action mode turns selection off and clears the selection.
 */
package net.ib.autalk.ui.channel;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.BaseResponse;
import net.ib.autalk.model.Friend;
import net.ib.autalk.model.PresenceResponse;
import net.ib.autalk.model.ResultResponse;
import net.ib.autalk.fragment.ActionBarCallbacks;
import net.ib.autalk.fragment.GridFragment;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

public class ChannelMembersFragment extends GridFragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener {

  static final String TAG = ChannelMembersFragment.class.getSimpleName();

  MemberListAdapter adapter;

  /**
   * Online members are added before offline ones, so members with the same section sit next to
   * each other under one sticky header.
   */
  ArrayList<Friend> members = new ArrayList<>();

  /**
   * Read by the adapter to show checkboxes. It is set from the "extra_kick" argument or by
   * setSelectionMode, and cleared when the action mode ends.
   */
  boolean selectionMode = false;

  /**
   * Indexed by Friend.getSection() in the adapter: index 0 is the online label and index 1 is the
   * offline label.
   */
  List<String> headerLabels = new ArrayList<>();

  private String sipId;

  /**
   * The signed-in user's "pref_id"; the adapter hides the checkbox on this member's row so the
   * user cannot select themselves.
   */
  String myId;

  /**
   * The extras should carry "extra_sip_id", the channel id sent as CH_ID, and may carry the
   * boolean "extra_kick" to open in selection mode.
   */
  public static ChannelMembersFragment newInstance(Bundle extras) {
    ChannelMembersFragment fragment = new ChannelMembersFragment();
    fragment.setArguments(extras);
    return fragment;
  }

  /**
   * Posts the stored ID, PW and Auth preferences with the target U_ID and the Type code to
   * buddyRequest.php. The caller's listener receives the parsed ResultResponse; on a Volley error
   * the exception is only logged and the listener is not called.
   */
  final void sendBuddyRequest(String userId, String type, Response.Listener<ResultResponse> listener) {
    String apiPath = String.format("%s/buddyRequest.php", "https://messenger.example/API");
    Map<String, String> params = new HashMap<>();
    params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
    params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
    params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
    params.put("U_ID", userId);
    params.put("Type", type);

    GsonRequest<ResultResponse> request =
        new GsonRequest<>(Request.Method.POST, apiPath, ResultResponse.class, null, listener, new Response.ErrorListener() {
          @Override public void onErrorResponse(VolleyError error) {
            Logger.logException(error);
          }
        });

    request.setParams(params);
    VolleyManager.addToRequestQueue(getAppContext(), request);
  }

  private void loadMembers() {
    String apiPath = String.format("%s/chMembers.php", "https://messenger.example/API");
    Map<String, String> params = new HashMap<>();
    params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
    params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
    params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
    params.put("CH_ID", sipId);

    GsonRequest<PresenceResponse> request =
        new GsonRequest<>(Request.Method.POST, apiPath, PresenceResponse.class, null,
            new Response.Listener<PresenceResponse>() {
              @Override
              public void onResponse(PresenceResponse response) {
                try {
                  if (response.isSuccess()) {
                    Logger.debug("getFriends success [", new Gson().toJson(response), "]");

                    // Clearing and refilling in place keeps the same list object that the adapter
                    // reads through fragment.members, so notifyDataSetChanged is enough to rebind.
                    members.clear();
                    members.addAll(response.getOnlineFriends());
                    members.addAll(response.getOfflineFriends());

                    adapter.notifyDataSetChanged();
                  } else {
                    response.logRegisterFailure();
                    AppUtils.showToast(getAppContext(), response.getErrorMessage());
                  }
                  // The response can arrive after the fragment's view is gone, so the content
                  // state is updated only while a view exists.
                  if (getView() != null) {
                    // 로딩상태 해제
                    setContentShown(true);
                    setContentEmpty(members.isEmpty());
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Logger.logException(error);
            AppUtils.showExceptionToast(getAppContext(), error);
            try {
              setContentShown(true);
              // 로딩상태 해제
              setContentEmpty(members.isEmpty());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });

    request.setParams(params);

    VolleyManager.addToRequestQueue(getAppContext(), request);
  }

  final void kickMembers() {
    showProgress(getString(R.string.loading));

    String apiPath = String.format("%s/chKick.php", "https://messenger.example/API");
    Map<String, String> params = new HashMap<>();
    params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
    params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
    params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
    params.put("CH_ID", sipId);
    // Kick is the adapter's bracketed id list, for example "[a,b]" for two selected members.
    params.put("Kick", adapter.getSelectedIds());

    GsonRequest<BaseResponse> request =
        new GsonRequest<>(Request.Method.POST, apiPath, BaseResponse.class, null,
            new Response.Listener<BaseResponse>() {
              @Override
              public void onResponse(BaseResponse response) {
                if (response.isSuccess()) {
                  Logger.debug("getFriends success [", new Gson().toJson(response), "]");
                  // The kicked members are read before actionMode.finish(), because ending the
                  // action mode clears the adapter's selection. removeAll matches entries through
                  // Friend.equals.
                  List<Friend> kickedMembers = adapter.getSelectedMembers();
                  members.removeAll(kickedMembers);

                  adapter.notifyDataSetChanged();
                  actionMode.finish();
                } else {
                  response.logRegisterFailure();
                  AppUtils.showToast(getAppContext(), response.getErrorMessage());
                }

                // Both outcomes end the loading, refreshing and progress states, so the screen is
                // never left busy after a reply.
                setContentShown(true);
                setContentEmpty(members.isEmpty());
                stopRefreshing();
                dismissProgress();
              }
            }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Logger.logException(error);
            setContentShown(true);
            setContentEmpty(members.isEmpty());
            stopRefreshing();
            dismissProgress();
          }
        });

    request.setParams(params);

    VolleyManager.addToRequestQueue(getAppContext(), request);
  }

  /**
   * Paired with the setContentShown(true) calls in the load callbacks once the request completes.
   */
  @Override public void refreshData() {
    setContentShown(false);
    loadMembers();
  }

  /**
   * The selection is cleared and the data set is invalidated so that every visible row rebinds
   * with or without checkboxes. An action mode is started only when none is open, so repeated
   * calls don't stack modes. The host activity must be an AppCompatActivity for the cast.
   */
  public void setSelectionMode(boolean selectionMode) {
    this.selectionMode = selectionMode;
    adapter.clearSelection();
    adapter.notifyDataSetInvalidated();
    if (actionMode == null) {
      actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
    }
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle extras = getArguments();
    sipId = extras.getString("extra_sip_id");
    // Taking the flag straight from the argument lets the first bind already show checkboxes,
    // before the posted setSelectionMode call opens the action mode.
    selectionMode = extras.getBoolean("extra_kick");

    myId = PrefUtils.getPref(getAppContext(), "pref_id");

    // Headers to split the grid view
    headerLabels.add(getString(R.string.online));
    headerLabels.add(getString(R.string.offline));

    adapter = new MemberListAdapter(this, getAppContext(), members);
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(this);
    gridView.setOnItemLongClickListener(this);

    refreshData();

    if (selectionMode) {
      // Posting to gridView defers the action mode start until after onActivityCreated returns.
      gridView.post(new Runnable() {
        @Override public void run() {
          setSelectionMode(true);
        }
      });
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    Logger.error(TAG, "onDestroy");
  }

  @Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
    return false;
  }

  @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    // Row clicks open friend info only outside an action mode. The position indexes members
    // directly, matching the adapter's position-based item ids.
    if (actionMode == null) {
      Friend member = members.get(position);
      if (member != null) {
        getCallbacks().onFragmentEvent(Event.show_friend_info, member.getId());
      }
    }
  }

  private ActionBarCallbacks actionModeCallback = new ActionBarCallbacks() {

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.kick_member_context_menu, menu);
      return true;
    }

    @Override public boolean onPrepareActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
      // Returning false reports that the menu inflated in onCreateActionMode needs no update.
      return false;
    }

    @Override public boolean onActionItemClicked(android.support.v7.view.ActionMode actionMode, MenuItem item) {

      // getIdentifier returns the framework's close-button id, or 0 if the framework has none; the
      // match is only logged.
      if(Resources.getSystem().getIdentifier("action_mode_close_button", "id","android") == item.getItemId()) {
        Logger.error(TAG, "onActionItemClicked action_mode_close_button");
      }

      switch (item.getItemId()) {
      // Remove asks for confirmation first. Yes starts kickMembers, while No closes the dialog and
      // keeps the action mode and the selection.
      case R.id.ic_remove:
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
            .title(R.string.kick_member)
            .content(R.string.quest_kick_member)
            .callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
              @Override
              public void onPositive(com.afollestad.materialdialogs.MaterialDialog materialDialog) {
                showProgress(getString(R.string.loading));
                kickMembers();
              }

              @Override
              public void onNegative(com.afollestad.materialdialogs.MaterialDialog materialDialog) {

              }
            })
            .positiveText(android.R.string.yes)
            .negativeText(android.R.string.no)
            .build()
            .show();

        break;
      case R.id.ic_cancel: {
        actionMode.finish();
        break;
      }
      default:
        // Items that are not handled here return false, so the click is left to other handlers.
        return false;
      }

      return true;
    }

    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
      // This runs for finish() calls and for the close button alike. Resetting actionMode makes
      // row clicks open friend info again, and rebinding drops the checkboxes.
      actionMode = null;
      selectionMode = false;

      adapter.clearSelection();
      adapter.notifyDataSetInvalidated();
    }
  };

}
