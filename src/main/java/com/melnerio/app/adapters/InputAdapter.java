/*
 * Shows a workout's input rows grouped into sets, with a numbered separator before each set's
 * rows, and holds the user's unsaved edits for each row. Each bound row gets an InputData, keyed
 * by the row's _id, that keeps its edited value and unit until the next data change. At most one
 * row is focused at a time, tracked by focusedId, and key presses and unit choices from outside go
 * only to that row. When focus moves or the field is cleared, the row's value is checked against
 * its bounds and written through InputDataTask. Each separator's popup menu can duplicate or
 * delete its set, or add or remove the set's advanced rows.
 */
package com.melnerio.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.db.tasks.AddAdvancedTask;
import com.melnerio.app.db.tasks.DuplicateSetTask;
import com.melnerio.app.db.tasks.InputDataTask;
import com.melnerio.app.db.tasks.WorkoutHelper;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.fragments.InputFragment;
import com.melnerio.app.ui.InputField;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.melnerio.app.utils.TimeHelper;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.holoeverywhere.widget.PopupMenu;

public class InputAdapter extends SectionCursorAdapter {

	/**
	 * Row height that resetView restores; read once from resources on first use, 0 until then.
	 */
	private int height;
	/**
	 * _id of the row being edited, or -1 when none is.
	 */
	long focusedId = -1;
	private LayoutInflater inflater;
	/**
	 * Edits per row _id; rebuilt lazily in bindView and emptied on every data change, which drops
	 * any edit not yet committed.
	 */
	Map<Long,InputData> mapData;
	/**
	 * Maps a SetId to its 1-based set number shown on the separator.
	 */
	Map<Long,Integer> setMap;
	/**
	 * SetIds present at the last data change; a set missing from it is new, which is how fadeIn
	 * spots a freshly duplicated set.
	 */
	private Set<Long> existingSetIds;
	private boolean mIsWaitingForDuplicateDraw;

	public InputAdapter(Context context) {
		super(context, null, 0);
		inflater = LayoutInflater.from(context);
		mapData = new HashMap<Long, InputData>();
	}

	@Override
	protected SortedMap<Integer, Object> initializeSections(Cursor cursor) {
		TreeMap<Integer, Object> sections = new TreeMap<Integer, Object>();
		setMap = new HashMap<Long, Integer>();

		int index = 0;
		int numSets = 0;

		// A separator is placed before the first row of every set
		while (cursor.moveToNext()) {
			long setId = cursor.getLong(cursor.getColumnIndex("SetId"));

			if (!sections.containsValue(setId)) {
				sections.put(index + numSets, setId);
				setMap.put(setId, index + 1);
				index++;
			}

			numSets++;
		}

		return sections;
	}

	@Override
	public void notifyDataSetChanged() {
		// Snapshots the set ids before the rebuild so sets added by this change read as new in
		// fadeIn.
		SortedMap<Integer, Object> sections = getCursorSections();
		if (sections != null) {
			existingSetIds = new HashSet<Long>();
			for (Object setId : sections.values()) {
				existingSetIds.add((Long) setId);
			}
		}
		this.mapData = new HashMap<Long, InputData>();
		super.notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position){
		Cursor cursor = getCursor();
		// Separators have no row behind them, so they report -1.
		if(getCursorSections().containsKey(position))
			return -1;
		
		else if(cursor != null && cursor.moveToPosition(getCursorPositionFromAdapterPosition(position))){
			return cursor.getLong(cursor.getColumnIndex("_id"));
		}
		return super.getItemId(position);
	}
	
	/**
	 * Linear scan over every adapter position, comparing each row's _id; returns -1 when the id
	 * isn't found or there is no cursor. Moves the shared cursor as it goes.
	 */
	public int getIdPosition(long id){
		Cursor cursor = getCursor();
		if(cursor != null){
			for(int i =0; i <getCount(); i++){
				int position = getCursorPositionFromAdapterPosition(i);
				if(cursor.moveToPosition(position)){
					long effortid = cursor.getLong(cursor.getColumnIndex("_id"));
					if(effortid == id){
						
						return i;
					}
				}
			}
			return -1;
		}
		return -1;
	}
	
	public int getFocusedPosition(){
		if(focusedId != -1)
			return getIdPosition(focusedId);
		return -1;
	}
	
	/**
	 * Commits before dropping the id; afterwards no row receives key or unit events.
	 */
	public void clearFocus(){
		commitFocusedData();
		focusedId = -1;
	}
	
	public void commitFocusedData(){
		InputData d = mapData.get(focusedId);

		// Nothing happens if the focused row has not been bound since the last data change.
		if(focusedId != -1 && d != null)
			d.commitChanges();
	}
	
	@Override
    public boolean hasStableIds(){
		return true;
	}
	
	/**
	 * Keys are ignored while no bound row has focus.
	 */
	public void onKeyCodeEvent(int keyCode){
		if(focusedId != -1 && mapData.containsKey(focusedId))
			mapData.get(focusedId).onKeyCodeEvent(keyCode);
	}
	
	/**
	 * For a weight-assist row, optionId -1 selects body weight: the value becomes "BW" and the
	 * unit goes blank. Any other option first turns "BW" back into "0", so the value stays
	 * numeric, then applies the option and the unit.
	 */
	public void onUnitClicked(int unitId, int optionId, String unitName, float conversionFactor){
		if(focusedId != -1 && mapData.containsKey(focusedId)){
			if(mapData.get(focusedId).isWeightAssist()){
				if(optionId == -1){//Input is BW
                    mapData.get(focusedId).editedValue = "BW";
                    mapData.get(focusedId).editedUnit = "";
				}else{
					if(mapData.get(focusedId).editedValue.equals("BW")){
						mapData.get(focusedId).editedValue = "0";
					}
					mapData.get(focusedId).setOption(optionId);
					mapData.get(focusedId).setUnit(unitId, unitName, conversionFactor);
				}
			}
			else
				mapData.get(focusedId).setUnit(unitId, unitName, conversionFactor);
		}
	}
	
	/**
	 * Every row is read as sharing one workout action, so the first row's value is used; 0 when
	 * the cursor is empty.
	 */
	private long getWorkoutActionId(){
		Cursor cursor = getCursor();
		if(cursor != null && cursor.moveToFirst()){
			return cursor.getLong(cursor.getColumnIndex("WorkoutActionId"));
		}else{
			return 0;
		}
	}
	
	/**
	 * True if any row of the set has HiddenByDefault = 1. Scans the whole cursor and leaves it
	 * past the last row.
	 */
	private boolean hasAdvanced(long setId){
		final Cursor cursor = getCursor();
		
		cursor.moveToPosition(-1);
		while(cursor.moveToNext()){
			final long id = cursor.getLong(cursor.getColumnIndex("SetId"));
				
			if(setId == id){
				boolean isAdvanced = cursor.getInt(cursor.getColumnIndex("HiddenByDefault")) == 1;
				if(isAdvanced) 
					return true;
			}
		}
		return false;
	}
	
	@Override
	protected View newSeparatorView(Context context, Object object,
			ViewGroup parent) {
		final View view = inflater.inflate(R.layout.item_set, parent, false);
		final SectionViewHolder holder = new SectionViewHolder(view);
		view.setTag(holder);
		
		return view;
	}

	@Override
	protected void bindSeparatorView(final View view,
			final Context context, final int position, final Object object) {
		
		final SectionViewHolder holder = (SectionViewHolder) view.getTag();
		resetView(view);
		
		// setMap is filled in initializeSections, so it already holds every SetId the separators
		// carry.
		String sectionAsString = Integer.toString(setMap.get(object));
		holder.setIndicator.setText(sectionAsString);
		
		fadeIn(view, (Long) object);
		
		// Only one of add-advanced and remove-advanced is offered, based on whether the set
		// already shows hidden rows.
		boolean hasAdvanced = hasAdvanced((Long) object);
		holder.popUp.getMenu().findItem(R.id.popup_input_add_advanced).setVisible(!hasAdvanced);
		holder.popUp.getMenu().findItem(R.id.popup_input_remove_advanced).setVisible(hasAdvanced);
		
		final long  setId = (Long)object;
		
		final long workoutActionId = getWorkoutActionId();

		PopupMenu.OnMenuItemClickListener listener = popListener(workoutActionId, setId, position);
		
		holder.popUp.setOnMenuItemClickListener(listener);
		holder.overFlowButton.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						holder.popUp.show();
					}
				});
	}	
	
	/**
	 * Every branch returns false, so the click is never reported as handled.
	 */
	private PopupMenu.OnMenuItemClickListener popListener(final long workoutActionId, final long setId, final int position){
		return new PopupMenu.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				switch (item.getItemId()) {
				case R.id.popup_input_duplicate_set:
					
					// The focused row's pending edit is sent to its write task before the copy is
					// requested.
					commitFocusedData();
					
					new DuplicateSetTask(mDuplicateListener).execute(workoutActionId, setId);
					
					break;
					
				case R.id.popup_input_delete_set:
					// Asks the fragment to remove the separator and every row up to the section's
					// last position.
					SpaceShip.hail(new InputFragment.RemoveListItems(setId, false, position, getLastPositionInSection(position)));
					break;
					
				case R.id.popup_input_add_advanced:
					new AddAdvancedTask().executeOnCustomExecutor(workoutActionId, setId);
					break;
					
				case R.id.popup_input_remove_advanced:
							
					// The removal range runs from the first advanced row to the section's last
					// position, so the separator and the rows before it stay.
					SpaceShip.hail(new InputFragment.RemoveListItems(setId, true, getFirstAdvancedPosition(position),  getLastPositionInSection(position)));
					
					break;
					
				default:
					SpaceShip.hail(new CroutonEvent("TODO", CroutonHelper.STYLE_TODO));
					break;
				}
				return false;
			}			
		};  
	}
	
	/**
	 * Starts on the set's first row, just after the separator, and scans forward for the first row
	 * with HiddenByDefault = 1. Returns 0 if no such row follows.
	 */
	private int getFirstAdvancedPosition(final int adapterPosition){
		Cursor cursor = getCursor();
		int position = getCursorPositionFromAdapterPosition(adapterPosition + 1);
		cursor.moveToPosition(position);
		
		int listViewPosition = 0;
		while(cursor.moveToNext()){
			boolean isAdvanced = cursor.getInt(cursor.getColumnIndex("HiddenByDefault")) == 1;
			if(isAdvanced) {
				 listViewPosition = getAdapterPositionFromCursorPosition(cursor.getPosition());
				 break;
			}
		}
		
		return listViewPosition;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new InputField(context);
	}

	@Override
	public void bindView(final View view, Context context, final Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		// An InputData is made only on first bind after a data change, so an edit survives row
		// recycling and rebinding.
		if (!mapData.containsKey(id)) {
			mapData.put(id, new InputData(cursor));
		}
		
		final InputField inputField = (InputField) view;
		final InputData data = mapData.get(id);
		resetView(view);
		inputField.setTextValue(data.getValue());
		if (data.isWeightAssist) {
			inputField.setTextUnit(WorkoutHelper.getUnitLabelForWeightAssist(
					data.getValue(), data.getUnit(), data.isUnitAssisted));
		} else {
			inputField.setTextUnit(data.getUnit());
		}
		
		final int position = cursor.getPosition();
		final int sectionPosition = getSectionPositionFromCursorPosition(position);
		// getItem at the section position yields the separator's SetId.
		Long setId = (Long) getItem(sectionPosition);
		
		// Fires only for the first bound row of a set not seen at the last data change. After a
		// duplicate completes, this hands focus to the new set. fadeIn runs the callback
		// synchronously, so it builds this row's listener directly instead of reading the view's.
		fadeIn(view, setId, new OnSetAnimationFinished(){

			@Override
			public void onFinished() {
				if (mIsWaitingForDuplicateDraw) {
					if (focusedId != -1) {
						// Launch the focus listener on the recently
						// created view.
						View.OnFocusChangeListener fListener = getFocusChangeListener(data);
						fListener.onFocusChange(inputField, true);
					}
					mIsWaitingForDuplicateDraw = false;
				}
			}
			
		});
		
		if (id == focusedId) {
			// Removes the recycled view's old listener first, so requestFocus can't commit or
			// announce a different row.
			inputField.setOnFocusChangeListener(null);
			inputField.requestFocus();
		}
		
		inputField.setOnFocusChangeListener(getFocusChangeListener(data));
	}
	
	private View.OnFocusChangeListener getFocusChangeListener(final InputData data) {
		final long id = data.getId();
		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Only a real move to another row acts: the previous row is committed, this row
				// becomes focused, and an event gives listeners its unit and option. A "BW" value
				// is sent as option -1, matching onUnitClicked.
				if(hasFocus && focusedId != id){
					if(focusedId != -1 && mapData != null && mapData.get(focusedId) != null)
						mapData.get(focusedId).commitChanges();
					
					focusedId = id;
					int optionId = data.getOptionId();
					if(data.getValue().equals("BW"))
						optionId = -1;
					SpaceShip.hail(new InputFieldClickedEvent(id,  data.getUnitId(), optionId, data.getUnit(), data.isTime(), data.isWeightAssist()));
				}
			}
		};
	}

	private DuplicateSetTask.DuplicateTaskListener mDuplicateListener = new DuplicateSetTask.DuplicateTaskListener(){

		@Override
		public void onComplete() {
			setIsWaitingForDuplicateDraw(true);						
		}
        
	};
	
	
	/**
	 * Views are recycled, so height and alpha go back to standard values before every bind.
	 */
	private void resetView(final View view) {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			if(height == 0)
				height = (int) view.getContext().getResources().getDimension(R.dimen.standard_button_height);
			lp.height = height;
			ViewHelper.setAlpha(view, 1);
		}
	}
	
	/**
	 * Does nothing before the first data change; otherwise the callback runs once per new SetId,
	 * on the first bind that sees it, and later binds of the same set skip it.
	 */
	private void fadeIn(final View view, final long setId, final OnSetAnimationFinished listener) {
		if (existingSetIds == null) {
			return;
		} else if (!existingSetIds.contains(setId)) {
			existingSetIds.add(setId);
			
			// TODO: Figure out if this fade-in behavior is desired.
			if (listener != null) {
				listener.onFinished();
			}
		}
	}
	
	private void fadeIn(final View view, final long setId) {
		fadeIn(view, setId, null);
	}

	
	public void setIsWaitingForDuplicateDraw(boolean waiting) {
		mIsWaitingForDuplicateDraw = true;
	}
	
    /**
     * SetId of the last row, or 0 when there is no row.
     */
    public long getLastSetId( ) {
    	final Cursor cursor = getCursor();
    	if (cursor != null && cursor.moveToLast()) {
    		final int setColumn = cursor.getColumnIndex("SetId");
    		return cursor.getLong(setColumn);
    	}
    	return 0;
    }
    
    /**
     * Carries what the unit picker needs for the newly focused row; optionId is -1 when the row
     * holds "BW".
     */
    public static class InputFieldClickedEvent{
    	private long id;
    	private int unitId;
    	private int optionId;
    	private String unitName;
		private boolean isTime;
		private boolean isWeightAssist;
		
    	public InputFieldClickedEvent(long id, int unitId, int optionId, String unitName, boolean isTime, boolean isWeightAssist){
    		this.unitId = unitId;
    		this.optionId = optionId;
    		this.unitName = unitName;
    		this.id = id;
    		this.isTime = isTime;
    		this.isWeightAssist = isWeightAssist;
    	}
    	
    	public long getId(){
    		return id;
    	}
    	public int getUnitId(){
    		return unitId;
    	}
    	
    	public int getOptionId(){
    		return optionId;
    	}
    	
    	public String getUnitName(){
    		return unitName;
    	}
    	
    	public boolean isTime() {
    		return isTime;
    	}

    	public boolean isWeightAssist() {
    		return isWeightAssist;
    	}
    }
    
    private interface OnSetAnimationFinished {
    	void onFinished();
    }
    
    /**
     * The popup is inflated once per separator view and reused whenever that view is rebound.
     */
    static class SectionViewHolder extends SectionCursorAdapter.SectionCursorViewHolder {
            TextView setIndicator;
            ImageButton overFlowButton;
            PopupMenu popUp;

            public SectionViewHolder(View view) {
            	setIndicator = (TextView) view.findViewById(R.id.font_view_set_indicator);
            	overFlowButton = (ImageButton) view.findViewById(R.id.button_overflow_set);
                popUp = new PopupMenu(view.getContext(), overFlowButton);
                popUp.inflate(R.menu.popup_menu_input_set);
            }
    }
    
    /**
     * Edit state for one input row, filled from the cursor's current row. The editedValue and
     * editedUnit fields are what the user sees and what gets committed; value is the starting
     * text.
     */
    public static class InputData {
		private long id;
		private String value;
		private String unit;
		private boolean isTime;
		private boolean isOption;
		private String type;
		private boolean isPace;
		private int unitId;
		private int optionId;
		private String option;
		private float minValue;
		private float maxValue;
		private float conversionFactor;
		private String editedValue;
		private boolean hasUserAddedValue;
		private boolean isWeightAssist;
		private boolean isUnitAssisted;
		private String editedUnit;
		private long setId;

		public InputData(Cursor cursor) {
			setId = cursor.getLong(cursor.getColumnIndex("SetId"));
			type = cursor.getString(cursor.getColumnIndex("Type"));
			id = cursor.getLong(cursor.getColumnIndex("_id"));
			unit = cursor.getString(cursor.getColumnIndex("UnitName"));
			unitId = cursor.getInt(cursor.getColumnIndex("UnitId"));
			optionId = cursor.getInt(cursor.getColumnIndex("OptionId"));
			minValue = cursor.getFloat(cursor.getColumnIndex("InputMin"));
			maxValue = cursor.getFloat(cursor.getColumnIndex("InputMax"));

			option = cursor.getString(cursor.getColumnIndex("option"));

			conversionFactor = cursor.getFloat(cursor.getColumnIndex("ConversionFactor"));

			isOption = "options".equals(type);
			isTime = "time".equals(type);
			isPace = "pace".equals(type);
			isWeightAssist = "weightassist".equals(type);
	
			// Options rows show the option's name in the unit slot.
			if (isOption) {
				/*
				 * If the input is an "Options" input, like Assisted or Added
				 * Weight, the value should be blank, and the default text
				 * shown should be the default option of the input.
				 */
				value = "";
				
				editedUnit = option;
			} else if (isTime) {
				// Time values are stored as whole seconds and shown as a time string.
				value = TimeHelper.convertSecToTime(cursor.getInt(cursor.getColumnIndex("Value")));
				editedUnit = type;
			} else {
				value = cursor.getString(cursor.getColumnIndex("Value"));
				editedUnit = unit;
			}
			
			// Option 1 of a weight-assist row marks the weight as assisted; setOption keeps the
			// same rule.
			if(isWeightAssist && optionId == 1){
				isUnitAssisted = true;
			}
			
			editedValue = value;
		}

		public long getId() {
			return id;
		}

		public String getUnit() {
			return editedUnit;
		}

		public String getValue() {
			return editedValue;
		}

		public int getUnitId() {
			return unitId;
		}

		public int getOptionId() {
			return optionId;
		}

		public boolean isTime() {
			return isTime;
		}

		public boolean isOption() {
			return isOption;
		}

		public boolean isPace() {
			return isPace;
		}

		public boolean isWeightAssist() {
			return isWeightAssist;
		}
		
		public long getSetId() {
			return setId;
		}

		public void onKeyCodeEvent(int keyCode) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_CLEAR:
				clearValue();
				break;
			case KeyEvent.KEYCODE_NUMPAD_DOT:
				addDotValue();
				break;
			case KeyEvent.KEYCODE_0:
				addValue(0);
				break;
			case KeyEvent.KEYCODE_1:
				addValue(1);
				break;
			case KeyEvent.KEYCODE_2:
				addValue(2);
				break;
			case KeyEvent.KEYCODE_3:
				addValue(3);
				break;
			case KeyEvent.KEYCODE_4:
				addValue(4);
				break;
			case KeyEvent.KEYCODE_5:
				addValue(5);
				break;
			case KeyEvent.KEYCODE_6:
				addValue(6);
				break;
			case KeyEvent.KEYCODE_7:
				addValue(7);
				break;
			case KeyEvent.KEYCODE_8:
				addValue(8);
				break;
			case KeyEvent.KEYCODE_9:
				addValue(9);
				break;
			}
		}
		
		private void addDotValue(){
			if(!editedValue.contains("."))
				editedValue += ".";
			updateView();
		}

		public void addValue(int newNumber) {
			// The first digit after a commit replaces the old value, unless the value ends in a
			// dot the user just typed.
			if (!hasUserAddedValue && !StringHelper.isLastCharDot(editedValue)) {
				clearValue();
			}
			hasUserAddedValue = true;
			
			if (isTime) {
				editedValue = TimeHelper.addSecToTime(editedValue, newNumber);
			} else if ("0".equals(editedValue)) {
				editedValue = Integer.toString(newNumber);
			} else if(editedValue.contains(".") && editedValue.length() - editedValue.indexOf(".") >= 3){
				editedValue += Integer.toString(newNumber);
				editedValue = editedValue.replaceAll("[.]", "");
				editedValue = editedValue.substring(0,editedValue.length()-2) + "." + editedValue.substring(editedValue.length()-2, editedValue.length());
			}else {
				editedValue += Integer.toString(newNumber);
			}
			updateView();
		}
			
		public void clearValue() {
			if (isTime) {
				editedValue = "00:00:00";
			} else {
				editedValue = "";
			}
			
			updateView();
		}

		public void setOption(int id) {
			optionId = id;
			
			if (isWeightAssist && optionId == 1) {
				isUnitAssisted = true;
			} else {
				isUnitAssisted = false;
			}
		}
		
		public void setUnit(int id, String name, float conversionFactor) {
			// A factor of 0 keeps the previous one, so bounds in validateInput never scale to
			// zero.
			if (conversionFactor != 0f) {
				this.conversionFactor = conversionFactor;
			}
			
			unitId = id;
			editedUnit = name;
			updateView();
		}

		public void updateView() {
			SpaceShip.hail(new InputFragment.UpdateInputViewEvent(id, editedValue, editedUnit, isWeightAssist, isUnitAssisted));
		}
		
		public void commitChanges(){
			validateInput();
			commitChangesToDatabase();
			hasUserAddedValue = false;
		}
		
		/**
		 * Options and pace rows are never checked. Other values out of range are clamped to the
		 * bound scaled by conversionFactor, and the user sees an error naming both values: with
		 * max 500 and factor 2.2, an entry of 1200 becomes "1100".
		 */
		private void validateInput() {
			boolean isValidated;
			if (!isOption && !isPace) {
				isValidated = false;
				float value = getValidateValue();

				if (value < minValue * conversionFactor) {
					isValidated = false;
					editedValue = Integer.toString((int) Math.ceil(minValue * conversionFactor));
				} else if (value > maxValue * conversionFactor) {
					isValidated = false;
					editedValue = Integer.toString((int) (maxValue * conversionFactor));
				} else {
					isValidated = true;
				}

				if (!isValidated) {
					String text;
					if (isTime) {
						// For time rows the clamped bound is a count of seconds, so it is turned
						// back into a time string.
						editedValue = TimeHelper.convertSecToTime(Integer.valueOf(editedValue));
						text = FitApp.getInstance().getString(R.string.input_outta_bounds_time, TimeHelper.convertSecToTime((int) value), editedValue);
					} else {
						text = FitApp.getInstance().getString(R.string.input_outta_bounds, value, editedValue);
					}
					SpaceShip.hail(new CroutonEvent(text, CroutonHelper.STYLE_ERROR)); 
				} else {
					if (isTime) {
						editedValue = TimeHelper.flattenTime(editedValue);
					}
				}
			}
		}
		
		/**
		 * An empty value or a lone dot is rewritten to "0" as a side effect; "BW" counts as 0.
		 */
		private float getValidateValue() {
			float value = 0;
			
			if (isTime) {
				value = TimeHelper.getSecFromTime(editedValue);
			} else if (!(isWeightAssist && editedValue.equals("BW"))) {
				if (!StringHelper.isNullOrEmpty(editedValue) && !".".equals(editedValue)) {
					value = Float.valueOf(editedValue);
				} else {
					editedValue = "0";
				}
			}
			
			return value;
		}
		
		private void commitChangesToDatabase(){
			new InputDataTask().executeOnCustomExecutor(InputAdapter.InputData.this);
		}
		
	}
}
