/*
 * Holds one activity-feed entry read from JSON through Jackson and turns it into styled, clickable
 * text. getDisplayText starts with the source username and adds a preamble that getPreamble picks
 * from the type and shared flag. It then passes the builder to one of three type-specific helpers,
 * each of which works on a copy. addFakeProp and addFakeComment grow the props and comments arrays
 * on the instance and raise activityCount with each entry they add.
 */
package com.melnerio.app.model;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.R;
import com.melnerio.app.ui.ClickableGroupSpan;
import com.melnerio.app.ui.ClickableUsernameSpan;
import com.melnerio.app.ui.StreamURLSpan;
import com.melnerio.app.ui.StreamWebViewURLSpan;

import java.io.Serializable;
import java.text.NumberFormat;

public class StreamItem implements Serializable {
    private static final long serialVersionUID = -641026149266315700L;

    /**
     * Jackson matches these values by their exact lowercase names. getDisplayText sends workout
     * and bonus to their own helpers and every other value to the status helper.
     */
    public static enum FeedItemType {
        status, wall_post, group_post, shared_post, workout, bonus
    }

    private long id;
    private String timestamp;
    /**
     * Annotated fields take the snake_case JSON keys named here. Unannotated fields such as id,
     * timestamp, workout and type use their own names as keys.
     */
    @JsonProperty("feed_sort_key")
    private String feedSortKey;
    @JsonProperty("activity_count")
    private int activityCount;
    /**
     * Read together with type in getPreamble: wall and group posts get a preamble only when not
     * shared, and statuses only when shared.
     */
    @JsonProperty("shared")
    private boolean isShared;

    @JsonProperty("source_user")
    private StreamUser sourceUser;
    @JsonProperty("destination_user")
    private StreamUser destinationUser;
    @JsonProperty("shared_by_user")
    private StreamUser sharedByUser;
    /**
     * The field is named group but reads the destination_group key. getPreamble reads its name and
     * id for unshared group posts.
     */
    @JsonProperty("destination_group")
    private StreamGroup group;
        
    private StreamWorkout workout;
    private FeedItemType type;
    
    @JsonProperty("status_text")
    private String statusText;
    /**
     * Entity ranges count from the start of statusText alone, not from the start of the composed
     * display text, so getDisplayTextStatus adds an offset to them.
     */
    @JsonProperty("status_text_entities")
    private StreamStatusEntity[] statusTextEntities;
    
    @JsonProperty("bonus_Text")
    private String bonusText;
    @JsonProperty("bonus_url_medium")
    private String bonusMediumUrl;
    @JsonProperty("bonus_url_small")
    private String bonusSmallUrl;
    @JsonProperty("bonus_url_large")
    private String bonusLargeUrl;
    @JsonProperty("bonus_url_original")
    private String bonusOriginalUrl;
    
    private StreamEmbeddedMedia embeddedMedia;
    private StreamComment[] comments;
    private StreamProp[] props;
    
    public long getId() { return id; }
    public String getTimestamp() { return timestamp; }
    public String getSortKey() { return feedSortKey; }    
    public int getActivityCount() { return activityCount; }
    public boolean getIsShared() { return isShared; }

    public StreamUser getSourceUser() { return sourceUser; }
    public StreamUser getDestinationUser() { return destinationUser; }
    public StreamUser getSharedByUser() { return sharedByUser; }
    public StreamGroup getDestinationGroup() { return group; }
    
    public StreamWorkout getWorkout() { return workout; }
    public FeedItemType getType() { return type; }
    
    public String getStatusText() { return statusText; }
    public StreamStatusEntity[] getStatusTextEntities() { return statusTextEntities; }
    
    public String getBonusText() { return bonusText; }
    /**
     * The plain image getter returns the original-size URL. Large and small have their own
     * getters.
     */
    public String getBonusImageUrl() { return bonusOriginalUrl; }
    public String getBonusImageUrlLarge() { return bonusLargeUrl; }
    public String getBonusImageUrlSmall() { return bonusSmallUrl; }
    
    public StreamEmbeddedMedia getEmbeddedMedia() { return embeddedMedia; }
    public StreamComment[] getComments() { return comments; }
    public StreamProp[] getProps() { return props; }
    
    /**
     * Builds an array one longer, copies the existing props in order and puts the new one last,
     * treating a null array as empty. For example, two props become three, with the new one at
     * index 2. Each call also raises activityCount by one.
     */
    public void addFakeProp(StreamProp prop) {
    	StreamProp[] newProps;
    	
    	if(props == null) {
    		newProps = new StreamProp[1];
    	} else {
    		newProps = new StreamProp[props.length + 1];
    		
    		for(int i = 0; i < props.length; i++) newProps[i] = props[i];
    	}
    	
    	// The last slot is length - 1, which is index 0 when the array was null.
    	newProps[newProps.length - 1] = prop;
    	props = newProps;
    	
    	activityCount++;
    }
    
    /**
     * Same copy-and-append as addFakeProp, with null treated as empty. It also bumps
     * activityCount.
     */
    public void addFakeComment(StreamComment comment) {
    	StreamComment[] newComments;
    	
    	if(comments == null) {
    		newComments = new StreamComment[1];
    	} else {
    		newComments = new StreamComment[comments.length + 1];
    		
    		for(int i = 0; i < comments.length; i++) newComments[i] = comments[i];
    	}
    	newComments[newComments.length - 1] = comment;
    	comments = newComments;
    	
    	activityCount++;
    }
    
    /**
     * Returns a fresh builder holding one of three preambles, each made of a fixed lead-in, a name
     * and a trailing space. Any other combination of type and shared flag yields an empty builder.
     * The user or group named in the chosen branch is read directly, so it must be non-null.
     */
    private SpannableStringBuilder getPreamble(Context ctx) {
    	SpannableStringBuilder preambleSpannable = new SpannableStringBuilder();
        if(getType() == FeedItemType.wall_post && !getIsShared()) {
        	// "Said to _______"
        	preambleSpannable = preambleSpannable.append("Said to ");
        	// Start and end bracket only the name, so the click and color spans leave out the
        	// lead-in and the trailing space. For user bob the span is 8..11, since the lead-in is
        	// 8 characters. SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at either edge out of the
        	// span.
        	int destUserStart = preambleSpannable.length();
        	preambleSpannable.append(getDestinationUser().getUsername());
        	int destUserEnd = preambleSpannable.length();
        	preambleSpannable.append(" ");
        	
        	// The click span carries the user's id rather than the displayed name.
        	preambleSpannable.setSpan(new ClickableUsernameSpan(getDestinationUser().getId()), destUserStart, destUserEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	preambleSpannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.fitcolor_purple)), destUserStart, destUserEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if(getType() == FeedItemType.group_post && !getIsShared()) {
        	// "Said in _______"
        	preambleSpannable = preambleSpannable.append("Said in ");
        	// Same layout as the wall-post branch, with the group name. This lead-in is also 8
        	// characters, so the name span again starts at 8.
        	int groupStart = preambleSpannable.length();
        	preambleSpannable.append(getDestinationGroup().getName());
        	int groupEnd = preambleSpannable.length();
        	preambleSpannable.append(" ");
        	
        	preambleSpannable.setSpan(new ClickableGroupSpan(getDestinationGroup().getId()), groupStart, groupEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	preambleSpannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.fitcolor_purple)), groupStart, groupEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if(getType() == FeedItemType.status && getIsShared()) {
        	// "Shared by _______"
        	preambleSpannable = preambleSpannable.append("Shared by ");
        	// This lead-in is 10 characters, so the name span starts at 10. The sharer is named
        	// here, not the source user.
        	int sharedByStart = preambleSpannable.length();
        	preambleSpannable.append(getSharedByUser().getUsername());
        	int sharedByEnd = preambleSpannable.length();
        	preambleSpannable.append(" ");
        	
        	preambleSpannable.setSpan(new ClickableUsernameSpan(getSharedByUser().getId()), sharedByStart, sharedByEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	preambleSpannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.fitcolor_purple)), sharedByStart, sharedByEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
        	preambleSpannable.append("");
        }        
        return preambleSpannable;
    }
    
    /**
     * Builds the full text in three stages and returns the last helper's result. For example, an
     * unshared wall post from alice to bob with status hi reads alice, a newline, then the
     * wall-post lead-in, bob and hi, with alice and bob in purple and bob clickable. The source
     * user must be non-null.
     */
    public CharSequence getDisplayText(Context ctx) {
    	// get the display text for this stream item        
        // source username, then the preamble
        SpannableStringBuilder displayText = new SpannableStringBuilder(getSourceUser().getUsername());
        // The color covers 0..length of the username only and is set before the newline is
        // appended. With the exclusive flags, the newline and all later text stay uncolored.
        displayText.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.fitcolor_purple)), 0, displayText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        displayText.append("\n");
        // Appending a Spanned to a SpannableStringBuilder copies its spans, shifted by the current
        // length, so the preamble's click and color spans move along with the name.
        displayText.append(getPreamble(ctx));
        
        // get the rest of the stream item content based on type
    	if(getType() == FeedItemType.workout) {
            // Each helper returns a builder that must be reassigned here. The status helper
            // returns a new copy, or the same builder when there is no status text.
            displayText = getDisplayTextWorkout(ctx, displayText);
        } else if(getType() == FeedItemType.bonus) {
            displayText = getDisplayTextBonus(ctx, displayText);
        } else {
            displayText = getDisplayTextStatus(ctx, displayText);
        }
    	
    	return displayText;
    }
    
    /**
     * Appends the score line to a copy of the text so far. The points go through the
     * default-locale NumberFormat, so 1250 reads as 1,250 pts in an English locale. Only that
     * number-and-unit run is colored. The workout must be non-null.
     */
    private SpannableStringBuilder getDisplayTextWorkout(Context ctx, SpannableStringBuilder textSoFar) {
    	SpannableStringBuilder displayText = new SpannableStringBuilder(textSoFar);
    	displayText.append("Tracked a workout and scored ");
        int scoreStart = displayText.length();            
        displayText.append(NumberFormat.getInstance().format(getWorkout().getPoints()) + " pts");
        int scoreEnd = displayText.length();
        displayText.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.fitcolor_purple)), scoreStart, scoreEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return displayText;
    }
    
    /**
     * Appends the bonus text to a copy with no spans, so bonus items get no links or color beyond
     * the username and preamble.
     */
    private SpannableStringBuilder getDisplayTextBonus(Context ctx, SpannableStringBuilder textSoFar) {
    	SpannableStringBuilder displayText = new SpannableStringBuilder(textSoFar);
    	displayText.append(getBonusText());
    	return displayText;
    }
    
    /**
     * Returns textSoFar itself when statusText is null. Otherwise it returns a copy with the
     * status appended, entity spans laid over it, and web links changed to the app's own URL span
     * types.
     */
    private SpannableStringBuilder getDisplayTextStatus(Context ctx, SpannableStringBuilder textSoFar) {
    	if(getStatusText() != null) {
    		SpannableStringBuilder displayText = new SpannableStringBuilder(textSoFar);
    			
	    	// Records where the status begins so entity ranges can be shifted into this builder.
	    	// For example, with textSoFar alice plus a newline (6 chars), an entity at start 3
	    	// with length 4 spans 9..13.
	    	int statusTextStart = displayText.length();
	    	displayText.append(getStatusText());
	    	// linkify usernames and groups
	        if(getStatusTextEntities() != null) {
	        	for(StreamStatusEntity entity : getStatusTextEntities()) {
	        		int entityRangeStart = statusTextStart + entity.getStartIndex();
	        		int entityRangeEnd = entityRangeStart + entity.getLength();
	        		
	        		// Only group and user entities get spans, and any other type is passed over.
	        		// Both kinds add a click span with the entity's id and the purple color over
	        		// the same range.
	        		if(entity.getType() == StreamStatusEntity.StatusEntityType.group) {
	        			displayText.setSpan(new ClickableGroupSpan(entity.getGroup().getId()), entityRangeStart, entityRangeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        			displayText.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.fitcolor_purple)), entityRangeStart, entityRangeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        		} else if(entity.getType() == StreamStatusEntity.StatusEntityType.user) {
	        			displayText.setSpan(new ClickableUsernameSpan(entity.getUser().getId()), entityRangeStart, entityRangeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        			displayText.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.fitcolor_purple)), entityRangeStart, entityRangeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        		}
	        	}
	        }
	        
	        // linkify links
	        Linkify.addLinks(displayText, Linkify.WEB_URLS);
	        // Linkify has just marked web addresses in the whole builder. Only URL spans
	        // overlapping the status region, from statusTextStart to the end, are collected for
	        // replacement.
	        URLSpan[] urlSpans = displayText.getSpans(statusTextStart, displayText.length(), URLSpan.class);
	        for(URLSpan urlSpan : urlSpans) {
	            int spanStart = displayText.getSpanStart(urlSpan);
	            int spanEnd = displayText.getSpanEnd(urlSpan);
	            int spanFlags = displayText.getSpanFlags(urlSpan);
	            // Each URL span is replaced at the same start, end and flags. http and https,
	            // compared case-insensitively, get StreamWebViewURLSpan, and every other scheme
	            // gets StreamURLSpan.
	            String scheme = Uri.parse(urlSpan.getURL()).getScheme();
	            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
	                // The old span is removed first so the range ends up with a single link span
	                // rather than two.
	                displayText.removeSpan(urlSpan);
	                displayText.setSpan(new StreamWebViewURLSpan(urlSpan.getURL()), spanStart, spanEnd, spanFlags);
	            } else {
	                displayText.removeSpan(urlSpan);
	                displayText.setSpan(new StreamURLSpan(urlSpan.getURL()), spanStart, spanEnd, spanFlags);
	            }
	        }
	        
	        return displayText;
    	} else {
    		return textSoFar;
    	}
    }
}
