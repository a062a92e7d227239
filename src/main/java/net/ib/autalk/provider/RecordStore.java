/*
 * Stores call recordings as rows of the record table through the content resolver and turns unread
 * rows back into SipCallSession objects. insertRecord writes a row whose type and read_mark depend
 * on the call direction and on whether media connected. getUnreadRecords returns the rows with
 * read_mark 0, oldest first, and puts each row's _id in recordId. markRead later writes read_mark
 * for that recordId, so it expects a session that came from getUnreadRecords or otherwise has
 * recordId set.
 */
package net.ib.autalk.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.normetix.api.SipCallSession;

import java.util.ArrayList;
import java.util.List;

import net.ib.autalk.log.Logger;
import net.ib.autalk.provider.contract.RecordContract;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

public class RecordStore {

    public static List<SipCallSession> getUnreadRecords(Context context) {
        String selection = "read_mark" + "=?";
        // The "0" argument is bound as text, but comparing it with the INTEGER-affinity read_mark
        // column converts it to a number, so it matches rows holding 0.
        String[] selectionArgs = { "0" };
        String sortOrder = "date" + " ASC";
        Cursor cursor = context.getContentResolver().query(RecordContract.CONTENT_URI, null, selection, selectionArgs, sortOrder);

        List<SipCallSession> records = new ArrayList<>();

        // A null cursor or zero rows yields an empty list, never null.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                do {
                    SipCallSession callSession = new SipCallSession();
                    // With a null projection every column is returned, so these lookups find their
                    // columns; a missing column would throw IllegalArgumentException.
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                    String purposeId = cursor.getString(cursor.getColumnIndexOrThrow("purpose_id"));
                    String userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                    String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                    // date holds the epoch milliseconds written by insertRecord.
                    long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

                    int iType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    // Type 0 is the value insertRecord writes when isIncoming() is true.
                    boolean isIncoming = iType == 0 ? true : false;

                    callSession.recordId = id;
                    callSession.incoming = isIncoming;
                    callSession.startTime = date;
                    callSession.name = displayName;
                    // purpose_id maps back to callInfoId, mirroring the incoming branch of
                    // insertRecord.
                    callSession.callInfoId = purposeId;
                    callSession.recordPath = path;
                    callSession.thumbUrl = thumb;
                    callSession.userId = userId;

                    records.add(callSession);

                    Logger.error("getRecordCall = " + callSession.toString());

                } while (cursor.moveToNext());
            }
        }

        // The cursor is closed only after all rows are copied into objects, so the returned list
        // stays usable.
        if (cursor != null) {
            cursor.close();
        }

        return records;
    }

    public static void insertRecord(Context context, SipCallSession callSession) {
        ContentValues values = new ContentValues();

        // date is the time of insertion, not a time taken from the session.
        values.put("date", System.currentTimeMillis());
        values.put("path", callSession.recordPath);
        values.put("type", callSession.isIncoming() ? 0 : 1);

        // When isIncoming() is false, the user fields come from this device's stored profile and the row is
        // stored as read, so getUnreadRecords never returns it.
        if (!callSession.isIncoming()) {
            String userId = PrefUtils.getPrefString(context, "pref_id");
            String thumb = PrefUtils.getPrefString(context, "pref_thumb_url");
            String displayName = PrefUtils.getPrefString(context, "pref_name");

            values.put("display_name", displayName);
            values.put("thumb", AppUtils.normalizeThumbUrl(thumb));
            values.put("user_id", userId);
            // Here the session's userId goes into purpose_id, while user_id holds the stored
            // pref_id.
            values.put("purpose_id", callSession.userId);
            values.put("read_mark", 1);

        } else {
            String thumb = callSession.thumbUrl;
            String userId = callSession.userId;

            // A null or empty userId falls back to callInfoId. user_id is NOT NULL, and a null there makes the
            // insert fail.
            if (TextUtils.isEmpty(userId)) {
                userId = callSession.callInfoId;
            }

            // An incoming call whose media connected is stored as read; otherwise read_mark 0
            // leaves it for getUnreadRecords.
            values.put("read_mark", callSession.mediaConnected ? 1 : 0);
            values.put("purpose_id", callSession.callInfoId);
            values.put("display_name", callSession.name);
            values.put("thumb", AppUtils.normalizeThumbUrl(thumb));
            values.put("user_id", userId);
        }

        // The returned row URI is not kept, so this call does not set the session's recordId.
        context.getContentResolver().insert(RecordContract.CONTENT_URI, values);

        Logger.error("insertRecordInfo = " + values.toString());
        Logger.error("insertRecordInfo callSession = " + callSession.toString());
    }

    /**
     * Writes mediaConnected as it stands, so this can also set a row back to unread. The update uses the table
     * URI, so observers of the whole table are notified.
     */
    public static void markRead(Context context, SipCallSession callSession) {
        ContentValues values = new ContentValues();
        values.put("read_mark", callSession.mediaConnected ? 1 : 0);

        // recordId must hold the row's _id, as getUnreadRecords sets it.
        String selection = "_id" + "=?";
        String[] selectionArgs = { String.valueOf( callSession.recordId)};
        context.getContentResolver().update(RecordContract.CONTENT_URI, values, selection, selectionArgs);
    }

}
