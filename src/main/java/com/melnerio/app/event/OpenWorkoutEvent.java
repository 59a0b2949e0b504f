/*
 * Carries the id and name of a workout to open; both are set once in the constructor.
 */
package com.melnerio.app.event;

public class OpenWorkoutEvent {
    private long workoutId;
    private String workoutName;

    public OpenWorkoutEvent(long workoutId, String workoutName) {
        this.workoutId = workoutId;
        this.workoutName = workoutName;
    }

    public long getWorkoutId() {
        return workoutId;
    }

    public String getWorkoutName() {
        return workoutName;
    }
}
