/*
 * Lets the logged-in user edit their profile, units, push flags and linked Facebook, Twitter and
 * Tumblr accounts from a preference screen. onCreate copies the API's cached user info and
 * settings dicts into working fields, the nested fragment fills its preferences from the getters,
 * and its change listeners write edits back through the setters. When the activity pauses,
 * saveChanges compares the fields with the dicts, stores the dicts back through API, and either
 * posts the changed fields and a weight log or reloads profile and settings. Social switches act
 * at once: Facebook goes through an SDK session and Twitter or Tumblr through an OAuth request
 * token and ConnectOAuthActivity. Their results come back to onAPICallCompleted, where the
 * mIs*Changing flags tell it which switch to turn back on failure.
 */
package com.melnerio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.api.ApiCallbackV1;
import com.melnerio.app.api.response.UserProfileResponse;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.UserInfoDict;
import com.melnerio.app.model.oldapi.UserSettingsDict;
import com.melnerio.app.ui.preference.NumberPickerAgePreference;
import com.melnerio.app.ui.preference.NumberPickerHeightPreference;
import com.melnerio.app.ui.preference.NumberPickerWeightPreference;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.EditTextPreference;
import org.holoeverywhere.preference.ListPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceCategory;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.PreferenceScreen;
import org.holoeverywhere.preference.SwitchPreference;
import org.holoeverywhere.widget.Toast;

import retrofit.RetrofitError;

/**
 * Acts as its own OnAPICallCompleted listener for the social connect and disconnect calls and for
 * the settings post, so every such reply arrives in one method and is told apart only by flags.
 */
public class SettingsActivity extends Activity implements OnAPICallCompleted {
    /**
     * Set by logoutUser so that the onPause which follows logout does not run saveChanges on a
     * logged-out user.
     */
    private boolean userHasLoggedOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout supplies the container the preference fragment is added to below.
        setContentView(R.layout.ui_settings_base);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
        getSupportActionBar().setTitle("Settings");

        // The fragment is added under the tag "settings_fragment", and the weight loader, the
        // Facebook flow, onActivityResult and onAPICallCompleted all look it up by that tag to
        // update its widgets.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.ui_settings_base_linear, new SettingsFragment(), "settings_fragment");
        // commit only schedules the transaction, so the fragment's onCreate, which reads the
        // getters, runs after the fields below have been filled in this method.
        ft.commit();
        
        // Either dict may be null when the API has nothing cached; the branch further down handles
        // that.
        mUserInfoDict = API.getSharedInstance(getApplicationContext()).getLoggedInUser();
        mUserSettingsInfoDict = API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings();
        
        // The weight is not in either dict; it comes from a cached weight log and is then
        // refreshed from the server. Because the fragment is not yet added at this point, the
        // direct picker update inside is skipped and the fragment reads getWeight itself when
        // created.
        getOrRequestWeight();
        
        // One callback instance is used for opening the session, attaching to an existing one and
        // the publish permission request, so all of them end in onSessionStateChange.
        fbStatusCallback = new SessionStatusCallback();

        // set up progress dialog
        mProgressDialog = new ProgressDialog(this);
        // One dialog is shared by every connect and disconnect flow; each flow sets its own
        // message before showing it.
        mProgressDialog.setTitle("One Moment");
        mProgressDialog.setMessage("Contacting...");
        mProgressDialog.setIndeterminate(true);
        // Cancelable, so the user can close it while a request is still running;
        // onSessionStateChange shows it again if it was closed.
        mProgressDialog.setCancelable(true);

        // If either dict is missing, the fields keep their defaults. saveChanges then does nothing.
        if (mUserInfoDict != null && mUserSettingsInfoDict != null) {
            // Remove the HTML crap before you assign
            mOriginalBioTrimmed = mUserInfoDict.info;
            // Removes opening anchor tags that end in a quote and a bracket, and closing anchor
            // tags, while keeping the link text; for example "Hi <a href='x'>me</a>" becomes "Hi
            // me". Html.fromHtml then turns the remaining markup and entities into plain text.
            Pattern regex = Pattern.compile("<a.+?'>|</a>");
            // The cleaned bio is kept apart from mAbout as the baseline saveChanges compares
            // against, so the bio is only posted when the user actually edits it.
            mOriginalBioTrimmed = Html.fromHtml(regex.matcher(mOriginalBioTrimmed).replaceAll("").trim()).toString();
            
            // Stored trimmed; saveChanges also trims both sides before comparing, so surrounding
            // spaces alone never count as a change.
            mUsername = mUserInfoDict.username.trim();
            mAbout = mOriginalBioTrimmed;
            // Birthdate, height and imperial become the working copies that saveChanges later
            // diffs against the same dict fields.
            mBirthdate = mUserSettingsInfoDict.birthdate;
            mHeight = mUserSettingsInfoDict.height;
            mImperial = mUserInfoDict.imperial;
            // The three has_* flags decide the starting state of the social switches.
            mHasFacebook = mUserSettingsInfoDict.has_facebook;
            mHasTwitter = mUserSettingsInfoDict.has_twitter;
            mHasTumblr = mUserSettingsInfoDict.has_tumblr;

            // The push flags come from the default preferences under the same keys the fragment's
            // switches use, defaulting to on when nothing is stored yet.
            SharedPreferences sharedPrefs = getDefaultSharedPreferences();
            mPushNotifications = sharedPrefs.getBoolean("pref_key_user_notif_master", true);
            mPushNotificationsPMs  = sharedPrefs.getBoolean("pref_key_user_notif_pms", true);
            
        } else {
            // With no cached dicts the working fields keep their Java defaults, which the fragment
            // then shows.
            Logger.log(Log.ERROR, Constants.TAG, "Gotta refresh userinfo/usersettings!");
        }
    }

    /**
     * Returns false when the user info dict is missing; the fragment uses the result to decide
     * whether the private-message push switch is shown.
     */
    public boolean isUserHero() {
        boolean isHero = false;
        if (mUserInfoDict != null) {
            isHero = mUserInfoDict.hero;
        }
        return isHero;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Data Points
    //
    ////////////////////////////////////////////////////////////////////////////
    private UserInfoDict mUserInfoDict;
    /**
     * The two dicts hold the last known server state; the fields below are the working copies the
     * fragment edits and saveChanges compares against them.
     */
    private UserSettingsDict mUserSettingsInfoDict;
    private double mHeight;
    private double mWeight;
    /**
     * Baseline for the weight, set whenever a weight log is loaded and after a weight is posted,
     * since no dict carries a weight to compare with.
     */
    private double mOriginalWeight;
    private Date mBirthdate;
    private boolean mImperial;
    private String mAbout;
    /**
     * Cleaned bio as loaded in onCreate, the reference for detecting a bio edit.
     */
    private String mOriginalBioTrimmed;
    private String mUsername;
    private boolean mHasFacebook;
    private boolean mHasTwitter;
    private boolean mHasTumblr;
    private boolean mPushNotifications;
    private boolean mPushNotificationsPMs;

    /**
     * The getters are private because only the nested fragment reads them; the final
     * package-private setters are called from the fragment's change listeners.
     */
    private String getUsername() {
        return mUsername;
    }
    final void setUsername(String username) {
        mUsername = username;
    }
    private String getAbout() {
        return mAbout;
    }
    final void setAbout(String about) {
        mAbout = about;
    }
    private boolean getImperial() {
        return mImperial;
    }
    final void setImperial(boolean imperial) {
        mImperial = imperial;
    }
    private Date getBirthdate() {
        return mBirthdate;
    }
    /**
     * The picker reports the birthday as epoch milliseconds; the Calendar round trip yields a Date
     * for that same instant, which saveChanges formats and compares.
     */
    final void setBirthdate(long birthdateInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(birthdateInMillis);
        mBirthdate = cal.getTime();

    }
    private double getHeight() {
        return mHeight;
    }
    final void setHeight(double height) {
        mHeight = height;
    }
    private double getWeight() {
        return mWeight;
    }
    final void setWeight(double weight) {
        mWeight = weight;
    }
    /**
     * Unit of the weight picker at the time of the last weight change; it is sent with the weight
     * log and is separate from mImperial, which drives the profile's unit setting.
     */
    private boolean mWeightIsImperial;
    final void setWeightIsImperial(boolean weightIsImperial) {
        mWeightIsImperial = weightIsImperial;
    }
    private boolean getFacebook() {
        return mHasFacebook;
    }
    /**
     * Enabling only starts the Facebook sign-in; the backend is contacted later, once
     * onSessionStateChange has an open session with the needed permissions. Disabling calls the
     * backend right away.
     */
    final void setFacebook(boolean hasFacebook) {
        mHasFacebook = hasFacebook;
        if (mHasFacebook) {
            // Show dialog, connect to fb, and ask for permissions
            mProgressDialog.setMessage("Connecting to Facebook...");
            mProgressDialog.show();

            Session session = Session.getActiveSession();

            // With no active session, or a closed one (a sign-in that failed before), a new one is
            // opened, which may show the login UI. An open session just gets the callback attached.
            if (session == null || session.isClosed()) {
                Session.openActiveSession(this, true, fbStatusCallback);
            } else {
                session.addCallback(fbStatusCallback);
            }
        } else {
            // The flag is set before the call so that onAPICallCompleted knows the reply belongs
            // to Facebook and can flip mHasFacebook back if the disconnect fails.
            mIsFbChanging = true;
            mProgressDialog.setMessage("Disconnecting from Facebook...");
            mProgressDialog.show();
            API.getSharedInstance(getApplicationContext()).disconnectFacebook(this);
        }
    }

    private boolean getTwitter() {
        return mHasTwitter;
    }
    /**
     * Enabling fetches an OAuth request token in the background and opens the authorization
     * screen; mIsTwChanging is set only later in onActivityResult, when the connect call is
     * actually sent.
     */
    final void setTwitter(boolean hasTwitter) {
        mHasTwitter = hasTwitter;
        if (mHasTwitter) {
            mProgressDialog.setMessage("Connecting to Twitter...");
            mProgressDialog.show();
            new StartOAuthConnectionTask("Twitter").execute();
        } else {
            // Flag set before the disconnect call, for the same revert-on-failure handling as
            // Facebook.
            mIsTwChanging = true;
            mProgressDialog.setMessage("Disconnecting from Twitter...");
            mProgressDialog.show();
            API.getSharedInstance(getApplicationContext()).disconnectTwitter(this);
        }
    }

    private boolean getTumblr() {
        return mHasTumblr;
    }
    /**
     * Same two paths as Twitter, using the Tumblr OAuth endpoints and the Tumblr request code.
     */
    final void setTumblr(boolean hasTumblr) {
        mHasTumblr = hasTumblr;
        if (mHasTumblr) {
            mProgressDialog.setMessage("Connecting to Tumblr...");
            mProgressDialog.show();
            new StartOAuthConnectionTask("Tumblr").execute();
        } else {
            // Lets onAPICallCompleted revert mHasTumblr if the disconnect reply is not a success.
            mIsTbChanging = true;
            mProgressDialog.setMessage("Disconnecting from Tumblr...");
            mProgressDialog.show();
            API.getSharedInstance(getApplicationContext()).disconnectTumblr(this);
        }
    }

    private boolean getPushNotifications() {
        return mPushNotifications;
    }
    /**
     * saveChanges does not read either push flag, so these setters only keep the fields in step
     * with the switches.
     */
    final void setPushNotifications(boolean hasPush) {
        mPushNotifications = hasPush;
    }

    private boolean getPushNotificationsPMs() {
        return mPushNotificationsPMs;
    }
    final void setPushNotificationsPMs(boolean hasPush) {
        mPushNotificationsPMs = hasPush;
    }

    /**
     * Reads the cached "UserWeightLog" JSON, takes the first field of the top-level object and
     * reads its "weight", for example {"a":{"weight":72.5}} gives 72.5, while a missing "weight"
     * gives 0 through asDouble(0). Both the value and its baseline are set, so no change is seen
     * yet. The latest log is then requested anyway. A cache that fails to parse, or an object with
     * no fields, skips that request; an empty or absent cache goes straight to it.
     */
    private void getOrRequestWeight() {
        DatabaseManager dbManager = DatabaseManager.getSharedInstance(getApplicationContext());
        String lastWeightLogJson = dbManager.getCachedAPIResponse("UserWeightLog");
        if (lastWeightLogJson != null && lastWeightLogJson.length() != 0) {
            try {
                JsonFactory jf = new JsonFactory();
                JsonParser jp = jf.createJsonParser(lastWeightLogJson);
    
                ObjectMapper m = new ObjectMapper();
                JsonNode jsonNode = m.readValue(jp, JsonNode.class);
    
                Iterator<String> iter = jsonNode.fieldNames();
                if (iter.hasNext()) {
                    // path returns a missing node instead of null for absent keys, so an absent
                    // entry cannot throw here and simply yields the default.
                    double weight = jsonNode.path(iter.next()).path("weight").asDouble(0);
                    mOriginalWeight = weight;
                    setWeight(weight);

                    Fragment f = getSupportFragmentManager().findFragmentByTag("settings_fragment");
                    // The picker is pushed directly only if the fragment is already attached;
                    // otherwise the fragment picks the value up from getWeight when it is created.
                    if (f != null && f.isAdded()) {
                        ((SettingsFragment)f).mWeightPickerPreference.setWeight(getWeight());
                    }

                    // The server copy replaces the cached one when it arrives, through
                    // OnLatestUserWeightLog, which also rewrites the cache.
                    API.getSharedInstance(getApplicationContext()).getLatestUserWeightLog(new OnLatestUserWeightLog());
                }
            } catch (Exception e) {
                Logger.log(Log.ERROR, Constants.TAG, "Error in OnLatestUserWeightLog");
                e.printStackTrace();
            }
        } else {
            API.getSharedInstance(getApplicationContext()).getLatestUserWeightLog(new OnLatestUserWeightLog());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including when ConnectOAuthActivity or a Facebook login screen is
        // opened on top, so each of these also diffs the fields and, with nothing changed, reloads
        // profile and settings.
        if (!userHasLoggedOut) {
            saveChanges();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation for the closing screen; the same one is used for the Up
        // button below.
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The action bar's Up arrow just finishes this activity, which triggers onPause and so
        // saves the changes.
        case android.R.id.home:
            finish();
            overridePendingTransition(0, R.anim.slide_right_out);
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
    
    /**
     * Does nothing unless both dicts exist. Otherwise it builds a name-value list of changed
     * profile fields, updates the dicts in place at once, stores them through API, and then posts
     * the list and any new weight. Local dicts therefore show the edit before the server has
     * confirmed it.
     */
    private void saveChanges() {
        boolean weightChanged = false;
        ArrayList<NameValuePair> changes = new ArrayList<NameValuePair>();
        if (mUserSettingsInfoDict != null && mUserInfoDict != null) {
            // change user's name
            if (mUsername != null && mUserInfoDict.username != null &&
                    !mUsername.trim().equals(mUserInfoDict.username.trim())) {
                changes.add(new BasicNameValuePair("username", mUsername.trim()));

                // Update last saved
                SharedPreferences sharedPrefs = FitApp.getAppPrefs();
                // The stored last username is replaced only when it still equals the old name; for
                // example a stored "u1" with old name "u1" and new name "u2" becomes "u2", while
                // any other stored value is left alone.
                String oldLastUsername = sharedPrefs.getString("last_username", "");
                if (oldLastUsername.equals(mUserInfoDict.username)) {
                    SharedPreferences.Editor edit = sharedPrefs.edit();
                    edit.putString("last_username", mUsername);
                    edit.commit();
                }

                // Both dicts carry the username, so both are updated to keep them consistent.
                mUserInfoDict.username = mUsername;
                mUserSettingsInfoDict.username = mUsername;
            }

            // The new value must be non-empty, so clearing the bio is never posted.
            if (!StringHelper.isNullOrEmpty(mAbout) && (StringHelper.isNullOrEmpty(mOriginalBioTrimmed) ||
                    !mAbout.trim().equals(mOriginalBioTrimmed.trim()))) {
                // The bio is sent as typed, not trimmed, even though the comparison above ignores
                // surrounding spaces.
                changes.add(new BasicNameValuePair("info", mAbout));
                mUserInfoDict.info = mAbout;
                mUserSettingsInfoDict.info = mAbout;
            }

            // Date.equals compares milliseconds, so a birthday on the same calendar day but at a
            // different time of day still counts as changed and is posted.
            if (mBirthdate != null &&
                (mUserSettingsInfoDict.birthdate == null ||
                 !mBirthdate.equals(mUserSettingsInfoDict.birthdate))) {
                // A fixed pattern with Locale.US produces ASCII digits such as 1990-04-02 no
                // matter what the device language is.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String birthdateStr = dateFormat.format(mBirthdate);
                changes.add(new BasicNameValuePair("birthdate", birthdateStr));
                mUserSettingsInfoDict.birthdate = mBirthdate;
            }

            // Exact double comparison against the baseline; the weight is not in the name-value
            // list but is posted separately as a dated weight log.
            if (mWeight != mOriginalWeight) {
                weightChanged = true;
            }

            if (mHeight != mUserSettingsInfoDict.height) {
                // String.valueOf on a double always includes a fraction, so a height of 180 is
                // sent as "180.0".
                changes.add(new BasicNameValuePair("height", String.valueOf(mHeight)));
                mUserSettingsInfoDict.height = mHeight;
            }

            if (mImperial != mUserInfoDict.imperial) {
                // The backend receives the unit flag as "1" for imperial and "0" for metric.
                changes.add(new BasicNameValuePair("imperial", mImperial ? "1" : "0"));
                mUserInfoDict.imperial = mImperial;
                mUserSettingsInfoDict.imperial = mImperial;
            }

            // update social
            if (mHasFacebook != mUserSettingsInfoDict.has_facebook) {
                // Social flags are only mirrored into the settings dict and never added to the
                // post; the server learns of them through the connect and disconnect calls made
                // when the switches change.
                mUserSettingsInfoDict.has_facebook = mHasFacebook;
            }
            if (mHasTwitter != mUserSettingsInfoDict.has_twitter) {
                mUserSettingsInfoDict.has_twitter = mHasTwitter;
            }
            if (mHasTumblr != mUserSettingsInfoDict.has_tumblr) {
                mUserSettingsInfoDict.has_tumblr = mHasTumblr;
            }

            // Apply them locally
            API.getSharedInstance(getApplicationContext()).setUserInfoDict(mUserInfoDict);
            API.getSharedInstance(getApplicationContext()).setUserSettingsDict(mUserSettingsInfoDict);

            // Local changes, post them to backend
            if (changes.size() > 0 || weightChanged) {
                if (changes.size() > 0) {
                    // Marks the reply to this post, so a successful reply in onAPICallCompleted
                    // triggers a reload of profile and settings.
                    mIsSettingsPosting = true;
                    API.getSharedInstance(getApplicationContext()).postUserSettings(this, changes);
                }
                if (weightChanged) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    // The weight log is dated today by the device clock and time zone, in the same
                    // yyyy-MM-dd form as the birthdate.
                    String date = dateFormat.format(Calendar.getInstance().getTime());
                    // No listener is passed, so this screen never learns whether the weight post
                    // succeeded.
                    API.getSharedInstance(getApplicationContext()).postWeightLog(null, date, mWeight, mWeightIsImperial);
                    // Baseline moves to the new value right away, so later pauses do not post the
                    // same weight again, whatever the result of this post.
                    mOriginalWeight = mWeight;
                }
            } else {
                // Nothing changes, so reload settings from backend
                FitApp.getApi().getUserProfile(new OnUserProfileResultCallback());
                FitApp.getApi().getUserSettings(new OnUserSettingsResultCallback());
            }

        }
    }

    /**
     * The flag must be set before FitApp.logout, because the onPause that follows checks it to
     * skip saveChanges.
     */
    public void logoutUser() {
        userHasLoggedOut = true;
        FitApp.logout(this);
    }

    private ProgressDialog mProgressDialog;
    /**
     * Each flag is set just before the matching API call and cleared by onAPICallCompleted, which
     * uses them to tell which request a reply belongs to.
     */
    private boolean mIsFbChanging, mIsTwChanging, mIsTbChanging, mIsSettingsPosting;

    /**
     * Success means code 200 with a non-null body. The flags are checked in the order Facebook,
     * Twitter, Tumblr, settings, and only the first set flag is handled, so each reply clears one
     * flag. On failure the matching has_* field is inverted, which restores its value from before
     * the toggle; for example turning Twitter off, then a failed disconnect, sets mHasTwitter back
     * to true and re-checks the switch.
     */
    @Override
    public void onAPICallCompleted(int responseCode, Object responseObj) {
        // A non-200 or null response dismisses the dialog, clears the flag and reverts the toggle.
        if (responseCode == 200 && responseObj != null) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            
            if (mIsFbChanging) {
                mIsFbChanging = false;
            } else if (mIsTwChanging) {
                mIsTwChanging = false;
            } else if (mIsTbChanging) {
                mIsTbChanging = false;
            } else if (mIsSettingsPosting) {
                // A successful settings post is followed by a fresh download of profile and
                // settings.
                FitApp.getApi().getUserProfile(new OnUserProfileResultCallback());
                FitApp.getApi().getUserSettings(new OnUserSettingsResultCallback());
                mIsSettingsPosting = false;
            }
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Fragment f = getSupportFragmentManager().findFragmentByTag("settings_fragment");
            // The fragment may not be attached when the reply arrives; then only the field is
            // reverted and the switch is left as shown.
            SettingsFragment sf = (f != null && f.isAdded()) ? (SettingsFragment) f : null;
            if (mIsFbChanging) {
                mIsFbChanging = false;
                mHasFacebook = !mHasFacebook;
                if (sf != null) {
                    // setChecked changes only the shown state, while the change listener runs on
                    // user clicks, so reverting a switch does not start another connect or
                    // disconnect.
                    sf.mFacebookSwitch.setChecked(mHasFacebook);
                }
            } else if (mIsTwChanging) {
                mIsTwChanging = false;
                mHasTwitter = !mHasTwitter;
                if (sf != null) {
                    sf.mTwitterSwitch.setChecked(mHasTwitter);
                }
            } else if (mIsTbChanging) {
                mIsTbChanging = false;
                mHasTumblr = !mHasTumblr;
                if (sf != null) {
                    sf.mTumblrSwitch.setChecked(mHasTumblr);
                }
            } else if (mIsSettingsPosting) {
                mIsSettingsPosting = false;
            }
        }
    }

    @Override
    public Context getContext() {
        // Part of OnAPICallCompleted; supplies the application context rather than the activity
        // itself.
        return getApplicationContext();
    }
    
    
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // Facebook
    //
    ////////////////////////////////////////////////////////////////////////////
    private boolean mHaveAskedForReadPermission = false;
    /**
     * The publish flag is never reset, so after one publish request, granted or declined, later
     * open-session updates go on to the me-request and the connect call. The read flag is reset
     * when the email permission was declined, so the next attempt asks again.
     */
    private boolean mHaveAskedForPublishPermission = false;
    private SessionStatusCallback fbStatusCallback;
    /**
     * The session passed in is ignored; onSessionStateChange reads the active session itself.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            SettingsActivity.this.onSessionStateChange(state, exception);
        }
    }
    
    
    /**
     * Walks an open session through the steps in order: ask once for email and birthday read
     * access, give up with a message if email is still missing after asking, ask once for publish
     * access, then fetch the user id and send it with the access token to the backend. A closed
     * session ends the attempt and turns the switch off.
     */
    private void onSessionStateChange(SessionState state, Exception exception) {
        Session session = Session.getActiveSession();

        if (state.isOpened()) {
            // get access token, this is what we want to connect to the backend
            final String accessToken = session.getAccessToken();

            // The dialog is shown again if it was closed, for example by the user cancelling it
            // during a permission screen.
            if (mProgressDialog != null && mProgressDialog.isShowing() == false) {
                mProgressDialog.show();
            }

            // Make sure that we have a read permission
            if (session.getPermissions().contains("email") == false &&
                mHaveAskedForReadPermission == false) {
                // ask for read permissions
                List<String> readPermissions = new ArrayList<String>();
                readPermissions.add("email");
                readPermissions.add("user_birthday");
                
                Session.NewPermissionsRequest permissionsRequest =
                        new Session.NewPermissionsRequest(this, readPermissions);
                // Each permission request ends in another state change, which runs this method
                // again and moves to the next step.
                session.requestNewReadPermissions(permissionsRequest);
                mHaveAskedForReadPermission = true;
            } else if (
                    session.getPermissions().contains("email") == false &&
                    mHaveAskedForReadPermission == true) {
                Toast.makeText(getApplicationContext(),
                        "Sorry, but we can not connect your account without your e-mail address.",
                        Toast.LENGTH_LONG).show();

                // Reset so that a later attempt asks for the read permission again instead of
                // failing straight away.
                mHaveAskedForReadPermission = false;
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } else if (session.getPermissions().contains("publish_stream") == false &&
                    mHaveAskedForPublishPermission == false) {
                List<String> writePermissions = new ArrayList<String>();
                writePermissions.add("publish_stream");
                
                Session.NewPermissionsRequest permissionsRequest =
                        new Session.NewPermissionsRequest(this, writePermissions);
                // The publish request names the callback explicitly so its outcome also comes back
                // through onSessionStateChange.
                permissionsRequest.setCallback(fbStatusCallback);
                session.requestNewPublishPermissions(permissionsRequest);
                mHaveAskedForPublishPermission = true;
            } else {
                // get data, we need the id to connect the account
                Request request = Request.newMeRequest(session, 
                    new Request.GraphUserCallback() {
                      @Override
                      public void onCompleted(GraphUser me, Response response) {
                          // A Graph API error ends the attempt: the backend is not contacted, and
                          // the field and switch are set back to off.
                          if (response.getError() != null) {
                              mProgressDialog.dismiss();
                              Toast.makeText(getApplicationContext(),
                                      "Sorry, unable to connect to Facebook: \n" +
                                      response.getError().toString(),
                                      Toast.LENGTH_LONG).show();
                              
                              mHasFacebook = false;
                              Fragment f = getSupportFragmentManager().findFragmentByTag("settings_fragment");
                              if (f != null && f.isAdded()) {
                                  ((SettingsFragment)f).mFacebookSwitch.setChecked(false);
                              }
                              
                          } else {
                              // The flag is set only now, right before the backend connect, so a
                              // failed connect makes onAPICallCompleted flip mHasFacebook from
                              // true back to false.
                              mIsFbChanging = true;
                              final String userId = me.getId();

                              // do post
                              API.getSharedInstance(getApplicationContext()).connectToFacebook(
                                      SettingsActivity.this, userId, accessToken);
                          }
                      }
                    }
                );
                // Runs the request asynchronously, so the UI is not held up while the user id is
                // fetched.
                Request.executeBatchAsync(request);
            }
        } else if (session.isClosed()) {
            // The sign-in did not complete: the dialog goes and the switch is turned back.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mHasFacebook = false;
            Fragment f = getSupportFragmentManager().findFragmentByTag("settings_fragment");
            if (f != null && f.isAdded()) {
                ((SettingsFragment)f).mFacebookSwitch.setChecked(false);
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // Twitter / Tumblr
    //
    ////////////////////////////////////////////////////////////////////////////
    private int ACTIVITY_FOR_RESULT_TWITTER = 1001;
    /**
     * Request codes that tell the two OAuth results apart in onActivityResult; any other code is
     * handed to the Facebook session.
     */
    private int ACTIVITY_FOR_RESULT_TUMBLR = 1002;

    /**
     * Does the network step of OAuth off the main thread, then opens the authorization screen. Any
     * type other than "twitter" gets the Tumblr credentials and endpoints.
     */
    private class StartOAuthConnectionTask extends AsyncTask<Void, Void, String> {
        private String mType;
        /**
         * Kept as a field because retrieveRequestToken stores the request token and secret on the
         * consumer, and onPostExecute reads them from it.
         */
        private OAuthConsumer mConsumer;

        public StartOAuthConnectionTask(String type) {
            mType = type;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Stays null when fetching the request token fails; onPostExecute passes that null on
            // unchanged.
            String authUrl = null;
            mConsumer = null;
            OAuthProvider mProvider;

            if (mType.equalsIgnoreCase("twitter")) {
                // Consumer credentials come from Constants; the three URLs are the request-token,
                // access-token and authorization endpoints, in that order.
                mConsumer = new CommonsHttpOAuthConsumer(
                        Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_SECRET_KEY);
                mProvider = new CommonsHttpOAuthProvider(
                        "https://api.twitter.com/oauth/request_token",
                        "https://api.twitter.com/oauth/access_token",
                        "https://api.twitter.com/oauth/authenticate");
            } else {
                mConsumer = new CommonsHttpOAuthConsumer(
                        Constants.TUMBLR_CONSUMER_KEY, Constants.TUMBLR_SECRET_KEY);
                mProvider = new CommonsHttpOAuthProvider(
                        "https://www.tumblr.com/oauth/request_token",
                        "https://www.tumblr.com/oauth/access_token",
                        "https://www.tumblr.com/oauth/authorize");
            }

            try {
                // Callback URL the provider sends the browser to after authorization, picked per
                // type.
                String redirect = "https://www.app.example/social/twitter/redirect/";
                if (mType.equalsIgnoreCase("tumblr")) {
                    redirect = "https://www.app.example/social/tumblr/redirect/";
                }
                // Network call that obtains the request token and returns the authorization URL
                // the user has to open.
                authUrl = mProvider.retrieveRequestToken(mConsumer, redirect);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return authUrl;
        }

        @Override
        protected void onPostExecute(String authUrl) {
            // Runs on the main thread, so it can start the activity; the request token and secret
            // go along so the OAuth activity can complete the exchange for an access token.
            Intent i = new Intent(getApplicationContext(), ConnectOAuthActivity.class);
            i.putExtra("auth_url", authUrl);
            i.putExtra("request_token", mConsumer.getToken());
            i.putExtra("request_token_secret", mConsumer.getTokenSecret());
            i.putExtra("type", mType);
            if (mType.equalsIgnoreCase("twitter")) {
                // The request code decides which branch of onActivityResult handles the outcome.
                startActivityForResult(i, ACTIVITY_FOR_RESULT_TWITTER);
            } else {
                startActivityForResult(i, ACTIVITY_FOR_RESULT_TUMBLR);
            }
            overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful OAuth result carries the access token and secret, which are sent to the
        // backend; any other result closes the dialog and turns the switch back off, since it was
        // on when the flow began.
        if (requestCode == ACTIVITY_FOR_RESULT_TWITTER) {
            if (resultCode == RESULT_OK) {
                // connect
                String accessToken = data.getStringExtra("access_token");
                String accessTokenSecret = data.getStringExtra("access_token_secret");
                // Set before the connect call so that a failed connect reply reverts mHasTwitter
                // in onAPICallCompleted.
                mIsTwChanging = true;
                API.getSharedInstance(getApplicationContext()).connectToTwitter(this, accessToken, accessTokenSecret);
            } else {
                // failed, reset the toggle
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mHasTwitter = false;
                Fragment f = getSupportFragmentManager().findFragmentByTag("settings_fragment");
                if (f != null && f.isAdded()) {
                    ((SettingsFragment)f).mTwitterSwitch.setChecked(false);
                }
            }
        } else if (requestCode == ACTIVITY_FOR_RESULT_TUMBLR) {
            if (resultCode == RESULT_OK) {
                // connect
                String accessToken = data.getStringExtra("access_token");
                String accessTokenSecret = data.getStringExtra("access_token_secret");
                // Same as for Twitter, for the Tumblr connect reply.
                mIsTbChanging = true;
                API.getSharedInstance(getApplicationContext()).connectToTumblr(this, accessToken, accessTokenSecret);
            } else {
                // failed, reset the toggle
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mHasTumblr = false;
                Fragment f = getSupportFragmentManager().findFragmentByTag("settings_fragment");
                if (f != null && f.isAdded()) {
                    ((SettingsFragment)f).mTumblrSwitch.setChecked(false);
                }
            }
        } else {
            // Facebook
            super.onActivityResult(requestCode, resultCode, data);

            // Every other request code is handed to the Facebook session, which needs it to finish
            // its login and permission screens and then report through the status callback.
            Session session = Session.getActiveSession();
            if (session != null) {
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }
    
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // Callbacks
    //
    ////////////////////////////////////////////////////////////////////////////
    private class OnLatestUserWeightLog implements OnAPICallCompleted {
        @Override
        public void onAPICallCompleted(int responseCode, Object responseObj) {
            if (responseCode == 200 && responseObj != null) {
                DatabaseManager dbManager = DatabaseManager.getSharedInstance(getApplicationContext());
                // The body is cached as its string form, which the parser below and
                // getOrRequestWeight both expect to be JSON text.
                dbManager.putCachedAPIResponse("UserWeightLog", responseObj.toString());

                // Also update the local copies
                try {
                    JsonFactory jf = new JsonFactory();
                    JsonParser jp = jf.createJsonParser(responseObj.toString());
                    
                    ObjectMapper m = new ObjectMapper();
                    JsonNode jsonNode = m.readValue(jp, JsonNode.class);
                    
                    Iterator<String> iter = jsonNode.fieldNames();
                    if (iter.hasNext()) {
                        double weight = jsonNode.path(iter.next()).path("weight").asDouble(0);
                        // Value and baseline are both replaced, so saveChanges then sees no weight
                        // change, including when the user edited the weight before this reply
                        // arrived.
                        mOriginalWeight = weight;
                        setWeight(weight);

                        Fragment f = getSupportFragmentManager().findFragmentByTag("settings_fragment");
                        if (f != null && f.isAdded()) {
                            ((SettingsFragment)f).mWeightPickerPreference.setWeight(getWeight());
                        }
                    }
                } catch (Exception e) {
                    Logger.log(Log.ERROR, Constants.TAG, "Error in OnLatestUserWeightLog");
                    e.printStackTrace();
                }
            } else {
                Logger.log(Log.ERROR, Constants.TAG, "OnLatestUserWeightLog was null");
            }
        }
        
        @Override
        public Context getContext() {
            return getApplicationContext();
        }
    }

    /**
     * Profile reload after a successful post or a pause without changes. Success stores the
     * profile for the logged-in user id in FitApp.
     */
    private class OnUserProfileResultCallback extends ApiCallbackV1<UserProfileResponse> {
        @Override
        public void onSuccess(UserProfileResponse apiResponse, retrofit.client.Response response) {
            FitApp.setUserProfile(apiResponse.getProfile(FitApp.getLoggedInUserId()));
        }

        @Override
        public void onFailure(final RetrofitError retrofitError, final UserProfileResponse apiResponse,
                final retrofit.client.Response response) {
            // The message is chosen in order: the server's error text if one is present, else a
            // network-problem message, else the generic failure text. It is logged and shown as a
            // toast.
            String errorMessage = getString(R.string.error_get_profile_failed);
            if (apiResponse != null && !StringHelper.isNullOrEmpty(apiResponse.getError())) {
                errorMessage = getString(R.string.error_api_generic, apiResponse.getError());
            } else if (retrofitError != null && retrofitError.isNetworkError()) {
                errorMessage = getString(R.string.error_network_problem);
            }
            Logger.log(Log.DEBUG, "SettingsActivity.OnUserProfileResultCallback", "onFailure(): " + errorMessage, retrofitError);
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings reload; success hands the settings object to FitApp.
     */
    private class OnUserSettingsResultCallback extends ApiCallbackV1<UserSettingsDict> {
        @Override
        public void onSuccess(UserSettingsDict apiResponse, retrofit.client.Response response) {
            FitApp.setUserSettings(apiResponse);
        }

        @Override
        public void onFailure(final RetrofitError retrofitError, final UserSettingsDict apiResponse,
                final retrofit.client.Response response) {
            // Same message choice as the profile callback, using the settings failure text as the
            // fallback.
            String errorMessage = getString(R.string.error_get_settings_failed);
            if (apiResponse != null && !StringHelper.isNullOrEmpty(apiResponse.getError())) {
                errorMessage = getString(R.string.error_api_generic, apiResponse.getError());
            } else if (retrofitError != null && retrofitError.isNetworkError()) {
                errorMessage = getString(R.string.error_network_problem);
            }
            Logger.log(Log.DEBUG, "SettingsActivity.OnUserSettingsResultCallback", "onFailure(): " + errorMessage, retrofitError);
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    //
    // PreferenceFragment
    //
    ////////////////////////////////////////////////////////////////////////////
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * The weight picker and the social switches are read by the enclosing activity to mirror
         * results that arrive later; the rest are kept only to set values and listeners in
         * onCreate.
         */
        private EditTextPreference mUsernameEditText;
        private EditTextPreference mAboutEditText;
        private NumberPickerAgePreference mAgePickerPreference;
        NumberPickerWeightPreference mWeightPickerPreference;
        private NumberPickerHeightPreference mHeightPickerPreference;
        private SwitchPreference mMetricSwitch;
        private SwitchPreference mFacebookSwitch;
        private SwitchPreference mTwitterSwitch;
        private SwitchPreference mTumblrSwitch;
        private SwitchPreference mPushNotificationsSwitch;
        private SwitchPreference mPushNotificationsPMsSwitch;
        private Preference mLogoutPreference;
        private ListPreference mEmbededHeightPreference;
        private ListPreference mLicensesPreference;
        private EditTextPreference mVersionPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The casts below fail if a key in the preferences XML names a different preference
            // type.
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            mUsernameEditText       = (EditTextPreference)findPreference("pref_key_user_info_name");
            mAboutEditText          = (EditTextPreference)findPreference("pref_key_user_info_bio");
            mAgePickerPreference    = (NumberPickerAgePreference)findPreference("pref_key_user_info_age");
            mWeightPickerPreference = (NumberPickerWeightPreference)findPreference("pref_key_user_info_weight");
            mHeightPickerPreference = (NumberPickerHeightPreference)findPreference("pref_key_user_info_height");
            mMetricSwitch           = (SwitchPreference)findPreference("pref_key_user_info_metric");
            mFacebookSwitch         = (SwitchPreference)findPreference("pref_key_user_social_fb");
            mTwitterSwitch          = (SwitchPreference)findPreference("pref_key_user_social_tw");
            mTumblrSwitch           = (SwitchPreference)findPreference("pref_key_user_social_tb");
            mPushNotificationsSwitch= (SwitchPreference)findPreference("pref_key_user_notif_master");
            mPushNotificationsPMsSwitch = (SwitchPreference)findPreference("pref_key_user_notif_pms");
            mLogoutPreference       = (Preference)findPreference("pref_key_other_logout");
            mEmbededHeightPreference= (ListPreference)findPreference("stream_embeded_height");
            mLicensesPreference     = (ListPreference)findPreference("pref_key_about_licenses");
            mVersionPreference      = (EditTextPreference)findPreference("pref_key_about_version");

            //
            //  Custom Changes for HoloEverywhere
            //
            PreferenceScreen screen = (PreferenceScreen)findPreference( "pref_key_other_category" );
            // The nested screen shows this icon in its action bar through a
            // HoloEverywhere-specific call.
            screen.setActionbarIcon( R.drawable.feed_type_everyone );
            
            
            
            
            //
            //  Set values
            //
            mUsernameEditText.setText(((SettingsActivity)getActivity()).getUsername());
            mAboutEditText.setText(((SettingsActivity)getActivity()).getAbout());
            mAgePickerPreference.setBirthday(((SettingsActivity)getActivity()).getBirthdate());
            mWeightPickerPreference.setWeight(((SettingsActivity)getActivity()).getWeight());
            // The pickers and the switch work in terms of metric, which is the inverse of the
            // stored imperial flag.
            mWeightPickerPreference.setMetric(((SettingsActivity)getActivity()).getImperial() == false);
            mHeightPickerPreference.setHeight(((SettingsActivity)getActivity()).getHeight());
            mHeightPickerPreference.setMetric(((SettingsActivity)getActivity()).getImperial() == false);
            mMetricSwitch.setChecked(((SettingsActivity)getActivity()).getImperial() == false);
            mFacebookSwitch.setChecked(((SettingsActivity)getActivity()).getFacebook());
            mTwitterSwitch.setChecked(((SettingsActivity)getActivity()).getTwitter());
            mTumblrSwitch.setChecked(((SettingsActivity)getActivity()).getTumblr());
            mPushNotificationsSwitch.setChecked(((SettingsActivity)getActivity()).getPushNotifications());
            mPushNotificationsPMsSwitch.setChecked(((SettingsActivity)getActivity()).getPushNotificationsPMs());

            //
            //  Add Change Listeners
            //
            mUsernameEditText.setOnPreferenceChangeListener(onUsernameChangeListener);
            mAboutEditText.setOnPreferenceChangeListener(onAboutChangeListener);
            mAgePickerPreference.setOnPreferenceChangeListener(onAgeChangeListener);
            mWeightPickerPreference.setOnPreferenceChangeListener(onWeightChangeListener);
            mHeightPickerPreference.setOnPreferenceChangeListener(onHeightChangeListener);
            mMetricSwitch.setOnPreferenceChangeListener(onMetricChangeListener);
            mFacebookSwitch.setOnPreferenceChangeListener(onFbChangeListener);
            mTwitterSwitch.setOnPreferenceChangeListener(onTwChangeListener);
            mTumblrSwitch.setOnPreferenceChangeListener(onTbChangeListener);
            mPushNotificationsSwitch.setOnPreferenceChangeListener(onPushNotificationChangeListener);
            mPushNotificationsPMsSwitch.setOnPreferenceChangeListener(onPushNotificationPMsChangeListener);
            
            // Users who are not heroes do not see the private-message push switch.
            if (((SettingsActivity)getActivity()).isUserHero() == false) {
                PreferenceCategory pushScreen = (PreferenceCategory)findPreference("pref_key_notifications_category");
                pushScreen.removePreference(mPushNotificationsPMsSwitch);
            }

            mEmbededHeightPreference.setEntries(new String[]{"Smaller", "Normal", "Larger"});
            // Each size label maps to a dimension read in pixels and stored as a string; a
            // dimension of 120 px, for example, is stored as "120.0".
            String entryValues[] = new String[] {
                    String.valueOf(getActivity()
                            .getResources().getDimension(R.dimen.stream_list_item_embeded_height_small)),
                    String.valueOf(getActivity()
                            .getResources().getDimension(R.dimen.stream_list_item_embeded_height_normal)),
                    String.valueOf(getActivity()
                            .getResources().getDimension(R.dimen.stream_list_item_embeded_height_large))
            };
            mEmbededHeightPreference.setEntryValues(entryValues);
            // Normal is the default when nothing has been stored yet.
            mEmbededHeightPreference.setDefaultValue(entryValues[1]);
            mEmbededHeightPreference.setOnPreferenceChangeListener(onEmbdedChangeListener);

            // version number
            String versionName = "";
            try {
                PackageInfo pInfo = (PackageInfo) getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, onCreate stops here, so the version summary, the
                // licenses dialog and the logout click listener are not set up.
                return;
            }
            mVersionPreference.setSummary("Version " + versionName);
            // A single empty entry lets the list preference open as a dialog that only shows the
            // license text and a Done button.
            mLicensesPreference.setEntries(new String[]{""});
            mLicensesPreference.setEntryValues(new String[]{""});
            mLicensesPreference.setDialogMessage(getActivity().getString(R.string.opensource_licenses));
            mLicensesPreference.setNegativeButtonText("Done");

            // Logout goes through the activity so that its logged-out flag is set before the app
            // logs out.
            mLogoutPreference.setOnPreferenceClickListener(onLogoutClickListener);
        }


        /**
         * The value is the edited text as a String; trimming and the change check happen later in
         * saveChanges.
         */
        private Preference.OnPreferenceChangeListener onUsernameChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setUsername((String)newValue);
                return true;
            }
        };
        
        private Preference.OnPreferenceChangeListener onAboutChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setAbout((String)newValue);
                return true;
            }
        };
        private Preference.OnPreferenceChangeListener onAgeChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setBirthdate(Long.valueOf(String.valueOf(newValue)));
                return true;
            }
        };
        private Preference.OnPreferenceChangeListener onWeightChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setWeight(Double.valueOf(String.valueOf(newValue)));
                ((SettingsActivity)getActivity()).setWeightIsImperial(mWeightPickerPreference.getIsWeightMetric() == false);
                return true;
            }
        };
        private Preference.OnPreferenceChangeListener onHeightChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setHeight(Double.valueOf(String.valueOf(newValue)));
                return true;
            }
        };
        private Preference.OnPreferenceChangeListener onMetricChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setImperial((Boolean)newValue == false);
                return true;
            }
        };
        /**
         * The connect or disconnect starts as soon as the switch flips; returning true lets it
         * show the new state, and the activity turns it back if the operation fails.
         */
        private Preference.OnPreferenceChangeListener onFbChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setFacebook((Boolean)newValue);
                return true;
            }
        };
        /**
         * Starts the Twitter OAuth or disconnect flow immediately; failures are reverted by the
         * activity.
         */
        private Preference.OnPreferenceChangeListener onTwChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setTwitter((Boolean)newValue);
                return true;
            }
        };
        /**
         * Same as Twitter, for Tumblr.
         */
        private Preference.OnPreferenceChangeListener onTbChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setTumblr((Boolean)newValue);
                return true;
            }
        };
        /**
         * Only the activity field changes; returning true lets the switch store its own value
         * under its key.
         */
        private Preference.OnPreferenceChangeListener onPushNotificationChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setPushNotifications((Boolean)newValue);
                return true;
            }
        };
        /**
         * This switch is only present for hero users, since it is removed otherwise.
         */
        private Preference.OnPreferenceChangeListener onPushNotificationPMsChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsActivity)getActivity()).setPushNotificationsPMs((Boolean)newValue);
                return true;
            }
        };
        
        /**
         * Only shows a notice; returning true lets the list store the chosen size string.
         */
        private Preference.OnPreferenceChangeListener onEmbdedChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                Toast.makeText(getActivity(), "This change will kick-in the next time the app is started.", Toast.LENGTH_LONG).show();
                return true;
            }
        };

        /**
         * Returning true marks the click as handled.
         */
        private Preference.OnPreferenceClickListener onLogoutClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                ((SettingsActivity)getActivity()).logoutUser();
                return true;
            }
        };
    }
}
