/*
 * Defines SQL table expressions that link workouts, their actions, groups and effort rows, and the
 * exercise catalogue, each meant to stand where a query names its table. The choice of INNER or
 * LEFT join decides which rows survive: an inner join drops a row whose partner is missing, while
 * a left join keeps it with null columns. The private constructor stops the class from being
 * instantiated, so the strings are only read through the class.
 */
package com.melnerio.app.db.providers.join;

public final class WorkoutProviderJoins {

    /**
     * Every join here is inner, so a workout shows up only for actions that have both a matching
     * WorkoutGroup row and at least one WorkoutActionEffort row; an action with three effort rows
     * yields three rows.
     */
    public static String WORKOUT_AND_ACTION_AND_GROUP_AND_EFFORT_JOIN
            = "Workout"
            + " INNER JOIN " + "WorkoutAction"
            + " ON " + "Workout"
            + "." + "_id"
            + " = " + "WorkoutAction"
            + "." + "WorkoutId"
            + " INNER JOIN " + "WorkoutGroup"
            + " ON " + "WorkoutAction"
            + "." + "GroupId"
            + " = " + "WorkoutGroup"
            + "." + "_id"
            + " INNER JOIN " + "WorkoutActionEffort"
            + " ON " + "WorkoutAction"
            + "." + "_id"
            + " = " + "WorkoutActionEffort"
            + "." + "WorkoutActionId";

    public static String WORKOUT_JOIN_ACTION
            = "Workout"
            + " INNER JOIN " + "WorkoutAction"
            + " ON " + "Workout"
            + "." + "_id"
            + " = " + "WorkoutAction"
            + "." + "WorkoutId";

    /**
     * Plain JOIN is an inner join in SQL, so only sponsorship ids present in both tables produce
     * rows.
     */
    public static String WORKOUT_JOIN_SPONSORSHIP
            = "RoutineSponsorship"
            + " JOIN " + "WorkoutSponsorship"
            + " ON " + "WorkoutSponsorship"
            + "." + "SponsorshipId"
            + " = " + "RoutineSponsorship"
            + "." + "SponsorshipId";

    /**
     * An action whose ActionId matches no exercise is dropped, while missing media leaves the
     * media columns null.
     */
    public static String WORKOUT_EXERCISE_NAME
            = "WorkoutAction"
            + " INNER JOIN " + "ExerciseExercises"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseExercises"
            + "." + "ExerciseId"
            + " LEFT JOIN " + "ExerciseMedia"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseMedia"
            + "." + "ExerciseId";

    /**
     * Effort and media rows are optional here, but the workout, the exercise and the group must
     * all exist, so an action with no effort rows still gives one row with null effort columns.
     */
    public static String WORKOUT_ACTION_EFFORT_EXERCISE_LINKED
            = "WorkoutAction"
            + " INNER JOIN " + "Workout"
            + " ON " + "WorkoutAction"
            + "." + "WorkoutId"
            + " = " + "Workout"
            + "." + "_id"
            + " LEFT JOIN "
            + "WorkoutActionEffort"
            + " ON " + "WorkoutAction"
            + "." + "_id"
            + " = " + "WorkoutActionEffort"
            + "." + "WorkoutActionId"
            + " INNER JOIN " + "ExerciseExercises"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseExercises"
            + "." + "ExerciseId"
            + " INNER JOIN " + "WorkoutGroup"
            + " ON " + "WorkoutAction"
            + "." + "GroupId"
            + " = " + "WorkoutGroup"
            + "." + "_id"
            + " LEFT JOIN " + "ExerciseMedia"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseMedia"
            + "." + "ExerciseId";


    /**
     * The ExerciseInputs match needs both the action's exercise and the effort's input id, so an
     * effort whose input isn't defined for that exercise is dropped; the unit is looked up by the
     * effort's UnitId and may be null.
     */
    public static String WORKOUT_ACTION_EFFORT_INPUT_INFO
            = "WorkoutActionEffort"
            + " INNER JOIN " + "WorkoutAction"
            + " ON " + "WorkoutActionEffort"
            + "." + "WorkoutActionId"
            + " = " + "WorkoutAction"
            + "." + "_id"
            + " INNER JOIN " + "ExerciseInputs"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseInputs"
            + "." + "ExerciseId"
            + " AND " + "WorkoutActionEffort"
            + "." + "InputId"
            + " = " + "ExerciseInputs"
            + "." + "inputId"
            + " LEFT JOIN " + "ExerciseUnits"
            + " ON " + "WorkoutActionEffort"
            + "." + "UnitId"
            + " = " + "ExerciseUnits"
            + "." + "_id";

    /**
     * Uses the same two-column input match as the query above, without the unit lookup.
     */
    public static String WORKOUT_ACTION_EFFORT_INPUT
            = "WorkoutActionEffort"
            + " INNER JOIN " + "WorkoutAction"
            + " ON " + "WorkoutActionEffort"
            + "." + "WorkoutActionId"
            + " = " + "WorkoutAction"
            + "." + "_id"
            + " INNER JOIN " + "ExerciseInputs"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseInputs"
            + "." + "ExerciseId"
            + " AND " + "WorkoutActionEffort"
            + "." + "InputId"
            + " = " + "ExerciseInputs"
            + "." + "inputId";

    public static String WORKOUT_ACTION_GROUP
            = "WorkoutAction"
            + " INNER JOIN " + "WorkoutGroup"
            + " ON " + "WorkoutAction"
            + "." + "GroupId"
            + " = " + "WorkoutGroup"
            + "." + "_id";

    /**
     * All joins are left, so a workout with no actions still appears once, with null action,
     * exercise and media columns.
     */
    public static String WORKOUT_ACTION_NAME_MEDIA
            = "Workout"
            + " LEFT JOIN " + "WorkoutAction"
            + " ON " + "Workout"
            + "." + "_id"
            + " = " + "WorkoutAction"
            + "." + "WorkoutId"
            + " LEFT JOIN " + "ExerciseExercises"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseExercises"
            + "." + "ExerciseId"
            + " LEFT JOIN " + "ExerciseMedia"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseMedia"
            + "." + "ExerciseId";

    /**
     * The option row must agree on three columns, namely the effort's input id, the effort's
     * UnitId as OptionId, and the action's exercise; if any of them differs, the option columns
     * are null and the effort row remains.
     */
    public static final String WORKOUT_INPUT_FRAGMENT
            = "WorkoutActionEffort"
            + " INNER JOIN " + "WorkoutAction"
            + " ON " + "WorkoutActionEffort"
            + "." + "WorkoutActionId"
            + " = " + "WorkoutAction"
            + "." + "_id"
            + " INNER JOIN " + "ExerciseInputs"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseInputs"
            + "." + "ExerciseId"
            + " AND " + "WorkoutActionEffort"
            + "." + "InputId"
            + " = " + "ExerciseInputs"
            + "." + "inputId"
            + " LEFT JOIN " + "ExerciseUnits"
            + " ON " + "WorkoutActionEffort"
            + "." + "UnitId"
            + " = " + "ExerciseUnits"
            + "." + "_id"
            + " LEFT JOIN " + "ExerciseOptions"
            + " ON " + "WorkoutActionEffort"
            + "." + "InputId"
            + " = " + "ExerciseOptions"
            + "." + "inputId"
            + " AND " + "WorkoutActionEffort"
            + "." + "UnitId"
            + " = " + "ExerciseOptions"
            + "." + "OptionId"
            + " AND " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseOptions"
            + "." + "ExerciseId";

    /**
     * Units and options are matched by exercise and input only, not by the effort's chosen unit,
     * so each effort row repeats for every unit and option pair; for example, an input with 2
     * units and 3 options gives 6 rows per effort.
     */
    public static final String WORKOUT_ACTION_ALL_UNITS_OPTIONS
            = "WorkoutActionEffort"
            + " INNER JOIN " + "WorkoutAction"
            + " ON " + "WorkoutActionEffort"
            + "." + "WorkoutActionId"
            + " = " + "WorkoutAction"
            + "." + "_id"
            + " LEFT JOIN " + "ExerciseUnits"
            + " ON " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseUnits"
            + "." + "ExerciseId"
            + " AND " + "WorkoutActionEffort"
            + "." + "InputId"
            + " = " + "ExerciseUnits"
            + "." + "inputId"
            + " LEFT JOIN " + "ExerciseOptions"
            + " ON " + "WorkoutActionEffort"
            + "." + "InputId"
            + " = " + "ExerciseOptions"
            + "." + "inputId"
            + " AND " + "WorkoutAction"
            + "." + "ActionId"
            + " = " + "ExerciseOptions"
            + "." + "ExerciseId";

    private WorkoutProviderJoins() {
    }
}
