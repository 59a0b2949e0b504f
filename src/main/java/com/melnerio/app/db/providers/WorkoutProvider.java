/*
 * Exposes a SQLite-backed content provider for workouts, their actions, per-set efforts, groups
 * and sponsorships under a single authority. Each incoming URI is mapped by a static UriMatcher to
 * an integer code, and getTableName turns the codes of plain tables into table names. Insert,
 * update and delete work only on those plain tables; query also accepts join codes, which it maps
 * to join expressions and optional GROUP BY columns. Every successful write goes through
 * notifyTables, which also signals every join URI listed there so that cursors opened on joins
 * reload. The nested classes hold the table names, column names, content URIs and projections that
 * callers pass back into these methods.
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
import android.provider.BaseColumns;
import android.util.Log;

import com.melnerio.app.db.providers.join.WorkoutProviderJoins;
import com.melnerio.app.utils.Logger;

/**
 * Writes use the inherited helper's database and the inherited notifyTables, so the superclass
 * must have set up helper before any call reaches delete, insert, query or update.
 */
public class WorkoutProvider extends AtomicBatchContentProvider {

	static final String TAG = WorkoutProvider.class.getSimpleName();

	/** Debug the sql statements **/
	final static boolean DEBUG_SQL = false;

	public static final String AUTHORITY = "com.melnerio.provider.WorkoutProvider";

	/**
	 * Built once in the static initializer and only read afterwards, so it is shared by all
	 * methods without locking.
	 */
	static final UriMatcher URI_MATCHER;

	/**
	 * Codes 1 to 19 must stay distinct, because getTableName, getType and query tell URIs apart
	 * only by these numbers.
	 */
	public static final int WORKOUT = 1;

	public static final int WORKOUT_ACTION = 2;

	public static final int WORKOUT_ACTION_EFFORT = 3;

	public static final int WORKOUT_ACTION_EFFORT_EXERCISE_LINKED = 4;

	public static final int WORKOUT_GROUP = 5;

	public static final int WORKOUT_ACTION_EFFORT_ACTION_LINKED_SET_GROUPED = 6;

	public static final int WORKOUT_ACTION_EFFORT_INPUT_INFO = 7;

	public static final int WORKOUT_EXERCISE_NAME = 8;

	public static final int WORKOUT_ACTION_GROUP = 9;

	public static final int WORKOUT_JOIN_ACTION = 10;
	
	public static final int WORKOUT_ACTION_NAME_MEDIA = 11;
	
	public static final int WORKOUT_INPUT_FRAGMENT = 12;
	
	public static final int WORKOUT_ACTION_ALL_UNITS_OPTIONS = 13;
	
	public static final int WORKOUT_ACTION_EFFORT_INPUT = 14;
	
	public static final int WORKOUT_AND_ACTION_AND_GROUP_AND_EFFORT = 15;
	
	public static final int WORKOUT_AND_ACTION_AND_GROUP_AND_EFFORT_PR = 16;
	
	public static final int ROUTINE_SPONSORSHIP = 17;
	
	public static final int WORKOUT_SPONSORSHIP = 18;
	
	public static final int WORKOUT_SPONSORSHIP_JOIN_WORKOUT = 19;

	/**
	 * Set in onCreate, so getInstance returns null until the system has created the provider.
	 */
	private static WorkoutProvider instance;

	static {
		// NO_MATCH makes any unregistered URI match as -1, which falls to the default branch of
		// each switch.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		// Paths are registered without a trailing /#, so a URI with an appended id, such as the
		// one insert returns, does not match any code.
		URI_MATCHER.addURI(AUTHORITY, Workout.TABLE_NAME, WORKOUT);
		URI_MATCHER.addURI(AUTHORITY, WorkoutAction.TABLE_NAME, WORKOUT_ACTION);
		URI_MATCHER.addURI(AUTHORITY, WorkoutActionEffort.TABLE_NAME,
				WORKOUT_ACTION_EFFORT);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutActionEffortActionLinked",
				WORKOUT_ACTION_EFFORT_EXERCISE_LINKED);
		URI_MATCHER.addURI(AUTHORITY, WorkoutGroup.TABLE_NAME, WORKOUT_GROUP);
		URI_MATCHER.addURI(AUTHORITY,
				"WorkoutActionEffortActionLinkedSetGrouped",
				WORKOUT_ACTION_EFFORT_ACTION_LINKED_SET_GROUPED);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutActionEffortInputInfo",
				WORKOUT_ACTION_EFFORT_INPUT_INFO);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutExerciseName",
				WORKOUT_EXERCISE_NAME);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutActionGroup",
				WORKOUT_ACTION_GROUP);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutJoinAction",
				WORKOUT_JOIN_ACTION);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutActionNameMedia",
				WORKOUT_ACTION_NAME_MEDIA);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutActionEffortInputFragment",
				WORKOUT_INPUT_FRAGMENT);
		URI_MATCHER.addURI(AUTHORITY, "AllUnitsAndOptions",
				WORKOUT_ACTION_ALL_UNITS_OPTIONS);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutActionEffortInput",
				WORKOUT_ACTION_EFFORT_INPUT);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutAndActionAndGroupAndEffortJoin",
				WORKOUT_AND_ACTION_AND_GROUP_AND_EFFORT);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutAndActionAndGroupAndEffortJoinPR",
				WORKOUT_AND_ACTION_AND_GROUP_AND_EFFORT_PR);
		URI_MATCHER.addURI(AUTHORITY, "RoutineSponsorship",
				ROUTINE_SPONSORSHIP);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutSponsorship",
				WORKOUT_SPONSORSHIP);
		URI_MATCHER.addURI(AUTHORITY, "WorkoutSponsorshipJoinWorkout",
				WORKOUT_SPONSORSHIP_JOIN_WORKOUT);
	}

	@Override
	public boolean onCreate() {
		instance = this;
		return super.onCreate();
	}

	public static WorkoutProvider getInstance() {
		return instance;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Fetching the database first means a failure to open it surfaces before the URI is
		// checked.
		final SQLiteDatabase db = helper.getWritableDatabase();

		int retVal = 0;

		// Join URIs give null here, so they are rejected with a logged error and 0 rows instead of
		// an exception.
		final String tableName = getTableName(uri);

		if (tableName == null) {
			URI_MATCHER.match(uri);
			Logger.log(
					Log.ERROR,
					TAG,
					"The "
							+ uri.toString()
							+ " content uri is either a joined table and only queryable or is unsupported.");

		} else {
			// A null selection becomes "1", which deletes every row of the table while still
			// letting SQLite report how many were removed; for example, clearing a table with 12
			// rows returns 12.
			retVal = db.delete(tableName, selection == null ? "1" : selection,
					selectionArgs);
			notifyTables(uri);
		}

		return retVal;
	}

	@Override
	public String getType(Uri uri) {
		// Only the four base workout tables have a MIME type; any other code, including the
		// sponsorship tables and all joins, throws IllegalArgumentException.
		final int match = URI_MATCHER.match(uri);
		String retVal;

		// TODO Evaluate if we should clean up this switch and have a folder or
		// an item.
		switch (match) {
		case WORKOUT:
			retVal = "vnd.android.cursor.item/vnd.melnerio.provider.workout";
			break;
		case WORKOUT_ACTION:
			retVal = "vnd.android.cursor.item/vnd.melnerio.provider.workoutaction";
			break;
		case WORKOUT_ACTION_EFFORT:
			retVal = "vnd.android.cursor.item/vnd.melnerio.provider.workoutactioneffort";
			break;
		case WORKOUT_GROUP:
			retVal = "vnd.android.cursor.item/vnd.melnerio.provider.workoutgroup";
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri: " + uri);
		}
		return retVal;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String nullColumnHack = null;
		Uri insertUri = null;

		String tableName = getTableName(uri);

		if (tableName == null) {
			URI_MATCHER.match(uri);
			Logger.log(
					Log.ERROR,
					TAG,
					"The "
							+ uri.toString()
							+ " content uri is either a joined table and only queryable or is unsupported.");

		} else if (tableName != null) {
			// -1 marks that no existing row was found; it is also the value insertOrThrow would
			// never return, since that method throws on failure instead.
			long id = -1;

			//TODO: make it work for tables with no id column
			Cursor c = db.query(tableName, new String[] { "_id" },
					WorkoutAction.ID + " = ?",
					new String[] { "" + values.get("_id") }, null, null, null);

			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();

			// Only runs when no row with that _id was found; a constraint or SQL failure here
			// throws rather than returning -1.
			if (id == -1)
				id = db.insertOrThrow(tableName, nullColumnHack, values);

			// Observers are notified even when the row already existed and nothing was written.
			if (id > -1) {
				insertUri = ContentUris.withAppendedId(uri, id);

				notifyTables(uri);
			} else {
				Logger.log(Log.ERROR, TAG, uri.toString() + ": " + values.toString());
			}

		}

		return insertUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
		// Falls back to a read-only handle when the writable one cannot be opened; any other
		// exception returns a null cursor, which callers must handle.
		db = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return cursor;
		}

		String groupBy = null;
		String having = null;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Plain tables resolve here; only when this is null does the join switch run, so a join
		// code never collides with a real table name.
		String tableName = getTableName(uri);

		if (tableName == null) {

			// A code that is neither a table nor handled below, such as an unregistered URI,
			// leaves tableName null.
			final int match = URI_MATCHER.match(uri);

			switch (match) {
			case WORKOUT_ACTION_EFFORT_EXERCISE_LINKED:
				tableName = WorkoutProviderJoins.WORKOUT_ACTION_EFFORT_EXERCISE_LINKED;
				break;
			case WORKOUT_ACTION_EFFORT_ACTION_LINKED_SET_GROUPED:
				// Grouping by the effort's WorkoutActionId collapses all effort rows of one action
				// into a single row, for instance 3 sets of one exercise become one row.
				groupBy = WorkoutActionEffort.TABLE_NAME + "."
						+ WorkoutActionEffort.WORKOUT_ACTION_ID;
				tableName = WorkoutProviderJoins.WORKOUT_ACTION_EFFORT_EXERCISE_LINKED;
				break;
			case WORKOUT_ACTION_EFFORT_INPUT_INFO:
				tableName = WorkoutProviderJoins.WORKOUT_ACTION_EFFORT_INPUT_INFO;
				break;
			case WORKOUT_EXERCISE_NAME:
				tableName = WorkoutProviderJoins.WORKOUT_EXERCISE_NAME;
				break;
			case WORKOUT_ACTION_GROUP:
				tableName = WorkoutProviderJoins.WORKOUT_ACTION_GROUP;
				break;
			case WORKOUT_JOIN_ACTION:
				tableName = WorkoutProviderJoins.WORKOUT_JOIN_ACTION;
				break;
			case WORKOUT_ACTION_NAME_MEDIA:
				// Groups the media join per workout so that aggregate projections such as
				// GROUP_CONCAT in PROJECTION_EXERCISE_NAME_MEDIA yield one row per workout.
				groupBy = Workout.TABLE_NAME + "." + Workout.ID;
				tableName = WorkoutProviderJoins.WORKOUT_ACTION_NAME_MEDIA;
				break;
			case WORKOUT_INPUT_FRAGMENT:
				tableName = WorkoutProviderJoins.WORKOUT_INPUT_FRAGMENT;
				break;
			case WORKOUT_ACTION_ALL_UNITS_OPTIONS:
				tableName = WorkoutProviderJoins.WORKOUT_ACTION_ALL_UNITS_OPTIONS;
				break;
			case WORKOUT_ACTION_EFFORT_INPUT:
				tableName = WorkoutProviderJoins.WORKOUT_ACTION_EFFORT_INPUT;
				break;
			case WORKOUT_AND_ACTION_AND_GROUP_AND_EFFORT:
				// Both the plain and PR variants read the same join and differ only in grouping:
				// by set here, by workout action for the PR variant.
				groupBy = WorkoutActionEffort.SET_ID;
				tableName = WorkoutProviderJoins.WORKOUT_AND_ACTION_AND_GROUP_AND_EFFORT_JOIN;
				break;
			case WORKOUT_AND_ACTION_AND_GROUP_AND_EFFORT_PR:
				groupBy = WorkoutActionEffort.WORKOUT_ACTION_ID;
				tableName = WorkoutProviderJoins.WORKOUT_AND_ACTION_AND_GROUP_AND_EFFORT_JOIN;
				break;
			case ROUTINE_SPONSORSHIP:
				tableName = RoutineSponsorship.TABLE_NAME;
				break;
			case WORKOUT_SPONSORSHIP_JOIN_WORKOUT:
				// DISTINCT drops duplicate rows that the sponsorship join can produce when several
				// rows match one workout.
				queryBuilder.setDistinct(true);
				tableName = WorkoutProviderJoins.WORKOUT_JOIN_SPONSORSHIP;
				break;

			}
		}

		queryBuilder.setTables(tableName);
		
		// groupBy stays null for most codes, so rows are returned ungrouped unless a case above
		// set it; having is never set.
		cursor = queryBuilder.query(db, projection, selection, selectionArgs,
				groupBy, having, sortOrder);

		// Let observers of this uri be told when its data changes.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Like delete, updates accept only plain table URIs; join URIs are logged and report 0
		// rows changed.
		final SQLiteDatabase db = helper.getWritableDatabase();

		String tableName = getTableName(uri);

		int totalUpdated = 0;

		if (tableName == null) {
			URI_MATCHER.match(uri);
			Logger.log(
					Log.ERROR,
					TAG,
					"The "
							+ uri.toString()
							+ " content uri is either a joined table and only queryable or is unsupported.");

		} else {
			// Unlike delete, a null selection is passed through unchanged, so it updates every row
			// of the table.
			totalUpdated = db.update(tableName, values, selection, selectionArgs);
			notifyTables(uri);
		}
		
		return totalUpdated;
	}

	private String getTableName(Uri uri) {
		// Returns null for every join code and for unmatched URIs, which is how the write methods
		// reject them.
		final int match = URI_MATCHER.match(uri);
		String retVal;

		switch (match) {
		case WORKOUT:
			retVal = Workout.TABLE_NAME;
			break;
		case WORKOUT_ACTION:
			retVal = WorkoutAction.TABLE_NAME;
			break;
		case WORKOUT_ACTION_EFFORT:
			retVal = WorkoutActionEffort.TABLE_NAME;
			break;
		case WORKOUT_GROUP:
			retVal = WorkoutGroup.TABLE_NAME;
			break;
		case ROUTINE_SPONSORSHIP:
			retVal = RoutineSponsorship.TABLE_NAME;
			break;
		case WORKOUT_SPONSORSHIP:
			retVal = WorkoutSponsorship.TABLE_NAME;
			break;
		default:
			retVal = null;
			break;
		}
		return retVal;
	}

	@Override
	protected void notifyTables(Uri uri) {
		// Joined views read from the base tables, so a write to any base table can change them;
		// each join URI is passed to notifyChange because cursors on joins registered under their
		// own URI in query, not the base table's.
		super.notifyTables(uri);

		//TODO: Check what tables we really need to update/notify to avoid unnecessary reload of loaders.
		notifyChange(WorkoutAction.CONTENT_URI_ACTION_NAME);
		notifyChange(WorkoutAction.CONTENT_URI_Effort_ACTION_LINKED);
		notifyChange(WorkoutAction.CONTENT_URI_Effort_ACTION_LINKED_SET_GROUPED);
		notifyChange(WorkoutAction.CONTENT_URI_ACTION_GROUP_LINKED);
		notifyChange(WorkoutAction.CONTENT_URI_ALL_UNITS_OPTIONS);
		notifyChange(WorkoutActionEffort.CONTENT_URI_INPUT_INFO);
		notifyChange(WorkoutActionEffort.CONTENT_URI_INPUT_FRAGMENT);
		notifyChange(WorkoutAction.CONTENT_URI_WORKOUT_ACTION_NAME_MEDIA);
		notifyChange(Workout.CONTENT_URI_JOIN_ACTION);
		notifyChange(Workout.CONTENT_URI_ACTION_AND_GROUP_AND_EFFORT_JOIN);
		notifyChange(Workout.CONTENT_URI_ACTION_AND_GROUP_AND_EFFORT_JOIN_PR);
	}

	// TODO: Remove this and put it in the schema class. TODO: Create a base
	// interface for all
	// the schema constants.
	public static final class Workout {

		/**
		 * Also used as the URI path, so CONTENT_URI matches the WORKOUT code registered with this
		 * same constant.
		 */
		public static final String TABLE_NAME = "Workout";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		public static final Uri CONTENT_URI_JOIN_ACTION = Uri
				.parse("content://" + AUTHORITY + "/" + "WorkoutJoinAction");

		public static final Uri CONTENT_URI_ACTION_AND_GROUP_AND_EFFORT_JOIN = Uri
				.parse("content://" + AUTHORITY + "/"
						+ "WorkoutAndActionAndGroupAndEffortJoin");

		public static final Uri CONTENT_URI_ACTION_AND_GROUP_AND_EFFORT_JOIN_PR = Uri
				.parse("content://" + AUTHORITY + "/"
						+ "WorkoutAndActionAndGroupAndEffortJoinPR");

		/**
		 * Reuses the Android _id column name, which insert relies on when it looks up an existing
		 * row by _id.
		 */
		public static final String ID = BaseColumns._ID;
		public static final String TYPE = "Type";
		public static final String NAME = "Name";
		public static final String POINTS = "Points";
		public static final String WORKOUT_DATE = "WorkoutDate";
		public static final String SPONSORED = "Sponsored";
		public static final String SUBMITTED = "Submitted";

		// 0 - not submitted
		// 1 - scheduled to submit
		// 2 - has been submitted
		// 3 - submitted and should be updated
		public static final int NOT_SUBMITTED = 0;
		/**
		 * Values of the SUBMITTED column; they run from 0 for a workout not yet sent to 3 for one
		 * already sent that needs resending.
		 */
		public static final int SCHEDULED_TO_SUBMIT = 1;
		public static final int HAS_BEEN_SUBMITTED = 2;
		
		public static final int SUBMITTED_SHOULD_UPDATE = 3;

		public final static String[] PROJECTION_SIMPLE_WORKOUT = { ID,
				WORKOUT_DATE, NAME };

		/**
		 * Contains aggregates, so it is meant for grouped join queries; SUM adds the points of all
		 * grouped effort rows and is aliased to Points so readers see a plain column name.
		 */
		public final static String[] PROJECTION_HISTORY = {
				WorkoutActionEffort.TABLE_NAME + "." + WorkoutActionEffort.ID,
				Workout.TABLE_NAME + "." + Workout.NAME,
				Workout.WORKOUT_DATE,
				"GROUP_CONCAT(" + WorkoutActionEffort.SET_ID + ")",
				WorkoutActionEffort.DESCRIPTION,
				"SUM(" + WorkoutActionEffort.TABLE_NAME + "."
						+ WorkoutActionEffort.POINTS + ") AS " + POINTS };

		/**
		 * Same shape as PROJECTION_HISTORY but takes the MAX of effort points per group instead of
		 * the sum, so each row carries its best single effort.
		 */
		public final static String[] PROJECTION_RECORDS = {
				WorkoutActionEffort.TABLE_NAME + "." + WorkoutActionEffort.ID,
				Workout.TABLE_NAME + "." + Workout.NAME,
				Workout.WORKOUT_DATE,
				"GROUP_CONCAT(" + WorkoutAction.TABLE_NAME + "."
						+ WorkoutAction.ID + ")",
				WorkoutActionEffort.DESCRIPTION,
				"MAX(" + WorkoutActionEffort.TABLE_NAME + "."
						+ WorkoutActionEffort.POINTS + ") AS " + POINTS };
	}

	public static final class WorkoutAction {

		/**
		 * Also the URI path of CONTENT_URI, matched to the WORKOUT_ACTION code.
		 */
		public static final String TABLE_NAME = "WorkoutAction";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		/**
		 * Each of these paths must match a registered join path exactly; for example
		 * "WorkoutExerciseName" maps to code 8.
		 */
		public static final Uri CONTENT_URI_ACTION_NAME = Uri.parse("content://"
				+ AUTHORITY + "/" + "WorkoutExerciseName");

		public static final Uri CONTENT_URI_Effort_ACTION_LINKED = Uri
				.parse("content://" + AUTHORITY + "/"
						+ "WorkoutActionEffortActionLinked");

		public static final Uri CONTENT_URI_Effort_ACTION_LINKED_SET_GROUPED = Uri
				.parse("content://" + AUTHORITY + "/"
						+ "WorkoutActionEffortActionLinkedSetGrouped");

		public static final Uri CONTENT_URI_ACTION_GROUP_LINKED = Uri.parse("content://"
				+ AUTHORITY + "/" + "WorkoutActionGroup");
		
		public static final Uri CONTENT_URI_WORKOUT_ACTION_NAME_MEDIA = Uri
				.parse("content://" + AUTHORITY + "/"
						+ "WorkoutActionNameMedia");
		
		public static final Uri CONTENT_URI_ALL_UNITS_OPTIONS = Uri.parse("content://"
				+ AUTHORITY + "/" + "AllUnitsAndOptions");
		

		public static final String ID = BaseColumns._ID;
		public static final String ACTION_ID = "ActionId";
		public static final String LAST_UPDATED = "LastUpdated";
		public static final String NOTES = "Notes";
		public static final String WORKOUT_ID = "WorkoutId";
		public static final String GROUP_ID = "GroupId";
		public static final String GROUP_INDEX = "GroupIndex";
		public static final String SET_COUNT = "SetCount";

		/**
		 * Columns that exist in more than one joined table are prefixed with their table name,
		 * because an unqualified _id or ActionId would be ambiguous in SQLite.
		 */
		public final static String[] PROJECTION_WORKOUT_TO_JSON = {
				WorkoutAction.TABLE_NAME + "." + WorkoutAction.ID,
				WorkoutAction.TABLE_NAME + "." + WorkoutAction.ACTION_ID, NOTES,
				"ExerciseName",
				"ImageFullUrl",
				"ImageMediumUrl",
				"ImageThumbUrl",
				"YoutubeEmbed" };

		public final static String[] PROJECTION_EFFORT_ACTION_LINKED = {
				"WorkoutActionId", "WorkoutActionEffort.Description",
				"SetId","InputId", "Value",  "WorkoutActionEffort.Points",
			 "IsPersonalRecord", "GroupName", "GroupIndex","IsRoot", "ExerciseName", "Notes", "GroupId", 
		};


		/**
		 * COUNT(DISTINCT SetId) counts sets per action only when the query groups rows, as the
		 * join codes with a groupBy do.
		 */
		public final static String[] PROJECTION_YOUR_WORKOUT = {
				WorkoutGroup.GROUP_NAME, WorkoutGroup.IS_ROOT,
				"ExerciseName",
				"ExerciseExercises.ExerciseId", WorkoutAction.GROUP_INDEX, 
						WorkoutAction.GROUP_ID,
						Workout.SUBMITTED, "ImageMediumUrl", TABLE_NAME + "." + ID, 
						"COUNT(DISTINCT " + WorkoutActionEffort.SET_ID + ") AS " + SET_COUNT };

		/**
		 * GROUP_CONCAT joins image URLs with a comma and exercise names with comma and space,
		 * giving one combined string per grouped workout.
		 */
		public final static String[] PROJECTION_EXERCISE_NAME_MEDIA = {
				Workout.NAME,
				Workout.TABLE_NAME + "." + Workout.ID,
				"GROUP_CONCAT(ImageMediumUrl, ',') AS ImageMediumUrl",
				"GROUP_CONCAT(ExerciseName, ', ') AS ExerciseName" };
		
		/**
		 * The unit id is aliased to UnitId so readers can use the same column name as in the
		 * effort table.
		 */
		public final static String[] PROJECTION_ALL_UNITS_OPTIONS = {
				WorkoutActionEffort.TABLE_NAME + "." + WorkoutActionEffort.ID,
				"UnitName",
				"ExerciseUnits._id AS " + WorkoutActionEffort.UNIT_ID,
				"ConversionFactor",
				"option", 
				"ExerciseOptions.OptionId"

		};
	}

	public static final class WorkoutActionEffort {

		public static final String TABLE_NAME = "WorkoutActionEffort";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		/**
		 * Appending "Input" to the table name yields the path "WorkoutActionEffortInput", which
		 * matches code 14.
		 */
		public static final Uri CONTENT_URI_INPUT = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME + "Input");

		public static final Uri CONTENT_URI_INPUT_INFO = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME + "InputInfo");
		
		public static final Uri CONTENT_URI_INPUT_FRAGMENT = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME + "InputFragment");

		public static final String ID = BaseColumns._ID;
		public static final String WORKOUT_ACTION_ID = "WorkoutActionId";
		public static final String SET_ID = "SetId";
		public static final String INPUT_ID = "InputId";
		public static final String UNIT_ID = "UnitId";
		public static final String VALUE = "Value";
		public static final String POINTS = "Points";
		public static final String IS_PERSONAL_RECORD = "IsPersonalRecord";
		public static final String DESCRIPTION = "Description";
		public static final String OPTION_ID = "OptionId";

		public final static String[] PROJECTION_SET_INFO = { SET_ID,
				DESCRIPTION, POINTS, IS_PERSONAL_RECORD };

		/**
		 * Mixes qualified and unqualified names; the unqualified ones must be unique across the
		 * tables of the join this is used with.
		 */
		public final static String[] PROJECTION_INPUT_INFO = { "Type",
				"UnitName", "ExerciseUnits._id", 
				TABLE_NAME + "." + INPUT_ID, VALUE, OPTION_ID, 
					"InputOrdinal" };
		
		
		/**
		 * The effort id, option id and input id are table-qualified because the joined input and
		 * option tables carry columns with the same names.
		 */
		public final static String[] PROJECTION_INPUT_FRAGMENT = { TABLE_NAME + "." + ID, SET_ID, UNIT_ID, 
					TABLE_NAME + "." + OPTION_ID, WORKOUT_ACTION_ID, TABLE_NAME + "." + INPUT_ID, VALUE, 
					WorkoutAction.NOTES, WorkoutAction.WORKOUT_ID, "DisplayName", 
					"InputMin", "InputMax", 
					"HiddenByDefault", "ExerciseInputs.Type", 
					"InputOrdinal", "ConversionFactor", 
					"UnitName", "ExerciseOptions.option" };

	}

	public static final class WorkoutGroup {

		/**
		 * Also the URI path of CONTENT_URI, matched to the WORKOUT_GROUP code.
		 */
		public static final String TABLE_NAME = "WorkoutGroup";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		public static final String ID = BaseColumns._ID;
		public static final String GROUP_NAME = "GroupName";
		public static final String IS_ROOT = "IsRoot";

	}
	
	/**
	 * Implementing BaseColumns gives this class the _ID constant without declaring it.
	 */
	public static final class RoutineSponsorship implements BaseColumns {

		/**
		 * Resolved by getTableName, so inserts, updates, deletes and queries work on it, but
		 * getType throws for its URI.
		 */
		public static final String TABLE_NAME = "RoutineSponsorship";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		public static final String SPONSORSHIP_ID = "SponsorshipId";
		public static final String ROUTINE_ID = "RoutineId";
		public static final String TITLE = "Title";
		public static final String DESCRIPTION = "Description";
		public static final String CREATOR_ID = "CreatorId";
		public static final String CREATOR_NAME = "CreatorName";
		public static final String ASSOCIATED_GROUP_ID = "AssociatedGroupId";
		public static final String ASSOCIATED_GROUP_NAME = "AssociatedGroupName";
		public static final String ASSOCIATED_GROUP_USER_IS_MEMBER = "AssociatedGroupUserIsMember";

	}
	
	public static final class WorkoutSponsorship implements BaseColumns {
		
		/**
		 * Plain table, writable through the provider; its join with workouts is only queryable.
		 */
		public static final String TABLE_NAME = "WorkoutSponsorship";
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		/**
		 * Matches code 19, which query reads as a DISTINCT join rather than this table directly.
		 */
		public static final Uri CONTENT_URI_JOIN_WORKOUT = Uri
				.parse("content://" + AUTHORITY + "/"
						+ "WorkoutSponsorshipJoinWorkout");
	
		public static final String WORKOUT_ID = "WorkoutId";
		public static final String SPONSORSHIP_ID = "SponsorshipId";
		
	}

}
