/*
 * Model of one channel row. fromCursor fills most fields from the cursor's current row by column
 * name. toContentValues writes back only the receive flag, so an update built from it changes that
 * one column. sortBy and viewType are never read from the cursor and keep 0 until other code sets
 * them.
 */
package net.ib.autalk.model2;

import android.content.ContentValues;
import android.database.Cursor;

public class ChannelItem {

    public String id;
    public String subject;
    public String thumb;
    public String description;
    public String distance;
    public String invitor;

    public String firstLetter;
    public long lastTalkTime;
    public long members;
    public long onlineUserCount;

    public int sortBy;

    public boolean isOwner;
    public boolean receive;
    public int type;
    public int subType;

    public int viewType;


    /**
     * The cursor must already sit on a row, and its projection must include every column named
     * here. Integer flags become true only for exactly 1, so 0 and 2 both read as false.
     */
    public static ChannelItem fromCursor(Cursor cursor) {
        ChannelItem channelItem = new ChannelItem();
        channelItem.id = cursor.getString(cursor.getColumnIndex("cid"));
        channelItem.subject = cursor.getString(cursor.getColumnIndex("name"));
        channelItem.firstLetter = cursor.getString(cursor.getColumnIndex("first_letter"));
        channelItem.thumb = cursor.getString(cursor.getColumnIndex("thumb"));
        channelItem.description = cursor.getString(cursor.getColumnIndex("description"));
        channelItem.invitor = cursor.getString(cursor.getColumnIndex("invitor"));
        channelItem.lastTalkTime = cursor.getLong(cursor.getColumnIndex("last_talk"));
        channelItem.distance = cursor.getString(cursor.getColumnIndex("distance"));
        channelItem.members = cursor.getLong(cursor.getColumnIndex("members"));
        channelItem.onlineUserCount = cursor.getLong(cursor.getColumnIndex("online"));
        channelItem.isOwner = cursor.getInt(cursor.getColumnIndex("is_owner")) == 1;
        channelItem.receive = cursor.getInt(cursor.getColumnIndex("receive")) == 1;
        channelItem.type = cursor.getInt(cursor.getColumnIndex("type"));
        channelItem.subType = cursor.getInt(cursor.getColumnIndex("subtype"));
        return channelItem;
    }


    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, the same encoding fromCursor reads back as true or false.
        values.put("receive", receive ? 1 : 0);
        return values;
    }


    @Override
    public String toString() {
        return "ChannelItem{" +
                "mId='" + id + '\'' +
                ", mSubject='" + subject + '\'' +
                ", mThumb='" + thumb + '\'' +
                ", mDescription='" + description + '\'' +
                ", mDistance='" + distance + '\'' +
                ", mInvitor='" + invitor + '\'' +
                ", mFirstLetter='" + firstLetter + '\'' +
                ", mLastTalkTime=" + lastTalkTime +
                ", mMembers=" + members +
                ", mOnlineUserCount=" + onlineUserCount +
                ", mSortBy=" + sortBy +
                ", mIsOwner=" + isOwner +
                ", mReceive=" + receive +
                ", mType=" + type +
                ", mSubType=" + subType +
                '}';
    }


}
