/*
 * A base dialog for activity details. onCreate removes the title bar, and onCreateView inflates
 * the shared layout, binds the text views and buttons, and sets their fonts. It then calls the
 * subclass's setupView, once every field is assigned and after the subclass's onCreate has run.
 * onActivityCreated sizes the window relative to the screen and sets its animation.
 */
package com.melnerio.app.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.utils.FontHelper;

public abstract class AddActivityDialogBaseFragment extends DialogFragment {
	protected TextView mNameTextView;
	protected TextView mDescriptionTextView;
	protected TextView mAlreadyInWorkoutTextView;
	protected Button mAddButton;
	protected Button mDoNowButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is called in onCreate, which runs before the dialog is built, so the no-title style
		// takes effect.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.ui_track_add_activity_dialog, container, false);

		mNameTextView = (TextView) v.findViewById(R.id.ui_track_add_activity_dialog_nametext);
		mDescriptionTextView = (TextView) v.findViewById(R.id.ui_track_add_activity_dialog_descriptiontext);
		mAlreadyInWorkoutTextView = (TextView) v.findViewById(R.id.ui_track_add_activity_dialog_alreadyaddedtext);
		
		FontHelper fontUtil = FontHelper.getInstance(getActivity());
		
		mNameTextView.setTypeface(fontUtil.getFontBold());
		// The OR keeps the view's existing paint flags and adds subpixel text positioning.
		mNameTextView.setPaintFlags(mNameTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		mDescriptionTextView.setTypeface(fontUtil.getFont());
		mDescriptionTextView.setPaintFlags(mDescriptionTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		mAlreadyInWorkoutTextView.setTypeface(fontUtil.getFont());
		mAlreadyInWorkoutTextView.setPaintFlags(mAlreadyInWorkoutTextView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		// Without a movement method, link spans in the description would not respond to taps.
		mDescriptionTextView.setMovementMethod(new LinkMovementMethod());
		
		mAddButton = (Button) v.findViewById(R.id.ui_track_add_activity_dialog_addbutton);
		mDoNowButton = (Button) v.findViewById(R.id.ui_track_add_activity_dialog_dobutton);
		
		// Subclasses fill these fields here, so every findViewById above must come first.
		setupView();
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    Display display = getActivity().getWindowManager().getDefaultDisplay();
	    int width = display.getWidth();
	    int height = display.getHeight();
	    
	    // A 1080x1920 display gives a 864x1344 dialog window.
	    getDialog().getWindow().setLayout(
	    		(int)(width * 0.80), (int)(height * 0.70));

	    getDialog().getWindow().getAttributes().windowAnimations = R.style.ZoomInFadeOutAnimation;
	}	
	
	protected abstract void setupView();
}
