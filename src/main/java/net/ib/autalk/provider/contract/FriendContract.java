/*
 * Content URI for another table under the same provider authority.
 */
package net.ib.autalk.provider.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public class FriendContract implements BaseColumns {
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + "net.ib.autalk.db" + "/" + "friends");
}
