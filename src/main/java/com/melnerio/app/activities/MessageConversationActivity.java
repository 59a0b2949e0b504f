/*
 * Shows one private-message conversation, sends text or picked images to that user, and reports
 * RESULT_OK to the caller once any send has succeeded. Messages arrive in pages of 15 through the
 * shared API instance: OnConversationLoaded hands a JSON array to ParseConversationAsyncTask,
 * which builds items off the main thread and then fills, replaces or prepends to the list adapter.
 * Sends go through OnSendMessageResponse and ParseSentMessageAsyncTask, which appends the new
 * message. The fields loadMessagesAsyncTask, isParsing, hasLoadedAll and isPaused are shared by
 * these paths to gate scroll-triggered paging and the action bar spinner. While the screen is in
 * the foreground, a self-reposting runnable keeps cancelling one notification.
 */
package com.melnerio.app.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnerio.app.Constants;
import com.melnerio.app.R;
import com.melnerio.app.adapters.DrawerListAdapter;
import com.melnerio.app.adapters.PrivateMessageConversationAdapter;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.PrivateMessageConversationItem;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.filepicker.FilePicker;
import io.filepicker.FilePickerAPI;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The activity is its own scroll listener, but the listener is attached only after a full page of
 * 15 has been parsed, so paging starts after the first page is shown.
 */
public class MessageConversationActivity extends FTFlurryListActivity implements AbsListView.OnScrollListener
{
    /**
     * Turns true when a page shorter than 15 arrives, which stops onScroll from requesting more; a
     * full refreshed page sets it back to false.
     */
    private boolean hasLoadedAll = false;
    private ProgressDialog progressDialog;
    /**
     * isPaused starts true and turns false in onResume, so onScroll cannot page before then.
     * isParsing spans from the parse task's onPreExecute to its onPostExecute. messagesSent
     * decides whether leaving sets RESULT_OK.
     */
    private boolean isPaused = true, isParsing = false, messagesSent = false;
    private long conversationPartnerId;
    private EditText messageEditText;

    /**
     * The latest load request. Its RUNNING status, together with isParsing, hides the refresh
     * item, blocks onScroll paging, and makes refreshConversation cancel it first.
     */
    private AsyncTask<?, ?, ?> loadMessagesAsyncTask;

    private Handler clearNotificationHandler;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before the content view is set, or the indeterminate
        // spinner toggled in onPrepareOptionsMenu could not be shown.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_messages_conversation);

        getResources().getDimensionPixelSize(R.dimen.stream_list_item_user_profile_image_size);

        String conversationUsername = getIntent().getStringExtra("userName");

        // A missing name is only logged; the screen still opens with a null title.
        if (conversationUsername == null)
        {
            Logger.log(Log.ERROR, Constants.TAG, "MessageConversationActivity - " +
                    "No username passed to intent!");
        }

        // Setup ActionBar navigation
        getSupportActionBar().setTitle(conversationUsername);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.profile_stream_item_nophoto);

        setupDrawerLayout(R.id.ui_messages_conversation_drawer_layout, false);
        setupMainDrawer(R.id.ui_main_drawer, DrawerListAdapter.DrawerItemEnum.PM);

        // Falls back to -1 when the extra is absent, and that value is then used in every load and
        // send call.
        conversationPartnerId = getIntent().getLongExtra("userId", -1);

        String conversationPartnerPic = getIntent().getStringExtra("userPic");

        // The placeholder icon set above stays until actionbarTarget receives the bitmap.
        loadPartnerProfilePhoto(ApiHelper.getMediaUrl() + conversationPartnerPic);

        // First page covers offsets 0 to 15. It uses the non-refresh callback, so the parse task
        // builds a new adapter because none exists yet.
        loadMessagesAsyncTask = API.getSharedInstance(getApplicationContext())
                .getMessagesWithUser(new OnConversationLoaded(), conversationPartnerId, 0, 15);

        // Re-runs onPrepareOptionsMenu, which turns the spinner on while the request is running.
        supportInvalidateOptionsMenu();

        ImageButton addPhotoButton = (ImageButton) findViewById(R.id.ui_messages_footer_attachment_button);
        addPhotoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPhoto();
            }
        });

        ImageButton postCommentButton = (ImageButton) findViewById(R.id.ui_messages_footer_comment_button);
        postCommentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                postMessage();
            }
        });

        messageEditText = (EditText) findViewById(R.id.ui_messages_footer_comment_edittext);

        // One dialog is shared by every send: postMessage and postImage show it, and
        // OnSendMessageResponse dismisses it on every outcome.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("One Moment");
        progressDialog.setMessage("Sending...");
        progressDialog.setIndeterminate(true);

        clearNotificationHandler = new Handler();
        // Cancels the notification now and schedules the 250 ms repeat; onPause removes the
        // callbacks and onResume calls run again.
        ClearNotificationRunnable.run();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // With the drawer open, only the page items are hidden and the spinner state is left as it
        // was.
        if (isDrawerOpen())
        {
            // Hide stuff that applies to this page only
            menu.findItem(R.id.actionbar_menu_pm_refresh).setVisible(false);
            menu.findItem(R.id.actionbar_menu_pm_attachment).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.actionbar_menu_pm_attachment).setVisible(true);

            // A load counts as busy both while the request runs and while its response is parsed;
            // in both cases refresh is hidden so a second load cannot be started from the menu.
            if (isParsing || (loadMessagesAsyncTask != null &&
                        loadMessagesAsyncTask.getStatus() == AsyncTask.Status.RUNNING))
            {
                menu.findItem(R.id.actionbar_menu_pm_refresh).setVisible(false);
                setSupportProgressBarIndeterminateVisibility(true);
            }
            else
            {
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get the ActionBar menu
        getSupportMenuInflater().inflate(R.menu.pm_conversation_actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Determine which ActionBar menu item was clicked
        boolean result = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // RESULT_OK is set only when at least one send succeeded; otherwise no result is
                // set.
                if (messagesSent)
                    setResult(RESULT_OK);

                finish();
                // No enter animation for the screen underneath, while this one slides out to the
                // right.
                overridePendingTransition(0, R.anim.slide_right_out);
                result = true;
                break;
            case R.id.actionbar_menu_pm_refresh:
                refreshConversation();
                result = true;
                break;
            case R.id.actionbar_menu_pm_attachment:
                addPhoto();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed()
    {
        // Same exit path as the Up button, including the result.
        if (messagesSent)
            setResult(RESULT_OK);

        finish();
        overridePendingTransition(0, R.anim.slide_right_out);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Blocks onScroll paging while the screen is not in the foreground.
        isPaused = true;

        // removeCallbacks drops every pending post of the runnable, which ends the clearing loop.
        if (clearNotificationHandler != null)
            clearNotificationHandler.removeCallbacks(ClearNotificationRunnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isPaused = false;

        if (clearNotificationHandler != null)
            ClearNotificationRunnable.run();
    }

    // Keeps clearing the PM notification while this screen is visible
    private Runnable ClearNotificationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Cancels the notification with this fixed id, then reposts itself after 250 ms. Any
            // such notification that appears while the screen is visible is therefore removed
            // within about a quarter second. The loop ends only through onPause.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(109801);
            clearNotificationHandler.postDelayed(this, 250);
        }
    };

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a target held
     * only locally could be collected before the bitmap arrives.
     */
    private Target actionbarTarget = new Target()
    {
        // On failure, or while loading, the placeholder icon set in onCreate stays.
        @Override
        public void onBitmapFailed(Drawable drawable)
        {
        }

        @Override
        public void onPrepareLoad(Drawable drawable)
        {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
        {
            getSupportActionBar().setIcon(new BitmapDrawable(bitmap));
        }
    };

    private void loadPartnerProfilePhoto(String photoUrl)
    {
        Picasso.with(this).load(photoUrl).into(actionbarTarget);
    }

    private void addPhoto()
    {
        if (!FilePickerAPI.FPAPIKEY.equals("YOUR_FILEPICKER_API_KEY"))
        {
            FilePickerAPI.setKey("YOUR_FILEPICKER_API_KEY");
        }

        // Offers these four sources in the picker. 601 is the request code that onActivityResult
        // checks before sending the picked file's URL.
        Intent intent = new Intent(this, FilePicker.class);
        String[] services = {"Camera", "Gallery", "Facebook", "Instagram"};
        intent.putExtra("services", services);
        startActivityForResult(intent, 601);
    }

    private void postMessage()
    {
        // Post the comment
        String msgContent = messageEditText.getText().toString().trim();
        // Whitespace-only input trims to empty and nothing is sent. The box is cleared only after
        // the server confirms success.
        if (msgContent.length() > 0)
            postMessage(msgContent);
    }

    /**
     * Text is sent with a null media URL; postImage does the reverse.
     */
    private void postMessage(String content)
    {
        // Post the message
        API.getSharedInstance(this).sendMessageToUser(new OnSendMessageResponse(),
                conversationPartnerId, content, null);

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Takes the window token from the currently focused view.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // Show progress indicator
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        // Dismissing first and then showing restarts the dialog if an earlier send is still
        // pending. Both callbacks dismiss the same dialog, so the first response to arrive hides
        // it.
        progressDialog.show();
    }

    private void postImage(String mediaUrl)
    {
        // Post the message
        API.getSharedInstance(this).sendMessageToUser(new OnSendMessageResponse(),
                conversationPartnerId, null, mediaUrl);

        // Show progress indicator
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        progressDialog.show();
    }

    /**
     * Reloads the newest 15 messages with the refresh flag, so the parse task replaces the adapter
     * contents instead of prepending. A load still running is cancelled first.
     */
    private void refreshConversation()
    {
        if (loadMessagesAsyncTask != null && loadMessagesAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
            loadMessagesAsyncTask.cancel(true);

        loadMessagesAsyncTask = API.getSharedInstance(this.getApplicationContext())
                .getMessagesWithUser(new OnConversationLoaded(true), conversationPartnerId, 0, 15);

        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful pick with request code 601 is handled. The file's URL comes in the
        // "fpurl" extra and is sent as a message with no text.
        if (requestCode == 601 && resultCode == RESULT_OK)
        {
            Bundle extras = data.getExtras();
            String imgUrl = extras.getString("fpurl");

            postImage(imgUrl);
        }
    }

    /*
     * AbsListView.OnScrollListener implementation
     */

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
        // Load older messages when scrolled near the top
        if (firstVisibleItem < 3)
        {
            // All four gates must pass: more may exist, the screen is resumed, nothing is being
            // parsed, and no request is running. During parsing the listener is also detached.
            if (!hasLoadedAll && !isPaused && !isParsing && (loadMessagesAsyncTask == null ||
                    (loadMessagesAsyncTask != null && loadMessagesAsyncTask.getStatus() !=
                        AsyncTask.Status.RUNNING)))
            {
                loadMessagesAsyncTask = API.getSharedInstance(getApplicationContext())
                        .getMessagesWithUser(new OnConversationLoaded(), conversationPartnerId,
                        totalItemCount, totalItemCount + 15);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /*
     * API Callbacks
     */

    private class OnConversationLoaded implements OnAPICallCompleted
    {
        /**
         * True only when created by refreshConversation, and passed on to the parse task.
         */
        private boolean fromRefresh = false;

        public OnConversationLoaded()
        {
            this(false);
        }

        public OnConversationLoaded(boolean fromRefresh)
        {
            this.fromRefresh = fromRefresh;
        }

        @Override
        public void onAPICallCompleted(int httpStatus, Object responseObj)
        {
            // Only a 200 whose body is exactly an ArrayNode is parsed. Any other status or node
            // type, including an error object, goes to the else branch.
            if (httpStatus == 200 && responseObj != null && responseObj.getClass() ==
                    ArrayNode.class)
            {
                new ParseConversationAsyncTask(fromRefresh).execute((JsonNode) responseObj);
            }
            else
            {
                Logger.log(Log.ERROR, Constants.TAG, "OnConversationLoaded - " +
                        "Unexpected result from server");
                // Re-runs onPrepareOptionsMenu so the spinner and refresh item reflect that no
                // parse is starting.
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public Context getContext()
        {
            return MessageConversationActivity.this.getApplicationContext();
        }
    }

    private class OnSendMessageResponse implements OnAPICallCompleted
    {
        @Override
        public void onAPICallCompleted(int httpStatus, Object responseObj)
        {
            if (httpStatus == 200 && responseObj != null && responseObj.getClass() ==
                    ObjectNode.class)
            {
                // A 200 JSON object still counts as failure unless "success" is true. path gives a
                // missing node when the field is absent, and asBoolean(false) then yields false.
                if ((((JsonNode) responseObj).path("success")).asBoolean(false))
                {
                    // The message is parsed off the main thread. The dialog closes and the box
                    // clears right away, before the new row appears.
                    new ParseSentMessageAsyncTask().execute((JsonNode) responseObj);

                    progressDialog.dismiss();

                    messageEditText.setText("");
                    messagesSent = true;
                }
                else
                {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), "Something went wrong :(",
                            Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Logger.log(Log.ERROR, Constants.TAG, "OnSendMessageResponse - " +
                        "Unexpected result from server");
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Something went wrong :(",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public Context getContext()
        {
            return MessageConversationActivity.this.getApplicationContext();
        }
    }

    /*
     * Async Tasks
     */

    private class ParseConversationAsyncTask extends
            AsyncTask<JsonNode, Void, PrivateMessageConversationItem[]>
    {
        /**
         * Decides whether onPostExecute replaces the list or prepends older messages.
         */
        private boolean fromRefresh = false;

        public ParseConversationAsyncTask(boolean fromRefresh)
        {
            this.fromRefresh = fromRefresh;
        }

        @Override
        protected void onPreExecute()
        {
            // Make sure we don't get overwhelmed with requests
            // while we're parsing this response
            getListView().setOnScrollListener(null);
            // Detaching the listener stops onScroll from starting requests while the list changes.
            // onPostExecute reattaches it only when exactly 15 items came back, and otherwise
            // leaves it detached.
            isParsing = true;
        }

        @Override
        protected PrivateMessageConversationItem[] doInBackground(JsonNode... params)
        {
            JsonNode rootNode = params[0];
            // One item per element of the JSON array, in the server's order. An empty array gives
            // an empty result, which later sets hasLoadedAll.
            PrivateMessageConversationItem[] results = new PrivateMessageConversationItem[rootNode.size()];

            for (int ind = 0; ind < rootNode.size(); ind++)
                results[ind] = new PrivateMessageConversationItem(rootNode.get(ind));

            return results;
        }

        @Override
        protected void onPostExecute(PrivateMessageConversationItem[] result)
        {
            // The list is changed, and isParsing is cleared, only for a result from a task that
            // was not cancelled.
            if (result != null && !isCancelled())
            {
                // Adjust list adapter and scroll position as necessary
                if (result != null)
                {
                    if (getListAdapter() != null)
                    {
                        if (fromRefresh)
                        {
                            // If refreshing, clear the list and start over
                            ArrayList<PrivateMessageConversationItem> copyList = new ArrayList<PrivateMessageConversationItem>(
                                    Arrays.asList(result));

                            PrivateMessageConversationAdapter adapter =
                                    (PrivateMessageConversationAdapter) getListAdapter();
                            // Clearing before re-adding leaves only the refreshed page, so older
                            // pages that were loaded by scrolling are dropped from the list.
                            adapter.clear();

                            // Feed the contents to the adapter
                            for (int ind = 0; ind < copyList.size(); ind++)
                            {
                                // Add to the adapter
                                adapter.add(copyList.get(ind));
                            }

                            // Scroll to the bottom
                            getListView().setSelection(getListView().getCount() - 1);

                            // Exactly 15 means older messages may remain, so paging is re-enabled.
                            // Example: a refresh returns 9, so hasLoadedAll becomes true and the
                            // listener stays off.
                            if (result.length == 15)
                            {
                                hasLoadedAll = false;
                                getListView().setOnScrollListener(MessageConversationActivity.this);
                            }
                            else
                            {
                                hasLoadedAll = true;
                            }
                        }
                        else
                        {
                            PrivateMessageConversationAdapter adapter =
                                    (PrivateMessageConversationAdapter) getListAdapter();

                            // Holds the list position of the top visible row before insertion, not
                            // a count.
                            int savedItemCount = getListView().getFirstVisiblePosition();

                            // Prepend the older messages to the adapter
                            for (int ind = result.length - 1; ind > -1; ind--)
                            {
                                // Inserting from the last item to the first at index 0 keeps the
                                // page's own order. Page [a, b, c] inserts c, then b, then a, so
                                // a, b, c end up ahead of the existing rows.
                                adapter.insert(result[ind], 0);
                            }

                            adapter.notifyDataSetChanged();

                            // Reposition the list
                            getListView().setSelectionFromTop(savedItemCount + result.length, 0);

                            // A short page marks the end, and the listener stays detached; a full
                            // page reattaches it for the next load.
                            if (result.length < 15)
                            {
                                hasLoadedAll = true;
                            }
                            else
                            {
                                getListView().setOnScrollListener(MessageConversationActivity.this);
                            }
                        }
                    }
                    else
                    {
                        // First load: no adapter exists yet, so one is built around a mutable
                        // copy, since Arrays.asList alone is fixed-size.
                        ArrayList<PrivateMessageConversationItem> copyList = new ArrayList<PrivateMessageConversationItem>(
                                Arrays.asList(result));
                        
                        // Feed the contents to the custom adapter
                        PrivateMessageConversationAdapter messagesAdapter =
                                new PrivateMessageConversationAdapter(MessageConversationActivity.this,
                                R.id.ui_inbox_list_item_snippet, copyList,
                                API.getSharedInstance(getApplicationContext()).getUserId());
                        setListAdapter(messagesAdapter);

                        // Scroll to the bottom
                        getListView().setSelection(getListView().getCount() - 1);

                        // Same full-page rule as the refresh path.
                        if (result.length == 15)
                        {
                            hasLoadedAll = false;
                            getListView().setOnScrollListener(MessageConversationActivity.this);
                        }
                        else
                            hasLoadedAll = true;
                    }
                }

                isParsing = false;
                // isParsing is now false, so this update can turn the spinner off.
                supportInvalidateOptionsMenu();
            }
        }
    }

    private class ParseSentMessageAsyncTask extends
            AsyncTask<JsonNode, Void, PrivateMessageConversationItem>
    {
        @Override
        protected PrivateMessageConversationItem doInBackground(JsonNode... params)
        {
            JsonNode rootNode = params[0];
            // Reads the "message" object from the send response. If it is absent, path returns a
            // missing node and the item is built from that.
            return new PrivateMessageConversationItem(rootNode.path("message"));
        }

        @Override
        protected void onPostExecute(PrivateMessageConversationItem result)
        {
            if (result != null && !isCancelled())
            {
                if (result != null)
                {
                    // Add message to adapter
                    PrivateMessageConversationAdapter adapter =
                            (PrivateMessageConversationAdapter) getListAdapter();
                    // With no list yet, the conversation is loaded again and includes this message.
                    if (adapter == null)
                    {
                        refreshConversation();
                        return;
                    }
                    // Appended as the last row, where the list is scrolled after every load.
                    adapter.add(result);

                    // Scroll to the bottom
                    getListView().setSelection(getListView().getCount() - 1);
                }
            }
        }
    }
}
