/*
 * Keeps a search fragment as the base of a single content frame and stacks an info fragment over
 * it when a child reports a selection through onFragmentEvent. The back stack decides the title:
 * any named entry shows the info title, and an empty stack shows the search title. canGoBack gates
 * both the system back press and the home button. Options menu creation is left to the superclass,
 * and only the home item is handled.
 */
package net.ib.autalk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.flurry.android.FlurryAgent;

import net.ib.autalk.R;
import net.ib.autalk.fragment.BrandedActivity;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.fragmentevent.EventListener;
import net.ib.autalk.ui.channel.BuddySearchFragment;
import net.ib.autalk.ui.channel.ChannelDetailFragment;
import net.ib.autalk.ui.channel.FriendInfoFragment;

public class AddFriendActivity extends BrandedActivity implements
        FragmentManager.OnBackStackChangedListener, View.OnClickListener,
        EventListener {

    private static final String TAG = AddFriendActivity.class.getSimpleName();

    private BuddySearchFragment searchFragment;
    private FriendInfoFragment infoFragment;

    private boolean editMenuEnabled = false;

    public static void start(Context context, Bundle args) {
        Intent intent = new Intent(context, AddFriendActivity.class);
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
     * The info fragment is added with no tag, and its back-stack entry reuses
     * ChannelDetailFragment's simple name. onBackStackChanged only checks that the name is
     * non-empty. Plain commit() throws IllegalStateException once state has been saved, so this
     * must run before onSaveInstanceState.
     */
    private void showFriendInfo(String buddyId) {
        infoFragment = FriendInfoFragment.newInstance(buddyId);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.anim_fragment_in,
                        R.anim.anim_fragment_out, R.anim.anim_fragment_close_in,
                        R.anim.anim_fragment_close_out)
                .add(R.id.content_frame, infoFragment).hide(searchFragment)
                .addToBackStack(ChannelDetailFragment.class.getSimpleName())
                .commit();

        FlurryAgent.onEvent("Friends Info");
    }

    /**
     * The existing search fragment is reused if there is one. The title is set directly because a
     * replace with no back-stack entry does not trigger onBackStackChanged.
     */
    private void showSearchFriends() {
        showTitleRes(R.string.search_friends);

        if (searchFragment == null) {
            searchFragment = BuddySearchFragment.newInstance();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.content_frame, searchFragment)
                .commitAllowingStateLoss();

        FlurryAgent.onEvent("Search Friends");
    }

    /**
     * With an empty stack, back proceeds only when a search fragment exists and
     * clearKeywordIfSet() returns true; otherwise the press is swallowed. Example: with the info
     * entry on top the count is 1, so true is returned and the caller pops back to search.
     */
    private boolean canGoBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return searchFragment != null && searchFragment.clearKeywordIfSet();
        }

        return true;
    }

    @Override
    public void onFragmentEvent(Event event, Object obj) {
        switch (event) {
            case show_friend_info:
                showFriendInfo((String) obj);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in,
                R.anim.slide_out_to_bottom);
    }

    @Override
    public void onBackPressed() {
        if (canGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // Any named top entry gets the info title, since the info fragment is the only one pushed
        // with a name.
        if (count > 0) {

            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager()
                    .getBackStackEntryAt(count - 1);
            if (TextUtils.isEmpty(backEntry.getName())) {
                return;
            }

            showTitleRes(R.string.friend_info);

        } else {
            // Show search friends
            showTitleRes(R.string.search_friends);
        }

        supportInvalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    /**
     * showSearchFriends runs on every create, recreation included. Because the field starts null,
     * a fresh search fragment replaces whatever the container restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        overridePendingTransition(R.anim.slide_in_from_bottom,
                android.R.anim.fade_out);

        // Back button
        getActionBarController().setHomeButtonEnabled(true);
        getActionBarController().setTitleVisible(false);
        getActionBarController().setBackButtonEnabled(true);

        // Back stack menu which can be changed after fragment transaction
        // We must redraw the options menu items
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Add friend search fragment
        showSearchFriends();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu of its own; menu handling is left entirely to BrandedActivity.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (canGoBack()) {
                    navigateBack();
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // [Flurry]
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }

    @Override
    protected void onStop() {
        super.onStop();

        // [Flurry]
        FlurryAgent.onEndSession(this);

    }
}
