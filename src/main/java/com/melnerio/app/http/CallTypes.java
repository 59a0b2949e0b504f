/*
 * Holds integer codes, such as LOGIN, passed as a callback's callType.
 */
package com.melnerio.app.http;

public class CallTypes {
	public static int LOGIN = 1001;
}
