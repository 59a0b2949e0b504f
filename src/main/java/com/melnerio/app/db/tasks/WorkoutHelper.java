/*
 * Builds the content-provider reads and write batches for workouts, going through
 * `DatabaseTask.query` for every read. `getJsonWorkouts` walks the workout, group, action, effort
 * and input rows into a `FullWorkout` tree. `insertWorkoutsToDatabase` and `addRoutineToWorkout`
 * flatten such a tree back into insert operations, looking up local input and unit ids as they go.
 * `initExerciseInputs` and `getDescriptionOps` create and summarise the per-input rows of one set.
 * Methods only return `ContentValues` or `ContentProviderOperation` lists; the caller must apply
 * them. Several public methods throw `IllegalArgumentException` when called on the main looper.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.melnerio.app.adapters.InputAdapter;
import com.melnerio.app.db.ContentOpsWithAuthority;
import com.melnerio.app.db.providers.AwardProvider;
import com.melnerio.app.db.providers.ExerciseProvider;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.model.Achievements;
import com.melnerio.app.model.Awards;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.StringHelper;
import com.melnerio.app.utils.TimeHelper;
import com.google.gdata.util.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WorkoutHelper {
	
	/**
	 * Message shared by every thread check; `getJsonWorkouts` also raises it when `ids` is null.
	 */
	private static final String error = "There were no params given or else this was called on the main thread.";
	/**
	 * These three unit names are the only ones joined as the "weight x reps" pair; matching is
	 * exact and case-sensitive.
	 */
	private static final String LB = "lb";
	private static final String KG = "kg";
	private static final String REPS = "reps";
	
	/**
	 * Reads every input row of the set and sorts each into options, the weight/reps pair or other
	 * units. It then returns a single update that writes the combined text to the set's effort
	 * rows.
	 */
	public static ArrayList<ContentProviderOperation> getDescriptionOps (long setId) {
		Preconditions.checkArgument(Looper.myLooper() != Looper.getMainLooper(), 
				error);

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Cursor cursor = query(WorkoutProvider.WorkoutActionEffort.CONTENT_URI_INPUT_FRAGMENT,
				WorkoutProvider.WorkoutActionEffort.PROJECTION_INPUT_FRAGMENT,
				"SetId=?", new String[] { Long.toString(setId) },
				null);
		ArrayList<String> descriptions = new ArrayList<String>();
		ArrayList<String> weightOrReps = new ArrayList<String>();
		String description;
		InputAdapter.InputData inputData;
		while (cursor.moveToNext()) {
			inputData = new InputAdapter.InputData(cursor);
			// An option input contributes only its unit text, not its value.
			if (inputData.isOption()) {
				descriptions.add(inputData.getUnit());
			} else if (isUnitWeight(inputData)) {
				// lb, kg and reps rows go to the pair list, which `getWeightDescription` keeps
				// weight-first.
				getWeightDescription(inputData, weightOrReps);
			} else {
				descriptions.add(getUnitDescription(inputData));
			}			
		}
		cursor.close();
		// For example, a weight row rendering as "50 kg", a reps row "10 reps" and one other input
		// give "50 kg x 10 reps | " followed by that input's text.
		description = buildDescriptionString(descriptions, weightOrReps);
		ops.add(ContentProviderOperation
				.newUpdate(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
				.withSelection("SetId=?",
						new String[] { Long.toString(setId) })
				.withValue("Description", description)
				.build());
		return ops;
	}
	
	private static boolean isUnitWeight(InputAdapter.InputData inputData) {
		String unit = inputData.getUnit();
		return LB.equals(unit) || KG.equals(unit)
				|| REPS.equals(unit);
	}
	
	// Weights go first, reps after them.
	private static void getWeightDescription(InputAdapter.InputData inputData, ArrayList<String> weightOrReps) {
		String unit = inputData.getUnit();
		if (LB.equals(unit) || KG.equals(unit)) {
			// Inserting at index 0 puts the weight before the reps whichever order the cursor
			// returns them in.
			weightOrReps.add(0, getUnitDescription(inputData));
		} else {
			weightOrReps.add(getUnitDescription(inputData));
		}
	}
	
	/**
	 * Formats `String.valueOf` of the input's value, then one space, then the unit text.
	 */
	private static String getUnitDescription(InputAdapter.InputData inputData) {
		return new StringBuilder(String.valueOf(inputData.getValue()))
		.append(" ").append(inputData.getUnit()).toString();
	}
	
	/**
	 * Joins the pair as "first x second", then appends each other description. " | " goes between
	 * parts only once the builder is non-empty, so the result never starts with a separator.
	 */
	private static String buildDescriptionString(ArrayList<String> descriptions, ArrayList<String> weightOrReps) {
		StringBuilder descriptionBuilder = new StringBuilder();
		// The pair is written only when exactly two entries were collected. A lone weight, lone
		// reps or three such entries leave the pair out of the text entirely.
		if (weightOrReps.size() == 2) {
			descriptionBuilder.append(weightOrReps.get(0)).append(" x ")
					.append(weightOrReps.get(1));
		}
		for (String description : descriptions) {
			if (descriptionBuilder.length() > 0) {
				descriptionBuilder.append(" | ");
			}
			descriptionBuilder.append(description);
		}
		return descriptionBuilder.toString();
	}
	
	/**
	 * Builds rows for the inputs hidden by default and attaches them to the given set. A set id of
	 * 0 gets a fresh one.
	 */
	public static ArrayList<ContentValues> initAdavancedExerciseInputs(
			long workoutActionId, long exerciseId, long setId) {
		return initExerciseInputs(workoutActionId, exerciseId, true, setId);
	}
	
	/**
	 * Builds rows for the inputs shown by default, always in a freshly numbered set.
	 */
	public static ArrayList<ContentValues> initExerciseInputs(
			long workoutActionId, long exerciseId) {
		return initExerciseInputs(workoutActionId, exerciseId, false, 0);
	}
	
	/**
	 * Returns one `ContentValues` per matching exercise input without inserting anything. Each
	 * call covers either the hidden or the visible inputs, never both.
	 */
	private static ArrayList<ContentValues> initExerciseInputs(
			long workoutActionId, long exerciseId, boolean advanced, long setIdAdvanced) {
		Preconditions.checkArgument(Looper.myLooper() != Looper.getMainLooper(), 
				error);
        
        ArrayList<ContentValues> insertNewInputs = new ArrayList<ContentValues>();

       	// `HiddenByDefault` is matched as "1" for advanced and "0" otherwise.
       	Cursor defaultInputs = query(ExerciseProvider.ExerciseInputs.CONTENT_URI,
       			new String[] { 
    						"inputId",
							"InputMin",
							"Type",
							"ImperialUnit",
							"MetricUnit" },
        		"HiddenByDefault=? AND ExerciseId=?", 
    			new String[] { advanced? "1" : "0", Long.toString(exerciseId) }, 
    			null);
       	
       	// A set id of 0 means a new set is needed.
       	long setId = setIdAdvanced == 0? getNewSetId() : setIdAdvanced;
       	
       	// Every row receives the same set id, so together they form one set.
       	while(defaultInputs.moveToNext()) {
			insertNewInputs.add(initInput(defaultInputs, exerciseId, workoutActionId, setId));
       	}        
       	defaultInputs.close();
       	
       	return insertNewInputs;
	}
	
	/**
	 * Reads the cursor's current row, which must expose `inputId`, `InputMin`, `Type`,
	 * `ImperialUnit` and `MetricUnit`. It then makes up to three further queries: the minimum's
	 * conversion, the default unit and the option.
	 */
	private static ContentValues initInput(Cursor defaultInputs, long exerciseId, 
			long workoutActionId, long setId) {
		int inputId = defaultInputs.getInt(defaultInputs.getColumnIndex("inputId"));
		String type = defaultInputs.getString(defaultInputs.getColumnIndex("Type"));
		// The stored minimum is a float; `getInputMin` scales it and rounds it up to an int.
		float inputMinIndexed = defaultInputs.getFloat(defaultInputs.getColumnIndex("InputMin"));
		int indexImperial = defaultInputs.getColumnIndex("ImperialUnit");
		int indexMetric = defaultInputs.getColumnIndex("MetricUnit");
		// Unit names are kept null rather than read as strings, so `getDefaultUnitId` can tell
		// when a name is missing.
		String imperialUnit = defaultInputs.isNull(indexImperial)? null : defaultInputs.getString(indexImperial);
		String metricUnit = defaultInputs.isNull(indexMetric)? null : defaultInputs.getString(indexMetric);
		
		int inputMin = getInputMin(exerciseId, inputId, inputMinIndexed);
		int unitId = getDefaultUnitId(exerciseId, inputId, type, imperialUnit, metricUnit);

		ContentValues input = new ContentValues();
		input.put("WorkoutActionId",
				workoutActionId);
		input.put("SetId", setId);
		input.put("InputId", inputId);
		input.put("UnitId", unitId);
		input.put("Value", inputMin);
		
		// Only the first option row is used if several match.
		Cursor option = query (ExerciseProvider.ExerciseOptions.CONTENT_URI, 
				new String[] { "ExerciseId", "inputId", "OptionId" }, 
				"inputId=? AND ExerciseId=?", 
				new String[] { Integer.toString(inputId), Long.toString(exerciseId) }, 
				null);
		
		// `OptionId` is put only when a row exists and its value is non-null; otherwise the key is
		// absent from the row.
		if (option.moveToFirst() && !option.isNull(option.getColumnIndex("OptionId"))) {
			input.put("OptionId", option.getInt(option.getColumnIndex("OptionId")));
		}
		
		option.close();
		
		return input;
	}
	
	/**
	 * Multiplies the stored minimum by the `ConversionFactor` of whichever unit row the provider
	 * returns first, then rounds up. For example, 2.5 × 2.2 ≈ 5.5 gives 6. With no unit row the
	 * result is 0, not the raw minimum.
	 */
	private static int getInputMin(long exerciseId, 
			int inputId, float inputMinIndexed) {
		int inputMin = 0;
		
		Cursor cursorConversion = query(ExerciseProvider.ExerciseUnits.CONTENT_URI, 
				new String[] { "ConversionFactor" }, 
				"ExerciseId=? AND inputId=?", 
				new String[] { Long.toString(exerciseId), Long.toString(inputId) }, 
				null);
		if (cursorConversion.moveToFirst()) {
			float conversion = cursorConversion.getFloat(cursorConversion.getColumnIndex("ConversionFactor"));
			inputMin = (int) Math.ceil(inputMinIndexed * conversion);
		}
		cursorConversion.close();
		
		return inputMin;
	}
	
	/**
	 * Returns one more than the largest `SetId` in the whole effort table, e.g. a maximum of 41
	 * gives 42. The id is not reserved: rows using it must be inserted before the next call, or
	 * both calls get the same value.
	 */
	public static int getNewSetId() {
		Preconditions.checkArgument(Looper.myLooper() != Looper.getMainLooper(), 
				error);
        
		int maxId = 0;
        Cursor cursor = query(WorkoutProvider.WorkoutActionEffort.CONTENT_URI, 
        		new String[] { "MAX(SetId) AS max_id" }, 
        		null, 
        		null, 
        		null);
        if (cursor.moveToFirst()) {
        	maxId = cursor.getInt(0);
        }
        cursor.close();
        
        return ++maxId;
	}
	
	/**
	 * Resolves the local unit row id for an input. A time input takes the unit whose
	 * `ConversionFactor` is 1. An options input returns its value cast to int. A named unit
	 * matches `UnitName`. Otherwise the first unit row for the input is used. Returns 0 when no
	 * row matches.
	 */
	private static int getUnitId(long exerciseId, long inputId, 
			String type, float option, String unit) {
		StringBuilder clause = new StringBuilder("ExerciseId=? AND inputId=?");
		String[] clauseArgs = { Long.toString(exerciseId), Long.toString(inputId) };
		if ("time".equals(type)) {
			clause.append(" AND ConversionFactor=?");
			// The argument array is rebuilt because its length must match the three placeholders.
			clauseArgs = new String[] { clauseArgs[0], clauseArgs[1], "1" };
		} else if ("options".equals(type)) {
			// For options the value itself is the unit id.
			return (int) option;
		} else if (!StringHelper.isNullOrEmpty(unit)) {
			clause.append(" AND UnitName=?");
			clauseArgs = new String[] { clauseArgs[0], clauseArgs[1], unit };
		}
		Cursor cursor = query(ExerciseProvider.ExerciseUnits.CONTENT_URI, 
				new String[] { "_id" }, 
				clause.toString(), 
				clauseArgs, 
				null);
		int unitId = 0;
		if (cursor.moveToFirst()) {
			unitId = cursor.getInt(0);
		}
		cursor.close();
		return unitId;
	}
	
	/**
	 * Picks the unit an input starts with. For options the call passes option 0, so the result is
	 * 0. For time it is the factor-1 unit. Otherwise it is the unit named for the user's imperial
	 * or metric preference.
	 */
	private static int getDefaultUnitId(long exerciseId, long inputId,
			String type, String imperialUnit, String metricUnit) {
		int unitId;
		StringBuilder clause;
		ArrayList<String> clauseArgs;
		if ("time".equals(type) || "options".equals(type)) {
			unitId = getUnitId(exerciseId, inputId, type, 0, null);
		} else {
			clause = new StringBuilder("ExerciseId=? AND inputId=?");
			clauseArgs = 
					new ArrayList<String>(Arrays.asList(new String[] { Long.toString(exerciseId), Long.toString(inputId) }));
			// If either unit name is null, no `UnitName` filter is added and the first unit row
			// for the input wins.
			if (imperialUnit != null && metricUnit != null) {
				if (ApiHelper.getUserIsImperial()) {
					clause.append(" AND UnitName=?");
					clauseArgs.add(imperialUnit);
				} else {
					clause.append(" AND UnitName=?");
					clauseArgs.add(metricUnit);
				}
			}
			Cursor cursor = query(ExerciseProvider.ExerciseUnits.CONTENT_URI, 
					new String[] { "_id", "UnitName" }, 
					clause.toString(), 
					clauseArgs.toArray(new String[0]), 
					null);
			unitId = 0;
			if (cursor.moveToFirst()) {
				unitId = cursor.getInt(0);
			}
			cursor.close();
		}
		return unitId;
	}
	
	/**
	 * For each id, builds the awards, the root group, the root's exercises, then the non-root
	 * groups, then the workout row's fields. The root group and routine sponsorship are looked up
	 * using the workout id itself.
	 */
	public static ArrayList<FullWorkout> getJsonWorkouts(Long... ids) {
		Preconditions.checkArgument(ids != null && Looper.myLooper() != Looper.getMainLooper(), 
				error);
		ArrayList<FullWorkout> workouts = new ArrayList<FullWorkout>();
		String id;
		Awards awards;
		FullWorkout.WorkoutGroup rootGroup;
		FullWorkout workout;
		Cursor cursor;
		for (long longId : ids) {
			id = Long.toString(longId);
			awards = new Awards(getAchievementList(id));
			rootGroup = getRootGroup(id);
			// The root's own exercises are added before the child groups, so they come first among
			// its children.
			rootGroup.addChildren(getExercises(id, rootGroup.getId()));
			rootGroup.addChildren(getChildGroups(id));
			cursor = query(WorkoutProvider.Workout.CONTENT_URI,
					new String[] { "Points", "Submitted", "WorkoutDate", "Name" },
					"_id=?",
					new String[] { id },
					null);
			int points = 0;
			int submitted = 0;
			String workoutTimestamp = null;
			String name = null;
			// If no workout row exists, points and submitted stay 0 and the date and name stay
			// null.
			if (cursor.moveToFirst()) {
				points = cursor.getInt(cursor.getColumnIndex("Points"));
				submitted = cursor.getInt(cursor.getColumnIndex("Submitted"));
				workoutTimestamp = cursor.getString(cursor.getColumnIndex("WorkoutDate"));
				name = cursor.getString(cursor.getColumnIndex("Name"));
			}
			cursor.close();
			workout = new FullWorkout(longId, 
					name,
					awards,
					rootGroup,
					points,
					submitted,
					workoutTimestamp,
					getLastUpdated(id),
					getWorkoutSponsorships(longId),
					getRoutineSponsorship(longId));
			workouts.add(workout);
		}
		return workouts;
	}
	
	/**
	 * Takes the first row of the workout's action `LastUpdated` values sorted descending and
	 * converts it to server form. Returns null when the workout has no actions.
	 */
	private static String getLastUpdated(String workoutId) {
		String lastUpdated = null;
		String serverUpdate;
		Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI, 
				new String[] { "LastUpdated" }, 
				"WorkoutId=?", 
				new String[] { workoutId }, 
				"LastUpdated DESC");
		if (cursor.moveToFirst()) {
			serverUpdate = cursor.getString(0);
			lastUpdated = TimeHelper.convertLastUpdateToServerTime(serverUpdate);
		}
		cursor.close();
		return lastUpdated;
	}
	
	/**
	 * A null projection returns every column of the linked view. The rows must carry `_id`,
	 * `title`, `description`, `ImageURL` and `type`, and are ordered by `AchievementId`
	 * descending.
	 */
	private static ArrayList<Achievements> getAchievementList(String id) {
		ArrayList<Achievements> achievementList = new ArrayList<Achievements>();
		int achievementId;
		String title;
		String description;
		String imageUrl;
		String type;
		Achievements achievement;
		Cursor cursor = query(AwardProvider.AchievementWorkout.CONTENT_URI_LINKED_ACHIEVEMENT, 
				null, 
				"WorkoutId=?", 
				new String[] { id }, 
				"AchievementId DESC");
		while(cursor.moveToNext()) {
			achievementId = cursor.getInt(cursor.getColumnIndex("_id"));
			title = cursor.getString(cursor.getColumnIndex("title"));
			description = cursor.getString(cursor.getColumnIndex("description"));
			imageUrl = cursor.getString(cursor.getColumnIndex("ImageURL"));
			type = cursor.getString(cursor.getColumnIndex("type"));
			achievement = new Achievements(achievementId,
					title,
					description,
					imageUrl,
					type);
			achievementList.add(achievement);
		}
		cursor.close();
		return achievementList;
	}
	
	/**
	 * Returns null, not an empty list, when no link rows exist. Each link row costs one more query
	 * through `getSponsorshipById`, which adds null to the list if that sponsorship row is absent.
	 */
	private static ArrayList<FullWorkout.Sponsorship> getWorkoutSponsorships(long workoutId) {
		ArrayList<FullWorkout.Sponsorship> sponsorships = null;
		long sponsorshipId;
		Cursor cursor = query(WorkoutProvider.WorkoutSponsorship.CONTENT_URI,
				new String[] { "SponsorshipId", "WorkoutId" },
				"WorkoutId=?",
				new String[] { Long.toString(workoutId) },
				null);
		if (cursor.moveToFirst()) {
			sponsorships = new ArrayList<FullWorkout.Sponsorship>(cursor.getCount());
			do {
				sponsorshipId = cursor.getLong(cursor.getColumnIndex("SponsorshipId"));
				sponsorships.add(getSponsorshipById(sponsorshipId));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return sponsorships;
	}
	
	/**
	 * Returns the first routine sponsorship whose `RoutineId` equals the given id, or null.
	 */
	private static FullWorkout.Sponsorship getRoutineSponsorship(long routineId) {
		FullWorkout.Sponsorship sponsorship = null;
		Cursor cursor = query(WorkoutProvider.RoutineSponsorship.CONTENT_URI,
				new String[] { "SponsorshipId", "RoutineId", "Title",
					"Description", "CreatorId", "CreatorName",
					"AssociatedGroupId", "AssociatedGroupName", 
					"AssociatedGroupUserIsMember" },
					"RoutineId=?",
				new String[] { Long.toString(routineId) },
				null);
		if (cursor.moveToFirst()) {
			sponsorship = new FullWorkout.Sponsorship(cursor);
		}
		cursor.close();
		return sponsorship;
	}
	
	/**
	 * Same projection as `getRoutineSponsorship`, but matched on `SponsorshipId`; null when not
	 * found.
	 */
	private static FullWorkout.Sponsorship getSponsorshipById(long sponsorshipId) {
		FullWorkout.Sponsorship sponsorship = null;
		Cursor cursor = query(WorkoutProvider.RoutineSponsorship.CONTENT_URI,
				new String[] { "SponsorshipId", "RoutineId", "Title",
					"Description", "CreatorId", "CreatorName",
					"AssociatedGroupId", "AssociatedGroupName", 
					"AssociatedGroupUserIsMember" },
					"SponsorshipId=?",
				new String[] { Long.toString(sponsorshipId) },
				null);
		if (cursor.moveToFirst()) {
			sponsorship = new FullWorkout.Sponsorship(cursor);
		}
		cursor.close();
		return sponsorship;
	}
	
	/**
	 * Counts every row of the workout-sponsorship link table; the cursor is loaded only to read
	 * its count.
	 */
	public static int getWorkoutSponsorshipCount() {
		Cursor c = query(WorkoutProvider.WorkoutSponsorship.CONTENT_URI, null, null, null, null);
		
		int count = c.getCount();
		c.close();
		return count;
	}
	
	/**
	 * Counts every routine sponsorship row.
	 */
	public static int getRoutineSponsorshipCount() {
		Cursor c = query(WorkoutProvider.RoutineSponsorship.CONTENT_URI, null, null, null, null);
		
		int count = c.getCount();
		c.close();
		return count;
	}
	
	private static FullWorkout.WorkoutGroup getRootGroup(String id) {
		FullWorkout.WorkoutGroup workoutGroup;
		long groupId;
		String groupName;
		String groupType = "group";
		// The root group has the workout's id, and is found even when it holds no action.
		Cursor cursor = query(WorkoutProvider.WorkoutGroup.CONTENT_URI, 
				new String[] { "_id", "GroupName" },
				"_id=? AND IsRoot=?", 
				new String[] { id, "1" }, 
				null);
		// Without a root row, the no-argument `WorkoutGroup` is returned, and its id is what
		// `getExercises` then queries.
		if (cursor.moveToFirst()) {
			groupId = cursor.getLong(cursor.getColumnIndex("_id"));
			groupName = cursor.getString(cursor.getColumnIndex("GroupName"));
			workoutGroup = new FullWorkout.WorkoutGroup(true, groupId, groupName, groupType);
		} else { workoutGroup = new FullWorkout.WorkoutGroup(); }
		cursor.close();
		return workoutGroup;
	}
	
	/**
	 * The query yields one row per matching action, so a group id can repeat. The set keeps only
	 * its first occurrence, and the `GroupName ASC` sort fixes the order of the groups.
	 */
	private static ArrayList<FullWorkout.WorkoutGroupBase> getChildGroups(String id) {
		ArrayList<FullWorkout.WorkoutGroupBase> groupList = new ArrayList<FullWorkout.WorkoutGroupBase>();
		FullWorkout.WorkoutGroup workoutGroup;
		long groupId;
		String groupName;
		String groupType = "group";
		Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI_Effort_ACTION_LINKED, 
				new String[] { "GroupId", "GroupName" },
				"WorkoutId=? AND IsRoot=?", 
				new String[] { id, "0" }, 
				"GroupName ASC");
		Set<Long> groupIds = new HashSet<Long>();
		while (cursor.moveToNext()) {
			groupId = cursor.getLong(cursor.getColumnIndex("GroupId"));
			if (!groupIds.contains(groupId)) {
				groupIds.add(groupId);
				groupName = cursor.getString(cursor.getColumnIndex("GroupName"));
				workoutGroup = new FullWorkout.WorkoutGroup(false, groupId, groupName, groupType);
				workoutGroup.addChildren(getExercises(id, groupId));
				groupList.add(workoutGroup);
			}
		}
		cursor.close();
		return groupList;
	}
	
	/**
	 * Loads the actions of one group in `GroupIndex` order. The selection is on `GroupId` alone,
	 * and each action's `_id` becomes the holder id used to load its sets.
	 */
	private static ArrayList<FullWorkout.WorkoutGroupBase> getExercises(String id, long groupId) {
		ArrayList<FullWorkout.WorkoutGroupBase> eHolderList = new ArrayList<FullWorkout.WorkoutGroupBase>();
		FullWorkout.WorkoutExerciseHolder eHolder;
		FullWorkout.WorkoutExercise exercise;
		long eHolderId;
		long exerciseId;
		String exerciseName;
		String notes;
		Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI_ACTION_NAME, 
				WorkoutProvider.WorkoutAction.PROJECTION_WORKOUT_TO_JSON, 
				"GroupId=?", 
				new String[] { Long.toString(groupId) }, 
				"GroupIndex ASC");
		while (cursor.moveToNext()) {
			eHolderId = cursor.getLong(cursor.getColumnIndex("_id"));
			exerciseId = cursor.getLong(cursor.getColumnIndex("ActionId"));
			exerciseName = cursor.getString(cursor.getColumnIndex("ExerciseName"));
			notes = cursor.getString(cursor.getColumnIndex("Notes"));
			exercise = new FullWorkout.WorkoutExercise(exerciseId, exerciseName, notes, getExerciseSets(eHolderId));
			exercise.setUrls(cursor.getString(cursor.getColumnIndex("ImageFullUrl")), 
					cursor.getString(cursor.getColumnIndex("ImageMediumUrl")), 
					cursor.getString(cursor.getColumnIndex("ImageThumbUrl")), 
					cursor.getString(cursor.getColumnIndex("YoutubeEmbed")));
			eHolder = new FullWorkout.WorkoutExerciseHolder(eHolderId, exercise);
			eHolderList.add(eHolder);
		}
		cursor.close();
		return eHolderList;
	}
	
	/**
	 * Effort rows are stored one per input, so a set id appears once per input. `containsSet`
	 * keeps the first row's description, record flag and points.
	 */
	private static ArrayList<FullWorkout.WorkoutSet> getExerciseSets (long eHolderId) {
		ArrayList<FullWorkout.WorkoutSet> setList = new ArrayList<FullWorkout.WorkoutSet>();
		FullWorkout.WorkoutSet set;
		long id;
		String description;
		boolean isPersonalRecord;
		int points;
		Cursor cursor = query(WorkoutProvider.WorkoutActionEffort.CONTENT_URI,
				WorkoutProvider.WorkoutActionEffort.PROJECTION_SET_INFO, 
				"WorkoutActionId=?", 
				new String[] { Long.toString(eHolderId) }, 
				null);
		while (cursor.moveToNext()) {
			id = cursor.getLong(cursor.getColumnIndex("SetId"));
			if (!containsSet(setList, id)) {
				description = cursor.getString(cursor.getColumnIndex("Description"));
				isPersonalRecord = cursor.getInt(cursor.getColumnIndex("IsPersonalRecord")) == 1;
				points = cursor.getInt(cursor.getColumnIndex("Points"));
				set = new FullWorkout.WorkoutSet(id, description, isPersonalRecord, points, getInputs(id, eHolderId));
				setList.add(set);
			}
		}
		cursor.close();
		return setList;
	}
	
	/**
	 * Builds one entry per input row of the set. For options inputs the unit text becomes
	 * "options" and the value is replaced by the row's `_id`.
	 */
	private static ArrayList<FullWorkout.WorkoutSetInput> getInputs(long setId, long eHolderId) {
		ArrayList<FullWorkout.WorkoutSetInput> inputs = new ArrayList<FullWorkout.WorkoutSetInput>();
		long id;
		int unitId;
		float value;
		int ord;
		String type;
		String unit;
		FullWorkout.WorkoutSetInput input;
		Cursor cursor = query(WorkoutProvider.WorkoutActionEffort.CONTENT_URI_INPUT_INFO,
				WorkoutProvider.WorkoutActionEffort.PROJECTION_INPUT_INFO,
				"SetId=? AND WorkoutActionId=?",
				new String[] { Long.toString(setId), Long.toString(eHolderId) },
				null);
		while (cursor.moveToNext()) {
			id = cursor.getLong(cursor.getColumnIndex("InputId"));
			unitId = cursor.getInt(cursor.getColumnIndex("_id"));
			value = cursor.getFloat(cursor.getColumnIndex("Value"));
			ord = cursor.getInt(cursor.getColumnIndex("InputOrdinal"));
			type = cursor.getString(cursor.getColumnIndex("Type"));
			if ("options".equals(type)) {
				unit = "options";
				value = unitId;
			} else {
				unit = cursor.getString(cursor.getColumnIndex("UnitName"));
			}
			String option = null;
			if (!cursor.isNull(cursor.getColumnIndex("OptionId"))) {
				int optionId = cursor.getInt(cursor.getColumnIndex("OptionId"));
				// `OptionId` 1 reads as "assisted" and any other non-null id as "weighted".
				// `copyInput` maps "weighted" back to 0 and anything else to 1, so 0 and 1
				// round-trip unchanged.
				if (optionId == 1) {
					option = "assisted";
				} else {
					option = "weighted";
				}
			}
			input = new FullWorkout.WorkoutSetInput(id, type, unit, option, unitId, value, ord);
			inputs.add(input);
		}
		cursor.close();
		return inputs;
	}
	
	/**
	 * Linear scan by id; sets per action are few, so the quadratic cost in `getExerciseSets` stays
	 * small.
	 */
	private static boolean containsSet(ArrayList<FullWorkout.WorkoutSet> setList, long id) {
		for (FullWorkout.WorkoutSet set : setList) {
			if (set.getId() == id) {
				return true;
			}
		}
		return false;
	}
	
	public static ArrayList<ContentProviderOperation> insertWorkoutToDatabase (FullWorkout workout) {
		// Keeps the submitted state the workout already carries.
		return insertWorkoutsToDatabase(workout, workout.getSubmitted());
	}
	
	public static ArrayList<ContentProviderOperation> insertWorkoutsToDatabase(FullWorkout workout, int submitted) {
		ArrayList<FullWorkout> workouts = new ArrayList<FullWorkout>();
		workouts.add(workout);
		return insertWorkoutsToDatabase(workouts, submitted);
	}
	
	/**
	 * For each workout, the operations are emitted in this order: the workout row, its
	 * sponsorship, then the effort, group and action rows. This method has no thread check of its
	 * own, yet `copyExercises` runs provider queries.
	 */
	public static ArrayList<ContentProviderOperation> insertWorkoutsToDatabase(ArrayList<FullWorkout> input, int submitted) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentValues> actionList; 
		ArrayList<ContentValues> groupList; 
		ArrayList<Long> groupIds; 
		ArrayList<ContentValues> effortList;
		ArrayList<FullWorkout.WorkoutGroup> workoutGroups;
		
		for (FullWorkout workout : input) {
			copyWorkouts(workout, ops, submitted);
			// The list is copied so that appending the root does not change the workout's own
			// group list; the root is handled last.
			workoutGroups = new ArrayList<FullWorkout.WorkoutGroup>(workout.getGroupRoot().getGroups());
			workoutGroups.add(workout.getGroupRoot());	
			actionList = new ArrayList<ContentValues>();
			groupList = new ArrayList<ContentValues>();
			groupIds = new ArrayList<Long>();
			effortList = new ArrayList<ContentValues>();
			
			for (FullWorkout.WorkoutGroup group : workoutGroups) {
				int groupIndex = 0;
				// `copyGroups` runs once per exercise but adds a group only once. An empty root
				// still gets a row; empty non-root groups get none.
				if (group.getExercises() != null && group.getExercises().size() > 0) {
					for(FullWorkout.WorkoutExerciseHolder eHolder : group.getExercises()) {
						copyGroups(groupList, groupIds, group);
						// Indices restart at 0 in every group and rise by one per exercise: 0, 1,
						// 2.
						copyActions(eHolder, actionList, group, workout, groupIndex++);
						copyExercises(eHolder, effortList);
					}
				} else if (group.isRoot()) {
						copyGroups(groupList, groupIds, group);
				}
			}
			
			addSponsorshipInsert(workout.getSponsorship(), ops);
			
			for (ContentValues effort : effortList) {
				ops.add(ContentProviderOperation.newInsert(WorkoutProvider.WorkoutActionEffort.CONTENT_URI).withValues(effort).build());
			}
			for (ContentValues group : groupList) {
				ops.add(ContentProviderOperation.newInsert(WorkoutProvider.WorkoutGroup.CONTENT_URI).withValues(group).build());
			}
			for (ContentValues action : actionList) {
				ops.add(ContentProviderOperation.newInsert(WorkoutProvider.WorkoutAction.CONTENT_URI).withValues(action).build());
			}	
		}

		return ops;
	}

	/**
	 * Nothing is added for a null sponsorship. Creator and associated-group columns are written
	 * only when those objects exist.
	 */
	private static void addSponsorshipInsert(FullWorkout.Sponsorship sponsorship,
			ArrayList<ContentProviderOperation> ops) {
		if (sponsorship != null) {
			ContentValues vals = new ContentValues();
			vals.put("RoutineId", sponsorship.getRoutineId());
			vals.put("SponsorshipId", sponsorship.getId());
			vals.put("Title", sponsorship.getTitle());
			vals.put("Description", sponsorship.getDescription());
			if (sponsorship.getCreator() != null) {
				vals.put("CreatorId", sponsorship.getCreator().getId());
				vals.put("CreatorName", sponsorship.getCreator().getName());
			}
			FullWorkout.RoutineAssociatedGroup associatedGroup = sponsorship.getAssociatedGroup();
			if (associatedGroup != null) {
				vals.put("AssociatedGroupId", associatedGroup.getId());
				vals.put("AssociatedGroupName", associatedGroup.getName());
				vals.put("AssociatedGroupUserIsMember", associatedGroup.isUserMember());
			}
			ops.add(ContentProviderOperation.newInsert(WorkoutProvider.RoutineSponsorship.CONTENT_URI)
					.withValues(vals)
					.build());
		}
	}
	
	/**
	 * The workout's name comes from its root group. `Type` falls back to WORKOUT when unset, and
	 * `Sponsored` is stored as 1 or 0.
	 */
	private static void copyWorkouts(FullWorkout workout, ArrayList<ContentProviderOperation> ops, int submitted) {
		ContentValues workoutValues = new ContentValues();
		workoutValues.put("_id", workout.getId());
		workoutValues.put("Name", workout.getGroupRoot().getName());
		workoutValues.put("Points", workout.getPoints());
		workoutValues.put("WorkoutDate", workout.getWorkoutTimestamp());
		workoutValues.put("Submitted", submitted);
		workoutValues.put("Sponsored", workout.isSponsored()? 1 : 0);
		workoutValues.put("Type", workout.getType() != null ? workout.getType().toString() : FullWorkout.WorkoutType.WORKOUT.toString());
		ops.add(ContentProviderOperation.newInsert(WorkoutProvider.Workout.CONTENT_URI).withValues(workoutValues).build());
	}
	
	/**
	 * Every action of a workout gets the same `LastUpdated`, converted from the workout's updated
	 * timestamp.
	 */
	private static void copyActions(FullWorkout.WorkoutExerciseHolder eHolder,
			ArrayList<ContentValues> actionList, FullWorkout.WorkoutGroup group, FullWorkout apiResponse, int groupIndex) {
		FullWorkout.WorkoutExercise exercise = eHolder.getExercise();
		ContentValues actionValues = new ContentValues();
		actionValues.put("_id", eHolder.getId());
		actionValues.put("ActionId", exercise.getExerciseId());
		actionValues.put("GroupId", group.getId());
		actionValues.put("LastUpdated", TimeHelper.convertServerTimeTOLastUpdate(apiResponse.getUpdatedTimestamp()));
		actionValues.put("WorkoutId", apiResponse.getId());
		actionValues.put("Notes", exercise.getNotes());
		actionValues.put("GroupIndex", groupIndex);
		actionList.add(actionValues);
	}
	
	/**
	 * Adds a group row only if its id is not yet in `groupIds`. The list is searched linearly,
	 * which is fine for the handful of groups in a workout.
	 */
	private static void copyGroups(
			ArrayList<ContentValues> groupList,
			ArrayList<Long> groupIds, FullWorkout.WorkoutGroup group) {
		if (!groupIds.contains(group.getId())) {
			ContentValues groupValues = new ContentValues();
			groupValues.put("_id", group.getId());
			groupValues.put("GroupName", group.getName());
			groupValues.put("IsRoot", group.isRoot());
			groupList.add(groupValues);
			groupIds.add(group.getId());
		}
	}
	
	/**
	 * For a set with inputs, each input is remapped to its local id, copied, then the exercise's
	 * missing inputs of the same visibility are filled in. A set with no inputs gets the visible
	 * default inputs.
	 */
	private static void copyExercises(FullWorkout.WorkoutExerciseHolder eHolder,
			ArrayList<ContentValues> effortList) {
		ArrayList<Long> apiIds;
		ArrayList<Long> databaseIds;
		boolean advanced = false;
		long exerciseId = eHolder.getExercise().getExerciseId();
		for (FullWorkout.WorkoutSet set : eHolder.getExercise().getSets()) {
			apiIds = new ArrayList<Long>();
			if (set.getInputs() != null && set.getInputs().size() > 0) {
				for (FullWorkout.WorkoutSetInput input : set.getInputs()) {
					// Only the last input's hidden flag survives the loop, so it alone decides
					// which inputs `getInputIdsForExercise` lists.
					advanced = adjustInputId(exerciseId, input);
					apiIds.add(input.getId());
					copyInput(eHolder, set, input, effortList);
				}
				// Add the inputs the exercise has but the set lacks.
				databaseIds = getInputIdsForExercise(exerciseId, advanced);
				// For example, exercise inputs [3, 4, 5] minus API inputs [3, 5] leaves [4] to be
				// created.
				databaseIds.removeAll(apiIds);
				if (databaseIds.size() > 0) {
					effortList.addAll(addMissingInputs(eHolder, set.getId(), exerciseId, databaseIds));
				}
			} else {
				// The set's own id is kept; an id of 0 makes `initExerciseInputs` allocate a new
				// set.
				effortList.addAll(initExerciseInputs(eHolder.getId(), exerciseId, false, set.getId()));
			}
		}
	}
	
	/**
	 * Matches the input to the exercise's local input with the same ordinal and overwrites the
	 * input's id in place. The id is left unchanged when nothing matches. Returns that input's
	 * `HiddenByDefault` flag, or false.
	 */
	private static boolean adjustInputId(long exerciseId, FullWorkout.WorkoutSetInput input) {
		boolean advanced = false;
		Cursor cursorAdjust = 
				query(ExerciseProvider.ExerciseInputs.CONTENT_URI, 
						new String[] { "inputId", "HiddenByDefault" }, 
						"ExerciseId=? AND InputOrdinal=?", 
						new String[] { Long.toString(exerciseId), Integer.toString(input.getInputOrdinal()) }, 
						null);
		if (cursorAdjust.moveToFirst()) {
			input.setInputId(cursorAdjust.getLong(cursorAdjust.getColumnIndex("inputId")));
			advanced = cursorAdjust.getInt(cursorAdjust.getColumnIndex("HiddenByDefault"))
					== 1;
		}
		cursorAdjust.close();
		return advanced;
	}

	/**
	 * Builds an IN clause with one placeholder per id, placed after the exercise id. For example,
	 * ids [4, 7] give "ExerciseId=? AND inputId IN(?,?)" with arguments [exerciseId, "4", "7"].
	 * Callers pass a non-empty list.
	 */
	private static ArrayList<ContentValues> addMissingInputs(FullWorkout.WorkoutExerciseHolder eHolder, 
			long setId, 
			long exerciseId, 
			ArrayList<Long> ids) {
		StringBuilder in = new StringBuilder(" IN(");
		int length = ids.size() + 1;
		String[] inID = new String[length];
		inID[0] = Long.toString(exerciseId);
		for (int i = 1; i < length; i++) {
			inID[i] = Long.toString(ids.get(i-1));
			// A comma goes before every placeholder except the first.
			if (in.length() > " IN(".length()) {
				in.append(",");
			}
			in.append("?");
		}
		in.append(")");
		String grammar = "ExerciseId=? AND inputId" + in.toString();
		Cursor cursor = query(ExerciseProvider.ExerciseInputs.CONTENT_URI, 
				new String[] {
							"inputId",
							"InputMin",
							"Type",
							"ImperialUnit",
							"MetricUnit" }, 
				grammar, 
				inID, 
				null);
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		while (cursor.moveToNext()) {
			values.add(initInput(cursor, exerciseId, eHolder.getId(), setId));
		}
		cursor.close();
		return values;
	}
	
	/**
	 * Lists the exercise's input ids that are either all hidden or all visible by default.
	 */
	private static ArrayList<Long> getInputIdsForExercise(long exerciseId,
			boolean advanced) {
		String grammar = "ExerciseId=? AND HiddenByDefault=?";
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor cursor = query(ExerciseProvider.ExerciseInputs.CONTENT_URI, 
				new String[] { "inputId" }, 
				grammar, 
				new String[] { Long.toString(exerciseId), advanced? "1" : "0" }, 
				null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
		}
		cursor.close();
		return ids;
	}

	/**
	 * Writes one effort row per input. The set's description, points and record flag are repeated
	 * on every input row of the set, which is why `getExerciseSets` can read them from any one
	 * row.
	 */
	private static void copyInput(FullWorkout.WorkoutExerciseHolder eHolder,
			FullWorkout.WorkoutSet set, FullWorkout.WorkoutSetInput input,
			ArrayList<ContentValues> effortList) {
		ContentValues effortValues = new ContentValues();
		long exerciseId = eHolder.getExercise().getExerciseId();
		effortValues.put("InputId", input.getId());
		effortValues.put("Description", set.getDescription());
		effortValues.put("SetId", set.getId());
		// For options inputs the value is passed as the option, so `getUnitId` returns it as the
		// unit id.
		effortValues.put("UnitId", getUnitId(exerciseId, input.getId(), input.getType(), input.getValue(), input.getUnit()));
		effortValues.put("WorkoutActionId", eHolder.getId());
		effortValues.put("Value", input.getValue());
		effortValues.put("Points", set.getPoints());
		effortValues.put("IsPersonalRecord", set.isPersonalRecord());
		if (input.isWeightAssist()) {
			// "weighted" is stored as 0 and anything else as 1; `getOption` must be non-null
			// whenever `isWeightAssist` is true.
			effortValues.put("OptionId", input.getOption().equals("weighted")? 0 : 1);
		}
		effortList.add(effortValues);
	}
	
	/**
	 * Copies a routine into the existing workout `id`. Non-root groups get new letters and ids,
	 * and every action gets a new id above the table maximum. Actions continue after each group's
	 * highest `GroupIndex`, and all sets are renumbered. The root group keeps its id and gets no
	 * group row.
	 */
	public static ArrayList<ContentProviderOperation> addRoutineToWorkout(FullWorkout workout, long id) {
		Preconditions.checkArgument(Looper.myLooper() != Looper.getMainLooper(), 
				error);
		workout.setId(id);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ArrayList<FullWorkout.WorkoutGroup> workoutGroups = new ArrayList<FullWorkout.WorkoutGroup>(workout.getGroupRoot().getGroups());
		workoutGroups.add(workout.getGroupRoot());
		ArrayList<ContentValues> actionList = new ArrayList<ContentValues>();
		ArrayList<ContentValues> groupList = new ArrayList<ContentValues>();
		ArrayList<Long> groupIds = new ArrayList<Long>();
		ArrayList<ContentValues> effortList = new ArrayList<ContentValues>();
		Set<Long> actionIdSet = new HashSet<Long>();
		Set<Long> groupIdSet = new HashSet<Long>();
		for (FullWorkout.WorkoutGroup group : workoutGroups) {
			// Starts one past the group's highest `GroupIndex`, e.g. a maximum of 3 gives 4; a
			// group without actions starts at 1.
			int groupIndex = getFirstAvailableIndex(group.getId());
			if (group.getExercises() != null && group.getExercises().size() > 0) {
				if (!group.isRoot()) {
					// The name is fixed before the id changes, and the group row is built only
					// after both.
					adjustGroupName(workout, group, workoutGroups);
					adjustGroupId(group, groupIdSet);
					copyGroups(groupList, groupIds, group);
				}
				for (FullWorkout.WorkoutExerciseHolder eHolder : group.getExercises()) {
					adjustActionId(eHolder, actionIdSet);
					copyActions(eHolder, actionList, group, workout, groupIndex++);
					copyRoutineExercises(eHolder, effortList);
				}
			}
		}	
		
		// sponsorship
		if (workout.getSponsorship() != null) {
			// Only the link row between workout and sponsorship is inserted here, not the
			// sponsorship details.
			ContentValues vals = new ContentValues(2);
			vals.put("WorkoutId", id);
			vals.put("SponsorshipId", workout.getSponsorship().getId());
			ops.add(ContentProviderOperation.newInsert(WorkoutProvider.WorkoutSponsorship.CONTENT_URI).withValues(vals).build());
		}
		
		// The copied sets get fresh set ids, so they stay apart from the routine's own sets.
		int nextSetId = getNewSetId();
		Map<String, Integer> newSetIds = new HashMap<String, Integer>();
		for (ContentValues effort : effortList) {
			// The key pairs action id and old set id, so equal set ids under different actions
			// still split. For example, with next id 42, rows A1:5, A1:5 and A2:5 become 42, 42
			// and 43.
			String setKey = effort.getAsString("WorkoutActionId") + ":" + effort.getAsString("SetId");
			if (!newSetIds.containsKey(setKey)) {
				newSetIds.put(setKey, nextSetId++);
			}
			effort.put("SetId", newSetIds.get(setKey));
		}
		// Same operation order as `insertWorkoutsToDatabase`: efforts, then groups, then actions.
		for (ContentValues effort : effortList) {
			ops.add(ContentProviderOperation.newInsert(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
					.withValues(effort).build());
		}
		for (ContentValues group : groupList) {
			ops.add(ContentProviderOperation.newInsert(WorkoutProvider.WorkoutGroup.CONTENT_URI).withValues(group)
					.build());
		}
		for (ContentValues action : actionList) {
			ops.add(ContentProviderOperation.newInsert(WorkoutProvider.WorkoutAction.CONTENT_URI).withValues(action)
					.build());
		}
		return ops;
	}
	
	/**
	 * Reads `MAX(GroupIndex)` for the group and returns one more. An empty group returns 1.
	 */
	private static int getFirstAvailableIndex(long groupId) {
		int groupIndex = 0;
		Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI, 
				new String[] { "MAX(GroupIndex) AS max_id" }, 
				"GroupId=?", 
				new String[] { Long.toString(groupId) }, 
				null);
		while (cursor.moveToNext()) {
			groupIndex = cursor.getInt(0);
		}
		cursor.close();
		groupIndex++;
		return groupIndex;
	}
	
	/**
	 * Clears each set's personal-record flag on the routine object itself. If a set has no inputs,
	 * default inputs are added once under a fresh set id and the loop stops, so that exercise's
	 * later sets are skipped.
	 */
	private static void copyRoutineExercises(FullWorkout.WorkoutExerciseHolder eHolder,
			ArrayList<ContentValues> effortList) {
		for (FullWorkout.WorkoutSet set : eHolder.getExercise().getSets()) {
			set.setIsPersonalRecord(false);
			if (set.getInputs() != null && set.getInputs().size() > 0) {
				for (FullWorkout.WorkoutSetInput input : set.getInputs()) {
					copyInput(eHolder, set, input, effortList);
				}
			} else {
				effortList.addAll(initExerciseInputs(eHolder.getId(), eHolder.getExercise().getExerciseId()));
				break;
			}
		}
	}
	
	/**
	 * The table maximum is added to `groupIdSet` every call, and the id is then raised past every
	 * entry in the set. With a maximum of 10, the first group gets 11; the next, before any
	 * insert, gets 12.
	 */
	private static void adjustGroupId(FullWorkout.WorkoutGroup group, Set<Long> groupIdSet) {
		long maxId = 0;
		Cursor cursor = query(WorkoutProvider.WorkoutGroup.CONTENT_URI, 
				new String[] { "MAX(_id) AS max_id" }, 
				null, 
				null, 
				null);
		while (cursor.moveToNext()) {
			maxId = cursor.getLong(0);
			groupIdSet.add(maxId);
		}
		cursor.close();
		while (groupIdSet.contains(maxId)) {
			maxId++;
		}
		group.setId(maxId);
		groupIdSet.add(maxId);
	}
	
	/**
	 * Same scheme as `adjustGroupId` for action ids. `actionIdSet` keeps ids handed out earlier in
	 * this copy from being reused before the inserts run.
	 */
	private static void adjustActionId(FullWorkout.WorkoutExerciseHolder eHolder, Set<Long> actionIdSet) {
		long maxId = 0;
		Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI, 
				new String[] { "MAX(_id) AS max_id" }, 
				null, 
				null, 
				null);
		while (cursor.moveToNext()) {
			maxId = cursor.getLong(0);
			actionIdSet.add(maxId);
		}
		cursor.close();
		while (actionIdSet.contains(maxId)) {
			maxId++;
		}
		eHolder.setId(maxId);
		actionIdSet.add(maxId);
	}
	
	/**
	 * Collects the letters already used by seven-character "Group X" names, both in the workout's
	 * non-root groups and in the routine's other groups. It then advances this group's letter
	 * until it is free. For example, existing A and B turn a routine "Group A" into "Group C".
	 * Other names are left alone.
	 */
	private static void adjustGroupName(FullWorkout workout, FullWorkout.WorkoutGroup group, ArrayList<FullWorkout.WorkoutGroup> workoutGroups) {
		String id = Long.toString(workout.getId());
		Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI_ACTION_GROUP_LINKED, 
				new String[] { "GroupName" }, 
				"WorkoutId=? AND IsRoot=?", 
				new String[] { id, "0" }, 
				"GroupName ASC");
		Set<String> letterSet = new HashSet<String>();
		String name;
		Set<String> nameSet = new HashSet<String>();
		while (cursor.moveToNext()) {
			name = cursor.getString(0);
			nameSet.add(name);
			if (!StringHelper.isNullOrEmpty(name)) {
				if (name.length() == "Group ".length() + 1 &&
						name.startsWith("Group ")) {
					letterSet.add(name.substring(6, 7));
				}
			}
		}
		cursor.close();
		for (FullWorkout.WorkoutGroup nameCheckGroup : workoutGroups) {
			name = nameCheckGroup.getName();
			if (!StringHelper.isNullOrEmpty(name)) {
				if (name.length() == "Group ".length() + 1 &&
						name.startsWith("Group ") &&
						nameCheckGroup != group) {
					letterSet.add(name.substring(6, 7));
				}
			}
		}
		// Move on to the next free letter.
		while (group.getName() != null && group.getName().length() == "Group ".length() + 1
				&& letterSet.contains(group.getName().substring(6, 7))) {
			// Incrementing the char moves to the next letter, e.g. 'B' becomes 'C'.
			char letter = group.getName().charAt(6);
			letter++;
			group.setName("Group " + letter);
		}
	}
	
	public static ArrayList<ContentProviderOperation> insertAwardsToDatabase(FullWorkout workout) {
		ArrayList<FullWorkout> workouts = new ArrayList<FullWorkout>();
		workouts.add(workout);
		return insertAwardsToDatabase(workouts);
	}
	
	/**
	 * For each workout with achievements, starts an `AchievementTask` with the award array. This
	 * runs apart from the returned operations, which hold one workout-achievement link row per
	 * achievement.
	 */
	public static ArrayList<ContentProviderOperation> insertAwardsToDatabase(ArrayList<FullWorkout> input) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ArrayList<Achievements> achievements;
		for (FullWorkout workout : input) {
			achievements = workout.getAwards().getAchievements();
			if (achievements != null && achievements.size() > 0) {
				new AchievementTask()
						.executeOnCustomExecutor(workout.getAwards().getAchievementArray());
				ContentValues values;
				for (Achievements achievement : achievements) {
					values = new ContentValues();
					values.put("WorkoutId", workout.getId());
					values.put("AchievementId", achievement.getId());
					ops.add(ContentProviderOperation.newInsert(AwardProvider.AchievementWorkout.CONTENT_URI)
							.withValues(values).build());
				}
			}
		}
		return ops;
	}
	
	/**
	 * Deletes the workout row and each group referenced by the workout's actions. The group ids
	 * are read from the action rows now, when the operations are built, not when they are applied.
	 */
	public static ArrayList<ContentProviderOperation> deleteWorkoutsFromDatabase(long workoutId) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		ops.add(ContentProviderOperation.newDelete(WorkoutProvider.Workout.CONTENT_URI)
				.withSelection("_id=?", new String[] { Long.toString(workoutId) }).build());
		
		Cursor cursor = query(WorkoutProvider.WorkoutAction.CONTENT_URI, new String[] { "GroupId" }, "WorkoutId=?",
				new String[] { Long.toString(workoutId) }, null);
		HashSet<Long> groupIds = new HashSet<Long>();
		while (cursor.moveToNext()) {
			groupIds.add(cursor.getLong(0));
		}
		for (long groupId : groupIds) {
			ops.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutGroup.CONTENT_URI)
					.withSelection("_id=?", new String[] { Long.toString(groupId) }).build());
		}
		
		cursor.close();
		return ops;
	}
	
	/**
	 * Every read in this class goes through `DatabaseTask.query`.
	 */
	private static Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return DatabaseTask.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	public static ContentOpsWithAuthority deleteAction(long workoutId, long actionId, int submitted) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// A workout whose `Submitted` value is 2 is updated to 3 before the action is deleted;
		// other values are left unchanged.
		if (submitted == 2) {
			ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.Workout.CONTENT_URI).withSelection("_id=?", new String[] { Long.toString(workoutId) })
					.withValue("Submitted", 3).build());
		}
		
		ops.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutAction.CONTENT_URI)
				.withSelection("_id=?", new String[] { Long.toString(actionId) }).build());
		
		// The operations are paired with the workout provider's authority so the caller can apply
		// them to that provider.
		return new ContentOpsWithAuthority("com.melnerio.provider.WorkoutProvider", ops);
	}

	/**
	 * Returns an empty label when the stored weight is "BW". Otherwise it prefixes the unit with
	 * "-" when `weightedOption` is true and "+" when false, e.g. "kg" becomes "-kg".
	 */
	public static String getUnitLabelForWeightAssist(String dbWeight, String unit, boolean weightedOption) {
		StringBuilder label = new StringBuilder();
		if (dbWeight.equals("BW")) {
			return label.toString();
		} else {
			label.append(weightedOption ? "-" : "+").append(unit);
		}
		return label.toString();
	}
	
}
