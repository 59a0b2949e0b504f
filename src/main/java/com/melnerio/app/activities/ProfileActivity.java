/*
 * Shows one user's profile as a list: a header with photo, level progress, bio details and action
 * buttons, followed by that user's activity stream, loaded one page at a time. onCreate works out
 * which user to show, then either calls setupUser at once or asks the API for the profile;
 * onAPICallCompleted receives that reply and also follow and unfollow replies, which lead to
 * refreshProfile. setupUser rebuilds the header and adapter, then shows a cached first page
 * through onCacheLoaded or requests the first page; onStreamLoadedCallback appends each page and
 * re-arms the scroll listener that requests the next one. The flags isRefreshing and canRefresh
 * are shared by all these paths and drive the action bar's refresh item and spinner through
 * supportInvalidateOptionsMenu. Whenever a stream request is in flight, the scroll listener is
 * detached so that only one request runs at a time.
 */
package com.melnerio.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.MelnerioException;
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
import com.melnerio.app.model.oldapi.UserInfoDict;
import com.melnerio.app.ui.CustomBoldTypefaceSpan;
import com.melnerio.app.ui.CustomTypefaceSpan;
import com.melnerio.app.ui.WebViewURLSpan;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.LocalCache;
import com.melnerio.app.utils.LocalCache.DeserializationEvent;
import com.melnerio.app.utils.LocalCache.DeserializeInstanceTask;
import com.melnerio.app.utils.LocalCache.SerializableObject;
import com.melnerio.app.utils.LocalCache.SerializeInstanceTask;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.NotificationManager;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.TrackHelper;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements OnAPICallCompleted so it can pass itself as the callback for the profile, follow and
 * unfollow requests; every such reply comes back through onAPICallCompleted.
 */
public class ProfileActivity extends BaseNavDrawerActivity implements OnAPICallCompleted {

    /**
     * Enables the refresh action. setupUser sets it once a profile is shown, and refreshProfile
     * clears it until the refreshed profile arrives.
     */
    private boolean canRefresh = false;
    /**
     * True while a stream page or a profile refresh is outstanding. It hides the refresh item and
     * shows the spinner, blocks scroll paging, and lets onAPICallCompleted accept the next profile
     * reply.
     */
    private boolean isRefreshing;
    /**
     * Set in onPause and cleared in onResume, so the scroll listener does not start page loads
     * while the activity is in the background.
     */
    private boolean isPaused;

    /**
     * True when the intent says so or its user_id equals the API's stored user id. Status and
     * photo posts from this screen only carry a target user when it is false.
     */
    private boolean isForLoggedInUser;

    /**
     * Null until it is filled from the logged-in user, the database cache or an API reply.
     * setupUser and the header helpers dereference it, so they must run after it is set.
     */
    private UserInfoDict profileUser;
    /**
     * -1 until known. On the username and deep-link paths it stays -1 until the first profile
     * reply supplies profileUser.id. It also builds the cache keys "profile_<id>" and
     * "user_profile_<id>".
     */
    private long profile_user_id = -1L;

    private ListView profileListView;
    private StreamActivityListAdapter profileListAdapter;

    /**
     * Sort key sent to getStreamForUser for the next page; null asks for the first page. setupUser
     * and onCacheLoaded reset it so that a new stream starts from the top.
     */
    private String mNextPageKey;
    /**
     * Copied from the last reply's isLastPage; once true, the scroll listener stops requesting
     * pages.
     */
    private boolean mWasLastPageEmpty;
    /**
     * Set after a cached page is shown and a fresh first page is requested, so the next successful
     * reply clears the cached rows instead of appending after them.
     */
    private boolean mIsPostCacheLoad;

    private ImageView profilePhotoImageView;
    /**
     * Header row inflated by setupUser. Each call removes the previous header and inflates a new
     * one, so the header helpers fill fresh views every time.
     */
    private View listHeaderView;

    /**
     * One callback serves the first page, later pages and the cached page. onCacheLoaded calls
     * onSuccess with a null Response, which is how the cached page is kept from being written back
     * to the cache.
     */
    private ApiCallback<StreamItemList> onStreamLoadedCallback = new ApiCallback<StreamItemList>() {
        @Override
        public void onSuccess(StreamItemList apiResponse, Response response){
            // make sure we haven't been detached from the view
            if (profileListAdapter != null) {
                // The cached rows are already in the adapter, so the first network reply after a
                // cache load replaces them once instead of duplicating them.
                if (mIsPostCacheLoad) {
                    // We've successfully loaded a newer page of data, and we just finished loading the cache
                    // Clear list adapter
                    profileListAdapter.clear();
                    mIsPostCacheLoad = false;
                }
                // Items are appended after any existing rows, so later pages extend the list in
                // server order.
                for (StreamItem streamItem : apiResponse.getItems()) {
                    profileListAdapter.add(streamItem);
                }
                // Only a network response that arrives while mNextPageKey is still null is written
                // to the cache, so later pages never overwrite the stored first page.
                if (mNextPageKey == null && response != null) {
                    // We're starting our session, cache the first response
                    cacheStreamData(apiResponse);
                }

                isRefreshing = false;
                // Updated only after the caching check above, because that check needs the key
                // from before this reply: null there marks the first page.
                mNextPageKey = apiResponse.getNextSortKey();
                mWasLastPageEmpty = apiResponse.isLastPage();
                supportInvalidateOptionsMenu();
                // Re-attaches the listener that was removed when this request was issued, so
                // scrolling can request the next page.
                profileListView.setOnScrollListener(onStreamScrollListener);
                return;
            }
            // Reached when setupUser has not yet created the adapter; the page is dropped.
            Logger.log(Log.WARN, "ProfileActivity.onStreamLoadedCallback", "onSuccess(): no list adapter", new MelnerioException("List adapter not yet initialized"));
        }

        @Override
        public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response){
            // After a failure the scroll listener stays detached, so scrolling does not retry.
            // Only a new setupUser, through a profile load or a refresh, requests the stream
            // again.
            isRefreshing = false;
            supportInvalidateOptionsMenu();
            profileListView.setOnScrollListener(null);
            SpaceShip.hail(new CroutonEvent("Unable to load feed.", CroutonHelper.STYLE_ERROR));
        }
    };

    private OnClickListener onProfilePhotoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the full-size photo in WebViewActivity. The URL is the media base URL followed
            // by profileUser.pic.
            final Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
            final StringBuilder url = new StringBuilder(String.valueOf(ApiHelper.getMediaUrl()));
            url.append(profileUser.pic);
            i.putExtra("url", url.toString());
            startActivity(i);
            overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
        }
    };

    private AdapterView.OnItemClickListener onStreamItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // ListView positions count the header rows, so the header count is subtracted to get
            // the adapter index. With one header, tapping position 1 opens adapter item 0.
            StreamItem item = profileListAdapter.getItem(position - profileListView.getHeaderViewsCount());
            goToEntryPage(item);
        }
    };

    /**
     * Attached only after a page has loaded and detached while a request runs, so scrolling cannot
     * start overlapping page requests.
     */
    private OnScrollListener onStreamScrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView v, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if(totalItemCount != 0 && !mWasLastPageEmpty){
                // totalItemCount includes the header. With 22 rows, firstVisibleItem 15 and 6
                // visible, 21 > 20, so the next page is requested when about two rows remain below
                // the view.
                boolean loadMore = firstVisibleItem + visibleItemCount > (totalItemCount - 2);
                if(loadMore && !isRefreshing && !isPaused){
                    // Passes the stored next-page key; the reply is appended by
                    // onStreamLoadedCallback, which also re-attaches this listener.
                    FitApp.getApi().getStreamForUser(profile_user_id, mNextPageKey, onStreamLoadedCallback);
                    isRefreshing = true;
                    supportInvalidateOptionsMenu();
                    // Detached at once so the scroll events that follow before the reply cannot
                    // issue the same request again.
                    profileListView.setOnScrollListener(null);
                }
                // Invalidates each visible row's embedView so it redraws while the list scrolls.
                if (profileListAdapter != null && profileListAdapter.getCount() > 0){
                    int startIndex = 0;
                    // getChildAt counts from the first visible child. When a header is among the
                    // visible children, the loop starts past the headers: with one header and
                    // firstVisibleItem 0, it walks children 1 to visibleItemCount - 1.
                    if (firstVisibleItem >= profileListView.getHeaderViewsCount()){
                        startIndex = 0;
                    } else { // Header present, so set start to number of headers
                        startIndex = profileListView.getHeaderViewsCount();
                    }
                    for (int i = startIndex; i < visibleItemCount; i++) {
                        View itemView = profileListView.getChildAt(i);
                        if (itemView.getTag() != null){
                            Object viewTag = itemView.getTag();
                            // Compares the exact class rather than using instanceof, so tags of
                            // any other type, subclasses included, are skipped.
                            if (viewTag.getClass() == StreamActivityListAdapter.StreamActivityViewHolder.class){
                                ((StreamActivityListAdapter.StreamActivityViewHolder) viewTag).embedView.invalidate();
                            }
                        }
                    }
                }
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set. This one backs
        // setSupportProgressBarIndeterminateVisibility, which onCreateOptionsMenu toggles.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_profile);

        // Removes the window's background drawable, leaving the layout to draw the screen's
        // background.
        getWindow().setBackgroundDrawable(null);
        getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupDrawerLayout(R.id.ui_profile_drawer_layout);
        setupMainDrawer(R.id.ui_main_drawer, DrawerListAdapter.DrawerItemEnum.PROFILE);

        profileListView = ((ListView)findViewById(R.id.ui_profile_listview));
        View emptyView = findViewById(R.id.ui_profile_listview_empty);
        // The ListView shows this view in place of its rows while its adapter reports no items.
        profileListView.setEmptyView(emptyView);

        // Resolves which profile to show: the logged-in user by flag or by a matching user_id,
        // otherwise a username extra, a deep-link URI or a numeric user_id extra, in that order.
        isForLoggedInUser = (getIntent() != null && getIntent().getBooleanExtra("user_loggedin", false));
        if (!isForLoggedInUser && getIntent().getLongExtra("user_id", 0L) == API.getSharedInstance(getApplicationContext()).getUserId()) {
            isForLoggedInUser = true;
        }
        // For the logged-in user the stored full profile is used when present. Otherwise the
        // profile is requested, and onAPICallCompleted fills it in; profile_user_id is already
        // known on this path.
        if (isForLoggedInUser) {
            profile_user_id = ApiHelper.getUserId();
            if (API.getSharedInstance(getApplicationContext()).getLoggedInUser() != null) {
                // Have full user info
                profileUser = API.getSharedInstance(getApplicationContext()).getLoggedInUser();
                setupUser();
            } else {
                // Only have ID
                API.getSharedInstance(getApplicationContext()).getUserProfile(this);
            }
        } else {
            if (getIntent().hasExtra("username")) {
                String username = getIntent().getStringExtra("username");
                // profile_user_id stays -1 here. onAPICallCompleted accepts the reply because
                // profileUser is still null, and then takes the id from it.
                API.getSharedInstance(getApplicationContext()).getUserProfileByUsername(this, username);
            }
            else if(getIntent().getData() != null){
                // from deep link
                List<String> pths = getIntent().getData().getPathSegments();
                // The path segment at index 1 is taken as the username. A URI with fewer than two
                // segments ends the activity.
                if (pths.size() > 1){
                    String username = pths.get(1);
                    API.getSharedInstance(getApplicationContext()).getUserProfileByUsername(this, username);
                } else {
                    Logger.log(Log.WARN, Constants.TAG, "ProfileActivity called without invalid URI path");
                    finish();
                }
            }
            else {
                // 0 is the default when no user_id extra was given and is treated as missing.
                profile_user_id = getIntent().getLongExtra("user_id", 0L);
                if (profile_user_id == 0L) {
                    Logger.log(Log.ERROR, Constants.TAG, "ProfileActivity called without a user_id!");
                    finish();
                }

                // If there's an active track, don't load profile from db
                if (!TrackHelper.isServiceRunning(getContext())) {
                    final DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
                    // Reads the JSON that onAPICallCompleted stores under "user_profile_<id>".
                    // Only a non-empty result is parsed.
                    final String cachedAPIResponse = dbManager.getCachedAPIResponse("user_profile_" + profile_user_id);
                    if (cachedAPIResponse.length() > 0) {
                        try {
                            // Parses the stored text with Jackson into a JsonNode and builds the
                            // profile from it. Any exception clears profileUser, so the network
                            // request below runs.
                            final JsonFactory jf = new JsonFactory();
                            final JsonParser jp = jf.createJsonParser(cachedAPIResponse);
                            final ObjectMapper m = new ObjectMapper();
                            final JsonNode jsonNode = m.readValue(jp, JsonNode.class);
                            profileUser = new UserInfoDict(jsonNode);
                            setupUser();
                        } catch (Exception e) {
                            Logger.log(Log.ERROR, Constants.TAG, "Exception in parsing UserProfile from DB");
                            e.printStackTrace();
                            profileUser = null;
                        }
                    }
                }
                // Runs when there is no cached profile, parsing failed or the cache was skipped.
                // When the cache was used, no network request is made and the stored profile stays
                // on screen until the user refreshes.
                if (profileUser == null) {
                    API.getSharedInstance(getApplicationContext()).getUserProfileByUserId(this, profile_user_id);
                    // Placeholder title; setupUser replaces it with the username once the reply
                    // arrives.
                    getSupportActionBar().setTitle("Profile");
                }
            }
        }
        if (getIntent().hasExtra("notification_id")) {
            final long notification_id = getIntent().getLongExtra("notification_id", -1L);
            // -1 is the default when no id is present and skips marking. Otherwise the
            // notification is marked read on the server and in the local NotificationManager, both
            // with a null callback.
            if (notification_id != -1L) {
                API.getSharedInstance(getApplicationContext()).markNotificationRead(null, notification_id);
                NotificationManager.getSharedInstance().markNotificationAsRead(null, notification_id);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the whole screen from profileUser. It runs for the first profile and again after
     * each refresh, so it tears down the old header and adapter first and resets paging to the
     * first page.
     */
    private void setupUser() {
        getSupportActionBar().setTitle(profileUser.username);
        canRefresh = true;
        mNextPageKey = null;
        if (listHeaderView != null) {
            // The adapter is detached so the new header can be added before the new adapter is
            // set, the order that older ListView versions require for addHeaderView.
            profileListView.removeHeaderView(listHeaderView);
            profileListView.setAdapter(null);
            listHeaderView = null;
        }
        listHeaderView = getLayoutInflater().inflate(R.layout.ui_profile_list_header, profileListView, false);
        profileListView.addHeaderView(listHeaderView);

        // A fresh, empty adapter on each call, so rows from an earlier profile load are dropped.
        profileListAdapter = new StreamActivityListAdapter(this, R.id.ui_stream_list_item_status_text, new ArrayList<StreamItem>());
        profileListView.setAdapter(profileListAdapter);
        profileListView.setOnItemClickListener(onStreamItemClickListener);
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(profileListView);

        // Sizing the hero title needs the title view's real width, which exists only after layout,
        // so the work waits for the next global layout pass.
        if(profileUser.hero){
            listHeaderView.findViewById(R.id.ui_profile_header_hero_container).setVisibility(View.VISIBLE);
            ViewTreeObserver vto = listHeaderView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout() {
                        // Removed before the setup runs so it fires only once, not on every later
                        // layout pass.
                        listHeaderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        setupHeroHeader();
                    }
                });
            }

        }
        setupLevelProgress();

        profilePhotoImageView = (ImageView) listHeaderView.findViewById(R.id.ui_profile_photo_imageview);
        Picasso.with(this).load(ApiHelper.getMediaUrl() + profileUser.pic)
                .placeholder(R.drawable.profile_nophoto)
                .into(profilePhotoImageView);
        profilePhotoImageView.setOnClickListener(onProfilePhotoClickListener);

        setupDescription();
        setupHeaderButtons();

        // With a cached first page, the page is shown first and onCacheLoaded then fetches a fresh
        // copy. Without one, the first page is requested directly and the spinner is shown.
        if(hasStreamCache()){
            loadStreamFromCache();
        }
        else{
            isRefreshing = true;
            supportInvalidateOptionsMenu();
            FitApp.getApi().getStreamForUser(profile_user_id, null, onStreamLoadedCallback);
        }

    }

    /**
     * Fits the upper-cased hero title. The text size starts at 8 px and grows by 1 until the
     * bounds reach 97% of the title view's width or 60% of the badge's height, then steps back by
     * one. If size 20 is the first to reach a limit, 19 is used.
     */
    private void setupHeroHeader(){
        TextView heroTitleTextView = (TextView) listHeaderView.findViewById(R.id.ui_profile_header_hero_title);

        int maxWidth = (int) (heroTitleTextView.getWidth() * 0.97);
        View heroBadgeView = listHeaderView.findViewById(R.id.ui_profile_header_hero_image);
        // Passing 0 for both specs means MeasureSpec.UNSPECIFIED, so the badge reports its natural
        // height even before layout.
        heroBadgeView.measure(0, 0);
        int maxHeight = (int) Math.floor(heroBadgeView.getMeasuredHeight() * 0.6);

        int textSize = 8;
        // A paint from a throwaway TextView is used for trial measurements so the real title view
        // is not changed while sizing.
        TextPaint testTextPaint = (new TextView(this)).getPaint();

        FontHelper fontUtil = FontHelper.getInstance(this);
        testTextPaint.setTypeface(fontUtil.getFontBold());
        testTextPaint.setAntiAlias(true);
        testTextPaint.setFlags(testTextPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        testTextPaint.setTextSize(textSize);
        testTextPaint.setTextAlign(Paint.Align.CENTER);

        Rect textBounds = new Rect();
        testTextPaint.getTextBounds(profileUser.title.toUpperCase(), 0, profileUser.title.length(), textBounds);

        while((textBounds.width() < maxWidth) && (textBounds.height() < maxHeight)){
            textSize++;
            testTextPaint.setTextSize(textSize);
            testTextPaint.getTextBounds(profileUser.title.toUpperCase(), 0, profileUser.title.length(), textBounds);
        }
        // The loop exits at the first size that reaches a limit, so one step back gives the
        // largest size that stayed inside both.
        textSize--;
        testTextPaint.setTextSize(textSize);
        testTextPaint.getTextBounds(profileUser.title.toUpperCase(), 0, profileUser.title.length(), textBounds);

        // Centres the text in the maxHeight band: a band of 60 with text bounds 40 high gives a
        // top padding of 10.
        int paddingHeight = (int) Math.floor((maxHeight - textBounds.height()) / 2.0);

        // The size was measured in pixels, so it is applied in pixels rather than sp.
        heroTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        heroTitleTextView.setTypeface(fontUtil.getFontBold());
        heroTitleTextView.setText(profileUser.title.toUpperCase());
        heroTitleTextView.setPadding(0, paddingHeight, 0, 0);

    }

    /**
     * Fills the level row, the points-to-next-level row and the progress bar from profileUser's
     * level and point counts.
     */
    private void setupLevelProgress() {
        int userLevel = profileUser.level;
        long pointsNextLevel = profileUser.points_levelup;
        long pointsSoFar = profileUser.points_level;
        // Truncated percentage: 350 of 500 gives 70. Division is done in double, so a zero
        // points_levelup gives Infinity, cast to Integer.MAX_VALUE and clamped to 100, or NaN when
        // both counts are zero, cast to 0.
        int percentThere = (int)  ((double) pointsSoFar / pointsNextLevel * 100);
        long pointsUntil = pointsNextLevel - pointsSoFar;
        if (percentThere > 100) {
            percentThere = 100;
        }
        if (pointsUntil < 0) {
            pointsUntil = 0;
        }
        TextView headerLevel = (TextView) listHeaderView.findViewById(R.id.ui_profile_header_level);
        SpannableString headerLevelSpannable = new SpannableString("Level " + userLevel);
        // For "Level 7", the regular span covers "Level " up to where the number starts, and the
        // bold span covers the number to the end.
        headerLevelSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), 0, headerLevelSpannable.toString().indexOf(String.valueOf(userLevel)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerLevelSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext()), headerLevelSpannable.toString().indexOf(String.valueOf(userLevel)), headerLevelSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerLevel.setText(headerLevelSpannable);

        TextView headerPointsUntil = (TextView) listHeaderView.findViewById(R.id.ui_profile_header_points_until);
        // With comma grouping, 1234 points and next level 8 give "1,234 pts to Level 8". The bold
        // span covers "1,234" (0 to 5), the regular span covers "pts to Level " (6 to 19), and the
        // bold span covers "8" from 19.
        SpannableString headerPointsUntilSpannable = new SpannableString(NumberFormat.getInstance().format(pointsUntil) + " pts to Level " + (userLevel + 1));
        headerPointsUntilSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext()), 0, headerPointsUntilSpannable.toString().indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerPointsUntilSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), headerPointsUntilSpannable.toString().indexOf(" ") + 1, headerPointsUntilSpannable.toString().indexOf("Level " + String.valueOf(userLevel + 1)) + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerPointsUntilSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext()), headerPointsUntilSpannable.toString().indexOf(String.valueOf(userLevel + 1)), headerPointsUntilSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerPointsUntil.setText(headerPointsUntilSpannable);

        ProgressBar levelProgressBar = (ProgressBar) listHeaderView.findViewById(R.id.ui_profile_header_level_progressbar);
        // Given as the 0 to 100 percentage computed above.
        levelProgressBar.setProgress(percentThere);
    }

    /**
     * Appends to the bio TextView: an "About" heading, then optional Gender, Age, Height and
     * Joined lines with each value tinted after its colon, then the user's info text with links.
     * It appends rather than sets, relying on the freshly inflated header.
     */
    @SuppressWarnings("deprecation")
    private void setupDescription() {
        final TextView profileDescriptionTextView = (TextView) listHeaderView.findViewById(R.id.ui_profile_bio_text);
        FontHelper fontUtil = FontHelper.getInstance(this);
        profileDescriptionTextView.setTypeface(fontUtil.getFont());

        profileDescriptionTextView.setPaintFlags(profileDescriptionTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        final SpannableString headerSpannable = new SpannableString("About");
        headerSpannable.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.ui_profile_header_about_textsize)), 0, headerSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        profileDescriptionTextView.append(headerSpannable);
        profileDescriptionTextView.append("\n");

        // gender
        if (profileUser.has_gender) {
            SpannableString genderSpannable = new SpannableString("Gender: " + (profileUser.male ? "Male" : "Female"));
            // The tint starts just after the colon, so "Gender:" keeps the default colour and "
            // Male" is drawn in translucent grey.
            genderSpannable.setSpan(new ForegroundColorSpan(0xCCC7C7C7), genderSpannable.toString().indexOf(":") + 1, genderSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            profileDescriptionTextView.append(genderSpannable);
            profileDescriptionTextView.append("\n");
        }

        // age
        if (profileUser.age != -1) {
            SpannableString ageSpannable = new SpannableString("Age: " + profileUser.age);
            ageSpannable.setSpan(new ForegroundColorSpan(0xCCC7C7C7), ageSpannable.toString().indexOf(":") + 1, ageSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            profileDescriptionTextView.append(ageSpannable);
            profileDescriptionTextView.append("\n");
        }

        // height
        if (profileUser.height_imperial_string != null) {
            String s = null;
            boolean isUserImperial = true;
            if (API.getSharedInstance(getApplicationContext()).getLoggedInUser() != null) {
                isUserImperial = API.getSharedInstance(getApplicationContext()).getLoggedInUser().imperial;
            }
            s = isUserImperial ? profileUser.height_imperial_string : profileUser.height_metric_string;
            SpannableString heightSpannable = new SpannableString("Height: " + s);
            heightSpannable.setSpan(new ForegroundColorSpan(0xCCC7C7C7), heightSpannable.toString().indexOf(":") + 1, heightSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            profileDescriptionTextView.append(heightSpannable);
            profileDescriptionTextView.append("\n");
        }

        // join date
        if(profileUser.getJoinDate() != null){
            // FORMAT_NUMERIC_DATE renders the join date as a numeric date in the device's locale;
            // a blank line follows.
            SpannableString joinedSpannable = new SpannableString("Joined: " + DateUtils.formatDateTime(getApplicationContext(), profileUser.getJoinDate().getTime(), DateUtils.FORMAT_NUMERIC_DATE));
            joinedSpannable.setSpan(new ForegroundColorSpan(0xCCC7C7C7), joinedSpannable.toString().indexOf(":") + 1, joinedSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            profileDescriptionTextView.append(joinedSpannable);
            profileDescriptionTextView.append("\n\n");
        }

        String userInfo = profileUser.info;
        if (userInfo == null) {
            userInfo = "";
        }
        // Removes opening anchors that end in a quote followed by '>' and removes closing </a>
        // tags, keeping the link text. "<a href='x'>Run</a> club" becomes "Run club".
        // Html.fromHtml then decodes the remaining markup, and toString drops its spans.
        Pattern regexPattern = Pattern.compile("<a.+?'>|</a>");

        Matcher regexMatcher = regexPattern.matcher(userInfo);
        userInfo = Html.fromHtml(regexMatcher.replaceAll("")).toString();
        SpannableString userInfoSpannable = new SpannableString(userInfo);

        // Links are re-detected in the plain text, covering web URLs and email addresses only.
        Linkify.addLinks(userInfoSpannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        URLSpan[] urlSpans = userInfoSpannable.getSpans(0, userInfo.length(), URLSpan.class);

        // Open links in the in-app web view
        for(URLSpan urlSpan : urlSpans){
            int start = userInfoSpannable.getSpanStart(urlSpan);
            int end = userInfoSpannable.getSpanEnd(urlSpan);
            int flags = userInfoSpannable.getSpanFlags(urlSpan);
            userInfoSpannable.removeSpan(urlSpan);
            userInfoSpannable.setSpan(new WebViewURLSpan(urlSpan.getURL()), start, end, flags);
        }
        profileDescriptionTextView.append(userInfoSpannable);

        // Makes the link spans respond to taps.
        profileDescriptionTextView.setMovementMethod(new LinkMovementMethod());

        // On touch down the list is told not to intercept, so link taps inside the header text are
        // not taken over by list scrolling; on touch up interception is allowed again. Returning
        // false lets the TextView still handle the event.
        profileDescriptionTextView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    profileListView.requestDisallowInterceptTouchEvent(true);
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    profileListView.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
    }

    /**
     * Styles the header's action labels and decides which buttons show and what they do. This
     * depends on profileUser.forward and reverse, on whether this is the viewer's own profile and
     * on whether the viewer is a hero.
     */
    @SuppressLint("NewApi")
    public void setupHeaderButtons() {
        listHeaderView.findViewById(R.id.ui_stream_header_track_image).setVisibility(View.GONE);

        FontHelper fontUtil = FontHelper.getInstance(this);

        final TextView addStatusTv = (TextView) listHeaderView.findViewById(R.id.ui_stream_header_add_status_text);
        final TextView addPhotoTv = (TextView) listHeaderView.findViewById(R.id.ui_stream_header_add_photo_text);
        final TextView followTv = (TextView) listHeaderView.findViewById(R.id.ui_stream_header_track_text);
        final TextView pmTv = (TextView) listHeaderView.findViewById(R.id.ui_stream_header_message_text);

        addStatusTv.setTypeface(fontUtil.getFont());
        addPhotoTv.setTypeface(fontUtil.getFont());
        followTv.setTypeface(fontUtil.getFont());
        pmTv.setTypeface(fontUtil.getFont());

        // When forward is set, the label reads "Following" in grey; otherwise it reads "Follow" in
        // blue.
        if (profileUser.forward) {
            followTv.setText("Following");
            followTv.setTextColor(0xFFA6A8AB);
        } else {
            followTv.setText("Follow");
            followTv.setTextColor(0xFF1DA6DA);
        }

        final View addStatusButton = listHeaderView.findViewById(R.id.ui_stream_header_add_status_rel);
        final View addPhotoButton = listHeaderView.findViewById(R.id.ui_stream_header_add_photo_rel);
        final View followButton = listHeaderView.findViewById(R.id.ui_stream_header_track_rel);
        final View pmButton = listHeaderView.findViewById(R.id.ui_stream_header_message_rel);

        // hide the follow button on the logged in user's own profile
        if (profileUser.id == API.getSharedInstance(getApplicationContext()).getUserId()) {
            followButton.setVisibility(View.GONE);
        } else if (API.getSharedInstance(getApplicationContext()).getLoggedInUser() != null && API.getSharedInstance(getApplicationContext()).getLoggedInUser().hero) {
            addPhotoButton.setVisibility(View.GONE);
            pmButton.setVisibility(View.VISIBLE);
        }

        // The posting and message buttons only work when reverse is set or on the viewer's own
        // profile. Otherwise all three are hidden, which overrides the hero case above that made
        // the message button visible.
        if (profileUser.reverse || profileUser.id == API.getSharedInstance(getApplicationContext()).getUserId()) {
            addStatusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent i = new Intent(getContext(), SubmitStatusActivity.class);
                    // Target extras are sent only for another user's profile; from the viewer's
                    // own profile the post has no recipient.
                    if (!isForLoggedInUser) {
                        i.putExtra("to_user_id", profileUser.id);
                        i.putExtra("to_user_username", profileUser.username);
                    }
                    // Request code 501 is matched in onActivityResult, which puts the returned
                    // post at the top of the list.
                    startActivityForResult(i, 501);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
                }
            });
            addPhotoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent i = new Intent(getContext(), SubmitStatusActivity.class);
                    if (!isForLoggedInUser) {
                        i.putExtra("to_user_id", profileUser.id);
                        i.putExtra("to_user_username", profileUser.username);
                    }
                    i.putExtra("from_photo", true);
                    startActivityForResult(i, 501);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
                }
            });
            pmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent i = new Intent(getContext(), MessageInboxActivity.class);
                    i.putExtra("userId", profileUser.id);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
                }
            });
        } else{
            addStatusButton.setVisibility(View.GONE);
            addPhotoButton.setVisibility(View.GONE);
            pmButton.setVisibility(View.GONE);
        }

        // Following starts at once; unfollowing asks for confirmation first. Either way, the label
        // shows a pending state and is disabled, and the reply reaches onAPICallCompleted, whose
        // follow_user or unfollow_user key triggers refreshProfile and so rebuilds this header.
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!profileUser.forward) {
                    followTv.setText("Following...");
                    followTv.setEnabled(false);
                    API.getSharedInstance(getApplicationContext()).followUser(ProfileActivity.this, profileUser.id);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                    builder.setTitle("Unfollow " + profileUser.username + "?")
                            .setPositiveButton("Unfollow", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    followTv.setText("Unfollowing...");
                                    followTv.setEnabled(false);
                                    API.getSharedInstance(getApplicationContext()).unfollowUser(ProfileActivity.this, profileUser.id);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }

            }
        });

    }

    /**
     * Requests the shown profile again by its id, so profileUser must already be set. Because
     * isRefreshing is true, onAPICallCompleted accepts the reply, clears the list and calls
     * setupUser.
     */
    private void refreshProfile() {
        // Neuter the scroll listeners
        profileListView.setOnScrollListener(null);
        isRefreshing = true;
        // canRefresh becomes true again once a profile response arrives and setupUser shows the
        // profile.
        canRefresh = false;
        supportInvalidateOptionsMenu();
        API.getSharedInstance(getApplicationContext()).getUserProfileByUserId(this, profileUser.id);
    }

    @Override
    public void onPause(){
        SpaceShip.disembark(this);
        super.onPause();
        // Set after the superclass call; the scroll listener reads it to avoid starting page
        // requests.
        isPaused = true;
    }

    @Override
    public void onResume(){
        SpaceShip.board(this);
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // info.position is a full list position that includes the header. For the header row
        // getItemAtPosition returns its extra data, which is null for a header added with
        // addHeaderView(View), so no menu is built.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        StreamItem item = (StreamItem) profileListView.getItemAtPosition(info.position);
        if(item != null){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.stream_context_menu, menu);

            // Checking if the user can prop the entry
            if (!canUserPropEntry(item)){
                menu.findItem(R.id.stream_context_prop).setVisible(false);
            }

            menu.findItem(R.id.stream_context_view_source_user).setTitle("View " + item.getSourceUser().getUsername());

            /* Show the delete option on own entries or (wall posts) destination user */
            if(((item.getType() == StreamItem.FeedItemType.status || item.getType() == StreamItem.FeedItemType.wall_post) && item.getSourceUser().getId() == ApiHelper.getUserId())
                    || (item.getType() == StreamItem.FeedItemType.wall_post && item.getDestinationUser().getId() == ApiHelper.getUserId())){
                menu.findItem(R.id.stream_context_delete).setVisible(true);
            }

            // Extra "View ..." items are shown only for entries that have a destination user or
            // group, titled with that user's or group's name.
            if(item.getDestinationUser() != null){
                menu.findItem(R.id.stream_context_view_destination_user).setVisible(true);
                menu.findItem(R.id.stream_context_view_destination_user).setTitle("View " + item.getDestinationUser().getUsername());
            }

            if(item.getDestinationGroup() != null){
                menu.findItem(R.id.stream_context_view_group).setVisible(true);
                menu.findItem(R.id.stream_context_view_group).setTitle("View " + item.getDestinationGroup().getName());
            }
        }
    }

    /**
     * Finds the entry the same way as onCreateContextMenu and dispatches on the chosen item. It
     * returns false for unknown items or header rows, so other handlers can act.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        StreamItem streamItem = (StreamItem) profileListView.getItemAtPosition(info.position);

        if(streamItem != null){
            switch (item.getItemId()) {
                case R.id.stream_context_view_entry:
                    goToEntryPage(streamItem);
                    isHandled = true;
                    break;
                case R.id.stream_context_prop:
                    propEntry(streamItem);
                    isHandled = true;
                    break;
                case R.id.stream_context_delete:
                    deleteEntry(streamItem);
                    isHandled = true;
                    break;
                case R.id.stream_context_view_source_user:
                    goToUser(streamItem.getSourceUser().getId());
                    isHandled = true;
                    break;
                case R.id.stream_context_view_destination_user:
                    goToUser(streamItem.getDestinationUser().getId());
                    isHandled = true;
                    break;
                case R.id.stream_context_view_group:
                    goToGroup(streamItem.getDestinationGroup().getId());
                    isHandled = true;
                    break;
                default:
                    break;
            }
        }

        return isHandled;
    }

    /**
     * False when the viewer is the entry's source or destination user, or when the viewer's own
     * prop is already among its props. An entry posted by another user to a third user, with no
     * prop from the viewer, returns true.
     */
    private boolean canUserPropEntry(StreamItem item){
        boolean isValid = true;
        isValid = (isValid && item.getSourceUser().getId() != ApiHelper.getUserId());
        if (isValid && item.getDestinationUser() != null)
            isValid = (isValid && item.getDestinationUser().getId() != ApiHelper.getUserId());

        // Check if prop already exists for the entry
        if (isValid) {
            for (StreamProp prop : item.getProps()) {
                if (prop.getUser().getId() == ApiHelper.getUserId()){
                    return false;
                }
            }
        }
        return isValid;
    }

    private void goToEntryPage(StreamItem item){
        Intent i = new Intent(getApplicationContext(), StreamEntryActivity.class);
        i.putExtra("streamItem", item);
        // The entry is passed whole as an extra. onActivityResult acts only on code 501.
        startActivityForResult(i, 102);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    /**
     * Only when a logged-in user is loaded. The post is sent with no callback, so the fake prop
     * stays on screen whatever the server returns.
     */
    private void propEntry(StreamItem item){
        // Optimistically POST prop to server, add fake prop to entry
        if(API.getSharedInstance(getApplicationContext()).getLoggedInUser() != null){
            API.getSharedInstance(getApplicationContext()).postProp(null, item.getId());
            StreamProp thisProp = StreamProp.createFakeFromLoggedInUser(getApplicationContext());
            item.addFakeProp(thisProp);
            profileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the delete and removes the row at once, without a confirmation or a reply check.
     */
    private void deleteEntry(StreamItem item){
        API.getSharedInstance(getApplicationContext()).deleteEntry(item.getId());
        profileListAdapter.remove(item);
    }

    private void goToUser(long user_id) {
        // Opens another instance of this activity on its numeric user_id path.
        Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
        i.putExtra("user_id", user_id);
        startActivity(i);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    private void goToGroup(long group_id) {
        Intent i = new Intent(getApplicationContext(), GroupActivity.class);
        i.putExtra("group_id", group_id);
        startActivity(i);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    /**
     * Runs again on each supportInvalidateOptionsMenu. While refreshing, the refresh item is
     * hidden and the spinner shown; otherwise the item is enabled at full alpha, or disabled and
     * dimmed to alpha 70 of 255.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.profile_actionbar_menu, menu);
        com.actionbarsherlock.view.MenuItem refreshItem = menu.findItem(R.id.actionbar_menu_profile_refresh);
        if (isRefreshing) {
            refreshItem.setVisible(false);
            setSupportProgressBarIndeterminateVisibility(true);
        } else {
            setSupportProgressBarIndeterminateVisibility(false);
            if (canRefresh) {
                refreshItem.setEnabled(true);
                // mutate gives this menu icon its own drawable state, so the alpha change does not
                // reach other users of the same drawable.
                refreshItem.getIcon().mutate().setAlpha(255);
            } else {
                refreshItem.setEnabled(false);
                refreshItem.getIcon().mutate().setAlpha(70);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            // The home button toggles the navigation drawer rather than navigating up.
            case android.R.id.home: {
                getNavHelper().toggleDrawer();
                break;
            }
            case R.id.actionbar_menu_profile_refresh: {
                refreshProfile();
                break;
            }
            default: {
                retValue = super.onOptionsItemSelected(item);
                break;
            }
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out that pairs with the slide_left_in used when screens here are opened.
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    @Override
    public void onAPICallCompleted(int responseCode, Object responseObj) {
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JsonNode responseNode = (JsonNode) responseObj;
            if (!responseNode.path("follow_user").isMissingNode() || !responseNode.path("unfollow_user").isMissingNode()) {
                refreshProfile();
            } else {
                // A profile is accepted while refreshing, when the reply has a field named by the
                // current id, or when no profile is loaded yet and the reply has exactly one
                // element. {"42": {...}} with profile_user_id 42 matches the second case.
                if (isRefreshing || !responseNode.path(String.valueOf(profile_user_id)).isMissingNode() ||
                        (profileUser == null && responseNode.size() == 1)) {
                    // An array reply uses its first element; an object reply uses the field named
                    // by the current id.
                    final JsonNode userNode = responseNode.isArray() ? responseNode.get(0) : responseNode.path(String.valueOf(profile_user_id));
                    profileUser = new UserInfoDict(userNode);
                    if (profile_user_id == -1) {
                        profile_user_id = profileUser.id;
                    }
                    if (isRefreshing) {
                        isRefreshing = false;
                        canRefresh = true;
                        supportInvalidateOptionsMenu();
                        // Empties the old stream before setupUser builds a new adapter and loads
                        // the first page again.
                        profileListAdapter.clearContents();
                    }
                    setupUser();

                    final DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
                    // Stored under the key that onCreate reads back, so a later visit to this user
                    // can show the profile without a network call.
                    dbManager.putCachedAPIResponse("user_profile_" + profile_user_id, userNode.toString());
                } else {
                    SpaceShip.hail(new CroutonEvent("Something went wrong", CroutonHelper.STYLE_ERROR));
                }
            }
        } else {
            // Something went wrong
            SpaceShip.hail(new CroutonEvent("Something went wrong", CroutonHelper.STYLE_ERROR));
        }
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than the activity, and onCreate passes it to
        // TrackHelper.
        return getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 501 comes from the status and photo buttons. A returned entry is inserted at
        // adapter index 0, the first row below the header.
        if (requestCode == 501 && resultCode == RESULT_OK) {
            if (data.hasExtra("streamItem")) {
                StreamItem postItem = (StreamItem) data.getExtras().getSerializable("streamItem");
                profileListAdapter.insert(postItem, 0);
            }
        }
    }

    /**
     * Writes the page under "profile_<id>" in a background task. hasStreamCache and
     * loadStreamFromCache read back the same key.
     */
    protected void cacheStreamData(final StreamItemList apiResponse){

        SerializableObject serial = new SerializableObject(apiResponse, "profile_" + profile_user_id);
        new SerializeInstanceTask().execute(serial);
    }

    private boolean hasStreamCache(){
        return LocalCache.hasSerializedInstance(StreamItemList.class, "profile_" + profile_user_id);
    }

    private void loadStreamFromCache(){
        // Reads the page back asynchronously; the result arrives as a DeserializationEvent in
        // onCacheLoaded.
        new DeserializeInstanceTask().executeOnCustomExecutor(new SerializableObject(new StreamItemList(), "profile_" + profile_user_id));
    }

    @Subscribe
    public void onCacheLoaded(DeserializationEvent event){
        final ArrayList<SerializableObject> list = event.getObjectList();
        if(list.size() == 0){
            profileListView.setOnScrollListener(null);
            isRefreshing = true;
            supportInvalidateOptionsMenu();
            FitApp.getApi().getStreamForUser(profile_user_id, null, onStreamLoadedCallback);
        }
        else{
            SerializableObject serial = list.get(0);

            // Only an event whose first object carries this profile's key is acted on; any other
            // event is ignored.
            if(serial.getKey().equals("profile_" + profile_user_id)){
                StreamItemList apiResponse = (StreamItemList) serial.getObject();
                // The null Response keeps this page from being cached again. onSuccess also stores
                // the cached next key, clears isRefreshing and re-attaches the scroll listener,
                // and the lines that follow undo all three so that the fresh request starts from
                // the first page.
                onStreamLoadedCallback.onSuccess(apiResponse, null);
                mNextPageKey = null;

                mIsPostCacheLoad = true;
                profileListView.setOnScrollListener(null);
                isRefreshing = true;
                supportInvalidateOptionsMenu();
                FitApp.getApi().getStreamForUser(profile_user_id, null, onStreamLoadedCallback);
            }
        }
    }
}
