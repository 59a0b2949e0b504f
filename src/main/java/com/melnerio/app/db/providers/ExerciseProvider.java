/*
 * Serves the exercise catalogue tables through content URIs. URI_MATCHER turns a request URI into
 * an integer code, and getTableName maps the codes of plain tables to SQLite table names. delete,
 * insert, bulkInsert and update act only on those plain tables, while query also accepts three
 * join codes, whose table expressions come from ExerciseProviderJoins. Every write then calls
 * notifyTables, which notifies the two query-only join URIs before the parent handles the written
 * URI. bulkInsert compiles one prepared INSERT from the column list that getTableColumns returns
 * and binds each ContentValues row to it inside a transaction.
 */
package com.melnerio.app.db.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.melnerio.app.db.providers.join.ExerciseProviderJoins;
import com.melnerio.app.utils.Logger;

public class ExerciseProvider extends AtomicBatchContentProvider {

    static final String TAG = ExerciseProvider.class.getSimpleName();

    /**
     * Private base that holds the two column names the table classes share, so for example
     * Exercises.ID and ExerciseMedia.EXERCISE_ID resolve to the same "_id" and "ExerciseId"
     * strings.
     */
    private static class Exercise {
        public static final String ID = "_id";
        public static final String EXERCISE_ID = "ExerciseId";
    }

    public static class Exercises extends Exercise {

        public static final String TABLE_NAME = "ExerciseExercises";
        public static final String EXERCISE_NAME = "ExerciseName";
        public static final String IS_POPULAR = "IsPopular";
        public static final String IS_HIDDEN = "IsHidden";
        public static final String SEARCH_SCORE = "SearchScore";

        /**
         * Matches EXERCISE_EXERCISES, so the table can be read and written directly through this
         * URI.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Exercises");
        /**
         * Matches EXERCISE_JOIN_MEDIA, which only query accepts; writes are refused because
         * getTableName returns null for it.
         */
        public static final Uri CONTENT_URI_JOIN_ALIASES = Uri.parse("content://" + AUTHORITY + "/ExercisesJoinMedia");
        /**
         * Matches EXERCISE_RECENT, which is also query-only; notifyTables notifies it after every
         * write so that its cursors refresh.
         */
        public static final Uri CONTENT_URI_RECENT = Uri.parse("content://" + AUTHORITY + "/ExercisesRecent");
        /**
         * _id and ExerciseId are qualified with the table name because ExerciseMedia rows also
         * carry ExerciseId (see its insert columns), and an unqualified name would be ambiguous in
         * a join. IMAGE_MEDIUM_URL comes from media, so this projection only fits the join URIs.
         */
        public static final String[] PROJECTION_NAME_MEDIA = new String[]{
                TABLE_NAME + "." + ID,
                EXERCISE_NAME,
                TABLE_NAME + "." + EXERCISE_ID,
                ExerciseMedia.IMAGE_MEDIUM_URL
        };
        /**
         * Same layout as PROJECTION_NAME_MEDIA with SEARCH_SCORE added, for callers that rank or
         * sort matches by that column.
         */
        public static final String[] PROJECTION_EXERCISE_SEARCH = new String[]{
                TABLE_NAME + "." + ID,
                EXERCISE_NAME,
                SEARCH_SCORE,
                TABLE_NAME + "." + EXERCISE_ID,
                ExerciseMedia.IMAGE_MEDIUM_URL
        };
    }

    public static class ExerciseAliases extends Exercise {

        public static final String TABLE_NAME = "ExerciseAliases";
        public static final String ALIAS = "alias";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ExerciseAliases");

    }

    public static class ExerciseOptions extends Exercise {

        public static final String TABLE_NAME = "ExerciseOptions";
        public static final String INPUT_ID = "inputId";
        public static final String OPTION_ID = "OptionId";
        public static final String OPTION = "option";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ExerciseOptions");

    }

    public static class ExerciseInstructions extends Exercise {

        public static final String TABLE_NAME = "ExerciseInstructions";
        public static final String STEP_ID = "StepId";
        public static final String INSTRUCTION = "Instruction";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ExerciseInstructions");
        /**
         * Matches EXERCISE_MEDIA_WITH_MEDIA, a query-only join that query runs without a GROUP BY,
         * so it yields one row per joined row.
         */
        public static final Uri CONTENT_URI_WITH_MEDIA = Uri.parse("content://" + AUTHORITY + "/ExerciseInstructionsWithMedia");
        /**
         * These columns are unqualified, which works only while each name appears in just one
         * table of the joined expression.
         */
        public static final String[] PROJECTION_WITH_MEDIA = new String[] {
            INSTRUCTION, ExerciseMedia.IMAGE_MEDIUM_URL
        };

    }

    public static class ExerciseInputs extends Exercise {

        public static final String TABLE_NAME = "ExerciseInputs";
        public static final String INPUT_ID = "inputId";
        public static final String INPUT_ORDINAL = "InputOrdinal";
        public static final String INPUT_MIN = "InputMin";
        public static final String INPUT_MAX = "InputMax";
        public static final String DISPLAY_NAME = "DisplayName";
        public static final String HIDDEN_BY_DEFAULT = "HiddenByDefault";
        public static final String TYPE = "Type";
        public static final String IMPERIAL_UNIT = "ImperialUnit";
        public static final String METRIC_UNIT = "MetricUnit";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ExerciseInputs");

    }

    public static class ExerciseUnits extends Exercise {

        public static final String TABLE_NAME = "ExerciseUnits";
        public static final String INPUT_ID = "inputId";
        public static final String CONVERSION_FACTOR = "ConversionFactor";
        public static final String UNIT_NAME = "UnitName";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ExerciseUnits");

    }

    public static class ExerciseMedia extends Exercise {

        public static final String TABLE_NAME = "ExerciseMedia";
        public static final String YOUTUBE_EMBED = "YoutubeEmbed";
        public static final String IMAGE_FULL_HASH = "ImageFullHash";
        public static final String IMAGE_FULL_URL = "ImageFullUrl";
        public static final String IMAGE_MEDIUM_HASH = "ImageMediumHash";
        public static final String IMAGE_MEDIUM_URL = "ImageMediumUrl";
        public static final String IMAGE_THUMB_HASH = "ImageThumbHash";
        public static final String IMAGE_THUMB_URL = "ImageThumbUrl";

        /**
         * The path segment must stay spelled exactly as registered in the static block; otherwise
         * the matcher returns NO_MATCH and every call through this URI is rejected.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ExerciseMeida");

    }

    /**
     * Does not extend Exercise and declares its own ID. It has a table name but no insert column
     * list, so bulkInsert on its URI falls back to a plain per-row db.insert.
     */
    public static class ExerciseVersion {

        public static final String TABLE_NAME = "ExerciseVersion";
        public static final String VERSION = "Version";
        public static final String ID = "_id";

        /**
         * As with ExerciseMedia, this path must match the string registered with EXERCISE_VERSION
         * character for character.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ExerciesVersion");

    }

    /**
     * A compile-time constant, so Java inlines it into every nested class's URI string, and those
     * fields do not depend on the order in which the classes are initialised.
     */
    public static final String AUTHORITY = "com.melnerio.provider.ExerciseProvider";
    /**
     * Codes returned by URI_MATCHER. They must stay distinct. Codes 8, 9 and 10 are the join URIs,
     * and no method other than query acts on them.
     */
    public static final int EXERCISE_OPTIONS = 1;
    public static final int EXERCISE_ALIASES = 2;
    public static final int EXERCISE_EXERCISES = 3;
    public static final int EXERCISE_INSTRUCTIONS = 4;
    public static final int EXERCISE_INPUTS = 5;
    public static final int EXERCISE_UNITS = 6;
    public static final int EXERCISE_MEDIA = 7;
    public static final int EXERCISE_JOIN_MEDIA = 8;
    public static final int EXERCISE_RECENT = 9;
    public static final int EXERCISE_MEDIA_WITH_MEDIA = 10;
    public static final int EXERCISE_VERSION = 11;

    /**
     * Unregistered paths yield NO_MATCH (-1) and land in the default branches. No pattern uses a
     * "#" segment, so a URI with an appended row id, like the one insert returns, matches nothing
     * here.
     */
    static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "ExerciseOptions", EXERCISE_OPTIONS);
        URI_MATCHER.addURI(AUTHORITY, "ExerciseAliases", EXERCISE_ALIASES);
        URI_MATCHER.addURI(AUTHORITY, "Exercises", EXERCISE_EXERCISES);
        URI_MATCHER.addURI(AUTHORITY, "ExerciseInstructions", EXERCISE_INSTRUCTIONS);
        URI_MATCHER.addURI(AUTHORITY, "ExerciseInputs", EXERCISE_INPUTS);
        URI_MATCHER.addURI(AUTHORITY, "ExerciseUnits", EXERCISE_UNITS);
        URI_MATCHER.addURI(AUTHORITY, "ExerciseMeida", EXERCISE_MEDIA);
        URI_MATCHER.addURI(AUTHORITY, "ExercisesJoinMedia", EXERCISE_JOIN_MEDIA);
        URI_MATCHER.addURI(AUTHORITY, "ExercisesRecent", EXERCISE_RECENT);
        URI_MATCHER.addURI(AUTHORITY, "ExerciseInstructionsWithMedia", EXERCISE_MEDIA_WITH_MEDIA);
        URI_MATCHER.addURI(AUTHORITY, "ExerciesVersion", EXERCISE_VERSION);
    }
    /**
     * The order of each INSERT_COLUMS array sets the order of the "?" placeholders in bulkInsert.
     * Keys outside the array are ignored by the compiled statement, and listed keys that a row
     * lacks are bound as NULL.
     */
    public static final String[] INSERT_COLUMS_EXERCISE_EXERCISES = new String[] { Exercise.EXERCISE_ID,
        Exercises.EXERCISE_NAME, Exercises.IS_POPULAR, Exercises.IS_HIDDEN, Exercises.SEARCH_SCORE
    };
    public static final String[] INSERT_COLUMS_EXERCISE_ALIASES = new String[] { Exercise.EXERCISE_ID,
        ExerciseAliases.ALIAS
    };
    public static final String[] INSERT_COLUMS_EXERCISE_OPTIONS = new String[] { Exercise.EXERCISE_ID,
        ExerciseOptions.INPUT_ID, ExerciseOptions.OPTION_ID, ExerciseOptions.OPTION
    };
    public static final String[] INSERT_COLUMS_EXERCISE_INSTRUCTIONS = new String[] { Exercise.EXERCISE_ID,
        ExerciseInstructions.STEP_ID, ExerciseInstructions.INSTRUCTION
    };
    public static final String[] INSERT_COLUMS_EXERCISE_INPUTS = new String[] { Exercise.EXERCISE_ID,
        ExerciseInputs.INPUT_ID, ExerciseInputs.INPUT_ORDINAL, ExerciseInputs.INPUT_MIN, ExerciseInputs.INPUT_MAX,
        ExerciseInputs.DISPLAY_NAME, ExerciseInputs.HIDDEN_BY_DEFAULT, ExerciseInputs.TYPE, ExerciseInputs.IMPERIAL_UNIT,
        ExerciseInputs.METRIC_UNIT
    };
    public static final String[] INSERT_COLUMS_EXERCISE_UNITS = new String[] { Exercise.EXERCISE_ID,
        ExerciseUnits.INPUT_ID, ExerciseUnits.CONVERSION_FACTOR, ExerciseUnits.UNIT_NAME
    };
    public static final String[] INSERT_COLUMS_EXERCISE_MEDIA = new String[] { Exercise.EXERCISE_ID,
        ExerciseMedia.YOUTUBE_EMBED, ExerciseMedia.IMAGE_FULL_HASH, ExerciseMedia.IMAGE_FULL_URL,
        ExerciseMedia.IMAGE_MEDIUM_HASH, ExerciseMedia.IMAGE_MEDIUM_URL, ExerciseMedia.IMAGE_THUMB_HASH,
        ExerciseMedia.IMAGE_THUMB_URL
    };


    /**
     * Returns 0 and never touches the database for join or unmatched URIs. notifyTables still runs
     * when no row was deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Open a read / write database.
        SQLiteDatabase db = helper.getWritableDatabase();

        String tableName = getTableName(uri);
        if(tableName == null)
        {
            final String template = "The %s content uri is either a joined table and only queryable or is unsupported.";
            Logger.log(Log.ERROR, TAG, String.format(template, uri.toString()));

            return 0;
        }

        // A null selection becomes "1" so SQLite removes every row and still reports how many it
        // deleted.
        int count = db.delete(tableName, (selection == null) ? "1" : selection,
                selectionArgs);
        notifyTables(uri);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type;

        // Each plain-table code maps to a vendor MIME string. The join codes and unmatched URIs
        // throw instead of returning null.
        switch (URI_MATCHER.match(uri)) {
            case EXERCISE_OPTIONS:
                type = "vnd.android.cursor.item/vnd.melnerio.provider.exerciseoptions";
                break;
            case EXERCISE_ALIASES:
                type = "vnd.android.cursor.item/vnd.melnerio.provider.exercisealiases";
                break;
            case EXERCISE_EXERCISES:
                type = "vnd.android.cursor.item/vnd.melnerio.provider.exercises";
                break;
            case EXERCISE_INSTRUCTIONS:
                type = "vnd.android.cursor.item/vnd.melnerio.provider.exerciseinstructions";
                break;
            case EXERCISE_INPUTS:
                type = "vnd.android.cursor.item/vnd.melnerio.provider.exerciseinputs";
                break;
            case EXERCISE_UNITS:
                type = "vnd.android.cursor.item/vnd.melnerio.provider.exerciseunits";
                break;
            case EXERCISE_MEDIA:
                type = "vnd.android.cursor.item/vnd.melnerio.provider.exercisemedia";
                break;
            case EXERCISE_VERSION:
                type = "vnd.android.cursor.item/vnd.melnerio.provider.exerciseversion";
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }


        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final Uri result;

        // Opens a writable database or gets the cached handle.
        SQLiteDatabase db = helper.getWritableDatabase();
        // No hack is necessary since we always add content values.
        String nullColumnHack = null;

        String tableName = getTableName(uri);
        if(tableName == null)
        {
            final String template = "The %s content uri is either a joined table and only queryable or is unsupported.";
            Logger.log(Log.ERROR, TAG, String.format(template, uri.toString()));
            result = null;
        }
        else if(tableName != null){
            // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped and -1 comes
            // back, so the method returns null and sends no notification.
            long rowId = db.insertWithOnConflict(tableName, nullColumnHack, values, SQLiteDatabase.CONFLICT_IGNORE);

            if (rowId > -1) {
                // let any listeners know about the new data, based on the appended id value
                result = ContentUris.withAppendedId(uri, rowId);
                notifyTables(result);
            } else {
                result = null;
            }
        }
        else
        {
            result = null;
        }

        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;
        SQLiteDatabase db = helper.getWritableDatabase();

        String tableName = getTableName(uri);
        if(tableName == null)
        {
            final String template = "The %s content uri is either a joined table and only queryable or is unsupported.";
            Logger.log(Log.ERROR, TAG, String.format(template, uri.toString()));
            return numInserted;
        }

        // Checked after the table lookup, so an unsupported URI is logged as an error even when
        // values is also empty.
        if(values == null || values.length == 0)
        {
            Logger.log(Log.WARN, TAG, "Trying to insert empty values into " + uri.toString());

            // sanity checks
            return numInserted;
        }

        SQLiteStatement sqlInsert = null;
        String[] tableColumns = getTableColumns(uri);
        int numColumns = 0;
        // getTableColumns returns null only for EXERCISE_VERSION once getTableName has passed, so
        // that table skips the compiled statement and numColumns stays 0.
        if (null != tableColumns) {
            // For ExerciseAliases this builds "INSERT INTO ExerciseAliases (ExerciseId, alias)
            // VALUES (?, ?)". numColumns is assigned inside the loop header and is later used for
            // binding.
            StringBuilder insert = new StringBuilder(100);
            insert.append("INSERT INTO ").append(tableName).append(" ");

            StringBuilder cols = new StringBuilder(100).append('(');
            StringBuilder vals = new StringBuilder(20).append('(');
            for (int i = 0, fieldCount = (numColumns = tableColumns.length); i < fieldCount; i++) {
                cols.append(tableColumns[i]);
                vals.append('?');

                if (i < (fieldCount - 1)) {
                    cols.append(", ");
                    vals.append(", ");
                }
            }

            cols.append(')');
            vals.append(')');
            insert.append(cols).append(" VALUES ").append(vals);

            sqlInsert = db.compileStatement(insert.toString());
        }

        final int valuesLen = values.length;
        // All rows go into one transaction. If a bind throws, setTransactionSuccessful is skipped,
        // so endTransaction rolls back the rows written since the transaction last began and the
        // exception reaches the caller.
        db.beginTransaction();
        try {
            for (int i = 0; i < valuesLen; i++) {

                ContentValues cv = values[i];
                long rowId;

                // If we successfully created the SqlInsert statement,
                // it's the preferred way to do Bulk Inserts.
                if (null != sqlInsert) {
                    // Clears the previous row's parameters before every column is bound again for
                    // this row.
                    sqlInsert.clearBindings();

                    // SQLite parameter indexes start at 1, so column colNum reads its key from
                    // tableColumns[colNum-1].
                    for (int colNum = 1; colNum <= numColumns; colNum++) {
                        Object value = cv.get(tableColumns[colNum-1]);

                        // A key missing from this ContentValues also gives null here, so it is
                        // stored as SQL NULL.
                        if (null == value) {
                            sqlInsert.bindNull(colNum);
                        } else if (value instanceof String) {
                            sqlInsert.bindString(colNum, (String)value);
                        } else if (value instanceof Boolean) {
                            Boolean bool = (Boolean)value;
                            // Booleans are stored as 1 or 0 in an integer column.
                            sqlInsert.bindLong(colNum, (bool.booleanValue()) ? 1 : 0);
                        } else if (value instanceof Integer || value instanceof Long) {
                            sqlInsert.bindLong(colNum, ((Number)value).longValue());
                        } else if (value instanceof Double || value instanceof Float) {
                            sqlInsert.bindDouble(colNum, ((Number)value).doubleValue());
                        } else {
                            // Aborts the whole loop rather than skipping the row; the finally
                            // block still ends the transaction and closes the statement.
                            throw new RuntimeException("Unsupported data type: " + value.getClass().getName());
                        }
                    }

                    rowId = sqlInsert.executeInsert();
                } else {
                    // db.insert builds its SQL from the keys present in cv and returns -1 on error
                    // instead of throwing, which the counter below relies on.
                    rowId = db.insert(tableName, null, cv);
                }

                // Only rows that received a row id are counted, so the return value can be lower
                // than values.length.
                if(rowId != -1)
                {
                    ++numInserted;
                }

                // When another thread is waiting, this commits the work so far and opens a new
                // transaction. Rows before the yield stay committed even if a later row throws.
                db.yieldIfContendedSafely(); // yield if needed
            }
            db.setTransactionSuccessful();
        } finally {
            // Ends the transaction before closing the statement, on both the normal and the
            // exception path.
            db.endTransaction();
            if (null != sqlInsert) {
                sqlInsert.close();
            }
        }

        // For example, 8 successful rows out of 10 logs "Failed to insert all values (8/10) into"
        // followed by the URI.
        if(numInserted != valuesLen)
        {
            final String template = "Failed to insert all values (%d/%d) into %s";
            Logger.log(Log.WARN, TAG, String.format(template, numInserted, valuesLen, uri.toString()));
        }

        return numInserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;

        // Opening for writing can fail with SQLiteException, for example when storage is full;
        // reading still works through the readable handle.
        try {
            // Opens a writable database or gets the cached handle.
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            // Gets a readable database or the cached handle.
            db = helper.getReadableDatabase();
        }

        String groupBy = null;
        String having = null;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Plain-table codes go straight to setTables. Only the three join codes swap in a table
        // expression, and any other code returns null.
        String tableName = getTableName(uri);
        if(tableName == null)
        {
            switch (URI_MATCHER.match(uri)) {
                case EXERCISE_RECENT:
                    tableName = ExerciseProviderJoins.EXERCISE_RECENT;
                    // Grouping by the qualified Exercises.ExerciseId collapses the join to one
                    // result row per exercise, however many joined rows share that id.
                    groupBy = Exercises.TABLE_NAME + "." + Exercises.EXERCISE_ID;
                    break;

                case EXERCISE_JOIN_MEDIA:
                    tableName = ExerciseProviderJoins.EXERCISE_JOIN_MEDIA;
                    groupBy = Exercises.TABLE_NAME + "." + Exercises.EXERCISE_ID;
                    break;

                case EXERCISE_MEDIA_WITH_MEDIA:
                    tableName = ExerciseProviderJoins.EXERCISE_MEDIA_WITH_MEDIA;
                    break;

                default:
                    String template = "The %s content uri is unsupported.";
                    Logger.log(Log.ERROR, TAG, String.format(template, uri.toString()));

                    // Unlike getType, an unknown URI here yields a null cursor rather than an
                    // exception, so callers must check for null.
                    return null;
            }
        }

        queryBuilder.setTables(tableName);

        Cursor c = queryBuilder.query(db, projection, selection,
                selectionArgs, groupBy, having, sortOrder);
        // Ties the cursor to the request URI, so a change notification on that URI, including the
        // join URIs that notifyTables signals, tells its observers to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Unlike delete, a null selection is passed through unchanged, so every row of the table is
     * updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        // Open a read / write database.
        SQLiteDatabase db = helper.getWritableDatabase();

        String tableName = getTableName(uri);
        if(tableName == null)
        {
            final String template = "The %s content uri is either a joined table and only queryable or is unsupported.";
            Logger.log(Log.ERROR, TAG, String.format(template, uri.toString()));

            return 0;
        }

        int rowsAffected = db.update(tableName, values, selection, selectionArgs);
        // Runs even when rowsAffected is 0, matching delete.
        notifyTables(uri);

        return rowsAffected;
    }

    /**
     * No write ever targets the two join URIs directly, so every write to any plain table notifies
     * them here before the parent handles the written URI.
     */
    @Override
    protected void notifyTables(Uri uri) {
        notifyChange(Exercises.CONTENT_URI_JOIN_ALIASES);
        notifyChange(Exercises.CONTENT_URI_RECENT);

        super.notifyTables(uri);
    }

    /**
     * Returns null for the three join codes and for unmatched URIs. The write methods take null to
     * mean the URI cannot be written, while query resolves the join codes itself.
     */
    private String getTableName(final Uri uri)
    {
        String tableName;
        switch (URI_MATCHER.match(uri)) {
            case EXERCISE_OPTIONS:
                tableName = ExerciseOptions.TABLE_NAME;
                break;
            case EXERCISE_ALIASES:
                tableName = ExerciseAliases.TABLE_NAME;
                break;
            case EXERCISE_EXERCISES:
                tableName = Exercises.TABLE_NAME;
                break;
            case EXERCISE_INSTRUCTIONS:
                tableName = ExerciseInstructions.TABLE_NAME;
                break;
            case EXERCISE_INPUTS:
                tableName = ExerciseInputs.TABLE_NAME;
                break;
            case EXERCISE_UNITS:
                tableName = ExerciseUnits.TABLE_NAME;
                break;
            case EXERCISE_MEDIA:
                tableName = ExerciseMedia.TABLE_NAME;
                break;
            case EXERCISE_VERSION:
                tableName = ExerciseVersion.TABLE_NAME;
                break;
            default:
                tableName = null;
                break;
        }

        return tableName;
    }

    /**
     * Covers the same codes as getTableName except EXERCISE_VERSION. A null result makes
     * bulkInsert insert each row from its own ContentValues keys rather than through a compiled
     * statement.
     */
    private String[] getTableColumns(final Uri uri)
    {
        String[] columns;
        switch (URI_MATCHER.match(uri)) {
            case EXERCISE_OPTIONS:
                columns = INSERT_COLUMS_EXERCISE_OPTIONS;
                break;
            case EXERCISE_ALIASES:
                columns = INSERT_COLUMS_EXERCISE_ALIASES;
                break;
            case EXERCISE_EXERCISES:
                columns = INSERT_COLUMS_EXERCISE_EXERCISES;
                break;
            case EXERCISE_INSTRUCTIONS:
                columns = INSERT_COLUMS_EXERCISE_INSTRUCTIONS;
                break;
            case EXERCISE_INPUTS:
                columns = INSERT_COLUMS_EXERCISE_INPUTS;
                break;
            case EXERCISE_UNITS:
                columns = INSERT_COLUMS_EXERCISE_UNITS;
                break;
            case EXERCISE_MEDIA:
                columns = INSERT_COLUMS_EXERCISE_MEDIA;
                break;
            default:
                columns = null;
                break;
        }

        return columns;
    }
}
