package com.melnerio.app.event;

/**
 * This data class serves as a common data contract between worker tasks and UI elements that show
 * tasks progress.
 */
public class TaskProgressEvent {

    /** A reference to the event source (worker task). */
    public final Object source;

    /** Current progress. */
    public final int progress;

    /**
     * Number of steps in the progress.
     * <p/>
     * E.g. progress = 10 and progressSteps = 100 means that current progress is 10/100 (10%).
     */
    public final int progressSteps;

    public TaskProgressEvent(Object source, int progress, int progressSteps) {
        this.source = source;
        this.progress = progress;
        this.progressSteps = progressSteps;
    }

    /**
     * Any progress at or past progressSteps counts as finished, so 12 of 10 is finished.
     */
    public boolean isFinished() {
        return progress >= progressSteps;
    }

    /** Returns true if progress value is -1 which is a convention to mark aborted progress. */
    public boolean isAborted() {
        return progress == -1;
    }

    /**
     * Returns normalized progress value that can be used for progression bars, etc.
     * <p/>
     * Value range is <0.0f; 1.0f>
     */
    public float getNormalizedProgress() {
        // Example: 10 of 100 gives 0.1. This is float division, so 0 steps gives Infinity or NaN
        // rather than an exception, and an aborted -1 gives a negative value.
        return (float) progress / progressSteps;
    }
}
