/*
 * Pages through a workout's exercises, one InputFragment per WorkoutInput passed in the intent,
 * and shows a custom keyboard for entering values. onCreate reads and checks the intent extras and
 * starts a cursor loader. The loader's rows are grouped into an OptionsUnits per workout action,
 * and that map must exist before the keyboard can open. The activity is registered with SpaceShip
 * only while resumed, so it only receives events in that window. It listens for field clicks,
 * keyboard hiding, notes and detail requests, and produces the pager size for new subscribers.
 */
package com.melnerio.app.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.R;
import com.melnerio.app.adapters.InputAdapter;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.fragments.ConfirmationDialogFragment;
import com.melnerio.app.fragments.InputFragment;
import com.melnerio.app.ui.FragmentPager;
import com.melnerio.app.utils.ActivityAnimationHelper;
import com.melnerio.app.utils.FTKeyboardDelegate;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.google.gdata.util.common.base.Preconditions;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InputActivity extends BaseFitActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Only one loader is started, so this id just has to match the initLoader call.
	 */
	public static final int LOADER_ID = 1;
	/**
	 * Keys of the extras read in checkPreconditions; a launching intent must supply all four.
	 */
	public static final String WORKOUT_INPUTS = "workoutInputs";
	public static final String START_POSITION = "startPosition";
	public static final String WORKOUT_ID = "workoutId";
	public static final String WORKOUT_NAME = "workoutName";

	/**
	 * Notes typed in the dialog, keyed by pager position; use getNotes, which creates it lazily.
	 */
	private SparseArray<String> notesMap;
	private FragmentAdapter adapter;
	private static final String TAG_NOTES = "tagNotes";
	
	private FTKeyboardDelegate keyboardDelegate;
	private InputHolder inputHolder;
	private FragmentPager viewpager;
	/**
	 * Replaced from the intent in checkPreconditions before anything reads it.
	 */
	private int startPosition = -1;
	private long workoutId = -1;
	private String workoutName;
	/**
	 * Built by buildUnitsAndOptions and keyed by workout action id. It stays null until the first
	 * load finishes, and while null, showKeyboard ignores field clicks.
	 */
	Map<Long, OptionsUnits> mapOpUnits;
	
	TextView indicatorText;

	@Override
	public void onBackPressed() {
		// A back press first dismisses the custom keyboard; only a press with the keyboard hidden
		// leaves the activity.
		if (keyboardDelegate != null && keyboardDelegate.isKeyboardVisible()) {
			hideKeyboard();
		}
		else {
			super.onBackPressed();
		}
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(workoutName);
	}
	
	private void checkPreconditions() {
		// getExtras() is dereferenced directly, so the intent must carry extras at all.
		workoutId = getIntent().getExtras().getLong(WORKOUT_ID);
		inputHolder = (InputHolder) getIntent().getExtras().getSerializable(WORKOUT_INPUTS);
		startPosition = getIntent().getExtras().getInt(START_POSITION);
		workoutName = getIntent().getExtras().getString(WORKOUT_NAME);

		// checkArgument throws IllegalArgumentException with the given message when false, which
		// aborts onCreate.
		Preconditions.checkArgument(workoutId > -1, "Workout Id must be bundled in the intent.");
		Preconditions.checkArgument(inputHolder != null, "Workout Inputs must be bundled in the intent.");
		Preconditions.checkArgument(startPosition > -1, "Start position must be bundled in the intent.");
		Preconditions.checkArgument(workoutName!=null,"Workout Name must be bundled in the intent.");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras must be read first: the loader's selection uses workoutId and the action bar
		// title uses workoutName.
		checkPreconditions();
		getSupportLoaderManager().initLoader(LOADER_ID,null,this);
		setupActionBar();
		super.onCreate(savedInstanceState);
		// The layout must be set before setupViews, whose findViewById calls look up views in it.
		setContentView(R.layout.activity_input);
		setupViews();
	}

	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause means bus events reach this activity only
		// while it is in the foreground.
		SpaceShip.board(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		SpaceShip.disembark(this);
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
		// Replaces the default exit animation with the activity sliding down.
		overridePendingTransition(R.anim.hold, R.anim.slide_down_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_input, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
		case R.id.menu_input_add_set:
			// The event carries the page shown now. The one-argument constructor leaves
			// shouldCreateNewSet false.
			if (viewpager != null) {
				SpaceShip.hail(new AddSetEvent(viewpager.getCurrentItem()));
			}
			break;

		case R.id.menu_input_add_note:
			openNotesDialog();
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	/**
	 * Opens a dialog allowing the user to enter notes about the particular
	 * InputFragment.
	 */
	private void openNotesDialog() {
		// The dialog is tagged with the current page and prefilled with that page's saved note;
		// SparseArray.get returns null when none exists.
		int position = viewpager.getCurrentItem();
		ConfirmationDialogFragment.newInstance(position, ConfirmationDialogFragment.ConfirmationEvent.CODE_ADD_NOTES)
				.setTitle(R.string.input_notes_title)
				.setMessage(R.string.input_notes_message)
				.setPositiveButtonTextResId(R.string.dialog_button_save)
				.setEditText(R.string.input_notes_hint, getNotes().get(position),InputType.TYPE_CLASS_TEXT)
				.show(getSupportFragmentManager(), TAG_NOTES);
	}

	private SparseArray<String> getNotes() {
		if (notesMap == null) {
			notesMap = new SparseArray<String>();
		}

		return notesMap;
	}

	private void setupViews() {
		setupKeyboard();
		viewpager = (FragmentPager) findViewById(R.id.view_pager_inputs);
		adapter = new FragmentAdapter(getSupportFragmentManager(), inputHolder);
		viewpager.setAdapter(adapter);
		viewpager.setOnPageChangeListener(getPageChangeListener());
		// Must follow setAdapter so the start position maps to an existing page.
		viewpager.setCurrentItem(startPosition);
	}


	private void setupKeyboard() {
        FrameLayout keyboardContainer = (FrameLayout) findViewById(R.id.frame_layout_keyboard_container);
        keyboardDelegate = new FTKeyboardDelegate(keyboardContainer);
    }
	
	@Subscribe
	public void showKeyboard(InputAdapter.InputFieldClickedEvent event) {
		// Clicks are ignored until the loader has built the options and units.
		if (mapOpUnits == null) {
			return;
		}
		// Swiping is turned off while the keyboard is up and turned back on in
		// hideKeyboard(HideKeyboardEvent).
		viewpager.setPaginEnabled(false);
		// The event id is used as a workout action id key. The flags from the clicked field are
		// copied onto that action's shared OptionsUnits before it reaches the keyboard.
		OptionsUnits op = mapOpUnits.get(event.getId());
		op.setIsTime(event.isTime());
		op.setIsWeightAssist(event.isWeightAssist());
		String unitName = event.getUnitName();
		// Weight-assisted exercises show "BW" for body weight, otherwise a signed unit
		if(event.isWeightAssist()){
			// Example: with unit "kg", option id -1 gives "BW", option id 0 gives "+kg" and any
			// other id gives "-kg".
			if(event.getOptionId()==-1){
				unitName = "BW";
			}else{
				unitName = (event.getOptionId()==0?"+":"-") + event.getUnitName();
			}
		}
		keyboardDelegate.showKeyBoard(op, event.getUnitId(), unitName);
	}
	
	@Subscribe
	public void hideKeyboard(FTKeyboardDelegate.HideKeyboardEvent event) {
		// Called through the bus when the keyboard reports it has closed; restores swiping.
		viewpager.setPaginEnabled(true);
	}
	
	
	/**
	 * Used by back handling and page changes; hides the keyboard directly rather than through an
	 * event.
	 */
	public void hideKeyboard() {
		keyboardDelegate.hideKeyboard();
	}
	

	private ViewPager.OnPageChangeListener getPageChangeListener() {

		return new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keep the current page while the keyboard is shown
                if (keyboardDelegate.isKeyboardVisible()) {
                    viewpager.setCurrentItem(viewpager.getCurrentItem());
                }
			}

			@Override
			public void onPageSelected(int position) {
                // Changing page closes the keyboard, then announces the new position so listeners
                // can react to it.
                hideKeyboard();
				SpaceShip.hail(new ViewPagerSelectionEvent(position));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		};
	}

	@Subscribe
	public void onNotesEvent(InputFragment.NotesEvent notesEvent) {
		// A later note for the same position replaces the earlier one.
		getNotes().put(notesEvent.getPosition(), notesEvent.getNotes());
	}
	
	@Subscribe 
	public void onLaunchDetails(InputFragment.LaunchDetailsEvent event) {
		WorkoutInput input = event.getInput();
		Intent intent = new Intent(this,ExerciseActivity.class);
		// Passes only the exercise name and id; the rest of the WorkoutInput stays here.
		intent.putExtra("exerciseName", input.getExerciseName());
		intent.putExtra("exerciseId", input.getExerciseId());
		ActivityAnimationHelper.startActivity(intent, this, event.getView(), R.anim.slide_left_in,R.anim.hold);
	}
	
	@Subscribe
	public void clearFocus(FTKeyboardDelegate.ClearFocusEvent event) {
		View v = getCurrentFocus();
		if(v!=null) {
			v.clearFocus();
		}
	}
	
	@Produce
	public ViewPagerCountEvent getViewPagerCount() {
		// Otto calls this producer when a subscriber registers. It yields null before setupViews
		// creates the adapter; otherwise it gives the page count and current page.
		return adapter!=null?new ViewPagerCountEvent(adapter.getCount(),viewpager.getCurrentItem()):null;
	}
	
	/**
	 * A request to add a set on the page at the given position. newSet defaults to false unless
	 * the two-argument constructor is used.
	 */
	public static class AddSetEvent extends ViewPagerSelectionEvent {
		private boolean newSet;

		public AddSetEvent(int position) {
			super(position);
		}

		public AddSetEvent(int position, boolean newSet) {
			super(position);
			this.newSet = newSet;
		}

		public boolean shouldCreateNewSet() {
			return newSet;
		}

	}

	/**
	 * FragmentPagerAdapter calls getItem only when it has no fragment for a position yet, so each
	 * page's fragment is built from the holder's input at that index.
	 */
	private static class FragmentAdapter extends FragmentPagerAdapter {
		
		private InputHolder inputHolder;
		
		public FragmentAdapter(FragmentManager fm, InputHolder inputHolder) {
			super(fm);
			this.inputHolder = inputHolder;
		}

		@Override
		public int getCount() {
			return inputHolder.getCount();
		}

		@Override
		public Fragment getItem(int position) {
			return InputFragment.newInstance(inputHolder.getInput(position), position);
		}
		
	}
	
	public static class ViewPagerSelectionEvent {
		private int position;

		public ViewPagerSelectionEvent(int position) {
			this.position = position;
		}
		
		public int getPosition() {
			return position;
		}
	}
	
	public static class ViewPagerCountEvent {
		private int viewPagerCount;
		private int currentPosition;
		public ViewPagerCountEvent(int viewPagerCount,int currentPosition) {
			this.viewPagerCount = viewPagerCount;
			this.currentPosition = currentPosition;
		}
		public int getViewPagerCount() {
			return viewPagerCount;
		}
		public int getCurrentPosition() {
			return currentPosition;
		}
	}
	
	/**
	 * Serializable wrapper so the list of inputs can travel as a single intent extra.
	 */
	public static class InputHolder implements Serializable {
		private static final long serialVersionUID = -2352304214015236284L;

		private ArrayList<WorkoutInput> inputList;
		
		public InputHolder(ArrayList<WorkoutInput> inputList) {
			this.inputList = inputList;
		}
		
		public ArrayList<WorkoutInput> getInputList() {
			return inputList;
		}
		
		public WorkoutInput getInput(int position) {
			// Only the upper bound is checked here; a negative index fails inside ArrayList.get
			// instead.
			Preconditions.checkArgument(position<inputList.size(),"Index is out of range.");
			return inputList.get(position);
		}
		
		public int getCount() {
			return inputList.size();
		}
	}
	
	public static class WorkoutInput implements Serializable {
		private static final long serialVersionUID = 4827008614207298777L;
		private long workoutActionId;
		private String imageUrl;
		private String exerciseName;
		private long exerciseId;
		
		public WorkoutInput(long workoutActionId, long exerciseId,String exerciseName, String imageUrl) {
			this.workoutActionId = workoutActionId;
			this.exerciseName = exerciseName;
			this.imageUrl = imageUrl;
			this.exerciseId = exerciseId;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}
		
		public long getWorkoutActionId() {
			return workoutActionId;
		}
		
		public long getExerciseId() {
			return exerciseId;
		}
		
		public String getExerciseName() {
			return exerciseName;
		}
	}
	
	/**
	 * Per-workout-action lookup tables: option name to id, unit name to id, and unit id to
	 * conversion factor. LinkedHashMap keeps the insertion order, which follows the loader's sort.
	 */
	public static class OptionsUnits {
		Map<String, Integer> mapOptions = new LinkedHashMap<String, Integer>();
		Map<String, Integer> mapUnitName = new LinkedHashMap<String, Integer>();
		Map<Integer, Float> mapUnitConversion = new LinkedHashMap<Integer, Float>();
		private boolean isTime;
		private boolean isWeightAssist;

		public void setIsTime(boolean isTime) {
			this.isTime = isTime;
		}

		public boolean isTime() {
			return isTime;
		}

		public void setIsWeightAssist(boolean isWeightAssist) {
			this.isWeightAssist = isWeightAssist;
		}
		
		public boolean isWeightAssist() {
			return isWeightAssist;
		}

		public void putOptions(int id, String name) {
			// Rows without an option name add no option, so actions without options keep
			// mapOptions empty.
			if (!StringHelper.isNullOrEmpty(name)) {
				mapOptions.put(name, id);
			}
		}

		public void putUnitName(int id, String name) {
			// A unit id of 0 is skipped here and in putUnitConverstion, so such rows add no unit.
			if (id != 0) {
				mapUnitName.put(name, id);
			}
		}

		public void putUnitConverstion(int id, float factor) {
			if (id != 0) {
				mapUnitConversion.put(id, factor);
			}
		}

		public Set<String> getUnitNames() {
			return mapUnitName.keySet();
		}

		public Set<String> getOptions() {
			return mapOptions.keySet();
		}

		/**
		 * When any options exist the name is looked up among options, otherwise among units. The
		 * name must be present, because the stored Integer is unboxed to int.
		 */
		public int getId(String name) {
			return !mapOptions.isEmpty() ? mapOptions
					.get(name) : mapUnitName
					.get(name);
		}

		public int getUnitId(String name) {
			return mapUnitName.get(name);
		}
		
		public int getOptionId(String name) {
			return mapOptions.get(name);
		}
		
		public float getConversionFactor(int id) {
			// Falls back to 1 when no factor is stored for the id, e.g. for an unknown unit.
			return mapUnitConversion
					.containsKey(id) ? mapUnitConversion
					.get(id) : 1f;
		}

	};

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Ordering by action id keeps each action's rows together, and ordering by option and unit
		// id fixes the insertion order of the LinkedHashMaps.
		String sort = "WorkoutAction._id ASC, "
				+ "WorkoutActionEffort.InputId ASC, "
				+ "ExerciseOptions.OptionId ASC, "
				+ "ExerciseUnits._id ASC";
		// Selects only the rows of this workout, binding workoutId as the single argument.
		return new CursorLoader(this,WorkoutProvider.WorkoutAction.CONTENT_URI_ALL_UNITS_OPTIONS,WorkoutProvider.WorkoutAction.PROJECTION_ALL_UNITS_OPTIONS,"WorkoutId=?",new String[]{Long.toString(workoutId)},sort);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
		// Each delivered cursor rebuilds all options and units from scratch.
		buildUnitsAndOptions(newCursor);
	}
	

	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	private void buildUnitsAndOptions(Cursor newCursor) {
		// Rewinds first, because the loader may hand over a cursor whose position has already
		// moved.
		newCursor.moveToPosition(-1);
		mapOpUnits = new HashMap<Long, OptionsUnits>();
		while(newCursor.moveToNext()){
			long workoutActionId = newCursor.getLong(newCursor.getColumnIndex("_id"));
			OptionsUnits op;
			// The query joins options and units, so one action spans several rows; the first row
			// creates its OptionsUnits and later rows add to it.
			if(!mapOpUnits.containsKey(workoutActionId)){
				op = new OptionsUnits();
				mapOpUnits.put(workoutActionId, op);
			}else{
				op = mapOpUnits.get(workoutActionId);
			}
			// A single row can add both an option and a unit. Duplicate names overwrite the
			// earlier id and keep their first position in the map.
			int optionId = newCursor.getInt(newCursor.getColumnIndex("OptionId"));
			String option = newCursor.getString(newCursor.getColumnIndex("option"));
			op.putOptions(optionId, option);
			int unitId = newCursor.getInt(newCursor.getColumnIndex("UnitId"));
			String unitName = newCursor.getString(newCursor.getColumnIndex("UnitName"));
			float conversion = newCursor.getFloat(newCursor.getColumnIndex("ConversionFactor"));
			op.putUnitName(unitId, unitName);
			op.putUnitConverstion(unitId, conversion);
			
		}
	}
	

}
