/*
 * Carries UpdateWorkoutTask's result, which is true only after a two-workout replace.
 */
package com.melnerio.app.event;

public class OnWorkoutUpdatedEvent {

    public final boolean isSubmitted;

    public OnWorkoutUpdatedEvent(boolean isSubmitted) {
        this.isSubmitted = isSubmitted;
    }
}
