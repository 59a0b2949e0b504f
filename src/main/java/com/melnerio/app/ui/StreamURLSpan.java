/*
 * Keeps URLSpan's click handling but draws the link text in one fixed colour with no underline, in
 * place of the default link styling.
 */
package com.melnerio.app.ui;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class StreamURLSpan extends URLSpan {

    public StreamURLSpan(String url) {
        super(url);
    }
    
    public StreamURLSpan(Parcel src) {
        super(src);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(0xFF1F1F23); 
        ds.setUnderlineText(false);
    }
    
}
