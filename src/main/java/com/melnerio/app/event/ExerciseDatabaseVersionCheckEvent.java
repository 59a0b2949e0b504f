/*
 * Carries an exercise database version number and whether the check is forced.
 */
package com.melnerio.app.event;

public class ExerciseDatabaseVersionCheckEvent {

    public final int version;

    public final boolean isForced;

    public ExerciseDatabaseVersionCheckEvent(int version, boolean isForced) {
        this.version = version;
        this.isForced = isForced;
    }
}
