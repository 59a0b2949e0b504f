/*
 * Exposes an achievements table and an achievement-to-workout link table through a content
 * provider, plus a read-only URI that joins the two. Each entry point turns the incoming URI into
 * a table name through the shared URI_MATCHER. Delete, insert and update accept only the two plain
 * tables, and for any other URI they log and return 0 or null. After each write they notify
 * observers of the written URI and also of the joined URI, because a change to either table can
 * change the joined rows.
 */
package com.melnerio.app.db.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.melnerio.app.utils.Logger;

public class AwardProvider extends AtomicBatchContentProvider {
    static final String TAG = WorkoutProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.melnerio.provider.AwardProvider";

    public static final class Achievement {
        public static final String TABLE_NAME = "Achievement";
        public static final Uri    CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String ID          = "_id";
        public static final String TITLE       = "title";
        public static final String DESCRIPTION = "description";
        public static final String TYPE        = "type";
        public static final String IMAGE_URL   = "ImageURL";
    }

    public static final class AchievementWorkout {
        public static final String TABLE_NAME  = "AchievementWorkout";
        public static final Uri    CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final String ACHIEVEMENT_ID = "AchievementId";
        public static final String WORKOUT_ID     = "WorkoutId";
        /**
         * The joined URI's path is the link table name plus a suffix. No table has that name, and
         * it is registered in the matcher under code 3.
         */
        public static final Uri    CONTENT_URI_LINKED_ACHIEVEMENT = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "LinkedAchievement");
    }

    private static final int ACHIEVEMENT        = 1;
    private static final int ACHIEVEMENT_WORKOUT        = 2;
    private static final int ACHIEVEMENT_WORKOUT_LINKED = 3;

    /**
     * The paths are matched exactly, with no id segment, so a URI with an appended row id, such as
     * the one insert returns, matches none of the three codes.
     */
    static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, Achievement.TABLE_NAME, ACHIEVEMENT);
        URI_MATCHER.addURI(AUTHORITY, AchievementWorkout.TABLE_NAME, ACHIEVEMENT_WORKOUT);
        URI_MATCHER.addURI(AUTHORITY, AchievementWorkout.TABLE_NAME+"LinkedAchievement", ACHIEVEMENT_WORKOUT_LINKED);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();

        String tableName = null;
        switch (URI_MATCHER.match(uri)) {
            case ACHIEVEMENT:
                tableName = Achievement.TABLE_NAME;
                break;
            case ACHIEVEMENT_WORKOUT:
                tableName = AchievementWorkout.TABLE_NAME;
                break;
            default:
                Logger.log(Log.ERROR, TAG, "The " + uri.toString() + " content uri is either a joined table and only queryable or is unsupported.");
                return 0;
        }

        // A null selection becomes "1" so that SQLite deletes every row and still reports how many
        // it removed.
        int numDeleted = db.delete(tableName, selection == null ? "1" : selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        // The joined URI is notified as well, since removing an achievement or a link row changes
        // what the join returns.
        getContext().getContentResolver().notifyChange(AchievementWorkout.CONTENT_URI_LINKED_ACHIEVEMENT, null);
        return numDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // Unlike the write methods, an unmatched URI here throws instead of being logged. All
        // three types share the item prefix.
        final String typePrefix = "vnd.android.cursor.item/vnd.melnerio.provider.";
        String type;
        switch (URI_MATCHER.match(uri)) {
            case ACHIEVEMENT:
                type = typePrefix + "achievement";
                break;
            case ACHIEVEMENT_WORKOUT:
                type = typePrefix + "achievementworkout";
                break;
            case ACHIEVEMENT_WORKOUT_LINKED:
                type = typePrefix + "achievementworkoutlinkedachievement";
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();

        String tableName = null;
        Uri contentUri = null;
        switch (URI_MATCHER.match(uri)) {
            case ACHIEVEMENT:
                tableName = Achievement.TABLE_NAME;
                contentUri = Achievement.CONTENT_URI;
                break;
            case ACHIEVEMENT_WORKOUT:
                tableName = AchievementWorkout.TABLE_NAME;
                contentUri = AchievementWorkout.CONTENT_URI;
                break;
            default:
                Logger.log(Log.ERROR, TAG, "The " + uri.toString() + " content uri is either a joined table and only queryable or is unsupported.");
                return null;
        }

        if (tableName != null) {
            // With CONFLICT_IGNORE, a row that breaks a constraint is skipped rather than raising
            // an error. In that case the call returns -1, and the method falls through to return
            // null.
            long id = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (id > -1) {
                // Something was inserted
                Uri insertUri = ContentUris.withAppendedId(contentUri, id);
                // The change is reported on the new row's URI, so an insert that gets id 7
                // notifies the Achievement content URI with "/7" appended, not the bare table URI.
                getContext().getContentResolver().notifyChange(insertUri, null);
                getContext().getContentResolver().notifyChange(AchievementWorkout.CONTENT_URI_LINKED_ACHIEVEMENT, null);
                return insertUri;
            }
        }

        // Nothing was inserted
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        try {
            // If opening the database for writing throws, the query still runs against a readable
            // handle.
            db = helper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = helper.getReadableDatabase();
        }
        String groupBy = null;
        String having = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String tableName = null;
        switch (URI_MATCHER.match(uri)) {
            case ACHIEVEMENT:
                tableName = Achievement.TABLE_NAME;
                break;
            case ACHIEVEMENT_WORKOUT:
                tableName = AchievementWorkout.TABLE_NAME;
                break;
            case ACHIEVEMENT_WORKOUT_LINKED:
                // The clause built here reads "AchievementWorkout INNER JOIN Achievement ON
                // AchievementWorkout.AchievementId = Achievement._id". Only link rows whose
                // achievement exists appear, each carrying that achievement's columns.
                StringBuilder sb = new StringBuilder();
                sb.append(AchievementWorkout.TABLE_NAME);
                sb.append(" INNER JOIN ");
                sb.append(Achievement.TABLE_NAME);
                sb.append(" ON ");
                sb.append(AchievementWorkout.TABLE_NAME);
                sb.append(".");
                sb.append(AchievementWorkout.ACHIEVEMENT_ID);
                sb.append(" = ");
                sb.append(Achievement.TABLE_NAME);
                sb.append(".");
                sb.append(Achievement.ID);
                tableName = new String(sb);
            default:
                break;
        }

        // The builder uses the table or join clause chosen above. Grouping and having are always
        // null, so rows come back ungrouped.
        queryBuilder.setTables(tableName);
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);
        // Binding the cursor to the requested URI means the notifications sent by the write
        // methods on that URI, or on the joined URI for joined queries, reach this cursor's
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();

        String tableName = null;
        switch (URI_MATCHER.match(uri)) {
            case ACHIEVEMENT:
                tableName = Achievement.TABLE_NAME;
                break;
            case ACHIEVEMENT_WORKOUT:
                tableName = AchievementWorkout.TABLE_NAME;
                break;
            default:
                Logger.log(Log.ERROR, TAG, "The " + uri.toString() + " content uri is either a joined table and only queryable or is unsupported.");
                return 0;
        }

        // The selection is passed through unchanged, so a null selection updates every row of the
        // table. The returned count is the number of rows changed.
        int count = db.update(tableName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        // The joined view is notified here too, because an updated achievement or link row alters
        // the joined results.
        getContext().getContentResolver().notifyChange(AchievementWorkout.CONTENT_URI_LINKED_ACHIEVEMENT, null);
        return count;
    }
}
