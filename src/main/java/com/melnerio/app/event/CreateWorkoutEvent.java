/*
 * Carries the position given for creating a workout, read back through getPosition.
 */
package com.melnerio.app.event;

public class CreateWorkoutEvent {
    private int position;

    public CreateWorkoutEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }
}
