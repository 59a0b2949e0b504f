/*
 * Holder whose fields mirror WorkoutActionEffort's _id, SetId, SetNumber, Effort, UnitId and Value
 * columns.
 */
package com.melnerio.app.db;

public class DbWorkoutEffort {
    public long id;
    public long setId;
    public int setNumber;
    public int effort;
    public int unitId;
    public double value;
}
