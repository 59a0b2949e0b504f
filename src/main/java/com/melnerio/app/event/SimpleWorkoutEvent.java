/*
 * Wraps a list of simple workouts, taken from a WorkoutList response or passed in directly, with a
 * refresh flag that stays false unless a constructor is given it. The accessors cope with a null
 * list: getSize returns 0 and getWorkout returns null.
 */
package com.melnerio.app.event;

import com.melnerio.app.api.response.WorkoutList;

import java.util.ArrayList;

public class SimpleWorkoutEvent {
    private ArrayList<WorkoutList.SimpleWorkout> workoutList;
    private boolean shouldRefresh;

    public SimpleWorkoutEvent(WorkoutList apiResponse) {
        this.workoutList = apiResponse.getWorkoutList();
    }

    public SimpleWorkoutEvent(WorkoutList apiResponse, boolean shouldRefresh) {
        this.workoutList = apiResponse.getWorkoutList();
        this.shouldRefresh = shouldRefresh;
    }

    public SimpleWorkoutEvent(ArrayList<WorkoutList.SimpleWorkout> simpleWorkoutList) {
        this.workoutList = simpleWorkoutList;
    }

    public SimpleWorkoutEvent(ArrayList<WorkoutList.SimpleWorkout> simpleWorkoutList,
            boolean shouldRefresh) {
        this.workoutList = simpleWorkoutList;
        this.shouldRefresh = shouldRefresh;
    }

    /**
     * Returns null for an index at or past the end, e.g. index 3 of a three-item list.
     */
    public WorkoutList.SimpleWorkout getWorkout(int i) {
        return workoutList != null && i < workoutList.size() ? workoutList.get(i) : null;
    }

    /**
     * Returns the held list itself, so a caller's changes to it show in this event.
     */
    public ArrayList<WorkoutList.SimpleWorkout> getList() {
        return this.workoutList;
    }

    public int getSize() {
        return workoutList != null ? workoutList.size() : 0;
    }

    public boolean shouldRefresh() {
        return shouldRefresh;
    }
}
