/*
 * Lets the user search other users by username and returns the chosen user's id to the caller.
 * Every text change cancels any running search and, for non-empty lowercased trimmed input, starts
 * a server search. OnSearchResponse hands a 200 response to ParseUsersAsyncTask, which drops the
 * current user and fills the list through addUsersToList. Tapping a row sets RESULT_OK with a
 * "userId" extra and finishes, while home and back set RESULT_CANCELED.
 */
package com.melnerio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.R;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.UserInfoDict;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.FontHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MessagePickUserActivity extends SherlockFragmentActivity {

	private EditText mUsernameEditText;
	
	private TextView mEmptyView;
	
	private ListView mListView;

	/**
	 * Read once in onCreate; search results with this id are left out so users cannot pick
	 * themselves.
	 */
	private long mThisUserId;
	
	/**
	 * Handle of the latest search, kept so the next keystroke can cancel it.
	 */
	private AsyncTask<?,?,?> mSearchAsyncTask;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ui_pick_user_fragment);
		
		getSupportActionBar().setTitle("Pick User To Message");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
		
		mThisUserId = API.getSharedInstance(this).getUserId();
		
		mListView = (ListView) findViewById(R.id.ui_pick_user_listview);
		mEmptyView = (TextView) findViewById(R.id.ui_pick_user_list_empty_view);
		mUsernameEditText = (EditText) findViewById(R.id.ui_pick_user_search_edittext);
		
		FontHelper fontUtil = FontHelper.getInstance(this);
		mEmptyView.setTypeface(fontUtil.getFontLight());
		mUsernameEditText.setTypeface(fontUtil.getFontLight());
		
		mUsernameEditText.setVisibility(View.VISIBLE);
		mUsernameEditText.addTextChangedListener(mUsernameEditTextWatcher);
		
		// The empty view shows while the adapter is absent or empty; its text stays blank until a
		// search returns an empty array.
		mListView.setEmptyView(mEmptyView);
		
		mEmptyView.setText("");
		
		// The keyboard action only hides the soft keyboard, since searching already happens on
		// every edit; returning true consumes the action.
		mUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			    return true;
			}
		});
		
		mUsernameEditText.requestFocus();
		// Asks for the soft keyboard to be shown so typing can start at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    // Handle item selection.
	    switch(item.getItemId()) {
	        case android.R.id.home:
	        	// An explicit RESULT_CANCELED makes the caller's onActivityResult ignore this
	        	// return.
	        	setResult(RESULT_CANCELED);
	        	finish();
	        	overridePendingTransition(0, R.anim.slide_right_out);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_right_out);
	}
	
	/**
	 * Example: typing "Bob " searches for "bob". Clearing the field cancels any running search and
	 * starts none, leaving earlier results on screen.
	 */
	private void searchForUserInput() {
		
		String userInput = mUsernameEditText.getText().toString().toLowerCase().trim();
		
		// Only a task still RUNNING is cancelled; a finished one needs nothing.
		if (mSearchAsyncTask != null && mSearchAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSearchAsyncTask.cancel(true);
		}
		
		if(userInput.length() > 0) {
			mSearchAsyncTask = API.getSharedInstance(getApplicationContext()).searchForUserByUsername(new OnSearchResponse(), userInput);
		}
		
	}
	
	/**
	 * Replaces the list contents with users, creating the adapter on first use with the action
	 * bar's themed context. The click listener is attached once some result has arrived and then
	 * stays set.
	 */
	private void addUsersToList(List<UserInfoDict> users) {

		ProfileListAdapter currentAdapter;
		
		if (mListView.getAdapter() != null) {
			currentAdapter = (ProfileListAdapter) mListView.getAdapter();
			currentAdapter.clear();
		}
		else {
		      currentAdapter = new ProfileListAdapter(getSupportActionBar().getThemedContext(), R.layout.simple_list_item_always_dark, new ArrayList<UserInfoDict>());
				mListView.setAdapter(currentAdapter);
		}

		for(UserInfoDict user : users) {
			currentAdapter.add(user);
		}

		currentAdapter.notifyDataSetChanged();
		
		if (currentAdapter.getCount() > 0) {
			mListView.setOnItemClickListener(mListViewItemClickListener);
		}
	}
	
	/*
	 * Private Functions
	 */
	
	private class OnSearchResponse implements OnAPICallCompleted {

		@Override
		public void onAPICallCompleted(int responseCode, Object responseObj) {
			if(responseCode == 200 && responseObj != null) {
				JsonNode jsonResponse = (JsonNode)responseObj;
				
				new ParseUsersAsyncTask().execute(jsonResponse);
			}
		}

		@Override
		public Context getContext() {
			return MessagePickUserActivity.this;
		}
		
	}
	
	private class ParseUsersAsyncTask extends AsyncTask<JsonNode, Void, List<UserInfoDict>> {
		
		@Override
		protected List<UserInfoDict> doInBackground(JsonNode... inputs) {
			JsonNode jsonResponse = inputs[0];
			
			List<UserInfoDict> response = null;
			
			// An empty array returns null rather than an empty list; onPostExecute uses null to
			// show "No Users Found".
			if (jsonResponse.size() == 0) {
				return response;
			}
			
			// 30 is only the initial capacity; longer result lists still fit.
			response = new ArrayList<UserInfoDict>(30);
			
			for (int userIndex = 0; userIndex < jsonResponse.size(); userIndex++) {
				UserInfoDict user = new UserInfoDict(jsonResponse.get(userIndex));
				// Every user except the signed-in one is kept, in server order.
				if (user.id != mThisUserId) {
					response.add(user);
				}
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(List<UserInfoDict> users) {
			// A null result sets the empty text only when the list has no child views, so results
			// from an earlier search stay on screen.
			if (users == null) {
				if (mListView.getChildCount() == 0) {
					mEmptyView.setText("No Users Found");
		}
	}
			else {
				addUsersToList(users);
			}
		}
		
	}
	
	/**
	 * Every edit, including programmatic ones, triggers a new search.
	 */
	private TextWatcher mUsernameEditTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			searchForUserInput();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

	};
	
	/**
	 * Rows inflate profile_list_item and reuse views through a tag-held holder, so lookups and
	 * font setup happen only when a row view is first created.
	 */
	private class ProfileListAdapter extends ArrayAdapter<UserInfoDict> {

		private Context ctx;
		
	    public ProfileListAdapter(Context context, int textViewResourceId, List<UserInfoDict> objects) {
	    	super(context, textViewResourceId, objects);
	    	ctx = context;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        ProfileListViewHolder viewHolder;
	        
	        if (v == null) {
	            LayoutInflater vi;
	            vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.profile_list_item, null);
	            
	            viewHolder = new ProfileListViewHolder();
	            
	            viewHolder.photoView = (ImageView)v.findViewById(R.id.profile_list_item_user_photo);
	            viewHolder.nameView = (TextView)v.findViewById(R.id.profile_list_item_username);
	            
	            FontHelper fontUtil = FontHelper.getInstance(ctx);
	            viewHolder.nameView.setTypeface(fontUtil.getFont());
	            // ORs subpixel text positioning into the existing paint flags, keeping the others.
	            viewHolder.nameView.setPaintFlags(viewHolder.nameView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	      
	            v.setTag(viewHolder);
	        } else {
	        	viewHolder = (ProfileListViewHolder) v.getTag();
	        }
	                     
	        UserInfoDict user = getItem(position);
	        
	        viewHolder.nameView.setText(user.username);
	        
	        // The picture URL is ApiHelper's media base followed by the user's pic value, loaded
	        // by Picasso into the reused ImageView.
	        Picasso.with(getContext()).load(ApiHelper.getMediaUrl() + user.pic).into(viewHolder.photoView);
	        
	        return v;
	    }

		class ProfileListViewHolder {
			ImageView photoView;
			TextView nameView;
		}
	}
	
	/**
	 * Returns the tapped user's id under "userId", the key MessageInboxActivity reads in
	 * onActivityResult.
	 */
	private AdapterView.OnItemClickListener mListViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			
			
			UserInfoDict user = (UserInfoDict)adapterView.getItemAtPosition(position);
			Intent intent = new Intent();
			intent.putExtra("userId", user.id);
			setResult(RESULT_OK, intent);
			overridePendingTransition(0, R.anim.slide_right_out);
			finish();
		}
	};

}
