/*
 * Static helpers shared across the app: they measure storage, pick Hangul index letters, format
 * sizes and elapsed time, find a device id, show toasts, dialogs, notifications and call banners,
 * and manage GCM registration and the Play Services check. Registration runs from initGcm through
 * getRegistrationId, which reads the id and app version code from preferences, to GcmRegisterTask,
 * which ends in storeRegistrationId. showTalkNotification and showGcmNotification both use
 * notification id 10, so each replaces whatever the other posted. createCrouton gives banner taps
 * to CroutonClickListener, and checkPlayServices gives recoverable errors to
 * PlayServicesErrorRunnable.
 */
package net.ib.autalk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import net.ib.autalk.R;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.TalkDummyActivity;

public class AppUtils {

	/**
	 * CroutonClickListener and GcmRegisterTask also log under this tag.
	 */
	static String TAG = AppUtils.class.getSimpleName();

	private static int cachedValue1 = -1;
	private static int cachedValue2 = -1;

	private static final String[] CLOCK_PACKAGES = { "com.htc.android.worldclock", "com.android.deskclock",
			"com.lge.alarm.alarmclocknew", "com.motorola.blur.alarmclock", "com.sonyericsson.alarm",
			"com.sec.android.app.clockpackage" };

	/**
	 * Sums the sizes under rootDirPath, with each file rounded up to the block size of the volume
	 * that holds the path. The long getter is used on API 18 and later, and the int getter before
	 * that.
	 */
	public static long getStorageSize(File rootDirPath) {
		StatFs stat = new StatFs(rootDirPath.getAbsolutePath());
		long blockSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSizeLong();
		} else {
			blockSize = stat.getBlockSize();
		}
		return getBlockAlignedSize(rootDirPath, blockSize);
	}

	/**
	 * Recurses through directories. The total starts at the number of entries in path, then adds
	 * each subdirectory's total and each file's block-rounded length. A directory whose listing
	 * fails (listFiles returns null) adds 0.
	 */
	private static long getBlockAlignedSize(File path, long blockSize) {
		long size = 0;
		File[] files = path.listFiles();
		if (files != null) {
			size = files.length;
			for (File file : files) {
				if (file.isDirectory()) {
					size += getBlockAlignedSize(file, blockSize);
				} else {
					// With 4096-byte blocks, a 5000-byte file gives (1 + 1) * 4096 = 8192, and a
					// 100-byte file gives 4096.
					size += (file.length() / blockSize + 1) * blockSize;
				}
			}
		}
		return size;
	}

	/**
	 * Builds a banner from the bundle extras: sip id, title, description, thumbnail URL and a
	 * no-action flag. It wraps the banner in a Crouton bound to R.id.banner in the activity and
	 * returns it without showing it. The click listener gets this same bundle and edits it in
	 * place before it starts the talk screen.
	 */
	public static de.keyboardsurfer.android.widget.crouton.Crouton createCrouton(Activity activity, Bundle bundle, SipIdCallback callback) {
		Logger.error(TAG, "createCrouton = " + bundle);
		View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.banner_layout, null);
		ImageView thumbView = (ImageView) view.findViewById(R.id.iv_thumb);
		TextView titleText = (TextView) view.findViewById(R.id.title);
		TextView descText = (TextView) view.findViewById(R.id.desc);
		final String sipId = bundle.getString("extra_sip_id");
		String title = bundle.getString("extra_title");
		String thumbUrl = bundle.getString("extra_thumb_url");
		String desc = bundle.getString("extra_desc");
		boolean noAction = bundle.getBoolean("extra_no_action", false);
		// With no action, the accept icon is hidden and no click listener is attached further
		// down, so the banner only informs.
		if (noAction) {
			final View acceptView = view.findViewById(R.id.iv_acc);
			acceptView.setVisibility(View.GONE);
		}
		titleText.setText(title);
		descText.setText(desc);
		// The thumbnail loads asynchronously. The empty-photo drawable shows while it loads and
		// also if it fails.
		if (!TextUtils.isEmpty(thumbUrl)) {
			VolleyManager.getImageLoader(activity.getApplicationContext())
					.get(
							thumbUrl,
							ImageLoader.getImageListener(thumbView, R.drawable.img_photo_empty, R.drawable.img_photo_empty));
		}
		final de.keyboardsurfer.android.widget.crouton.Crouton crouton = de.keyboardsurfer.android.widget.crouton.Crouton.make(
				activity,
				view,
				R.id.banner,
				new de.keyboardsurfer.android.widget.crouton.Configuration.Builder().setDuration(-1).setInAnimation(R.anim.slide_in_from_bottom2).setOutAnimation(R.anim.slide_out_to_bottom2).build());
		if (!noAction) {
			view.setOnClickListener(new CroutonClickListener(sipId, activity, bundle, crouton, callback));
		}
		return crouton;
	}

	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Returns the index letter of a character. Hangul syllables (U+AC00 to U+D7A3) map to their
	 * initial consonant, Latin letters map to uppercase, and anything else maps to "#". Each
	 * initial owns a run of 588 (0x24C) syllables, so each bound is the previous one plus 0x24C.
	 * The ranges marked 2 hold the tense initials, which fold into their plain letter. Examples: a
	 * char in 0xB098 to 0xB2E3 gives "ㄴ", and 'c' gives 'A' + 2, which is "C".
	 */
	public static String getInitialConsonant(char ch) {
		String initialConsonant = "#";
		if (ch >= 0xAC00 && ch < 0xAE4C) {
			initialConsonant = "ㄱ"; // 1
		} else if (ch >= 0xAE4C && ch < 0xB098) {
			initialConsonant = "ㄱ"; // 2
		} else if (ch >= 0xB098 && ch < 0xB2E4) {
			initialConsonant = "ㄴ"; // 1
		} else if (ch >= 0xB2E4 && ch < 0xB530) {
			initialConsonant = "ㄷ"; // 1
		} else if (ch >= 0xB530 && ch < 0xB77C) {
			initialConsonant = "ㄷ"; // 2
		} else if (ch >= 0xB77C && ch < 0xB9C8) {
			initialConsonant = "ㄹ"; // 1
		} else if (ch >= 0xB9C8 && ch < 0xBC14) {
			initialConsonant = "ㅁ"; // 1
		} else if (ch >= 0xBC14 && ch < 0xBE60) {
			initialConsonant = "ㅂ"; // 1
		} else if (ch >= 0xBE60 && ch < 0xC0AC) {
			initialConsonant = "ㅂ"; // 2
		} else if (ch >= 0xC0AC && ch < 0xC2F8) {
			initialConsonant = "ㅅ"; // 1
		} else if (ch >= 0xC2F8 && ch < 0xC544) {
			initialConsonant = "ㅅ"; // 2
		} else if (ch >= 0xC544 && ch < 0xC790) {
			initialConsonant = "ㅇ"; // 1
		} else if (ch >= 0xC790 && ch < 0xC9DC) {
			initialConsonant = "ㅈ"; // 1
		} else if (ch >= 0xC9DC && ch < 0xCC28) {
			initialConsonant = "ㅈ"; // 2
		} else if (ch >= 0xCC28 && ch < 0xCE74) {
			initialConsonant = "ㅊ"; // 1
		} else if (ch >= 0xCE74 && ch < 0xD0C0) {
			initialConsonant = "ㅋ"; // 1
		} else if (ch >= 0xD0C0 && ch < 0xD30C) {
			initialConsonant = "ㅌ"; // 1
		} else if (ch >= 0xD30C && ch < 0xD558) {
			initialConsonant = "ㅍ"; // 1
		} else if (ch >= 0xD558 && ch <= 0xD7A3) {
			initialConsonant = "ㅎ"; // 1
		} else if (ch >= 'A' && ch <= 'Z') {
			// 기타 글자(A-Z)
			initialConsonant = String.format("%c", ch);
		} else if (ch >= 'a' && ch <= 'z') {
			// 기타 글자(a-z)
			initialConsonant = String.format("%c", (char) ('A' + (ch - 'a')));
		}
		return initialConsonant;
	}

	/**
	 * Picks the unit from the base-1024 logarithm, then prints with digit grouping and at most one
	 * decimal. For 1536, log10(1536)/log10(1024) is about 1.06, which truncates to 1, so 1536/1024
	 * prints as "1.5 KB". For 1023 the index is 0, which prints "1,023 B". Zero or negative sizes
	 * print "0 MB".
	 */
	public static String formatFileSize(long size) {
		String text;
		if (size <= 0) {
			text = "0 MB";
		} else {
			final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			text = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
		return text;
	}

	/**
	 * Prefers the telephony device id and falls back to the secure ANDROID_ID setting. If both are
	 * empty it returns "no_device_id", so the result is never null or empty.
	 */
	public static String getDeviceId(Context ctx) {
		final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, androidId;
		tmDevice = tm.getDeviceId();
		if (TextUtils.isEmpty(tmDevice)) {
			androidId = Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} else {
			androidId = tmDevice;
		}
		return TextUtils.isEmpty(androidId) ? "no_device_id" : androidId;
	}

	/**
	 * Both times are in milliseconds. The gap is split into whole days, the hours left over after
	 * those days, and the minutes left over after whole hours, and only the largest nonzero unit
	 * is reported. For 90 minutes, days is 0, hours is 1 and min is 30, so the result is "1" plus
	 * hour_ago. For 45 seconds, min is 0, so the now string is returned.
	 */
	public static String getTimeAgo(Context ctx, long now, long createdAt) {
		long diff = now - createdAt;
		int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
		int hours = (int) (TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(days));
		int min = (int) (TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)));
		String s;
		if (days > 0) {
			s = String.format("%d %s", days, ctx.getString(R.string.days_ago));
		} else if (hours > 0) {
			s = String.format("%d %s", hours, ctx.getString(R.string.hour_ago));
		} else if (min == 0) {
			s = ctx.getString(R.string.now);
		} else {
			s = String.format("%d %s", min, ctx.getString(R.string.min_ago));
		}
		return s;
	}

	/**
	 * An empty or null thumb gives a fixed placeholder image address. A value ending in "_Q.jpg"
	 * has that suffix swapped for "_T.png". Any other value is returned unchanged.
	 */
	public static String normalizeThumbUrl(String thumb) {
		String newThumb;
		if (TextUtils.isEmpty(thumb)) {
			newThumb = "http://media.example/_Storage/Service/empty_T.png";
		} else {
			if (thumb != null && thumb.endsWith("_Q.jpg")) {
				newThumb = thumb.replace("_Q.jpg", "_T.png");
			} else {
				newThumb = thumb;
			}
		}
		return newThumb;
	}

	public static void showToast(Context ctx, int msgId) {
		showToastWithDuration(ctx, msgId, Toast.LENGTH_LONG);
	}

	/**
	 * Inflates the app's own toast layout so every toast shares one look, and places the toast at
	 * the bottom of the screen.
	 */
	public static void showToastWithDuration(Context ctx, int msgId, int duration) {
		View toastView = LayoutInflater.from(ctx).inflate(R.layout.toast_layout, null);
		TextView message = (TextView) toastView.findViewById(R.id.text);
		message.setText(msgId);
		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(duration);
		toast.setView(toastView);
		toast.show();
	}

	/**
	 * Replaces notification 10, whichever method posted it, with one that opens TalkDummyActivity
	 * carrying the given bundle as extras. FLAG_CANCEL_CURRENT drops any earlier pending intent
	 * with request code 0 for that activity, so the new extras arrive. Unlike showGcmNotification,
	 * no default sound, vibration or lights are set.
	 */
	public static void showTalkNotification(Context ctx, Bundle bundle, String message) {
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(10);

		Intent intent = new Intent(ctx, TalkDummyActivity.class);
		intent.putExtras(bundle);

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
				.setContentTitle(ctx.getString(R.string.app_name)).setTicker(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message);
		mBuilder.setContentIntent(contentIntent);
		notificationManager.notify(10, mBuilder.build());
	}

	/**
	 * Hides the keyboard 100 ms later, run on the field's own message queue. A null field does
	 * nothing.
	 */
	public static void hideKeyboardAfterDelay(Context ctx, EditText etMessage) {
		if (etMessage != null) {
			etMessage.postDelayed(new HideKeyboardRunnable(ctx, etMessage), 100);
		}
	}

	/**
	 * Uses the same layout and placement as the other toasts, but the text is the exception's
	 * message.
	 */
	public static void showExceptionToast(Context ctx, Exception e) {
		View toastView = LayoutInflater.from(ctx).inflate(R.layout.toast_layout, null);
		TextView message = (TextView) toastView.findViewById(R.id.text);
		message.setText(e.getMessage());
		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastView);
		toast.show();
	}

	public static void showToast(Context ctx, String message) {
		showToastWithDuration(ctx, message, Toast.LENGTH_LONG);
	}

	public static void showToastWithDuration(Context ctx, String message, int duration) {
		View toastView = LayoutInflater.from(ctx).inflate(R.layout.toast_layout, null);
		TextView tvMeesage = (TextView) toastView.findViewById(R.id.text);
		tvMeesage.setText(message);
		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(duration);
		toast.setView(toastView);
		toast.show();
	}

	/**
	 * Posts notification 10, titled with key, which opens MainActivity with the push action and
	 * sender as extras. Default sound, vibration and lights apply unless notiValue is "mute".
	 */
	public static void showGcmNotification(Context context, String key, String message, String pushAction, String pushFrom, String notiValue) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(10);
		Bundle bundle = new Bundle();
		bundle.putString("extra_push_action", pushAction);
		bundle.putString("extra_push_from", pushFrom);
		Logger.error("GcmIntentService", "sendNotification = " + pushAction);
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtras(bundle);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true).setContentTitle(key).setTicker(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
		if (!"mute".equals(notiValue)) {
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
		}
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(10, mBuilder.build());
	}

	/**
	 * Passes back the stored id if it is still valid, and otherwise registers in the background.
	 * With a stored id, the callback runs at once on the caller's thread. After registration it
	 * runs on the task's worker thread, and if registration fails it is never called.
	 */
	public static void initGcm(Context ctx, String senderId, RegistrationIdCallback callback) {

		Logger.debug(TAG, "initGCM");

		final String regid = getRegistrationId(ctx);

		Logger.debug(TAG, "initGCM regid = " + regid);
		if (TextUtils.isEmpty(regid)) {
			new GcmRegisterTask(ctx, senderId, callback).execute();
		} else {
			callback.onRegistrationId(regid);
		}
	}

	public static void postEvent(ActionEvent event, boolean sticky) {
		// A sticky event is posted even when nobody subscribes yet: the main tabs, stopped behind
		// another screen, get it when they register again (e.g. the logout from Settings).
		if (sticky || de.greenrobot.event.EventBus.getDefault().hasSubscriberForEvent(ActionEvent.class)) {
			if (sticky) {
				de.greenrobot.event.EventBus.getDefault().postSticky(event);
			} else {
				de.greenrobot.event.EventBus.getDefault().post(event);
			}
		}
	}

	/**
	 * Returns true only when Play Services is available. On a recoverable error, the error dialog
	 * is posted to the UI thread and the activity stays open until that dialog is cancelled. On
	 * any other error, a toast is shown and the activity is finished.
	 */
	public static boolean checkPlayServices(Activity activity) {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
		Logger.error(TAG, "checkPlayServices. resultCode = " + resultCode);
		boolean checkPlayServices;
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				activity.runOnUiThread(new PlayServicesErrorRunnable(resultCode, activity));
				checkPlayServices = false;
			} else {
				AppUtils.showToast(activity.getApplicationContext(), "This device is not supported.");
				activity.finish();
				checkPlayServices = false;
			}
		} else {
			checkPlayServices = true;
		}
		return checkPlayServices;
	}

	/**
	 * Treats the stored id as absent when the version code stored with it differs from the current
	 * one. After an app update this makes initGcm register again.
	 */
	public static String getRegistrationId(Context context) {
		String registrationId = PrefUtils.getString(context, "pref_gcm_id");
		if (TextUtils.isEmpty(registrationId)) {
			Logger.warn(TAG, "Registration not found.");
			registrationId = "";
		} else if (PrefUtils.getInt(context, "pref_app_version") != getAppVersionCode(context)) {
			// Check if app was updated; if so, clear the registration ID.
			Logger.warn(TAG, "App version changed.");
			registrationId = "";
		}
		return registrationId;
	}

	public static void showMessageDialog(Context ctx, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Deletes the children first, so each directory is empty by the time its own delete runs. A
	 * plain file is simply deleted. The results of delete are ignored.
	 */
	public static void deleteRecursively(File dir) {
		if (dir.isDirectory()) {
			for (String c : dir.list()) {
				File f = new File(dir, c);
				deleteRecursively(f);
			}
		}
		dir.delete();
	}

	/**
	 * Clears every notification this app has posted, including id 10.
	 */
	public static void cancelAllNotifications(Context ctx) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	/**
	 * Stores the version code together with the id, for getRegistrationId to compare later.
	 */
	public static void storeRegistrationId(Context context, String regId) {
		Logger.debug(TAG, "storeRegistrationId regid = " + regId);
		final int appVersion = getAppVersionCode(context);
		PrefUtils.setString(context, "pref_gcm_id", regId);
		PrefUtils.setInt(context, "pref_app_version", appVersion);
	}

	/**
	 * Throws an unchecked exception if the package manager cannot find the app's own package.
	 */
	private static int getAppVersionCode(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
