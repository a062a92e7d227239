package net.ib.autalk.provider.contract;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the record table (talk records); same authority as ChannelContract, only the path differs.
 */
public class RecordContract implements BaseColumns {
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + "net.ib.autalk.db" + "/" + "record");
}
