/*
 * Carries whether the action bar's progress spinner should be shown.
 */
package com.melnerio.app.event;

public class ActionBarSpinnerEvent {
    private boolean isVisible;

    public ActionBarSpinnerEvent(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean isVisible() {
        return isVisible;
    }
}
