package com.melnerio.app.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.melnerio.app.Constants;
import com.melnerio.app.activities.TrackAddActivity;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbEffort;
import com.melnerio.app.db.DbUnit;
import com.melnerio.app.db.DbWorkoutEffort;
import com.melnerio.app.model.oldapi.ActionGroupInfoDict;
import com.melnerio.app.model.oldapi.ActionHistoryInfoDict;
import com.melnerio.app.ui.CustomBoldTypefaceSpan;
import com.melnerio.app.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Routine dialog. It lists each subgroup's action name in bold with its effort strings indented
 * beneath, and offers only "do now".
 */
public class AddActivityDialogRoutineFragment extends AddActivityDialogBaseFragment {
	private ActionGroupInfoDict mActionGroup;

    public static AddActivityDialogBaseFragment newInstance(ActionGroupInfoDict ag) {
    	AddActivityDialogRoutineFragment f = new AddActivityDialogRoutineFragment();

        Bundle args = new Bundle();
        args.putParcelable("ag", ag);        
        f.setArguments(args);

        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getArguments().containsKey("ag")) {
			Logger.log(Log.ERROR, Constants.TAG, "AddActivityDialogRoutineFragment - Called without an actiongroup!");
			((TrackAddActivity) getActivity()).hideDetailsDialog();
		}
		mActionGroup = getArguments().getParcelable("ag");
	}	
	
	@Override
	protected void setupView() {
		//Without actions there is nothing to show, so close the dialog
		if (mActionGroup.actions == null) {
			((TrackAddActivity) getActivity()).hideDetailsDialog();
			return;
		}
		
		mNameTextView.setText(mActionGroup.name);
		
		// These hold the largest subgroup and order values, not counts. The array is sized one
		// larger so that index equals value. For example, subgroups 0..2 with orders 0..4 give a
		// 3x5 array.
		int numberOfSubgroups = 0;
		int highestSubgroupOrder = 0;
		
		//Figure out how many subgroups we have, and how many activities per subgroup
		for (ActionHistoryInfoDict ah : mActionGroup.actions) {
			if (ah.subgroup > numberOfSubgroups) {
				numberOfSubgroups = ah.subgroup;
			}
			if (ah.subgroup_order > highestSubgroupOrder) {
				highestSubgroupOrder= ah.subgroup_order;
			}
		}

		//Since subgroups can have differing number of activities, we have to:
		// 1) Create our dimensions for the maximum number we have
		// 2) Insert our subgroups into index based on their order
		// 3) Build the string to show in the description text view. Since we have our subgroups
		// organized in proper order, we can just iterate over all of them at the end. First getting
		// the header, then on the second level, get the effort string.
		
		//First
		subgroups = new ActionHistoryInfoDict[numberOfSubgroups + 1][highestSubgroupOrder + 1];
		
		//Second
		for (ActionHistoryInfoDict ah : mActionGroup.actions) {
			// A later entry with the same subgroup and order overwrites an earlier one.
			subgroups[ah.subgroup][ah.subgroup_order] = ah;
		}
		
		//Third
		for (ActionHistoryInfoDict[] subgroupActions : subgroups) {
			//If we have no activities, don't bother
			if (subgroupActions[0] == null) { continue; }
			
			//Add a new line if we actually have some text.
			//This way, we don't leave a new line if we are the first thing being added.
			if (mDescriptionTextView.getText().length() != 0) {
				mDescriptionTextView.append("\n");
			}
			
			//Grab the name of the activities and bold it.
			SpannableString actionNameSpannable = new SpannableString(subgroupActions[0].action.name);
			// EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to text appended after the name.
			actionNameSpannable.setSpan(new CustomBoldTypefaceSpan(getActivity()), 0, actionNameSpannable.length(),
		             Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			//Add the heading to the description box.
			mDescriptionTextView.append(actionNameSpannable);
			
			//Add indented effort string
			for (ActionHistoryInfoDict ah : subgroupActions) {
				// Entries whose effort string is null, or the literal text "null", are not listed.
				if (ah == null || ah.string == null || ah.string.equals("null")) { continue; }

				mDescriptionTextView.append("\n\t" + ah.string);
			}
		}
		
		//Justify the text to the left
		mDescriptionTextView.setGravity(Gravity.LEFT);
		
		//Hide add button, all we want to do here is START THIS ROUTINE
		mAddButton.setVisibility(View.GONE);
		// If setupView returned early above, no listener is attached.
		mDoNowButton.setOnClickListener(onDoButtonClickListener);
	}
	
	private OnClickListener onDoButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			//First we add the routine into our workout
			boolean success = addRoutineToWorkout();
			
			//If we're success, we'll fire some other function so that we can flip over to the
			//first activity.
			if (success) {
				int startingActionId = -1;
				// startingActionId stays -1 when subgroup 0 has no order-0 entry.
				if (subgroups[0] != null && subgroups[0][0] != null) {
					startingActionId = (int)subgroups[0][0].action.id;
				}
				
				((TrackAddActivity)getActivity()).onDialogDoNowButtonRoutine(startingActionId);
			}
			else {
				((TrackAddActivity)getActivity()).hideDetailsDialog();
			}
		}	
	};
	
	//A hashmap to hold DefaultUnitIds for caching. This is used in getDefaultUnitForEffort
	HashMap<String, Integer> cachedDefaultUnits = new HashMap<String, Integer>();
	/**
	 * Built in setupView. The Do-now handler and addRoutineToWorkout read it afterwards.
	 */
	ActionHistoryInfoDict[][] subgroups;
	
	/**
	 * Returns false when the routine has no actions or a routine action id is missing from the local database. Actions
	 * added before that point remain in the workout.
	 */
	private boolean addRoutineToWorkout() {
		int currentWorkoutId = ((TrackAddActivity) getActivity()).getWorkoutId();
		ArrayList<Integer> actionsAlreadyInWorkout = ((TrackAddActivity) getActivity()).getActionsAlreadyInWorkout();
		DatabaseManager dbManager = DatabaseManager.getSharedInstance(getActivity());
				
		//First, we want to add activities that aren't already in the workout.
		ArrayList<Integer> actionsInRoutine = new ArrayList<Integer>();
		// Only the order-0 entry of each subgroup decides which action is added.
		for (ActionHistoryInfoDict[] subgroupActions : subgroups) {
			if (subgroupActions == null || subgroupActions[0] == null) {
				continue;
			}
			else if (!actionsAlreadyInWorkout.contains((int)subgroupActions[0].action.id)) {
				actionsInRoutine.add((int)subgroupActions[0].action.id);
			}
		}
		
		for (int actionId : actionsInRoutine) {
			//If this ID is bad, we should warn the user that we can't do that
			if (dbManager.getActionById(actionId) == null) {
				Toast.makeText(getActivity(), 
						"Sorry, something went wrong while trying to start this routine.", 
						Toast.LENGTH_SHORT).show();
				return false;
			}
			
			dbManager.addActionToWorkout(currentWorkoutId, actionId);				
		}
		
		//Now that we should have all the activities added that are going to be added, we can go ahead
		//and put our sets inside
		int setNumber = 0;
		if (mActionGroup.actions.isEmpty()) { return false; }
		// Seeding lastAction with the first entry's id means the first pass keeps setNumber 0 and
		// uses the keys built just below.
		long lastAction = mActionGroup.actions.get(0).action.id; //Set our lastAction so that we don't pass over the first
		int currentWorkoutActionId = dbManager.getWorkoutActionId(currentWorkoutId, (int)lastAction);
		
		//Pull effort values and units for the first set so that we don't add multiple times.
		ArrayList<String> inside = new ArrayList<String>();
		DbWorkoutEffort[] workoutEfforts = dbManager.getWorkoutEffortsForAction(currentWorkoutActionId);
		ArrayList<String> hashedWorkoutEffortsAlreadyAdded = new ArrayList<String>();		
		if (workoutEfforts != null) {
			for (DbWorkoutEffort workoutEffort : workoutEfforts) {
				// Key format is "effort<n>_unit<unitId>_<value>". For example, effort 0, unit 3,
				// value 10 gives "effort0_unit3_10". It must match the keys checked in the loop
				// below.
				hashedWorkoutEffortsAlreadyAdded.add("effort" + workoutEffort.effort + "_unit" + workoutEffort.unitId + "_" + workoutEffort.value);
			}
		}
		
		//Now that we've got that, simply iterate through our actions. Essentially we are building
		//our workout by going through an entire action group and counting out what order things
		//are going into. We have to handle moving our workout action id around, and clearing
		//out the setNumbers whenever the action changes.
		for (ActionHistoryInfoDict ah : mActionGroup.actions) {
			// Set numbers restart whenever the action id changes. An action that reappears after
			// another one starts again at set 0.
			if (ah.action.id != lastAction) {
				lastAction = ah.action.id;
				setNumber = 0;
				currentWorkoutActionId = dbManager.getWorkoutActionId(currentWorkoutId, (int)lastAction);
				
				workoutEfforts = dbManager.getWorkoutEffortsForAction(currentWorkoutActionId);
				hashedWorkoutEffortsAlreadyAdded = new ArrayList<String>();
				if (workoutEfforts != null) {
					for (DbWorkoutEffort workoutEffort : workoutEfforts) {
						hashedWorkoutEffortsAlreadyAdded.add("effort" + workoutEffort.effort + "_unit" + workoutEffort.unitId + "_" + workoutEffort.value);
					}
				}
			}

			//If there's nothing in this set for routines, we shouldn't set it
			if (ah.action.effort0 && ah.action.effort1 && ah.effort0 == 0 && ah.effort1 == 0) {
				// A set where effort0 and effort1 are both enabled and both zero still uses up a
				// set number, so later sets keep their positions.
				setNumber++;
				continue;
			}
			
			// The entry's own unit wins. Otherwise the action's default unit is used, or -1 if
			// there is none.
			int defaultUnitId = -1;
			if (ah.action.effort0) {
				if (ah.effort0_unit != null) { defaultUnitId = (int)ah.effort0_unit.id; }
				else { defaultUnitId = getDefaultUnitForEffort((int)lastAction, 0); }
				
				// The check ignores set number: a matching effort, unit and value anywhere in the
				// existing efforts skips the write. The list is not extended as efforts are added.
				if (!hashedWorkoutEffortsAlreadyAdded.contains("effort0_unit" + defaultUnitId + "_" + ah.effort0)) {
					dbManager.addActionEffortToWorkout(currentWorkoutActionId, setNumber, 0, defaultUnitId, ah.effort0, false);
				}
			}
			if (ah.action.effort1) {
				if (ah.effort1_unit != null) { defaultUnitId = (int)ah.effort1_unit.id; }
				else { defaultUnitId = getDefaultUnitForEffort((int)lastAction, 1); }

				if (!hashedWorkoutEffortsAlreadyAdded.contains("effort1_unit" + defaultUnitId + "_" + ah.effort1)) {
					dbManager.addActionEffortToWorkout(currentWorkoutActionId, setNumber, 1, defaultUnitId, ah.effort1, false);
				}
			}
			if (ah.action.effort2) {
				if (ah.effort2_unit != null) { defaultUnitId = (int)ah.effort2_unit.id; }
				else { defaultUnitId = getDefaultUnitForEffort((int)lastAction, 2); }

				if (!hashedWorkoutEffortsAlreadyAdded.contains("effort2_unit" + defaultUnitId + "_" + ah.effort2)) {
					dbManager.addActionEffortToWorkout(currentWorkoutActionId, setNumber, 2, defaultUnitId, ah.effort2, false);
				}
			}
			if (ah.action.effort3) {
				if (ah.effort3_unit != null) { defaultUnitId = (int)ah.effort3_unit.id; }
				else { defaultUnitId = getDefaultUnitForEffort((int)lastAction, 3); }

				if (!hashedWorkoutEffortsAlreadyAdded.contains("effort3_unit" + defaultUnitId + "_" + ah.effort3)) {
					dbManager.addActionEffortToWorkout(currentWorkoutActionId, setNumber, 3, defaultUnitId, ah.effort3, false);
				}
			}
			if (ah.action.effort4) {
				if (ah.effort4_unit != null) { defaultUnitId = (int)ah.effort4_unit.id; }
				else { defaultUnitId = getDefaultUnitForEffort((int)lastAction, 4); }

				if (!hashedWorkoutEffortsAlreadyAdded.contains("effort4_unit" + defaultUnitId + "_" + ah.effort4)) {
					dbManager.addActionEffortToWorkout(currentWorkoutActionId, setNumber, 4, defaultUnitId, ah.effort4, false);
				}
			}
			if (ah.action.effort5) {
				if (ah.effort5_unit != null) { defaultUnitId = (int)ah.effort5_unit.id; }
				else { defaultUnitId = getDefaultUnitForEffort((int)lastAction, 5); }

				if (!hashedWorkoutEffortsAlreadyAdded.contains("effort5_unit" + defaultUnitId + "_" + ah.effort5)) {
					dbManager.addActionEffortToWorkout(currentWorkoutActionId, setNumber, 5, defaultUnitId, ah.effort5,false);
				}
			}
			
			setNumber++;
		}
		
		return true;
	}
	
	/**
	 * Returns the unit marked default for this action and effort, or -1 when none is found. Hits
	 * are cached under "actionId_effortId", for example "12_0". Misses are not cached and query
	 * again.
	 */
	private int getDefaultUnitForEffort(int actionId, int effortId) {
		int defaultUnitId = -1;
		if (!cachedDefaultUnits.containsKey(actionId + "_" + effortId)) {
			DbEffort[] efforts = DatabaseManager.getSharedInstance(getActivity()).getEffortsForAction(actionId);

			//Find the thisEffort that matches the right id
			DbEffort currentEffort = null;
			// If several efforts share the id, the last one wins.
			for (DbEffort thisEffort : efforts) {
				if (thisEffort.effortId == effortId) {
					currentEffort = thisEffort;
				}
			}
			
			//If we have an effort (we should!), then we find the unit with isDefault set to true!
			if (currentEffort != null) {
				DbUnit defaultUnit = null;
				// The first unit marked default wins.
				for (DbUnit thisUnit : currentEffort.units) {
					if (thisUnit.isDefault) {
						defaultUnit = thisUnit;
						break;
					}
				}
				
				//Set our default unit if we have one
				if (defaultUnit != null) {
					cachedDefaultUnits.put(actionId + "_" + effortId, defaultUnit.unitId);
					defaultUnitId = defaultUnit.unitId;
				}
			} 
		} else {
			defaultUnitId = cachedDefaultUnits.get(actionId + "_" + effortId);
		}
		
		return defaultUnitId;
	}
}
