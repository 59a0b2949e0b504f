/*
 * Builds the SQL CREATE TABLE and CREATE TRIGGER statements for the app's SQLite schema as static
 * strings and gathers them into two ordered lists. Each table string starts from getTableBuilder
 * and appends its own column and constraint clauses. TableCreator holds every table statement,
 * with the LEGACY_TABLES entries appended last, and TriggerCreator holds the four triggers.
 * DatabaseHelper.onCreate runs TableCreator first and TriggerCreator second, because a trigger can
 * only be created on a table that already exists. A few statements are public or package-visible
 * so DatabaseHelper's upgrade steps can run them on their own. The triggers keep
 * WorkoutAction.LastUpdated current and remove rows tied to a deleted workout or workout action.
 */
package com.melnerio.app.db;

import com.melnerio.app.model.FullWorkout;

import java.util.ArrayList;

/**
 * Helper class used to generate SQL table creation and trigger creation
 * strings.
 */
public final class DatabaseCreationHelper {

	// ############################################################################
	//Globally used strings
	// ############################################################################
	
	private static StringBuilder getTableBuilder(final String name)
	{
		// Returns an open builder, for example "CREATE TABLE Workout (" for the name "Workout";
		// the builder is not valid SQL until the caller appends the column clauses and the closing
		// ");".
		return new StringBuilder().append("CREATE TABLE ").append(name).append(" (");
	}
	
	// ############################################################################
	//Table creation strings
	// ############################################################################
	private static final String CREATE_TABLE_WORKOUT = getTableBuilder("Workout")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("Name").append(" TEXT DEFAULT NULL, ")
			.append("WorkoutDate").append(" DATE DEFAULT CURRENT_DATE, ")
			.append("Submitted").append(" INTEGER DEFAULT 0, ")
			.append("Points").append(" INTEGER DEFAULT 0, ")
			.append("Sponsored").append(" INTEGER DEFAULT 0, ")
			.append("Type").append(" TEXT DEFAULT ").append(FullWorkout.WorkoutType.WORKOUT.toString())
			.append(");").toString();

	/**
	 * Each row links a workout to an exercise and a group. ActionId points at
	 * ExerciseExercises.ExerciseId rather than its _id. LastUpdated starts at the insert time and
	 * is moved forward by WorkoutActionInsertTrigger each time an effort row for this action is
	 * inserted.
	 */
	private static final String CREATE_TABLE_WORKOUT_ACTION = getTableBuilder("WorkoutAction")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("WorkoutId").append(" INTEGER, ")
			.append("GroupId").append(" INTEGER, ")
			.append("ActionId").append(" INTEGER, ")
			.append("Notes").append(" TEXT DEFAULT NULL, ")
			.append("GroupIndex").append(" INTEGER, ")
			.append("LastUpdated").append(" TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ")
			.append("FOREIGN KEY(").append("WorkoutId").append(") REFERENCES ").append("Workout").append("(").append("_id").append("), ")
			.append("FOREIGN KEY(").append("ActionId").append(") REFERENCES ").append("ExerciseExercises").append("(").append("ExerciseId").append("), ")
			.append("FOREIGN KEY(").append("GroupId").append(") REFERENCES ").append("WorkoutGroup").append("(").append("_id").append(")")
			.append(");").toString();

	/**
	 * IsRoot is an integer flag that becomes 0 when an insert leaves it out.
	 */
	private static final String CREATE_TABLE_WORKOUT_GROUP = getTableBuilder("WorkoutGroup")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("GroupName").append(" TEXT DEFAULT NULL, ")
			.append("IsRoot").append(" INTEGER DEFAULT 0")
			.append(");").toString();

	/**
	 * Value is NOT NULL, so an insert without a value fails; OptionId may be left null. SetNumber,
	 * Effort and EffortUnit are the set, effort and unit of the legacy DatabaseManager's efforts.
	 */
	private static final String CREATE_TABLE_WORKOUT_ACTION_EFFORT = getTableBuilder("WorkoutActionEffort")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("WorkoutActionId").append(" INTEGER, ")
			.append("Description").append(" TEXT DEFAULT NULL, ")
			.append("SetId").append(" INTEGER, ")
			.append("InputId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseInputs").append("(").append("inputId").append("), ")
			.append("UnitId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseUnits").append("(").append("_id").append("), ")
			.append("OptionId").append(" INTEGER NULL ")
			.append(" REFERENCES ").append("ExerciseOptions").append("(").append("_id").append("), ")
			.append("Value").append(" NUMERIC NOT NULL, ")
			.append("Points").append(" INTEGER default 0, ")
			.append("IsPersonalRecord").append(" INTEGER DEFAULT 0, ")
			.append("SetNumber").append(" INTEGER, ")
			.append("Effort").append(" INTEGER, ")
			.append("EffortUnit").append(" INTEGER, ")
			.append("FOREIGN KEY(").append("WorkoutActionId").append(") REFERENCES ").append("WorkoutAction").append("(").append("_id").append(")")
			.append(");").toString();

	/**
	 * Unlike most tables here, _id has no AUTOINCREMENT, so a row keeps the id its insert
	 * supplies, or SQLite's next rowid when none is given.
	 */
	private static final String CREATE_TABLE_AWARD_ACHIEVEMENT = getTableBuilder("Achievement")
			.append("_id").append(" INTEGER PRIMARY KEY, ")
			.append("description").append(" TEXT, ")
			.append("ImageURL").append(" TEXT, ")
			.append("title").append(" TEXT, ")
			.append("type").append(" TEXT")
			.append(");").toString();

	/**
	 * Join table between workouts and achievements; the composite primary key rejects a second row
	 * with the same WorkoutId and AchievementId pair. AchievementWorkoutDeleteTrigger removes
	 * these rows when their workout is deleted.
	 */
	private static final String CREATE_TABLE_ACHIEVEMENT_WORKOUT = getTableBuilder("AchievementWorkout")
			.append("WorkoutId").append(" INTEGER, ")
			.append("AchievementId").append(" INTEGER, ")
			.append(" PRIMARY KEY (").append("WorkoutId").append(", ").append("AchievementId").append(") ")
			.append("FOREIGN KEY(").append("WorkoutId").append(") REFERENCES ").append("Workout").append("(").append("_id").append(") ")
			.append("FOREIGN KEY(").append("AchievementId").append(") REFERENCES ").append("Achievement").append("(").append("_id").append(")")
			.append(");").toString();
	
	/**
	 * Public so the version 18 upgrade in DatabaseHelper can create this table on its own.
	 * WorkoutDeleteTrigger removes the rows whose RoutineId equals the _id of a deleted workout.
	 */
	public static final String CREATE_TABLE_ROUTINE_SPONSORSHIP = getTableBuilder("RoutineSponsorship")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("RoutineId").append(" INTEGER, ")
			.append("SponsorshipId").append(" INTEGER, ")
			.append("Title").append(" TEXT, ")
			.append("Description").append(" TEXT, ")
			.append("AssociatedGroupId").append(" INTEGER, ")
			.append("AssociatedGroupName").append(" TEXT, ")
			.append("AssociatedGroupUserIsMember").append(" BOOLEAN, ")
			.append("CreatorId").append(" INTEGER DEFAULT 0, ")
			.append("CreatorName").append(" TEXT")
			.append(");").toString();
	
	/**
	 * Both ids are NOT NULL, so an insert that leaves either one out fails. Also public for the
	 * version 18 upgrade; WorkoutDeleteTrigger removes a deleted workout's rows.
	 */
	public static final String CREATE_TABLE_WORKOUT_SPONSORSHIP = getTableBuilder("WorkoutSponsorship")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("WorkoutId").append(" INTEGER NOT NULL, ")
			.append("SponsorshipId").append(" INTEGER NOT NULL")
			.append(");").toString();
	
	/**
	 * DatabaseHelper empties this table in its version 15, 16, 17 and 19 upgrades so that the next
	 * exercise check loads the exercises again.
	 */
	private static final String CREATE_TABLE_EXERCISE_VERSION = getTableBuilder("ExerciseVersion")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("Version").append(" INTEGER")
			.append(");").toString();

	/**
	 * One row per option of an exercise input; ExerciseId references ExerciseExercises.ExerciseId
	 * and inputId references ExerciseInputs.inputId. Its _id is the target of
	 * WorkoutActionEffort.OptionId.
	 */
	private static final String CREATE_TABLE_OPTIONS = getTableBuilder("ExerciseOptions")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("ExerciseId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseExercises").append("(").append("ExerciseId").append("), ")
			.append("inputId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseInputs").append("(").append("inputId").append("), ")
			.append("OptionId").append(" INTEGER, ")
			.append("option").append(" TEXT); ")
			.toString();

	/**
	 * Holds one row per alias string, so an exercise can have any number of aliases.
	 */
	private static final String CREATE_TABLE_ALIASES = getTableBuilder("ExerciseAliases")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("ExerciseId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseInputs").append("(").append("inputId").append("), ")
			.append("alias").append(" TEXT); ")
			.toString();

	/**
	 * Package-visible so the version 17 upgrade can drop this table and recreate it from this
	 * exact text. Because ExerciseId is UNIQUE, inserting a second row with an existing ExerciseId
	 * raises a constraint error. The foreign keys in WorkoutAction and ExerciseOptions point at
	 * ExerciseId, not at _id.
	 */
	static final String CREATE_TABLE_EXERCISES = getTableBuilder("ExerciseExercises")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("ExerciseId").append(" INTEGER UNIQUE, ")
			.append("ExerciseName").append(" TEXT, ")
			.append("SearchScore").append(" REAL, ")
			.append("IsPopular").append(" INTEGER, ")
			.append("IsHidden").append(" BOOLEAN )")
			.append(";").toString();

	/**
	 * Holds one row per instruction, with StepId and the instruction text stored beside the
	 * ExerciseId.
	 */
	private static final String CREATE_TABLE_INSTRUCTIONS = getTableBuilder("ExerciseInstructions")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("ExerciseId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseInputs").append("(").append("inputId").append("), ")
			.append("StepId").append(" INTEGER, ")
			.append("Instruction").append(" TEXT); ")
			.toString();

	/**
	 * This table has no _id column. The composite primary key makes each (ExerciseId, inputId)
	 * pair unique, so the same inputId can appear under different exercises. InputMin and InputMax
	 * are INTEGER here, while ActionEffortUnit stores its limits as REAL.
	 */
	private static final String CREATE_TABLE_INPUTS = getTableBuilder("ExerciseInputs")
			.append("ExerciseId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseInputs").append("(").append("inputId").append("), ")
			.append("inputId").append(" INTEGER, ")
			.append("InputOrdinal").append(" INTEGER, ")
			.append("InputMin").append(" INTEGER, ")
			.append("InputMax").append(" INTEGER, ")
			.append("DisplayName").append(" TEXT, ")
			.append("HiddenByDefault").append(" INTEGER, ")
			.append("Type").append(" TEXT, ")
			.append("ImperialUnit").append(" TEXT NULL, ")
			.append("MetricUnit").append(" TEXT NULL, ")
			.append("PRIMARY KEY (").append("ExerciseId").append(", ").append("inputId").append(")); ")
			.toString();

	/**
	 * ConversionFactor is declared INTEGER. This table's _id is the target of
	 * WorkoutActionEffort.UnitId.
	 */
	private static final String CREATE_TABLE_UNITS = getTableBuilder("ExerciseUnits")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("ExerciseId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseInputs").append("(").append("inputId").append("), ")
			.append("inputId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseInputs").append("(").append("inputId").append("), ")
			.append("ConversionFactor").append(" INTEGER, ")
			.append("UnitName").append(" TEXT); ")
			.toString();

	/**
	 * Stores the media fields of each exercise, with a hash stored beside each of the full, medium
	 * and thumbnail image URLs.
	 */
	private static final String CREATE_TABLE_MEIDA = getTableBuilder("ExerciseMedia")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("ExerciseId").append(" INTEGER ")
			.append(" REFERENCES ").append("ExerciseInputs").append("(").append("inputId").append("), ")
			.append("YoutubeEmbed").append(" TEXT, ")
			.append("ImageFullHash").append(" TEXT, ")
			.append("ImageFullUrl").append(" TEXT, ")
			.append("ImageMediumHash").append(" TEXT, ")
			.append("ImageMediumUrl").append(" TEXT, ")
			.append("ImageThumbHash").append(" TEXT, ")
			.append("ImageThumbUrl").append(" TEXT); ")
			.toString();

	// ############################################################################
	//Tables of the legacy DatabaseManager (actions, their efforts and units, quests)
	// ############################################################################
	private static final String CREATE_TABLE_ACTION = getTableBuilder("Action")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("ActionId").append(" INTEGER, ")
			.append("Name").append(" TEXT, ")
			.append("Description").append(" TEXT, ")
			.append("SetName").append(" TEXT")
			.append(");").toString();

	/**
	 * Required, Advanced and DropdownOnly are integer flags that default to 0, because SQLite has
	 * no separate boolean storage. ActionEffortUnit rows refer to this table through their
	 * ActionEffortId.
	 */
	private static final String CREATE_TABLE_ACTION_EFFORT = getTableBuilder("ActionEffort")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("ActionId").append(" INTEGER, ")
			.append("Effort").append(" INTEGER, ")
			.append("Name").append(" TEXT, ")
			.append("Required").append(" INTEGER DEFAULT 0, ")
			.append("Advanced").append(" INTEGER DEFAULT 0, ")
			.append("DropdownOnly").append(" INTEGER DEFAULT 0")
			.append(");").toString();

	/**
	 * DatabaseManager.getEffortsForAction reads this table by column position, 0 to 16, so the
	 * column order must stay as it is.
	 */
	private static final String CREATE_TABLE_ACTION_EFFORT_UNIT = getTableBuilder("ActionEffortUnit")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("ActionEffortId").append(" INTEGER, ")
			.append("UnitId").append(" INTEGER, ")
			.append("Name").append(" TEXT, ")
			.append("Abbr").append(" TEXT, ")
			.append("Conv").append(" TEXT, ")
			.append("InputMin").append(" REAL, ")
			.append("InputMax").append(" REAL, ")
			.append("Resolution").append(" REAL, ")
			.append("IsDefault").append(" INTEGER DEFAULT 0, ")
			.append("IsDefaultImperial").append(" INTEGER DEFAULT 0, ")
			.append("IsDefaultMetric").append(" INTEGER DEFAULT 0, ")
			.append("IsFeet").append(" INTEGER DEFAULT 0, ")
			.append("IsHours").append(" INTEGER DEFAULT 0, ")
			.append("IsInches").append(" INTEGER DEFAULT 0, ")
			.append("IsMinutes").append(" INTEGER DEFAULT 0, ")
			.append("IsSeconds").append(" INTEGER DEFAULT 0")
			.append(");").toString();

	/**
	 * Male, Female, Obsolete and the other columns have no defaults, so any value an insert leaves
	 * out is stored as NULL. QuestId is separate from the autoincrement _id.
	 */
	private static final String CREATE_TABLE_QUEST = getTableBuilder("Quest")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("QuestId").append(" INTEGER, ")
			.append("Name").append(" TEXT, ")
			.append("Description").append(" TEXT, ")
			.append("ShortText").append(" TEXT, ")
			.append("LongText").append(" TEXT, ")
			.append("Points").append(" INTEGER, ")
			.append("Male").append(" INTEGER, ")
			.append("Female").append(" INTEGER, ")
			.append("Obsolete").append(" INTEGER, ")
			.append("Difficulty").append(" INTEGER, ")
			.append("CreatorUserId").append(" INTEGER")
			.append(");").toString();

	private static final String CREATE_TABLE_QUEST_CREATOR = getTableBuilder("QuestCreator")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("Name").append(" TEXT, ")
			.append("Pic").append(" TEXT, ")
			.append("Summary").append(" TEXT, ")
			.append("UserId").append(" INTEGER")
			.append(");").toString();

	private static final String CREATE_TABLE_QUEST_CHECKLIST_ITEM = getTableBuilder("QuestChecklistItem")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("QuestId").append(" INTEGER, ")
			.append("Summary").append(" TEXT, ")
			.append("Subtext").append(" TEXT")
			.append(");").toString();

	/**
	 * Links a checklist item to an action through QuestChecklistItemId and ActionId, with
	 * Contribute stored as an integer.
	 */
	private static final String CREATE_TABLE_QUEST_CHECKLIST_ITEM_ACTION = getTableBuilder("QuestChecklistItemAction")
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("QuestChecklistItemId").append(" INTEGER, ")
			.append("ActionId").append(" INTEGER, ")
			.append("Contribute").append(" INTEGER")
			.append(");").toString();

	/**
	 * Public so the version 19 upgrade in DatabaseHelper can create them; onCreate gets them
	 * through TableCreator.
	 */
	public static final String[] LEGACY_TABLES = {
		CREATE_TABLE_ACTION,
		CREATE_TABLE_ACTION_EFFORT,
		CREATE_TABLE_ACTION_EFFORT_UNIT,
		CREATE_TABLE_QUEST,
		CREATE_TABLE_QUEST_CREATOR,
		CREATE_TABLE_QUEST_CHECKLIST_ITEM,
		CREATE_TABLE_QUEST_CHECKLIST_ITEM_ACTION
	};

	/**
	 * Holds every table statement in the order DatabaseHelper.onCreate runs them. The legacy
	 * tables are added through the loop below, so onCreate and the version 19 upgrade run the same
	 * text from LEGACY_TABLES.
	 */
	public static ArrayList<String> TableCreator = new ArrayList<String>();
	/**
	 * Static initializers run in textual order, and these strings come from method calls rather
	 * than compile-time constants. This block must therefore stay below every constant it adds; if
	 * it were moved above them, it would add null entries.
	 */
	static
	{
		TableCreator.add(CREATE_TABLE_WORKOUT);
		TableCreator.add(CREATE_TABLE_WORKOUT_ACTION);
		TableCreator.add(CREATE_TABLE_WORKOUT_GROUP);
		TableCreator.add(CREATE_TABLE_WORKOUT_ACTION_EFFORT);
		TableCreator.add(CREATE_TABLE_EXERCISE_VERSION);
		TableCreator.add(CREATE_TABLE_AWARD_ACHIEVEMENT);
		TableCreator.add(CREATE_TABLE_ACHIEVEMENT_WORKOUT);
		TableCreator.add(CREATE_TABLE_OPTIONS);
		TableCreator.add(CREATE_TABLE_ALIASES);
		// ExerciseExercises is created after WorkoutAction and ExerciseOptions, which reference
		// it. This order works because SQLite checks foreign key targets only when rows change,
		// not when a table is created.
		TableCreator.add(CREATE_TABLE_EXERCISES);
		TableCreator.add(CREATE_TABLE_INSTRUCTIONS);
		TableCreator.add(CREATE_TABLE_INPUTS);
		TableCreator.add(CREATE_TABLE_UNITS);
		TableCreator.add(CREATE_TABLE_MEIDA);
		TableCreator.add(CREATE_TABLE_ROUTINE_SPONSORSHIP);
		TableCreator.add(CREATE_TABLE_WORKOUT_SPONSORSHIP);
		for (String createStatement : LEGACY_TABLES)
		{
			TableCreator.add(createStatement);
		}
	}

	// ############################################################################
	//Trigger creation strings
	// ############################################################################
	private static final String CREATE_TRIGGER_WOKROUT_ACTION_INSERT = "CREATE TRIGGER WorkoutActionInsertTrigger AFTER INSERT ON " +
			"WorkoutActionEffort" + " BEGIN UPDATE " + "WorkoutAction" + " SET " +
			"LastUpdated" + " = CURRENT_TIMESTAMP WHERE " + "_id" +
			" = new." + "WorkoutActionId" + "; END;";

	/**
	 * Public so the version 18 upgrade can create it again after dropping the old trigger of the
	 * same name, since CREATE TRIGGER fails when that name already exists. For each deleted
	 * Workout row, it deletes the sponsorship rows whose WorkoutId or RoutineId equals the old
	 * _id, and the WorkoutAction rows whose WorkoutId equals it; the delete trigger on
	 * WorkoutAction then removes their efforts. For example, deleting workout 5 clears the
	 * WorkoutAction, WorkoutSponsorship and RoutineSponsorship rows keyed to 5.
	 */
	public static final String CREATE_TRIGGER_WORKOUT_DELETE = "CREATE TRIGGER WorkoutDeleteTrigger AFTER DELETE ON " +
			"Workout" + " FOR EACH ROW " + " BEGIN " +
			"DELETE FROM " + "WorkoutAction" +
			" WHERE " + "WorkoutAction" + "." + "WorkoutId" + " = old." + "_id" + "; " +
			"DELETE FROM " + "WorkoutSponsorship" +
			" WHERE " + "WorkoutSponsorship" + "." + "WorkoutId" + " = old." + "_id" + "; " +
			"DELETE FROM " + "RoutineSponsorship" +
			" WHERE " + "RoutineSponsorship" + "." + "RoutineId" + " = old." + "_id" + "; " +
			"END;";

	/**
	 * Fires once for each deleted WorkoutAction row, including the rows that WorkoutDeleteTrigger
	 * deletes, and removes the effort rows whose WorkoutActionId matches.
	 */
	private static final String CREATE_TRIGGER_WOKROUT_ACTION_DELETE = "CREATE TRIGGER WorkoutActionDeleteTrigger AFTER DELETE ON " +
			"WorkoutAction" + " FOR EACH ROW " +
			" BEGIN DELETE FROM " + "WorkoutActionEffort" + " WHERE " + "WorkoutActionEffort" + "." + "WorkoutActionId" + " = old." + "_id" + "; END;";

	/**
	 * A second AFTER DELETE trigger on Workout, kept apart from WorkoutDeleteTrigger. When the
	 * version 18 upgrade drops and recreates WorkoutDeleteTrigger, this cleanup of
	 * AchievementWorkout rows stays in place.
	 */
	private static final String CREATE_TRIGGER_ACHIEVEMENT_WORKOUT_DELETE = "CREATE TRIGGER AchievementWorkoutDeleteTrigger AFTER DELETE ON " +
			"Workout" + " FOR EACH ROW " +
			" BEGIN DELETE FROM " + "AchievementWorkout" + " WHERE " + "AchievementWorkout" + "." + "WorkoutId" + " = old." + "_id" + "; END;";

	/**
	 * Holds the trigger statements, which onCreate runs only after every table in TableCreator
	 * exists.
	 */
	public static ArrayList<String> TriggerCreator = new ArrayList<String>();
	static
	{
		// For example, inserting an effort row with WorkoutActionId 7 sets LastUpdated on
		// WorkoutAction 7 to the current timestamp. Updating an effort does not fire this trigger;
		// only inserts do.
		TriggerCreator.add(CREATE_TRIGGER_WOKROUT_ACTION_INSERT);
		TriggerCreator.add(CREATE_TRIGGER_WORKOUT_DELETE);
		TriggerCreator.add(CREATE_TRIGGER_WOKROUT_ACTION_DELETE);
		TriggerCreator.add(CREATE_TRIGGER_ACHIEVEMENT_WORKOUT_DELETE);
	}
	
	private DatabaseCreationHelper()
	{
		//Prevent instantiation
	}
}
