/*
 * Declares the server's HTTP endpoints for Retrofit, which builds the implementation from these
 * annotations. Methods that return a value run synchronously on the calling thread, while void
 * methods ending in a Callback run asynchronously and report through it. Endpoints typed with
 * ApiCallback pass their bodies through its BaseResponse success check; those taking a plain
 * Callback do not. The string constants name path placeholders and form fields and must match the
 * braces in each path exactly.
 */
package com.melnerio.app.api;

import com.melnerio.app.api.params.BaseParam;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.api.response.ExerciseDatabaseVersionResponse;
import com.melnerio.app.api.response.ExerciseResponse;
import com.melnerio.app.api.response.FullWorkoutResponse;
import com.melnerio.app.api.response.LoginResponse;
import com.melnerio.app.api.response.RoutineListResponse;
import com.melnerio.app.api.response.RoutineResponse;
import com.melnerio.app.api.response.SetResponse;
import com.melnerio.app.api.response.StreamItemList;
import com.melnerio.app.api.response.UserProfileResponse;
import com.melnerio.app.api.response.WorkoutDateList;
import com.melnerio.app.api.response.WorkoutList;
import com.melnerio.app.model.StreamItem;
import com.melnerio.app.model.oldapi.UserSettingsDict;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface MelnerioApi
{

	static final String PATH_USER_ID = "user-id";
	static final String PATH_ENTRY_ID = "entry-id";
	static final String PATH_GROUP_ID = "group-id";
	static final String PATH_STREAM_TYPE = "stream-type";
	static final String PATH_WORKOUT_ID = "workout-id";
	static final String PATH_EXERCISE_ID = "exercise-id";
	static final String PATH_ROUTINE_ID = "routine-id";

	/**
	 * Field names sent in url-encoded POST bodies.
	 */
	static final String PARAM_USERNAME = "username";
	static final String PARAM_PASSWORD = "password";
	static final String PARAM_EMAIL = "email";
	static final String PARAM_FACEBOOK_UID = "uid";
	static final String PARAM_FACEBOOK_TOKEN = "access_token";
	static final String PARAM_TWITTER_ID = "twitter_id";

	/**
	 * Compile-time switch for TEST_PARAMS; false leaves every path without the extra query text.
	 */
	static final boolean IS_DATABASE_UPDATE_TEST_MODE = false;

	// Extra query parameters appended to some paths when database update test mode is on.
	public static final String TEST_PARAM_DEVICE_NAME = "database_update_test";
	public static final String TEST_PARAM_DEVICE_ID = "8a0969f";
	/**
	 * A constant expression, so it can be joined into annotation paths; while the flag is false it
	 * is empty and the paths stay unchanged.
	 */
	public static final String TEST_PARAMS = IS_DATABASE_UPDATE_TEST_MODE ?
			"device_identifier=" + TEST_PARAM_DEVICE_ID + "&device_name=" +
					TEST_PARAM_DEVICE_NAME + "&local_version=0&test=true" : "";
	
	// ************************************** //
	//			Login Stuff
	// ************************************** //
	@FormUrlEncoded
	@POST("/token/android/new/")
	void loginWithUsername(
			@Field(PARAM_USERNAME) String username,
			@Field(PARAM_PASSWORD) String password,
			Callback<LoginResponse> loginResponseApiCallback
	);
	
	/**
	 * Same endpoint as username login; only the form fields sent differ.
	 */
	@FormUrlEncoded
	@POST("/token/android/new/")
	void loginWithFacebook(
		    @Field(PARAM_FACEBOOK_UID) String fbUid,
		    @Field(PARAM_FACEBOOK_TOKEN) String fbToken,
		    Callback<LoginResponse> loginResponseApiCallback
	);

	/**
	 * Sends only the email; the outcome arrives as a plain BaseResponse.
	 */
	@FormUrlEncoded
	@POST("/password/reset/")
	void resetPassword(
			@Field(PARAM_EMAIL) String email,
			Callback<BaseResponse> basicResponseApiCallback
	);

	// ************************************** //
	//			Get Exercise Stuff
	// ************************************** //

	@GET("/v2/exercises/")
	ExerciseResponse getExercisesOnThread();

	/**
	 * Asynchronous twin of getExercisesOnThread on the same path.
	 */
	@GET("/v2/exercises/")
	void getExercises(
			ApiCallback<ExerciseResponse> exerciseResponseApiCallback
	);

	/**
	 * History and PRs share the user and exercise placeholders and both return SetResponse; only
	 * the last path segment differs.
	 */
	@GET("/v2/user/{" + PATH_USER_ID + "}/exercise/{" + PATH_EXERCISE_ID + "}/history/")
	void getExerciseHistory(
			@Path(PATH_USER_ID) long userId,
			@Path(PATH_EXERCISE_ID) long exerciseId,
			ApiCallback<SetResponse> exerciseHistoryApiCallback
	);

	@GET("/v2/user/{" + PATH_USER_ID + "}/exercise/{" + PATH_EXERCISE_ID + "}/prs/")
	void getExercisePRs(
			@Path(PATH_USER_ID) long userId,
			@Path(PATH_EXERCISE_ID) long exerciseId,
			ApiCallback<SetResponse> exercisePRApiCallback
	);

	/**
	 * Synchronous version lookup; this path has no trailing slash, unlike the test variant below.
	 */
	@GET("/v2/exercises/version/info")
	ExerciseDatabaseVersionResponse getExerciseDatabaseVersion();

	/**
	 * Test variant that sends a device identity and a local version as query parameters.
	 */
	@GET("/v2/exercises/version/info/")
	ExerciseDatabaseVersionResponse getFakeExerciseDatabaseVersion(
			@Query("device_identifier") String deviceId,
			@Query("device_name") String deviceName,
			@Query("local_version") int localVersion
	);

	// ************************************** //
	//			Workout Stuff
	// ************************************** //

	@POST("/v2/user/{" + PATH_USER_ID + "}/workout/")
	FullWorkoutResponse submitWorkoutOnThread(
			@Path(PATH_USER_ID) long userId,
			@Body BaseParam workoutSubmitParam);

	/**
	 * Asynchronous form of submitWorkoutOnThread; the BaseParam body is serialized by the
	 * RestAdapter's converter.
	 */
	@POST("/v2/user/{" + PATH_USER_ID + "}/workout/")
	void submitWorkout(
			@Path(PATH_USER_ID) long userId,
			@Body BaseParam workoutSubmitParam,
			ApiCallback<FullWorkoutResponse> fullWorkoutResponseApiCallback
	);

	/**
	 * This PUT path has no trailing slash, unlike the GET and DELETE paths for the same workout.
	 */
	@PUT("/v2/user/{" + PATH_USER_ID + "}/workout/{" + PATH_WORKOUT_ID + "}")
	FullWorkoutResponse updateWorkoutOnThread(
			@Path(PATH_USER_ID) long userId,
			@Path(PATH_WORKOUT_ID) long workoutId,
			@Body BaseParam workoutUpdateParam);

	@PUT("/v2/user/{" + PATH_USER_ID + "}/workout/{" + PATH_WORKOUT_ID + "}")
	void updateWorkout(
			@Path(PATH_USER_ID) long userId,
			@Path(PATH_WORKOUT_ID) long workoutId,
			@Body BaseParam workoutUpdateParam,
			ApiCallback<FullWorkoutResponse> fullWorkoutResponseApiCallback
	);

	/**
	 * Synchronous fetch of one workout by user and workout id.
	 */
	@GET("/v2/user/{" + PATH_USER_ID + "}/workout/{" + PATH_WORKOUT_ID + "}/")
	FullWorkoutResponse getWorkoutByIdOnThread(
			@Path(PATH_USER_ID) long userId,
			@Path(PATH_WORKOUT_ID) long workoutId
	);

	@GET("/v2/user/{" + PATH_USER_ID + "}/workout/{" + PATH_WORKOUT_ID + "}/")
	void getWorkoutById(
			@Path(PATH_USER_ID) long userId,
			@Path(PATH_WORKOUT_ID) long workoutId,
			ApiCallback<FullWorkoutResponse> fullWorkoutApiCallback
	);

	/**
	 * Only the BaseResponse status comes back from the delete.
	 */
	@DELETE("/v2/user/{" + PATH_USER_ID + "}/workout/{" + PATH_WORKOUT_ID + "}/")
	void deleteWorkoutById(
			@Path(PATH_USER_ID) long userId,
			@Path(PATH_WORKOUT_ID) long workoutId,
			ApiCallback<BaseResponse> basicResponseApiCallback
	);

	/**
	 * The fixed query ids_and_names_only=1 is written into the path, and Retrofit appends the date
	 * range and timezone offset as further query parameters.
	 */
	@GET("/v2/user/{" + PATH_USER_ID + "}/workouts" + "?ids_and_names_only=1" + TEST_PARAMS)
	WorkoutDateList getWorkByDateRange(
			@Path(PATH_USER_ID) long userId,
			@Query("start_date") String startDateUTCString,
			@Query("end_date") String endDateUTCString,
			@Query("timezone_offset") String tzString
	);

	/**
	 * count is sent as a query parameter alongside the user path.
	 */
	@GET("/v2/user/{" + PATH_USER_ID + "}/workouts/recent")
	void getRecentWorkouts(
			@Path(PATH_USER_ID) long userId,
			@Query("count") int count,
			ApiCallback<WorkoutList> workoutDateListCallback
	);

	// ************************************** //
	//			Routines
	// ************************************** //
	@POST("/v2/user/{" + PATH_USER_ID + "}/routine/")
	FullWorkoutResponse createRoutine(
			@Path(PATH_USER_ID) long userId,
			@Body BaseParam routineCreateParam
	);

	/**
	 * Synchronous routine list carrying the same ids-and-names-only flag as the workout date list.
	 */
	@GET("/v2/user/{" + PATH_USER_ID + "}/routines/" + "?ids_and_names_only=1" + TEST_PARAMS)
	RoutineListResponse getUserRoutines(
			@Path(PATH_USER_ID) long userId
	);

	/**
	 * Fetches one routine asynchronously by user and routine id.
	 */
	@GET("/v2/user/{" + PATH_USER_ID + "}/routine/{" + PATH_ROUTINE_ID + "}/")
	void getRoutineById(
			@Path(PATH_USER_ID) long userId,
			@Path(PATH_ROUTINE_ID) long routineId,
			ApiCallback<RoutineResponse> routineResponseApiCallback
	);

	// ************************************** //
	//			User Stuff
	// ************************************** //
	@GET("/user/profile/")
	UserProfileResponse getUserProfile();

	/**
	 * The overloads share a path: the no-argument form blocks and this one calls back, through a
	 * plain Callback with no BaseResponse check.
	 */
	@GET("/user/profile/")
	void getUserProfile(
			Callback<UserProfileResponse> userProfileResponseCallback
	);

	/**
	 * Synchronous settings fetch; the asynchronous overload below shares the path.
	 */
	@GET("/user/settings/")
	UserSettingsDict getUserSettings();

	@GET("/user/settings/")
	void getUserSettings(
			Callback<UserSettingsDict> userSettingsDictCallback
	);

	// ************************************** //
	//			Stream Stuff
	// ************************************** //
	@GET("/v2/user/{" + PATH_USER_ID + "}/feed/{" + PATH_STREAM_TYPE + "}/" +
			"?feed_format_version=2" + TEST_PARAMS)
	void getStream(
			@Path(PATH_USER_ID) long userId,
			@Path(PATH_STREAM_TYPE) String profileOrGlobalStream,
			@Query("until_sort_key") String untilSortKey,
			ApiCallback<StreamItemList> streamItemListApiCallback
	);

	/**
	 * Same as getStream with the stream type fixed to profile in the path.
	 */
	@GET("/v2/user/{" + PATH_USER_ID + "}/feed/profile/" +
			"?feed_format_version=2" + TEST_PARAMS)
	void getStreamForUser(
			@Path(PATH_USER_ID) long userId,
			@Query("until_sort_key") String untilSortKey,
			ApiCallback<StreamItemList> streamItemListApiCallback
	);

	/**
	 * Group chatter feed keyed by group id instead of user id, with the same until_sort_key query.
	 */
	@GET("/v2/group/{" + PATH_GROUP_ID + "}/feed/chatter/" +
			"?feed_format_version=2" + TEST_PARAMS)
	void getStreamForGroup(
			@Path(PATH_GROUP_ID) long groupId,
			@Query("until_sort_key") String untilSortKey,
			ApiCallback<StreamItemList> streamItemListApiCallback
	);

	/**
	 * Fetches a single feed item; the plain Callback receives a StreamItem model.
	 */
	@GET("/v2/feeditem/{" + PATH_ENTRY_ID + "}/" +
			"?feed_format_version=2" + TEST_PARAMS)
	void getStreamItem(
			@Path(PATH_ENTRY_ID) long entryId,
			Callback<StreamItem> streamItemCallback
	);

	/**
	 * Posts to a group's feed with the user id as a form field, sending the media fields alongside
	 * the status.
	 */
	@FormUrlEncoded
	@POST("/v2/group/{" + PATH_GROUP_ID + "}/feed/")
	void postStatusToGroup(
			@Path(PATH_GROUP_ID) long groupId,
			@Field("user_id") long userId,
			@Field("status") String status,
			@Field("media_url") String mediaUrl,
			@Field("media_type") String mediaType,
			Callback<StreamItem> streamItemCallback
	);

	/**
	 * Posts to the user's own feed; here the user id goes in the path rather than in a form field.
	 */
	@FormUrlEncoded
	@POST("/v2/user/{" + PATH_USER_ID + "}/feed/")
	void postStatus(
			@Path(PATH_USER_ID) long userId,
			@Field("status") String status,
			@Field("media_url") String mediaUrl,
			@Field("media_type") String mediaType,
			Callback<StreamItem> streamItemCallback
	);
}
