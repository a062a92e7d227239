/*
 * Channel row from the server, filled by Gson and turned by toContentValues into ContentValues for
 * the local database. Every field arrives as a string: toContentValues maps "Y" flags to 1 or 0,
 * parses the last talk, online, geo sort and member values as numbers, and copies type and section
 * inherited from Pagination into the type and subtype columns. Empty optional text fields are left
 * out of the values rather than written as empty.
 */
package net.ib.autalk.model;

import android.content.ContentValues;
import android.text.TextUtils;
import com.google.gson.annotations.SerializedName;
import net.ib.autalk.model2.Pagination;
import net.ib.autalk.utils.AppUtils;

public class Channel extends Pagination {

    /*****************************************************************************
     * 필드 정의
     *****************************************************************************/
    @SerializedName("CH_ID")
    public String channelId;
    @SerializedName("Subject")
    public String subject;
    @SerializedName("Thumbnail")
    public String thumbnail;
    @SerializedName("LastTalk")
    public String lastTalk;
    @SerializedName("Receive")
    public String receive;
    /**
     * Online is a count sent as a decimal string; toContentValues parses it with Long.valueOf, so
     * a non-numeric value such as "abc" throws NumberFormatException.
     */
    @SerializedName("Online")
    public String online;
    /**
     * GeoSort is parsed with Integer.valueOf when stored, so it must fit in an int.
     */
    @SerializedName("GeoSort")
    public String geoSort;
    @SerializedName("Distance")
    public String distance;
    /**
     * isOwner and Receive are flags; only the exact string "Y" becomes 1 in the database, so "y",
     * "N" or null give 0.
     */
    @SerializedName("isOwner")
    public String owner;
    @SerializedName("Invitor")
    public String invitor;
    @SerializedName("Description")
    public String description;
    /**
     * Members is a count string, stored as a long, or 0 when empty.
     */
    @SerializedName("Members")
    public String members;

    /*****************************************************************************
     * getter 정의
     ******************************************************************************/
    public String getMembers() { return members; }
    public String getInvitor() { return invitor; }
    public String getOwner() { return owner; }
    public String getDescription() { return description; }
    public String getDistance() {
        return distance;
    }
    public String getChannelId() {
        return channelId;
    }
    public String getSubject() {
        return subject;
    }
    public String getThumbnail() {
        return thumbnail;
    }
    public String getLastTalk() {
        return lastTalk;
    }
    public String getReceive() { return receive; }
    public String getOnlineCount() { return online; }
    public String getGeoSort() { return geoSort; }

    /*****************************************************************************
     * 유틸
     *****************************************************************************/
    public ContentValues toContentValues(int type) {
        // The type argument is never read; the type column takes the inherited field instead, so
        // the type must be set on the object before this call.
        ContentValues values = new ContentValues();
        values.put("cid", getChannelId());
        values.put("name", getSubject());
        // Subject must be non-empty: an empty subject throws StringIndexOutOfBoundsException and a
        // null one NullPointerException before any values are returned.
        values.put("first_letter", AppUtils.getInitialConsonant(getSubject().charAt(0)));

        if (!TextUtils.isEmpty(getThumbnail())) {
            values.put("thumb", getThumbnail());
        }

        if (!TextUtils.isEmpty(getDescription())) {
            values.put("description", getDescription());
        }

        if (!TextUtils.isEmpty(getDistance())) {
            values.put("distance", getDistance());
        }

        if (!TextUtils.isEmpty(getInvitor())) {
            values.put("invitor", getInvitor());
        }

        if (!TextUtils.isEmpty(getLastTalk())) {
            // last_talk is stored as a number, e.g. "1465000000" becomes 1465000000L; a
            // non-numeric string throws NumberFormatException.
            values.put("last_talk", Long.valueOf(getLastTalk()));
        }

        values.put("is_owner", "Y".equals(getOwner()) ? 1 : 0);
        values.put("subtype", section);
        // 인자가 아닌 객체에 저장된 type 값을 기록한다
        values.put("type", this.type);
        // Both ternary branches become long because the Long is unboxed, so "" stores 0L and "12"
        // stores 12L.
        values.put("online", TextUtils.isEmpty(getOnlineCount()) ? 0 : Long.valueOf(getOnlineCount()));
        values.put("geo_sort", TextUtils.isEmpty(getGeoSort()) ? 0 : Integer.valueOf(getGeoSort()));
        values.put("members", TextUtils.isEmpty(getMembers()) ? 0 : Long.valueOf(getMembers()));
        values.put("receive", "Y".equals(getReceive()) ? 1 : 0);

        return values;
    }

    /**
     * The labels differ from the field names (mId for channelId, mSortBy for geoSort), and type
     * and section from Pagination are appended at the end.
     */
    @Override
    public String toString() {
        return "Channel{" +
                "mId='" + channelId + '\'' +
                ", mSubject='" + subject + '\'' +
                ", mThumb='" + thumbnail + '\'' +
                ", mLastTalkTime='" + lastTalk + '\'' +
                ", mReceive='" + receive + '\'' +
                ", mOnlineUserCount='" + online + '\'' +
                ", mSortBy='" + geoSort + '\'' +
                ", mDistance='" + distance + '\'' +
                ", mIsOwner='" + owner + '\'' +
                ", mInvitor='" + invitor + '\'' +
                ", mDescription='" + description + '\'' +
                ", mMembers='" + members + '\'' +
                ", type='" + type + '\'' +
                ", subtype='" + section + '\'' +
                '}';
    }
}
