package com.melnerio.app.http;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnerio.app.FitApp;
import com.melnerio.app.model.oldapi.UserInfoDict;
import com.melnerio.app.model.oldapi.UserSettingsDict;
import com.melnerio.app.utils.ThreadPoolAsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The older JSON client of the server, on top of HttpHandler. The token, the user id, the
 * profile and the settings are FitApp's stored ones.
 *
 * Every request goes to FitApp.getBaseUrl() + path with the header "Authorization: Token <token>"
 * (getGenericURL excepted: it fetches an absolute URL as is). The server knows the user by the
 * token. The listener gets (HTTP status or -1 when there was no response, parsed JSON body) on
 * the main thread; a missing or unreadable body comes as {"error":"..."}. Fields "(caller's)"
 * are the NameValuePairs the caller built.
 *
 * member                      method  path                                   fields
 * --- account / sign-up ---
 * signupWithEmail             POST    /api/signup/                           email, password, news (1|0)
 * signupWithFacebook          POST    /api/signup/facebook/                  uid, access_token, news (1|0)
 * resetPassword               POST    /password/reset/                       email
 * postInstallationId          POST    /api/installation/                     installation_id
 * --- profiles and follows ---
 * getUserProfile              GET     /api/profile/<own user id>/
 * getUserProfileByUserId      GET     /api/profile/<userId>/
 * getUserProfileByUsername    GET     /api/profile/?username=<username>
 * followUser                  POST    /api/profile/<userId>/follow/
 * unfollowUser                POST    /api/profile/<userId>/unfollow/
 * --- groups ---
 * getGroupById                GET     /api/group/<groupId>/
 * getGroupByName              GET     /api/group/?name=<name>
 * joinGroup                   POST    /api/group/<groupId>/join/
 * leaveGroup                  POST    /api/group/<groupId>/leave/
 * getTopGroupsList            GET     /api/groups/top/
 * getGroupsList               GET     /api/groups/?start=<n>&end=<m>
 * searchForGroupByName        GET     /api/groups/search/?q=<name>
 * --- user lists and search ---
 * searchForUserByUsername     GET     /api/users/search/?q=<username>
 * getTopFriendsList           GET     /api/users/top/
 * getFollowersList            GET     /api/users/followers/?start=<n>&end=<m>
 * getFollowingList            GET     /api/users/following/?start=<n>&end=<m>
 * --- @mentions ---
 * doAtMentionSearch           GET     /api/mentions/?q=<query>
 * --- props, comments, entries ---
 * postProp                    POST    /api/entry/<entryId>/prop/
 * postComment                 POST    /api/entry/<entryId>/comment/          comment
 * postCommentProp             POST    /api/comment/<commentId>/prop/
 * deleteEntry                 POST    /api/entry/<entryId>/delete/
 * shareEntry                  POST    /api/entry/<entryId>/share/
 * --- notifications ---
 * getNotifications            GET     /api/notifications/?start=<n>&end=<m>
 * markNotificationRead        POST    /api/notifications/read/               ids (one id)
 * markNotificationsRead       POST    /api/notifications/read/               ids ("12+15+18")
 * markAllNotificationsRead    POST    /api/notifications/read/all/
 * --- private messages ---
 * getMessagesInbox            GET     /api/messages/
 * getMessagesWithUser         GET     /api/messages/<userId>/?start=<n>&end=<m>
 * sendMessageToUser           POST    /api/messages/<userId>/                message and/or media_url
 * checkIfCanSendMessage       GET     /api/messages/<userId>/can-send/
 * getUnreadMessageCount       GET     /api/messages/unread-count/
 * --- quests ---
 * activateQuest               POST    /api/quest/<questId>/activate/         date (yyyy-MM-dd)
 * deactivateQuest             POST    /api/quest/<questId>/deactivate/
 * favoriteQuest               POST    /api/quest/<questId>/favorite/
 * unfavoriteQuest             POST    /api/quest/<questId>/unfavorite/
 * --- FTUE and congrats ---
 * postFTUEUserDetails         POST    /api/ftue/details/                     (caller's: data)
 * postFTUEModalDetails        POST    /api/ftue/modal/                       (caller's: gym-member, interests[], fitness-level)
 * postCongratsModal           POST    /api/ftue/congrats/
 * --- profile picture ---
 * postProfilePicture          POST    /api/profile/picture/                  base64 (the PNG)
 * --- user settings ---
 * postUserSettings            POST    /api/settings/                         (caller's: username, info, birthdate, height, imperial)
 * --- weight log ---
 * postWeightLog               POST    /api/weight/                           date, weight, imperial (1|0)
 * getLatestUserWeightLog      GET     /api/weight/latest/
 * --- social connect / disconnect ---
 * connectToFacebook           POST    /api/social/facebook/connect/          uid, access_token
 * connectToTwitter            POST    /api/social/twitter/connect/           token, secret
 * connectToTumblr             POST    /api/social/tumblr/connect/            token, secret
 * disconnectFacebook          POST    /api/social/facebook/disconnect/
 * disconnectTwitter           POST    /api/social/twitter/disconnect/
 * disconnectTumblr            POST    /api/social/tumblr/disconnect/
 * --- share ---
 * shareWorkoutToFacebook      POST    /api/share/facebook/                   ag_ids
 * shareWorkoutToTwitter       POST    /api/share/twitter/                    message, ag_ids, url (when given)
 * shareWorkoutToTumblr        POST    /api/share/tumblr/                     ag_ids
 * --- activity log and PRs ---
 * getActivityLogForUser       GET     /api/activity/<actionId>/log/?after=<yyyyMMdd>
 * getActivityPRsForUser       GET     /api/activity/<actionId>/prs/
 * --- most used exercises, routines ---
 * getListOfMostUsedExercises  GET     /api/exercises/most-used/              (any non-200: -1, null)
 * getListOfRoutines           GET     /api/routines/                         (any non-200: -1, null)
 * --- workout ---
 * postWorkout                 POST    /api/workout/                          (caller's: log_option, workout_time_hidden, ...)
 * --- generic download ---
 * getGenericURL               GET     <absolute URL>, no token               the body as byte[]
 */
public class API
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static API sharedInstance;

	public static synchronized API getSharedInstance(Context ctx)
	{
		if (sharedInstance == null)
		{
			sharedInstance = new API();
		}
		return sharedInstance;
	}

	/**
	 * Ends the session and shows the landing screen.
	 */
	public static void logout()
	{
		FitApp.logout(FitApp.getInstance());
	}

	public static boolean isUserLoggedIn()
	{
		return FitApp.hasUserCredentials();
	}

	/**
	 * The stored token, or null when there is none.
	 */
	public String getToken()
	{
		String token = FitApp.getToken();
		return token.length() > 0 ? token : null;
	}

	public void setToken(String token)
	{
		FitApp.setUserCredentials(getUserId(), token);
	}

	public long getUserId()
	{
		return FitApp.getLoggedInUserId();
	}

	public void setUserId(long userId)
	{
		FitApp.setUserCredentials(userId, FitApp.getToken());
	}

	public UserInfoDict getLoggedInUser()
	{
		return FitApp.getUserProfile();
	}

	public void setUserInfoDict(UserInfoDict userInfoDict)
	{
		FitApp.setUserProfile(userInfoDict);
	}

	public UserSettingsDict getLoggedInUserSettings()
	{
		return FitApp.getUserSettings();
	}

	public void setUserSettingsDict(UserSettingsDict userSettingsDict)
	{
		FitApp.setUserSettings(userSettingsDict);
	}

	// --- account / sign-up ---

	public AsyncTask<?, ?, ?> signupWithEmail(OnAPICallCompleted listener, String email, String password, boolean news)
	{
		return post(listener, "/api/signup/", fields("email", email, "password", password, "news", news ? "1" : "0"));
	}

	public AsyncTask<?, ?, ?> signupWithFacebook(OnAPICallCompleted listener, String fbUserId, String fbAccessToken, boolean news)
	{
		return post(listener, "/api/signup/facebook/", fields("uid", fbUserId, "access_token", fbAccessToken, "news", news ? "1" : "0"));
	}

	public AsyncTask<?, ?, ?> resetPassword(OnAPICallCompleted listener, String email)
	{
		return post(listener, "/password/reset/", fields("email", email));
	}

	public void postInstallationId(String installationId)
	{
		post(null, "/api/installation/", fields("installation_id", installationId));
	}

	// --- profiles and follows ---

	public AsyncTask<?, ?, ?> getUserProfile(OnAPICallCompleted listener)
	{
		return get(listener, "/api/profile/" + getUserId() + "/");
	}

	public AsyncTask<?, ?, ?> getUserProfileByUserId(OnAPICallCompleted listener, long userId)
	{
		return get(listener, "/api/profile/" + userId + "/");
	}

	public AsyncTask<?, ?, ?> getUserProfileByUsername(OnAPICallCompleted listener, String username)
	{
		return get(listener, "/api/profile/?username=" + encode(username));
	}

	public AsyncTask<?, ?, ?> followUser(OnAPICallCompleted listener, long userId)
	{
		return post(listener, "/api/profile/" + userId + "/follow/", fields());
	}

	public AsyncTask<?, ?, ?> unfollowUser(OnAPICallCompleted listener, long userId)
	{
		return post(listener, "/api/profile/" + userId + "/unfollow/", fields());
	}

	// --- groups ---

	public AsyncTask<?, ?, ?> getGroupById(OnAPICallCompleted listener, long groupId)
	{
		return get(listener, "/api/group/" + groupId + "/");
	}

	public AsyncTask<?, ?, ?> getGroupByName(OnAPICallCompleted listener, String name)
	{
		return get(listener, "/api/group/?name=" + encode(name));
	}

	public AsyncTask<?, ?, ?> joinGroup(OnAPICallCompleted listener, long groupId)
	{
		return post(listener, "/api/group/" + groupId + "/join/", fields());
	}

	public AsyncTask<?, ?, ?> leaveGroup(OnAPICallCompleted listener, long groupId)
	{
		return post(listener, "/api/group/" + groupId + "/leave/", fields());
	}

	public AsyncTask<?, ?, ?> getTopGroupsList(OnAPICallCompleted listener)
	{
		return get(listener, "/api/groups/top/");
	}

	public AsyncTask<?, ?, ?> getGroupsList(OnAPICallCompleted listener, int start, int end)
	{
		return get(listener, "/api/groups/?start=" + start + "&end=" + end);
	}

	public AsyncTask<?, ?, ?> searchForGroupByName(OnAPICallCompleted listener, String name)
	{
		return get(listener, "/api/groups/search/?q=" + encode(name));
	}

	// --- user lists and search ---

	public AsyncTask<?, ?, ?> searchForUserByUsername(OnAPICallCompleted listener, String username)
	{
		return get(listener, "/api/users/search/?q=" + encode(username));
	}

	public AsyncTask<?, ?, ?> getTopFriendsList(OnAPICallCompleted listener)
	{
		return get(listener, "/api/users/top/");
	}

	public AsyncTask<?, ?, ?> getFollowersList(OnAPICallCompleted listener, int start, int end)
	{
		return get(listener, "/api/users/followers/?start=" + start + "&end=" + end);
	}

	public AsyncTask<?, ?, ?> getFollowingList(OnAPICallCompleted listener, int start, int end)
	{
		return get(listener, "/api/users/following/?start=" + start + "&end=" + end);
	}

	// --- @mentions ---

	public AsyncTask<?, ?, ?> doAtMentionSearch(OnAPICallCompleted listener, String query)
	{
		return get(listener, "/api/mentions/?q=" + encode(query));
	}

	// --- props, comments, entries ---

	public AsyncTask<?, ?, ?> postProp(OnAPICallCompleted listener, long entryId)
	{
		return post(listener, "/api/entry/" + entryId + "/prop/", fields());
	}

	public AsyncTask<?, ?, ?> postComment(OnAPICallCompleted listener, long entryId, String comment)
	{
		return post(listener, "/api/entry/" + entryId + "/comment/", fields("comment", comment));
	}

	public AsyncTask<?, ?, ?> postCommentProp(OnAPICallCompleted listener, long commentId)
	{
		return post(listener, "/api/comment/" + commentId + "/prop/", fields());
	}

	public void deleteEntry(long entryId)
	{
		post(null, "/api/entry/" + entryId + "/delete/", fields());
	}

	public AsyncTask<?, ?, ?> shareEntry(OnAPICallCompleted listener, long entryId)
	{
		return post(listener, "/api/entry/" + entryId + "/share/", fields());
	}

	// --- notifications ---

	public AsyncTask<?, ?, ?> getNotifications(OnAPICallCompleted listener, int start, int end)
	{
		return get(listener, "/api/notifications/?start=" + start + "&end=" + end);
	}

	public AsyncTask<?, ?, ?> markNotificationRead(OnAPICallCompleted listener, long notificationId)
	{
		return post(listener, "/api/notifications/read/", fields("ids", String.valueOf(notificationId)));
	}

	/**
	 * ids are joined with "+", e.g. "12+15+18".
	 */
	public AsyncTask<?, ?, ?> markNotificationsRead(OnAPICallCompleted listener, String ids)
	{
		return post(listener, "/api/notifications/read/", fields("ids", ids));
	}

	public AsyncTask<?, ?, ?> markAllNotificationsRead(OnAPICallCompleted listener)
	{
		return post(listener, "/api/notifications/read/all/", fields());
	}

	// --- private messages ---

	public AsyncTask<?, ?, ?> getMessagesInbox(OnAPICallCompleted listener)
	{
		return get(listener, "/api/messages/");
	}

	public AsyncTask<?, ?, ?> getMessagesWithUser(OnAPICallCompleted listener, long userId, int start, int end)
	{
		return get(listener, "/api/messages/" + userId + "/?start=" + start + "&end=" + end);
	}

	/**
	 * Either message or mediaUrl may be null; only the given ones are sent.
	 */
	public AsyncTask<?, ?, ?> sendMessageToUser(OnAPICallCompleted listener, long userId, String message, String mediaUrl)
	{
		List<NameValuePair> fields = fields();
		if (message != null)
		{
			fields.add(new BasicNameValuePair("message", message));
		}
		if (mediaUrl != null)
		{
			fields.add(new BasicNameValuePair("media_url", mediaUrl));
		}
		return post(listener, "/api/messages/" + userId + "/", fields);
	}

	public AsyncTask<?, ?, ?> checkIfCanSendMessage(OnAPICallCompleted listener, long userId)
	{
		return get(listener, "/api/messages/" + userId + "/can-send/");
	}

	public AsyncTask<?, ?, ?> getUnreadMessageCount(OnAPICallCompleted listener)
	{
		return get(listener, "/api/messages/unread-count/");
	}

	// --- quests ---

	/**
	 * date is yyyy-MM-dd.
	 */
	public void activateQuest(int questId, String date)
	{
		post(null, "/api/quest/" + questId + "/activate/", fields("date", date));
	}

	public void deactivateQuest(int questId)
	{
		post(null, "/api/quest/" + questId + "/deactivate/", fields());
	}

	public void favoriteQuest(int questId)
	{
		post(null, "/api/quest/" + questId + "/favorite/", fields());
	}

	public void unfavoriteQuest(int questId)
	{
		post(null, "/api/quest/" + questId + "/unfavorite/", fields());
	}

	// --- FTUE and congrats ---

	public AsyncTask<?, ?, ?> postFTUEUserDetails(OnAPICallCompleted listener, List<NameValuePair> fields)
	{
		return post(listener, "/api/ftue/details/", fields);
	}

	public AsyncTask<?, ?, ?> postFTUEModalDetails(OnAPICallCompleted listener, List<NameValuePair> fields)
	{
		return post(listener, "/api/ftue/modal/", fields);
	}

	public AsyncTask<?, ?, ?> postCongratsModal(OnAPICallCompleted listener)
	{
		return post(listener, "/api/ftue/congrats/", fields());
	}

	// --- profile picture ---

	/**
	 * Sent as the form field "base64".
	 */
	public AsyncTask<?, ?, ?> postProfilePicture(OnAPICallCompleted listener, byte[] picture)
	{
		return run(new Request(listener, url("/api/profile/picture/"), null, picture, false, false));
	}

	// --- user settings ---

	public AsyncTask<?, ?, ?> postUserSettings(OnAPICallCompleted listener, List<NameValuePair> fields)
	{
		return post(listener, "/api/settings/", fields);
	}

	// --- weight log ---

	public AsyncTask<?, ?, ?> postWeightLog(OnAPICallCompleted listener, String date, double weight, boolean isImperial)
	{
		return post(listener, "/api/weight/", fields("date", date, "weight", String.valueOf(weight), "imperial", isImperial ? "1" : "0"));
	}

	public AsyncTask<?, ?, ?> getLatestUserWeightLog(OnAPICallCompleted listener)
	{
		return get(listener, "/api/weight/latest/");
	}

	// --- social connect / disconnect ---

	public AsyncTask<?, ?, ?> connectToFacebook(OnAPICallCompleted listener, String fbUserId, String fbAccessToken)
	{
		return post(listener, "/api/social/facebook/connect/", fields("uid", fbUserId, "access_token", fbAccessToken));
	}

	public AsyncTask<?, ?, ?> connectToTwitter(OnAPICallCompleted listener, String token, String secret)
	{
		return post(listener, "/api/social/twitter/connect/", fields("token", token, "secret", secret));
	}

	public AsyncTask<?, ?, ?> connectToTumblr(OnAPICallCompleted listener, String token, String secret)
	{
		return post(listener, "/api/social/tumblr/connect/", fields("token", token, "secret", secret));
	}

	public AsyncTask<?, ?, ?> disconnectFacebook(OnAPICallCompleted listener)
	{
		return post(listener, "/api/social/facebook/disconnect/", fields());
	}

	public AsyncTask<?, ?, ?> disconnectTwitter(OnAPICallCompleted listener)
	{
		return post(listener, "/api/social/twitter/disconnect/", fields());
	}

	public AsyncTask<?, ?, ?> disconnectTumblr(OnAPICallCompleted listener)
	{
		return post(listener, "/api/social/tumblr/disconnect/", fields());
	}

	// --- share to Facebook / Twitter / Tumblr ---

	/**
	 * agIds are entry ids joined with "+".
	 */
	public void shareWorkoutToFacebook(String agIds)
	{
		post(null, "/api/share/facebook/", fields("ag_ids", agIds));
	}

	/**
	 * url may be null.
	 */
	public void shareWorkoutToTwitter(String message, String agIds, String url)
	{
		List<NameValuePair> fields = fields("message", message, "ag_ids", agIds);
		if (url != null)
		{
			fields.add(new BasicNameValuePair("url", url));
		}
		post(null, "/api/share/twitter/", fields);
	}

	public void shareWorkoutToTumblr(String agIds)
	{
		post(null, "/api/share/tumblr/", fields("ag_ids", agIds));
	}

	// --- activity log and PRs ---

	/**
	 * afterDate is yyyyMMdd.
	 */
	public AsyncTask<?, ?, ?> getActivityLogForUser(OnAPICallCompleted listener, int actionId, String afterDate)
	{
		return get(listener, "/api/activity/" + actionId + "/log/?after=" + encode(afterDate));
	}

	public AsyncTask<?, ?, ?> getActivityPRsForUser(OnAPICallCompleted listener, int actionId)
	{
		return get(listener, "/api/activity/" + actionId + "/prs/");
	}

	// --- most used exercises, routines ---

	/**
	 * Any reply but 200 comes as (-1, null): the receiver parses every other code.
	 */
	public AsyncTask<?, ?, ?> getListOfMostUsedExercises(OnAPICallCompleted listener)
	{
		return run(new Request(listener, url("/api/exercises/most-used/"), null, null, false, true));
	}

	public AsyncTask<?, ?, ?> getListOfRoutines(OnAPICallCompleted listener)
	{
		return run(new Request(listener, url("/api/routines/"), null, null, false, true));
	}

	// --- workout ---

	public AsyncTask<?, ?, ?> postWorkout(OnAPICallCompleted listener, List<NameValuePair> fields)
	{
		return post(listener, "/api/workout/", fields);
	}

	// --- generic download ---

	/**
	 * Fetches an absolute URL without the token; a 200 reply comes as the body's byte[].
	 */
	public AsyncTask<?, ?, ?> getGenericURL(OnAPICallCompleted listener, String url)
	{
		return run(new Request(listener, url, null, null, true, false));
	}

	// --- requests ---

	private AsyncTask<?, ?, ?> get(OnAPICallCompleted listener, String path)
	{
		return run(new Request(listener, url(path), null, null, false, false));
	}

	private AsyncTask<?, ?, ?> post(OnAPICallCompleted listener, String path, List<NameValuePair> fields)
	{
		return run(new Request(listener, url(path), fields, null, false, false));
	}

	private AsyncTask<?, ?, ?> run(Request request)
	{
		request.executeOnCustomExecutor();
		return request;
	}

	private static String url(String path)
	{
		return FitApp.getBaseUrl() + path;
	}

	private static List<NameValuePair> fields(String... namesAndValues)
	{
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			fields.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return fields;
	}

	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static JsonNode error(String reason)
	{
		return JsonNodeFactory.instance.objectNode().put("error", reason);
	}

	/**
	 * One request: a GET when there are neither fields nor a picture, else a form POST. The
	 * listener, when there is one, gets (status or -1, result) from onPostExecute, so a cancelled
	 * task calls nobody.
	 */
	private static class Request extends ThreadPoolAsyncTask<Void, Void, Object>
	{
		private final OnAPICallCompleted listener;
		private final String url;
		private final List<NameValuePair> fields;
		private final byte[] picture;
		private final boolean raw;
		private final boolean nullUnlessOk;
		private int status = -1;

		Request(OnAPICallCompleted listener, String url, List<NameValuePair> fields, byte[] picture, boolean raw, boolean nullUnlessOk)
		{
			this.listener = listener;
			this.url = url;
			this.fields = fields;
			this.picture = picture;
			this.raw = raw;
			this.nullUnlessOk = nullUnlessOk;
		}

		@Override
		protected Object doInBackground(Void... params)
		{
			Object result = fetch();
			if (nullUnlessOk && status != 200)
			{
				status = -1;
				return null;
			}
			return result;
		}

		private Object fetch()
		{
			try
			{
				List<Header> headers = new ArrayList<Header>();
				String token = FitApp.getToken();
				if (!raw && token.length() > 0)
				{
					headers.add(new BasicHeader("Authorization", "Token " + token));
				}
				HttpResponse response;
				if (picture != null)
				{
					List<NameValuePair> headerPairs = new ArrayList<NameValuePair>();
					for (Header header : headers)
					{
						headerPairs.add(new BasicNameValuePair(header.getName(), header.getValue()));
					}
					response = HttpHandler.postWithHeaderAndBinaryData(url, headerPairs, picture);
				}
				else if (fields != null)
				{
					response = HttpHandler.post(url, fields, headers);
				}
				else
				{
					response = HttpHandler.get(url, headers);
				}
				if (response == null)
				{
					return error("no response");
				}
				status = response.getStatusLine().getStatusCode();
				if (response.getEntity() == null)
				{
					return error("empty response");
				}
				if (raw && status == 200)
				{
					return EntityUtils.toByteArray(response.getEntity());
				}
				String body = HttpHandler.responseToString(response.getEntity());
				JsonNode data = body == null || body.trim().length() == 0 ? null : MAPPER.readTree(body);
				return data != null ? data : error("empty response");
			}
			catch (Exception e)
			{
				return error(e.toString());
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if (listener != null)
			{
				listener.onAPICallCompleted(status, result);
			}
		}
	}
}
