/*
 * Hosts a talk room for one channel id. A TalkFragment fills the content frame, and side screens
 * (members, history, invite, friend info, channel detail) are added over the current top screen on
 * the back stack. The activity binds an ISipService and routes two streams to it: fragment
 * requests through onFragmentEvent and ActionEvents from EventBus. Those calls place, hang up and
 * clear calls, register the account and set the speaker level. Both paths share channelId,
 * talkFragment, the tick counter and the banner fields. The EventBus subscription exists only
 * between onStart and onStop.
 */
package net.ib.autalk.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfileState;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;
import net.ib.autalk.R;
import net.ib.autalk.fragment.BrandedActivity;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.fragmentevent.EventListener;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.sound.SoundPlayer;
import net.ib.autalk.ui.channel.ChannelDetailFragment;
import net.ib.autalk.ui.channel.ChannelEditDialog;
import net.ib.autalk.ui.channel.FriendInfoDialog;
import net.ib.autalk.ui.channel.FriendInfoFragment;
import net.ib.autalk.ui.channel.ChannelMembersFragment;
import net.ib.autalk.ui.channel.InviteFriendFragment;
import net.ib.autalk.ui.channel.TalkFragment;
import net.ib.autalk.ui.channel.TalkHistoryFragment;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.CounterAnimator;
import net.ib.autalk.utils.CounterListener;
import net.ib.autalk.utils.PrefUtils;
import net.ib.autalk.utils.SipCallRegistry;
import net.ib.autalk.utils.SipIdCallback;

/**
 * Fragments call back through EventListener.onFragmentEvent. Back-stack changes arrive at
 * onBackStackChanged, which keeps the title, the menu and currentFragment in step with the top
 * entry.
 */
public class TalkActivity extends BrandedActivity implements OnBackStackChangedListener,
      EventListener{
   static final String TAG = TalkActivity.class.getSimpleName();
   
   /**
    * With SINGLE_TOP and CLEAR_TOP, an instance already in the task receives onNewIntent instead
    * of a new onCreate. NEW_TASK lets a context that is not an activity start it. The optional
    * bundle becomes the extras that are read as extra_sip_id and extra_push_talk.
    */
   public static void start(Context context, Bundle bundle){
      Intent intent = new Intent(context, TalkActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      
      if(bundle != null){
         intent.putExtras(bundle);
      }
      context.startActivity(intent);
   }
   
   /**
    * True when the latest intent carried extra_push_talk. It makes onCreate and onNewIntent show
    * the banner, and makes finish start MainDummyActivity first.
    */
   private boolean isCallByPush = false; 
   /**
    * Built on tick_init, posted by startTickCounter, then removed and nulled by stopTickCounter.
    * Null means there is nothing to start.
    */
   private CounterAnimator tickCounter;
   /**
    * Bound to the main looper, so the banner, the tick counter and the delayed call-state checks
    * run on the UI thread whatever thread posted them.
    */
   final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Set by onBackStackChanged to the field below whose class name matches the top back-stack
    * entry, or to talkFragment when the stack is empty.
    */
   private Fragment currentFragment;
   /**
    * Each of these holds the instance most recently created by its show method. Other members use
    * them later: for example showEditChannelDialog reads channelInfoFragment, and onBackPressed
    * reads inviteFragment.
    */
   private ChannelMembersFragment membersFragment;
   private TalkHistoryFragment talkHistoryFragment;
   private InviteFriendFragment inviteFragment;   
   private FriendInfoFragment friendInfoFragment; 
   private ChannelDetailFragment channelInfoFragment;
   private int pendingState = -1;
   /**
    * Replaced on every showTalkFragment. Several handlers dereference it without a null check.
    * onCreate sets it before binding the service and before onStart registers for events.
    */
   TalkFragment talkFragment;
   
   /**
    * The session from the last call_hangup. AT_ACTION_TALK_RECALL dials it again through
    * make_call, and plays the error sound when it is null.
    */
   private SipCallSession lastCallSession = null;
   
   /**
    * Id of the room on show. Its first letter selects the menu in onCreateOptionsMenu. It is
    * assigned from extra_sip_id in onCreate, onNewIntent and show_talking_fragment, and also by
    * the banner's SipIdCallback.
    */
   String channelId;
   
   /**
    * The single banner this activity tracks. The banner's onRemoved callback sets it back to null.
    */
   Crouton crouton;
   
   /**
    * The sip id whose banner hideCrouton may hide. onRemoved resets it to an empty string.
    */
   String showCroutonId = "";
   
   /**
    * Hangs up the call session held by the talk fragment while that fragment is added. Any
    * exception other than RemoteException makes it return quietly; this covers a null session or
    * an unbound service.
    */
   private Runnable hangupRunnable = new Runnable() {
      
      @Override
      public void run() {
         try {
            if(talkFragment!=null && talkFragment.isAdded()){
               SipCallSession callSession = talkFragment.getCallSession();
               try {
                  getSipService().hangup(callSession.getCallId(), 0);
               }
               catch (RemoteException e) {
                  e.printStackTrace();
               }
            }
         }
         catch(Exception e) {
            return;
         }
      }
   };
   
   private Object syncLock = new Object();
   /**
    * Shows the incoming-talk banner for the bundle's extra_sip_id. When that id is the room
    * already open, extra_no_action is put into the caller's bundle before AppUtils.createCrouton
    * receives it. channelId must already be set, which onCreate and onNewIntent do before calling.
    * The banner itself is built 50 ms later on the main thread.
    */
   private void showTalkFromPush(final Bundle bundle){
      // Recorded at once, so a hideCrouton call that arrives during the 50 ms delay already
      // matches this id.
      showCroutonId  = bundle.getString("extra_sip_id");
      if(channelId.equals(showCroutonId)){
         bundle.putBoolean("extra_no_action", true);
      }  
      handler.postDelayed(new Runnable() {
         
         @Override
         public void run() {
            // Any banner still showing is cleared first, so at most one banner is tracked in
            // crouton, and the id is this banner's again.
            if(crouton!=null) {
               Crouton.clearCroutonsForActivity(TalkActivity.this);
               showCroutonId = bundle.getString("extra_sip_id");
            }
            
            // The callback lets the banner switch channelId to the id it reports. The later
            // call-state checks and the menu then use that id.
            crouton = AppUtils.createCrouton(TalkActivity.this, bundle, new SipIdCallback() {
               
               @Override
               public void onSipId(String channelId) {
                  TalkActivity.this.channelId = channelId;
               }
            });
            
            crouton.show();
            // The callback is attached after show(). onRemoved clears both fields, so until the
            // next push hideCrouton finds no banner to hide.
            crouton.setLifecycleCallback(new LifecycleCallback() {
               
               @Override
               public void onRemoved() {
                  Logger.error(TAG, "showCrouton onRemoved");
                  crouton = null;
                  showCroutonId = "";
               }
               
               @Override
               public void onDisplayed() {
                  Logger.error(TAG, "showCrouton onDisplayed");
                  
               }
            });
            
         }
      }, 50);
      
      
   }
   
   /**
    * Resets the room to a new TalkFragment built from the bundle. Every back-stack entry is popped
    * first, then the fragment replaces content_frame without being pushed itself.
    * commitAllowingStateLoss lets this run from onNewIntent or from event callbacks after state
    * has been saved.
    */
   private void showTalkFragment(Bundle bundle, boolean isAnimation){   
      showLogo(R.drawable.ico_logo);
      
      // popBackStackImmediate applies each pop at once, so the count drops by one per pass. With
      // three entries the loop runs three times, and afterwards getTopFragment falls back to
      // talkFragment.
      while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
         getSupportFragmentManager().popBackStackImmediate();
      }
      
      talkFragment = TalkFragment.newInstance(bundle);
      String tag = TalkFragment.class.getSimpleName();
      // onCreate passes false for the first display. Later switches slide in with the custom
      // animations.
      if(isAnimation){
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .replace(R.id.content_frame, talkFragment, tag)
          .commitAllowingStateLoss();
      }else{  
         getSupportFragmentManager().beginTransaction()
         .setTransition(FragmentTransaction.TRANSIT_ENTER_MASK)
         .replace(R.id.content_frame, talkFragment, tag)
          .commitAllowingStateLoss();
      }
      FlurryAgent.onEvent("Talk Room");
   }
   
   /**
    * Adds the member list over the top screen and pushes it under its class-name tag. If a
    * fragment with that tag already exists, it is shown again instead. selectionMode travels as
    * extra_kick. The re-show branch pushes nothing, so onBackStackChanged does not fire, and the
    * title and menu are updated here instead.
    */
   private void showMembersFragment(boolean selectionMode){
      String tag = ChannelMembersFragment.class.getSimpleName();
      Bundle args = new Bundle();
      args.putString("extra_sip_id", channelId);
      args.putBoolean("extra_kick", selectionMode);
      
      membersFragment = ChannelMembersFragment.newInstance(args);
      if(getSupportFragmentManager().findFragmentByTag(tag) == null){
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .add(R.id.content_frame, membersFragment, tag)
               .hide(getTopFragment())
               .addToBackStack(tag).commitAllowingStateLoss();
      }else{
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .show(getSupportFragmentManager().findFragmentByTag(tag))
               .hide(getTopFragment())
               .commitAllowingStateLoss();
         showTitleRes(R.string.members);
         supportInvalidateOptionsMenu();
      }
      FlurryAgent.onEvent("Show Members");
   }
   
   /**
    * Converts the integer level to the service's float scale by dividing by 10, so level 7 becomes
    * 0.7. It applies the value through adjustSpeakerLevel and saves it under the Bluetooth key or
    * the normal speaker key, chosen by whether Bluetooth SCO is on. updateUIFromMedia reads back
    * from the same key. The integer level also goes to SoundPlayer and to the talk fragment.
    */
   private void setSpeakerLevel(int level) {
      final ISipService pjService = sipService;
      try {
         if(pjService!=null){
         // Casting to float before dividing keeps the fraction. Integer division would turn 7 into
         // 0.
         float newValue = ((float)level/10);
         
         boolean isBluetoothConnected = sipService.getCurrentMediaState().isBluetoothScoOn;
         sipService.adjustSpeakerLevel(0, newValue);
         
         final String settingKey = isBluetoothConnected ? 
               "snd_bt_speaker_level" : "snd_speaker_level";
               
         SipConfigManager.setPreferenceFloatValue(this, settingKey, newValue);
         
         Logger.error(TAG, "setSpeakerLevel level = "+level+" newValue = "+newValue);
         SoundPlayer.getInstance().setVolume(getAppContext(), level);
         talkFragment.setVolume(level);
         }
      }
      catch (RemoteException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Shows FriendInfoDialog for the id. Any earlier dialog with the same tag is removed in the
    * same transaction, so at most one is open. addToBackStack(null) makes back dismiss the dialog.
    * Its entry has a null name, which onBackStackChanged skips.
    */
   private void showFriendDialog(String id){
      String tag = FriendInfoDialog.class.getSimpleName();
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);      
      if (prev != null) {
         ft.remove(prev);
      }
      
      ft.addToBackStack(null);
      FriendInfoDialog dialog = FriendInfoDialog.newInstance(id, true);
      
      dialog.show(ft, tag);
   }
   
   /**
    * Unlike the other side screens, this fragment is added with no tag. Only its back-stack entry
    * carries the class name, and that name is what onBackStackChanged and onCreateOptionsMenu
    * compare against.
    */
   private void showFriendInfoFragment(String id){
      friendInfoFragment = FriendInfoFragment.newInstance(id);      
      String tag = FriendInfoFragment.class.getSimpleName();
      if(getSupportFragmentManager().findFragmentByTag(tag) == null){
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .add(R.id.content_frame, friendInfoFragment)
               .hide(getTopFragment())
               .addToBackStack(tag).commitAllowingStateLoss();
      }else{
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .show(getSupportFragmentManager().findFragmentByTag(tag))
               .hide(getTopFragment())
               .commitAllowingStateLoss();
         showTitleRes(R.string.friend_info);
         supportInvalidateOptionsMenu();
      }
      FlurryAgent.onEvent("Friend Info");
   }
   
   /**
    * Adds or re-shows the channel detail screen in the same way as the member list. The instance
    * kept in channelInfoFragment later supplies the edit dialog's arguments and is reloaded by
    * update_channel_info.
    */
   private void showChannelInfoFragment(String id){
      
      channelInfoFragment = ChannelDetailFragment.newInstance(id);
      String tag = ChannelDetailFragment.class.getSimpleName();
      
      if(getSupportFragmentManager().findFragmentByTag(tag) == null){
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .add(R.id.content_frame, channelInfoFragment, tag)
               .hide(getTopFragment())
               .addToBackStack(tag).commitAllowingStateLoss();
      }else{
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .show(getSupportFragmentManager().findFragmentByTag(tag))
               .hide(getTopFragment())
               .commitAllowingStateLoss();
         
         showTitleRes(R.string.channel_info);
         supportInvalidateOptionsMenu();
      }
      FlurryAgent.onEvent("Channel Info");
   }
   
   /**
    * Adds or re-shows the talk history for the id, in the same way as the member list. The history
    * entry gets no menu items in onCreateOptionsMenu.
    */
   private void showTalkHistoryFragment(String id){
      String tag = TalkHistoryFragment.class.getSimpleName();
      talkHistoryFragment = TalkHistoryFragment.newInstance(id);
      
      if(getSupportFragmentManager().findFragmentByTag(tag) == null){
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .add(R.id.content_frame, talkHistoryFragment, tag)
               .hide(getTopFragment())
               .addToBackStack(tag).commitAllowingStateLoss();
      }else{
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .show(getSupportFragmentManager().findFragmentByTag(tag))
               .hide(getTopFragment())
               .commitAllowingStateLoss();
         showTitleRes(R.string.talking_history);
         supportInvalidateOptionsMenu();
      }
      FlurryAgent.onEvent("Talk History");
   }
   
   /**
    * Reads is_owner from the channel provider row where cid is the id and type is 1. Only a stored
    * 1 counts as owner; no row, a null cursor or any other value returns false. The cursor is
    * closed whenever it is non-null.
    */
   private boolean isOwnerChannel(String channelId){
      boolean isOwner = false;
      Cursor cursor = getContentResolver().query(ChannelContract.CONTENT_URI,
            new String[]{"is_owner"}, 
            "cid = ? AND type = 1",
            new String[]{channelId}, null);
      if(cursor != null){
         if(cursor.getCount()>0){
            if(cursor.moveToFirst()){
               isOwner = cursor.getInt(0) == 1;
            }
         }
         cursor.close();
      }
      
      Logger.error(TAG, "getIsOwnerChannel cid = "+channelId+" isOwner = "+isOwner);
      return isOwner;
   }
   
   /**
    * Hides the banner when sid is null or empty, or when it equals showCroutonId. For example,
    * with showCroutonId "C12", both "C12" and null hide the banner, while "C13" leaves it. The
    * hide is posted to the UI thread and reads crouton there, so a banner already removed is
    * skipped.
    */
   private void hideCrouton(final String sid){
      Logger.error(TAG, "hideCrouton sid = "+sid);
      Logger.error(TAG, "hideCrouton mShowCroutonId = "+showCroutonId);
      if(showCroutonId.equals(sid) || TextUtils.isEmpty(sid)){
         runOnUiThread(new Runnable() {          
            @Override
            public void run() {
               try {
                  if(crouton!=null){
                     crouton.hide();
                  }
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            }
         });
      }
   }
   
   /**
    * Finds the screen on top by using the last back-stack entry's name as a fragment tag, since
    * the show methods name each entry after the tag they add with. With an empty stack the talk
    * fragment is on top. Every show method hides this fragment as it adds or shows its own.
    */
   private Fragment getTopFragment(){
      Fragment fragment = null;
      int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
      if(backStackEntryCount > 0){
         String name = getSupportFragmentManager().getBackStackEntryAt(backStackEntryCount-1).getName();
         
         fragment = getSupportFragmentManager().findFragmentByTag(name);
      }else{
         fragment = talkFragment;
      }
      return fragment;
   }
   
   /**
    * The invite screen is the only side screen that handles back itself; onBackPressed asks it
    * first.
    */
   private void showInviteFragment(){
      String tag = InviteFriendFragment.class.getSimpleName();
      inviteFragment = InviteFriendFragment.newInstance(channelId, false);
      
      if(getSupportFragmentManager().findFragmentByTag(tag) == null){
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .add(R.id.content_frame, inviteFragment,tag)
               .hide(getTopFragment())
               .addToBackStack(tag).commitAllowingStateLoss();
      }else{
         getSupportFragmentManager().beginTransaction()
         .setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out,
               R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out)
               .show(getSupportFragmentManager().findFragmentByTag(tag))
               .hide(getTopFragment())
               .commitAllowingStateLoss();
         showTitleRes(R.string.invite_friend);
         supportInvalidateOptionsMenu();
      }
      
      FlurryAgent.onEvent("Invite Friend");
   }
   
   /**
    * Builds the dialog from arguments that channelInfoFragment produces. This uses the detail
    * screen's instance, whose menu branch is where the edit item is made visible. Any earlier edit
    * dialog is removed first, and back dismisses this one.
    */
   private void showEditChannelDialog(){
     
      String tag = ChannelEditDialog.class.getSimpleName();
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);      
      if (prev != null) {
         ft.remove(prev);
      }      
      ft.addToBackStack(null);
      
      ChannelEditDialog dialog = ChannelEditDialog.newInstance(channelInfoFragment.buildArguments(channelId));
      dialog.show(ft, tag);
      FlurryAgent.onEvent("Edit Channel");
   }
   
   /**
    * Runs the counter built on tick_init by posting it as a Runnable to the main handler. When no
    * counter has been built, it does nothing.
    */
   private void startTickCounter(){
      Logger.error(TAG, "startTickCounter");
      if(tickCounter!=null){
         handler.post(tickCounter);
      }
   }
   
   /**
    * Removes pending runs and drops the counter, so a later start does nothing until tick_init
    * builds a new one. The logo replaces the "Connecting..." title that tick_init set.
    */
   private void stopTickCounter(){
      Logger.error(TAG, "stopTickCounter");
      if(tickCounter!=null){
         handler.removeCallbacks(tickCounter);
         tickCounter = null;
      }
      showLogo(R.drawable.ico_logo);
   }
    
   /**
    * Null until onServiceConnected and again after onServiceDisconnected. getSipService returns it
    * unchanged. In onEvent a call on a null service throws, and the outer catch swallows that.
    */
   ISipService sipService = null;
   /**
    * The result of bindService. True means a binding exists that unbindSipService must release.
    */
   private boolean sipBound = false;
   
   /**
    * Binds by action name, limited to this app's own package. BIND_AUTO_CREATE creates the service
    * if it is not running. The bind is skipped once a connection exists. On connect,
    * registerAccount runs.
    */
   private void bindSipService(){
      if(sipService == null){
         Intent intent = new Intent("com.normetix.service.SipService");
         intent.setPackage(getPackageName());
         sipBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
   }
   
   private void unbindSipService(){
      // Unbinds whenever a bind was made, whether or not its connection has arrived.
      if(sipBound){
         unbindService(serviceConnection);
         serviceConnection = null;
      }
   }
   
   /**
    * Wraps the binder in the ISipService proxy and at once requests account registration if it is
    * needed.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         sipService = ISipService.Stub.asInterface(service);
         Logger.error(TAG, "onServiceConnected");
         registerAccount();
      }
      
      @Override
      public void onServiceDisconnected(ComponentName name) {
         sipService = null; 
      }
   };
   
   /**
    * The inverse of setSpeakerLevel. It reads the stored float for the Bluetooth key or the
    * speaker key, multiplies by 10 and truncates, so 0.5 shows as 5 and 0.75 as 7. When the
    * service is unbound or the media query throws, Bluetooth counts as off and the normal speaker
    * key is read.
    */
   private void updateUIFromMedia() {
      boolean isBluetoothConnected = false;
      final ISipService pjService = sipService;
      if(pjService != null) {
         try {
            isBluetoothConnected = sipService.getCurrentMediaState().isBluetoothScoOn;
         }
         catch (RemoteException e) {
            Logger.error(TAG, "Sip service not avail for request ", e);
         }
      }
      
      final String settingKey = isBluetoothConnected ? 
            "snd_bt_speaker_level" : "snd_speaker_level";
            
            
      float speakerLevel = SipConfigManager.getPreferenceFloatValue(this, settingKey);
      int newValue = (int)(speakerLevel*10);
      talkFragment.setVolume(newValue);
      Logger.error(TAG, "updateUIFromMedia speakerLevel = "+speakerLevel+" newValue = "+newValue);
   }
   
   /**
    * The stored account id -1 means there is no account, and nothing is requested. Otherwise the
    * long id is narrowed to int for both service calls, and an account that is already registered
    * is left alone.
    */
   final void registerAccount(){
      final long accountId = PrefUtils.getLong(getAppContext(), "pref_account_id");
      if(accountId != -1){
         try {
            SipProfileState state = getSipService().getSipProfileState((int)accountId);   
            // Registration is requested again unless a state came back that passes isActive() and reports
            // getStatusCode() == 200.
            if(state == null || !state.isActive() || (state!=null && state.getStatusCode() != 200)){
               getSipService().setAccountRegistration((int)accountId, 1);
            }
         }
         catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * Asks the service for its session with getCallSession(false). A session that has ended and
    * belongs to this room clears the talk UI and hides its banner. No session at all clears the UI
    * and hides any banner. A session that has not ended, or that belongs to another room, changes
    * nothing.
    */
   private void checkDisconnectedCallState(){
      Logger.error(TAG, "checkDisconnetedCallState mChannelID = "+channelId);
      try {
         SipCallSession session = getSipService().getCallSession(false);
         if(session != null){
            if(session.isAfterEnded() && channelId.equals(session.callInfoId)){
               talkFragment.clearCall();
               hideCrouton(session.callInfoId);
               Logger.error(TAG, "checkDisconnetedCallState isAfterEnded = "+channelId);
            }
         }else{
            talkFragment.clearCall();
            hideCrouton(null);
         }
      }
      catch (RemoteException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Marks the talk fragment as speaking when getCallSession(true) returns an active session for
    * this room. It never clears anything. It is also posted 300 ms after AT_ACTION_TALK_REMOVE and
    * 400 ms after a String-typed AT_ACTION_TALK_FAILED.
    */
   final void checkCurrentCallState(){   
      Logger.error(TAG, "checkCurrentCallState mChannelID = "+channelId);
      try {
         SipCallSession session = getSipService().getCallSession(true);
         if(session != null){
            if(session.isActive() && channelId.equals(session.callInfoId)){
               talkFragment.setSpeaking(true);
               Logger.error(TAG, "checkCurrentCallState setUICallEvent = "+channelId);
            }
         }
      }
      catch (RemoteException e) {
         e.printStackTrace();
      }
   }
   
   private SipCallSession[] callSessions = null;

   /**
    * Dispatch point for fragment requests. The type of obj depends on the event: a SipCallSession
    * for play_error_wav, call_hangup and make_call, a Bundle for show_talking_fragment, a String
    * for hide_talk_banner and show_friend_info, and an Integer for set_volume. Around service
    * calls only RemoteException is caught.
    */
   @Override
   public void onFragmentEvent(Event type, Object obj){
      Logger.error(TAG, "onCallbackAction type = "+type);
      switch (type) {
      case clear_current_call:
         try {
            getSipService().clearCurrentCall(0, null);
         }
         catch (RemoteException e) {
            e.printStackTrace();
         }
         break;
         
      case play_error_wav:
         SipCallSession errorSession = (SipCallSession)obj;
         SoundPlayer.getInstance().playInviteFail(getAppContext());
         break;
      // Keeps the session for a later recall and records it in SipCallRegistry before hanging up.
      // A call id of -1 skips the hangup.
      case call_hangup:
         SipCallSession callSession = (SipCallSession)obj;           
         final int callId = callSession.getCallId();
         lastCallSession = callSession;
         SipCallRegistry.addCall(callSession);
         Logger.error(TAG, "call_hangup getCallId = "+callSession.getCallId()+" fromId = "+callSession.userId);
         if(callId!=-1){
            try {
               Logger.error(TAG, "call_hangup");
               getSipService().hangup(callId, 0);
            }
            catch (RemoteException e) {
               e.printStackTrace();
            }
         }
         break;
      // Removes the session from SipCallRegistry, then dials its userId with the session packed
      // into the extras under "SipCallSession". With no stored account (-1), the fragment reports
      // an error for this room and the stored account is cleared. A RemoteException reports the
      // same error.
      case make_call:
         SipCallSession sessionToCall = (SipCallSession)obj;
         SipCallRegistry.removeCall(sessionToCall);
         final String numberToCall = sessionToCall.userId;
         final Bundle extras = new Bundle();
         extras.putParcelable("SipCallSession", sessionToCall);
         
         final long account_id = PrefUtils.getLong(getAppContext(), "pref_account_id");
         Logger.error(TAG, "make_call account_id = "+account_id);
         if (account_id == -1) {
            talkFragment.onErrorTalking(channelId);
            PrefUtils.clearAccount(getAppContext());
            Logger.error(TAG, "make_call 000000000000000");
         }else{
            try {               
               getSipService().makeCallWithOptions(sessionToCall.userId, (int) account_id, extras);
               Logger.error(TAG, "make_call 1111111111111111111111");
            }
            catch (RemoteException e) {
               e.printStackTrace();
               talkFragment.onErrorTalking(channelId);
            }
         }
         break;
      case check_disconneted_call_status:         
         checkDisconnectedCallState();
         break;
      case check_call_status:
         checkCurrentCallState();
         break;
         
      case show_talking_fragment:
         Bundle bundle = (Bundle)obj;       
         showTalkFragment(bundle, true);
         // Read after the fragment swap and before the menu is rebuilt, so the new menu reflects
         // the new room.
         channelId = bundle.getString("extra_sip_id");
         supportInvalidateOptionsMenu();
         break;
         
      // Builds a new counter and removes any pending one first. Once the value reaches 60, the
      // listener clears the call. When value % 3 is exactly 0 and the fragment's session is not
      // incoming, it also resets the call.
      case tick_init:
         showTitle("Connecting...");
         if(tickCounter!=null){
            handler.removeCallbacks(tickCounter);
         }
         tickCounter = new CounterAnimator(handler, 0, 1000, 100, 0.1f, 
               new CounterListener() {                  
            @Override
            public void onValueChanged(float value) {
               if(value >= 60){
                  talkFragment.clearCall();
                  if((value%3 == 0) && talkFragment.getCallSession()!=null && !talkFragment.getCallSession().isIncoming()){
                     talkFragment.resetCall();
                     Logger.error(TAG, "onTalkCounter ----------------------- clear");
                  }
               }
            }
         });
         break;
         
      case tick_start:
         startTickCounter();
         break;
         
      case tick_stop:
         stopTickCounter();
         break;
         
      case hide_talk_banner:
         String sid = (String)obj;         
         hideCrouton(sid);
         break;
         
      case show_friend_info:
         showFriendDialog((String)obj);
         break;
         
      case show_progress_bar:
         showProgress(getString(R.string.loading));
         break;
         
      case hide_progress_bar:
         hideProgress();
         break;        

      case update_channel_info:
         // Reloads only a detail screen that is visible. A hidden or absent one is left alone.
         if(channelInfoFragment != null && channelInfoFragment.isVisible()){
            channelInfoFragment.loadChannelInfo();
         }
         break;
         
      case update_speaker_level:
         updateUIFromMedia();
         break;
         
      // A null Integer is ignored.
      case set_volume:
         Integer speakerLevel = (Integer) obj;
         if(speakerLevel != null){
         setSpeakerLevel(speakerLevel.intValue());
         }
         break;

      default:
         break;
      }
   }
   
   @Override
   public void finish() {
      Logger.error(TAG, "finish mIsCallByPush = "+isCallByPush);
      // For a room opened from a push, MainDummyActivity is started before this activity finishes.
      if(isCallByPush){
         MainDummyActivity.start(getAppContext());
      }
      super.finish();
      // Set right after super.finish, where the exit animation takes effect.
      overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
   }
   
   /**
    * Registers with priority 10, so this subscriber receives ActionEvents before lower-priority
    * subscribers. The isRegistered check stops a repeated onStart from registering twice.
    */
   protected void registerEventBus(){
      if(!EventBus.getDefault().isRegistered(this)){
         EventBus.getDefault().register(this, 10);
      }
   }
   
   protected void unregisterEventBus(){
      if(EventBus.getDefault().isRegistered(this)){
         EventBus.getDefault().unregister(this);
      }
   }
   
   public ISipService getSipService() {
      return sipService;
   }
   
   /**
    * When the invite screen is on top it can veto back: a false return from handleBackPress leaves
    * the activity and the back stack as they are. Any other top entry gets the default handling,
    * which pops one entry or finishes.
    */
   @Override
   public void onBackPressed() {
      int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
      
      boolean isAllowBack = true;
      if(backStackEntryCount > 0){
         String name = getSupportFragmentManager().getBackStackEntryAt(backStackEntryCount-1).getName(); 
         if(name.equals(InviteFriendFragment.class.getSimpleName())){
            isAllowBack = inviteFragment.handleBackPress();
         }
      }
      
      if(isAllowBack){
         super.onBackPressed();
      }
   }

   /**
    * Runs after every push and pop. An entry with a null or empty name, such as a dialog, returns
    * early. Otherwise the top name selects the title and currentFragment. An empty stack leaves
    * name as "", which reaches the final else, so popping the last side screen brings back the
    * logo and the talk fragment.
    */
   @Override
   public void onBackStackChanged() {
      int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
      String name = "";
      if(backStackEntryCount > 0){
         name = getSupportFragmentManager().getBackStackEntryAt(backStackEntryCount-1).getName();  
         Logger.error(TAG, "onBackStackChanged  fragment.getName() = "+name);
         if(TextUtils.isEmpty(name)){
            return;
         }
      }
      
      if(name.equals(ChannelDetailFragment.class.getSimpleName())){
         showTitleRes(R.string.channel_info);
         currentFragment = channelInfoFragment;
      }else if(name.equals(ChannelMembersFragment.class.getSimpleName())){
         showTitleRes(R.string.members);
         currentFragment = membersFragment;          
      }else if(name.equals(TalkHistoryFragment.class.getSimpleName())){
         showTitleRes(R.string.talking_history);
         currentFragment = talkHistoryFragment;
      }else if(name.equals(InviteFriendFragment.class.getSimpleName())){
         showTitleRes(R.string.invite_friend);
         currentFragment = inviteFragment;
      }else if(name.equals(FriendInfoFragment.class.getSimpleName())){
         showTitleRes(R.string.friend_info);
         currentFragment = friendInfoFragment;
      }else{
         showLogo(R.drawable.ico_logo);
         currentFragment = talkFragment;         
      }
      supportInvalidateOptionsMenu();
   }
   
   /**
    * Reads the room id and the push flag from the extras, and finishes at once when there are no
    * extras or no id. Otherwise it shows the talk fragment without animation, shows the banner for
    * a push start and binds the service. Exceptions from binding are swallowed, so the room still
    * opens. showCroutonId starts as the room id, so hideCrouton can match this room's banner.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.error(TAG, "onCreate");
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back_selector);
      overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
      
      // Added before any fragment work, so the title and menu follow every later back-stack
      // change.
      getSupportFragmentManager().addOnBackStackChangedListener(this);
      
      Bundle bundle = null;
      
      if(getIntent()!=null){
         bundle = getIntent().getExtras();
         
         if(bundle!=null){
            channelId = bundle.getString("extra_sip_id");
            showCroutonId = channelId;
            isCallByPush = bundle.getBoolean("extra_push_talk", false);
         }
      }
      
      if(bundle!=null && !TextUtils.isEmpty(channelId)){       
         showTalkFragment(bundle, false);
         if(isCallByPush){
            // A copy of its own: the talk fragment rewrites its arguments from the channel's row.
            showTalkFromPush(getIntent().getExtras());
         }
         
         try {
            bindSipService();
         } catch (Exception e) {
         }
      }else{
         finish();
      }      
   }
   
   /**
    * Builds the menu from the top back-stack entry, or from the room type when the stack is empty.
    * Ownership for the edit and kick items is read from the provider on each rebuild, and only for
    * channels. The invite menu's add item is enabled, and given the matching icon, from
    * inviteFragment.isInviteEnabled(). In the non-friend empty-stack branch isFriendView is false,
    * so the history item is hidden there.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
      // An id starting with "C" is a channel and one starting with "L" is a chat. A null id or any
      // other prefix counts as a friend view.
      final boolean isChannel = channelId != null && channelId.startsWith("C");
      final boolean isChat = channelId != null && channelId.startsWith("L");
      final boolean isFriendView = !isChannel && !isChat;
      
      if(backStackEntryCount > 0){
         String name = getSupportFragmentManager().getBackStackEntryAt(backStackEntryCount-1).getName();
         Logger.error(TAG, "onCreateOptionsMenu  fragment.getName() = "+name);
         if(name.equals(ChannelDetailFragment.class.getSimpleName())){
            getMenuInflater().inflate(R.menu.channel_info_menu, menu);
            menu.findItem(R.id.ic_edit_channel).setVisible(isChannel && isOwnerChannel(channelId));
         }else if(name.equals(ChannelMembersFragment.class.getSimpleName())){
            getMenuInflater().inflate(R.menu.talk_member_menu, menu);
            menu.findItem(R.id.ic_kick_member).setVisible(isChannel && isOwnerChannel(channelId));
            menu.findItem(R.id.ic_invite_friend).setVisible(isChannel);
            menu.findItem(R.id.ic_channel_profile).setVisible(isChannel);
            menu.findItem(R.id.ic_talking_history).setVisible(true);
          }else if(name.equals(InviteFriendFragment.class.getSimpleName())){
             getMenuInflater().inflate(R.menu.talk_invite_menu, menu);
             final boolean canAddFriend = inviteFragment != null && inviteFragment.isInviteEnabled();
             menu.findItem(R.id.ic_add_invite_friend).setEnabled(canAddFriend);
             menu.findItem(R.id.ic_add_invite_friend).setIcon(canAddFriend
                   ? R.drawable.bt_person_add_n : R.drawable.bt_person_add_p);
          }else if(name.equals(TalkHistoryFragment.class.getSimpleName())){
          }
      }else{
         if(isFriendView){
            getMenuInflater().inflate(R.menu.talk_friend_menu, menu);
         }else{
            getMenuInflater().inflate(R.menu.talk_main_menu, menu);
            menu.findItem(R.id.ic_info).setVisible(true);
            
            menu.findItem(R.id.ic_talking_history).setVisible(isFriendView);
         }          
      }  
      return true;
   }
   
   @Override
   protected void onDestroy() {
      Logger.error(TAG, "onDestroy");
      // The service is unbound first. The banner's callback is then detached before the banners
      // are cleared.
      unbindSipService();
      
      if(crouton!=null){
         crouton.setLifecycleCallback(null);
         Crouton.clearCroutonsForActivity(this);
         crouton = null;
      }
      
      // Usually already done by onStop. This covers a destroy with no matching stop, such as
      // finishing inside onCreate.
      unregisterEventBus();
      super.onDestroy();
   }
   
   /**
    * EventBus delivers posted ActionEvents to this method by its name. Only AT_ACTION events are
    * handled, dispatched on event.action, and the type of event.obj depends on the action. Any
    * exception from a cast, a null field or the service is swallowed by the outer catch, which
    * ends handling of that event.
    */
   public void onEvent(final ActionEvent event){
      Logger.error(TAG, "onEvent = "+event);
      try {
         switch (event.type) {
         case AT_ACTION:          
            switch(event.action) {
            // Dials the last hung-up session again through make_call.
            case AT_ACTION_TALK_RECALL:
               if(lastCallSession!=null){
                  onFragmentEvent(Event.make_call, lastCallSession);
               }else{
                  talkFragment.playErrorAndClear();
               }
            break;
            case AT_ACTION_TALK_CALLID:
               SipCallSession sipCallSession = (SipCallSession)event.obj;
               // A call id of -1 from the service ends the attempt with the error sound.
               if(sipCallSession.getCallId() == -1){
                  talkFragment.playErrorAndClear();
               }   
            break;
            case AT_ACTION_START_CALL:
               startTickCounter();
               break;
               
            case AT_ACTION_STOP_CALL:
               stopTickCounter();
               showLogo(R.drawable.ico_logo);
               break;
               
            // sipService is read directly here, so a null service throws and the outer catch drops
            // the event. After the clear, a state check is posted for 300 ms later, which turns
            // speaking back on if an active call for this room remains. The case then falls
            // through into the null-remove handling.
            case AT_ACTION_TALK_REMOVE:
               final String removedSid = (String)event.obj;
               Logger.error(TAG, "mTalkFragment.clear----------------------------2");
               SipCallSession session = sipService.getCallSession(false);
            if(session != null) {
               // The call and banner are cleared unless the current session belongs to removedSid and
               // passes isActive().
               if(!session.callInfoId.equals(removedSid) || !session.isActive()){
                  talkFragment.clearCall(); 
                  hideCrouton(null);
               }
            }else{
               talkFragment.clearCall();
               hideCrouton(null);
            }
            
            handler.postDelayed(new Runnable() {
               
               @Override
               public void run() {
                  checkCurrentCallState();                  
               }
            }, 300);
               
               // falls through
               
            case AT_ACTION_TALK_REMOVE_NULL:               
               // An inactive session clears the fragment's call only if its id matches that call.
               // The banner is hidden for the session's id, or any banner is hidden when there is
               // no session.
               try {
                  SipCallSession currentSession = getSipService().getCallSession(false);
                  if(currentSession != null){
                     if(!currentSession.isActive()){
                        talkFragment.clearCallIfMatches(currentSession.callInfoId);
                     }
                  }
                  hideCrouton(currentSession != null ? currentSession.callInfoId : null);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
               
               break;
               
            // The session is attached to the talk fragment. It carries none of the banner's
            // fields, so no banner is shown for it.
            case AT_ACTION_TALK_CALL:
               SipCallSession callSession = (SipCallSession)event.obj;
               talkFragment.setCallSession(callSession);
               break;
               
            case AT_ACTION_TALK_INCOMING_CALL_BY_RECORD:
               showTalkFromPush((Bundle)event.obj);
               break;
               
            case AT_ACTION_TALK_REG:
               try {
                  long accountId = PrefUtils.getLong(getAppContext(), "pref_account_id");
                  if(accountId != -1){
                     if(getSipService() != null){
                        getSipService().setAccountRegistration((int)accountId, 1);
                     }else{
                        // Once bound, onServiceConnected registers the account through
                        // registerAccount.
                        bindSipService();
                     }
                  }
               } catch (RemoteException e) {
                  e.printStackTrace();
                  // Posting the same event again delivers it back to this subscriber while it
                  // stays registered, so the request repeats until the call stops throwing.
                  EventBus.getDefault().post(event);
               }              
               
               break;
               
            // The type of obj selects the branch. For a String, "NO" plays the error and keeps the
            // call. Any other id keeps the call only when an active session belongs to that id, so
            // with id "C5", an active "C5" session keeps it and an active "C7" session clears it.
            // A SipCallSession clears a matching call and passes through call_hangup, which also
            // stores it for recall. Anything else clears the call with the error.
            case AT_ACTION_TALK_FAILED:
               if(event.obj instanceof String){
                  if(talkFragment != null){
                     String id = (String)event.obj;
                     if(id.equals("NO")){
                        talkFragment.playErrorKeepCall();
                     }else{
                        SipCallSession activeSession = getSipService().getCallSession(true);                     
                        if(activeSession != null && activeSession.isActive()){
                           if(!activeSession.callInfoId.equals(id)){
                              talkFragment.playErrorAndClear();
                           }else{
                              talkFragment.playErrorKeepCall(); 
                           }
                        }else{
                           talkFragment.playErrorAndClear();
                        }
                     }
                  }
                  
                  // Only the String branch stops the counter and posts a state check 400 ms later.
                  stopTickCounter();
                  
                  handler.postDelayed(new Runnable() {
                     
                     @Override
                     public void run() {
                        checkCurrentCallState();
                        
                     }
                  }, 400);
                  
               }else if(event.obj instanceof SipCallSession){               
                  SipCallSession failedSession = (SipCallSession)event.obj;
                  if(talkFragment != null){
                     Logger.error(TAG, "mTalkFragment.clear----------------------------3");
                     talkFragment.clearCallIfMatches(failedSession.callInfoId);
                     onFragmentEvent(Event.call_hangup, failedSession);
                  }                  
               }else{
                  if(talkFragment != null){
                     talkFragment.playErrorAndClear();
                  }
               }
               
               break;
               
            case AT_ACTION_TALK_LOCK:
               SipCallSession lockSession = (SipCallSession)event.obj;
               // Ends the call UI only when the locked session belongs to this room.
               if(channelId.equals(lockSession.callInfoId)){
                  talkFragment.endCallUi();
                  Logger.error(TAG, "mTalkFragment.setLock()");
               }
               break;
               
            case AT_ACTION_TALK_INCOMING_CALL:   
               // showTalkFromPush may add extra_no_action to this bundle first, when its sid is
               // the room on show. The fragment is then prepared for the same sid.
               final Bundle bundle = (Bundle)event.obj;            
               showTalkFromPush(bundle);
               
               final String sid = bundle.getString("extra_sip_id");
               talkFragment.setupIncomingCall(sid);
               
               break;
               
            case AT_ACTION_TALK_REMOVE_BY_RECORD:
            // Unlike TALK_REMOVE, this leaves the talk fragment untouched and posts no state
            // check.
            final String recordSid = (String)event.obj;
            final SipCallSession currentSession = getSipService().getCallSession(false);
            if(currentSession != null) {
               // The banner stays only while the current session belongs to recordSid and passes isActive().
               if(!currentSession.callInfoId.equals(recordSid) || !currentSession.isActive()){
                  hideCrouton(null);
               }
            }else{         
               hideCrouton(null);
            }
            
               break;

            default:
               break;
            }
            break;

         default:
            break;
         }
      } catch (Exception e) {
      }
    }
   
   @Override
   protected void onNewIntent(Intent intent) {
      // Arrives when start() reaches this instance while it already exists. Unlike onCreate, it
      // does not finish when the extras are missing.
      super.onNewIntent(intent);
      Logger.error(TAG, "onNewIntent");
      final Bundle bundle = intent.getExtras();
      
      if(bundle!=null){
         isCallByPush = bundle.getBoolean("extra_push_talk", false);
         channelId = bundle.getString("extra_sip_id");
      }
      
      // The talk fragment is rebuilt from the new extras. isCallByPush and channelId keep their
      // previous values when the intent carries no extras.
      showTalkFragment(intent.getExtras(), true);
      supportInvalidateOptionsMenu();
      
      if(isCallByPush){
         showTalkFromPush(bundle);
      }
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) { 
      switch (item.getItemId()) {
      case android.R.id.home:
         int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
         if(backStackEntryCount > 0){
            getSupportFragmentManager().popBackStack();
         }else{
            finish();
         }          
         break;   

         case R.id.ic_add_invite_friend:
            if(inviteFragment != null){
               inviteFragment.sendInvites();
            }
            break;

      case R.id.ic_edit_channel:
         showEditChannelDialog();
         break;
         
      case R.id.ic_invite_friend:
         showInviteFragment();
         break;
         
      case R.id.ic_friend_info:         
         showFriendInfoFragment(channelId);
         break;
         
      case R.id.ic_talking_history:
         showTalkHistoryFragment(channelId);
         break;
         
      case R.id.ic_members:
         showMembersFragment(false);
         break;
         
      case R.id.ic_kick_member:
         if(membersFragment != null && membersFragment.isVisible()){
            membersFragment.setSelectionMode(true);
         }else{
            showMembersFragment(true);
         }
         break;
         
      case R.id.ic_channel_profile:
         showChannelInfoFragment(channelId);
         break;
         
      case R.id.ic_info:
         showMembersFragment(false);
         break;
      }
      return true;
   }
   
   @Override   
   public void onStart() {
     // The subscription lasts only while the activity is started, so events posted while it is
     // stopped are not delivered here. The analytics session begins and ends with it.
     super.onStart();
     registerEventBus();
     FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
   }
   
   @Override
   public void onStop() {
     super.onStop();
     unregisterEventBus();
     FlurryAgent.onEndSession(this);
   }
}
