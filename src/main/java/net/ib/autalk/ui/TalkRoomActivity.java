/*
 * Hosts the talk screen between a left channel-grid drawer and a right members drawer, and relays
 * call actions to a bound SIP service. Events from the child fragments arrive in onFragmentEvent,
 * which places calls, hangs up or switches channel. Service broadcasts refresh the shared calls
 * array or the cached media state under callsLock and then post CallUiUpdater or MediaUiUpdater,
 * which read those fields back. CallUiUpdater writes activeCallId, which the hangup event depends
 * on. The service binding and the receiver are set up in onCreate and released in onDestroy.
 */
package net.ib.autalk.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.normetix.api.MediaState;
import com.normetix.api.SipCallSession;
import com.normetix.api.ISipService;
import com.normetix.utils.AppLog;

import net.ib.autalk.R;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.fragmentevent.EventListener;
import net.ib.autalk.model2.TalkRecord;
import net.ib.autalk.model2.TalkingEvent;
import net.ib.autalk.ui.channel.ChannelGridFragment;
import net.ib.autalk.ui.channel.MembersFragment;
import net.ib.autalk.ui.channel.TalkRoomFragment;

public class TalkRoomActivity extends AppCompatActivity implements EventListener	{
	public static final String TAG = TalkRoomActivity.class.getSimpleName();
	
	TalkRoomFragment talkFragment;
	private MembersFragment rightDrawerFragment;
	private ChannelGridFragment leftDrawerFragment;
	DrawerLayout drawerLayout;
	// 0: no drawer open, 1: left drawer open, 2: right drawer open
	int drawerState = 0;
	View rightDrawer, leftDrawer;
	private String sipId;
	
	
	/**
	 * If an instance already exists, CLEAR_TOP with SINGLE_TOP sends the intent to it through
	 * onNewIntent rather than stacking a new one. NEW_TASK lets a non-activity Context start it,
	 * and null args simply adds no extras.
	 */
	public static void start(Context c, Bundle args) {
		Intent i = new Intent(c, TalkRoomActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		if(args != null)
			i.putExtras(args);
		c.startActivity(i);
	} 
	
	private void showTalkFragment(Bundle args) {
		talkFragment =  TalkRoomFragment.newInstance(args);
		// commitAllowingStateLoss lets the replace go through even after state is saved, at the
		// cost of not being restored. The commit is scheduled rather than run at once, so the
		// fragment is not yet attached when this returns.
		getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_ENTER_MASK).replace(R.id.content_frame, talkFragment, TalkRoomFragment.class.getSimpleName()).commitAllowingStateLoss();
	}
	
	
	private void showRightDrawer(String sipId) {
		rightDrawerFragment = MembersFragment.newInstance(sipId);
		this.sipId = sipId;
		getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_ENTER_MASK).replace(R.id.right_drawer, rightDrawerFragment, MembersFragment.class.getSimpleName()).commitAllowingStateLoss();
	}
	
	private void showLeftDrawer() {
		leftDrawerFragment = ChannelGridFragment.newInstance(sipId);
		getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_ENTER_MASK).replace(R.id.left_drawer, leftDrawerFragment, ChannelGridFragment.class.getSimpleName()).commitAllowingStateLoss();
	}

	private void bindSipService() {
        // Binds by action name, restricted to this app's own package; BIND_AUTO_CREATE creates the
        // service if needed, and sipService is filled only once sipServiceConnection reports the
        // connection.
        Intent it = new Intent("com.normetix.service.SipService");
        it.setPackage(getPackageName());
        bindService(it, sipServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onFragmentEvent(Event e, Object arg) {
		switch(e) {
		case pressed_home_botton:
			// The home button closes the screen only when neither drawer is open.
			if(!drawerLayout.isDrawerOpen(GravityCompat.START) && !drawerLayout.isDrawerOpen(GravityCompat.END))
				finish();
			break;
		case make_call:
			TalkRecord callRecord = (TalkRecord) arg;
			try {
				Bundle callArgs = new Bundle();
				callArgs.putSerializable("call", callRecord);
				// The record travels serialized under the "call" key of the options bundle, while
				// its title is passed as the call target.
				getSipService().makeCallWithOptions(callRecord.title, 0, callArgs);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			break;
		case driving_change_channel:
			TalkRecord channel = (TalkRecord) arg;
			// Both the talk fragment and the members drawer get the new channel before the drawers
			// close.
			talkFragment.onChannelChanged(channel);
			rightDrawerFragment.onChannelChanged(channel);
			drawerLayout.closeDrawers();
			break;
		case hangup:
			// CallUiUpdater sets activeCallId only for a session in states 1 to 4 and resets it to
			// -1 for 0 or 6, so a hangup with no tracked call is ignored. Otherwise the record's
			// id is overwritten with the hung-up call's id.
			if(activeCallId != -1) {
				TalkRecord call = (TalkRecord) arg;
				call.id = activeCallId;
				try {
					getSipService().hangup(activeCallId, 0);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Pairs with the entry animation set in onCreate: this screen slides out to the bottom
		// while the one beneath fades in.
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_to_bottom);
	}

	@Override
	public void onBackPressed() {
		try {
			// Back closes the left drawer first, then the right, then offers the event to the talk
			// fragment. The default back runs only when handleBack returns false, or when any
			// exception such as a still-null field is caught.
			if(drawerLayout.isDrawerOpen(GravityCompat.START))	{
				drawerLayout.closeDrawer(GravityCompat.START);
			} else if(drawerLayout.isDrawerOpen(GravityCompat.END))	{
				drawerLayout.closeDrawer(GravityCompat.END);
			} else if( !talkFragment.handleBack() ){
				super.onBackPressed();
			} 
		} catch(Exception e)	{
			e.printStackTrace();
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
		
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back_selector);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

		overridePendingTransition(R.anim.slide_in_from_bottom, android.R.anim.fade_out);
		
		setContentView(R.layout.fragment_talk_room2_layout);

		Bundle talkArgs = new Bundle();
		// The talk screen opens on a fixed channel id, the same id handed to the members drawer
		// below.
		talkArgs.putString("extra_sip_id", "D1000000000");
		talkArgs.putString("extra_title", "드라이빙");
		talkArgs.putString("extra_thumb_url", "");
		showTalkFragment(talkArgs);
		showLeftDrawer();
		showRightDrawer("D1000000000");
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		rightDrawer = findViewById(R.id.right_drawer);
		leftDrawer = findViewById(R.id.left_drawer);
		// Opening a drawer locks it open and the other one closed, so swipes cannot change either.
		// The drawer then closes only through closeDrawers or closeDrawer, which lock modes do not
		// block. Closing unlocks both sides and resets drawerState to 0.
		drawerLayout.setDrawerListener(new DrawerListener()	{
			@Override
			public void onDrawerStateChanged(int newState) { }
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) { }
			@Override
			public void onDrawerOpened(View v) {
				if(v == rightDrawer) {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.END);
					drawerState = 2;
				}
				else if(v == leftDrawer) {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.START);
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
					drawerState = 1;
				}
			}
			@Override
			public void onDrawerClosed(View drawerView) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
				drawerState = 0;
			}
		});
		// closes the open drawer when the touch ends outside of it
		drawerLayout.setOnTouchListener(new View.OnTouchListener()	{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger-up event is checked, and only while drawerState records an open
				// drawer.
				if(event.getAction() == MotionEvent.ACTION_UP && drawerState > 0) {
					Rect r = new Rect(0, 0, 0, 0);
					(drawerState == 1 ? leftDrawer : rightDrawer).getHitRect(r);
					boolean intersects = r.contains((int) event.getX(), (int) event.getY());
					Log.e(TAG, "onTouchEvent = "+drawerState+" intersects = "+intersects+" r = "+r);
					if(!intersects)	{
						drawerLayout.closeDrawers();
						return true;
					}
				}
				return false;
			}
		});

		bindSipService();
		// One receiver serves all three actions, and onReceive tells them apart by action string.
		registerReceiver(callStateReceiver,new IntentFilter("com.normetix.service.CALL_CHANGED"));
		registerReceiver(callStateReceiver,new IntentFilter("com.normetix.service.MEDIA_CHANGED"));
		registerReceiver(callStateReceiver,new IntentFilter("com.normetix.service.SHOW_SAS"));

	}
	
	
	/**
	 * Picks which of two sessions should drive the call UI.
	 * A null session never wins.
	 * @param candidate Session being checked
	 * @param current Session selected so far
	 * @return The selected session
	 */
	SipCallSession pickBetterSession(SipCallSession candidate, SipCallSession current) {
		// A null argument always loses. Otherwise a session with isAfterEnded() true loses, then one with isBeforeConfirmed()
		// true loses. Failing both, the smaller getConnectStart() wins, and ties go to candidate.
		if(candidate == null || current == null) {
			return current!=null?current:candidate;
		}
		if(candidate.isAfterEnded()) {
			return current;
		}
		if(current.isAfterEnded()) {
			return candidate;
		}
		if(candidate.isBeforeConfirmed()) {
			return current;
		}
		if(current.isBeforeConfirmed()) {
			return candidate;
		}
		// For two confirmed sessions that started connecting at 100 and 200, the one at 100 is
		// kept whichever argument it is: 100 <= 200 returns candidate, and 200 <= 100 fails and
		// returns current.
		if(candidate.getConnectStart() <= current.getConnectStart()) {
			return candidate;
		}
		return current;
	}
	
	
	/**
	 * -1 means no call is tracked; only CallUiUpdater writes it, and the hangup event reads it.
	 */
	int activeCallId = -1;
	/**
	 * Guards calls and mediaState between the receiver and the UI runnables.
	 */
	Object callsLock = new Object();
	SipCallSession[] calls = null;
	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {

		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppLog.error(TAG, "callStateReceiver action = "+action);
			//Update of the call state
			if(action.equals("com.normetix.service.CALL_CHANGED") ) {
				if(sipService != null) {
					try {
						//Pickup call and sessions.
						synchronized (callsLock) {
							calls = sipService.getCalls();
							runOnUiThread(new CallUiUpdater(TalkRoomActivity.this));
						}
					} catch (RemoteException e) {
						AppLog.error(TAG, "Not able to retrieve calls");
					}
				}
			} else if (action.equals("com.normetix.service.MEDIA_CHANGED") ) {
				if(sipService != null) {
					try {
						MediaState curMediaState = sipService.getCurrentMediaState();
						AppLog.debug(TAG,"Media update ...."+curMediaState.isSpeakerphoneOn);
						
						synchronized (callsLock) {
							// MediaUiUpdater is posted only when the fetched state differs from
							// the cached one by equals, and that fetched state becomes the new
							// cache.
							if(!curMediaState.equals(mediaState)) {
								mediaState = curMediaState;
								runOnUiThread(new MediaUiUpdater(TalkRoomActivity.this));
							}
						}
					} catch (RemoteException e) {
						AppLog.error(TAG, "Can't get the media state ", e);
					}
				}
			}
			
			else if(action.equals("com.normetix.service.SHOW_SAS")) {
				SipCallSession call = intent.getParcelableExtra("call_info");
				String remoteUri = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			}
		}
	};
	MediaState mediaState;

	/**
	 * Set and cleared only by sipServiceConnection, so it is null before the binding connects and
	 * after the service disconnects.
	 */
	ISipService sipService=null;
	private ServiceConnection sipServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sipService = ISipService.Stub.asInterface(service);
		}
	};
	public ISipService getSipService() {
		return sipService;
	}
	
	@Override
	protected void onDestroy() {
		try	{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is swallowed so unbinding and super.onDestroy still run.
			unregisterReceiver(callStateReceiver);
		} catch (IllegalArgumentException e)	{
			
		}
		if(sipServiceConnection != null) {
			unbindService(sipServiceConnection);
		}
		super.onDestroy();
	}
	
	public void onEvent(TalkingEvent talkingEvent) {
		Log.e(TAG, "CallStateEvent = "+talkingEvent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.talk_main_menu, menu);
		return true;
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent");
	}
}
