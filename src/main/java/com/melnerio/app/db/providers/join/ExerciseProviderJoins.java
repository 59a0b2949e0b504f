/*
 * Holds SQL table expressions that join exercise tables on ExerciseId, each built by string
 * concatenation when the class loads and meant to stand where a query names its table.
 */
package com.melnerio.app.db.providers.join;

public final class ExerciseProviderJoins {
    /**
     * The left joins keep exercises that have no alias or media row, while the inner join on
     * WorkoutAction.ActionId drops any exercise never used in a workout action; several alias or
     * media rows for one exercise multiply its result rows.
     */
    public static final String EXERCISE_RECENT
            = "ExerciseExercises"
            + " LEFT  JOIN " + "ExerciseAliases"
            + " ON " + "ExerciseExercises"
            + "." + "ExerciseId"
            + " = " + "ExerciseAliases"
            + "." + "ExerciseId"
            + " LEFT JOIN " + "ExerciseMedia"
            + " ON " + "ExerciseExercises"
            + "." + "ExerciseId"
            + " = " + "ExerciseMedia"
            + "." + "ExerciseId"
            + " INNER JOIN " + "WorkoutAction"
            + " ON " + "ExerciseExercises"
            + "." + "ExerciseId"
            + " = " + "WorkoutAction"
            + "." + "ActionId";


    public static final String EXERCISE_JOIN_MEDIA
            = "ExerciseExercises"
            + " LEFT JOIN " + "ExerciseMedia"
            + " ON " + "ExerciseExercises"
            + "." + "ExerciseId"
            + " = " + "ExerciseMedia"
            + "." + "ExerciseId";

    public static final String EXERCISE_MEDIA_WITH_MEDIA
        = "ExerciseInstructions"
        + " LEFT JOIN " + "ExerciseMedia"
        + " ON " + "ExerciseInstructions"
        + "." + "ExerciseId"
        + " = " + "ExerciseMedia"
        + "." + "ExerciseId";

    private ExerciseProviderJoins() {
    }
}
