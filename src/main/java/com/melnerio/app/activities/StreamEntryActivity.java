/*
 * Shows one feed entry in full: its text, author photo, embedded media or workout, props and
 * comments. It also lets the viewer prop the entry or its comments, comment on it, share or delete
 * it, and open the profiles and groups it links to. onCreate takes the entry from the launching
 * Intent, either as a serialized StreamItem or as an id that is fetched through FitApp.getApi().
 * setupActionGroup renders whatever streamItem holds. Props and comments are posted with no
 * callback and also added to streamItem at once as local entries, and wasAGChanged records this so
 * finishWithResult can return the changed item. Comment rows are built by LoadCommentsAsyncTask,
 * which skips rows already in commentsContainer. That lets a refresh after posting add only the
 * new comment.
 */
package com.melnerio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.StreamComment;
import com.melnerio.app.model.StreamItem;
import com.melnerio.app.model.StreamProp;
import com.melnerio.app.model.StreamUser;
import com.melnerio.app.ui.ClickableUsernameSpan;
import com.melnerio.app.ui.CustomTypefaceSpan;
import com.melnerio.app.ui.PlayIconImageView;
import com.melnerio.app.ui.StreamWorkoutView;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.TimeHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StreamEntryActivity extends SherlockFragmentActivity {

    /**
     * The entry being shown. It stays null until mOnStreamItemLoaded fills it when only an id was
     * passed in, so handlers that run before then must not reach it.
     */
    private StreamItem streamItem;
    /**
     * Set once the viewer props the entry or a comment, or posts a comment. finishWithResult then
     * returns RESULT_OK with the changed item instead of RESULT_CANCELED.
     */
    private boolean wasAGChanged;
    /**
     * Id to fetch when no StreamItem was passed in. It comes from the data URI path or the itemId
     * or workoutId extra, and it is also the fallback id for the share link.
     */
    private long itemToLoadId;
    private TextView statusTextView;
    private TextView postTimeTextView;
    private TextView propsTextView;
    private ImageView agPhotoImageView;
    private PlayIconImageView embeddedImageView;
    private StreamWorkoutView workoutDetailsContainerView;
    private LinearLayout commentsContainer;
    private TextView commentsEmptyTextView;
    private EditText commentEditText;
    private ImageButton givePropsButton;
    private ImageButton commentPostButton;
    private LinearLayout interactionContainerView;
    /**
     * True once notifications were marked read on launch. Back and Up then open StreamActivity
     * instead of returning a result to a caller.
     */
    private boolean fromNotification;
    /**
     * Id of the profile that opened this screen, or -1 when there is none. Links to that user are
     * stripped from the entry text.
     */
    private long fromProfileId;
    /**
     * Set after a successful share so the rebuilt menu stops offering the share action.
     */
    private boolean wasShared;

    /**
     * Result code that tells the caller the entry was deleted. The deleted id travels in the
     * streamItemId extra.
     */
    public static final int RESULT_ENTRY_DELETED = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_stream_entry);
        getWindow().setBackgroundDrawable(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.feed_type_everyone);

        // Sources are checked in a fixed order: data URI, then a whole streamItem, then itemId,
        // then workoutId. A URI such as /entry/512+extra/ gives segments ["entry", "512+extra"],
        // and the id is taken from segment 1.
        if (getIntent().getData() != null) {
            List<String> pathSegments = getIntent().getData().getPathSegments();
            if (pathSegments.size() > 1) {
                String path_id = pathSegments.get(1);
                if (path_id.contains("+")) {
                    // Keeps only the part before the first '+', so "512+extra" becomes "512".
                    // Long.valueOf throws NumberFormatException if what remains is not a whole
                    // number.
                    path_id = path_id.substring(0, path_id.indexOf("+"));
                }
                this.itemToLoadId = Long.valueOf(path_id);
            } else {
                Logger.log(Log.WARN, Constants.TAG, "StreamEntryActivity called without invalid URI path");
                finish();
            }
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("streamItem")) {
            this.streamItem = (StreamItem)getIntent().getExtras().getSerializable("streamItem");
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("itemId")) {
            this.itemToLoadId = getIntent().getExtras().getLong("itemId");
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("workoutId")) {
            this.itemToLoadId = getIntent().getExtras().getLong("workoutId");
        } else {
            Logger.log(Log.WARN, Constants.TAG, "StreamEntryActivity called without actiongroup or actiongroup_id");
            finish();
        }
        fromProfileId = getIntent().getLongExtra("from_profile_of", -1);

        statusTextView = (TextView) findViewById(R.id.ui_stream_entry_text);
        postTimeTextView = (TextView) findViewById(R.id.ui_stream_entry_post_time);
        agPhotoImageView = (ImageView) findViewById(R.id.ui_stream_entry_user_photo);
        embeddedImageView = (PlayIconImageView) findViewById(R.id.ui_stream_entry_embedded_image);
        workoutDetailsContainerView = (StreamWorkoutView) findViewById(R.id.ui_stream_entry_workout_container);
        interactionContainerView = (LinearLayout) findViewById(R.id.ui_stream_entry_interaction_container);
        propsTextView = (TextView) findViewById(R.id.ui_stream_entry_props_text);
        commentsContainer = (LinearLayout) findViewById(R.id.ui_stream_entry_comments_container);
        commentsEmptyTextView = (TextView) findViewById(R.id.ui_stream_entry_comments_empty);
        givePropsButton = (ImageButton) findViewById(R.id.ui_stream_footer_prop_button);
        commentEditText = (EditText) findViewById(R.id.ui_stream_footer_comment_edittext);
        commentPostButton = (ImageButton) findViewById(R.id.ui_stream_footer_comment_button);
        
        // Both buttons need streamItem, which may still be loading. They stay disabled until
        // setupActionGroup turns them back on.
        givePropsButton.setEnabled(false);
        commentPostButton.setEnabled(false);
        
        agPhotoImageView.setOnClickListener(onPostUserProfilePhotoClickListener);
        commentPostButton.setOnClickListener(onPostCommentClickListener);
        givePropsButton.setOnClickListener(onGivePropsClickListener);
        embeddedImageView.setOnClickListener(onEmbeddedClickListener);

        final FontHelper fontUtil = FontHelper.getInstance(this);
        statusTextView.setTypeface(fontUtil.getFont());
        statusTextView.setPaintFlags(statusTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        postTimeTextView.setTypeface(fontUtil.getFont());
        postTimeTextView.setPaintFlags(postTimeTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        propsTextView.setTypeface(fontUtil.getFont());
        propsTextView.setPaintFlags(propsTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        commentsEmptyTextView.setTypeface(fontUtil.getFont());
        commentsEmptyTextView.setPaintFlags(commentsEmptyTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        // With a passed-in item the screen renders right away. Otherwise it waits for the async
        // fetch, whose callback renders it.
        this.wasAGChanged = false;

        if (streamItem != null) {
            setupActionGroup(false);
        } else {
            FitApp.getApi().getStreamItem(this.itemToLoadId, mOnStreamItemLoaded);
        }

        // Builds a '+'-joined list of notification ids to mark read. For example, id 7 plus a
        // related list "8+9" gives "7+8+9". A '+' goes in only when an id already precedes the
        // related list.
        if (this.getIntent().hasExtra("notification_id")) {
            String notificationsToClear = "";
            long notification_id = this.getIntent().getLongExtra("notification_id", -1);
            if (notification_id != -1) {
                notificationsToClear = String.valueOf(notification_id);
            }
            if (this.getIntent().hasExtra("related_notifications_list")) {
                if (notificationsToClear.length() > 0) {
                    notificationsToClear += "+";
                }
                notificationsToClear += this.getIntent().getStringExtra("related_notifications_list");
            }
            // Nothing is sent, and fromNotification stays false, when no id was found. That
            // happens when notification_id was -1 and there was no related list.
            if (notificationsToClear.length() > 0) {
                this.fromNotification = true;
                API.getSharedInstance(getApplicationContext()).markNotificationsRead(null, notificationsToClear);
            }
        }
    }
    
    /**
     * When justInteractions is false, renders the whole entry: text, time, photo, media, workout,
     * then props, comments and footer. When true, only the props, comments and footer part below
     * runs. Posting a comment uses that mode to refresh without redrawing the header. The method
     * finishes by enabling both footer buttons.
     */
    private void setupActionGroup(boolean justInteractions) {
        if (!justInteractions) {
            // The cast requires getDisplayText to return a SpannableStringBuilder; any other
            // Spannable type throws ClassCastException. The builder is mutable, which is what
            // allows spans to be removed from it below.
            SpannableStringBuilder displayText = (SpannableStringBuilder) streamItem.getDisplayText(this);
            if (fromProfileId != -1) {
                // Removes every username link that points at the profile this screen was opened
                // from, so tapping that name does nothing. Links to other users stay.
                ClickableUsernameSpan[] clickableSpans = displayText.getSpans(0, displayText.length(), ClickableUsernameSpan.class);
                for (int spanIndex=0; spanIndex<clickableSpans.length; spanIndex++) {
                    if (clickableSpans[spanIndex].getUserId() == fromProfileId) {
                        displayText.removeSpan(clickableSpans[spanIndex]);
                    }
                }
            }
            statusTextView.setText(displayText);
            // LinkMovementMethod makes the ClickableUsernameSpans in the text respond to taps.
            statusTextView.setMovementMethod(new LinkMovementMethod());
            postTimeTextView.setText(TimeHelper.getPrettyTime(streamItem.getTimestamp()));
            Picasso.with(this).load(streamItem.getSourceUser().getProfilePicture()).into(agPhotoImageView);
            // The border drawable follows the author's avatar style. Plain and any unlisted style
            // clear the background with resource 0.
            switch (streamItem.getSourceUser().getAvatarStyle()) {
                case hero:
                    agPhotoImageView.setBackgroundResource(R.drawable.background_hero_border);
                    break;
                case vip:
                    agPhotoImageView.setBackgroundResource(R.drawable.background_vip_border);
                    break;
                case staff:
                    agPhotoImageView.setBackgroundResource(R.drawable.background_employee_border);
                    break;
                case plain: default:
                    agPhotoImageView.setBackgroundResource(0);
                    break;
            }

            if (streamItem.getEmbeddedMedia() != null) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int screenHeight = display.getHeight();
                int screenWidth = display.getWidth();
                // The embedded preview takes half the screen height left after the action bar. For
                // example, a screen 800 px high with a 48 px bar gives (800 - 48) * 0.5 = 376 px.
                int imgHeight = (int) ((float)(screenHeight - this.getResources().getDimensionPixelOffset(R.dimen.abs__action_bar_default_height)) * 0.5);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) embeddedImageView.getLayoutParams();
                lp.height = imgHeight;
                embeddedImageView.setLayoutParams(lp);
                // A play icon is drawn for any media that is not of type "image", and also for
                // image URLs ending in "gif", so both open as playable content.
                if (!"image".equals(streamItem.getEmbeddedMedia().getType()) || (streamItem.getEmbeddedMedia().getUrl().endsWith("gif"))) {
                    embeddedImageView.setShouldShowIcon(true);
                    embeddedImageView.setLoadingImageHeight(this.getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight());
                }
                
                // DENSITY_DEFAULT is the 160 dpi baseline. Screens above it load the large
                // thumbnail and all others the small one.
                boolean isHighDensity = this.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_DEFAULT;
                String s =  isHighDensity ? streamItem.getEmbeddedMedia().getThumbnailUrlLarge() : streamItem.getEmbeddedMedia().getThumbnailUrlSmall();
                Picasso.with(this).load(s).into(embeddedImageView);
                embeddedImageView.setVisibility(View.VISIBLE);
            }
            if (streamItem.getType() == StreamItem.FeedItemType.workout) {
                workoutDetailsContainerView.setVisibility(View.VISIBLE);
                workoutDetailsContainerView.setWorkout(streamItem.getWorkout());
            }
        }
        // The interaction area stays hidden for entries with no activity. onGivePropsClickListener
        // shows it later if the viewer adds the first prop.
        if (streamItem.getActivityCount() > 0) {
            interactionContainerView.setVisibility(View.VISIBLE);
        }
        // With no props, both the props line and the divider under it are hidden.
        if (streamItem.getProps() != null && streamItem.getProps().length > 0) {
            setupProps();
        } else {
            propsTextView.setVisibility(View.GONE);
            findViewById(R.id.ui_stream_entry_interaction_comment_divider).setVisibility(View.GONE);
        }
        if (streamItem.getComments() != null && streamItem.getComments().length > 0) {
        	commentsContainer.setVisibility(View.VISIBLE);
            // A full render shows a loading message while rows are built. A refresh shows an empty
            // string, since rows already on screen stay in place. A refresh also scrolls to the
            // bottom, because justInteractions is passed on as the task's scroll flag.
            commentsEmptyTextView.setText(justInteractions ? "" : "Loading comments...");
            new LoadCommentsAsyncTask(justInteractions).execute();
        }

        // The prop button is hidden when the viewer is the author, is the destination user, or
        // already appears among the entry's props. setupProps checks the same rules again after a
        // new prop.
        boolean showPropButton = true;
        boolean showCommentBox = true;
        if (streamItem.getSourceUser().getId() == ApiHelper.getUserId()) showPropButton = false;
        if (showPropButton && streamItem.getDestinationUser() != null) {
            if (streamItem.getDestinationUser().getId() == ApiHelper.getUserId()) showPropButton = false;
        }
        // Compares the viewer's id with the user of each existing prop. Stopping at the first
        // match is enough to hide the button.
        if (showPropButton && streamItem.getProps() != null) {
            for (StreamProp prop : streamItem.getProps()) {
                if (prop.getUser().getId() == ApiHelper.getUserId()) {
                    showPropButton = false;
                    break;
                }
            }
        }
        if (showPropButton || showCommentBox) {
            if (!showPropButton) {
                givePropsButton.setVisibility(View.GONE);
            } else if (!showCommentBox) {
                commentEditText.setVisibility(View.GONE);
                commentPostButton.setVisibility(View.GONE);
            }
        } else {
            // The whole footer is hidden only when neither the prop button nor the comment box is
            // shown.
            findViewById(R.id.ui_stream_entry_footer_relative).setVisibility(View.GONE);
        }
        
        givePropsButton.setEnabled(true);
        commentPostButton.setEnabled(true);
    }

    /**
     * Rebuilds the props sentence from streamItem's props and then rechecks whether the prop
     * button should stay. It is called on render and after the viewer props, so it clears the text
     * first.
     */
    private void setupProps() {
        if (propsTextView.getVisibility() != View.VISIBLE) {
            propsTextView.setVisibility(View.VISIBLE);
            findViewById(R.id.ui_stream_entry_interaction_comment_divider).setVisibility(View.VISIBLE);
        }
        propsTextView.setText("");
        // Below 10 props every name is listed as a link. At 10 or more a single "N people" link
        // opens the full list.
        int MAX_NUM_PROPS_BEFORE_LIST = 10;
        int numAGprops = streamItem.getProps().length;
        int blueColor = getResources().getColor(R.color.primary_blue);
        if (numAGprops < MAX_NUM_PROPS_BEFORE_LIST) {
            // Commas are used only for three or more names. Three props a, b, c give "a, b, and c
            // propped this". Two give "a and b propped this", and one gives "a propped this".
            boolean commaNeededAtAll = streamItem.getProps().length > 2;
            for (int propIndex=0; propIndex<numAGprops; propIndex++) {
                final StreamProp thisProp = streamItem.getProps()[propIndex];
                // Each name carries its own trailing ", " or " ". The last name never takes a
                // comma, because the check excludes the final index.
                SpannableString thisSpannable = new SpannableString(thisProp.getUser().getUsername() + (commaNeededAtAll && propIndex!=numAGprops-1 ? ", " : " "));
                int endIndex = thisSpannable.length();
                // When a comma follows the name, the span ends one character early. The link then
                // covers "a," but not the trailing space.
                if (thisSpannable.toString().contains(", ")) {
                    endIndex = endIndex - 1;
                }
                thisSpannable.setSpan(new ForegroundColorSpan(blueColor), 0, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Colour and link both cover the same range. Tapping a name goes through
                // ClickableUsernameSpan with that prop's user id.
                thisSpannable.setSpan(new ClickableUsernameSpan(thisProp.getUser().getId()), 0, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                propsTextView.append(thisSpannable);
                // "and " is placed after the second-to-last name, before the last one is appended.
                if (propIndex==numAGprops-2) propsTextView.append("and ");
            }
            propsTextView.append("propped this");
        } else {
            propsTextView.append(" and ");
            // For 12 props this builds "12 people propped this". endIndex falls at " propped", so
            // the blue link covers "12 people". setText then replaces everything appended before
            // it.
            String nPeopleString = numAGprops + " people propped this";
            int endIndex = nPeopleString.indexOf(" propped");
            SpannableString nPeopleSpannable = new SpannableString(nPeopleString);
            nPeopleSpannable.setSpan(new ForegroundColorSpan(blueColor), 0, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nPeopleSpannable.setSpan(new CustomClickableMethodSpan(), 0, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            propsTextView.setText(nPeopleSpannable);
        }
        // Needed so the ClickableSpans in the props text receive taps.
        propsTextView.setMovementMethod(new LinkMovementMethod());
        
        // Only a button that is still visible is rechecked. Once the viewer's own prop appears in
        // the list, canUserProp turns false and the button is hidden.
        if (givePropsButton.getVisibility()==View.VISIBLE) {
            boolean canUserProp = true;
            if (streamItem.getSourceUser().getId() == ApiHelper.getUserId()) canUserProp = false;
            if (canUserProp && streamItem.getDestinationUser() != null) {
                if (streamItem.getDestinationUser().getId() == ApiHelper.getUserId()) canUserProp = false;
            }
            if (canUserProp && streamItem.getProps() != null) {
                for (StreamProp prop : streamItem.getProps()) {
                    if (prop.getUser().getId() == ApiHelper.getUserId()) {
                        canUserProp = false;
                        break;
                    }
                }
            }
            givePropsButton.setVisibility(canUserProp ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs on first creation and again after supportInvalidateOptionsMenu, which is used once
        // the item loads and after a share. The entry-dependent items below are therefore set only
        // once streamItem exists.
        getSupportMenuInflater().inflate(R.menu.stream_entry_actionbar_menu, menu);

        final MenuItem actionItem = menu.findItem(R.id.actionbar_menu_stream_entry_share);
        final ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
        // A null history file name keeps the share provider from storing which share targets were
        // chosen.
        actionProvider.setShareHistoryFileName(null);
        // The share intent links to the entry by its id. That works while the item is still
        // loading, because createShareIntent falls back to itemToLoadId.
        actionProvider.setShareIntent(createShareIntent());

        if (streamItem != null) {
            // Delete is offered when the viewer wrote a status or wall post, or when a wall post
            // sits on the viewer's own wall. Otherwise a status that is not shared, here or
            // before, offers the share action.
            if (((streamItem.getType() == StreamItem.FeedItemType.status || streamItem.getType() == StreamItem.FeedItemType.wall_post) && streamItem.getSourceUser().getId() == ApiHelper.getUserId()) ||
                    (streamItem.getType() == StreamItem.FeedItemType.wall_post && streamItem.getDestinationUser().getId() == ApiHelper.getUserId())) {
                menu.findItem(R.id.actionbar_menu_stream_entry_delete).setVisible(true);
            } else if (streamItem.getType() == StreamItem.FeedItemType.status && !streamItem.getIsShared() && !this.wasShared) {
                menu.findItem(R.id.actionbar_menu_stream_entry_share_fito).setVisible(true);
            }
            // The menu titles name the linked user or group. The destination user and group items
            // are shown only when those links exist on the entry.
            menu.findItem(R.id.actionbar_menu_stream_entry_view_source_user_profile).setTitle("View " + streamItem.getSourceUser().getUsername());
            if (streamItem.getDestinationUser() != null) {
                menu.findItem(R.id.actionbar_menu_stream_entry_view_destination_user_profile).setVisible(true);
                menu.findItem(R.id.actionbar_menu_stream_entry_view_destination_user_profile).setTitle("View " + streamItem.getDestinationUser().getUsername());
            }
            if (streamItem.getDestinationGroup() != null) {
                menu.findItem(R.id.actionbar_menu_stream_entry_view_group).setVisible(true);
                menu.findItem(R.id.actionbar_menu_stream_entry_view_group).setTitle("View " + streamItem.getDestinationGroup().getName());
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
	        // Up and Back behave the same way: after a notification launch they open
	        // StreamActivity, and otherwise they return a result through finishWithResult(false).
	        case android.R.id.home:
	            if (this.fromNotification) {
	                Intent i = new Intent(getApplicationContext(), StreamActivity.class);
	                startActivity(i);
	                this.overridePendingTransition(0, R.anim.slide_right_out);
	                finish();
	            } else {
	                finishWithResult(false);
	            }
	            break;
        	case R.id.actionbar_menu_stream_entry_view_source_user_profile:
        		onViewUserClick(true);
        		break;
        	case R.id.actionbar_menu_stream_entry_view_destination_user_profile:
        		onViewUserClick(false);
        		break;
        	case R.id.actionbar_menu_stream_entry_view_group:
        		onViewGroupClick();
        		break;
        	case R.id.actionbar_menu_stream_entry_delete:
                // The delete request is sent with no callback. The screen closes right away and
                // reports the deletion to its caller, whatever the server answers.
                API.getSharedInstance(getApplicationContext()).deleteEntry(streamItem.getId());
        		if (this.fromNotification) {
        			Intent i = new Intent(getApplicationContext(), StreamActivity.class);
        			startActivity(i);
        			this.overridePendingTransition(0, R.anim.slide_right_out);
        			finish();
        		} else {
        			finishWithResult(true);
        		}
        		break;
        	case R.id.actionbar_menu_stream_entry_share_fito:
                // OnShareResponse reports the outcome. On success it hides this menu entry.
                API.getSharedInstance(getApplicationContext()).shareEntry(new OnShareResponse(), streamItem.getId());
        	    break;
        	default:
        		handled = super.onOptionsItemSelected(item);
        		break;
        }
        return handled;
    }
    
    /**
     * Builds a plain-text ACTION_SEND intent carrying the entry's web link. It uses the loaded
     * item's id first, then itemToLoadId, and returns null only when itemToLoadId is negative.
     */
    private Intent createShareIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String message;
        if (streamItem != null) {
            // The link is the site base followed by "/entry/<id>/", e.g. "/entry/512/".
            message = ApiHelper.getBaseSiteUrl() + "/entry/" + streamItem.getId() + "/";
        } else if (this.itemToLoadId > -1) {
            message = ApiHelper.getBaseSiteUrl() + "/entry/" + this.itemToLoadId + "/";
        } else {
            return null;
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    @Override
    public void onBackPressed() {
        if (this.fromNotification) {
            Intent i = new Intent(getApplicationContext(), StreamActivity.class);
            startActivity(i);
            this.overridePendingTransition(0, R.anim.slide_right_out);
            finish();
        } else {
            finishWithResult(false);
        }
    }
    
    /**
     * Picks one of three results. A deletion returns RESULT_ENTRY_DELETED with the id. A local
     * change returns RESULT_OK with the whole changed item. Otherwise it returns RESULT_CANCELED.
     */
    private void finishWithResult(boolean entryDeleted) {
        if (entryDeleted) {
            Intent data = new Intent();
            data.putExtra("streamItemId", streamItem.getId());
            setResult(RESULT_ENTRY_DELETED, data);
        } else if (this.wasAGChanged) {
            Intent data = new Intent();
            data.putExtra("streamItem", streamItem);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        // The exit animation is set after finish so this screen slides out to the right.
        this.overridePendingTransition(0, R.anim.slide_right_out);
    }
    
    /**
     * Opens the source or destination user's profile. Passing false requires destination user to
     * be set; the menu item that calls it is shown only in that case.
     */
    public void onViewUserClick(boolean sourceUser) {
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtra("user_id", sourceUser ? streamItem.getSourceUser().getId() : streamItem.getDestinationUser().getId());
        startActivity(i);
        this.overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }
    
    public void onViewGroupClick() {
        Intent i = new Intent(getApplicationContext(), GroupActivity.class);
        i.putExtra("group_id", streamItem.getDestinationGroup().getId());
        startActivity(i);
        this.overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    /**
     * Receives the entry fetched by id. A null item or one with id 0 is treated as a failed load.
     * In both failure cases the screen stays without content, and only a CroutonEvent reports the
     * problem.
     */
    Callback<StreamItem> mOnStreamItemLoaded = new Callback<StreamItem>() {
        @Override
        public void success(StreamItem streamItem, Response response) {
            if (streamItem == null || streamItem.getId() == 0) {
                failure(null);
                return;
            }
            StreamEntryActivity.this.streamItem = streamItem;
            setupActionGroup(false);
            // The menu was built before the item arrived.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void failure(RetrofitError error) {
            SpaceShip.hail(new CroutonEvent("Unable to load post.", CroutonHelper.STYLE_ERROR));

        }
    };

    View.OnClickListener onPostUserProfilePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before the entry has loaded are ignored.
            if (streamItem == null) return;
            Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
            i.putExtra("user_id", streamItem.getSourceUser().getId());
            startActivity(i);
            StreamEntryActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
        }
    };

    /**
     * Props one comment. The comment id is read from the tapped view's tag, which
     * LoadCommentsAsyncTask sets on both the "Prop" label and the prop button. The row is then
     * updated in place rather than rebuilt.
     */
    View.OnClickListener onCommentPropsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds a Long, so toString followed by Long.valueOf gives the id back.
            long commentId = Long.valueOf(v.getTag().toString());
            int commentIndex = -1;
            for (int i=0; i<streamItem.getComments().length; i++) {
                if (streamItem.getComments()[i].getId() == commentId) {
                    commentIndex = i;
                    break;
                }
            }
            if (commentIndex == -1) {
                Logger.log(Log.ERROR, Constants.TAG, "Give Props clicked but could not find matching comment!");
            } else {
                StreamComment comment = streamItem.getComments()[commentIndex];
                boolean canUserPropThisComment = true;
                // The viewer cannot prop a comment they wrote or one they already propped. This
                // repeats the checks used when the row was built.
                if (comment.getUser().getId() == ApiHelper.getUserId()) canUserPropThisComment = false;
                if (canUserPropThisComment && comment.getProps() != null) {
                    for (StreamProp prop : comment.getProps()) {
                        if (prop.getUser().getId() == ApiHelper.getUserId()) {
                            canUserPropThisComment = false;
                            break;
                        }
                    }
                }
                
                if (canUserPropThisComment) {
                    // The request goes out with no callback. A locally made prop is added to the
                    // comment right away so the count below includes it.
                    API.getSharedInstance(getApplicationContext()).postCommentProp(null, comment.getId());
                    // The exact-class check tells the label apart from the image button. For the
                    // button, the label is looked up through the shared parent instead.
                    if (v.getClass() == TextView.class) {
                        ((TextView)v).setText("Propped");
                    } else {
                        ((TextView)((ViewGroup)v.getParent()).findViewById(R.id.ui_stream_entry_comment_prop_text)).setText("Propped");
                    }
                    StreamProp thisProp = StreamProp.createFakeFromLoggedInUser(getApplicationContext());
                    comment.addFakeProp(thisProp);
                    wasAGChanged = true;
    
                    TextView numProps = (TextView) ((ViewGroup)v.getParent()).findViewById(R.id.ui_stream_entry_comment_prop_count_text);
                    // The count is read after addFakeProp, so a comment with no props shows 1.
                    numProps.setText(String.valueOf(comment.getProps().length));
    
                    // The count and its separator start hidden for a comment with no props. The
                    // first prop reveals them, and the prop button is hidden in every case.
                    View propContainer = ((ViewGroup)v.getParent()).findViewById(R.id.ui_stream_entry_comment_prop_count_container);
                    if (propContainer.getVisibility() != View.VISIBLE) {
                        propContainer.setVisibility(View.VISIBLE);
                        ((ViewGroup)v.getParent()).findViewById(R.id.ui_stream_entry_comment_prop_separator).setVisibility(View.VISIBLE);
                    }
                    ((ImageButton)((ViewGroup)v.getParent()).findViewById(R.id.ui_stream_entry_comment_prop_button)).setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Opens a dialog listing who propped a comment. The comment id comes from the props
     * container's tag, and a comment with no props does nothing.
     */
    View.OnClickListener onViewCommentProppersClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long commentId = Long.valueOf(v.getTag().toString());
            StreamComment comment = null;
            for (int commentIndex=0; commentIndex<streamItem.getComments().length; commentIndex++) {
                if (streamItem.getComments()[commentIndex].getId() == commentId) {
                    comment = streamItem.getComments()[commentIndex];
                    break;
                }
            }
            
            if (comment == null) {
                Logger.log(Log.ERROR, Constants.TAG, "View Comment Proppers clicked but could not find matching comment!");
            } else if (comment.getProps() == null || comment.getProps().length == 0) {
                // do nothing
            } else {
                StreamUser[] users = new StreamUser[comment.getProps().length];
                for (int propIndex=0; propIndex<comment.getProps().length; propIndex++) {
                    users[propIndex] = comment.getProps()[propIndex].getUser();
                }
                PropListDialogFragment newFragment = PropListDialogFragment.newInstance(users);
                newFragment.show(getSupportFragmentManager(), "comment_prop_list_dialog");
            }
        }
    };

    /**
     * Both listeners expect a view tag holding a user id. goToUserProfileById opens that profile.
     */
    View.OnClickListener onPropProfilePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToUserProfileById(Long.parseLong(v.getTag().toString()));
        }
    };

    View.OnClickListener onCommentAuthorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToUserProfileById(Long.parseLong(v.getTag().toString()));
        }
    };
    
    /**
     * Props the entry itself when someone is logged in. Like comment props, it adds a local prop,
     * sets wasAGChanged and redraws through setupProps. The viewer's own prop then appears in the
     * list and hides the button.
     */
    View.OnClickListener onGivePropsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (API.getSharedInstance(getApplicationContext()).getLoggedInUser() == null) return;
            API.getSharedInstance(getApplicationContext()).postProp(null, streamItem.getId());
            StreamProp thisProp = StreamProp.createFakeFromLoggedInUser(getApplicationContext());
            streamItem.addFakeProp(thisProp);

            wasAGChanged = true;
            // The entry may have had no activity, which left the interaction area hidden.
            interactionContainerView.setVisibility(View.VISIBLE);
            setupProps();
        }
    };
    
    /**
     * Posts a comment unless the text is blank or whitespace, or no one is logged in. The comment
     * is added locally before any answer arrives. setupActionGroup(true) then builds only the new
     * row and scrolls down to it.
     */
    View.OnClickListener onPostCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String text = commentEditText.getText().toString();
            if (text.trim().length() == 0) return;
            if (API.getSharedInstance(getApplicationContext()).getLoggedInUser() == null) return;
            API.getSharedInstance(getApplicationContext()).postComment(null, streamItem.getId(), text);
            StreamComment thisComment = StreamComment.createFakeFromLoggedInUser(getApplicationContext(), text);
            streamItem.addFakeComment(thisComment);
            wasAGChanged = true;
            commentEditText.setText("");
            setupActionGroup(true);
        }
    };
    
    /**
     * Images open in WebViewActivity. Any other media type is handed to the system as an
     * ACTION_VIEW on its URL, which throws ActivityNotFoundException if no app can handle it.
     */
    View.OnClickListener onEmbeddedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (streamItem.getEmbeddedMedia() == null) return;
            
            if (streamItem.getEmbeddedMedia().getType().equals("image")) {
                Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
                i.putExtra("url", streamItem.getEmbeddedMedia().getUrl());
                startActivity(i);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(streamItem.getEmbeddedMedia().getUrl()));
                startActivity(i);
            }
            return;
        }
    };

    /**
     * A span that opens the full props list when the "N people" part is tapped.
     */
    private class CustomClickableMethodSpan extends ClickableSpan {
        public CustomClickableMethodSpan() {}

        @Override
        public void onClick(View widget) {
            onPropsOthersClicked();
        }

        /**
         * The empty override drops ClickableSpan's default link colour and underline. The blue
         * from the ForegroundColorSpan set in setupProps is what shows.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }
    }

    /**
     * Copies the user from each prop of the entry into an array and shows them in
     * PropListDialogFragment.
     */
    private void onPropsOthersClicked() {
        StreamUser[] users = new StreamUser[streamItem.getProps().length];
        for (int propIndex=0; propIndex<streamItem.getProps().length; propIndex++) {
            users[propIndex] = streamItem.getProps()[propIndex].getUser();
        }
        PropListDialogFragment newFragment = PropListDialogFragment.newInstance(users);
        newFragment.show(getSupportFragmentManager(), "prop_list_dialog");
    }

    /**
     * A dialog listing users who gave props, and tapping a row opens that user's profile. It is
     * static and gets its users from the arguments Bundle, so the framework can recreate it. Its
     * host must be a StreamEntryActivity, because both the adapter and the navigation go through
     * that activity.
     */
    public static class PropListDialogFragment extends DialogFragment {
        ListView mListView;
        private StreamUser[] mProppersList;

        /**
         * StreamUser[] is stored as a Serializable, so every StreamUser must serialize for the
         * arguments to be saved.
         */
        static PropListDialogFragment newInstance(StreamUser[] proppersListIn) {
            PropListDialogFragment f = new PropListDialogFragment();

            Bundle args = new Bundle();
            args.putSerializable("proppers", proppersListIn);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mProppersList = (StreamUser[])getArguments().getSerializable("proppers");
            setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.ui_proppers_list_fragment, container, false);
            mListView = (ListView) v.findViewById(R.id.ui_proppers_list_listview);
            mListView.setAdapter(((StreamEntryActivity) getActivity()).getListAdapter(mProppersList));
            mListView.setOnItemClickListener(onListItemClickListener);

            return v;
        }

        private AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The dialog is dismissed first. The tapped user is then read from the list's
                // adapter by position.
                getDialog().dismiss();
                long userId = ((StreamEntryActivity.UserListAdapter) mListView.getAdapter()).getItem(position).getId();
                ((StreamEntryActivity)getActivity()).goToUserProfileById(userId);
            }
        };
    }

    /**
     * Shows each user as a photo plus a username in the app font. It uses the view-holder pattern
     * so recycled rows skip the findViewById lookups.
     */
    class UserListAdapter extends ArrayAdapter<StreamUser> {

        public UserListAdapter(Context context, int resource, StreamUser[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            UserListViewHolder viewHolder;
            // A fresh row is inflated only when nothing is recycled. Recycled rows keep their
            // holder in the view tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.profile_list_item, null);

                viewHolder = new UserListViewHolder();

                viewHolder.photoView = ((ImageView) v.findViewById(R.id.profile_list_item_user_photo));
                viewHolder.nameView = ((TextView) v.findViewById(R.id.profile_list_item_username));
                v.setTag(viewHolder);
            } else {
                viewHolder = (UserListViewHolder) v.getTag();
            }

            final StreamUser user = getItem(position);

            SpannableString nameSpannableString = new SpannableString(user.getUsername());
            nameSpannableString.setSpan(new CustomTypefaceSpan(getApplicationContext()), 0, nameSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.nameView.setText(nameSpannableString);
            Picasso.with(getContext()).load(user.getProfilePicture()).into(viewHolder.photoView);

            return v;
        }

        class UserListViewHolder {
            ImageView photoView;
            TextView nameView;
        }
    }

    /**
     * Used by PropListDialogFragment through its host activity, so the adapter is created with
     * this activity as its context.
     */
    public UserListAdapter getListAdapter(StreamUser[] objects) {
        return new UserListAdapter(this, R.layout.simple_list_item_always_dark, objects);
    }

    /**
     * Hides the keyboard when a touch that began with an EditText focused ends outside the focused
     * view. The event is always dispatched first, and its result is returned unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            if (w == null) return ret;
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts screen coordinates into the focused view's parent coordinates so they can
            // be compared with getLeft/getTop. For example, a view at screen x 100 with left 20,
            // touched at raw x 50, gives x = 50 + 20 - 100 = -30, which is outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];
    
            // Only ACTION_UP counts, so a tap inside the comment box keeps the keyboard up. The
            // right edge is exclusive while the bottom edge is inclusive.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom()) ) { 
                commentEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            
        }
        return ret;
    }

    /**
     * Scans the rows in commentsContainer for one whose tag equals the given comment id. A null
     * tag never matches.
     */
    private boolean isCommentRowShown(Object tag) {
        for (int i = 0; i < commentsContainer.getChildCount(); i++) {
            if (tag != null && tag.equals(commentsContainer.getChildAt(i).getTag())) return true;
        }
        return false;
    }

    public void goToUserProfileById(long userId) {
        Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
        i.putExtra("user_id", userId);
        startActivity(i);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }
    
    /**
     * Builds one row view for each comment not yet shown. Existing rows are found by their Long
     * tags, and onPostExecute appends the new rows in the order of getComments. With scrollOnParse
     * set, the scroll view then jumps to the bottom.
     */
    private class LoadCommentsAsyncTask extends AsyncTask<Void, Void, View[]> {
        private LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private boolean scrollOnParse;
        private ArrayList<Long> commentsAlreadyParsed = new ArrayList<Long>();
        
        public LoadCommentsAsyncTask(boolean andScroll) {
            this.scrollOnParse = andScroll;
        }

        @Override
        protected View[] doInBackground(Void... params) {
            ArrayList<View> responsesArr = new ArrayList<View>();
            final FontHelper fontUtil = FontHelper.getInstance(StreamEntryActivity.this);
            // Collects the ids of rows already present. Tags that do not parse as a number are
            // skipped quietly by the empty catch.
            if (commentsContainer.getChildCount() > 0) {
                for (int childIndex=0; childIndex<commentsContainer.getChildCount(); childIndex++) {
                    View v = commentsContainer.getChildAt(childIndex);
                    if (v.getTag() != null) {
                        try {
                            Long l = Long.valueOf(v.getTag().toString());
                            commentsAlreadyParsed.add(l);
                        } catch (Exception e) { }
                    }
                }
            }
            for (final StreamComment comment : streamItem.getComments()) {
            	// contains() boxes the long comment id to a Long, and Long.equals compares values.
            	// Rows already shown are therefore skipped.
            	if (commentsAlreadyParsed.contains(comment.getId())) continue;
                
            	LinearLayout commentLayout = (LinearLayout) vi.inflate(R.layout.ui_stream_comment, null);
                final ImageView commentPhoto = (ImageView) commentLayout.findViewById(R.id.ui_stream_entry_comment_user_photo);
                TextView commentText = (TextView) commentLayout.findViewById(R.id.ui_stream_entry_comment_text);
                TextView commentTime = (TextView) commentLayout.findViewById(R.id.ui_stream_entry_comment_post_time);
                ImageButton commentGivePropButton = (ImageButton) commentLayout.findViewById(R.id.ui_stream_entry_comment_prop_button);
                TextView commentGiveProp = (TextView) commentLayout.findViewById(R.id.ui_stream_entry_comment_prop_text);
                View commentPropsContainer = commentLayout.findViewById(R.id.ui_stream_entry_comment_prop_count_container);
                TextView commentNumProps = (TextView) commentLayout.findViewById(R.id.ui_stream_entry_comment_prop_count_text);
                TextView commentPropsSeparator = (TextView) commentLayout.findViewById(R.id.ui_stream_entry_comment_prop_separator);
                TextView commentTimeSeparator = (TextView) commentLayout.findViewById(R.id.ui_stream_entry_comment_time_separator);
                commentText.setTypeface(fontUtil.getFont());
                commentText.setPaintFlags(commentText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                commentTime.setTypeface(fontUtil.getFont());
                commentTime.setPaintFlags(commentTime.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                commentGiveProp.setTypeface(fontUtil.getFont());
                commentGiveProp.setPaintFlags(commentGiveProp.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                commentNumProps.setTypeface(fontUtil.getFont());
                commentNumProps.setPaintFlags(commentNumProps.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                commentPropsSeparator.setTypeface(fontUtil.getFont());
                commentPropsSeparator.setPaintFlags(commentPropsSeparator.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                commentTimeSeparator.setTypeface(fontUtil.getFont());
                commentTimeSeparator.setPaintFlags(commentTimeSeparator.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                // The text view's tag holds the author id so onCommentAuthorClickListener can open
                // that profile from the text.
                commentText.setTag(comment.getUser().getId());
                commentText.setText(comment.getDisplayText(StreamEntryActivity.this, onCommentAuthorClickListener));
                commentText.setMovementMethod(new LinkMovementMethod());
                commentTime.setText(TimeHelper.getPrettyTime(comment.getTimestamp()));
                commentPhoto.setOnClickListener(onCommentAuthorClickListener);
                commentPhoto.setTag(comment.getUser().getId());
                // Picasso loads only from the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.with(StreamEntryActivity.this).load(comment.getUser().getProfilePicture()).into(commentPhoto);
                    }
                });
                // Same avatar border rule as the entry header: plain or any unlisted style clears
                // the background.
                switch (comment.getUser().getAvatarStyle()) {
	                case hero:
	                    commentPhoto.setBackgroundResource(R.drawable.background_hero_border);
	                    break;
	                case vip:
	                    commentPhoto.setBackgroundResource(R.drawable.background_vip_border);
	                    break;
	                case staff:
	                    commentPhoto.setBackgroundResource(R.drawable.background_employee_border);
	                    break;
            		case plain: default:
                        commentPhoto.setBackgroundResource(0);
            			break;
                }
    
                // Finds whether the viewer already propped this comment. Together with authorship,
                // this decides whether the row can be propped.
                boolean hasUserProppedThisComment = false;
                if (comment.getProps() != null) {
                    for (StreamProp prop : comment.getProps()) {
                        if (prop.getUser().getId() == ApiHelper.getUserId()) {
                            hasUserProppedThisComment = true;
                            break;
                        }
                    }
                }
                boolean canUserPropThisComment = (!hasUserProppedThisComment && comment.getUser().getId() != ApiHelper.getUserId()) ? true : false;

                if (comment.getProps() != null && comment.getProps().length > 0) {
                    commentNumProps.setText(String.valueOf(comment.getProps().length));
                } else {
                    commentNumProps.setText("");
                    commentPropsContainer.setVisibility(View.GONE);
                    commentPropsSeparator.setVisibility(View.GONE);
                }
                
                // Three states: already propped shows "Propped". Proppable wires both the label
                // and the button with the comment id. Otherwise the prop controls are hidden, and
                // the time separator shows only if there is a count to separate.
                if (hasUserProppedThisComment) {
                    commentGiveProp.setText("Propped");
                } else if (canUserPropThisComment) {
                    commentGiveProp.setOnClickListener(onCommentPropsClicked);
                    commentGiveProp.setTag(comment.getId());
                    commentGivePropButton.setOnClickListener(onCommentPropsClicked);
                    commentGivePropButton.setTag(comment.getId());
                } else {
                    commentPropsSeparator.setVisibility(View.GONE);
                    commentGiveProp.setVisibility(View.GONE);
                    commentTimeSeparator.setVisibility((comment.getProps() != null && comment.getProps().length != 0) ? View.VISIBLE : View.GONE);
                }
                // The first comment loses its top padding when the entry has no props line above
                // it.
                if (comment.getId() == streamItem.getComments()[0].getId() && (streamItem.getProps() == null || streamItem.getProps().length == 0)) {
                    commentLayout.setPadding(commentLayout.getPaddingLeft(), 0, commentLayout.getPaddingRight(), commentLayout.getPaddingBottom());
                }
                // The image button appears only on proppable comments with no props yet.
                // onCommentPropsClicked hides it again after the first prop.
                commentGivePropButton.setVisibility((canUserPropThisComment && (comment.getProps() == null || comment.getProps().length == 0)) ? View.VISIBLE : View.GONE);

                commentPropsContainer.setOnClickListener(onViewCommentProppersClicked);
                commentPropsContainer.setTag(comment.getId());

                // This tag is what both isCommentRowShown and the already-parsed scan match on.
                commentLayout.setTag(comment.getId());
                responsesArr.add(commentLayout);
            }
            View[] response = new View[responsesArr.size()];
            int arrayIndx = 0;
            for (View v : responsesArr) {
                response[arrayIndx] = v;
                arrayIndx++;
            }
            return response;
        }

        @Override
        protected void onPostExecute(final View[] response) {
            // Nothing is added once the task is cancelled.
            if (response == null || isCancelled()) {
                return;
            }

            commentsEmptyTextView.setVisibility(View.GONE);
            for (View v : response) {
                // Rows are checked again before adding. If two tasks overlap, a comment then gets
                // only one row.
                if (!isCommentRowShown(v.getTag())) commentsContainer.addView(v);
            }
            if (this.scrollOnParse) {
                final ScrollView scrollContainer = (ScrollView) findViewById(R.id.ui_stream_entry_content_scroll);
                // Posting the scroll makes it run after the new rows are laid out, so it reaches
                // the true bottom.
                scrollContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }
    }

    /**
     * Handles the share request's reply. Success requires HTTP 200 and a JSON "success" field that
     * is true; a missing field counts as false. Any other code shows no message.
     */
    private class OnShareResponse implements OnAPICallCompleted {

        @Override
        public void onAPICallCompleted(int responseCode, Object responseObj) {
            if (responseCode == 200 && responseObj != null) {
                JsonNode response = (JsonNode) responseObj;
                if (response.path("success").asBoolean(false)) {
                    Toast.makeText(getContext(), "Post shared.", Toast.LENGTH_LONG).show();
                    // Marks the entry as shared and rebuilds the menu, which hides the share
                    // action.
                    wasShared = true;
                    supportInvalidateOptionsMenu();
                } else {
                    Toast.makeText(getContext(), "Unable to share post.", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public Context getContext() {
            return StreamEntryActivity.this;
        }
    }
}
