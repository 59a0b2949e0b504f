package com.melnerio.app;

/**
 * App-wide constants: the log tag, the keys of the outside services and the server's enums.
 */
public class Constants
{
	public static final String TAG = "Melnerio";

	/**
	 * Keys of the outside services. None is had here: sign-in to Twitter and Tumblr, Flurry and
	 * the YouTube player can't reach their services.
	 */
	public static final String TWITTER_CONSUMER_KEY = "";
	public static final String TWITTER_SECRET_KEY = "";
	public static final String TUMBLR_CONSUMER_KEY = "";
	public static final String TUMBLR_SECRET_KEY = "";
	public static final String FLURRY_API_KEY = "";
	public static final String YOUTUBE_API_KEY = "";

	/**
	 * The feeds of the stream, in the order of the action bar spinner. value() is the feed's path
	 * segment on the server.
	 */
	public enum StreamType
	{
		EVERYONE, FRIENDS, GROUPS, YOU, ACTIVITIES;

		public String value()
		{
			return name().toLowerCase();
		}
	}

	/**
	 * The "type" of a stream action group, as the server sends it.
	 */
	public enum ActionGroupType
	{
		WORKOUT, LEVELUP, BADGECOMPLETE, QUESTCOMPLETE
	}

	/**
	 * The "type" of a notification, upper-cased.
	 */
	public enum NotificationType
	{
		FOLLOW, COMMENT_ENTRY, COMMENT_THREAD, COMMENT, STATUS, SHARE, PROPS, COMPROPS, GROUP, NEWCHALLENGE, REFERRAL
	}
}
