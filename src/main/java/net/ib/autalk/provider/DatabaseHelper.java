/*
 * Defines and creates the SQLite schema for the app's database file "autalk.db": a record table
 * plus friends and channels tables, each keyed by an auto-incrementing _id, with indexes on the
 * columns used for lookups. onCreate builds the tables first and the indexes after them. onUpgrade
 * discards all three tables and rebuilds them, so any version change loses stored rows.
 */
package net.ib.autalk.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Rows in record start unread and with type 0 unless the insert sets read_mark or type. The
     * quoted '0' defaults become integer 0 under the INTEGER column affinity, so numeric
     * comparisons still match them.
     */
    private static final String CREATE_RECORD_TABLE =
            "CREATE TABLE "
                    + "record" + "("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "purpose_id" + " TEXT NOT NULL, "
                    + "user_id" + " TEXT NOT NULL, "
                    + "path" + " TEXT NOT NULL, "
                    + "duration" + " LONG, "
                    + "date" + " DATETIME, "
                    + "display_name" + " TEXT NOT NULL, "
                    + "thumb" + " TEXT, "
                    + "read_mark" + " INTEGER NOT NULL DEFAULT '0', "
                    + "type" + " INTEGER NOT NULL DEFAULT '0' " + ")";

    private static final String CREATE_FRIENDS_TABLE =
            "CREATE TABLE "
                    + "friends" + "("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uid" + " TEXT NOT NULL, "
                    + "name" + " TEXT NOT NULL, "
                    + "domain" + " TEXT, "
                    + "relation" + " TEXT, "
                    + "first_letter" + " TEXT, "
                    + "thumb" + " TEXT, "
                    + "last_talk" + " DATETIME, "
                    + "request_date" + " TEXT, "
                    + "SR" + " INTEGER, "
                    + "online" + " INTEGER, "
                    + "type" + " INTEGER, "
                    + "subtype" + " INTEGER, "
                    + "receive" + " INTEGER )";

    /**
     * Unlike in friends, the channels counters online, members, is_owner and receive default to 0
     * instead of NULL when an insert omits them.
     */
    private static final String CREATE_CHANNELS_TABLE =
            "CREATE TABLE "
                    + "channels" + "("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name" + " TEXT NOT NULL, "
                    + "cid" + " TEXT NOT NULL, "
                    + "thumb" + " TEXT, "
                    + "distance" + " TEXT, "
                    + "invitor" + " TEXT, "
                    + "first_letter" + " TEXT, "
                    + "last_talk" + " DATETIME, "
                    + "description" + " TEXT, "
                    + "type" + " INTEGER, "
                    + "geo_sort" + " INTEGER, "
                    + "subtype" + " INTEGER, "
                    + "online" + " INTEGER DEFAULT '0', "
                    + "members" + " INTEGER DEFAULT '0', "
                    + "is_owner" + " INTEGER DEFAULT '0', "
                    + "receive" + " INTEGER DEFAULT '0' )";


    public DatabaseHelper(Context context) {
		// Version 1 with no cursor factory; raising the version number makes the framework call
		// onUpgrade on the next open.
		super(context, "autalk.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
        // The tables must exist before the CREATE INDEX statements that reference them.
        db.execSQL(CREATE_RECORD_TABLE);
        db.execSQL(CREATE_FRIENDS_TABLE);
        db.execSQL(CREATE_CHANNELS_TABLE);

        // These three indexes back filtering by purpose_id or read_mark and sorting by date on the
        // record table.
        db.execSQL("CREATE INDEX " + "idx_purpose_id" + " ON " + "record" + " (" + "purpose_id" + ")");
        db.execSQL("CREATE INDEX " + "idx_date" + " ON " + "record" + " (" + "date" + ")");
        db.execSQL("CREATE INDEX " + "idx_readmark" + " ON " + "record" + " (" + "read_mark" + ")");

        db.execSQL("CREATE INDEX " + "idx_friends_id" + " ON " + "friends" + " (" + "uid" + ")");
        db.execSQL("CREATE INDEX " + "idx_channels_id" + " ON " + "channels" + " (" + "cid" + ")");
    }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the upgrade from failing when a table is absent; all rows are dropped,
        // not migrated.
        db.execSQL("DROP TABLE IF EXISTS record");
        db.execSQL("DROP TABLE IF EXISTS friends");
        db.execSQL("DROP TABLE IF EXISTS channels");

        onCreate(db);
	}


}
