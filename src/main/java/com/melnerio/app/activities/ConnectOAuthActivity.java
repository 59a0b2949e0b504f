package com.melnerio.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.Constants;
import com.melnerio.app.R;
import com.melnerio.app.utils.Logger;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Shows the Twitter or Tumblr sign-in page and finishes the OAuth exchange.
 * <p>
 * Extras in: "auth_url" (the sign-in page; null ends the screen at once), "request_token",
 * "request_token_secret" and "type" ("Twitter" or "Tumblr"). When the page redirects to a URL that
 * carries oauth_verifier, the request token is exchanged for an access token, and the result is
 * RESULT_OK with "access_token" and "access_token_secret". Anything else gives RESULT_CANCELED.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ConnectOAuthActivity extends SherlockActivity {

    private String mType;
    private String mRequestToken;
    private String mRequestTokenSecret;
    private AccessTokenTask mAccessTokenTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String authUrl = extras != null ? extras.getString("auth_url") : null;
        // The request token step failed, so there is nothing to sign in to.
        if (authUrl == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mType = extras.getString("type");
        mRequestToken = extras.getString("request_token");
        mRequestTokenSecret = extras.getString("request_token_secret");

        setContentView(R.layout.ui_webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mType);

        WebView webView = (WebView) findViewById(R.id.ui_webview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter("oauth_verifier");
                if (verifier != null) {
                    // The callback page itself is not loaded.
                    if (mAccessTokenTask == null) {
                        mAccessTokenTask = new AccessTokenTask(verifier);
                        mAccessTokenTask.execute();
                    }
                    return true;
                }
                if (uri.getQueryParameter("denied") != null) {
                    // The user turned the app down.
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(authUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mAccessTokenTask != null) {
            mAccessTokenTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Exchanges the request token and the verifier for the access token pair; null on failure.
     */
    private class AccessTokenTask extends AsyncTask<Void, Void, String[]> {
        private final String mVerifier;

        AccessTokenTask(String verifier) {
            mVerifier = verifier;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            CommonsHttpOAuthConsumer consumer;
            OAuthProvider provider;
            if ("twitter".equalsIgnoreCase(mType)) {
                consumer = new CommonsHttpOAuthConsumer(Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_SECRET_KEY);
                provider = new CommonsHttpOAuthProvider(
                        "https://api.twitter.com/oauth/request_token",
                        "https://api.twitter.com/oauth/access_token",
                        "https://api.twitter.com/oauth/authenticate");
            } else {
                consumer = new CommonsHttpOAuthConsumer(Constants.TUMBLR_CONSUMER_KEY, Constants.TUMBLR_SECRET_KEY);
                provider = new CommonsHttpOAuthProvider(
                        "https://www.tumblr.com/oauth/request_token",
                        "https://www.tumblr.com/oauth/access_token",
                        "https://www.tumblr.com/oauth/authorize");
            }
            consumer.setTokenWithSecret(mRequestToken, mRequestTokenSecret);
            // This provider did not fetch the request token, so it must be told that the verifier
            // is to be sent (OAuth 1.0a).
            provider.setOAuth10a(true);

            try {
                provider.retrieveAccessToken(consumer, mVerifier);
                return new String[] { consumer.getToken(), consumer.getTokenSecret() };
            } catch (Exception e) {
                Logger.log(Log.ERROR, Constants.TAG, "Unable to get the " + mType + " access token", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] accessToken) {
            if (accessToken != null) {
                Intent data = new Intent();
                data.putExtra("access_token", accessToken[0]);
                data.putExtra("access_token_secret", accessToken[1]);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
