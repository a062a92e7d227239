/*
 * Hosts a base search fragment in one content frame and stacks either a detail fragment or an
 * invite fragment over it, hiding the search fragment. Each stacked fragment gets a back-stack
 * entry named after its class's simple name. onBackStackChanged and onCreateOptionsMenu read the
 * top entry's name to pick the title and menu items. Child fragments drive navigation through
 * onFragmentEvent, and EventBus ActionEvents can close the screen. Back presses and the home
 * button first go through handleBack, which decides whether the default handling runs. EventBus
 * registration follows onStart and onStop.
 */
package net.ib.autalk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import net.ib.autalk.R;
import net.ib.autalk.model.Channel;
import net.ib.autalk.fragment.BrandedActivity;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.fragmentevent.EventListener;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.ui.channel.ChannelDetailFragment;
import net.ib.autalk.ui.channel.ChannelEditDialog;
import net.ib.autalk.ui.channel.ChannelSearchFragment;
import net.ib.autalk.ui.channel.InviteFriendFragment;

public class AddChannelActivity extends BrandedActivity implements
        FragmentManager.OnBackStackChangedListener, View.OnClickListener, EventListener {

    private static final String TAG = AddChannelActivity.class.getSimpleName();

    private ChannelSearchFragment searchFragment;
    private ChannelDetailFragment infoFragment;
    private InviteFriendFragment inviteFragment;

    private boolean showEditMenu = false;

    /**
     * A non-Activity context (for example a service or the application) needs
     * FLAG_ACTIVITY_NEW_TASK to start an activity. CLEAR_TOP and SINGLE_TOP make an instance
     * already on top of that task receive the intent instead of a new copy being made. A null args
     * bundle just means no extras.
     */
    public static void start(Context context, Bundle args) {
        Intent intent = new Intent(context, AddChannelActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }

    /**
     * Resets showEditMenu, so the edit item stays hidden until a later show_edit_channel_menu
     * event sets the flag again. The back-stack name set below must match ChannelDetailFragment's
     * simple name, because onBackStackChanged and onCreateOptionsMenu compare against it.
     * commitAllowingStateLoss lets this run after onSaveInstanceState without throwing, at the
     * cost of possibly losing the transaction on restore.
     */
    private void showChannelInfo(Channel channel) {
        showEditMenu = false;
        infoFragment = ChannelDetailFragment.newInstance(channel.getChannelId());
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
                        R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
                .add(R.id.content_frame, infoFragment,
                        ChannelDetailFragment.class.getSimpleName())
                .hide(searchFragment)
                .addToBackStack(ChannelDetailFragment.class.getSimpleName())
                .commitAllowingStateLoss();

        FlurryAgent.onEvent("Channel Info");
    }

    final void showInviteFriends(final String channelId) {
        Logger.error(TAG, "showInviteFriendsFragment = " + channelId);

        // The home, title and back controls are turned off while inviting; handleBack finishes the
        // whole activity when this entry is on top.
        getActionBarController().setHomeButtonEnabled(false);
        getActionBarController().setTitleVisible(false);
        getActionBarController().setBackButtonEnabled(false);

        inviteFragment = InviteFriendFragment.newInstance(channelId, true);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
                        R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
                .add(R.id.content_frame, inviteFragment,
                        InviteFriendFragment.class.getSimpleName())
                .hide(searchFragment)
                .addToBackStack(
                        InviteFriendFragment.class.getSimpleName())
                .commitAllowingStateLoss();

        FlurryAgent.onEvent("Invite Friends");
    }

    /**
     * Uses replace with no back-stack entry, so the search fragment is the base of the stack. That
     * is the count == 0 case in handleBack, onBackStackChanged and onCreateOptionsMenu.
     */
    private void showSearchChannels() {
        searchFragment = ChannelSearchFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.content_frame, searchFragment,
                        ChannelSearchFragment.class.getSimpleName()).commitAllowingStateLoss();

        FlurryAgent.onEvent("Search Channel");
    }

    /**
     * Any dialog still registered under the same tag is removed in the same transaction that shows
     * the new one. The entry is pushed with a null name, so onBackStackChanged returns early while
     * it is on top and the title and menu stay unchanged.
     */
    private void showCreateChannel() {
        final String tag = ChannelEditDialog.class.getSimpleName();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ChannelEditDialog editDialog = ChannelEditDialog.newInstance(null);
        editDialog.show(ft, tag);

        FlurryAgent.onEvent("Create Channel");
    }

    private void editChannel() {
    }

    /**
     * Navigate back to upper navigation
     */
    private boolean handleBack() {

        // A true result tells the caller to go on with default back handling (super.onBackPressed
        // or navigateBack). False swallows the press. With an empty stack the result is whatever
        // searchFragment.clearKeywordIfSet() returns, or false if there is no search fragment.
        // With the invite entry on top the activity finishes here and true is still returned. Any
        // other top entry returns true, so the caller pops it. Example: stack
        // [ChannelDetailFragment] gives count 1 and a name other than the invite one, so true;
        // super.onBackPressed pops the detail and the search title comes back.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            if (searchFragment != null) {
                if (searchFragment.clearKeywordIfSet()) {
                    return true;
                }
            }

            return false;

        } else if (getSupportFragmentManager().getBackStackEntryAt(count - 1).
                getName().equals(InviteFriendFragment.class.getSimpleName())) {
            finish();
            return true;
        }

        return true;
    }

    /**
     * Each case expects a specific payload type: show_invite_friends needs a String channel id,
     * show_channel_info a Channel, and show_edit_channel_menu a Boolean. A null Boolean throws on
     * unboxing. Setting showEditMenu does not rebuild the menu by itself; it takes effect at the
     * next supportInvalidateOptionsMenu, such as the one onBackStackChanged makes.
     */
    @Override
    public void onFragmentEvent(Event event, final Object obj) {
        switch (event) {
            case show_invite_friends: {
                // The invite screen opens 300 ms later on the main looper, not inside this
                // callback.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showInviteFriends((String) obj);
                    }
                }, 300);
            }
            break;
            case update_channel_info: {
                // Reloads only when a detail fragment exists and is on screen; otherwise the event
                // is dropped.
                if (infoFragment != null && infoFragment.isVisible()) {
                    infoFragment.loadChannelInfo();
                }
            }
            break;
            case show_channel_info:
                showChannelInfo((Channel) obj);
                break;
            case show_edit_channel_menu:
                showEditMenu = (Boolean) obj;
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation (underlying screen fades in, this one slides down) mirrors the slide-in
        // from the bottom set in onCreate.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
    }

    /**
     * Event handling
     */

    protected void registerBus() {
        // The isRegistered checks make repeated calls harmless, such as onDestroy calling
        // unregisterBus after onStop already did.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void unregisterBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        if (handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        // The title comes from the top entry's name. Example: after showChannelInfo the count is 1
        // and the name is ChannelDetailFragment's simple name, so channel_info is shown. An entry
        // with an empty or null name, such as the create-channel dialog, returns before the menu
        // is invalidated. An empty stack restores the search title.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {

            FragmentManager.BackStackEntry backEntry =
                    getSupportFragmentManager().getBackStackEntryAt(count - 1);
            String tag = backEntry.getName();
            if (TextUtils.isEmpty(backEntry.getName())) {
                return;
            }
            if (tag.equals(ChannelDetailFragment.class.getSimpleName())) {
                // Show channel info
                showTitleRes(R.string.channel_info);

            } else if (tag.equals(InviteFriendFragment.class.getSimpleName())) {
                showTitleRes(R.string.invite_friend);
            }

        } else {
            // Show search channel
            showTitleRes(R.string.search_channels);
        }

        // Forces onCreateOptionsMenu to run again, since the menu items depend on the top entry.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);

        // Set title
        showTitleRes(R.string.search_channels);

        // Setup back button
        getActionBarController().setHomeButtonEnabled(true);
        getActionBarController().setTitleVisible(false);
        getActionBarController().setBackButtonEnabled(true);

        // Back stack menu which can be changed after fragment transaction
        // We must redraw the options menu items
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Add channel search fragment. A recreated activity keeps the restored fragments and back
        // stack, and takes up their fields, title and menu again.
        if (savedInstanceState == null) {
            showSearchChannels();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            // Lookups by tag work because each add or replace above passes the class's simple name
            // as the fragment tag. A fragment that was not restored leaves its field null.
            searchFragment = (ChannelSearchFragment) fm.findFragmentByTag(
                    ChannelSearchFragment.class.getSimpleName());
            infoFragment = (ChannelDetailFragment) fm.findFragmentByTag(
                    ChannelDetailFragment.class.getSimpleName());
            inviteFragment = (InviteFriendFragment) fm.findFragmentByTag(
                    InviteFriendFragment.class.getSimpleName());
            onBackStackChanged();
        }
    }

    /**
     * Three layouts follow. With the detail entry on top, the menu is inflated only when
     * showEditMenu is set, and then only the edit item shows. With the invite entry on top, only
     * the invite item shows. With an empty stack, the invite and edit items are hidden and the add
     * item is left visible. A top entry with any other name gets no items. Any exception is
     * printed and swallowed, and true is always returned, so the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count > 0) {
                String tag = getSupportFragmentManager().getBackStackEntryAt(
                        count - 1).getName();

                if (tag.equals(ChannelDetailFragment.class.getSimpleName())) {
                    if (showEditMenu) {
                        getMenuInflater().inflate(R.menu.add_channel_context_menu, menu);
                        menu.findItem(R.id.ic_add_invite_friend).setVisible(false);
                        menu.findItem(R.id.ic_edit_channel).setVisible(true);
                        menu.findItem(R.id.ic_add).setVisible(false);
                    }

                } else if (tag.equals(InviteFriendFragment.class.getSimpleName())) {
                    getMenuInflater().inflate(R.menu.add_channel_context_menu, menu);
                    menu.findItem(R.id.ic_add_invite_friend).setVisible(false); // Hide

                    // Without an invite fragment the item stays disabled with the bt_person_add_p
                    // icon; the _n icon is used only when isInviteEnabled() returns true.
                    boolean enabled = false;
                    if (inviteFragment != null) {
                        enabled = inviteFragment.isInviteEnabled();
                    }
                    menu.findItem(R.id.ic_edit_channel).setVisible(false);
                    menu.findItem(R.id.ic_add).setVisible(false);
                    menu.findItem(R.id.ic_add_invite_friend).setVisible(true);
                    menu.findItem(R.id.ic_add_invite_friend).setEnabled(enabled);
                    menu.findItem(R.id.ic_add_invite_friend).setIcon(
                            enabled ? R.drawable.bt_person_add_n : R.drawable.bt_person_add_p);
                }
            } else {
                getMenuInflater().inflate(R.menu.add_channel_context_menu, menu);
                menu.findItem(R.id.ic_edit_channel).setVisible(false);
                menu.findItem(R.id.ic_add_invite_friend).setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


    @Override
    protected void onDestroy() {
        unregisterBus();
        super.onDestroy();
    }

    /**
     * EventBus delivers ActionEvent instances to this onEvent method while the activity is
     * registered.
     */
    public void onEvent(ActionEvent event) {
        Log.e(TAG, "onEvent = " + event);

        switch (event.type) {
            case AT_ACTION:
                switch (event.action) {
                    case AT_ACTION_CLOSE:
                        // Close this
                        EventBus.getDefault().removeStickyEvent(event);
                        // finish is posted to the UI thread because the event may arrive on
                        // another thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Every item, including unknown ids, is reported as handled by returning true. Home calls
     * navigateBack only when handleBack allows it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (handleBack()) {
                    navigateBack();
                }
                break;

            case R.id.ic_add_invite_friend:
                if (inviteFragment != null) {
                    // sendInvites runs only when an invite fragment has been created in this
                    // activity instance or found again on recreation.
                    inviteFragment.sendInvites();
                }
                break;
            case R.id.ic_add:
                // Add channel
                showCreateChannel();
                break;
            case R.id.ic_edit_channel:
                // Edit channel
                editChannel();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBus();

        // [Flurry]
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBus();

        // [Flurry]
        FlurryAgent.onEndSession(this);
    }
}
