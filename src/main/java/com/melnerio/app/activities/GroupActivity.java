/*
 * Shows a group's profile header and its activity stream. onCreate finds the group from a cached
 * database response, a name lookup, an id extra or a URI path, and API results come back through
 * onAPICallCompleted, which builds the screen with setupGroup and caches the profile. setupGroup
 * then fills the stream either from a serialized local cache, which arrives asynchronously in
 * onCacheLoaded and is followed by a network refetch, or straight from getStreamForGroup. Stream
 * pages return through onStreamLoadedCallback, which appends items, stores the next sort key and
 * re-attaches the scroll listener that asks for more. The flags isRefreshing, canRefresh,
 * mIsPostCacheLoad, mWasLastPageEmpty and mNextPageKey are shared by these callbacks and drive
 * both paging and the action bar's refresh and progress state.
 */
package com.melnerio.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.adapters.DrawerListAdapter;
import com.melnerio.app.adapters.StreamActivityListAdapter;
import com.melnerio.app.api.ApiCallback;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.api.response.StreamItemList;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.StreamItem;
import com.melnerio.app.model.StreamProp;
import com.melnerio.app.model.oldapi.GroupInfoDict;
import com.melnerio.app.ui.ClickableUsernameSpan;
import com.melnerio.app.ui.WebViewURLSpan;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.LocalCache;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.NotificationManager;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.TrackHelper;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Group lookups by name or id, and join and leave requests, pass this activity as the listener, so
 * all their results arrive in onAPICallCompleted.
 */
public class GroupActivity extends BaseNavDrawerActivity implements OnAPICallCompleted {
    private ListView groupListView;

    private StreamActivityListAdapter groupListAdapter;

    /**
     * Set in onPause and cleared in onResume; onScroll requests no further pages while it is true.
     */
    private boolean isPaused;

    /**
     * False until a group has been set up, and again while a profile refresh is pending;
     * onCreateOptionsMenu uses it to enable or dim the refresh action.
     */
    private boolean canRefresh = false;
    /**
     * True while a profile or stream request is outstanding. It hides the refresh item in favour
     * of the progress spinner, stops onScroll from starting a second page load, and lets
     * onAPICallCompleted accept a profile response even when groupInfo is already set.
     */
    private boolean isRefreshing;
    /**
     * Set once the cached stream has been shown and the network refetch started, so the next
     * onSuccess clears the cached items and treats the fresh response as the first page.
     */
    private boolean mIsPostCacheLoad;
    /**
     * Copied from isLastPage() on each successful page; once true, onScroll stops asking for
     * pages.
     */
    private boolean mWasLastPageEmpty;

    /**
     * Sort key for the next stream page; null means the next response is the first page.
     * setupGroup resets it for each group setup.
     */
    private String mNextPageKey;

    /**
     * Null until a profile is loaded; setupGroup and most handlers dereference it, so they may
     * only run after it is set.
     */
    private GroupInfoDict groupInfo;

    /**
     * Kept so a rerun of setupGroup can remove the previous header before adding a new one.
     */
    private View listHeaderView;

    private ImageView profilePhotoImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_profile);
        // Clears the window's own background so only the layout's backgrounds are drawn.
        getWindow().setBackgroundDrawable(null);
        getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Inflate the main navigation drawer.
        setupDrawerLayout(R.id.ui_profile_drawer_layout);
        setupMainDrawer(R.id.ui_main_drawer, DrawerListAdapter.DrawerItemEnum.PROFILE);

        groupListView = (ListView) findViewById(R.id.ui_profile_listview);
        View emptyView = findViewById(R.id.ui_profile_listview_empty);
        // The list shows this view while it has no adapter or an empty one, that is, until the
        // group and its stream arrive.
        groupListView.setEmptyView(emptyView);

        // We should search for a group name, or a group id.
        if (getIntent().hasExtra("groupname")) {
            // We only have a group name to start, no ID.
            String groupName = getIntent().getStringExtra("groupname").toLowerCase();

            // Only load the cached group if the tracking service isn't running.
            if (!TrackHelper.isServiceRunning(getContext())) {
                DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
                String cachedAPIResponse = dbManager.getCachedAPIResponse("group_profile_" + groupName);

                // An empty string means no cached entry. A parse failure resets groupInfo to null,
                // which sends control to the API fallback below.
                if (cachedAPIResponse.length() > 0) {

                    try {
                        JsonFactory jf = new JsonFactory();
                        JsonParser jp = jf.createJsonParser(cachedAPIResponse);
                        ObjectMapper m = new ObjectMapper();
                        JsonNode jsonNode = m.readValue(jp, JsonNode.class);

                        // Loading from cache builds the whole screen right away, without waiting
                        // for the network.
                        groupInfo = new GroupInfoDict(jsonNode);

                        setupGroup();

                    } catch (Exception e) {
                        Logger.log(Log.ERROR, Constants.TAG, "Exception in parsing GroupProfile from DB");
                        e.printStackTrace();
                        groupInfo = null;
                    }
                }
            }

            // If we didn't successfully load a group profile from the
            // database, refresh against the API.
            if (groupInfo == null) {
                // The matching groups come back to onAPICallCompleted; the title stays "Group"
                // until setupGroup sets the real name.
                API.getSharedInstance(getApplicationContext()).getGroupByName(this, groupName);
                getSupportActionBar().setTitle("Group");
            }
        } else {
            // We've got a group id (or a URI carrying one) to load the group from.
            long group_id = getIntent().getLongExtra("group_id", -1);

            // With no id extra the default is -1, and the id is taken from the second path segment
            // of the URI; for example segments ["group", "42"] give 42. A non-numeric segment
            // makes Long.valueOf throw NumberFormatException.
            if (group_id == -1 && getIntent().getData() != null) {
                List<String> pathSegments = getIntent().getData().getPathSegments();

                if (pathSegments.size() > 1) {
                    group_id = Long.valueOf(pathSegments.get(1));
                } else {

                    // We've got an invalid intent path.
                    Logger.log(Log.WARN, Constants.TAG, "GroupActivity called without invalid URI path");

                    // The return keeps the rest of onCreate, including notification marking, from
                    // running after finish().
                    finish();
                    return;
                }
            } else if (group_id == -1) {
                Logger.log(Log.ERROR, Constants.TAG, "GroupActivity called without a group name or id!");
                finish();
                return;
            }

            // The profile for this id also arrives in onAPICallCompleted.
            API.getSharedInstance(getApplicationContext()).getGroupById(this, group_id);
            getSupportActionBar().setTitle("Group");
        }

        // Check to see if we came into this activity with
        // a notification_id.
        if (getIntent().hasExtra("notification_id")) {
            // Both calls get a null listener, so no result from marking the notification reaches
            // this activity; it is marked read on the server and in the local NotificationManager.
            long notification_id = getIntent().getLongExtra("notification_id", -1);
            if (notification_id != -1) {
                API.getSharedInstance(getApplicationContext()).markNotificationRead(null, notification_id);
                NotificationManager.getSharedInstance().markNotificationAsRead(null, notification_id);
            }
        }
    } // end onCreate()

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs once for each loaded profile: from the cache in onCreate and from every accepted
     * response in onAPICallCompleted, refreshes included. It therefore rebuilds the header,
     * adapter and paging state from scratch each time.
     */
    private void setupGroup() {
        getSupportActionBar().setTitle(groupInfo.name);
        canRefresh = true;
        // With the key null, the first stream response counts as the first page and is written to
        // the stream cache.
        mNextPageKey = null;

        //set up header
        if (listHeaderView != null) {
            // On older platform versions ListView only accepts addHeaderView while no adapter is
            // set, so the adapter is cleared along with the old header before the new one is
            // added.
            groupListView.removeHeaderView(listHeaderView);
            groupListView.setAdapter(null);
            listHeaderView = null;
        }
        listHeaderView = getLayoutInflater().inflate(R.layout.ui_profile_list_header, groupListView, false);
        groupListView.addHeaderView(listHeaderView);

        // A fresh empty adapter for each setup, so items from a previous load are not kept.
        groupListAdapter = new StreamActivityListAdapter(this, R.id.ui_stream_list_item_status_text, new ArrayList<StreamItem>());
        groupListView.setAdapter(groupListAdapter);

        listHeaderView.findViewById(R.id.ui_profile_header_level_container).setVisibility(View.GONE);

        // Set listener to swap to StreamEntryActivity when clicked.
        groupListView.setOnItemClickListener(onStreamItemClickListener);
        // Enables the long-press menu built in onCreateContextMenu for stream rows.
        registerForContextMenu(groupListView);

        profilePhotoImageView = (ImageView) listHeaderView.findViewById(R.id.ui_profile_photo_imageview);
        // The photo URL is the media base URL with groupInfo.pic appended.
        Picasso.with(this)
                .load(ApiHelper.getMediaUrl() + groupInfo.pic)
                .into(profilePhotoImageView);
        setupDescription();
        setupHeaderButtons();

        // Fetch the group stream.
        // See if we have a serialized cache of the stream for this group


        if (hasStreamCache()) {
            // Deserialization runs in the background; the result comes back as an event to
            // onCacheLoaded, which shows it and then refetches.
            loadStreamFromCache();
        } else {
            // Marking the refresh and invalidating the menu shows the progress spinner until
            // onStreamLoadedCallback clears it; the null key asks for the first page.
            isRefreshing = true;
            supportInvalidateOptionsMenu();
            FitApp.getApi().getStreamForGroup(groupInfo.id, null, onStreamLoadedCallback);
        }
    } //end setupGroup()

    /**
     * Appends, in order, the group name at header size, a blank line, the bio with links, a
     * "Created By" line and an optional "Created" date line to the header's bio TextView.
     */
    private void setupDescription() {
        TextView profileDescriptionTextView = (TextView) listHeaderView.findViewById(R.id.ui_profile_bio_text);
        // Setup the font visuals
        FontHelper fontUtil = FontHelper.getInstance(this);
        Typeface bodyFont = fontUtil.getFont();
        profileDescriptionTextView.setTypeface(bodyFont);

        // turn on subpixel text positioning
        profileDescriptionTextView.setPaintFlags(profileDescriptionTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        // Turn the group name into a spannable so that we can make it pop

        SpannableString headerSpannable = new SpannableString(groupInfo.name);
        // The dimension resource resolves to pixels, which is the unit AbsoluteSizeSpan takes by
        // default.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(
                        getResources().getDimensionPixelSize(R.dimen.ui_profile_header_about_textsize));
        headerSpannable.setSpan(sizeSpan, 0, headerSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        profileDescriptionTextView.append(headerSpannable);
        profileDescriptionTextView.append("\n\n");

        String groupBio = groupInfo.info;

        // Strip the <a> tags out of the bio before turning the HTML into text.
        Pattern regexPattern = Pattern.compile("<a.+?'>|</a>");
        Matcher regexMatcher;
        // The pattern drops opening tags whose last character before '>' is a single quote, and
        // every closing tag; for example "<a href='x'>site</a>" becomes "site". An opening tag
        // quoted with double quotes does not match and is left to Html.fromHtml.
        regexMatcher = regexPattern.matcher(groupBio);
        // Html.fromHtml decodes entities and drops the remaining markup, and toString discards its
        // spans, leaving plain text for Linkify.
        groupBio = Html.fromHtml(regexMatcher.replaceAll("")).toString();

        // The bio is plain text and will therefore need linkifying.
        SpannableString userInfoSpannable = new SpannableString(groupBio);
        // Linkify adds URLSpans for e-mail addresses and web URLs, with schemes such as mailto:
        // added to the URL it stores.
        Linkify.addLinks(userInfoSpannable, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);

        // Replace every link in the linkified text with a WebViewURLSpan
        // that will launch an in-app WebView.
        URLSpan spans[] = userInfoSpannable.getSpans(0, groupBio.length(), URLSpan.class);
        // Each replacement keeps the original start, end and flags, so only the click behaviour
        // changes.
        for (URLSpan span : spans) {
            int start = userInfoSpannable.getSpanStart(span);
            int end = userInfoSpannable.getSpanEnd(span);
            int flags = userInfoSpannable.getSpanFlags(span);
            userInfoSpannable.removeSpan(span);
            userInfoSpannable.setSpan(new WebViewURLSpan(span.getURL()), start, end, flags);
        }

        profileDescriptionTextView.append(userInfoSpannable);
        profileDescriptionTextView.append("\n");
        // The colour and click spans start one past the colon: in "Created By: " the colon is at
        // index 10, so they cover index 11 to the end, the space and the username.
        SpannableString creatorSpannable = new SpannableString("Created By: " + groupInfo.creator.username);
        creatorSpannable.setSpan(new ForegroundColorSpan(0xccc7c7c7), creatorSpannable.toString().indexOf(":") + 1, creatorSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Taps on the creator name reach this span only because of the LinkMovementMethod set
        // below.
        creatorSpannable.setSpan(new ClickableUsernameSpan(groupInfo.creator.id), creatorSpannable.toString().indexOf(":") + 1, creatorSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        profileDescriptionTextView.append(creatorSpannable);
        profileDescriptionTextView.append("\n");

        // set up the created date
        if (groupInfo.created_date != null) {
            // FORMAT_NUMERIC_DATE prints the date in numeric form for the device locale. If
            // created_date is null the whole line is left out.
            SpannableString createdSpannable = new SpannableString("Created: " + DateUtils.formatDateTime(getApplicationContext(), groupInfo.created_date.getTime(), DateUtils.FORMAT_NUMERIC_DATE));
            createdSpannable.setSpan(new ForegroundColorSpan(0xccc7c7c7), createdSpannable.toString().indexOf(":") + 1, createdSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            profileDescriptionTextView.append(createdSpannable);
        }
        // Without a movement method the TextView would not pass taps to its URL and username
        // spans.
        profileDescriptionTextView.setMovementMethod(new LinkMovementMethod());

        // Keep the list from intercepting touches while a finger is down on the
        // description; the event itself is passed on.
        profileDescriptionTextView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    groupListView.requestDisallowInterceptTouchEvent(true);
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    groupListView.requestDisallowInterceptTouchEvent(false);
                } //if (ev
                return false;
            }
        });
    } // end setupDescription()

    /**
     * Member state comes from has_usercheck and user_check. Only members get working post and
     * photo buttons, and the third button either joins or leaves.
     */
    public void setupHeaderButtons() {
        // First thing, hide the track icon
        listHeaderView.findViewById(R.id.ui_stream_header_track_image).setVisibility(View.GONE);
        // Set up the font visuals
        FontHelper fontUtil = FontHelper.getInstance(this);
        Typeface bodyFont = fontUtil.getFont();

        TextView addStatusTv = (TextView) listHeaderView.findViewById(R.id.ui_stream_header_add_status_text);
        TextView addPhotoTv = (TextView) listHeaderView.findViewById(R.id.ui_stream_header_add_photo_text);
        final TextView followTv = (TextView) listHeaderView.findViewById(R.id.ui_stream_header_track_text);

        addStatusTv.setTypeface(bodyFont);
        addPhotoTv.setTypeface(bodyFont);
        followTv.setTypeface(bodyFont);

        // The label reads "Leave Group" only when both flags are true; in every other case it
        // offers joining.
        if (groupInfo.has_usercheck && groupInfo.user_check) {
            followTv.setText("Leave Group");
            followTv.setTextColor(0xffa6a8ab);
        } else {
            followTv.setText("Join Group");
            followTv.setTextColor(0xff1da6da);
        }

        // Set the onClick Listeners for these buttons.
        View addStatusButton = listHeaderView.findViewById(R.id.ui_stream_header_add_status_rel);
        View addPhotoButton = listHeaderView.findViewById(R.id.ui_stream_header_add_photo_rel);
        View joinButton = listHeaderView.findViewById(R.id.ui_stream_header_track_rel);

        // Non-members have the post and photo buttons hidden, so the composer can only be opened
        // for a group the user belongs to.
        if (groupInfo.has_usercheck && groupInfo.user_check) {
            addStatusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), SubmitStatusActivity.class);
                    i.putExtra("to_group_id", groupInfo.id);
                    i.putExtra("to_group_name", groupInfo.name);

                    // Request code 501 is the one onActivityResult acts on, putting the new post
                    // at the top of the list.
                    startActivityForResult(i, 501);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
                }
            });

            addPhotoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), SubmitStatusActivity.class);
                    i.putExtra("to_group_id", groupInfo.id);
                    i.putExtra("to_group_name", groupInfo.name);
                    // Opens the same composer as the status button, with from_photo added.
                    i.putExtra("from_photo", true);

                    startActivityForResult(i, 501);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
                }
            });
        } else {
            addStatusButton.setVisibility(View.GONE);
            addPhotoButton.setVisibility(View.GONE);
        }

        // The click branches on user_check alone. Either request answers with a join_group or
        // leave_group key, which onAPICallCompleted turns into refreshProfile, and that rebuilds
        // the header with the new label.
        joinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!groupInfo.user_check) {
                    // The interim label and disabled text stay until the refreshed profile
                    // rebuilds the header.
                    followTv.setText("Joining...");
                    followTv.setEnabled(false);
                    API.getSharedInstance(getApplicationContext()).joinGroup(GroupActivity.this, groupInfo.id);
                } else { // user is already a member of this group
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                    // Leaving is confirmed in a dialog first; Cancel only dismisses it.
                    builder.setTitle("Leave " + groupInfo.name + "?")
                            .setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    followTv.setText("Leaving...");
                                    followTv.setEnabled(false);
                                    API.getSharedInstance(getApplicationContext()).leaveGroup(GroupActivity.this, groupInfo.id);
                                } // onClick
                            }) // setPositiveButton()
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                } // onClick
                            }); // setNegativeButton()

                    builder.create().show();
                } // if(!groupInfo.user_check...)
            } // onClick()
        }); // joinButton.setOnClickListener()
    } // end setupHeaderButtons()

    /**
     * Needs groupInfo to be set. isRefreshing is set before the request so onAPICallCompleted
     * accepts the response even though a group is already loaded, and canRefresh stays false until
     * that response clears it.
     */
    private void refreshProfile() {
        isRefreshing = true;
        canRefresh = false;
        supportInvalidateOptionsMenu();
        API.getSharedInstance(getApplicationContext()).getGroupById(this, groupInfo.id);
    }

    /*------------------------------------------------------------------------------------------------------------
	| OTTO ACTIVITY LIFECYCLE
	|------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onPause() {
        // isPaused set here stops onScroll from loading further pages while the activity is in the
        // background.
        SpaceShip.disembark(this);
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onResume() {
        // SpaceShip.board is paired with disembark in onPause; isPaused is cleared so paging can
        // resume.
        SpaceShip.board(this);
        super.onResume();
        isPaused = false;
    }

    /*------------------------------------------------------------------------------------------------------------
     * USER INTERACTIONS
     *------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // The position counts the header row. For the header, getItemAtPosition returns no
        // StreamItem, so no menu is inflated.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        StreamItem item = (StreamItem) groupListView.getItemAtPosition(info.position);

        if (item != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.stream_context_menu, menu);
            // The prop entry is hidden when canUserPropEntry says the user may not prop this item.
            if (!canUserPropEntry(item)) {
                menu.findItem(R.id.stream_context_prop).setVisible(false);
            }

            menu.findItem(R.id.stream_context_view_source_user).setTitle("View " + item.getSourceUser().getUsername());

            // Because && binds tighter than ||, delete is shown when a status or wall post was
            // written by the current user, or when a wall post was addressed to the current user.
            if ((item.getType() == StreamItem.FeedItemType.status || item.getType() == StreamItem.FeedItemType.wall_post) && item.getSourceUser().getId() == ApiHelper.getUserId() || item.getType() == StreamItem.FeedItemType.wall_post && item.getDestinationUser().getId() == ApiHelper.getUserId()) {
                menu.findItem(R.id.stream_context_delete).setVisible(true);
            }

            // The destination-user and group entries get a visible title only when the item has
            // that destination.
            if (item.getDestinationUser() != null) {
                menu.findItem(R.id.stream_context_view_destination_user).setVisible(true);
                menu.findItem(R.id.stream_context_view_destination_user).setTitle("View " + item.getDestinationUser().getUsername());
            }
            if (item.getDestinationGroup() != null) {
                menu.findItem(R.id.stream_context_view_group).setVisible(true);
                menu.findItem(R.id.stream_context_view_group).setTitle("View " + item.getDestinationGroup().getName());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true only for an id handled here; any other id, or a header row, returns false.
        boolean hasSelection = false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Resolves the row the same way as onCreateContextMenu, header included.
        StreamItem streamItem = (StreamItem) groupListView.getItemAtPosition(info.position);

        if (streamItem != null) {
            switch (item.getItemId()) {
                case R.id.stream_context_view_entry:
                    goToEntryPage(streamItem);
                    hasSelection = true;
                    break;
                case R.id.stream_context_prop:
                    propEntry(streamItem);
                    hasSelection = true;
                    break;
                case R.id.stream_context_delete:
                    deleteEntry(streamItem);
                    hasSelection = true;
                    break;
                case R.id.stream_context_view_source_user:
                    goToUser(streamItem.getSourceUser().getId());
                    hasSelection = true;
                    break;
                case R.id.stream_context_view_destination_user:
                    goToUser(streamItem.getDestinationUser().getId());
                    hasSelection = true;
                    break;
                case R.id.stream_context_view_group:
                    goToGroup(streamItem.getDestinationGroup().getId());
                    hasSelection = true;
                    break;
            }
        }

        return hasSelection;
    }

    /**
     * Returns false when the current user wrote the item, is its destination user, or already
     * appears among its props. For example, an item by another user that already carries a prop
     * from the current user returns false.
     */
    private boolean canUserPropEntry(StreamItem item) {
        // Make sure this stream item can have props.
        boolean canUserProp = true;

        if (item.getSourceUser().getId() == ApiHelper.getUserId()) {
            canUserProp = false;
        }

        if (canUserProp && item.getDestinationUser() != null) {
            if (item.getDestinationUser().getId() == ApiHelper.getUserId()) {
                canUserProp = false;
            }
        }

        // Now make sure we haven't already prop'd this StreamEntry.
        if (canUserProp) {
            for (StreamProp prop : item.getProps()) {
                if (prop.getUser().getId() == ApiHelper.getUserId()) {
                    canUserProp = false;
                    break;
                }
            }
        }

        return canUserProp;
    }

    /*------------------------------------------------------------------------------------------------------------
	| CONTEXT MENU ACTIONS
	|------------------------------------------------------------------------------------------------------------*/
    private void goToEntryPage(StreamItem item) {
        Intent i = new Intent(getApplicationContext(), StreamEntryActivity.class);
        i.putExtra("streamItem", item);
        // onActivityResult here only acts on 501, so the result of this request changes nothing on
        // this screen.
        startActivityForResult(i, 102);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    private void propEntry(StreamItem item) {
        // Only a logged-in user can prop. The request has a null listener, and a local prop is
        // added and the adapter notified, so the row updates without waiting for the server.
        if (API.getSharedInstance(getApplicationContext()).getLoggedInUser() != null) {
            API.getSharedInstance(getApplicationContext()).postProp(null, item.getId());
            StreamProp thisProp = StreamProp.createFakeFromLoggedInUser(getApplicationContext());
            item.addFakeProp(thisProp);

            groupListAdapter.notifyDataSetChanged();
        }
    }

    private void deleteEntry(StreamItem item) {
        // The request and the removal from the adapter are separate, so the row is gone from the
        // list whatever the server answers.
        API.getSharedInstance(getApplicationContext()).deleteEntry(item.getId());

        // just remove it from the shown list. no need to reload the whole stream
        // if the status was deleted successfully.
        groupListAdapter.remove(item);
    }

    private void goToUser(long user_id) {
        Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
        i.putExtra("user_id", user_id);
        startActivity(i);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    private void goToGroup(long groupId) {
        // Starts a new GroupActivity with a group_id extra, so it takes the id branch of onCreate.
        Intent i = new Intent(getApplicationContext(), GroupActivity.class);
        i.putExtra("group_id", groupId);
        startActivity(i);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }


    /*------------------------------------------------------------------------------------------------------------
	| UI HELPER METHODS
	|------------------------------------------------------------------------------------------------------------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after each supportInvalidateOptionsMenu. While refreshing, the item is hidden
        // and the spinner shown; otherwise canRefresh sets whether it is enabled.
        getSupportMenuInflater().inflate(R.menu.profile_actionbar_menu, menu);

        com.actionbarsherlock.view.MenuItem refreshItem = menu.findItem(R.id.actionbar_menu_profile_refresh);

        if (isRefreshing) {
            refreshItem.setVisible(false);
            setSupportProgressBarIndeterminateVisibility(true);
        } else {
            setSupportProgressBarIndeterminateVisibility(false);
            if (canRefresh) {
                refreshItem.setEnabled(true);
                // mutate() gives this item its own drawable state, so the alpha change does not
                // reach other users of the same icon. Disabled uses 0x46 out of 0xff.
                refreshItem.getIcon().mutate().setAlpha(0xff);
            } else {
                refreshItem.setEnabled(false);
                refreshItem.getIcon().mutate().setAlpha(0x46);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean hasSelection = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Exit the activity.
                finish();
                // Leaving with the slide-out animation, the same as onBackPressed.
                overridePendingTransition(0, R.anim.slide_right_out);
                break;
            case R.id.actionbar_menu_profile_refresh:
                refreshProfile();
                break;
            default:
                hasSelection = super.onOptionsItemSelected(item);
                break;
        }

        return hasSelection;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    /*------------------------------------------------------------------------------------------------------------
	| ONAPICALLCOMPLETED INTERFACE
	|------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onAPICallCompleted(int responseCode, Object responseObj) {
        // Any code other than 200 shows the "Unable to load feed." crouton.
        if (responseCode == 200) {
            JsonNode responseNode = (JsonNode) responseObj;
            if (responseNode == null) {
                Toast.makeText(getApplicationContext(), "Sorry, something went wrong :(", Toast.LENGTH_SHORT).show();
            } else if ((!responseNode.path("join_group").isMissingNode()) || (!responseNode.path("leave_group").isMissingNode())) {
                refreshProfile();
            } else {
                // && binds before ||, so a response is accepted when a refresh is pending, or when
                // no group is loaded and the array holds exactly one group. A name lookup
                // returning two matches on first load shows the error crouton.
                if (isRefreshing || groupInfo == null && responseNode.size() == 1) {
                    groupInfo = new GroupInfoDict(responseNode.get(0));

                    if (isRefreshing) {
                        isRefreshing = false;
                        canRefresh = true;
                        supportInvalidateOptionsMenu();
                        // Empties the old adapter before setupGroup replaces it with a new one.
                        groupListAdapter.clearContents();
                    }

                    // Set up the global UI elements.
                    setupGroup();

                    // Cache this group in the database.
                    DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
                    // Stored under the lowercased name, the same key onCreate reads for a name
                    // lookup.
                    dbManager.putCachedAPIResponse("group_profile_" + groupInfo.name.toLowerCase(), responseNode.get(0).toString());
                } else {
                    SpaceShip.hail(new CroutonEvent("Unable to load feed.", CroutonHelper.STYLE_ERROR));
                }
            }
        } else {
            SpaceShip.hail(new CroutonEvent("Unable to load feed.", CroutonHelper.STYLE_ERROR));
        }
    }

    @Override
    public Context getContext() {
        // Returns the application context; onCreate passes it to TrackHelper.isServiceRunning and
        // the composer intents are built with it.
        return getApplicationContext();
    }

    /*------------------------------------------------------------------------------------------------------------
	| ACTIVITY RESULTS
	|------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful 501 result from the composer counts. The returned StreamItem goes in
        // at index 0, so the new post shows at the top without reloading.
        if (requestCode == 501 && resultCode == RESULT_OK) {
            if (data.hasExtra("streamItem")) {
                StreamItem postItem = (StreamItem) data.getExtras().getSerializable("streamItem");
                groupListAdapter.insert(postItem, 0);
            }
        }
    }

    /*------------------------------------------------------------------------------------------------------------
	| STREAM LISTENERS
	|------------------------------------------------------------------------------------------------------------*/
    private ApiCallback<StreamItemList> onStreamLoadedCallback = new ApiCallback<StreamItemList>() {

        public void onSuccess(StreamItemList apiResponse, Response response) {

            // A response is the first page when no next key has been stored yet, or when it is the
            // network refetch after a cache load. For example, after cached items set the key, the
            // refetch still counts because mIsPostCacheLoad is true.
            boolean isFirstPage = mNextPageKey == null || mIsPostCacheLoad;

            // Drops the cached items so the fresh first page replaces them rather than sitting
            // below them.
            if (mIsPostCacheLoad) {
                groupListAdapter.clear();
                mIsPostCacheLoad = false;
            }

            for (StreamItem streamItem : apiResponse.getItems()) {
                groupListAdapter.add(streamItem);
            } //for

            // The stream is written to cache only for a first page, so later pages never
            // overwrite it.
            if (isFirstPage) {
                cacheStreamData(apiResponse);
            }

            isRefreshing = false;
            // The next onScroll page request sends this key.
            mNextPageKey = apiResponse.getNextSortKey();
            mWasLastPageEmpty = apiResponse.isLastPage();
            supportInvalidateOptionsMenu();
            // Re-attaches the scroll listener, which onScroll detaches while a page is loading.
            groupListView.setOnScrollListener(onStreamScrollListener);
        }

        public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response) {
            // The listener is removed, so no further page requests happen until another successful
            // load attaches it.
            isRefreshing = false;
            supportInvalidateOptionsMenu();
            groupListView.setOnScrollListener(null);
            SpaceShip.hail(new CroutonEvent("Unable to load feed.", CroutonHelper.STYLE_ERROR));
        }

    };

    private AdapterView.OnItemClickListener onStreamItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // Header rows are ignored. Adapter indices exclude headers, so with one header, list
            // position 3 maps to adapter item 2.
            if (position < groupListView.getHeaderViewsCount()) {
                return;
            }
            StreamItem item = groupListAdapter.getItem(position - groupListView.getHeaderViewsCount());
            goToEntryPage(item);
        }
    };

    private AbsListView.OnScrollListener onStreamScrollListener = new AbsListView.OnScrollListener() {
        // Gets called every time the ListView changes its position. This is
        // used as a trigger to start our infinite scroll refresh, and to
        // invalidate any canvas views in the visible stream.
        public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The onScroll listener can fire before the stream has
            // loaded. When that happens, we shouldn't try to do anything.
            if (totalItemCount == 0 || mWasLastPageEmpty)
                return;

            // Loads when the last visible row is within the last two. For example first=8,
            // visible=5, total=14 gives 13 > 12, so a page is requested. totalItemCount includes
            // the header.
            final boolean loadMore =
                    firstVisibleItem + visibleItemCount > totalItemCount - 2;

            // Only run infinite scroll if we're not already refreshing
            // and we're not paused.
            if (loadMore && !isRefreshing && !isPaused) {
                // Asks for the page after mNextPageKey; the result comes back to
                // onStreamLoadedCallback.
                FitApp.getApi().getStreamForGroup(
                        groupInfo.id, mNextPageKey, onStreamLoadedCallback);

                isRefreshing = true;
                supportInvalidateOptionsMenu();
                // Detaching the listener stops repeat requests while scrolling;
                // onStreamLoadedCallback re-attaches it on success.
                groupListView.setOnScrollListener(null);
            }

            // Whether or not we're creating our next infinite scroll
            // request, we should still invalidate any visible views so
            // that the custom canvas views actually update.
            if (groupListAdapter != null && groupListAdapter.getCount() > 0) {
                // getChildAt uses indices of the visible children. When firstVisibleItem is at or
                // below the header count, the loop starts at the header count, skipping that many
                // leading children.
                int startIndex = 0;
                if (firstVisibleItem <= groupListView.getHeaderViewsCount()) {
                    startIndex = groupListView.getHeaderViewsCount();
                }

                for (int i = startIndex; i < visibleItemCount; i++) {
                    View visibleView = groupListView.getChildAt(i);
                    if (visibleView.getTag() != null) {
                        Object objTag = visibleView.getTag();
                        // An exact class comparison, so only tags of exactly
                        // StreamActivityViewHolder have their embedView invalidated.
                        if (objTag.getClass() == StreamActivityListAdapter.StreamActivityViewHolder.class) {
                            StreamActivityListAdapter.StreamActivityViewHolder viewHolder = (StreamActivityListAdapter.StreamActivityViewHolder) objTag;
                            viewHolder.embedView.invalidate();
                        }
                    }
                }
            }
        } // onScroll()

        // We don't need to change any behavior or track anything when
        // our scroll state changes.
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }; // OnScrollListener onStreamScrollListener

    /*------------------------------------------------------------------------------------------------------------
	| STREAM CACHE LOADING
	|------------------------------------------------------------------------------------------------------------*/
    protected void cacheStreamData(StreamItemList apiResponse) {
        // Cache key "group_" plus the id, for example "group_42". The write runs in a background
        // task.
        LocalCache.SerializableObject serial = new LocalCache.SerializableObject(apiResponse, "group_" + groupInfo.id);
        new LocalCache.SerializeInstanceTask().execute(serial);
    }

    private boolean hasStreamCache() {
        // Checks for a serialized stream under the same key that cacheStreamData writes.
        return LocalCache.hasSerializedInstance(StreamItemList.class, "group_" + groupInfo.id);
    }

    private void loadStreamFromCache() {
        // Deserializes in the background into an empty StreamItemList under this group's key. The
        // result is delivered to onCacheLoaded as a DeserializationEvent.
        new LocalCache.DeserializeInstanceTask().executeOnCustomExecutor(
                new LocalCache.SerializableObject[]{new LocalCache.SerializableObject(new StreamItemList(), "group_" + groupInfo.id)});
    }

    @Subscribe
    public void onCacheLoaded(LocalCache.DeserializationEvent event) {
        // @Subscribe marks this as an Otto handler for DeserializationEvent; an empty list means
        // nothing was deserialized.
        ArrayList<LocalCache.SerializableObject> list = event.getObjectList();

        if (list.size() == 0) {
            // There was no object to deserialize.
            groupListView.setOnScrollListener(null);
            // With no cached stream, the first page is fetched from the network, with the spinner
            // shown through isRefreshing.
            isRefreshing = true;
            supportInvalidateOptionsMenu();
            FitApp.getApi().getStreamForGroup(
                    groupInfo.id, null, onStreamLoadedCallback);
        } else {
            LocalCache.SerializableObject serial = list.get(0);
            // Only a result for this group's key is used; a result under any other key leaves the
            // screen unchanged.
            if (serial.getKey().equals("group_" + groupInfo.id)) {
                // We were able to deserialize the cached stream for this group.
                StreamItemList apiResponse = (StreamItemList) serial.getObject();
                // Shows the cached page through the normal success path. mIsPostCacheLoad is still
                // false here, so the cached items are not cleared.
                onStreamLoadedCallback.onSuccess(apiResponse, null);

                // Set after the cached delivery so the refetch below replaces those items. The
                // listener is detached again so scrolling cannot request an older page meanwhile.
                mIsPostCacheLoad = true;
                groupListView.setOnScrollListener(null);
                isRefreshing = true;
                supportInvalidateOptionsMenu();
                FitApp.getApi().getStreamForGroup(
                        groupInfo.id, null, onStreamLoadedCallback);
            }
        }
    } //onCacheLoaded

} // GroupActivity
