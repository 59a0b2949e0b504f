/*
 * Receives a new unread count and supplies the Context used for API calls.
 */
package com.melnerio.app.utils;

import android.content.Context;

public interface OnNotificationsUpdated {
	public void onNotificationsUpdated(int newNotificationCount);
	public Context getContext();
}
