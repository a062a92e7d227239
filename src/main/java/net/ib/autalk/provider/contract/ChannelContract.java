/*
 * Content URI and column projection for one table served by a content provider. PROJECTION always
 * starts with the BaseColumns row id.
 */
package net.ib.autalk.provider.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public class ChannelContract implements BaseColumns {
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + "net.ib.autalk.db" + "/" + "channels");

	/**
	 * Cursors built from this projection have the row id at index 0, then the other columns in
	 * this order.
	 */
	public static final String[] PROJECTION = new String[] {
			_ID,
			"cid",
            "name",
			"description",
            "is_owner",
			"subtype",
            "thumb",
			"distance",
			"invitor",
			"last_talk",
			"receive",
			"type",
            "online",
			"members"
    };
}
