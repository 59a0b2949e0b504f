package com.melnerio.app.event;

import android.content.Intent;

/**
 * Tells that a clickable crouton was tapped. It carries the request code and the data of the
 * CroutonEvent that showed it.
 */
public class CroutonTappedEvent {
    private int requestCode;
    private Intent data;

    public CroutonTappedEvent(int requestCode, Intent data) {
        this.requestCode = requestCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Intent getData() {
        return data;
    }
}
