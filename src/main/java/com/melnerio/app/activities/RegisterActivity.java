/*
 * Runs a five-step sign-up flow inside one activity. Step 1 picks email or Facebook. Step 2 is the
 * email form, step 3 sets the picture and username, step 4 collects body details followed by a
 * chain of dialogs, and step 5 shows a badge with share buttons. Each step is a nested fragment
 * swapped into one container, and each calls back into the activity's private methods through a
 * cast of getActivity. Every server reply arrives in onAPICallCompleted, which routes it by the
 * waiting flags and by mCurrentAPIRequest. The calls run in a fixed chain: register, picture step,
 * settings step, profile post, interests post, badge reply, achievement page, then the login
 * screen.
 */
package com.melnerio.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.GenericHelper;
import com.melnerio.app.utils.Logger;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.simonvt.widget.NumberPicker;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.Switch;

public class RegisterActivity extends BaseFitActivity implements OnAPICallCompleted {

	/**
	 * Tags the request whose reply onAPICallCompleted is expecting; each value is assigned next to
	 * the API call that starts that request.
	 */
	private enum CurrentAPIRequest {
		REGISTER_BY_EMAIL,
		REGISTER_BY_FACEBOOK,
		RETRIEVE_PROFILE_PICTURE,
		POST_USER_FTUE_DETAILS,
		POST_USER_FINISH_BADGE
	}
	/**
	 * Null means no tracked request. A reply that arrives while this is null is only logged, even
	 * if one of the social waiting flags is set.
	 */
	private CurrentAPIRequest mCurrentAPIRequest;
	private TextView mSubtitleView;
	private ImageButton mHeaderForwardButton;
	private ProgressDialog mProgressDialog;
	/**
	 * One callback instance serves opening the Facebook session, attaching to an existing session
	 * and the publish permission request, so every state change lands in onSessionStateChange.
	 */
	private SessionStatusCallback fbStatusCallback;
	/**
	 * Each permission is asked for at most once per attempt. The read flag is reset after the user
	 * declines email, so the next try asks again.
	 */
	private boolean mHaveAskedForReadPermission = false;
	private boolean mHaveAskedForPublishPermission = false;
	/**
	 * Becomes true when the picture step is first shown, which happens only after a successful
	 * sign-up. From then on a Facebook graph result connects the account instead of registering
	 * it, and the email step just moves forward.
	 */
	private boolean mHasCreatedAccount = false;
	/**
	 * True only after a successful Facebook sign-up; shareBadgeToFb then shares straight away
	 * instead of opening a session first.
	 */
	private boolean mSignedUpByFacebook = false;
	/**
	 * Filled only from the Facebook sign-up reply; empty strings mean absent. A non-empty picture
	 * URL triggers the download, and gender and birthday prefill step 4.
	 */
	private String mProfilePictureURL = "";
	private String mGenderString = "";
	private String mBirthdayString = "";
	/**
	 * Shared between the activity and step 3. It is set by the Facebook download or by a camera or
	 * gallery pick, and read when the picture is uploaded.
	 */
	private Bitmap mProfilePictureBitmap;
	private String mUsername;
	/**
	 * Taken from the step 1 switch and sent with the email sign-up call and the Facebook sign-up
	 * call.
	 */
	private boolean mNewsToggleOn;
	private boolean mAutoFollowFacebookFriends;
	/**
	 * Set just before a social connect call so its reply is routed to the connect handling. Each
	 * flag is cleared only on success, so an error reply leaves it set.
	 */
	private boolean isWaitingForFbConnect = false;
	private boolean isWaitingForTwitterConnect = false;
	private boolean isWaitingForTumblrConnect = false;
	/**
	 * Request codes for the OAuth screen; onActivityResult uses them to tell Twitter from Tumblr
	 * and hands every other code to the Facebook session.
	 */
	private int ACTIVITY_FOR_RESULT_TWITTER = 1001;
	private int ACTIVITY_FOR_RESULT_TUMBLR = 1002;
	/**
	 * Read from the badge reply and passed as the id to every share call; it stays 0 when the
	 * reply has no entry_id.
	 */
	private long mBadgeEntryId;

	// Forwards the header button to whichever step fragment is currently shown
	private View.OnClickListener onHeaderForwardButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A fragment replaced onto the back stack can still be found by its tag, so isAdded
			// picks the step that is actually on screen. The tags are checked in step order.
			Fragment frag = getSupportFragmentManager().findFragmentByTag("email_fragment");
			if (frag != null && frag.isAdded()) {
				((RegisterStep2EmailFragment) frag).onCreateButtonClicked();
			} else {
				frag = getSupportFragmentManager().findFragmentByTag("pic_fragment");
				if (frag != null && frag.isAdded()) {
					((RegisterStep3Fragment) frag).onNextButtonHit();
				} else {
					frag = getSupportFragmentManager().findFragmentByTag("settings_fragment");
					if (frag != null && frag.isAdded()) {
						((RegisterStep4Fragment) frag).onNextButtonHit();
					} else {
						frag = getSupportFragmentManager().findFragmentByTag("achievement");
						if (frag != null && frag.isAdded()) {
							((RegisterStep5Fragment) frag).finishUp();
						}
					}
				}
			}
		}
	};

	/**
	 * Views are looked up before setBaseFonts, which needs mSubtitleView. The progress dialog
	 * built here is cancelable; the share methods later replace it with non-cancelable ones.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// A window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_register);
		getWindow().setBackgroundDrawable(null);
		mSubtitleView = (TextView) findViewById(R.id.ui_register_subtitle);
		mHeaderForwardButton = (ImageButton) findViewById(R.id.ui_register_header_right_button);
		mHeaderForwardButton.setOnClickListener(onHeaderForwardButtonClickListener);
		fbStatusCallback = new SessionStatusCallback();

		// Used first for the Facebook sign-up. Its message is swapped while a profile picture
		// downloads.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("One Moment");
		mProgressDialog.setMessage("Contacting Facebook...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		
		setBaseFonts();
		setupFragment();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setBaseFonts() {
		FontHelper fontUtil = FontHelper.getInstance(this);
		TextView titleView = (TextView) findViewById(R.id.ui_register_title);
		titleView.setTypeface(fontUtil.getFont());
		mSubtitleView.setTypeface(fontUtil.getFont());
	}

	/**
	 * Step 1 is added without a back stack entry, so pressing back on it leaves the activity.
	 */
	private void setupFragment() {
		Fragment page1Fragment = new RegisterStep1Fragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.add(R.id.ui_register_fragment_container, page1Fragment);

		ft.commit();
	}

	/**
	 * Gives the email step the tag that the header listener and the email reply handler look up,
	 * and adds a back stack entry so back returns to step 1.
	 */
	final void showRegisterByEmail() {
		Fragment page2Fragment = new RegisterStep2EmailFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(
				R.anim.slide_left_in, 
				R.anim.push_left_out, 
				R.anim.slide_right_in, 
				R.anim.slide_right_out);	
		ft.replace(R.id.ui_register_fragment_container, page2Fragment, 
				"email_fragment");
		ft.addToBackStack(null);

		ft.commit();
	}

	/**
	 * Shows the dialog before any Facebook work. With no active session it opens one and allows
	 * the login UI; otherwise it attaches the shared callback to the existing session and waits
	 * for its next state change.
	 */
	final void showRegisterByFb() {
		Session session = Session.getActiveSession();

		mProgressDialog.show();
		if (session == null) {
			Session.openActiveSession(RegisterActivity.this, true, fbStatusCallback);
		} else {
			session.addCallback(fbStatusCallback);
		}
	}
	
	/**
	 * Finishing the activity after starting the login screen keeps back from returning into the
	 * sign-up flow.
	 */
	private void showDoLogin() {
		Intent i = new Intent(getApplicationContext(), DoLoginActivity.class);
		
		startActivity(i);
		finish();
	}

	/**
	 * The reply is handled under REGISTER_BY_EMAIL, which either moves to step 3 or puts the
	 * server's error into the subtitle.
	 */
	private void registerByEmail(String email, String password) {
		mSubtitleView.setText(getString(R.string.register_header_subtitle_setting_up));

		API.getSharedInstance(getApplicationContext()).signupWithEmail(this, email, password, mNewsToggleOn);
		mCurrentAPIRequest = CurrentAPIRequest.REGISTER_BY_EMAIL;
	}

	private void registerByFacebook(String userId, String accessToken) {
		mSubtitleView.setText(getString(R.string.register_header_subtitle_setting_up));
		
		API.getSharedInstance(getApplicationContext()).signupWithFacebook(this, userId, accessToken, mNewsToggleOn);
		mCurrentAPIRequest = CurrentAPIRequest.REGISTER_BY_FACEBOOK;
	}

	/**
	 * The flag is set before the step changes, so later Facebook results connect the account
	 * rather than register it again.
	 */
	private void showProfilePictureFragment() {
		mHasCreatedAccount = true;
		Fragment page3Fragment = new RegisterStep3Fragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(
				R.anim.slide_left_in, 
				R.anim.push_left_out, 
				R.anim.slide_right_in, 
				R.anim.slide_right_out);	
		ft.replace(R.id.ui_register_fragment_container, page3Fragment, "pic_fragment");
		ft.addToBackStack(null);

		ft.commit();
		
		// A download happens only when the Facebook reply supplied a picture URL; email sign-ups
		// leave it empty.
		if (mProfilePictureURL.length() > 0) {
			API.getSharedInstance(getApplicationContext()).getGenericURL(this, mProfilePictureURL);
			mCurrentAPIRequest = CurrentAPIRequest.RETRIEVE_PROFILE_PICTURE;
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					// The dialog is hidden and shown again so the new message is displayed; this
					// happens only when it was already showing.
					mProgressDialog.setMessage("Retrieving your profile picture...");
					mProgressDialog.show();
				}
			}
		}
	}

	private void showUserSettingsFragment() {
		Fragment page4Fragment = new RegisterStep4Fragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(
				R.anim.slide_left_in, 
				R.anim.push_left_out, 
				R.anim.slide_right_in, 
				R.anim.slide_right_out);	
		ft.replace(R.id.ui_register_fragment_container, page4Fragment, "settings_fragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Unlike the earlier steps, no custom animations are set, so the badge page appears with the
	 * default transition.
	 */
	private void showAchievementPage() {
		Fragment page5Fragment = new RegisterStep5Fragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		ft.replace(R.id.ui_register_fragment_container, page5Fragment, "achievement");

		ft.addToBackStack(null);

		ft.commit();
	}

	/**
	 * Step 4 may consume back to close its open number picker. Otherwise the normal back stack pop
	 * runs with a slide-out exit animation.
	 */
	@Override
	public void onBackPressed() {
		Fragment frag = getSupportFragmentManager().findFragmentByTag("settings_fragment");
		
		if (frag != null && frag.isAdded()) {
			boolean handled = ((RegisterStep4Fragment) frag).onBackPressed();
			if (handled) {
				return;
			}
		}
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_right_out);
	}
	
	/**
	 * These private accessors are reachable from the nested fragment classes because they share
	 * this outer class.
	 */
	private boolean getHasCreatedAccount() {
		return mHasCreatedAccount;
	}
	
	private String getUsername() {
		return mUsername;
	}
	
	private void setUsername(String usernameIn) {
		mUsername = usernameIn;
	}
	
	private Bitmap getProfilePictureBitmap() {
		return mProfilePictureBitmap;
	}
	
	private void setProfilePictureBitmap(Bitmap bitmapIn) {
		mProfilePictureBitmap = bitmapIn;
	}
	
	private String getBirthdayString() {
		return mBirthdayString;
	}
	
	private String getProfileGender() {
		return mGenderString;
	}
	
	private boolean getShouldAutoFollowFacebookFriends() {
		return mAutoFollowFacebookFriends;
	}

	/**
	 * Replies are routed in a fixed order. A null request kind is logged first; then any social
	 * waiting flag takes the reply; otherwise the reply is dispatched on mCurrentAPIRequest. A
	 * social connect reply is handled only while the request kind is non-null.
	 */
	@Override
	public void onAPICallCompleted(int responseCode, Object responseObj) {
		if (mCurrentAPIRequest == null) {
			Logger.log(Log.ERROR, Constants.TAG, "Unknown API call callback: " + responseObj.toString());
		} else if (isWaitingForFbConnect || isWaitingForTwitterConnect || isWaitingForTumblrConnect) {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			
			// In the social branch the reply is cast to a Jackson tree without a null or type
			// check.
			JsonNode rootNode = (JsonNode) responseObj;
			
			if (isWaitingForFbConnect) {
				// Facebook connect success is recognised by a uid field. The badge is shared with
				// the stored entry id and the step 5 button is marked as done.
				if (rootNode.has("uid")) {
					API.getSharedInstance(getApplicationContext()).shareWorkoutToFacebook(String.valueOf(mBadgeEntryId));

					isWaitingForFbConnect = false;
					
					Fragment frag = getSupportFragmentManager().findFragmentByTag("achievement");
					
					if (frag != null && frag.isAdded()) {
						((RegisterStep5Fragment) frag).markSocialShared("fb");
					}
				} else if (rootNode.has("error")) {
					// On error the message is shown and the waiting flag stays set, so the next
					// reply is also treated as a connect reply.
					Toast.makeText(getApplicationContext(), "Sorry, something went wrong: " + rootNode.path("error").asText(), Toast.LENGTH_LONG).show();
				}
			} else if (isWaitingForTwitterConnect) {
				// Twitter connect success is recognised by a twitter_id field. The fixed message
				// is posted with the badge entry id and no extra argument.
				if (rootNode.has("twitter_id")) {
					String message = "I just received the 'Profile Complete' badge on @WorkoutLog!";
					API.getSharedInstance(getApplicationContext())
						.shareWorkoutToTwitter(message, String.valueOf(mBadgeEntryId), null);
					isWaitingForTwitterConnect = false;
					
					Fragment frag = getSupportFragmentManager().findFragmentByTag("achievement");
					
					if (frag != null && frag.isAdded()) {
						((RegisterStep5Fragment) frag).markSocialShared("twitter");
					}
				} else if (rootNode.has("error")) {
					Toast.makeText(getApplicationContext(), "Sorry, something went wrong: " + rootNode.path("error").asText(), Toast.LENGTH_LONG).show();
				}
			} else if (isWaitingForTumblrConnect) {
				// Tumblr success needs both a success field and a true value; a success field set
				// to false with no error field is silently ignored.
				if (rootNode.has("success") && rootNode.path("success").asBoolean()) {
					API.getSharedInstance(getApplicationContext()).shareWorkoutToTumblr(String.valueOf(mBadgeEntryId));
					isWaitingForTumblrConnect = false;
					
					Fragment frag = getSupportFragmentManager().findFragmentByTag("achievement");
					
					if (frag != null && frag.isAdded()) {
						((RegisterStep5Fragment) frag).markSocialShared("tumblr");
					}
				} else if (rootNode.has("error")) {
					Toast.makeText(getApplicationContext(), "Sorry, something went wrong: " + rootNode.path("error").asText(), Toast.LENGTH_LONG).show();
				}
			}
		} else {
			switch (mCurrentAPIRequest) {
			case REGISTER_BY_EMAIL:
				// A non-200 code or a null body falls through silently and leaves the header
				// button disabled.
				if (responseCode == 200) {
					if (responseObj != null) {
						JsonNode rootNode = (JsonNode) responseObj;

						// On success the numeric f_id and the token are stored through
						// FitApp.setUserCredentials before the username is kept for step 3's
						// field.
						if (rootNode.path("success").asBoolean()) {
							FitApp.setUserCredentials(rootNode.path("f_id").asLong(), rootNode.path("token").asText());

							mUsername = rootNode.path("username").asText();
							showProfilePictureFragment();
						} else {
							// On failure the server's error text replaces the subtitle and the
							// email step is unlocked for another try.
							mSubtitleView.setText(rootNode.path("error").asText());

							RegisterStep2EmailFragment emailFragment = 
									(RegisterStep2EmailFragment) getSupportFragmentManager().findFragmentByTag("email_fragment");
							emailFragment.enableButton();
						}
					}
				}
				break;
			case REGISTER_BY_FACEBOOK:
				if (responseCode == 200) {
					if (responseObj != null) {						
						JsonNode rootNode = (JsonNode) responseObj;
						// Besides the credentials, a Facebook sign-up also supplies the picture
						// URL, gender and birthdate. Step 3 and step 4 read these through the
						// getters, so they must be stored before showProfilePictureFragment.
						if (rootNode.path("success").asBoolean()) {
							FitApp.setUserCredentials(rootNode.path("f_id").asLong(), rootNode.path("token").asText());
							mSignedUpByFacebook = true;

							mUsername = rootNode.path("username").asText();
							mProfilePictureURL = rootNode.path("pic_url").asText();
							mGenderString = rootNode.path("gender").asText();
							mBirthdayString = rootNode.path("birthdate").asText();
							
							if (mProgressDialog != null) {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							}

							showProfilePictureFragment();
						} else {
							// A refused Facebook sign-up shows the error and hides the dialog, but
							// stays on the current step.
							mSubtitleView.setText(rootNode.path("error").asText());
							if (mProgressDialog != null) {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							}
						}
					}
				}
				break;
			case RETRIEVE_PROFILE_PICTURE:
				if (responseCode == 200) {
					if (responseObj != null) {
						// Only a raw byte[] body is decoded; any other body leaves the request
						// kind unchanged and does nothing.
						if (responseObj.getClass().equals(byte[].class)) {
							byte[] responseBytes = (byte[]) responseObj;
							BitmapFactory.Options options = new BitmapFactory.Options();
							// The first decode only reads the size, without allocating pixels, so
							// the sample size can be chosen before the full decode.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(responseBytes, 0, responseBytes.length, options);

							int imageHeight = options.outHeight;
							int imageWidth = options.outWidth;
							// The target is portrait 480x640 unless the image is wider than tall.
							// A 1200x900 image gets 640x480, and a 1000x1000 square gets 480x640
							// because equal sides count as portrait. createScaledBitmap then
							// forces exactly these sizes.
							int targetWidth = 480;
							int targetHeight = 640;
							if (imageWidth > imageHeight) {
								targetWidth = 640;
								targetHeight = 480;
							}

							options.inJustDecodeBounds = false;
							options.inSampleSize = GenericHelper.calculateInSampleSize(imageWidth, imageHeight, targetWidth, targetHeight);
							mProfilePictureBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(responseBytes, 0, responseBytes.length, options), targetWidth, targetHeight, true);

							RegisterStep3Fragment picFragment = 
									(RegisterStep3Fragment) getSupportFragmentManager().findFragmentByTag("pic_fragment");
							// Assumes the picture step is still attached under its tag. The
							// follow-friends dialog opens only after the picture is in place.
							picFragment.setProfilePictureFromFacebook();
							
							if (mProgressDialog != null) {
								if (mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							}

							showFollowFacebookFriendsDialog();

							// Clearing the request kind stops a later unrelated reply from being
							// decoded as a picture again.
							mCurrentAPIRequest = null;
						}
					}
				}
				break;
			case POST_USER_FTUE_DETAILS:
				if (responseCode == 200) {
					if (responseObj != null) {						
						JsonNode rootNode = (JsonNode) responseObj;
						// asBoolean(false) treats a missing or non-boolean success field as
						// failure.
						if (rootNode.path("success").asBoolean(false)) {
							// The next request kind is set before the call, so the badge reply is
							// dispatched correctly.
							mCurrentAPIRequest = CurrentAPIRequest.POST_USER_FINISH_BADGE;
							API.getSharedInstance(getApplicationContext()).postCongratsModal(this);
						} else {
							Logger.log(Log.ERROR, Constants.TAG, "Something went wrong while trying to post ftue-details");
							Toast.makeText(getApplicationContext(), "Sorry, something went wrong :(", Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case POST_USER_FINISH_BADGE:
				if (responseCode == 200) {
					if (responseObj != null) {						
						JsonNode rootNode = (JsonNode) responseObj;
						
						// For an object node, size() counts its fields, so the checks need a
						// badges node with an entry_id inside. Otherwise the id stays 0, and the
						// achievement page is still shown.
						if (rootNode.has("badges")) {
							if (rootNode.path("badges").size() > 0) {
								if (rootNode.path("badges").has("entry_id")) {
									mBadgeEntryId = rootNode.path("badges").path("entry_id").asLong();
								}
							}
						}

						showAchievementPage();
					}
				}
				break;
			}
		}
	}

	/**
	 * Part of the OnAPICallCompleted contract; the API receives the application context, not the
	 * activity.
	 */
	@Override
	public Context getContext() {
		return getApplicationContext();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The OAuth screen returns the access token and secret as extras. The waiting flag is set
		// before the connect call so its reply takes the social branch.
		if (requestCode == ACTIVITY_FOR_RESULT_TWITTER) {
			if (resultCode == Activity.RESULT_OK) {
				String accessToken = data.getStringExtra("access_token");
				String accessTokenSecret = data.getStringExtra("access_token_secret");
				
				isWaitingForTwitterConnect = true;
				API.getSharedInstance(getApplicationContext()).connectToTwitter(this, accessToken, accessTokenSecret);
			} else {
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}
		} else if (requestCode == ACTIVITY_FOR_RESULT_TUMBLR) {
			if (resultCode == Activity.RESULT_OK) {
				String accessToken = data.getStringExtra("access_token");
				String accessTokenSecret = data.getStringExtra("access_token_secret");
				
				isWaitingForTumblrConnect = true;
				API.getSharedInstance(getApplicationContext()).connectToTumblr(this, accessToken, accessTokenSecret);
			} else {
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}
		} else {
			// Every other request code belongs to the Facebook login or permission screens. It
			// must reach the active session, or the session never leaves its pending state.
			super.onActivityResult(requestCode, resultCode, data);
			Session session = Session.getActiveSession();
			if (session != null) {
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Adapts the Facebook SDK callback to onSessionStateChange, ignoring the session and exception
	 * arguments.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(state, exception);
		}
	}

	/**
	 * Walks one step per state change. First it asks for email and birthday once; if email is
	 * still missing after asking, it gives up. Then it asks once for publish permission, and
	 * finally it fetches the user's graph profile. Permission requests come back here through the
	 * status callback when the session state changes.
	 */
	private void onSessionStateChange(SessionState state, Exception exception) {
		Session session = Session.getActiveSession();
		
		if (state.isOpened()) {
			// The token is captured here as final because the graph callback runs later and uses
			// it.
			final String accessToken = session.getAccessToken();
			
			if (mProgressDialog != null) {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
			if (!session.getPermissions().contains("email") && mHaveAskedForReadPermission == false) {
				List<String> readPermissions = new ArrayList<String>();
				readPermissions.add("email");
				readPermissions.add("user_birthday");
				Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(this, readPermissions);
				session.requestNewReadPermissions(permissionsRequest);
				mHaveAskedForReadPermission = true;
			} else if (!session.getPermissions().contains("email") && mHaveAskedForReadPermission == true) {
				Toast.makeText(getApplicationContext(), "Sorry, but we can not sign you up without your e-mail address.", Toast.LENGTH_LONG).show();
				mHaveAskedForReadPermission = false;
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			} else if (!session.getPermissions().contains("publish_stream") 
					&& mHaveAskedForPublishPermission == false) {
				List<String> writePermissions = new ArrayList<String>();
				writePermissions.add("publish_stream");
				Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(this, writePermissions);
				permissionsRequest.setCallback(fbStatusCallback);
				session.requestNewPublishPermissions(permissionsRequest);
				mHaveAskedForPublishPermission = true;
			} else {
				// The outcome depends on mHasCreatedAccount. Before sign-up the graph id and token
				// register a new account; afterwards they connect Facebook to the existing
				// account, whose reply is routed by isWaitingForFbConnect.
				Request request = Request.newMeRequest(session, 
						new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser me, Response response) {
						if (response.getError() != null) {
							mProgressDialog.dismiss();
							if (!mHasCreatedAccount) {
								Toast.makeText(getApplicationContext(), "Unable to Login using Facebook: \n" + response.getError().toString(), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getApplicationContext(), "Unable to connect to Facebook: \n" + response.getError().toString(), Toast.LENGTH_LONG).show();
							}
						} else {
							if (!mHasCreatedAccount) {
								registerByFacebook(me.getId(), accessToken);
							} else {
								isWaitingForFbConnect = true;
								API.getSharedInstance(getApplicationContext()).connectToFacebook(RegisterActivity.this, me.getId(), accessToken);
							}
						}
					}
				});
				Request.executeBatchAsync(request);
			}		
		} else if (session.isClosed()) {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * The dialog can't be cancelled, so the user must answer. The answer is sent later by step 4
	 * as allow_auto_follow_fb_friends.
	 */
	private void showFollowFacebookFriendsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Follow your Friends?")
		.setMessage("If we find any of your friends are already on Melnerio, do you want to follow them?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mAutoFollowFacebookFriends = true;
				dialog.dismiss();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mAutoFollowFacebookFriends = false;
				dialog.dismiss();
			}
		})
		.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void changeSubtitleTo(int resourceId) {
		mSubtitleView.setText(getString(resourceId));
	}

	private void resetSubtitle() {
		mSubtitleView.setText(getString(R.string.register_header_subtitle));
	}

	final void setNewsSetting(boolean mIsOn) {
		mNewsToggleOn = mIsOn;
	}

	/**
	 * Also makes the button visible, because step 1 hides it with GONE and the later steps rely on
	 * this call to bring it back.
	 */
	private void enableHeaderForwardButton() {
		if (mHeaderForwardButton.getVisibility() != View.VISIBLE) {
			mHeaderForwardButton.setVisibility(View.VISIBLE);
		}
		mHeaderForwardButton.setEnabled(true);
	}

	/**
	 * Only disables the button; it stays visible.
	 */
	private void disableHeaderForwardButton() {
		mHeaderForwardButton.setEnabled(false);
	}
	
	private void hideHeaderForwardButton() {
		mHeaderForwardButton.setVisibility(View.GONE);
	}
	
	/**
	 * Clearing the request kind means the reply to this post goes to the unknown-callback branch
	 * and is only logged. The flow instead continues through the dialog chain that step 4 opens
	 * next.
	 */
	private void postFTUEDetails(List<NameValuePair> parameters) {
		mCurrentAPIRequest = null;
		API.getSharedInstance(this).postFTUEUserDetails(this, parameters);
		disableHeaderForwardButton();
	}
	
	/**
	 * The request kind is set after the call, so this post's reply is dispatched as
	 * POST_USER_FTUE_DETAILS, which then requests the badge.
	 */
	private void postFTUEModalDetails(List<NameValuePair> parameters) {
		mCurrentAPIRequest = null;
		API.getSharedInstance(this).postFTUEModalDetails(this, parameters);
		mCurrentAPIRequest = CurrentAPIRequest.POST_USER_FTUE_DETAILS;
		disableHeaderForwardButton();
	}
	
	/**
	 * After a Facebook sign-up the badge is shared straight away. Otherwise a non-cancelable
	 * dialog replaces the field and a session is opened. Because an account already exists,
	 * onSessionStateChange then connects Facebook, and the share happens in onAPICallCompleted.
	 */
	final void shareBadgeToFb() {
		if (mSignedUpByFacebook) {
			API.getSharedInstance(getApplicationContext()).shareWorkoutToFacebook(String.valueOf(mBadgeEntryId));
			
			Fragment frag = getSupportFragmentManager().findFragmentByTag("achievement");
			
			if (frag != null && frag.isAdded()) {
				((RegisterStep5Fragment) frag).markSocialShared("fb");
			}
		} else {
			Session.StatusCallback fbStatusCallback = new SessionStatusCallback();
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("One Moment");
			mProgressDialog.setMessage("Attempting connection to Facebook...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			Session session = Session.getActiveSession();

			// A session that has been created but neither opened nor closed is opened for reading
			// in place. In every other case a new active session is opened with the login UI
			// allowed.
			if (session != null && !session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this).setCallback(fbStatusCallback));
			} else {
				Session.openActiveSession(RegisterActivity.this, true, fbStatusCallback);
			}
		}
	}
	
	/**
	 * The request token has to be fetched over the network first, so the dialog stays up while the
	 * background task runs and then launches the OAuth screen.
	 */
	final void shareBadgeToTwitter() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("One Moment");
		mProgressDialog.setMessage("Attempting connection to Twitter...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		new StartOAuthConnectionTask("Twitter").execute();
	}
	
	final void shareBadgeToTumblr() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("One Moment");
		mProgressDialog.setMessage("Attempting connection to Tumblr...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		new StartOAuthConnectionTask("Tumblr").execute();
	}
	
	/**
	 * Runs the first OAuth step off the UI thread and hands the request token to the connect
	 * screen. Any type other than "twitter", ignoring case, takes the Tumblr endpoints and keys.
	 */
	private class StartOAuthConnectionTask extends AsyncTask<Void, Void, String> {
		private OAuthConsumer mConsumer;
		private String mType;
		
		public StartOAuthConnectionTask(String type) {
			mType = type;
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String authUrl = null;
			mConsumer = null;
			OAuthProvider mProvider;
			
			if (mType.equalsIgnoreCase("twitter")) {
				mConsumer = new CommonsHttpOAuthConsumer(Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_SECRET_KEY);
				mProvider = new CommonsHttpOAuthProvider(
						"https://api.twitter.com/oauth/request_token",
						"https://api.twitter.com/oauth/access_token",
						"https://api.twitter.com/oauth/authenticate");
			} else {
				mConsumer = new CommonsHttpOAuthConsumer(Constants.TUMBLR_CONSUMER_KEY, Constants.TUMBLR_SECRET_KEY);
				mProvider = new CommonsHttpOAuthProvider(
						"https://www.tumblr.com/oauth/request_token",
						"https://www.tumblr.com/oauth/access_token",
						"https://www.tumblr.com/oauth/authorize");
			}
			
			// Each service gets its own redirect URL; the default is the Twitter one, replaced
			// only for Tumblr.
			try {
				String redirectUrl = "https://www.workoutlog.example/social/twitter/redirect/";
				
				if (mType.equalsIgnoreCase("tumblr")) {
					redirectUrl = "https://www.workoutlog.example/social/tumblr/redirect/";
				}
				
				// Signpost stores the request token and secret on the consumer here. onPostExecute
				// reads them, so the consumer must be kept. On any exception the stack trace is
				// printed and a null URL is returned.
				authUrl = mProvider.retrieveRequestToken(mConsumer, redirectUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return authUrl;
		}
		
		@Override
		protected void onPostExecute(String authUrl) {			
			// Runs on the UI thread. It passes the auth URL and the request token pair to
			// ConnectOAuthActivity, and the result comes back in the activity's onActivityResult
			// under the request code chosen below.
			Intent i = new Intent(getApplicationContext(), ConnectOAuthActivity.class);
			
			i.putExtra("auth_url", authUrl);
			i.putExtra("request_token", mConsumer.getToken());
			i.putExtra("request_token_secret", mConsumer.getTokenSecret());
			i.putExtra("type", mType);
			
			// Open the OAuth connect screen
			if (mType.equalsIgnoreCase("twitter")) {
				startActivityForResult(i, ACTIVITY_FOR_RESULT_TWITTER);
			} else {
				startActivityForResult(i, ACTIVITY_FOR_RESULT_TUMBLR);
			}
			overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
		}
	}
	
	/**
	 * First step: choose email or Facebook sign-up and set the news preference. The header forward
	 * button is hidden here because this step has nothing to submit.
	 */
	public static class RegisterStep1Fragment extends Fragment {

		private View mBaseView;
		private Button mFacebookButton;
		private Button mEmailButton;
		private TextView mTermsTextView;
		Switch mNewsToggle;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mBaseView = inflater.inflate(R.layout.ui_register_fragment_1, container, false);
			mNewsToggle = (Switch) mBaseView.findViewById(R.id.ui_register_news_button);
			mFacebookButton = (Button) mBaseView.findViewById(R.id.ui_register_button_facebook);
			mEmailButton = (Button) mBaseView.findViewById(R.id.ui_register_button_email);
			mTermsTextView = (TextView) mBaseView.findViewById(R.id.ui_register_footer_terms);

			return mBaseView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			setFonts();
			setupTermsLinks();

			mEmailButton.setOnClickListener(onRegisterByEmailClickListener);
			mFacebookButton.setOnClickListener(new FacebookButtonClickListener(this));
			((RegisterActivity) getActivity()).hideHeaderForwardButton();
		}

		private void setFonts() {
			FontHelper fontUtil = FontHelper.getInstance(getActivity());

			mFacebookButton.setTypeface(fontUtil.getFontLight());
			mEmailButton.setTypeface(fontUtil.getFontLight());
			mNewsToggle.setSwitchTypeface(fontUtil.getFontBold());
			TextView newsCaptionView = (TextView) mBaseView.findViewById(R.id.ui_register_news_button_label);
			newsCaptionView.setTypeface(fontUtil.getFontLight());
			mTermsTextView.setTypeface(fontUtil.getFontLight());
		}

		/**
		 * The link ranges are found with indexOf on the string resource. The text must contain
		 * "Terms" before " and", and "Privacy" before its first "."; otherwise setSpan gets a bad
		 * range and throws.
		 */
		private void setupTermsLinks() {
			String footerTermsString = getString(R.string.register_footer_terms);
			SpannableString spannableString = new SpannableString(footerTermsString);
			//Links to the Terms
			spannableString.setSpan(new URLSpan("https://www.workoutlog.example/tos/"), footerTermsString.indexOf("Terms"), 
					footerTermsString.indexOf(" and"),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new URLSpan("https://www.workoutlog.example/privacy-policy/"), footerTermsString.indexOf("Privacy"), 
					footerTermsString.indexOf("."),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTermsTextView.setText(spannableString);
			// Without a LinkMovementMethod the URL spans would show but would not respond to taps.
			mTermsTextView.setMovementMethod(new LinkMovementMethod());
		}

		private View.OnClickListener onRegisterByFbClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((RegisterActivity) getActivity()).showRegisterByFb();
			}

		};

		/**
		 * Stores the switch state in the activity before the email step opens, so registerByEmail
		 * sends it.
		 */
		private View.OnClickListener onRegisterByEmailClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((RegisterActivity) getActivity()).setNewsSetting(mNewsToggle.isChecked());
				((RegisterActivity) getActivity()).showRegisterByEmail();
			}

		};
	}

	/**
	 * Email and password form. It submits once and then locks until the activity reports a failure
	 * through enableButton.
	 */
	public static class RegisterStep2EmailFragment extends Fragment {

		private View mBaseView;
		private EditText mEmailEditText;
		private EditText mPasswordEditText;
		/**
		 * Guards against a second submit while the first sign-up is in flight; only enableButton
		 * resets it.
		 */
		private boolean mIsCreatingAccount = false;
		private boolean mHasCreatedAccount = false;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mBaseView = inflater.inflate(R.layout.ui_register_fragment_2_email, container, false);
			mEmailEditText = (EditText) mBaseView.findViewById(R.id.ui_register_edittext_email);
			mPasswordEditText = (EditText) mBaseView.findViewById(R.id.ui_register_edittext_password);

			return mBaseView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			setFonts();
			// Copied when the view is created. On returning to this step after an account exists,
			// the create action just moves forward to the picture step.
			mHasCreatedAccount = ((RegisterActivity) getActivity()).getHasCreatedAccount();
			((RegisterActivity) getActivity()).changeSubtitleTo(R.string.register_header_subtitle_enter_details);
			((RegisterActivity) getActivity()).enableHeaderForwardButton();
			
			mPasswordEditText.setOnEditorActionListener(onPasswordEditorActionListener);
		}

		private void setFonts() {
			FontHelper fontUtil = FontHelper.getInstance(getActivity());

			mEmailEditText.setTypeface(fontUtil.getFont());
			mPasswordEditText.setTypeface(fontUtil.getFont());
		}

		/**
		 * Both fields must be non-empty, otherwise nothing happens. The soft keyboard is hidden
		 * after submitting so the subtitle and any error stay visible.
		 */
		final void onCreateButtonClicked() {
			if (!mIsCreatingAccount && !mHasCreatedAccount) {
				if (mEmailEditText.getText().toString().length() > 0 && mPasswordEditText.getText().toString().length() > 0) {
					((RegisterActivity) getActivity()).disableHeaderForwardButton();
					((RegisterActivity) getActivity()).registerByEmail(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
					((RegisterActivity) getActivity()).disableHeaderForwardButton();
					mIsCreatingAccount = true;
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
				}
			} else if (mHasCreatedAccount) {
				((RegisterActivity) getActivity()).showProfilePictureFragment();
			}
		}
		
		private TextView.OnEditorActionListener onPasswordEditorActionListener =
				new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent event) {
				// Only the GO action submits. Returning false lets the default editor handling
				// continue.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onCreateButtonClicked();
				}

				return false;
			}

		};

		/**
		 * Called by the activity after a refused email sign-up, so the user can correct the fields
		 * and submit again.
		 */
		public void enableButton() {
			mIsCreatingAccount = false;

			((RegisterActivity) getActivity()).enableHeaderForwardButton();
		}

		/**
		 * Restores the default subtitle when this step's view is torn down, such as when going
		 * back to step 1.
		 */
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			
			((RegisterActivity) getActivity()).resetSubtitle();
		}
	}

	/**
	 * Third step: pick a profile picture from the camera or gallery and edit the username. Both
	 * are sent when moving on to step 4.
	 */
	public static class RegisterStep3Fragment extends Fragment {

		private View mBaseView;
		private ImageButton mPicImageButton;
		private EditText mUsernameEditText;
		private boolean mIsProfilePictureChanged = false;
		/**
		 * Absolute path of the camera's output file; null when the file was not writable, and the
		 * camera result is then ignored.
		 */
		private String cameraImageLocation;
		
		/**
		 * Request codes for this fragment's own startActivityForResult calls; the fragment's
		 * onActivityResult receives them.
		 */
		private final int CAMERA_REQUEST_CODE = 1071;
		private final int GALLERY_REQUEST_CODE = 1072;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mBaseView = inflater.inflate(R.layout.ui_register_fragment_3, container, false);
			mPicImageButton = (ImageButton) mBaseView.findViewById(R.id.ui_register_button_choose_pic);
			mUsernameEditText = (EditText) mBaseView.findViewById(R.id.ui_register_edittext_username);
			
			return mBaseView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			setFonts();
			mPicImageButton.setOnClickListener(onProfilePicButtonClickListener);
			// Prefilled from the sign-up reply. onNextButtonHit compares the edited text against
			// this value.
			mUsernameEditText.setText(((RegisterActivity) getActivity()).getUsername());
			((RegisterActivity) getActivity()).changeSubtitleTo(R.string.register_header_subtitle_picture);
			((RegisterActivity) getActivity()).enableHeaderForwardButton();
			FlurryAgent.logEvent("picture_view");
		}
		
		private void setFonts() {
			FontHelper fontUtil = FontHelper.getInstance(getActivity());
			
			mUsernameEditText.setTypeface(fontUtil.getFont());
		}
		
		private View.OnClickListener onProfilePicButtonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Set your Profile Picture")
				.setItems(new String[] { "Take Picture", "Choose from Gallery" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the camera and index 1 the gallery, matching the order of the
						// item labels.
						switch (which) {
						case 0:
							getImageFromCamera();
							break;
						case 1:
							getImageFromGallery();
							break;
						}
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();	
			}
			
		};
		
		/**
		 * Creates a uniquely named temp file under the app's cache folder on external storage and
		 * asks the camera to write the full image there. If the file can't be created, the camera
		 * is not started.
		 */
		final void getImageFromCamera() {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File imageLocation = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melnerio.app/cache/");
			if (!imageLocation.exists()) {
				imageLocation.mkdirs();
			}
			File imageFile = null;
			
			try {
				imageFile = File.createTempFile("user_profile_pic", ".png", imageLocation);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			if (imageFile.canWrite()) {
				cameraImageLocation = imageFile.getAbsolutePath();
			}
			
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(intent, CAMERA_REQUEST_CODE);
		}
		
		final void getImageFromGallery() {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);

			startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST_CODE);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A camera result needs the recorded path; a gallery result needs a data URI. A
			// cancelled result changes nothing.
			if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				if (cameraImageLocation != null) {
					loadAndScaleBitmap(cameraImageLocation, null);
					mIsProfilePictureChanged = true;
				}
			} else if (requestCode == GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri = data.getData();
				
				if (selectedImageUri != null) {					
					// URIs without a content scheme are read as a file path. Content URIs are
					// opened through the content resolver.
					if (!selectedImageUri.toString().contains("content:")) {
						loadAndScaleBitmap(selectedImageUri.getPath(), null);
					} else {
						loadAndScaleBitmap(null, selectedImageUri);
					}
					// Set only for pictures picked here. A picture downloaded from Facebook leaves
					// it false, so onNextButtonHit uploads only local picks.
					mIsProfilePictureChanged = true;
				}
			}
		}
		
		/**
		 * Decodes twice, once for the size and once for the pixels with a sample size. It rotates
		 * by the stored image rotation, scales to exactly 480x640 or 640x480, stores the result in
		 * the activity and shows it on the button. The targets come from the size before rotation.
		 */
		private void loadAndScaleBitmap(String filePath, Uri contentUri) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			if (filePath != null) {
				BitmapFactory.decodeFile(filePath, options);
			} else {
				InputStream imageStream;
				try {
					// The content stream is opened again for the second decode because the bounds
					// pass has already consumed it. If the file can't be found, the method returns
					// and the previous picture is kept.
					imageStream = getActivity().getContentResolver().openInputStream(contentUri);
				} catch (FileNotFoundException e) {
					return;
				}
				try {
					BitmapFactory.decodeStream(imageStream, null, options);
				} finally {
					closeStream(imageStream);
				}
			}
			
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			int targetWidth = 480;
			int targetHeight = 640;
			if (imageWidth > imageHeight) {
				targetWidth = 640;
				targetHeight = 480;
			}
			
			options.inJustDecodeBounds = false;
			options.inSampleSize = GenericHelper.calculateInSampleSize(imageWidth, imageHeight, targetWidth, targetHeight);
			
			Bitmap scaledBitmap;
			if (filePath != null) {
				scaledBitmap = BitmapFactory.decodeFile(filePath, options);
			} else {
				InputStream imageStream;
				try {
					imageStream = getActivity().getContentResolver().openInputStream(contentUri);
				} catch (FileNotFoundException e) {
					return;
				}
				try {
					scaledBitmap = BitmapFactory.decodeStream(imageStream, null, options);
				} finally {
					closeStream(imageStream);
				}
			}
			
			float rotationValue;
			
			if (filePath != null) {
				rotationValue = GenericHelper.rotationForImage(getActivity().getApplicationContext(), Uri.fromFile(new File(filePath)));
			} else {
				rotationValue = GenericHelper.rotationForImage(getActivity().getApplicationContext(), contentUri);
			}
			
			// A failed rotation only prints the trace and keeps the unrotated bitmap.
			if (rotationValue != 0) {
				try {
					Matrix matrix = new Matrix();
					matrix.preRotate(rotationValue);
					scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			((RegisterActivity) getActivity()).setProfilePictureBitmap(Bitmap.createScaledBitmap(scaledBitmap, targetWidth, targetHeight, true));
			
			// Only the camera's temp file is deleted after decoding; gallery files are never
			// touched.
			if (filePath != null && filePath.equals(cameraImageLocation)) {
				File imageFile = new File(filePath);
				imageFile.delete();
			}
			
			mPicImageButton.setBackgroundDrawable(new BitmapDrawable(((RegisterActivity) getActivity()).getProfilePictureBitmap()));
			mPicImageButton.setImageResource(R.drawable.register_button_cam_pressed);
		}
		
		/**
		 * Close failures are printed and otherwise ignored, so the finally blocks above can't
		 * throw.
		 */
		private static void closeStream(InputStream stream) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Called by the activity once the Facebook picture has been decoded into the shared
		 * bitmap.
		 */
		private void setProfilePictureFromFacebook() {
			mPicImageButton.setBackgroundDrawable(new BitmapDrawable(((RegisterActivity) getActivity()).getProfilePictureBitmap()));
			mPicImageButton.setImageResource(R.drawable.register_button_cam_pressed);
		}
		
		/**
		 * Uploads the picture as PNG only if it was picked here. It posts the username only if the
		 * trimmed text differs from the stored one, and then always moves to step 4 without
		 * waiting for either post. Both posts pass a null listener. If the stored name is "sam",
		 * typing " sam " sends nothing; typing "sam2" stores and posts "sam2" untrimmed.
		 */
		private void onNextButtonHit() {
			if (mIsProfilePictureChanged) {
				if (((RegisterActivity) getActivity()).getProfilePictureBitmap() != null) {
					ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
					((RegisterActivity) getActivity()).getProfilePictureBitmap().compress(Bitmap.CompressFormat.PNG, 90, bitmapStream);
					byte[] bitmapByteArray = bitmapStream.toByteArray();
					API.getSharedInstance(getActivity()).postProfilePicture(null, bitmapByteArray); 
				}
			}
			if (!mUsernameEditText.getText().toString().trim().equals(((RegisterActivity) getActivity()).getUsername())) {
				((RegisterActivity) getActivity()).setUsername(mUsernameEditText.getText().toString());
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("username", ((RegisterActivity) getActivity()).getUsername()));
				API.getSharedInstance(getActivity()).postUserSettings(null, parameters);
			}
			
			((RegisterActivity) getActivity()).showUserSettingsFragment();
		}
	}

	/**
	 * Fourth step: gender, birth date, height and weight, edited through five shared number
	 * wheels. Pressing next posts them and starts the interests, gym and fitness-level dialogs.
	 */
	public static class RegisterStep4Fragment extends Fragment {

		private View mBaseView;
		private Switch mShowAgeToggle;
		private Switch mShowHeightToggle;
		private Button mGenderMaleButton;
		private Button mGenderFemaleButton;
		Button mAgeButton;
		Button mHeightButton;
		Button mWeightButton;
		/**
		 * Exactly one of these should be non-zero, because that marks which unit the height uses.
		 * checkIfCanProceed enforces this and onNextButtonHit relies on it.
		 */
		int mHeightInches = 0;
		int mHeightCentimeters = 0;
		boolean mIsWeightMetric;
		double mWeight;
		boolean mIsMalePressed;
		boolean mIsFemalePressed;
		RelativeLayout mNumberPickerRootContainer;
		TextView mNumberPickerTitle;
		NumberPicker mNumberPicker1;
		NumberPicker mNumberPicker2;
		NumberPicker mNumberPicker3;
		NumberPicker mNumberPicker4;
		NumberPicker mNumberPicker5;
		RelativeLayout mNumberPickerContainer1;
		RelativeLayout mNumberPickerContainer2;
		RelativeLayout mNumberPickerContainer3;
		RelativeLayout mNumberPickerContainer4;
		RelativeLayout mNumberPickerContainer5;
		
		/**
		 * Which value the wheels are editing; null means the picker panel is closed.
		 */
		PossibleNumberPickerCase mNumberPickerCase;
		Calendar mBirthdate;
		int mFitnessLevel;
		boolean mHasGymAccess;
		List<String> mTags;

		enum PossibleNumberPickerCase {
			AGE,
			HEIGHT,
			WEIGHT
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mBaseView = inflater.inflate(R.layout.ui_register_fragment_4, container, false);
			mShowAgeToggle = (Switch) mBaseView.findViewById(R.id.ui_register_show_age_toggle);
			mShowHeightToggle = (Switch) mBaseView.findViewById(R.id.ui_register_show_height_toggle);
			mAgeButton = (Button) mBaseView.findViewById(R.id.ui_register_age_button);
			mHeightButton = (Button) mBaseView.findViewById(R.id.ui_register_height_button);
			mWeightButton = (Button) mBaseView.findViewById(R.id.ui_register_weight_button);
			mGenderMaleButton = (Button) mBaseView.findViewById(R.id.ui_register_gender_male_button);
			mGenderFemaleButton = (Button) mBaseView.findViewById(R.id.ui_register_gender_female_button);

			mNumberPickerRootContainer = (RelativeLayout) mBaseView.findViewById(R.id.ui_register_4_sliding_container);
			mNumberPickerTitle = (TextView) mBaseView.findViewById(R.id.ui_register_4_sliding_container_title);
			mNumberPicker1 = (NumberPicker) mBaseView.findViewById(R.id.ui_register_4_sliding_one);
			mNumberPicker2 = (NumberPicker) mBaseView.findViewById(R.id.ui_register_4_sliding_two);
			mNumberPicker3 = (NumberPicker) mBaseView.findViewById(R.id.ui_register_4_sliding_three);
			mNumberPicker4 = (NumberPicker) mBaseView.findViewById(R.id.ui_register_4_sliding_four);
			mNumberPicker5 = (NumberPicker) mBaseView.findViewById(R.id.ui_register_4_sliding_five);
			mNumberPickerContainer1 = (RelativeLayout) mBaseView.findViewById(R.id.ui_register_4_sliding_one_container);
			mNumberPickerContainer2 = (RelativeLayout) mBaseView.findViewById(R.id.ui_register_4_sliding_two_container);
			mNumberPickerContainer3 = (RelativeLayout) mBaseView.findViewById(R.id.ui_register_4_sliding_three_container);
			mNumberPickerContainer4 = (RelativeLayout) mBaseView.findViewById(R.id.ui_register_4_sliding_four_container);
			mNumberPickerContainer5 = (RelativeLayout) mBaseView.findViewById(R.id.ui_register_4_sliding_five_container);

			mGenderMaleButton.setOnClickListener(onGenderMaleClickListener);
			mGenderFemaleButton.setOnClickListener(onGenderFemaleClickListener);

			return mBaseView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			setFonts();
			((RegisterActivity) getActivity()).disableHeaderForwardButton();
			((RegisterActivity) getActivity()).changeSubtitleTo(R.string.register_header_subtitle_settings);

			// All wheels start as single digits from 0 to 9; the picker modes later change labels
			// and ranges.
			mNumberPicker1.setMaxValue(9);
			mNumberPicker1.setMinValue(0);
			mNumberPicker1.setWrapSelectorWheel(false);
			mNumberPicker1.setInputControlsEnabled(false);
			mNumberPicker1.setSelectionDivider(getResources().getDrawable(R.drawable.np_numberpicker_selection_divider));
			mNumberPicker1.setOnValueChangedListener(onNumberPickerValueChanged);
			mNumberPicker2.setMaxValue(9);
			mNumberPicker2.setMinValue(0);
			mNumberPicker2.setWrapSelectorWheel(false);
			mNumberPicker2.setInputControlsEnabled(false);
			mNumberPicker2.setSelectionDivider(getResources().getDrawable(R.drawable.np_numberpicker_selection_divider));
			mNumberPicker2.setOnValueChangedListener(onNumberPickerValueChanged);
			mNumberPicker3.setMaxValue(9);
			mNumberPicker3.setMinValue(0);
			mNumberPicker3.setWrapSelectorWheel(false);
			mNumberPicker3.setInputControlsEnabled(false);
			mNumberPicker3.setSelectionDivider(getResources().getDrawable(R.drawable.np_numberpicker_selection_divider));
			mNumberPicker3.setOnValueChangedListener(onNumberPickerValueChanged);
			mNumberPicker4.setMaxValue(9);
			mNumberPicker4.setMinValue(0);
			mNumberPicker4.setWrapSelectorWheel(false);
			mNumberPicker4.setInputControlsEnabled(false);
			mNumberPicker4.setSelectionDivider(getResources().getDrawable(R.drawable.np_numberpicker_selection_divider));
			mNumberPicker4.setOnValueChangedListener(onNumberPickerValueChanged);
			mNumberPicker5.setMaxValue(9);
			mNumberPicker5.setMinValue(0);
			mNumberPicker5.setWrapSelectorWheel(false);
			mNumberPicker5.setInputControlsEnabled(false);
			mNumberPicker5.setSelectionDivider(getResources().getDrawable(R.drawable.np_numberpicker_selection_divider));
			mNumberPicker5.setOnValueChangedListener(onNumberPickerValueChanged);

			String genderString = ((RegisterActivity) getActivity()).getProfileGender();
			String birthdayString = ((RegisterActivity) getActivity()).getBirthdayString();

			// Only the exact codes "M" and "F" from the Facebook reply preselect a gender;
			// anything else leaves both unset.
			if (genderString.equals("M")) {
				mIsMalePressed = true;
			} else if (genderString.equals("F")) {
				mIsFemalePressed = true;
			}

			// Birthdays arrive as yyyy-MM-dd. A parse failure is logged and falls back to the
			// default below.
			if (!birthdayString.equals("")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

				try {
					mBirthdate = Calendar.getInstance();
					mBirthdate.setTime(dateFormat.parse(birthdayString));
				} catch (ParseException e) {
					Logger.log(Log.ERROR, Constants.TAG, "Unable to parse date: " + birthdayString);
					mBirthdate = null;
				}
			} 

			// mBirthdate is still null here only when no birthday string was supplied or it could
			// not be parsed. The default
			// is exactly 18 years before today.
			if (mBirthdate == null) {
				Calendar newDate = Calendar.getInstance();

				newDate.add(Calendar.YEAR, -18);
				mBirthdate = newDate;
			}
			
			// Starting values make the form valid apart from gender: 60 inches shows as 5'0" and
			// the weight shows as 100.0lb.
			mHeightInches = 60;
			mHeightCentimeters = 0;
			mWeight = 100;

			updateAgeButton();
			updateHeightButton();
			updateGenderButtons();
			updateWeightButton();

			mAgeButton.setOnClickListener(new AgeClickListener(this));
			mHeightButton.setOnClickListener(new HeightClickListener(this));
			mWeightButton.setOnClickListener(new WeightClickListener(this));
			FlurryAgent.logEvent("info_view");
		}

		private void setFonts() {
			FontHelper fontUtil = FontHelper.getInstance(getActivity());

			mShowAgeToggle.setSwitchTypeface(fontUtil.getFontBold());
			mShowHeightToggle.setSwitchTypeface(fontUtil.getFontBold());
			mAgeButton.setTypeface(fontUtil.getFont());
			mHeightButton.setTypeface(fontUtil.getFont());
			mWeightButton.setTypeface(fontUtil.getFont());
			mGenderMaleButton.setTypeface(fontUtil.getFont());
			mGenderFemaleButton.setTypeface(fontUtil.getFont());

			mNumberPicker1.setBoldTypeface(fontUtil.getFont());
			mNumberPicker1.setRegularTypeface(fontUtil.getFont());
			mNumberPicker2.setBoldTypeface(fontUtil.getFont());
			mNumberPicker2.setRegularTypeface(fontUtil.getFont());
			mNumberPicker3.setBoldTypeface(fontUtil.getFont());
			mNumberPicker3.setRegularTypeface(fontUtil.getFont());
			mNumberPicker4.setBoldTypeface(fontUtil.getFont());
			mNumberPicker4.setRegularTypeface(fontUtil.getFont());
			mNumberPicker5.setBoldTypeface(fontUtil.getFont());
			mNumberPicker5.setRegularTypeface(fontUtil.getFont());
			mNumberPickerTitle.setTypeface(fontUtil.getFont());

			TextView ageCaptionView = (TextView) mBaseView.findViewById(R.id.ui_register_show_age_toggle_label);
			ageCaptionView.setTypeface(fontUtil.getFontLight());
			TextView heightCaptionView = (TextView) mBaseView.findViewById(R.id.ui_register_show_height_toggle_label);
			heightCaptionView.setTypeface(fontUtil.getFontLight());
			TextView weightCaptionView = (TextView) mBaseView.findViewById(R.id.ui_register_show_weight_toggle_label);
			weightCaptionView.setTypeface(fontUtil.getFontLight());
			TextView genderCaptionView = (TextView) mBaseView.findViewById(R.id.ui_register_show_gender_toggle_label);
			genderCaptionView.setTypeface(fontUtil.getFontLight());
			TextView explainationView = (TextView) mBaseView.findViewById(R.id.ui_register_4_terms);
			explainationView.setTypeface(fontUtil.getFontLight());
		}

		/**
		 * Returns true only when it closed an open picker, so the activity skips its own back
		 * handling; it also resets all three value buttons to their unselected background.
		 */
		private boolean onBackPressed() {
			boolean handled = false;
			if (mNumberPickerRootContainer.getVisibility() != View.GONE) {
				mHeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
				mWeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
				mAgeButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
				mNumberPickerRootContainer.setVisibility(View.GONE);
				mNumberPickerCase = null;
				
				handled = true;
			}
			return handled;
		}
		
		/**
		 * The two gender buttons are exclusive: pressing one clears the other, then the buttons
		 * are restyled and the form is rechecked.
		 */
		private View.OnClickListener onGenderMaleClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsFemalePressed) {
					mIsFemalePressed = false;
				}
				mIsMalePressed = true;

				updateGenderButtons();
				checkIfCanProceed();
			}
		};

		private View.OnClickListener onGenderFemaleClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsMalePressed) {
					mIsMalePressed = false;
				}
				mIsFemalePressed = true;

				updateGenderButtons();
				checkIfCanProceed();
			}
		};

		private View.OnClickListener onAgeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar today = Calendar.getInstance();
				int yearStart = today.get(Calendar.YEAR) - 70;
				int yearEnd = today.get(Calendar.YEAR) - 13;

				if (mNumberPickerCase != PossibleNumberPickerCase.AGE) {
					mNumberPickerContainer1.setVisibility(View.GONE);
					mNumberPickerContainer2.setVisibility(View.GONE);
					mNumberPickerContainer3.setVisibility(View.GONE);
					mNumberPickerContainer4.setVisibility(View.GONE);
					mNumberPickerContainer5.setVisibility(View.GONE);
					mNumberPickerCase = PossibleNumberPickerCase.AGE;
					mAgeButton.setBackgroundResource(R.drawable.background_empty_selected_blue);
					mNumberPickerRootContainer.setVisibility(View.VISIBLE);
					mNumberPickerContainer3.setVisibility(View.VISIBLE);
					mNumberPickerTitle.setText("What year were you born?");
					mNumberPicker1.setDisplayedValues(new String[] {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"});
					mNumberPicker1.setValue(0);
					mNumberPicker1.setMinValue(0);
					mNumberPicker1.setMaxValue(11);
					mNumberPicker2.setDisplayedValues(null);
					mNumberPicker2.setValue(0);
					mNumberPicker2.setMinValue(1);
					mNumberPicker2.setMaxValue(31);
					mNumberPicker3.setDisplayedValues(null);
					mNumberPicker3.setValue(yearEnd);
					mNumberPicker3.setMinValue(yearStart);
					mNumberPicker3.setMaxValue(yearEnd);
				} else {
					mNumberPickerRootContainer.setVisibility(View.GONE);
					mNumberPickerCase = null;
					mAgeButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
				}
			}
		};

		private View.OnClickListener onHeightClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNumberPickerCase != PossibleNumberPickerCase.HEIGHT) {
					mNumberPickerContainer1.setVisibility(View.GONE);
					mNumberPickerContainer2.setVisibility(View.GONE);
					mNumberPickerContainer3.setVisibility(View.GONE);
					mNumberPickerContainer4.setVisibility(View.GONE);
					mNumberPickerContainer5.setVisibility(View.GONE);
					mNumberPickerCase = PossibleNumberPickerCase.HEIGHT;
					mHeightButton.setBackgroundResource(R.drawable.background_empty_selected_blue);
					mNumberPickerRootContainer.setVisibility(View.VISIBLE);
					mNumberPickerContainer2.setVisibility(View.VISIBLE);
					mNumberPickerContainer5.setVisibility(View.VISIBLE);
					mNumberPickerTitle.setText("How tall are you?");
					mNumberPicker1.setDisplayedValues(new String[] {"0'", "1'", "2'", "3'", "4'", "5'", "6'", "7'"});
					mNumberPicker1.setValue(5);
					mNumberPicker1.setMinValue(0);
					mNumberPicker1.setMaxValue(7);
					mNumberPicker2.setDisplayedValues(null);
					mNumberPicker2.setValue(11);
					mNumberPicker2.setMinValue(0);
					mNumberPicker2.setMaxValue(11);
					mNumberPicker5.setValue(0);
				} else {
					mNumberPickerRootContainer.setVisibility(View.GONE);
					mNumberPickerCase = null;
					mHeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
				}
			}
		};

		private View.OnClickListener onWeightClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNumberPickerCase != PossibleNumberPickerCase.WEIGHT) {
					mNumberPickerContainer1.setVisibility(View.GONE);
					mNumberPickerContainer2.setVisibility(View.GONE);
					mNumberPickerContainer3.setVisibility(View.GONE);
					mNumberPickerContainer4.setVisibility(View.GONE);
					mNumberPickerContainer5.setVisibility(View.GONE);
					mNumberPickerCase = PossibleNumberPickerCase.WEIGHT;
					mWeightButton.setBackgroundResource(R.drawable.background_empty_selected_blue);
					mNumberPickerRootContainer.setVisibility(View.VISIBLE);
					mNumberPickerContainer1.setVisibility(View.VISIBLE);
					mNumberPickerContainer2.setVisibility(View.VISIBLE);
					mNumberPickerContainer3.setVisibility(View.VISIBLE);
					mNumberPickerContainer4.setVisibility(View.VISIBLE);
					mNumberPickerContainer5.setVisibility(View.VISIBLE);
					mNumberPickerTitle.setText("How much do you weigh?");
					mNumberPicker1.setDisplayedValues(new String[] {"0", "1", "2", "3", "4", "5", "6"});
					mNumberPicker1.setValue(1);
					mNumberPicker1.setMinValue(0);
					mNumberPicker1.setMaxValue(6);
					mNumberPicker2.setDisplayedValues(null);
					mNumberPicker2.setValue(2);
					mNumberPicker2.setMinValue(0);
					mNumberPicker2.setMaxValue(9);
					mNumberPicker3.setDisplayedValues(null);
					mNumberPicker3.setValue(0);
					mNumberPicker3.setMinValue(0);
					mNumberPicker3.setMaxValue(9);
					mNumberPicker4.setDisplayedValues(new String[] {".0", ".5"});
					mNumberPicker4.setMinValue(0);
					mNumberPicker4.setMaxValue(1);
					mNumberPicker4.setValue(0);
					mNumberPicker5.setMinValue(0);
					mNumberPicker5.setMaxValue(1);
					mNumberPicker5.setDisplayedValues(new String[] {"lb", "kg"});
					mNumberPicker5.setValue(0);
				} else {
					mNumberPickerRootContainer.setVisibility(View.GONE);
					mNumberPickerCase = null;
					mWeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
				}
			}
		};

		/**
		 * Any wheel change rebuilds the current value from every wheel rather than from the single
		 * wheel that moved.
		 */
		private NumberPicker.OnValueChangeListener onNumberPickerValueChanged = new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				figureOutNumberPickerChange();
			}
		};

		/**
		 * The age is the year difference, minus one if this year's birthday hasn't come yet. A
		 * year difference of 24 with the birth month after the current month shows 23; the same
		 * month also compares the day.
		 */
		private void updateAgeButton() {
			Calendar today = Calendar.getInstance();
			int age = today.get(Calendar.YEAR) - mBirthdate.get(Calendar.YEAR);
			if (mBirthdate.get(Calendar.MONTH) > today.get(Calendar.MONTH) || 
					(mBirthdate.get(Calendar.MONTH) == today.get(Calendar.MONTH) && mBirthdate.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
				age--;
			}

			mAgeButton.setText(String.valueOf(age));

			checkIfCanProceed();
		}

		/**
		 * Inches are split into feet and the remainder, so 70 shows 5'10". If both units are zero,
		 * the old text stays.
		 */
		private void updateHeightButton() {
			if (mHeightInches != 0) {
				int feet = mHeightInches / 12;
				int heightInches = mHeightInches - (feet * 12);
				mHeightButton.setText(String.valueOf(feet) + "'" + String.valueOf(heightInches) + "\"");
			} else if (mHeightCentimeters != 0) {
				mHeightButton.setText(String.valueOf(mHeightCentimeters) + " cm");
			}

			checkIfCanProceed();
		}

		/**
		 * Highlights the chosen side with its pressed icon and text colour and greys the other.
		 * With neither chosen, nothing is restyled.
		 */
		final void updateGenderButtons() {
			if (mIsMalePressed) {
				mGenderMaleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.register_button_male_pressed, 0, 0, 0);
				mGenderMaleButton.setTextColor(0xFF08ACEC);
				mGenderFemaleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.register_button_female, 0, 0, 0);
				mGenderFemaleButton.setTextColor(0xFF7A7A7A);
			} else if (mIsFemalePressed) {
				mGenderFemaleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.register_button_female_pressed, 0, 0, 0);
				mGenderFemaleButton.setTextColor(0xFF08ACEC);
				mGenderMaleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.register_button_male, 0, 0, 0);
				mGenderMaleButton.setTextColor(0xFF7A7A7A);
			}

			checkIfCanProceed();
		}

		/**
		 * String.valueOf on a double always keeps a decimal, so 185 shows as 185.0lb.
		 */
		private void updateWeightButton() {
			String weightAsString = String.valueOf(mWeight);

			if (mIsWeightMetric) {
				weightAsString = weightAsString + "kg";
			} else {
				weightAsString = weightAsString + "lb";
			}

			mWeightButton.setText(weightAsString);

			checkIfCanProceed();
		}

		/**
		 * The header button is enabled only when a birth date exists, exactly one height unit is
		 * non-zero, the weight is non-zero and exactly one gender is chosen; otherwise it is
		 * disabled.
		 */
		private void checkIfCanProceed() {
			boolean canProceed = false;
			if (mBirthdate != null) {
				if ((mHeightInches != 0 && mHeightCentimeters == 0) || (mHeightInches == 0 && mHeightCentimeters != 0)) {
					if (mWeight != 0) {
						if ((mIsFemalePressed && !mIsMalePressed) || (!mIsFemalePressed && mIsMalePressed)) {
							canProceed = true;
						}
					}
				}
			}

			if (canProceed) {
				((RegisterActivity) getActivity()).enableHeaderForwardButton();
			} else {
				((RegisterActivity) getActivity()).disableHeaderForwardButton();
			}
		}

		/**
		 * Must run only while a picker mode is set: a switch on a null enum throws
		 * NullPointerException.
		 */
		final void figureOutNumberPickerChange() {
			switch (mNumberPickerCase) {
			case AGE:
				// Picker1 holds 0..11 here, which matches Calendar.MONTH being zero-based (0 =
				// JAN).
				// The day is set last and kept within the chosen month, so day 31 with FEB gives
				// the month's last day.
				mBirthdate.set(Calendar.DAY_OF_MONTH, 1);
				// With the day at 1 first, changing the month can't overflow. A day of 31 set on a
				// 30-day month would otherwise roll into the next month when the fields are
				// computed.
				mBirthdate.set(Calendar.MONTH, mNumberPicker1.getValue());
				mBirthdate.set(Calendar.YEAR, mNumberPicker3.getValue());
				mBirthdate.set(Calendar.DAY_OF_MONTH, Math.min(mNumberPicker2.getValue(), mBirthdate.getActualMaximum(Calendar.DAY_OF_MONTH)));
				updateAgeButton();
				break;
			case HEIGHT:
				updateHeightFromPickers();
				updateHeightButton();
				break;
			case WEIGHT:
				// Weight is rebuilt from the wheels each time. Hundreds 1, tens 8, units 5 and the
				// half step give 185.5; the largest value is 999.5.
				mWeight = 0.0;
				mWeight += (mNumberPicker1.getValue() * 100);
				mWeight += (mNumberPicker2.getValue() * 10);
				mWeight += (mNumberPicker3.getValue());

				if (mNumberPicker4.getValue() == 1) {
					mWeight += 0.5;
				}

				// The fifth wheel's index picks the unit: 0 is lb and 1 is kg.
				if (mNumberPicker5.getValue() == 1) {
					mIsWeightMetric = true;
				} else {
					mIsWeightMetric = false;
				}

				updateWeightButton();
				break;
			}
		}

		/**
		 * The third wheel picks the unit (1 is metric). Switching units converts the stored height
		 * onto the wheels. 70 inches becomes round(177.8) = 178 cm, shown as 1 and 78. Going back,
		 * 178 cm becomes round(70.08) = 70 inches, shown as 5 and 10.
		 */
		private void updateHeightFromPickers() {
			boolean isMetric;

			// if metric is selected
			if (mNumberPicker3.getValue() == 1) {
				isMetric = true;
			} else {
				isMetric = false;
			}

			// If metric is selected and mHeightInches is not 0
			if (isMetric && mHeightInches != 0) {
				// Remove the NumberPicker.setDisplayedValue() array
				mNumberPicker1.setDisplayedValues(null);
				// Set the NumberPicker Max as 99
				mNumberPicker2.setMaxValue(99);
				// The height shown so far is converted to centimeters.
				int heightCm = (int) Math.round(mHeightInches * 2.54);
				mNumberPicker2.setValue(heightCm % 100);

				// Re-applies picker1's value once its displayed labels have changed.
				int oldVal = heightCm / 100;
				mNumberPicker1.setValue(0);
				mNumberPicker1.setValue(oldVal);
				// Clear out the old height measurements
				mHeightInches = 0;
			} else if (!isMetric && mHeightCentimeters != 0) {
				// Readd the NumberPicker.setDisplayedValue() array
				mNumberPicker1.setDisplayedValues(new String[] {"0'", "1'", "2'", "3'", "4'", "5'", "6'", "7'"});
				// Adjust the value of the NumberPicker if needed
				if (mNumberPicker2.getValue() > 11) {
					// The value is clamped before the max drops to 11, so the wheel never holds a
					// value above its new maximum.
					mNumberPicker2.setValue(11);
				}
				// Set the max value of the NumberPicker as 11
				mNumberPicker2.setMaxValue(11);
				// The height shown so far is converted to inches.
				int heightInches = (int) Math.round(mHeightCentimeters / 2.54);
				mNumberPicker2.setValue(heightInches % 12);

				int oldVal = heightInches / 12;
				mNumberPicker1.setValue(0);
				mNumberPicker1.setValue(oldVal);
				// Clear out the old height measurements
				mHeightCentimeters = 0;
			}

			// The active unit is recomputed from the wheels. The other unit was zeroed by the
			// conversion above, so only one stays non-zero.
			if (isMetric) {
				mHeightCentimeters = mNumberPicker1.getValue() * 100;
				mHeightCentimeters += mNumberPicker2.getValue();
			} else {
				mHeightInches = mNumberPicker1.getValue() * 12;
				mHeightInches += mNumberPicker2.getValue();
			}
		}

		/**
		 * Builds the JSON by string concatenation, so the field order is fixed. Gender is "M"
		 * unless female is pressed. A male user at 185.5 lb and 70 inches gives {"gender": "M",
		 * "weight": {"lbs": 185.5}, "height": {"inches": 70}, "birthday": "yyyy-MM-dd"}.
		 */
		private void onNextButtonHit() {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			String jsonString = "{";
			
			if (mIsFemalePressed) {
				jsonString = jsonString + "\"gender\": \"F\", ";
			} else {
				jsonString = jsonString + "\"gender\": \"M\", ";
			}
			
			if (mIsWeightMetric) {
				jsonString = jsonString + "\"weight\": {\"kgs\": " + mWeight + "}, ";
			} else {
				jsonString = jsonString + "\"weight\": {\"lbs\": " + mWeight + "}, ";
			}
			
			if (mHeightCentimeters != 0) {
				jsonString = jsonString + "\"height\": {\"centimeters\": " + mHeightCentimeters + "}, ";
			} else {
				jsonString = jsonString + "\"height\": {\"inches\": " + mHeightInches + "}, ";
			}
			
			if (((RegisterActivity) getActivity()).getShouldAutoFollowFacebookFriends()) {
				jsonString = jsonString + "\"allow_auto_follow_fb_friends\": \"1\", ";
			}
			
			// Locale.US keeps the date digits ASCII whatever the device locale is.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			
			jsonString = jsonString + "\"birthday\": \"" + dateFormat.format(mBirthdate.getTime()) + "\"}";
			
			parameters.add(new BasicNameValuePair("data", jsonString));
			
			((RegisterActivity) getActivity()).postFTUEDetails(parameters);
			// The details post and the dialog chain begin together. The chain ends in
			// postModalAnswers, whose reply drives the badge and step 5.
			showInterestsDialog();
		}

		private void showInterestsDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The list is reset each time the dialog opens, so only this showing's choices are
			// sent.
			mTags = new ArrayList<String>();

			final String[] possibleTags = {"Weight loss", "Strength training", "Cardio", "Group training", "Sports"};

			builder.setTitle("Select your interests")
			.setMultiChoiceItems(possibleTags, null, new DialogInterface.OnMultiChoiceClickListener() {
				@SuppressLint("DefaultLocale")
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Tags are stored in lower case. Unchecking removes the same lower-case
					// string, so checking and unchecking an item leaves no trace.
					if (isChecked) {
						// If the user checked the item, add it to the selected items
						String tag = possibleTags[which];

						mTags.add(tag.toLowerCase());
					} else if (mTags.contains(possibleTags[which].toLowerCase())) {
						// Else, if the item is already in the array, remove it 
						mTags.remove(possibleTags[which].toLowerCase());
					}
				}
			})
			.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					showGymDialog();
				}
			})
			.setCancelable(false);

			AlertDialog dialog = builder.create();
			dialog.show();
			FlurryAgent.logEvent("interests_modal");
		}

		/**
		 * Non-cancelable; both answers record gym access and continue to the fitness-level dialog.
		 */
		final void showGymDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle("Do you have a gym?")
			.setMessage("We use this information to recommend you awesome quests and workouts.")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mHasGymAccess = true;
					dialog.dismiss();
					showFitnessLevelDialog();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mHasGymAccess = false;
					dialog.dismiss();
					showFitnessLevelDialog();
				}
			})
			.setCancelable(false);

			AlertDialog dialog = builder.create();
			dialog.show();
			FlurryAgent.logEvent("gym_modal");
		}

		/**
		 * The seek bar's progress is read only when Ok is pressed, and the dialog can't be
		 * dismissed any other way.
		 */
		final void showFitnessLevelDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view = getActivity().getLayoutInflater().inflate(R.layout.ui_alertdialog_fitness_level_view, null);
			final SeekBar levelSpinner = (SeekBar) view.findViewById(R.id.ui_alertdialog_fitness_level_seekbar);

			builder.setTitle("Set your fitness level")
			.setMessage("On a scale of 1 to 100, how familiar with fitness are you?")
			.setView(view)
			.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mFitnessLevel = levelSpinner.getProgress();
					dialog.dismiss();
					postModalAnswers();
				}
			})
			.setCancelable(false);

			AlertDialog dialog = builder.create();
			dialog.show();
			FlurryAgent.logEvent("fitness_level_modal");
		}

		/**
		 * Sends gym-member as 1 or 0 and one interests[] pair per chosen tag. A null tag list
		 * sends a single empty interests[]; an empty list sends none. Then it adds the fitness
		 * level and hands off to the activity, which tracks the reply.
		 */
		final void postModalAnswers() {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			if (mHasGymAccess) {
				parameters.add(new BasicNameValuePair("gym-member", "1"));
			} else {
				parameters.add(new BasicNameValuePair("gym-member", "0"));
			}

			if (mTags != null) {
				for (String tag : mTags) {
					parameters.add(new BasicNameValuePair("interests[]", tag));
				}		
			} else {
				parameters.add(new BasicNameValuePair("interests[]", ""));
			}
			parameters.add(new BasicNameValuePair("fitness-level", String.valueOf(mFitnessLevel)));
			((RegisterActivity) getActivity()).postFTUEModalDetails(parameters);
			FlurryAgent.logEvent("start_registration");
		}
	}

		/**
		 * Final step: shows the badge and its share buttons, and the header forward button leaves
		 * the flow for the login screen.
		 */
		public static class RegisterStep5Fragment extends Fragment {
			
			private View mBaseView;
			private TextView mTitleView;
			private TextView mSubtitleView;
			private ImageButton shareFb;
			private ImageButton shareTwitter;
			private ImageButton shareTumblr;
			
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				mBaseView = inflater.inflate(R.layout.ui_register_fragment_5, container, false);
				mTitleView = (TextView) mBaseView.findViewById(R.id.ui_register_5_badge_caption_line1);
				mSubtitleView = (TextView) mBaseView.findViewById(R.id.ui_register_5_badge_caption_line2);
				shareFb = (ImageButton) mBaseView.findViewById(R.id.ui_register_5_badge_share_button_fb);
				shareTwitter = (ImageButton) mBaseView.findViewById(R.id.ui_register_5_badge_share_button_twitter);
				shareTumblr = (ImageButton) mBaseView.findViewById(R.id.ui_register_5_badge_share_button_tumblr);
				
				shareFb.setOnClickListener(onShareFbClickListener);
				shareTwitter.setOnClickListener(onShareTwitterClickListener);
				shareTumblr.setOnClickListener(onShareTumblrClickListener);

				((RegisterActivity) getActivity()).changeSubtitleTo(R.string.register_subtitle);
				
				return mBaseView;
			}
			
			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
				setFonts();
				((RegisterActivity) getActivity()).enableHeaderForwardButton();
				FlurryAgent.logEvent("congrats_view");
			}
			
			private void setFonts() {
				FontHelper fontUtil = FontHelper.getInstance(getActivity());
				
				mTitleView.setTypeface(fontUtil.getFontLight());
				mSubtitleView.setTypeface(fontUtil.getFontLight());
			}
			
			// Badge Sharing
			private View.OnClickListener onShareFbClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((RegisterActivity) getActivity()).shareBadgeToFb();
				}
			};
			
			private View.OnClickListener onShareTwitterClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((RegisterActivity) getActivity()).shareBadgeToTwitter();
				}
			};
			
			private View.OnClickListener onShareTumblrClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((RegisterActivity) getActivity()).shareBadgeToTumblr();
				}
			};
			
			/**
			 * Reached from the header forward button; the activity starts the login screen and
			 * finishes.
			 */
			private void finishUp() {
				((RegisterActivity) getActivity()).showDoLogin();
			}
			
			/**
			 * Disables the shared service's button so a badge can't be shared twice. It does
			 * nothing when detached, and an unknown type is ignored.
			 */
			private void markSocialShared(String type) {
				if (this.isAdded()) {
					if (type.equals("fb")) {
						shareFb.setEnabled(false);
						shareFb.setImageResource(R.drawable.quest_explorer_share_fb_pressed);
					} else if (type.equals("twitter")) {
						shareTwitter.setEnabled(false);
						shareTwitter.setImageResource(R.drawable.quest_explorer_share_twitter_pressed);
					} else if (type.equals("tumblr")) {
						shareTumblr.setEnabled(false);
						shareTumblr.setImageResource(R.drawable.quest_explorer_share_tumblr_pressed);
					}
				}
			}
		}
	}
