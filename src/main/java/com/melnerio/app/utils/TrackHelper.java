/*
 * Turns a tracked exercise set into display form: either a row view built from an action-history
 * record, or a one-line text summary built from per-effort values and chosen units. Both paths
 * first classify the action's efforts into weightlifting, reps with extra/assist weight, or
 * generic; this classification chooses the layout. getFirstEffortStringForAction groups stored
 * workout-effort records by set number and joins one summary per set with commas.
 * formatSecondsForDisplay is shared by both paths for any value whose unit is hours or minutes.
 */
package com.melnerio.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.melnerio.app.activities.TrackSetsActivity;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbAction;
import com.melnerio.app.db.DbEffort;
import com.melnerio.app.db.DbUnit;
import com.melnerio.app.db.DbWorkoutEffort;
import com.melnerio.app.model.oldapi.ActionHistoryInfoDict;
import com.melnerio.app.ui.track.PerformanceMultiRowTextView;
import com.melnerio.app.ui.track.PerformanceWeightliftingTextView;

import java.util.HashMap;

public class TrackHelper {

    /**
     * Builds one row view for set number setNumber (zero-based) from a history record;
     * actionEfforts controls both the layout type and which effort slots (0 to 5) are read.
     */
    @SuppressLint("UseSparseArrays")
    public static View getDisplayViewForEffort(Context ctx, int setNumber, ActionHistoryInfoDict history, DbEffort[] actionEfforts) {
        View thisRow = null;

        // Classification uses only the effort list passed in, so this path never touches the
        // database.
        TrackSetsActivity.PossibleActionType actionType = classifyAction(actionEfforts);
        if(actionType == TrackSetsActivity.PossibleActionType.REGULAR_WEIGHTLIFTING) {
            // Weightlifting rows read effort0 as weight and effort1 as reps by slot, without
            // looking at the effort names again.
            thisRow = TrackHelper.createWeightliftingSetRow(ctx);

            ((PerformanceWeightliftingTextView) thisRow).setTextLabel(((Integer) (setNumber + 1)).toString());
            ((PerformanceWeightliftingTextView) thisRow).setTextWeight(history.effort0 != 0 ? ((Double) history.effort0).toString() : "");
            ((PerformanceWeightliftingTextView) thisRow).setTextWeightLabel(history.effort0_unit != null ? String.valueOf(history.effort0_unit.name) : "");
            ((PerformanceWeightliftingTextView) thisRow).setTextReps(((Double) history.effort1).toString());
            ((PerformanceWeightliftingTextView) thisRow).setTextRepsLabel(String.valueOf(history.effort1_unit.name));
            ((PerformanceWeightliftingTextView) thisRow).setIsPR(history.is_pr);
        } else {
            // Every other action type gets a multi-row view with one line per effort that has
            // something to show.
            thisRow = TrackHelper.createMultiItemSetRow(ctx);
            ((PerformanceMultiRowTextView) thisRow).setTextLabel(((Integer) (setNumber + 1)).toString());
            ((PerformanceMultiRowTextView) thisRow).setIsPR(history.is_pr);

            // First pass: for each effort, find the unit in that effort's own unit list whose id
            // matches the unit stored in the history slot with the same effortId. If the history
            // has no unit for that slot, or no id matches, no entry is stored.
            HashMap<Integer, DbUnit> chosenUnits = new HashMap<Integer, DbUnit>();
            for(DbEffort effort : actionEfforts) {
                DbUnit chosenUnit = null;
                // Only effortIds 0 to 5 are mapped; any other id leaves chosenUnit null here and
                // its value 0.0 in the second pass.
                switch(effort.effortId) {
                case 0:
                    if(history.effort0_unit != null) {
                        chosenUnit = getChosenUnitFromArrayById(effort.units, history.effort0_unit.id);
                    }
                    break;
                case 1:
                    if(history.effort1_unit != null) {
                        chosenUnit = getChosenUnitFromArrayById(effort.units, history.effort1_unit.id);
                    }
                    break;
                case 2:
                    if(history.effort2_unit != null) {
                        chosenUnit = getChosenUnitFromArrayById(effort.units, history.effort2_unit.id);
                    }
                    break;
                case 3:
                    if(history.effort3_unit != null) {
                        chosenUnit = getChosenUnitFromArrayById(effort.units, history.effort3_unit.id);
                    }
                    break;
                case 4:
                    if(history.effort4_unit != null) {
                        chosenUnit = getChosenUnitFromArrayById(effort.units, history.effort4_unit.id);
                    }
                    break;
                case 5:
                    if(history.effort5_unit != null) {
                        chosenUnit = getChosenUnitFromArrayById(effort.units, history.effort5_unit.id);
                    }
                    break;
                }

                if(chosenUnit != null) {
                    chosenUnits.put(effort.effortId, chosenUnit);
                }
            }

            // Second pass: turn each effort, in array order, into a label/value/unit row using the
            // units resolved above.
            for(int rowNum = 0; rowNum < actionEfforts.length; rowNum++) {
                DbEffort thisEffort = actionEfforts[rowNum];

                // Without any extra/assist weight or type, the second row is left out
                if(actionType == TrackSetsActivity.PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA) {
                    // The skip uses array position 1, not effortId, so it depends on the
                    // extra/assist effort being second in the list.
                    if(history.effort3 == 0.0) {
                        if(history.effort2_unit == null) {
                            if(rowNum == 1) {
                                continue;
                            }
                        }
                    }
                }

                DbUnit chosenUnit = null;
                if(chosenUnits.containsKey(thisEffort.effortId)) {
                    chosenUnit = chosenUnits.get(thisEffort.effortId);
                }

                // Value slot is picked by effortId, the same slot numbering used for the units
                // above.
                double chosenValue = 0.0;
                switch(thisEffort.effortId) {
                case 0:
                    chosenValue = history.effort0;
                    break;
                case 1:
                    chosenValue = history.effort1;
                    break;
                case 2:
                    chosenValue = history.effort2;
                    break;
                case 3:
                    chosenValue = history.effort3;
                    break;
                case 4:
                    chosenValue = history.effort4;
                    break;
                case 5:
                    chosenValue = history.effort5;
                    break;
                }

                String valueText = null;
                String unitText = null;

                // For dropdown-only efforts the shown text is a unit name, never a number. If no
                // unit was resolved, the stored value is treated as an index into the units, e.g.
                // 2.0 rounds to units[2].
                if(thisEffort.dropdownOnly) {
                    if(chosenUnit != null) {
                        valueText = chosenUnit.name;
                    } else {
                        valueText = thisEffort.units[(int)Math.round(chosenValue)].name;
                    }

                } else if(chosenValue != 0) {
                    // Time units are first converted to seconds, e.g. 1.5 hours becomes 5400
                    // seconds and displays as "1h:30m:00s".
                    if(chosenUnit != null && (chosenUnit.isHours || chosenUnit.isMinutes)) {
                        if(chosenUnit.isHours) {
                            chosenValue = (60*chosenValue)*60;
                        }
                        if(chosenUnit.isMinutes) {
                            chosenValue = (60*chosenValue);
                        }

                        valueText = formatSecondsForDisplay(chosenValue);
                    } else {
                        // Whole numbers lose their trailing ".0", so 12.0 shows as "12" while 12.5
                        // stays "12.5".
                        String pickedValueStr = ((Double) chosenValue).toString();
                        if(pickedValueStr.endsWith(".0")) {
                            pickedValueStr = pickedValueStr.substring(0, pickedValueStr.indexOf("."));
                        }
                        valueText = pickedValueStr;

                        if(chosenUnit != null) {
                            // A "%" unit shows its abbreviation; every other unit shows its full
                            // name.
                            if(chosenUnit.abbr.equals("%")) {
                                unitText = chosenUnit.abbr;
                            } else {
                                unitText = chosenUnit.name;
                            }
                        }
                    }
                }
                if(valueText != null) {
                    ((PerformanceMultiRowTextView) thisRow).addRow(thisEffort.name, valueText, unitText);
                }
            }
        }

        return thisRow;
    }

    /**
     * Builds a one-line summary of a single set. workoutEffortValues maps each effort to its
     * entered value, and chosenUnits maps effortId to the selected unit. The format depends on the
     * action type, which is looked up through the database.
     */
    public static String getDisplayStringForEffort(Context ctx, DbAction action, HashMap<DbEffort, Double> workoutEffortValues, HashMap<Integer, DbUnit> chosenUnits) {
        String result = "";

        TrackSetsActivity.PossibleActionType actionType = TrackHelper.classifyAction(action, ctx);
        if(actionType == TrackSetsActivity.PossibleActionType.REGULAR_WEIGHTLIFTING) {
            double weight = 0.0;
            int reps = 0;
            String unitAbbr = "";
            // Unit for slot 0 is the default; it is replaced below when an effort named "weight"
            // is found.
            if(chosenUnits.containsKey(0)) {
                unitAbbr = chosenUnits.get(0).abbr;
            }

            // Efforts are matched by name, ignoring case, rather than by position, because the
            // map's key order is not fixed.
            for(DbEffort thisEffort : workoutEffortValues.keySet()) {
                if(thisEffort.name.toLowerCase().equals("reps")) {
                    reps = (int) Math.round(workoutEffortValues.get(thisEffort));
                } else if(thisEffort.name.toLowerCase().equals("weight")) {
                    weight = workoutEffortValues.get(thisEffort);
                    unitAbbr = chosenUnits.get(thisEffort.effortId).abbr;
                }

            }

            result = "";
            // Whole weights print without a decimal, so 20.0 with 8 reps gives "20 <abbr> x 8
            // reps", and 22.5 gives "22.5 <abbr> x 8 reps".
            if(weight == Math.floor(weight)) {
                result += String.valueOf((int)weight);
            } else {
                result += String.valueOf(weight);
            }

            result += " " + unitAbbr + " x " + reps + " reps";

        } else if(actionType == TrackSetsActivity.PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA) {
            int reps = 0;
            double weight = 0.0;
            String type = "";

            for(DbEffort thisEffort : workoutEffortValues.keySet()) {
                if(thisEffort.name.toLowerCase().equals("reps")) {
                    reps = (int) Math.round(workoutEffortValues.get(thisEffort));
                } else if(thisEffort.name.equals("Extra/Assist Wt")) {
                    weight = workoutEffortValues.get(thisEffort);
                } else if(thisEffort.name.toLowerCase().equals("type")) {
                    if(chosenUnits.get(thisEffort.effortId) != null) {
                        type = chosenUnits.get(thisEffort.effortId).name;
                    }
                }
            }

            // With no positive extra/assist weight the summary is just the reps, e.g. "8 reps".
            // Otherwise it becomes "8 reps || <type> || 10 <abbr>", taking the abbreviation from
            // the unit chosen for slot 3.
            result = reps + " reps";
            if(weight > 0) {
                result += " || " + type + " || ";

                if(weight == Math.floor(weight)) {
                    result += String.valueOf((int)weight);
                } else {
                    result += String.valueOf(weight);
                }

                result += " " + chosenUnits.get(3).abbr;
            }
        } else if(actionType == TrackSetsActivity.PossibleActionType.GENERIC) {
            // Generic summary appends " || " plus one segment per effort, in HashMap iteration
            // order. Efforts with no chosen unit add nothing.
            for(DbEffort thisEffort : workoutEffortValues.keySet()) {
                DbUnit chosenUnit = chosenUnits.get(thisEffort.effortId);
                if(thisEffort.dropdownOnly && chosenUnit != null) {
                    result += " || " + chosenUnit.name;
                } else {
                    if(chosenUnit != null) {
                        Double inputValue = workoutEffortValues.get(thisEffort);
                        // Hours and minutes are converted to seconds before formatting, e.g. 2
                        // minutes gives "02m:00s". Other units print the raw Double followed by
                        // the unit name.
                        if(chosenUnit.isHours || chosenUnit.isMinutes) {
                            if(chosenUnit.isHours) {
                                inputValue = inputValue*60*60;
                            } else if(chosenUnit.isMinutes) {
                                inputValue = inputValue*60;
                            }

                            result += " || " + formatSecondsForDisplay(inputValue);
                        } else {
                            result += " || " + inputValue + " " + chosenUnit.name;
                        }
                    }
                }
            }

            // Removes the separator in front of the first segment, so " || a || b" becomes "a ||
            // b".
            if(result.startsWith(" || ")) {
                result = result.substring(" || ".length());
            }
        }

        return result;
    }

    /**
     * Plain factory for the two-field weightlifting row used by getDisplayViewForEffort.
     */
    private static View createWeightliftingSetRow(Context ctx){
        return new PerformanceWeightliftingTextView( ctx );
    }

    /**
     * Plain factory for the labelled multi-line row used by every non-weightlifting action.
     */
    private static View createMultiItemSetRow(Context ctx){
        return new PerformanceMultiRowTextView( ctx );
    }

    /**
     * Checks run in order and the first match wins. This overload loads the action's efforts from
     * the shared DatabaseManager, once per check.
     */
    public static TrackSetsActivity.PossibleActionType classifyAction(DbAction action, Context ctx) {
        return isActionStandardWeightLifting(action, ctx) ? TrackSetsActivity.PossibleActionType.REGULAR_WEIGHTLIFTING :
            isActionRepsWithExtraOrAssist(action, ctx) ? TrackSetsActivity.PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA :
                TrackSetsActivity.PossibleActionType.GENERIC;
    }

    /**
     * Same precedence as the database overload, but works only on the given efforts, so an action
     * that also has extra/assist weight is still weightlifting if the weightlifting test passes
     * first.
     */
    public static TrackSetsActivity.PossibleActionType classifyAction(DbEffort[] actionEfforts) {
        return isActionStandardWeightLifting(actionEfforts) ? TrackSetsActivity.PossibleActionType.REGULAR_WEIGHTLIFTING :
            isActionRepsWithExtraOrAssist(actionEfforts) ? TrackSetsActivity.PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA :
                TrackSetsActivity.PossibleActionType.GENERIC;
    }

    /**
     * Loads the action's efforts by action_id, then applies the array-based test.
     */
    private static boolean isActionStandardWeightLifting(DbAction action, Context ctx) {
        DatabaseManager databaseManager = DatabaseManager.getSharedInstance(ctx);
        DbEffort[] currentEfforts = databaseManager.getEffortsForAction(action.action_id);

        return TrackHelper.isActionStandardWeightLifting(currentEfforts);
    }

    /**
     * True only when there are exactly two efforts, the first named "weight" and the second
     * "reps", ignoring case. For example, ["Weight", "Reps"] passes, while ["Reps", "Weight"] or
     * any three-effort list fails.
     */
    private static boolean isActionStandardWeightLifting(DbEffort[] currentEfforts) {
        boolean result = false;
        boolean hasKgOrLb = false;
        boolean hasReps = false;

        if(currentEfforts.length == 2) {
            if(currentEfforts[0].name.toLowerCase().equals("weight")) {
                hasKgOrLb = true;
            }

            if(currentEfforts[1].name.toLowerCase().equals("reps")) {
                hasReps = true;
            }

            if(hasKgOrLb && hasReps) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Loads the action's efforts by action_id, then applies the array-based test.
     */
    private static boolean isActionRepsWithExtraOrAssist(DbAction action, Context ctx) {
        DatabaseManager databaseManager = DatabaseManager.getSharedInstance(ctx);
        DbEffort[] currentEfforts = databaseManager.getEffortsForAction(action.action_id);

        return TrackHelper.isActionRepsWithExtraOrAssist(currentEfforts);
    }

    /**
     * True when any effort is named "reps" (case-insensitive) and any effort is named exactly
     * "Extra/Assist Wt". Order and count of efforts do not matter.
     */
    private static boolean isActionRepsWithExtraOrAssist(DbEffort[] currentEfforts) {
        boolean result = false;
        boolean hasReps = false;
        boolean hasAssistOrExtra = false;

        for(DbEffort thisEffort : currentEfforts) {
            if(thisEffort.name.toLowerCase().equals("reps")) {
                hasReps = true;
            }

            if(thisEffort.name.equals("Extra/Assist Wt")) {
                hasAssistOrExtra = true;
            }
        }

        result = hasReps && hasAssistOrExtra;

        return result;
    }

    /**
     * Turns a seconds value into text. Hours are not zero-padded, minutes and seconds are padded
     * to two digits, and fractional seconds are truncated.
     */
    public static String formatSecondsForDisplay(double secondsValue) {
        String result = "";
        if(secondsValue >= 3600) {
            // For 3725 seconds: hours = 1, minutes = floor(125 / 60) = 2, seconds = 125 - 120 = 5,
            // giving "1h:02m:05s".
            int hours = (int)Math.floor(secondsValue/3600);
            int minutes = (int)Math.floor((secondsValue - ((hours*60.0)*60))/60);
            int seconds = (int)(secondsValue - ((hours*60.0)*60) - minutes*60);

            result = hours + "h:";
            if(minutes > 9) {
                result += minutes + "m:";
            } else {
                result += "0" + minutes + "m:";
            }
            if(seconds > 9) {
                result += seconds + "s";
            } else {
                result += "0" + seconds + "s";
            }
        } else if(secondsValue >= 60) {
            // For 75 seconds: minutes = 1, seconds = 15, giving "01m:15s"; no hours field appears
            // below 3600.
            int minutes = (int)Math.floor(secondsValue/60);
            int seconds = (int)(secondsValue - minutes*60);

            if(minutes > 9) {
                result += minutes + "m:";
            } else {
                result += "0" + minutes + "m:";
            }
            if(seconds > 9) {
                result += seconds + "s";
            } else {
                result += "0" + seconds + "s";
            }
        } else {
            // Below 60 only seconds are shown, e.g. 7.9 becomes "07s".
            result = (int)secondsValue + "s";
            if((int)secondsValue < 10) {
                result = "0" + result;
            }
        }

        return result;
    }

    @Deprecated
    public static boolean isServiceRunning(Context ctx) {
        return false;
    }

    /**
     * Returns the first unit whose unitId equals id, or null when none matches or the array is
     * empty.
     */
    private static DbUnit getChosenUnitFromArrayById(DbUnit[] units, long id) {
        DbUnit result = null;

        for(DbUnit thisUnit : units) {
            if(thisUnit.unitId == id) {
                result = thisUnit;
                break;
            }
        }

        return result;
    }

    @SuppressLint("UseSparseArrays")
    public static String getFirstEffortStringForAction(Context ctx, DbAction action, DbEffort[] actionDbEfforts, DbWorkoutEffort[] actionEfforts) {
        String resultString = "";
        int lastSetDone = 0;

        HashMap<DbEffort, Double> workoutEffortValues = new HashMap<DbEffort, Double>();
        HashMap<Integer, DbUnit> chosenUnits = new HashMap<Integer, DbUnit>();

        int numProcessedEfforts = 0;
        for(int effortIndex = 0; effortIndex < actionEfforts.length; effortIndex++) {
            DbWorkoutEffort workoutEffort = actionEfforts[effortIndex];
            // A higher set number flushes the values gathered so far as one summary, then clears
            // both maps so the new set starts empty.
            if(workoutEffort.setNumber > lastSetDone) {
                if(resultString.length() != 0) {
                    resultString += ", ";
                }
                resultString += getDisplayStringForEffort(ctx, action, workoutEffortValues, chosenUnits);

                lastSetDone = workoutEffort.setNumber;

                workoutEffortValues.clear();
                chosenUnits.clear();
            }

            DbEffort chosenEffort = null;
            // Resolves the record's effort id against the action's effort definitions; the first
            // match is used.
            for(DbEffort thisEffort : actionDbEfforts) {
                if(thisEffort.effortId == workoutEffort.effort) {
                    chosenEffort = thisEffort;
                    break;
                }
            }

            DbUnit chosenUnit = null;
            // Resolves the stored unit id within that effort's own units; chosenUnit stays null
            // when nothing matches.
            for(DbUnit thisUnit : chosenEffort.units) {
                if(thisUnit.unitId == workoutEffort.unitId) {
                    chosenUnit = thisUnit;
                    break;
                }
            }

            // Because DbEffort is the map key, a second record for the same effort in one set
            // overwrites the first.
            workoutEffortValues.put(chosenEffort, workoutEffort.value);
            chosenUnits.put(chosenEffort.effortId, chosenUnit);
            numProcessedEfforts++;
        }

        // Flushes the final set, which has no following higher set number to trigger it inside the
        // loop.
        if(!chosenUnits.isEmpty()) {
            if(resultString.length() != 0) {
                resultString += ", ";
            }
            resultString += getDisplayStringForEffort(ctx, action, workoutEffortValues, chosenUnits);
        }

        if(numProcessedEfforts < actionEfforts.length - 1) {
            resultString += "...";
        }

        return resultString;
    }
}
