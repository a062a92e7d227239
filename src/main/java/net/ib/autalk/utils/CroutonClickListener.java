/*
 * Handles a tap on the call banner. For ids that do not start with "F", it refreshes the title,
 * description and thumbnail in the shared bundle from the channel row whose cid equals the id. It
 * then hides the banner, flags the bundle as calling, starts TalkActivity with it and reports the
 * id to the callback.
 */
package net.ib.autalk.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.ib.autalk.log.Logger;
import net.ib.autalk.provider.contract.ChannelContract;
import net.ib.autalk.ui.TalkActivity;

final class CroutonClickListener implements View.OnClickListener {
	final String sipId;
	final Activity activity;
	final Bundle bundle;
	final de.keyboardsurfer.android.widget.crouton.Crouton crouton;
	final SipIdCallback callback;

	CroutonClickListener(String sipId, Activity activity, Bundle bundle, de.keyboardsurfer.android.widget.crouton.Crouton crouton, SipIdCallback callback) {
		this.sipId = sipId;
		this.activity = activity;
		this.bundle = bundle;
		this.crouton = crouton;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		// Ids beginning with "F" skip the lookup and keep the bundle's own values.
		if (!sipId.startsWith("F")) {
			Cursor cursor = null;
			try {
				cursor = activity.getContentResolver().query(ChannelContract.CONTENT_URI, null, "cid=?", new String[] { sipId }, null);
				if (cursor != null) {
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						String title = cursor.getString(cursor.getColumnIndex("name"));
						if (!TextUtils.isEmpty(title)) {
							// The title is replaced only when the row has a non-empty name;
							// otherwise the banner's title stays.
							bundle.remove("extra_title");
							bundle.putString("extra_title", title);
						}
						String desc = cursor.getString(cursor.getColumnIndex("description"));
						// The description and thumbnail are removed even when the row has none, so
						// an empty column clears the banner's value rather than keeping it.
						bundle.remove("extra_desc");
						if (!TextUtils.isEmpty(desc)) {
							bundle.putString("extra_desc", desc);
						}
						String thumbUrl = cursor.getString(cursor.getColumnIndex("thumb"));
						bundle.remove("extra_thumb_url");
						if (!TextUtils.isEmpty(thumbUrl)) {
							bundle.putString("extra_thumb_url", thumbUrl);
						}
					}
					Logger.error(AppUtils.TAG, "createCrouton bundle = " + bundle);
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		crouton.hide();
		// The flag is set after the lookup, so TalkActivity receives it together with the
		// refreshed extras.
		bundle.putBoolean("extra_is_calling", true);
		TalkActivity.start(activity, bundle);
		if (this.callback != null) {
			this.callback.onSipId(sipId);
		}
	}
}
