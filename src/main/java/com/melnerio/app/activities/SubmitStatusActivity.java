/*
 * Lets the signed-in user write a status, with an optional picked photo and at-mentions, and send
 * it to their own id, to another user or to a group named in the intent extras. The options menu
 * mirrors two pieces of state. The Post item is dimmed while a post is in flight, and the photo
 * item is dimmed once an image is attached. Typing after an '@' slides up a tag bar and starts a
 * username search, delayed by 100 ms. The reply is parsed off the main thread and each name is
 * drawn as a clickable chip bitmap; tapping a chip rewrites the mention in the text. On a
 * successful post the created stream item goes back to the caller as the activity result.
 */
package com.melnerio.app.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.StreamItem;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.GenericHelper;
import com.melnerio.app.utils.SpaceShip;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.squareup.picasso.Picasso;

import io.filepicker.FilePicker;
import io.filepicker.FilePickerAPI;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubmitStatusActivity extends SherlockActivity {
	
	/**
	 * -1 means no target user; it is set from the to_user_id extra and checked in postStatus to
	 * choose the recipient id.
	 */
	private long to_user_id = -1;
	private String to_user_username = "";
	/**
	 * -1 means no group; any other value sends the post through the group call, which takes
	 * precedence over a target user.
	 */
	private long to_group_id = -1;
	private String to_group_name = "";
	private EditText statusEditText;
	private ImageView embeddedImageView;
	/**
	 * Set from the picker result; once it is non-null, onCreateOptionsMenu disables the add-photo
	 * item.
	 */
	private Uri imageUri;
	/**
	 * Hosted URL of the picked image; postStatus appends it to the text and turns the empty string
	 * into null before sending.
	 */
	private String imageUrl = "";
	/**
	 * Read by onCreateOptionsMenu; it is false between sending a post and its callback, so the
	 * Post item can't be tapped again meanwhile.
	 */
	private boolean actionbarPostButtonEnabled;
	private ProgressDialog progressDialog;
	
	// Tagging Fields
	private View tagContainer;
	private TextView tagTextView;
	private int animationDuration;
	/**
	 * True while the tag bar is shown; the text watcher uses it to decide whether an edit starts,
	 * continues or ends a mention.
	 */
	private boolean isTagging;
	private Handler mTagSearchHandler;  // Handler used to delay at-Mentions searches
	private Drawable tagButtonBackground;
	/**
	 * Pending username search; doTagSearch cancels it when a newer query arrives before it
	 * finishes.
	 */
	private AsyncTask<?, ?, ?> mTagSearchAsyncTask;
	/**
	 * Background parse of the last search reply; it is cancelled whenever a newer reply or search
	 * supersedes it.
	 */
	private AsyncTask<?, ?, ?> mTagProcessAsyncTask;
	
	// At-Mention delayed search fields
	private String mTagQueryToSearch;  // Query used for the delayed handler.
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ui_submit_status);
		
		//Sets home button on actionbar as clickable with an up caret, and updates the title
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
		getSupportActionBar().setTitle("New Status");
		
		ImageView userPhotoImageView = (ImageView)findViewById(R.id.ui_submit_status_user_photo);
		// The photo is loaded only when a user is logged in; the media base URL is prefixed to the
		// stored picture path.
		if(API.getSharedInstance(getApplicationContext()).getLoggedInUser() != null) {
			Picasso.with(this)
				   .load(ApiHelper.getMediaUrl() + API.getSharedInstance(getApplicationContext()).getLoggedInUser().pic)
				   .into(userPhotoImageView);
		}
		
		statusEditText = (EditText)findViewById(R.id.ui_submit_status_textarea);
		embeddedImageView = (ImageView)findViewById(R.id.ui_submit_status_embedded_imageview);
		
		tagContainer = this.findViewById(R.id.ui_submit_tag_container);
		tagTextView = (TextView) findViewById(R.id.ui_submit_tag_textview);
		// Shared duration for the tag bar slide and the chip fade animations.
		animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		// Needed so the ClickableSpans on the chips receive taps.
		tagTextView.setMovementMethod(new LinkMovementMethod());
		mTagSearchHandler = new Handler();
		
		// Posted so it runs after layout, when getHeight() returns the real height that the
		// container is pushed down by.
		tagContainer.post(new Runnable() {
            @Override
            public void run() {
                // Move the tag container below the screen so that it slides into view from there later.
                ViewPropertyAnimator.animate(tagContainer).translationY(tagContainer.getHeight()).alpha(0).setDuration(0).setListener(
                		new Animator.AnimatorListener() {
							@Override
							public void onAnimationCancel(Animator arg0) { }
							@Override
							public void onAnimationEnd(Animator arg0) {
								// Applied when the zero-length hide animation ends, after the
								// container has been moved off screen.
								tagContainer.setBackgroundResource(R.drawable.background_gray_stroke_border);
				    			tagTextView.setHint(R.string.submit_status_tag_textview_hint);
							}
							@Override
							public void onAnimationRepeat(Animator arg0) { }
							@Override
							public void onAnimationStart(Animator arg0) { }
                		});
            }
		});
		
		// Enable the Post button.
		actionbarPostButtonEnabled = true;
		
		setFonts(); 
		
		// Callers that open with from_photo go straight to the picker; if that picker is
		// cancelled, onActivityResult closes this screen too.
		if(getIntent().hasExtra("from_photo")) {
			addPhoto();
		}
		
		if (getIntent().hasExtra("to_user_id")) {
			to_user_id = getIntent().getLongExtra("to_user_id", to_user_id);
			to_user_username = getIntent().getStringExtra("to_user_username");
			getSupportActionBar().setTitle("New Post");
			statusEditText.setHint("Something To Say To " + to_user_username + "?");
		}
		// When both extras are present, the group hint replaces the user hint, and postStatus also
		// sends to the group.
		if (getIntent().hasExtra("to_group_id")) {
			to_group_id = getIntent().getLongExtra("to_group_id", to_group_id);
			to_group_name = getIntent().getStringExtra("to_group_name");
			getSupportActionBar().setTitle("New Post");
			statusEditText.setHint("Something To Say To " + to_group_name + "?");
		}
		statusEditText.addTextChangedListener(mStatusTextWatcher);
		
		// One chip background is reused for every tag bitmap; drawTagSearchResults resets its
		// bounds for each name.
		tagButtonBackground = getResources().getDrawable(R.drawable.chip_background);
	}
	
	private void setFonts() {
		FontHelper fontUtil = FontHelper.getInstance(this);
		statusEditText.setTypeface(fontUtil.getFont());
		return;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Runs again after each supportInvalidateOptionsMenu call, so the checks below refresh
		// both items from the current state.
		getSupportMenuInflater().inflate(R.menu.status_post_actionbar_menu, menu);
		MenuItem postButton = menu.findItem(R.id.actionbar_menu_post);
		MenuItem photoButton = menu.findItem(R.id.actionbar_menu_add_image);
		
		if(actionbarPostButtonEnabled) {
			postButton.setEnabled(true);
			// mutate() keeps the alpha change from spreading to other users of the same icon
			// drawable; 255 is opaque and 70 of 255 shows it dimmed.
			postButton.getIcon().mutate().setAlpha(255);
		} else {
			postButton.setEnabled(false);
			postButton.getIcon().mutate().setAlpha(70);
		}
		
		if(imageUri == null) {
			photoButton.setEnabled(true);
			photoButton.getIcon().mutate().setAlpha(255);
		} else {
			photoButton.setEnabled(false);
			photoButton.getIcon().mutate().setAlpha(70);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Home and back both cancel with the same slide-out transition.
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, R.anim.slide_right_out);
				return true;
			case R.id.actionbar_menu_add_image:
				addPhoto();
				return true;
			case R.id.actionbar_menu_post:
				postStatus();
				return true;
			case R.id.actionbar_menu_add_mention:
				addAtMention();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, R.anim.slide_right_out);
	}
	
	//---------- NETWORK REQUESTS ----------
	
	private void addPhoto() {
		if(!FilePickerAPI.FPAPIKEY.equals("YOUR_FILEPICKER_API_KEY")) {
			FilePickerAPI.setKey("YOUR_FILEPICKER_API_KEY");
		}
		Intent intent = new Intent(this, FilePicker.class);
		// Despite the variable name, these are picker source services, passed as the services
		// extra.
		String[] mimetypes = {"Camera", "Gallery", "Facebook", "Instagram"};
		intent.putExtra("services", mimetypes);
		// onActivityResult matches this request code 601.
		startActivityForResult(intent, 601);
	}
	
	/**
	 * Both outcomes re-enable Post and drop the progress dialog; exceptions from dismiss are
	 * ignored.
	 */
	private Callback<StreamItem> onPostStatusCallback = new Callback<StreamItem>() {
		@Override
		public void failure(RetrofitError arg0) {
			actionbarPostButtonEnabled = true;
			supportInvalidateOptionsMenu();
			if(progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch(Exception e) {}
			}
			// On failure the activity stays open and the typed text is kept.
			SpaceShip.hail(new CroutonEvent("Unable to post status.", CroutonHelper.STYLE_ERROR));
		}

		@Override
		public void success(StreamItem si, Response response) {
			actionbarPostButtonEnabled = true;
			supportInvalidateOptionsMenu();
			if(progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch(Exception e) {}
			}
			Intent i = new Intent();
			// The new stream item goes back to the caller through the result intent.
			i.putExtra("streamItem", si);
			setResult(RESULT_OK, i);
			finish();
			overridePendingTransition(0, R.anim.slide_right_out);
		}
	};
	
	private void postStatus() {
		String status = statusEditText.getText().toString();
		// Nothing is sent when there is neither text nor an image URL.
		if(status.length() == 0 && (imageUrl == null || imageUrl.length() == 0)) {
			return;
		}
		
		if(imageUrl != null && imageUrl.length() > 0) {
			// The image link travels inside the status text as well as in its own field; e.g. "hi"
			// with URL u becomes "hi u", and empty text becomes " u".
			status += " " + imageUrl;
		}
		
		// From here on, null rather than empty means no image, and media_type follows it.
		if("".equals(imageUrl)) {
			imageUrl = null;
		}
		
		String media_type = null;
		if(imageUrl != null) {
			media_type = "image";
		} else {
			media_type = null;
		}
		
		long fitu_user_id;
		// Without a target user, the post goes to the logged-in user's own id.
		if(to_user_id == -1) {
			fitu_user_id = ApiHelper.getUserId();
		} else {
			fitu_user_id = to_user_id;
		}
		
		// Group posts ignore to_user_id and send the logged-in user as the author.
		if (to_group_id != -1) {
			FitApp.getApi().postStatusToGroup(to_group_id, ApiHelper.getUserId(), status, imageUrl, media_type, onPostStatusCallback);
		} else {
			FitApp.getApi().postStatus(fitu_user_id, status, imageUrl, media_type, onPostStatusCallback);
		}
		// Post stays disabled until one of the callbacks re-enables it.
		actionbarPostButtonEnabled = false;
		supportInvalidateOptionsMenu();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Any older dialog is dismissed before the reference is replaced, so it isn't left on
		// screen.
		if(progressDialog != null)
			progressDialog.dismiss();
		
		progressDialog = new ProgressDialog(getSupportActionBar().getThemedContext());
		progressDialog.setTitle("One Moment");
		progressDialog.setMessage("Posting...");
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		
		return;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 601) {
			if(resultCode == RESULT_OK) {
				imageUri = data.getData();
				// fpurl holds the uploaded file's URL, which postStatus sends; the Uri is used
				// only for the local preview.
				imageUrl = data.getExtras().getString("fpurl");
				// Decoded downsampled to about 640x480; if decoding returns null, the view loads
				// the Uri itself.
				Bitmap img = GenericHelper.decodeSampledBitmapFromUri(this.getApplicationContext(), imageUri, 640, 480);
				
				if(img != null) {
					embeddedImageView.setImageBitmap(img);
				} else {
					embeddedImageView.setImageURI(imageUri);
				}
				embeddedImageView.setVisibility(View.VISIBLE);				
				// Rebuilds the menu so the photo item turns disabled now that imageUri is set.
				supportInvalidateOptionsMenu();
			} else {
				// A cancelled picker closes this screen only when the screen was opened straight
				// into the picker.
				if(getIntent().hasExtra("from_photo")) {
					setResult(RESULT_CANCELED);
					finish();
					overridePendingTransition(0, R.anim.slide_right_out);
				}
			}
				
		}
	}
	
	//---------- Tagging METHODS ----------
	
	private void startTagging() {
		isTagging = true;
		// Slides the tag bar up to its laid-out position and fades it in.
		ViewPropertyAnimator.animate(tagContainer).translationY(0).alpha(1).setDuration(animationDuration);
	}
	
	private void stopTagging() {
		isTagging = false;
		// The chips are cleared, so the bar is empty the next time it slides in.
		tagTextView.setText("");
		ViewPropertyAnimator.animate(tagContainer).translationY(tagContainer.getHeight()).alpha(0).setDuration(animationDuration);
	}
	
	/**
	 * Drives the tag bar from edits. Tagging starts when an '@' is typed or text is typed right
	 * after one. It ends on a typed space, on clearing the text, or when a deletion leaves the
	 * last word without an '@'.
	 */
	private TextWatcher mStatusTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() == 0) {
				// Entire or last character deleted
				if (isTagging) {stopTagging();}
			} else {
				// Get new characters
				CharSequence changedSeq = s.subSequence(start, start+count);
				
				if (changedSeq.length() == 0) {
					// Characters deleted.
					if (isTagging) {
						// Tagging continues only while the last space-separated word still
						// contains '@'; e.g. backspacing "hi @jo" to "hi @j" keeps it, and
						// backspacing to "hi " stops it.
						String[] sSplit = s.toString().split(" ");
						if (sSplit.length == 0 || !sSplit[sSplit.length-1].contains("@")) {
							stopTagging();
						}
					}
				} else if (!isTagging) {
					// Display tags as user types
					if (changedSeq.charAt(0) == '@') {
						// Character entered was '@'
						startTagging();
					}
					
					// Text before the change; if it ends in '@', the new characters begin the
					// mention name.
					CharSequence prefix = s.subSequence(0, start);
					if (prefix.length() > 0 && prefix.charAt(prefix.length()-1) == '@') {
						// User input is after an '@' character.
						startTagging();
						
						if (changedSeq.length() != 0) {
							// Characters are part of the tagged name - search for them when no longer actively typing
							// Find start of name (between the last '@' and the next space).
							String str = s.toString();
							// The name comes from the last '@' in the whole text, not the one at
							// the cursor; e.g. "a @x b @ya" gives "ya".
							String name = str.substring(str.lastIndexOf("@")+1).split(" ")[0];
							
							intiateTagSearch(name);
						}
					}
				} else if (isTagging) {
					// Currently tagging but no longer tagging in this position
					if (changedSeq.charAt(0) == ' ') {
						// A typed space ends the mention.
						stopTagging();
					} else if (s.length() == 0 || (changedSeq.length() == 0 && s.charAt(s.length()-1) != '@')) {
						stopTagging();
					} else if (changedSeq.length() != 0) {
						// Characters are part of the tagged name - search for them when no longer actively typing
						// Find start of name (between the last '@' and the next space).
						String str = s.toString();
						String name = str.substring(str.lastIndexOf("@")+1).split(" ")[0];
						
						intiateTagSearch(name);
					}
				}
			}
		}
	};
	
	/**
	 * Initiates or reinitiates a search for at-mentions usernames to display in the tag box above the soft keyboard.
	 * @param query The query.
	 */
	private void intiateTagSearch(String query) {
		// Removing the pending runnable first means only the last query typed within 100 ms is
		// searched.
		mTagSearchHandler.removeCallbacks(doTagSearchRunnable);
		mTagQueryToSearch = query;
		mTagSearchHandler.postDelayed(doTagSearchRunnable, 100);
	}
	
	/**
	 * Runnable that searches for tag usernames matching the current query and displays them in the tag-box above the soft keyboard.
	 * Do not call directly; necessary preparations are made by intiateTagSearch(String).
	 */
	private Runnable doTagSearchRunnable = new Runnable() {
		@Override
		public void run() {
			doTagSearch();
		}
	};
	
	/**
	 * Searches for tag usernames matching the current query and displays them in the tag-box above the soft keyboard.
	 * Do not call directly; necessary preparations are made by intiateTagSearch(String).
	 */
	private void doTagSearch() {
		// If a search is already running, cancel it.
		if (mTagSearchAsyncTask != null && mTagSearchAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTagSearchAsyncTask.cancel(true);
		}
		
		// If a search is already being parsed, cancel it.
		if (mTagProcessAsyncTask != null && mTagProcessAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled AsyncTask skips onPostExecute, so an outdated parse never redraws the
			// bar.
			mTagProcessAsyncTask.cancel(true);
		}
		
		// The returned task is kept so the next search can cancel it.
		mTagSearchAsyncTask = API.getSharedInstance(this).doAtMentionSearch(new OnTagSearchResponse(), mTagQueryToSearch);
	}
	
	private class OnTagSearchResponse implements OnAPICallCompleted {
		@Override
		public Context getContext() {
			return SubmitStatusActivity.this;
		}
		@Override
		public void onAPICallCompleted(int s, Object response) {
			// Non-200 replies or null bodies leave the current chips unchanged.
			if (s == 200 && response != null) {
				if (mTagProcessAsyncTask != null && mTagProcessAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
					mTagProcessAsyncTask.cancel(true);
				}
				// Parsing runs on a background thread; the reply is read as a JSON array of
				// usernames.
				mTagProcessAsyncTask = new ParseTagSearchResponse().execute((JsonNode)response);
			}
		}
	}
	
	private class ParseTagSearchResponse extends AsyncTask<JsonNode, Void, String[]> {
		@Override
		protected String[] doInBackground(JsonNode... params) {
			JsonNode resNode = params[0];
			
			// Each element's text value becomes one entry; a non-array node has size 0 and yields
			// an empty array.
			String[] res = new String[resNode.size()];
			for (int i = 0; i < resNode.size(); i++) {
				res[i] = resNode.get(i).asText();
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			// An empty list clears the bar instead of drawing chips.
			if (result.length > 0) {
				drawTagSearchResults(result);
			} else {
				tagTextView.setText("");
			}
		}
	}
	
	private void drawTagSearchResults(String[] results) {
		// Do image span-ing
		ValueAnimator fadeOutAnim = ObjectAnimator.ofFloat(tagTextView, "alpha", 1f, 0f);
		fadeOutAnim.setDuration(animationDuration);
		fadeOutAnim.start();
		
		// Chip size derives from the footer button height; e.g. 48 px gives padding 16 and a
		// minimum width of 72.
		int height = getResources().getDimensionPixelSize(R.dimen.ui_submit_status_footer_button_height);
		int defaultButtonPadding = (int)(height / 3.0);
		int minWidth = (int) (height * 1.5);
		
		// Paint matching the app font and stream text size, used both to measure and to draw each
		// name.
		TextPaint p = new TextPaint();
		p.setTypeface(FontHelper.getInstance(this).getFont());
        p.setFlags(p.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTextSize(getResources().getDimensionPixelSize(R.dimen.stream_list_item_status_textsize));
        p.setColor(getResources().getColor(R.color.primary_black));
        
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
		
        int currentDrawableWidths = 0;
        // Chip widths are added up against the text view's current width to decide how many fit on
        // one row.
        int maxContainerWidth = tagTextView.getWidth();
		for (String username : results) {
			// Measure text width.
			int textWidth = (int) Math.floor(p.measureText(username, 0, username.length()));
			int buttonPadding = defaultButtonPadding;
			int width = textWidth + buttonPadding * 2;
			// Short names are padded out to minWidth; with height 48 and a 30 px name, 30+32=62 is
			// below 72, so padding becomes 21 and width 72.
			if (width < minWidth) {
				// Adjust button width
				buttonPadding = (int) ((minWidth - textWidth) / 2.0);
				width = textWidth + buttonPadding * 2;
			}
			
			// Create button's bitmap.
			Bitmap buttonBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(buttonBmp);
			tagButtonBackground.setBounds(0, 0, width, height);
			tagButtonBackground.draw(canvas);
			canvas.drawText(username, 0, username.length(), buttonPadding, getTextYOffset(username, p, height), p);
			
			Drawable buttonDrawable = new BitmapDrawable(getResources(), buttonBmp);
			buttonDrawable.setBounds(0, 0, buttonBmp.getWidth(), buttonBmp.getHeight());
			// ALIGN_BASELINE puts the chip's bottom on the text baseline.
			ImageSpan imgSpan = new ImageSpan(buttonDrawable, ImageSpan.ALIGN_BASELINE);
			
			// Attach ClickableSpan
			TagClickableSpan clickableSpan = new TagClickableSpan(username);
			// A trailing unspanned space separates chips; both spans cover only the name
			// characters, so the image and the tap area coincide.
			SpannableString span = new SpannableString(username + " ");
			span.setSpan(imgSpan, 0, username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(clickableSpan, 0, username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// Don't append this span if does not fit to the container width
			currentDrawableWidths += width;
			if (currentDrawableWidths >= maxContainerWidth) {
				break;
			}
			
			// Append the span
			spannableBuilder.append(span);
		}
		
		float animStart = 0f;
		// When the new chips spell the same text as before, the fade-in starts from full opacity
		// instead of zero.
		if (spannableBuilder.toString().equals(tagTextView.getText().toString())) {
			animStart = 1f;
		}
		tagTextView.setText(spannableBuilder);
		ValueAnimator fadeInAnim = ObjectAnimator.ofFloat(tagTextView, "alpha", animStart, 1f);
		fadeInAnim.setDuration(animationDuration);
		fadeInAnim.start();
	}
	
	/**
	 * @return The y offset of the text from the top so that it is vertically centered.
	 */
	private float getTextYOffset(String text, TextPaint textPaint, int boundHeight) {
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		int textHeight = bounds.bottom - bounds.top;
		// Returns the baseline y; e.g. height 48 with bounds top -20 and bottom 5 gives text
		// height 25, then 48 - 23/2 = 48 - 11 = 37, minus half the descent when the glyphs drop
		// below the baseline.
		return boundHeight - (boundHeight - textHeight) / 2 - (bounds.bottom == 0 ? 0 : textPaint.descent() / 2);
	}
	
	/**
	 * Tap target for one chip; it holds the username it inserts.
	 */
	private class TagClickableSpan extends ClickableSpan {
		String mUsername;
		public TagClickableSpan(String username) {
			mUsername = username;
		}

		@Override
		public void onClick(View widget) {
			// The mention is found backwards from the cursor; e.g. "hi @jo there" with the cursor
			// at 6 finds '@' at 3 and becomes "hi @john there" with the cursor at 3+1+4+1 = 9,
			// while "hi @jo" becomes "hi @john " with the cursor at its end, 9.
			int editTextIndex = statusEditText.getSelectionStart();
			String s = statusEditText.getText().toString();
			
			// Get start of the username (at the '@' character).
			int startIndex = s.lastIndexOf("@", editTextIndex);
			if (startIndex == -1) {
				// The '@' doesn't exist - stop tagging.
				stopTagging();
			} else {
				// Determine the end index(/length) of the at-mention.
				if (s.substring(startIndex).indexOf(" ") != -1) {
					// A space follows the at-mention; replace the at-mention up to that space, which
					// stays.
					s = s.substring(0, startIndex) + "@" + mUsername + s.substring(s.indexOf(" ", startIndex));
				} else {
					// No space after the '@'. Replace the at-mention at the end of the string.
					s = s.substring(0, startIndex);
					// The added space is where the cursor lands below, which ends the mention.
					s += "@" + mUsername + " ";
				}
				
				// Replace the text in the edit view. Be sure to disable the text watcher while calling setText() in order
				// to prevent it from doing a tag-search on the names.
				statusEditText.removeTextChangedListener(mStatusTextWatcher);
				statusEditText.setText(s);
				
				// Move cursor after username
				statusEditText.setSelection(startIndex + 1 + mUsername.length() + 1);
				
				// Reenable the textwatcher to resume watching for tag search.
				statusEditText.addTextChangedListener(mStatusTextWatcher);
				
				// Hides the bar once the name is in place.
				stopTagging();
			}
		}
	}
	
	/**
	 * Appends an '@' unless the text already ends with one, then moves the cursor to the end; the
	 * appended '@' reaches the text watcher, which can start tagging.
	 */
	private void addAtMention() {
		String s = statusEditText.getText().toString();
		if (s.length()  == 0) {
			statusEditText.append("@");
			statusEditText.setSelection(statusEditText.length());
		} else if (s.charAt(s.length()-1) != '@') {
			statusEditText.append("@");
			statusEditText.setSelection(statusEditText.length());
		}
	}
}
