/*
 * Keeps the app's persisted state as keys in one private preferences file, reached through the
 * application object held in a static field: credentials, the logged-in flag, the profile and
 * settings blobs, and the exercise and sync flags. The Retrofit client is built lazily from the
 * stored base URL and cached in a static field until resetApi() drops it, while its interceptor
 * reads the token anew on each request. logout() ties the parts together: it wipes the session
 * keys, drops the client, starts a background cleanup task and restarts the launcher task.
 */
package com.melnerio.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.api.JacksonConverter;
import com.melnerio.app.api.MelnerioApi;
import com.melnerio.app.db.tasks.LogoutTask;
import com.melnerio.app.model.oldapi.UserInfoDict;
import com.melnerio.app.model.oldapi.UserSettingsDict;
import com.melnerio.app.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * The application. Keeps the logged-in user's credentials, profile and settings, and the app's
 * state flags in the app preferences, and builds the REST client.
 */
public class FitApp extends Application
{
	/**
	 * Name of the private preferences file that every accessor below reads and writes; values
	 * already stored stay under this name.
	 */
	private static final String PREFS_NAME = "FitApp";
	private static final String KEY_BASE_URL = "api_base_url";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_TOKEN = "api_token";
	private static final String KEY_LOGGED_IN = "logged_in";
	/**
	 * Profile and settings are kept as Base64 strings: the profile from a marshalled Parcel, the
	 * settings from Java object serialization.
	 */
	private static final String KEY_PROFILE = "user_profile";
	private static final String KEY_SETTINGS = "user_settings";
	private static final String KEY_HAS_EXERCISES = "hasExercises";
	private static final String KEY_EXERCISE_UPDATE_NEEDED = "exercise_update_needed";
	private static final String KEY_EXERCISE_UPDATE_FORCED = "exercise_update_forced";
	private static final String KEY_NEEDS_WORKOUT_SYNC = "needs_workout_sync";
	private static final String KEY_POPULAR_IMAGE_URL = "popular_image_url";
	/**
	 * Version code seen at the last shouldLogoutOnUpdate() call, used to detect an app update.
	 */
	private static final String KEY_VERSION_CODE = "version_code";

	/**
	 * Both statics live for the process; api is guarded by the FitApp.class lock that getApi() and
	 * resetApi() share.
	 */
	private static FitApp instance;
	private static MelnerioApi api;

	public FitApp()
	{
		// Set before the content providers are created, which happens before onCreate.
		instance = this;
	}

	public static FitApp getInstance()
	{
		return instance;
	}

	/**
	 * Goes through instance, so it can only work once the application object has been constructed.
	 */
	public static SharedPreferences getAppPrefs()
	{
		return instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The server's address, without a trailing "/": the setting "api_base_url", which points at
	 * this machine by default.
	 */
	public static String getBaseUrl()
	{
		String url = getAppPrefs().getString(KEY_BASE_URL, instance.getString(R.string.api_base_url));
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * The REST client. It sends the stored token with every request.
	 */
	public static synchronized MelnerioApi getApi()
	{
		// The base URL is read only here, at build time, so a changed api_base_url setting takes
		// effect only after resetApi().
		if (api == null)
		{
			ObjectMapper mapper = new ObjectMapper();
			// Unknown JSON properties are ignored, so server fields with no model counterpart
			// don't fail parsing.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// Some models keep fields without accessors, such as StreamStatusEntity's range.
			mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			api = new RestAdapter.Builder()
					.setEndpoint(getBaseUrl())
					.setConverter(new JacksonConverter(mapper))
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request)
						{
							// The token is read from preferences on every request, so logging in
							// or out needs no rebuild of the client; with an empty token no
							// Authorization header is sent.
							String token = getToken();
							if (token.length() > 0)
							{
								request.addHeader("Authorization", "Token " + token);
							}
						}
					})
					.build()
					.create(MelnerioApi.class);
		}
		return api;
	}

	/**
	 * Drops the REST client, so the next getApi() builds it from the current settings.
	 */
	public void resetApi()
	{
		// Uses the same class lock as the static synchronized getApi(), so a reset can't
		// interleave with a build in progress.
		synchronized (FitApp.class)
		{
			api = null;
		}
	}

	/**
	 * True once after the app was updated to a new version.
	 */
	public boolean shouldLogoutOnUpdate()
	{
		// If the package lookup fails the code stays 0, and that 0 is both compared and stored.
		int versionCode = 0;
		try
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.log(Log.WARN, Constants.TAG, "shouldLogoutOnUpdate(): ", e);
		}
		// On the first call nothing is stored, so the default equals the current code and the
		// result is false. Example: stored 5, installed 6 returns true and stores 6, so the next
		// call returns false.
		int lastVersionCode = getAppPrefs().getInt(KEY_VERSION_CODE, versionCode);
		getAppPrefs().edit().putInt(KEY_VERSION_CODE, versionCode).commit();
		return lastVersionCode != versionCode;
	}

	public static void setUserCredentials(long userId, String token)
	{
		getAppPrefs().edit().putLong(KEY_USER_ID, userId).putString(KEY_TOKEN, token).commit();
	}

	public static String getToken()
	{
		return getAppPrefs().getString(KEY_TOKEN, "");
	}

	public static boolean hasUserCredentials()
	{
		// Both parts must be present: a user id of 0 or an empty token means no credentials.
		return getLoggedInUserId() != 0 && getToken().length() > 0;
	}

	public static void clearUserCredentials()
	{
		// Also removes the logged-in flag, so isLoggedIn() turns false together with the
		// credentials.
		getAppPrefs().edit().remove(KEY_USER_ID).remove(KEY_TOKEN).remove(KEY_LOGGED_IN).commit();
	}

	/**
	 * The logged-in user's id, 0 when nobody is.
	 */
	public static long getLoggedInUserId()
	{
		return getAppPrefs().getLong(KEY_USER_ID, 0);
	}

	public static boolean isLoggedIn()
	{
		return getAppPrefs().getBoolean(KEY_LOGGED_IN, false);
	}

	public static void setIsLoggedIn(boolean isLoggedIn)
	{
		getAppPrefs().edit().putBoolean(KEY_LOGGED_IN, isLoggedIn).commit();
	}

	/**
	 * Ends the session: forgets the user, clears the caches and the user's workouts, and shows the
	 * landing screen.
	 */
	public static void logout(Context context)
	{
		// commit() writes synchronously, so the session keys are gone before the launcher activity
		// starts and reads them.
		clearUserCredentials();
		getAppPrefs().edit().remove(KEY_PROFILE).remove(KEY_SETTINGS).commit();
		// The cached client is dropped so the next one is built from the current settings.
		instance.resetApi();
		new LogoutTask().executeOnCustomExecutor();

		// The launcher activity shows the landing screen when nobody is logged in.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK removes the
		// ended session's screens from the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public static UserInfoDict getUserProfile()
	{
		String stored = getAppPrefs().getString(KEY_PROFILE, null);
		if (stored == null)
		{
			return null;
		}
		// Reverses setUserProfile(): Base64 text back to bytes, then into a fresh Parcel.
		byte[] bytes = Base64.decode(stored, Base64.DEFAULT);
		Parcel parcel = Parcel.obtain();
		try
		{
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the read position at the end of the data, so it is rewound before
			// the CREATOR reads.
			parcel.setDataPosition(0);
			return UserInfoDict.CREATOR.createFromParcel(parcel);
		}
		finally
		{
			// The Parcel goes back to the pool whether or not reading succeeds.
			parcel.recycle();
		}
	}

	public static void setUserProfile(UserInfoDict profile)
	{
		Parcel parcel = Parcel.obtain();
		try
		{
			profile.writeToParcel(parcel, 0);
			getAppPrefs().edit().putString(KEY_PROFILE, Base64.encodeToString(parcel.marshall(), Base64.DEFAULT)).commit();
		}
		finally
		{
			parcel.recycle();
		}
	}

	public static UserSettingsDict getUserSettings()
	{
		String stored = getAppPrefs().getString(KEY_SETTINGS, null);
		if (stored == null)
		{
			return null;
		}
		try
		{
			// Any failure in decoding or reading yields null, the same as no stored settings.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)));
			return (UserSettingsDict) in.readObject();
		}
		catch (Exception e)
		{
			Logger.log(Log.WARN, Constants.TAG, "getUserSettings(): ", e);
			return null;
		}
	}

	public static void setUserSettings(UserSettingsDict settings)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(settings);
			// Closing flushes the object stream's buffer into bytes; reading toByteArray() before
			// it could give incomplete data.
			out.close();
			getAppPrefs().edit().putString(KEY_SETTINGS, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
		}
		catch (java.io.IOException e)
		{
			// On failure nothing is written, so the earlier stored settings stay.
			Logger.log(Log.WARN, Constants.TAG, "setUserSettings(): ", e);
		}
	}

	public static boolean hasExercises()
	{
		return getAppPrefs().getBoolean(KEY_HAS_EXERCISES, false);
	}

	public static boolean needsExerciseDatabaseUpdate()
	{
		return getAppPrefs().getBoolean(KEY_EXERCISE_UPDATE_NEEDED, false);
	}

	public static boolean isExerciseDatabaseUpdateForced()
	{
		return getAppPrefs().getBoolean(KEY_EXERCISE_UPDATE_FORCED, false);
	}

	public static void setExerciseDatabaseUpdateNeeded(boolean needed, boolean forced)
	{
		// Both flags go into one commit, so they are written together.
		getAppPrefs().edit().putBoolean(KEY_EXERCISE_UPDATE_NEEDED, needed).putBoolean(KEY_EXERCISE_UPDATE_FORCED, forced).commit();
	}

	public static void setNeedsWorkoutSync(boolean needsSync)
	{
		getAppPrefs().edit().putBoolean(KEY_NEEDS_WORKOUT_SYNC, needsSync).commit();
	}

	public static void setPopularImageUrl(String url)
	{
		getAppPrefs().edit().putString(KEY_POPULAR_IMAGE_URL, url).commit();
	}
}
