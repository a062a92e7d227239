package net.ib.autalk.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * This class extends {@link ContentProvider} to provide access to the record,
 * friends and channels tables of a SQLite database.
 */
public class MyProvider extends ContentProvider {

    /** URI matcher used by this content provider. */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * ID for the request to access the Record table.
     */
    private static final int RECORD_URI_MATCH = 1;

    /**
     * ID for the request to access a specific row of the Record table.
     */
    private static final int RECORD_ROW_URI_MATCH = 2;

    /**
     * ID for the request to access the Friends table.
     */
    private static final int FRIENDS_URI_MATCH = 3;

    /**
     * ID for the request to access a specific row of the Friends table.
     */
    private static final int FRIENDS_ROW_URI_MATCH = 4;

    /**
     * ID for the request to access the Channels table.
     */
    private static final int CHANNELS_URI_MATCH = 5;

    /**
     * ID for the request to access a specific row of the Channels table.
     */
    private static final int CHANNELS_ROW_URI_MATCH = 6;
	
	/*
	 * Static block to add URIs to the URI_MATCHER.
	 */
    static
    {
        // All URIs use authority net.ib.autalk.db. '#' matches only a numeric segment, so the id
        // read from segment 1 in the row branches is always digits.
        URI_MATCHER.addURI("net.ib.autalk.db", "record", RECORD_URI_MATCH);
        URI_MATCHER.addURI("net.ib.autalk.db", "record/#", RECORD_ROW_URI_MATCH);
        URI_MATCHER.addURI("net.ib.autalk.db", "friends", FRIENDS_URI_MATCH);
        URI_MATCHER.addURI("net.ib.autalk.db", "friends/#", FRIENDS_ROW_URI_MATCH);
        URI_MATCHER.addURI("net.ib.autalk.db", "channels", CHANNELS_URI_MATCH);
        URI_MATCHER.addURI("net.ib.autalk.db", "channels/#", CHANNELS_ROW_URI_MATCH);
    }
	
	// //////////////////////////
	// Start of ProviderFields
	// //////////////////////////

    // The underlying database
    private SQLiteDatabase database;

    private DatabaseHelper dbHelper;

	// //////////////////////////
	// End of ProviderFields
	// //////////////////////////

	// //////////////////////////
	// Start of ProviderMethods
	// //////////////////////////

	/**
	 * Delete the data at the given URI.
	 * 
	 * @param uri
	 *            the URI specifying the data to delete.
	 * @param selection
	 *            the conditions to filter the deletion. If null no filter is
	 *            applied.
	 * @param selectionArgs
	 *            the arguments for the selection conditions
	 * @return the number of rows deleted.
	 */
	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int numItemsDeleted = 0;
        ContentResolver contentResolver = getContext().getContentResolver();

        // Select the code for the query URI.
        switch (URI_MATCHER.match(uri))
        {
            case RECORD_URI_MATCH:
                // A null selection deletes every row in the table.
                numItemsDeleted  = database.delete("record",
                        selection,
                        selectionArgs);

                break;
            case RECORD_ROW_URI_MATCH:

                // Segment 0 is the table name and segment 1 is the row id, so record/7 gives "7".
                String rowId = uri.getPathSegments().get(1);

                // The caller's selection is wrapped in parentheses and ANDed, so an OR inside it
                // cannot reach other rows. record/7 with "read_mark=0" becomes "_id=7 AND
                // (read_mark=0)". The friends and channels branches and update() build the clause
                // the same way.
                numItemsDeleted = database.delete("record",
                        "_id=" + rowId + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);

                break;

            case FRIENDS_URI_MATCH:
                numItemsDeleted  = database.delete("friends",
                        selection,
                        selectionArgs);

                break;
            case FRIENDS_ROW_URI_MATCH:

                String friendRowId = uri.getPathSegments().get(1);

                numItemsDeleted = database.delete("friends",
                        "_id=" + friendRowId + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);

                break;

            case CHANNELS_URI_MATCH:
                numItemsDeleted  = database.delete("channels",
                        selection,
                        selectionArgs);

                break;
            case CHANNELS_ROW_URI_MATCH:

                String channelRowId = uri.getPathSegments().get(1);

                numItemsDeleted = database.delete("channels",
                        "_id=" + channelRowId + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);

                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are told only when at least one row went away, and the notification uses the
        // URI as given.
        if (numItemsDeleted != 0) {
            contentResolver.notifyChange(uri, null);
        }
        return numItemsDeleted;
	}

	/**
	 * Gets the MIME type associated with the URIs of this class.
	 * 
	 * @param uri
	 *            the URI to get the type for.
	 * @return always null.
	 */
	@Override
    public String getType(Uri uri) {
		return null;
	}

	/**
	 * Insert new data to this content provider.
	 * 
	 * @param uri
	 *            the URI specifying to insertion destination.
	 * @param values
	 *            The set of column names and values to insert
	 * @return the URI of the inserted content.
	 */
	@Override
    public Uri insert(Uri uri, ContentValues values) {

        String tableName = null;
        int uriType = URI_MATCHER.match(uri);

        ContentResolver contentResolver = getContext().getContentResolver();

        // Only table URIs are accepted. Inserting at a row URI such as record/7 throws.
        switch (uriType) {
            case RECORD_URI_MATCH:
                tableName = "record";
                break;
            case FRIENDS_URI_MATCH:
                tableName = "friends";
                break;
            case CHANNELS_URI_MATCH:
                tableName = "channels";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // SQLiteDatabase.insert returns -1 rather than throwing when a constraint such as NOT NULL
        // fails.
        long newRowId = database.insert(tableName, null, values);
        // The URI is built even on failure, so callers get ".../record/-1" and must check the id.
        // No notification is sent in that case.
        Uri newRowUri = ContentUris.withAppendedId(uri, newRowId);

        if (newRowId > -1) {
            contentResolver.notifyChange(newRowUri, null);
        }

        return newRowUri;
	}

	/**
	 * Opens the underlying DB.
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
    public boolean onCreate() {

        // The database is opened once when the provider starts, and the handle serves every later
        // call. Opening runs DatabaseHelper.onCreate or onUpgrade when needed.
        dbHelper = new DatabaseHelper(getContext());

        if (dbHelper != null) {
            database = dbHelper.getWritableDatabase();
        }

		return false;
	}

	/**
	 * Returns the data at the passed in URI.
	 *
     * @param uri           the URI specifying the data to return.
     * @param projection    the columns to return.
     * @param selection     the conditions to filter the return data. If null no filter
     *                      is applied.
     * @param selectionArgs the arguments for the selection conditions
     * @param sortOrder     the order in which the return data should be sorted.
     * @return the data queried.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Initialize the Cursor
        Cursor cursor;
        // Initialize a SQLiteQueryBuilder object.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Select the code for the query URI.
        switch (URI_MATCHER.match(uri)) {
            // Table URIs query directly; only row URIs need the builder to add the id condition.
            // Every result cursor is registered on the request URI below, so it hears the
            // notifyChange calls made by insert, update and delete. A cursor on a table URI also
            // hears changes posted on its row URIs.
            case RECORD_URI_MATCH:
                // Querying the record table.
                cursor = database.query("record",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            // appendWhere is combined with the caller's selection by AND. record/7 with
            // "read_mark=?" reads roughly WHERE (_id=7) AND (read_mark=?).
            case RECORD_ROW_URI_MATCH:

                // Set the table to query.
                queryBuilder.setTables("record");

                // Get the ID from the query URI.
                String id = uri.getPathSegments().get(1);

                // Create the WHERE clause.
                queryBuilder.appendWhere(BaseColumns._ID + "=" + id);

                // Querying the record table with the above WHERE clause.
                cursor = queryBuilder.query(database,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case FRIENDS_URI_MATCH:
                // Querying the friends table.
                cursor = database.query("friends",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case FRIENDS_ROW_URI_MATCH:

                // Set the table to query.
                queryBuilder.setTables("friends");

                // Get the ID from the query URI.
                String friendId = uri.getPathSegments().get(1);

                // Create the WHERE clause.
                queryBuilder.appendWhere(BaseColumns._ID + "=" + friendId);

                // Querying the friends table with the above WHERE clause.
                cursor = queryBuilder.query(database,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case CHANNELS_URI_MATCH:
                // Querying the channels table.
                cursor = database.query("channels",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            case CHANNELS_ROW_URI_MATCH:

                // Set the table to query.
                queryBuilder.setTables("channels");

                // Get the ID from the query URI.
                String channelId = uri.getPathSegments().get(1);

                // Create the WHERE clause.
                queryBuilder.appendWhere(BaseColumns._ID + "=" + channelId);

                // Querying the channels table with the above WHERE clause.
                cursor = queryBuilder.query(database,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Check if cursor is not null.
        if (cursor != null) {

            // Add change notification to URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        // return Cursor
        return cursor;
	}

	/**
	 * Update the data at the given URI.
	 *
     * @param uri           the URI specifying to update destination.
     * @param values        the set of column names and values to replace.
     * @param selection     the conditions to filter the update. If null no filter is
     *                      applied.
     * @param selectionArgs the arguments for the selection conditions
     * @return the number of rows updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        // Initialize numItemsUpdated.
        int numItemsUpdated = 0;

        ContentResolver contentResolver = getContext().getContentResolver();

        // Select the code for the query URI.
        switch (URI_MATCHER.match(uri)) {
            // Updating the record table.
            case RECORD_URI_MATCH:
                // A null selection updates every row of the table.
                numItemsUpdated = database.update("record",
                        values,
                        selection,
                        selectionArgs);
                break;
            case RECORD_ROW_URI_MATCH:

                // Get the ID from the query URI.
                String rowId = uri.getPathSegments().get(1);

                // The id clause is wrapped the same way as in delete(). values replaces only the
                // columns it contains.
                numItemsUpdated = database.update("record",
                        values,
                        "_id=" + rowId +
                        (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);
                break;
            case FRIENDS_URI_MATCH:
                numItemsUpdated = database.update("friends",
                        values,
                        selection,
                        selectionArgs);
                break;
            case FRIENDS_ROW_URI_MATCH:

                // Get the ID from the query URI.
                String friendRowId = uri.getPathSegments().get(1);

                numItemsUpdated = database.update("friends",
                        values,
                        "_id=" + friendRowId +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);
                break;
            case CHANNELS_URI_MATCH:
                numItemsUpdated = database.update("channels",
                        values,
                        selection,
                        selectionArgs);
                break;
            case CHANNELS_ROW_URI_MATCH:

                // Get the ID from the query URI.
                String channelRowId = uri.getPathSegments().get(1);

                numItemsUpdated = database.update("channels",
                        values,
                        "_id=" + channelRowId +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are told only when at least one row changed.
        if (numItemsUpdated != 0) {

            contentResolver.notifyChange(uri, null);
        }

        return numItemsUpdated;
	}

	// //////////////////////////
	// End of ProviderMethods
	// //////////////////////////
}
