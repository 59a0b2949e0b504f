/*
 * Shows one action's details in the shared add-activity dialog. onCreate reads the action id and
 * two flags from the fragment arguments and loads the action from DatabaseManager. The base
 * class's onCreateView later calls setupView, which depends on that loaded action: it fills in the
 * name and a linkified description and decides whether the Add button and the already-added notice
 * appear. Both buttons send the action id back to the hosting TrackAddActivity, so the fragment
 * only works inside that activity.
 */
package com.melnerio.app.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.melnerio.app.Constants;
import com.melnerio.app.activities.TrackAddActivity;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbAction;
import com.melnerio.app.ui.WebViewURLSpan;
import com.melnerio.app.utils.Logger;

public class AddActivityDialogActionFragment extends AddActivityDialogBaseFragment {
	private DbAction mAction;
	private boolean mAlreadyAdded;
	private boolean mFromTrackSets;	
	
	/**
	 * The values go into the arguments Bundle rather than fields, so they are still there when
	 * Android recreates the fragment.
	 */
	public static AddActivityDialogActionFragment newInstance(int actionId, boolean alreadyInWorkout, boolean fromTrackSets) {
		AddActivityDialogActionFragment f = new AddActivityDialogActionFragment();

        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putBoolean("alreadyInWorkout", alreadyInWorkout);
        args.putBoolean("fromTrackSets", fromTrackSets);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getArguments().containsKey("actionId")) {
			Logger.log(Log.ERROR, Constants.TAG, "AddActivityDialogActionFragment - Called without an action id!");
			((TrackAddActivity) getActivity()).hideDetailsDialog();
		}
		int actionId = getArguments().getInt("actionId");
		mAction = DatabaseManager.getSharedInstance(getActivity()).getActionById(actionId);	
		mAlreadyAdded = getArguments().getBoolean("alreadyInWorkout", false);
		mFromTrackSets = getArguments().getBoolean("fromTrackSets", false);
	}

	@Override
	protected void setupView() {
		mNameTextView.setText(mAction.name);
		// A description made only of whitespace, such as "   ", trims to length 0 and gets the
		// fallback message.
		if (mAction.description.trim().length() != 0) {
			SpannableString descriptionSpannable = new SpannableString(mAction.description);		
			Linkify.addLinks(descriptionSpannable, Linkify.WEB_URLS);
			// getSpans returns an array, so spans can be removed and added in the loop below
			// without disturbing the iteration.
			URLSpan[] urlSpans = descriptionSpannable.getSpans(0, descriptionSpannable.length(), URLSpan.class);		
			for (URLSpan urlSpan : urlSpans) {
				int start = descriptionSpannable.getSpanStart(urlSpan);
				int end = descriptionSpannable.getSpanEnd(urlSpan);
				int flags = descriptionSpannable.getSpanFlags(urlSpan);				
				descriptionSpannable.removeSpan(urlSpan);
				// The replacement span keeps the original start, end and flags, so only the click
				// handling changes, now going through WebViewURLSpan with the activity.
				descriptionSpannable.setSpan(new WebViewURLSpan(urlSpan.getURL(), getActivity()), start, end, flags);
			}		
		    mDescriptionTextView.setText(descriptionSpannable);
		}
		else {
			mDescriptionTextView.setText("Sorry, we don't have a description for this activity yet.");
		}

		// With fromTrackSets true and mAlreadyAdded false, the Add button is hidden but the notice
		// stays hidden.
		if (mAlreadyAdded || mFromTrackSets) {
			if (mAlreadyAdded) { mAlreadyInWorkoutTextView.setVisibility(View.VISIBLE); }
			mAddButton.setVisibility(View.GONE);
		}
		
		mAddButton.setOnClickListener(onAddButtonClickListener);
		mDoNowButton.setOnClickListener(onDoButtonClickListener);
	}
	

	
	private OnClickListener onDoButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			((TrackAddActivity)getActivity()).onDialogDoNowButton(mAction.action_id);
		}	
	};
	
	private OnClickListener onAddButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			((TrackAddActivity)getActivity()).onDialogAddButton(mAction.action_id);
		}	
	};	
	
}
