package com.melnerio.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnerio.app.http.API;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "Melnerio.db";
	/**
	 * Raising this makes existing installs run onUpgrade; add a matching step there.
	 */
	public static final int CURRENT_DATABASE_VERSION = 19;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// APICache is not in TableCreator, so it is created only here.
		db.execSQL("CREATE Table APICache(_ID INTEGER PRIMARY KEY AUTOINCREMENT, Type CHAR(50), CachedValue BLOB);");

		for (String createStatement : DatabaseCreationHelper.TableCreator)
		{
			db.execSQL(createStatement);
		}
		
		
		// Triggers come after tables because SQLite rejects CREATE TRIGGER on a table that does
		// not exist yet.
		for (String triggerCreationStatement : DatabaseCreationHelper.TriggerCreator)
		{
			db.execSQL(triggerCreationStatement);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 14) {
			// Versions before 14 are not migrated; rebuild from scratch
			dropAllTables(db);
			onCreate(db);
		} else {
			// Steps are cumulative: going from 14 to 16 runs both the 15 and 16 steps. Each
			// empties ExerciseExercises and ExerciseVersion before altering the schema.
			if (newVersion >= 15 && oldVersion < 15)
			{
				db.delete("ExerciseExercises", null, null);
				db.delete("ExerciseVersion", null, null);
				db.execSQL("ALTER TABLE ExerciseExercises ADD COLUMN IsHidden BOOLEAN");
			}

			if (newVersion >= 16 && oldVersion < 16) {
				db.delete("ExerciseExercises", null, null);
				db.delete("ExerciseVersion", null, null);
				db.execSQL("ALTER TABLE ExerciseExercises ADD COLUMN SearchScore REAL");
			}

			// Runs for any upgrade from below 17; the recreated table already includes IsHidden and
			// SearchScore.
			if (newVersion >= 17 && oldVersion < 17) {
				db.delete("ExerciseVersion", null, null);
				db.execSQL("DROP TABLE IF EXISTS ExerciseExercises");
				db.execSQL(DatabaseCreationHelper.CREATE_TABLE_EXERCISES);
			}
			
			//Version 18 adds the sponsorship tables
			if (newVersion >= 18 && oldVersion < 18) {
				// Local workout data is discarded before the sponsorship tables are added.
				db.delete("Workout", null, null);
				db.delete("WorkoutAction", null, null);
				db.delete("WorkoutActionEffort", null, null);
				db.delete("WorkoutGroup", null, null);
				//Recreate the workout delete trigger so it also clears sponsorship rows
				db.execSQL("DROP TRIGGER IF EXISTS WorkoutDeleteTrigger");
				// No IF NOT EXISTS, so this relies on the tables being absent below version 18.
				db.execSQL(DatabaseCreationHelper.CREATE_TABLE_ROUTINE_SPONSORSHIP);
				db.execSQL(DatabaseCreationHelper.CREATE_TABLE_WORKOUT_SPONSORSHIP);
				db.execSQL(DatabaseCreationHelper.CREATE_TRIGGER_WORKOUT_DELETE);
			}

			// Version 19 brings back the tables and effort columns the legacy DatabaseManager
			// reads. Emptying ExerciseVersion makes the next exercise check reload the
			// exercises, which fills the Action tables again.
			if (newVersion >= 19 && oldVersion < 19) {
				dropOldTables(db);
				for (String createStatement : DatabaseCreationHelper.LEGACY_TABLES)
				{
					db.execSQL(createStatement);
				}
				db.execSQL("ALTER TABLE WorkoutActionEffort ADD COLUMN SetNumber INTEGER");
				db.execSQL("ALTER TABLE WorkoutActionEffort ADD COLUMN Effort INTEGER");
				db.execSQL("ALTER TABLE WorkoutActionEffort ADD COLUMN EffortUnit INTEGER");
				db.delete("ExerciseVersion", null, null);
			}
		}

		// Every upgrade path, including the full rebuild, ends by logging out.
		API.logout();
	}

	/**
	 * Drops all tables, including those no longer in use.
	 */
	private void dropAllTables(SQLiteDatabase db) {
		//Clear old tables
		dropOldTables(db);

		//Drop tables
		db.execSQL("DROP TABLE IF EXISTS ApiCache");
		// SQLite drops a table's triggers with it, so onCreate can recreate them without name
		// clashes.
		db.execSQL("DROP TABLE IF EXISTS Workout");
		db.execSQL("DROP TABLE IF EXISTS WorkoutAction");
		db.execSQL("DROP TABLE IF EXISTS WorkoutActionEffort");
		db.execSQL("DROP TABLE IF EXISTS WorkoutGroup");
		db.execSQL("DROP TABLE IF EXISTS Achievement");
		db.execSQL("DROP TABLE IF EXISTS AchievementWorkout");
		db.execSQL("DROP TABLE IF EXISTS WorkoutGroup");
		db.execSQL("DROP TABLE IF EXISTS ExerciseOptions");
		db.execSQL("DROP TABLE IF EXISTS ExerciseUnits");
		db.execSQL("DROP TABLE IF EXISTS ExerciseInputs");
		db.execSQL("DROP TABLE IF EXISTS ExerciseInstructions");
		db.execSQL("DROP TABLE IF EXISTS ExerciseMedia");
		db.execSQL("DROP TABLE IF EXISTS ExerciseExercises");
		db.execSQL("DROP TABLE IF EXISTS ExerciseAliases");
		db.execSQL("DROP TABLE IF EXISTS ExerciseVersion");
		db.execSQL("DROP TABLE IF EXISTS RoutineSponsorship");
		db.execSQL("DROP TABLE IF EXISTS WorkoutSponsorship");
	}

	/**
	 * Drops the legacy DatabaseManager's tables; onCreate and the version 19 upgrade make them
	 * again.
	 */
	private void dropOldTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS Action");
		db.execSQL("DROP TABLE IF EXISTS ActionEffort");
		db.execSQL("DROP TABLE IF EXISTS ActionEffortUnit");
		db.execSQL("DROP TABLE IF EXISTS Quest");
		db.execSQL("DROP TABLE IF EXISTS QuestCreator");
		db.execSQL("DROP TABLE IF EXISTS QuestChecklistItem");
		db.execSQL("DROP TABLE IF EXISTS QuestChecklistItemAction");
	}
}
