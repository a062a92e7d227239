/*
 * Model of one friend row, filled from the cursor's current row by fromCursor and written back
 * only through its receive flag by toContentValues. position is never read from the cursor and
 * keeps 0 until set elsewhere.
 */
package net.ib.autalk.model2;

import android.content.ContentValues;
import android.database.Cursor;

public class FriendItem {

    public String id;
    public String name;
    public String thumb;
    public String relation;
    public String domain;
    public String sr;
    public String firstLetter;
    public String requestDate;
    public Long lastTalk;
    public boolean online;
    public boolean receive;
    public int type;
    public int subType;
    public int position;

    /**
     * The cursor must be on a row with every named column present, including the upper-case SR
     * column. online and receive are true only for the stored value 1.
     */
    public static FriendItem fromCursor(Cursor cursor) {
        FriendItem friendItem = new FriendItem();
        friendItem.id = cursor.getString(cursor.getColumnIndex("uid"));
        friendItem.name = cursor.getString(cursor.getColumnIndex("name"));
        friendItem.firstLetter = cursor.getString(cursor.getColumnIndex("first_letter"));
        friendItem.thumb = cursor.getString(cursor.getColumnIndex("thumb"));
        friendItem.domain = cursor.getString(cursor.getColumnIndex("domain"));
        friendItem.relation = cursor.getString(cursor.getColumnIndex("relation"));
        // getLong returns a primitive that is boxed here, so after fromCursor lastTalk is never
        // null even though its type allows null.
        friendItem.lastTalk = cursor.getLong(cursor.getColumnIndex("last_talk"));
        friendItem.sr = cursor.getString(cursor.getColumnIndex("SR"));
        friendItem.requestDate = cursor.getString(cursor.getColumnIndex("request_date"));
        friendItem.online = cursor.getInt(cursor.getColumnIndex("online")) == 1;
        friendItem.receive = cursor.getInt(cursor.getColumnIndex("receive")) == 1;
        friendItem.type = cursor.getInt(cursor.getColumnIndex("type"));
        friendItem.subType = cursor.getInt(cursor.getColumnIndex("subtype"));
        return friendItem;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Only receive goes into the values, as 1 or 0, so an update built from them leaves every
        // other column as it was.
        values.put("receive", receive ? 1 : 0);
        return values;
    }
    @Override
    public String toString() {
        return "FriendItem{" +
                "mId='" + id + '\'' +
                ", mName='" + name + '\'' +
                ", mThumb='" + thumb + '\'' +
                ", mRelation='" + relation + '\'' +
                ", mDomain='" + domain + '\'' +
                ", mSR='" + sr + '\'' +
                ", mFirstLetter='" + firstLetter + '\'' +
                ", mRequestDate=" + requestDate +
                ", mLastTalk=" + lastTalk +
                ", mOnline=" + online +
                ", mReceive=" + receive +
                ", mType=" + type +
                ", mSubType=" + subType +
                ", position=" + position +
                '}';
    }
}
