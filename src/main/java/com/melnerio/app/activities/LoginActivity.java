/*
 * Signs a user in either with a username and password or through a Facebook session, and offers a
 * dialog to request a password reset by email. Both sign-in paths end in mLoginCallback, which on
 * success stores the user id and token with FitApp, saves the typed username and moves on to
 * DoLoginActivity, and on failure shows an error dialog. The shared ProgressDialog marks a sign-in
 * in flight: attemptLogin refuses to start while it is showing, and onLoginFinished or
 * showErrorDialog hide it and make the login button clickable again. Facebook session changes
 * arrive through SessionStatusCallback, and onActivityResult hands the authorization result back
 * to the active session.
 */
package com.melnerio.app.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.api.response.LoginResponse;
import com.melnerio.app.fragments.ConfirmationDialogFragment;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.holoeverywhere.widget.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends SherlockFragmentActivity {
    
    /**
     * Preference key for the username of the last successful login; onCreate prefills the username
     * field from it.
     */
    private static String KEY_LAST_USERNAME = "last_username";
    /**
     * Key under which the logged-in user id is attached to Crashlytics reports.
     */
    private static String KEY_USER_ID = "user_id";
    /**
     * Fragment tag for the error dialog shown by showErrorDialog.
     */
    private static String FRAGMENT_TAG_ERROR_DIALOG = "ERROR_DIALOG";

    /**
     * Modal spinner shown while a login is pending; whether it is showing doubles as the in-flight
     * flag that attemptLogin checks.
     */
    private ProgressDialog progressDialog;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private ImageButton loginButton;
    private ImageButton resetPasswordButton;
    private Button fbLoginButton;
    private Session.StatusCallback fbStatusCallback;
    /**
     * Trimmed username of the latest password login attempt, kept so the success callback can save
     * it.
     */
    private String username;

    /**
     * Application preferences, set in onCreate before any login can complete and write to them.
     */
    private static SharedPreferences sharedPrefs;

    /**
     * Set to this activity in onCreate so the anonymous callback can build the Intent for
     * DoLoginActivity.
     */
    private Context context;

    /**
     * Request code handed to the Google Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Receives the result of both the password and the Facebook login; each outcome first calls
     * onLoginFinished to hide the progress dialog and re-enable the login button.
     */
    private Callback<LoginResponse> mLoginCallback = new Callback<LoginResponse>() {
        @Override
        public void success(LoginResponse apiResponse, Response response) {
            onLoginFinished();

            // A successful HTTP call can still carry an API error text; the user then sees it
            // inside the error_login_api_error message and nothing is stored.
            if (apiResponse.getError() != null) {
                String errorMessage = getString(R.string.error_login_api_error, apiResponse.getError());
                Logger.log(Log.WARN, Constants.TAG, "Unable to login: " + apiResponse.getError());
                showErrorDialog(errorMessage);
            } else {
                Crashlytics.setLong(KEY_USER_ID, apiResponse.getUser());
                
                // commit writes synchronously, so the username is saved before this activity
                // finishes.
                Editor e = sharedPrefs.edit();
                e.putString(KEY_LAST_USERNAME, username);
                e.commit();

                // We need to set our API's user id and auth token
                FitApp.setUserCredentials(apiResponse.getUser(), apiResponse.getToken());
                // finish takes the login screen off the back stack, so Back from DoLoginActivity
                // does not return here.
                Intent i = new Intent(context, DoLoginActivity.class);
                startActivity(i);
                finish();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            onLoginFinished();

            String errorMessage = getString(R.string.error_login_generic_error);

            // Only network errors get their own message; any other failure keeps the generic one.
            if(error.isNetworkError()) {
                errorMessage = getString(R.string.error_login_network_error);
            }

            showErrorDialog(errorMessage);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ui_login);
        // Clears the window background, leaving the layout to draw the whole screen.
        getWindow().setBackgroundDrawable(null);
        
        usernameEdit = (EditText)findViewById(R.id.ui_login_username);
        passwordEdit = (EditText)findViewById(R.id.ui_login_password);
        loginButton = (ImageButton)findViewById(R.id.ui_login_login_button);
        resetPasswordButton = (ImageButton)findViewById(R.id.ui_login_password_forgot);
        fbLoginButton = (Button)findViewById(R.id.ui_login_button_facebook);

        loginButton.setOnClickListener(loginButtonListener);
        resetPasswordButton.setOnClickListener(resetPasswordButtonClickListener);
        fbLoginButton.setOnClickListener(onFbLoginButtonListener);
        passwordEdit.setOnEditorActionListener(onPasswordEditorActionListener);
        // One callback instance serves every session open and onActivityResult, so both routes
        // report to onSessionStateChange.
        fbStatusCallback = new SessionStatusCallback(); 

        this.setFonts();

        this.context = this;

        sharedPrefs = FitApp.getAppPrefs();

        // Not cancelable by the user, so only code hides it: onLoginFinished, showErrorDialog or
        // the Facebook error branch.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.login_progress_dialog_title);
        progressDialog.setMessage(getString(R.string.login_progress_dialog_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        if (sharedPrefs.contains(KEY_LAST_USERNAME)) {
        	usernameEdit.setText(sharedPrefs.getString(KEY_LAST_USERNAME, ""));
        }
        // May finish the activity right away when Play Services is missing and cannot be
        // installed.
        checkPlayServices();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    }

    /**
     * Gives the title and subtitles the helper's regular font and the inputs and Facebook button
     * its light font; needs the views found in onCreate first.
     */
    private void setFonts() {
    	FontHelper fontUtil = FontHelper.getInstance(this);
        
    	TextView t = (TextView)findViewById(R.id.ui_login_title);
        t.setTypeface(fontUtil.getFont());

        t = (TextView)findViewById(R.id.ui_login_subtitle);
        t.setTypeface(fontUtil.getFont());

        t = (TextView)findViewById(R.id.ui_login_subtitle_facebook);
        t.setTypeface(fontUtil.getFont());

        usernameEdit.setTypeface(fontUtil.getFontLight());
        passwordEdit.setTypeface(fontUtil.getFontLight());
        fbLoginButton.setTypeface(fontUtil.getFontLight());
    }
    
    /**
     * Does nothing when Play Services is available; a user-recoverable problem shows Google's
     * resolution dialog, and any other result logs and closes the login screen.
     */
    private void checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.log(Log.INFO, LoginActivity.class.getSimpleName(), "This device is not supported, no Google Play Services found or installable.");
                finish();
            }
        }
    }

    /**
     * Hides the progress dialog and re-enables the login button before showing message in a
     * one-button dialog; a null message becomes the generic login error.
     */
    private void showErrorDialog(String message) {
        try {
            // Any failure while dismissing is ignored so the error is still reported.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            // don't care
        }

        loginButton.setClickable(true);

        if (message == null) {
            message = getString(R.string.error_login_generic_error);
        }

        try {
            // Showing a DialogFragment commits a fragment transaction, which throws
            // IllegalStateException after the activity state has been saved; the catch then falls
            // back to a toast on the application context.
            ConfirmationDialogFragment dialogFragment = ConfirmationDialogFragment.newInstance(1, 1);
            dialogFragment.setMessage(message).showNegativeButton(false);
            dialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR_DIALOG);
        } catch (IllegalStateException e) {
            // The dialog fragment can't be shown; fall back to a toast
            Logger.log(Log.ERROR, "LoginActivity", "showErrorDialog(): " + e.getMessage(), e);

            try {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                Logger.log(Log.ERROR, "LoginActivity", "showErrorDialog(): " + t.getMessage(), t);
            }
        }
    }

    /**
     * Starts a password login unless one is pending. The username is trimmed, so " alice " is sent
     * and saved as "alice", while the password goes exactly as typed. The login button stays
     * disabled until onLoginFinished or showErrorDialog re-enables it.
     */
    private void attemptLogin() {
        if (progressDialog.isShowing())
            return;

        username = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();

        progressDialog.show();
        FitApp.getApi().loginWithUsername(username, password, mLoginCallback);
        loginButton.setClickable(false);
    }
    
    /**
     * Shows the outcome of a password reset request in an alert; a null response shows nothing.
     */
    private class OnResetPasswordCallback implements OnAPICallCompleted {
        
        @Override
        public Context getContext() {
            return LoginActivity.this;
        }
        
        @Override
        public void onAPICallCompleted(int responseCode, Object responseObj) {
            
            if (responseObj != null) {
                JsonNode responseNode = (JsonNode)responseObj;
                    
                String title = getString(R.string.login_reset_password_success);
                String message = getString(R.string.login_reset_password_success_message);
                
                // An error field in the JSON replaces the success text, e.g. {"error":"Unknown
                // email"} shows the title Error with the message Unknown email.
                if (responseNode.has("error")) {
                    title = "Error";
                    message = responseNode.path("error").asText();
                }
                
                Builder builder = new Builder(getContext());
                builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            
        }
    }
    
    /**
     * Lets the keyboard's Go action submit the form; any other action returns false so the default
     * handling runs.
     */
    private OnEditorActionListener onPasswordEditorActionListener = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            
            if (actionId == EditorInfo.IME_ACTION_GO) {
                attemptLogin();
                handled = true;
            }
            return handled;
        }
    };
    
    private OnClickListener loginButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptLogin();
        }
    };
    
    private OnClickListener resetPasswordButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            
            LayoutInflater factory = LayoutInflater.from(getApplicationContext());
            // Inflated per click, so each reset dialog gets a fresh, empty email field.
            final View textEntryView = factory.inflate(R.layout.ui_login_forgot_password_view, null);
            final EditText emailEditText = (EditText)textEntryView.findViewById(R.id.ui_login_forgot_password_edittext);
            emailEditText.setHint(R.string.login_reset_password_hint);
            FontHelper fontUtil = FontHelper.getInstance(getApplicationContext());
            emailEditText.setTypeface(fontUtil.getFont());
            
            Builder builder = new Builder(LoginActivity.this);
            builder
            .setTitle(R.string.login_reset_password)
            .setView(textEntryView)
            .setPositiveButton(R.string.login_reset_password_confirm, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String email = emailEditText.getText().toString();
                    
                    // An empty field sends nothing and the dialog just closes; the text is not
                    // trimmed, so spaces alone still send a request.
                    if (email.length() > 0)
                        API.getSharedInstance(getApplicationContext())
                            .resetPassword(new OnResetPasswordCallback(), email);
                }
            })
            .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };
    
    /**
     * Shows the progress dialog, then opens a session: with no active session, or one already
     * opened or closed, a new active session is opened with the login UI allowed; otherwise the
     * existing unopened session is opened for reading. Both report to fbStatusCallback.
     */
    private OnClickListener onFbLoginButtonListener = new OnClickListener() { 
        @Override
        public void onClick(View view) {
            Session session = Session.getActiveSession();
            progressDialog.show();

            if (session == null || session.isOpened() || session.isClosed()) {
                Session.openActiveSession(LoginActivity.this, true, fbStatusCallback);
            } else {
                session.openForRead(new Session.OpenRequest(LoginActivity.this).setCallback(fbStatusCallback));
            }
            
        }
    };
    
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(state, exception);
        }
    }
    
    /**
     * Once the session is open, fetches the user's Graph profile and logs into the app with the
     * Facebook user id and the session token; if the active session is closed, the generic error
     * is shown. Any other state does nothing.
     */
    private void onSessionStateChange(SessionState state, Exception exception) {
        try {
            final Session session = Session.getActiveSession();
    
            if (state.isOpened()) {
                // Captured now because the profile callback runs later and sends it along with the
                // user id.
                final String accessToken = session.getAccessToken();

                // The button click may already have shown the dialog; it is shown again only when
                // hidden.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser me, com.facebook.Response response) {

                        if (response.getError() != null) {
                            progressDialog.dismiss();
                            showErrorDialog(getString(R.string.error_login_facebook_error, response.getError().toString()));
                            
                        } else {
                            // when the facebook request has completed, we
                            // log in to Melnerio with the facebook id and token
                            FitApp.getApi().loginWithFacebook(me.getId(), accessToken, mLoginCallback);
                        }	
                    }
                });
                // The request runs asynchronously, so the progress dialog stays up until
                // mLoginCallback or the error branch hides it.
                Request.executeBatchAsync(request);
            } else if (session.isClosed()) {
                // Show an error message
                showErrorDialog(null);
            }
        } catch (WindowManager.BadTokenException e) {
            // Showing a dialog after the activity's window is gone throws this; it is logged and
            // otherwise dropped.
            Logger.log(Log.ERROR, "LoginActivity", "onSessionStateChange(): " + e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the Facebook login result to the active session; the callback is added again so
        // the resulting state change reaches onSessionStateChange.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE && Session.getActiveSession() != null) {
             Session.getActiveSession().addCallback(fbStatusCallback);
             Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }

    }

    /**
     * Re-enables the login button and hides the progress dialog, ignoring any failure to dismiss.
     */
    private void onLoginFinished() {
        loginButton.setClickable(true);
        if (progressDialog != null && progressDialog.isShowing()) {
            try 
            {
                progressDialog.dismiss();
            }
            catch(Exception e) 
            {
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Replaces the default exit animation with a slide to the right; 0 means no enter
        // animation.
        overridePendingTransition(0,R.anim.slide_right_out);
    }
}
