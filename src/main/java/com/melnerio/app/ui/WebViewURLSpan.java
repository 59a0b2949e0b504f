/*
 * Opens a clicked link in the standalone YouTube player when three things hold: the link yields a
 * video id, an Activity was supplied and some installed app can handle the player intent. Every
 * other click opens WebViewActivity with the URL.
 */
package com.melnerio.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

import com.melnerio.app.Constants;
import com.melnerio.app.activities.WebViewActivity;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.List;

public class WebViewURLSpan extends URLSpan {

    /**
     * Set only by the two-argument constructor; without it, YouTube links also open in the web
     * view.
     */
    private Activity mActivity;
    
    public WebViewURLSpan(String url) {
        super(url);
    }
    
    public WebViewURLSpan(Parcel src) {
        super(src);
    }
    
    public WebViewURLSpan(String url, Activity activity) {
        super(url);
        mActivity = activity;
    }
    
    @Override
    public void onClick(View widget) {
        boolean canPlayYoutubeVideo = false;
        String youtubeId = this.getYoutubeId(super.getURL());

        if (youtubeId != null && mActivity != null) {
            canPlayYoutubeVideo = this.startYoutubeIntent(youtubeId, widget);
        }
        
        if (!canPlayYoutubeVideo) {
            Intent intent = new Intent(widget.getContext(), WebViewActivity.class);
            intent.putExtra("url", super.getURL());
            // Needed because the widget's context may not be an Activity, and starting an activity
            // from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            widget.getContext().startActivity(intent);
        }
    }

    private String getYoutubeId(String url) {
        if (url == null || (!url.contains("youtube.co") && !url.contains("youtu.be"))) {
            return null;
        }
        
        String youtubeId = null;
        if (url.contains("youtu.be")) {
            // The id is the text after "youtu.be/"; for example, youtu.be/abc123 gives abc123.
            youtubeId = url.split("youtu.be/")[1];
        } else if (url.contains("v=")) {
            youtubeId = url.split("v=")[1];
        } else {
            // youtube.co links without a v= parameter, such as embed paths, yield no id.
            return null;
        }

        // Cull out any additional query parameters we might have.
        final int firstAmpersandPos = youtubeId.indexOf("&");
        // For example, watch?v=abc123&t=10 splits to abc123&t=10 and is cut here to abc123.
        if (firstAmpersandPos > -1) {
            youtubeId = youtubeId.substring(0, firstAmpersandPos);
        }
        return youtubeId;
    }
    
    private boolean startYoutubeIntent(String youtubeId, View widget) {
        // Start time 0, no autoplay, lightbox mode on.
        final Intent videoIntent = YouTubeStandalonePlayer.createVideoIntent(mActivity,
                Constants.YOUTUBE_API_KEY, youtubeId, 0, false, true);
        final List<ResolveInfo> resolveInfo = widget.getContext().getPackageManager()
                .queryIntentActivities(videoIntent, 0);
        
        // Only start the player if something can handle the intent.
        if (resolveInfo != null && !resolveInfo.isEmpty()) {
            widget.getContext().startActivity(videoIntent);
            return true;
        } else {
            return false;
        }
    }
    
}
