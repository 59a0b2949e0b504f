package com.melnerio.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.Constants;
import com.melnerio.app.R;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lint is silenced because JavaScript is turned on for the WebView below.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends SherlockActivity {
    private String webViewUrl;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_webview);

        // Slap on the back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.feed_type_everyone);

        // Read the URL to display
        webViewUrl = getIntent().getExtras().getString("url");
        // The flag is appended to the query string, starting one if there is none.
        if (webViewUrl.contains("filepicker.io")) {
            webViewUrl += (webViewUrl.contains("?") ? "&" : "?") + "dl=false";
        }
        
        // The site's own links are those of the base URL setting, on any scheme.
        String site = Pattern.quote(ApiHelper.getBaseSiteUrl().replaceFirst("^\\w+://", ""));

        //Check to see if this is an entry and if so call create stream entry activity
        Pattern regex = Pattern.compile(site + "/entry/([0-9]+)/?");
        // The pattern is unanchored, so it matches anywhere in the URL.
        Matcher matcher=regex.matcher(webViewUrl);
        if(matcher.find()) {
        	Intent intent = new Intent(getApplicationContext(), StreamEntryActivity.class);
	  		// The group is all digits, but a run too long for a long throws NumberFormatException.
	  		intent.putExtra("itemId", Long.valueOf(matcher.group(1)));
	  		startActivity(intent);
	  		overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
	  		this.finish();
        }
        
        //Check to see if this is a profile link and if so call create profile activity
        regex = Pattern.compile(site + "/profile/([^/?#]+)/?");
        // The group captures the path segment after "/profile/".
        matcher=regex.matcher(webViewUrl);
        if(matcher.find()) {
        	Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
	  		intent.putExtra("username", matcher.group(1));
	  		startActivity(intent);
	  		overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
	  		this.finish();
        }
        
        //Check to see if this is a group link and if so call group activity
        regex = Pattern.compile(site + "/group/([0-9]+)/?");
        matcher=regex.matcher(webViewUrl);
        if(matcher.find()) {
        	Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
	  		intent.putExtra("group_id", Long.valueOf(matcher.group(1)));
	  		startActivity(intent);
	  		overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
	  		this.finish();
        }

        // Get the WebView from the layout
        WebView webView = (WebView)findViewById(R.id.ui_webview_webview);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Every link followed inside the page loads in this same WebView instead of an outside
        // browser.
        WebViewClient wvc = new WebViewClient() {
            // Keep navigation inside this WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log(Log.WARN, Constants.TAG,
                        String.format("Overriding URL reloading for: %s", url));
                view.loadUrl(url);
                return true;
            }
        };
        webView.setWebViewClient(wvc);
        // Check if filepicker.io, we have to display the image manually
        if (webViewUrl.contains("filepicker")) {
            String htmlText = "<html><head></head><body><img src='%s' /></img></body></html>";
            htmlText = String.format(htmlText, TextUtils.htmlEncode(webViewUrl));
            webView.loadData(htmlText, "text/html", "utf-8");
        } else {
            webView.loadUrl(webViewUrl);
        }
    }

    /**
     * Back always closes the screen rather than stepping through the WebView's history.
     */
    @Override
    public void onBackPressed() {
        // Pop this off the stack
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // For "Up" button
            case android.R.id.home:
                handled = true;
                finish();
                break;
            case R.id.actionbar_menu_open_in_browser:
                openURLInBrowser();
                handled = true;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Hands the current URL to an outside viewer and closes this screen.
     */
    private void openURLInBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(webViewUrl));
        startActivity(intent);
        this.finish();
    }
}
