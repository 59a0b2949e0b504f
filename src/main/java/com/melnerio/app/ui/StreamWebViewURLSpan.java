/*
 * Routes clicks the same way as WebViewURLSpan, to the YouTube player or the in-app web view, but
 * draws the link in a fixed colour without underline instead of the default link look.
 */
package com.melnerio.app.ui;

import android.app.Activity;
import android.os.Parcel;
import android.text.TextPaint;

public class StreamWebViewURLSpan extends WebViewURLSpan {

    public StreamWebViewURLSpan(String url) {
        super(url);
    }
    
    public StreamWebViewURLSpan(Parcel src) {
        super(src);
    }
    
    public StreamWebViewURLSpan(String url, Activity activity) {
       super(url, activity);
    }
    

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(0xFF1F1F23); 
        ds.setUnderlineText(false);
    }
    
}
