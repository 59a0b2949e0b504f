/*
 * Shows one card per set for the first action of the hosting TrackSetsActivity_NPT, with one row
 * per effort of that action, and lets the user enter each row's value on the activity's numeric
 * keyboard. onCreateView only inflates views; onActivityCreated then loads the action, its
 * efforts, the saved set values, the note and the unit system, and draws the cards, so views and
 * data are both ready before any listener fires. Values live in mSetValuesAndUnits, whose list
 * index must equal the Integer tag on the matching card in mBaseLinear. Selecting a row makes this
 * fragment the activity's keyboard listener until onInputStopped, and key presses edit the value
 * for the selected set and effort.
 */
package com.melnerio.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.R;
import com.melnerio.app.activities.TrackSetsActivity_NPT;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbAction;
import com.melnerio.app.db.DbEffort;
import com.melnerio.app.db.DbUnit;
import com.melnerio.app.db.DbWorkoutEffort;
import com.melnerio.app.http.API;
import com.melnerio.app.ui.keyboard.FTKeyboardNumeric;
import com.melnerio.app.ui.keyboard.FTShadowLinearLayout;
import com.melnerio.app.ui.keyboard.FTSpotlightLinearLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Implements the keyboard callback so the host activity can send key presses here once a row click
 * has registered this fragment with setCurrentKeyboardListener.
 */
public class WorkoutInputFragment extends SherlockFragment implements FTKeyboardNumeric.OnKeyboardPressListener {
	
	static final String TAG = WorkoutInputFragment.class.getSimpleName();
	
	/**
	 * The list index is the set index and must stay equal to the tag of the card at the same
	 * position in mBaseLinear; removing a set updates the list, the views and the tags together.
	 */
	private ArrayList<SparseArray<Object[]>> mSetValuesAndUnits;
	//One entry per set, keyed by effort id. Each value is an object list like so : {Double value of current input, Integer unit id of selected unit}
	
	private FTSpotlightLinearLayout mBaseLinear;
	private ScrollView mBaseScroll;
	private View mBaseView;
	/**
	 * Built once on first use by showNoteDialog and reused after that, together with
	 * mExerciseNoteEditText.
	 */
	private AlertDialog mExerciseNoteDialog;
	private EditText mExerciseNoteEditText; 
	/**
	 * Every card gets one row per entry here, in this order, whatever values the set has saved.
	 */
	private DbEffort[] mEfforts;
	private Button mAddSetButton;
	private FTShadowLinearLayout mSideFrameLayout;
	/**
	 * The highlighted effort row, or null when none is selected; its tag is the DbEffort and its
	 * parent's tag is the set index. onKeyPress, setCurrentSelectedEffortUnit and
	 * getCurrentSelectedEffort read it without a null check, so they must only be called while a
	 * row is selected.
	 */
	private View mCurrentSelectedEffort;
	/**
	 * A padding amount of -1 means no extra bottom padding is applied; any other value is the
	 * pixel padding that onInputStarted added.
	 */
	private int mWorkoutActionId, mScrollPaddingAmount = -1;
	/**
	 * An empty note leaves the default menu icon; a non-empty note switches it in
	 * onPrepareOptionsMenu.
	 */
	private String mExerciseNote = "";
	
	private DbAction mAction;
	
	/**
	 * Stays false when there are no logged-in user settings, and only changes which default unit
	 * getDefaultUnitForEffort picks.
	 */
	private boolean mIsUserMetric = false;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		mBaseView = inflater.inflate(R.layout.npt_fragment_activity_input,container,false);
		mBaseScroll = (ScrollView)mBaseView.findViewById(R.id.fragment_activity_input_scroll);
		mBaseLinear = (FTSpotlightLinearLayout)mBaseView.findViewById(R.id.fragment_activity_input_linear);
	
		mSideFrameLayout = (FTShadowLinearLayout)mBaseView.findViewById(R.id.fragment_activity_input_add_set_container);
		mAddSetButton = (Button)mSideFrameLayout.findViewById(R.id.fragment_activity_input_add_set_button);
		mAddSetButton.setOnClickListener(onAddSetCLickListener);
		
		return mBaseView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Only the first action of the host activity is shown and edited.
		mAction = getTrackActivity().getActionByIndex(0);
		mEfforts = DatabaseManager.getSharedInstance(getActivity()).getEffortsForAction(mAction.action_id);
		mSetValuesAndUnits = new ArrayList<SparseArray<Object[]>>();
		
		// The arguments must hold a "workout_id" long; Bundle.getLong returns 0 when the key is
		// missing.
		long currentWorkoutId = getArguments().getLong("workout_id");
		mWorkoutActionId = DatabaseManager.getSharedInstance(getActivity()).getWorkoutActionId(currentWorkoutId, mAction.action_id);
		// Needs mWorkoutActionId and the empty list from the lines above, and must run before
		// setupView, which draws one card per list entry.
		initalizeSetValues();
		
		mExerciseNote = DatabaseManager.getSharedInstance(getActivity()).getWorkoutActionNotes(mWorkoutActionId);
		
		if(API.getSharedInstance(getActivity()).getLoggedInUserSettings() != null) {
			mIsUserMetric = !API.getSharedInstance(getActivity()).getLoggedInUserSettings().imperial;
		}
		
		setHasOptionsMenu(true);
		// Runs last so the list already holds at least one set when cards are drawn.
		setupView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		saveActionToDatabase();
	}
	
	private void saveActionToDatabase() {
	}
	
	private void setupView() {
		// Cards are drawn in list order into the container, so each card's tag, taken from the
		// child count when it is added, matches its list index.
		for(int i = 0; i < mSetValuesAndUnits.size(); i++) {
			drawCardForSet(i);
		}
	}
	
	
	private void initalizeSetValues() {
		/*
		 * Load any sets saved for this workout action into the set mapping.
		 * If there are none, start with a single empty set.
		 */
		DatabaseManager dbManager = DatabaseManager.getSharedInstance(getActivity());
		DbWorkoutEffort[] currentWorkoutEfforts = dbManager.getWorkoutEffortsForAction(mWorkoutActionId);
		
		// With no saved rows the fragment starts with one empty set, so there is always at least
		// one card.
		if(currentWorkoutEfforts == null) {
			mSetValuesAndUnits.add(new SparseArray<Object[]>());
		} 
		else {
			for(DbWorkoutEffort workoutEffort : currentWorkoutEfforts) {
				// Only one set entry is added per row, so rows must come in ascending set order
				// without gaps; for example, rows for sets 0, 0, 1 build two sets.
				if(mSetValuesAndUnits.size() <= workoutEffort.setNumber) {
					mSetValuesAndUnits.add(new SparseArray<Object[]>());
				}
				// The value must be a Double and the unit id an Integer, because drawCardForSet
				// and the key handler cast them back to those types.
				mSetValuesAndUnits.get(workoutEffort.setNumber).append(workoutEffort.effort, new Object[] {workoutEffort.value, workoutEffort.unitId});
			}
		}
		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The menu is invalidated after the note dialog closes, so this check runs again with the
		// new note.
		if(mExerciseNote.length() > 0) {
			menu.findItem(R.id.menu_action_add_note).setIcon(R.drawable.menu_add_note_white);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_workout_input, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if(item.getItemId() == R.id.menu_action_add_note) {
			showNoteDialog();
		}
		else if (item.getItemId() == R.id.menu_action_info) {
			showDescriptionDialog();
		}
		else if (item.getItemId() == R.id.menu_action_performance) {
			showPerformance();
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Renders set setNumber from mSetValuesAndUnits; an effort with no saved entry shows 0 with
	 * its default unit.
	 */
	private void drawCardForSet(int setNumber) {
		/*
		 * Add the set view to the set container and tag the view with its set index
		 * The tag is read back when a set is long-pressed or one of its efforts is selected
		 */
		LinearLayout setLinear = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.npt_fragment_input_set_container, mBaseLinear, false);
		
		TextView setTitle = (TextView)setLinear.findViewById(R.id.card_item_set_container_header_text);
		setTitle.setText("Set " + (setNumber + 1));
		setTitle.setOnLongClickListener(onSetNameLongClickListener);
		
		boolean addedAnyEfforts = false;
		
		for(DbEffort effort : mEfforts) {
			LinearLayout effortLinear = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.npt_fragment_input_set_effort, setLinear, false);
			//Fetch the saved value and unit, falling back to 0.0 and no unit (-1)
			Object[] valueAndUnitId = mSetValuesAndUnits.get(setNumber).get(effort.effortId, new Object[] {0.0, -1});
			Double value = (Double)valueAndUnitId[0];
			int unitId = (Integer)valueAndUnitId[1];
			
			//Assign set effort label text and value
			TextView valueTextView = (TextView)effortLinear.findViewById(R.id.card_item_set_effort_value_text);
			TextView labelTextView = (TextView)effortLinear.findViewById(R.id.card_item_set_effort_label_text);
			
			effort.name.toUpperCase();
			String label;
			// A saved unit id must belong to effort.units, and the effort needs a default unit
			// when none is saved, because a null unit has no name.
			if(unitId != -1) {
				label = getUnitByUnitId(effort, unitId).name.toUpperCase();
			}
			else {
				label = getDefaultUnitForEffort(effort).name.toUpperCase();
			}
			labelTextView.setText(label);
			// A "reps" label shows a rounded whole number, so 12.0 shows as "12"; any other label
			// shows the Double as is, such as "12.5".
			if(label.toLowerCase().equals("reps")) {
				valueTextView.setText(""+Math.round(value));
			}
			else {
				valueTextView.setText(""+value);
			}
			//Attach listener to effort item & tag the view with the given data
			effortLinear.setOnClickListener(onEffortRowClickedListener);
			// The tagged effort is read back by the row click listener, the key handler and
			// getCurrentSelectedEffort.
			effortLinear.setTag(effort);

			setLinear.addView(effortLinear);
			
			addedAnyEfforts = true;
		}
		
		// Runs only when at least one effort row was added, so the last child of the card is an
		// effort row; its own last child view is then removed.
		if(addedAnyEfforts) {
			LinearLayout lastChild = (LinearLayout)setLinear.getChildAt(setLinear.getChildCount()-1);
			lastChild.removeViewAt(lastChild.getChildCount()-1);
		}
		
		// The tag is the number of cards already in the container, which equals setNumber when
		// sets are drawn in order or appended at the end.
		int index = mBaseLinear.getChildCount();
		setLinear.setTag(index);
		mBaseLinear.addView(setLinear);
		
	}
	
	private View.OnClickListener onAddSetCLickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The empty data entry is added before the card is drawn, because drawCardForSet reads
			// the entry at that index.
			mSetValuesAndUnits.add(new SparseArray<Object[]>());
			drawCardForSet(mSetValuesAndUnits.size()-1);
			// The scroll to the bottom is posted with a 300 ms delay instead of running at once,
			// so it runs after the new card has been added.
			mBaseScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBaseScroll.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 300l);
		}
	};
	
	private View.OnLongClickListener onSetNameLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The header must be a direct child of the set card, since the card's tag holds the
			// set index.
			int setIndex = (Integer)((LinearLayout)v.getParent()).getTag();
			
			// The last remaining set cannot be removed; with a single card its index is 0.
			if(setIndex == 0 && mBaseLinear.getChildCount() == 1) {
				Toast.makeText(getActivity(), "Sorry, you can't remove this set.", Toast.LENGTH_SHORT).show();
			}
			else {
				showRemoveSetPrompt(setIndex);
			}
			
			return true;
		}
	};
	
	/**
	 * Metric users get the first isDefaultMetric unit; otherwise, or when no unit has that flag,
	 * the first isDefault unit is used, and null is returned if neither flag is set.
	 */
	private DbUnit getDefaultUnitForEffort(DbEffort effort) {
		if(mIsUserMetric) {
			for(DbUnit u : effort.units) {
				if(u.isDefaultMetric) {
					return u;
				}
			}
		}
		
		//Fall back to the general default unit
		DbUnit unit = null;
		for(DbUnit u : effort.units) {
			if(u.isDefault) {
				unit = u;
				break;
			}
		}
		
		return unit;
	}
	
	/**
	 * Linear search over the effort's units; returns null when no unit has this id.
	 */
	private DbUnit getUnitByUnitId(DbEffort effort, int unitId) {
		
		DbUnit unit = null;
		for(DbUnit u : effort.units) {
			if(u.unitId == unitId) {
				unit = u;
				break;
			}
		}
		
		return unit;
	}
	private void showNoteDialog() {
		// Cancel puts the last saved note back into the reused field, so reopening the dialog
		// never shows unsaved text.
		if(mExerciseNoteEditText == null) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle("Add Note");
			mExerciseNoteEditText = new EditText(getActivity());
			mExerciseNoteEditText.setMinLines(2);
			mExerciseNoteEditText.setGravity(Gravity.TOP);
			mExerciseNoteEditText.setText(mExerciseNote);
			
			b.setView(mExerciseNoteEditText);
			
			b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The note is trimmed, and the menu is invalidated so onPrepareOptionsMenu can
					// update the note icon.
					mExerciseNote = mExerciseNoteEditText.getText().toString().trim();
					dialog.dismiss();
					getActivity().supportInvalidateOptionsMenu();
				}
			});
			
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mExerciseNoteEditText.setText(mExerciseNote);
					dialog.dismiss();
					getActivity().supportInvalidateOptionsMenu();
				}
			});
			
			mExerciseNoteDialog = b.create();
		}
		             
        mExerciseNoteDialog.show();
        // Focus and the soft keyboard are requested in a posted runnable, which runs after the
        // show call has returned.
        mExerciseNoteEditText.post(new Runnable()
        {
            public void run()
            {
                mExerciseNoteEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mExerciseNoteEditText, 0);
            }
        });
	}
	
	/**
	 * Built fresh each time from the action's name and description; its only button closes it.
	 */
	private void showDescriptionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(mAction.name)
			   .setMessage(mAction.description)
			   .setPositiveButton("Got It!", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               // User clicked OK button
			           }
			       });
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showPerformance() {
		// Runs the save step before the activity moves on to the performance view for this action.
		saveActionToDatabase();
		getTrackActivity().showPerformanceForAction(mAction.action_id, mAction.name);
	}
	// -------- Keyboard handling --------
	public void onInputStarted() {
		//Measure distance between keyboard and effort box and add bottom padding if the keyboard covers it
		
		int[] keyboardPosition = getTrackActivity().getKeyboardPositionOnScreen();
		// Overlap is the row's bottom minus the keyboard's top. For example, a row bottom at 900
		// and a keyboard top at 700 give 200; if the inner height is 1000 against a height of
		// 1200, with a card padding of 10 and 3 cards, the result is 200 + 200 - 30 = 370 pixels
		// of padding.
		final int keyboardY = keyboardPosition[1];
		int[] effortPosition = new int[2];
		mCurrentSelectedEffort.getLocationOnScreen(effortPosition);
        
        final int effortBottom = effortPosition[1] + mCurrentSelectedEffort.getHeight();
        int heightDiff = effortBottom - keyboardY;
        
        if(mBaseLinear.getInnerHeight() < mBaseLinear.getHeight()) {
        	heightDiff += (mBaseLinear.getHeight() - mBaseLinear.getInnerHeight());
        	heightDiff -= (getResources().getDimensionPixelSize(R.dimen.card_padding) * mBaseLinear.getChildCount());
        }

        if(heightDiff > 0) {
        	mScrollPaddingAmount = heightDiff;
        	mBaseLinear.setPadding(0,0,0,mScrollPaddingAmount);
        	
        	mBaseScroll.post(new Runnable() {
        		@Override
        		public void run() {
        			// The scroll happens only when the row really lies below the keyboard's top;
        			// padding that comes only from the height gap term is applied without
        			// scrolling.
        			if(effortBottom > keyboardY) {
        				mBaseScroll.fullScroll(ScrollView.FOCUS_DOWN);
                	}
        		}
        	});
        }
	}
	
	private View.OnClickListener onEffortRowClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking the row that is already selected does nothing; switching rows first
			// restores the old row's look through onInputStopped.
			if(mCurrentSelectedEffort == null || !mCurrentSelectedEffort.equals(v)) {
				
				if(mCurrentSelectedEffort != null) {
					onInputStopped();
				}
				
				mCurrentSelectedEffort = v;
				DbEffort selectedEffort = (DbEffort)mCurrentSelectedEffort.getTag();
				int selectedSetNumber = (Integer)((LinearLayout)v.getParent()).getTag();
				// The set index stored here is what the key handler and the unit setter read back,
				// so it must be set before any key arrives.
				mBaseLinear.setSelectedChildIndex(selectedSetNumber);
				mSideFrameLayout.setShouldDisplayShadow(true);
				
				// A saved unit id of -1 means no unit was chosen, so the unit container gets the
				// effort's default unit.
				int savedUnitId = (Integer)mSetValuesAndUnits.get(selectedSetNumber).get(selectedEffort.effortId, new Object[]{0.0, -1})[1];
				
				TrackSetsActivity_NPT activity = getTrackActivity();
				activity.setCurrentKeyboardListener(WorkoutInputFragment.this);
				
				activity.setUnitContainer(selectedEffort, savedUnitId != -1 ? getUnitByUnitId(selectedEffort, savedUnitId) : getDefaultUnitForEffort(selectedEffort));
				if(!activity.isKeyboardVisible())
					activity.showKeyboard();
				
				mCurrentSelectedEffort.setBackgroundColor(getResources().getColor(R.color.primary_blue));
				((TextView)mCurrentSelectedEffort.findViewById(R.id.card_item_set_effort_value_text)).setTextColor(Color.WHITE);
				((TextView)mCurrentSelectedEffort.findViewById(R.id.card_item_set_effort_label_text)).setTextColor(Color.WHITE);
			}
		}
	};
	
	/**
	 * Resets the row's colors, the selection, the side shadow and any padding that onInputStarted
	 * added; it does nothing if no row is selected.
	 */
	public void onInputStopped() {
		if(mCurrentSelectedEffort != null) {
			mCurrentSelectedEffort.setBackgroundResource(R.drawable.background_selectable_blue);
			
			((TextView)mCurrentSelectedEffort.findViewById(R.id.card_item_set_effort_value_text)).setTextColor(getResources().getColorStateList(R.color.gray_to_white));
			((TextView)mCurrentSelectedEffort.findViewById(R.id.card_item_set_effort_label_text)).setTextColor(getResources().getColorStateList(R.color.gray_to_white));
			
			mCurrentSelectedEffort = null;
			mBaseLinear.deselectChild();
			mSideFrameLayout.setShouldDisplayShadow(false);
			
			if(mScrollPaddingAmount != -1) {
				mScrollPaddingAmount = -1;
				mBaseLinear.setPadding(0, 0, 0, 0);
			}
		}
	}
	@Override
	public void onKeyPress(int keyCode) {
		// Needs a selected row, because the effort comes from that row's tag.
		DbEffort effort = (DbEffort)mCurrentSelectedEffort.getTag();
		if(isEffortTimeBased(effort)) {
			Toast.makeText(getActivity(),
					"Oh god what do I do i'm not good with computer", 
					Toast.LENGTH_SHORT).show();
		}
		else {
			handleKeyPressForNumeric(keyCode, effort);
		}
	}
	
	private boolean isEffortTimeBased(DbEffort effort) {
		// Only the effort's first unit is checked, so effort.units must not be empty.
		return (effort.units[0].isSeconds || effort.units[0].isMinutes || effort.units[0].isHours);
	}
	
	/**
	 * The value is handled as an integer of scaled digits. For a non-reps effort the scale is 10:
	 * a stored 12.5 becomes 125, pressing 3 gives 1253 and shows 125.3, and DEL on 125 gives 12
	 * and shows 1.2.
	 */
	private void handleKeyPressForNumeric(int keyCode, DbEffort effort) {
		int setNumber = mBaseLinear.getSelectedChildIndex();
		Object[] valueAndUnitId = mSetValuesAndUnits.get(setNumber).get(effort.effortId, new Object[]{0.0, -1});
		
		int unitId = (Integer)valueAndUnitId[1], multiplyBy = 10;
		double divideBy = 0.1;
		// Whole-number entry applies when the effort's own name is "reps", ignoring case, and uses
		// a scale of 1.
		if(effort.name.toLowerCase().equals("reps")) {
			multiplyBy = 1;
			divideBy = 1.00;
		}
		Integer inputValue = 0;
		// A stored zero stays 0, so the first digit pressed becomes the whole value.
		if((Double)valueAndUnitId[0] != 0.0) {
			Double curSetValue = (Double)valueAndUnitId[0];
			inputValue = (int)(curSetValue * multiplyBy);  // Convert current value to int for easy math

		}
		// DEL drops the last decimal digit through the string form; a single digit becomes 0.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (inputValue.toString().length() > 1) 
				inputValue =Integer.valueOf(inputValue.toString().substring(0, (inputValue.toString().length() - 1))); 
			else
				inputValue = 0;
		} else if (keyCode == KeyEvent.KEYCODE_CLEAR) {
			inputValue = 0;
		}
		else {
			inputValue *= 10;
			// Any other key is taken as a digit, and Character.getNumericValue turns the key's
			// number character, such as '7', into 7 before it is appended.
			inputValue += Character.getNumericValue(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).getNumber());
		}
		
		Double curSetValue = inputValue*divideBy;
		//Format the value with the number of decimals matching the input scale
		TextView valueView = (TextView)mCurrentSelectedEffort.findViewById(R.id.card_item_set_effort_value_text);
		// The pattern shows as many decimals as the scale: one for 10 and none for 1.
		String decFormatInput = "0.0";
		if(multiplyBy == 100)
			decFormatInput = "0.00";
		else if (multiplyBy == 1)
			decFormatInput = "0";
		DecimalFormat decFormat = new DecimalFormat(decFormatInput);
		valueView.setText(decFormat.format(curSetValue));
		// The unit id is stored unchanged, so a -1 stays -1 until a unit is picked through
		// setCurrentSelectedEffortUnit.
		mSetValuesAndUnits.get(setNumber).put(effort.effortId, new Object[]{curSetValue, unitId});
	}
	
	/**
	 * The index points into effort.units. The value is kept as it is, with no conversion, and it
	 * is written only when the unit id changes; an effort with no entry yet is stored as 0.0 with
	 * the new unit.
	 */
	public void setCurrentSelectedEffortUnit(int unitIndexInUnitsArray) {
		int setNumber = mBaseLinear.getSelectedChildIndex();
		DbEffort effort = (DbEffort)mCurrentSelectedEffort.getTag();
		DbUnit newUnit = effort.units[unitIndexInUnitsArray];
		
		Object[] valueAndUnitId = mSetValuesAndUnits.get(setNumber).get(effort.effortId, new Object[] {0.0, -1});
		Object value = valueAndUnitId[0];
		if((Integer)valueAndUnitId[1] != newUnit.unitId) {
			mSetValuesAndUnits.get(setNumber).put(effort.effortId, new Object[] {value, newUnit.unitId});
			TextView unitView = (TextView)mCurrentSelectedEffort.findViewById(R.id.card_item_set_effort_label_text);
			unitView.setText(newUnit.name.toUpperCase());
		}
	}
	
	/**
	 * Requires a selected row; there is no null check.
	 */
	public DbEffort getCurrentSelectedEffort() {
		return (DbEffort)mCurrentSelectedEffort.getTag();
	}
	
	// ------ Helpers ------
	
	private void renameAndResetTagsStartingWith(int indx) {
		// After a card is removed, every card from indx on has moved down one place, so each one
		// gets its new index as a tag and a matching title.
		for(int i = indx; i < mBaseLinear.getChildCount(); i++) {
			mBaseLinear.getChildAt(i).setTag(i);
			((TextView)mBaseLinear.getChildAt(i).findViewById(R.id.card_item_set_container_header_text)).setText("Set " + (i + 1));
		}
	}
	
	private void showRemoveSetPrompt(final int setIndex) {
		final int indx = setIndex;
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
		.setTitle("Remove Set " + (setIndex + 1) + "?")
		.setMessage("Would you like to remove this set from your workout?")
		.setPositiveButton("Remove Set", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The selected row's set index is stale after a removal, so input ends first.
				// Data, view and tags are then updated in this order. Example: removing set 1 of
				// sets 0, 1, 2 retags the old set 2 as 1 and titles it "Set 2".
				getTrackActivity().hideKeyboard();
				mSetValuesAndUnits.remove(indx);
				mBaseLinear.removeViewAt(indx);
				renameAndResetTagsStartingWith(indx);
				dialogInterface.dismiss();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		
		b.show();
	}
	
	/**
	 * The host activity must be a TrackSetsActivity_NPT, or this cast throws.
	 */
	private TrackSetsActivity_NPT getTrackActivity() {
		return (TrackSetsActivity_NPT)getActivity();
	}
}
