/*
 * Callback for a finished API call, plus a Context for the caller.
 */
package com.melnerio.app.http;

import android.content.Context;

public interface OnAPICallCompleted {
	public void onAPICallCompleted(int callType, Object data);
	public Context getContext();
}
