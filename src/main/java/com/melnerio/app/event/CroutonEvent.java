/*
 * Message for a Crouton notice, holding its text, Style, request code and an optional Intent.
 * Constructors that take a string resource id resolve it through the FitApp instance when the
 * event is built. When a request code is left out it becomes -1, and when data is left out it is
 * null.
 */
package com.melnerio.app.event;

import android.content.Intent;

import com.melnerio.app.FitApp;

import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonEvent {
    public static final int CODE_WORKOUT_DELETED = 100;
    String message;
    Style style;
    int requestCode;
    private Intent data;

    public CroutonEvent(int msgResId, Style style) {
        this(FitApp.getInstance().getString(msgResId), style, Integer.valueOf(-1));
    }

    public CroutonEvent(String message, Style style) {
        this(message, style, Integer.valueOf(-1));
    }

    public CroutonEvent(int msgResId, Style style, Integer requestCode) {
        this(FitApp.getInstance().getString(msgResId), style, requestCode, null);
    }

    public CroutonEvent(String message, Style style, Integer requestCode) {
        this(message, style, requestCode, null);
    }

    public CroutonEvent(int msgResId, Style style, Integer requestCode, Intent data) {
        this(FitApp.getInstance().getString(msgResId), style, requestCode, data);
    }

    public CroutonEvent(String message, Style style, Integer requestCode, Intent data) {
        this.message = message;
        this.style = style;
        this.requestCode = requestCode;
        this.data = data;
    }

    /**
     * True for every request code except 0.
     */
    public boolean hasClickableRequest() {
        return (requestCode != 0);
    }

    public String getMessage() {
        return message;
    }

    public Style getStyle() {
        return style;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Intent getData() {
        return data;
    }
}
