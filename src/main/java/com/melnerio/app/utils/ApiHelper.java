package com.melnerio.app.utils;

import com.melnerio.app.FitApp;
import com.melnerio.app.model.oldapi.UserSettingsDict;

/**
 * The server's addresses and the logged-in user's facts that requests need.
 */
public class ApiHelper
{
	/**
	 * The site root, without a trailing "/": the base URL setting.
	 */
	public static String getBaseSiteUrl()
	{
		return FitApp.getBaseUrl();
	}

	/**
	 * The prefix of media paths such as a profile's "pic".
	 */
	public static String getMediaUrl()
	{
		return getBaseSiteUrl() + "/media/";
	}

	public static long getUserId()
	{
		return FitApp.getLoggedInUserId();
	}

	public static boolean getUserIsImperial()
	{
		UserSettingsDict settings = FitApp.getUserSettings();
		return settings != null && settings.imperial;
	}
}
