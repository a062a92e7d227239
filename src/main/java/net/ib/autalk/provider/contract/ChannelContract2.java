package net.ib.autalk.provider.contract;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Same authority as ChannelContract, but this URI addresses the record path, not channels.
 */
public class ChannelContract2 implements BaseColumns {
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + "net.ib.autalk.db" + "/" + "record");
}
