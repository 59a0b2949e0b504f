package com.melnerio.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbAction;
import com.melnerio.app.db.DbEffort;
import com.melnerio.app.db.DbUnit;
import com.melnerio.app.db.DbWorkoutEffort;
import com.melnerio.app.http.API;
import com.melnerio.app.ui.CustomBoldTypefaceSpan;
import com.melnerio.app.ui.CustomTypefaceSpan;
import com.melnerio.app.ui.InterceptableRelativeLayout;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.TrackHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.simonvt.widget.NumberPicker;

public class TrackSetsActivity extends BaseFitActivity {
	
	public static enum PossibleActionType {
		REGULAR_WEIGHTLIFTING,
		REPS_WITH_ASSIST_OR_EXTRA,
		GENERIC
	};
	
	private boolean isUserMetric = false;
	
	private PossibleActionType currentActionType = null;
	
	private InterceptableRelativeLayout mUIContainer;
	private RelativeLayout mFTUEContainer;
	private SharedPreferences mSharedPrefs;
	private boolean mHavePostedEditedEvent = false;
	
	private DbAction currentAction;
	private DbEffort[] currentEfforts;
	private DbUnit currentChosenEffortUnit;
	private DbEffort currentChosenEffort;
	/**
	 * Keyed by effort id. Weightlifting reads key 0 for weight, and the load code treats effort id
	 * 3 as the extra/assist weight.
	 */
	private HashMap<Integer, DbUnit> chosenUnits;
	/**
	 * 0-based index of the selected row. It matches that row's tag, and the row label shows
	 * currentSet + 1.
	 */
	private int currentSet;
	private int currentWorkoutId;
	private int currentWorkoutActionId;
	/**
	 * Not a count: numSets is the index of the last row, so linearLayoutSets normally holds
	 * numSets + 1 children. updateSets appends a row whenever the child count differs from numSets
	 * + 1.
	 */
	private int numSets;
	private Button addSetButton;
	private ScrollView scrollViewSets;
	private LinearLayout linearLayoutSets;
	private NumberPicker numPickerActivitySwitcher;
	private TextView numPickerLabelTop;
	/**
	 * Parallel to currentEfforts, one slot per effort. null means the effort was never set and 0.0
	 * means an explicit zero. Time efforts hold seconds and dropdown efforts hold an index into
	 * that effort's units.
	 */
	private Double[] currentNumberPickerValues;
	/**
	 * Clamps the picked value to the current unit's inputMax, stores it in the effort's slot, then
	 * redraws the current row.
	 */
	private NumberPicker.OnValueChangeListener onWeightValueChangedListener = 
		new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				double currentValue = getCurrentNumberPickerValue();
				int numReps = numPickerReps.getValue();
				
				// We have to make sure the latest value we have is within the threshold of the current unit
				if ( currentChosenEffortUnit != null ) {
					
					if ( currentChosenEffortUnit.isHours || currentChosenEffortUnit.isMinutes ) {

						double inputMaxSeconds = 0;
						
						if ( currentChosenEffortUnit.isHours ) {
							// A max in the unit's own scale becomes seconds: an hours unit with
							// inputMax 2 gives 7200, which splits to [2, 0, 0].
							inputMaxSeconds = currentChosenEffortUnit.inputMax * 60 * 60;
						} else if ( currentChosenEffortUnit.isMinutes ) {
							inputMaxSeconds = currentChosenEffortUnit.inputMax * 60;
						}
						
						// Over the max, the pickers are forced to the max and the value is
						// clamped. forceFinishFling stops the wheel's momentum so it can't scroll
						// past again.
						if ( currentValue > inputMaxSeconds ) {
							int[] maxValues = splitValueForNumberPickers(inputMaxSeconds);
							if ( maxValues.length == 3 ) {
								numPickerHundred.setValue(maxValues[0]);
								numPickerTen.setValue(maxValues[1]);
								numPickerOne.setValue(maxValues[2]);
								numPickerDecimal.setValue(0);
							} else if ( maxValues.length == 2 ) {
								numPickerTen.setValue(maxValues[0]);
								numPickerOne.setValue(maxValues[1]);
								numPickerDecimal.setValue(0);
							} else if ( maxValues.length == 1 ) {
								numPickerOne.setValue(maxValues[0]);
								numPickerDecimal.setValue(0);
							}
							
							currentValue = inputMaxSeconds;
							picker.forceFinishFling();
						}
						
					} else {
						double inputMax = currentChosenEffortUnit.inputMax;

						// Just to drop portions of some decimals
						inputMax = Math.round(inputMax * 10)/10.0;
						int inputMaxDecimal = (int) Math.round( (inputMax-Math.floor(inputMax)) * 10 );
						
						// With half steps, any fractional max is cut to its whole part: 452.5
						// becomes 452 with decimal 0.
						if ( currentChosenEffortUnit.resolution == 0.5 && inputMaxDecimal != 0 ) {
							inputMaxDecimal = 0;
							inputMax = (int) inputMax;
						}
						
						if ( currentValue > inputMax ) {
							int[] maxValues = splitValueForNumberPickers(inputMax);
							if ( maxValues.length == 3 ) {
								numPickerHundred.setValue(maxValues[0]);
								numPickerTen.setValue(maxValues[1]);
								numPickerOne.setValue(maxValues[2]);
							} else if ( maxValues.length == 2 ) {
								numPickerTen.setValue(maxValues[0]);
								numPickerOne.setValue(maxValues[1]);
							} else if ( maxValues.length == 1 ) {
								numPickerOne.setValue(maxValues[0]);
							}
							
							if ( numPickerDecimal.isEnabled() ) {
								// If max is floating, set the appropriate thing
								if ( currentChosenEffortUnit.resolution == 0.5 ) {
									if ( inputMaxDecimal == 5 ) {
										numPickerDecimal.setValue(1);
									} else {
										numPickerDecimal.setValue(0);
									}
								} else if ( currentChosenEffortUnit.resolution == 0.1 ) {
									numPickerDecimal.setValue(inputMaxDecimal);
								} else if ( currentChosenEffortUnit.resolution > 0 && currentChosenEffortUnit.resolution < 1 ) {
									numPickerDecimal.setValue( (int) Math.round((inputMax-Math.floor(inputMax)) / currentChosenEffortUnit.resolution) );
								}
							}

							currentValue = inputMax;
							picker.forceFinishFling();
						}
					}

				}
				
				// If we're using efforts, set those too! 
				if ( currentChosenEffort != null && currentNumberPickerValues != null ) {
					// Store this, but in the corresponding array spot
					int indexInArray = -1;
					// Finds the effort's slot by _id. If it isn't found, nothing is stored, but
					// the row is still redrawn.
					for ( int pos = 0; pos < currentEfforts.length; pos++ ) {
						if ( currentEfforts[pos]._id == currentChosenEffort._id ) {
							indexInArray = pos;
							break;
						}
					}
					
					if ( indexInArray != -1 ) {
						// Set this position on the corresponding array
						// If this effort is supposed to be NULL when it's zero AND it is, then DON'T issue a default 0.0!
						// NULL is distinct from ZERO.
						// Meaning: 0.0 means this effort was EXPLICITLY set to zero: In a combo box, that means a default option.
						// Meaning: NULL means this effort was NEVER set: In a combo box, that means there's no choice set.
						if ( currentChosenEffort.dropdownOnly || currentValue != 0 ) {
							// Dropdown-only efforts WANT to save zero: That's the default.
							currentNumberPickerValues[indexInArray] = currentValue;
						} else {
							currentNumberPickerValues[indexInArray] = null;
						}
					}
				}
				
				updateSets(currentValue, numReps);
			}
		};
		
	private NumberPicker numPickerHundred;
	private NumberPicker numPickerTen;
	private NumberPicker numPickerOne;
	private NumberPicker numPickerDecimal;
	private NumberPicker numPickerFarLeft;
	private NumberPicker numPickerEfforts;
	private NumberPicker numPickerReps;
	private NumberPicker.OnValueChangeListener onRepValueChangedListener = 
		new NumberPicker.OnValueChangeListener() {
		
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			double currentWeight = getCurrentNumberPickerValue();
			int numReps = numPickerReps.getValue();
			
			updateSets(currentWeight, numReps);
		}
	};
	
	/**
	 * For a dropdown effort the far-left index is itself the value. Otherwise this is the
	 * assisted/weighted picker and the digit value is stored unchanged. Here 0 is stored, never
	 * null.
	 */
	private NumberPicker.OnValueChangeListener onFarLeftPickerValueChanged =
		new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				double currentValue = getCurrentNumberPickerValue();
				int numReps = numPickerReps.getValue();
				
				if ( currentChosenEffort != null ) {
					if ( currentChosenEffort.dropdownOnly ) {
						currentValue = newVal;
					}
					
					// Store this, but in the corresponding array spot
					int indexInArray = -1;
					for ( int pos = 0; pos < currentEfforts.length; pos++ ) {
						if ( currentEfforts[pos]._id == currentChosenEffort._id ) {
							indexInArray = pos;
							break;
						}
					}
					
					if ( indexInArray != -1 ) {
						// Set this position on the corresponding array
						currentNumberPickerValues[indexInArray] = currentValue;
					}
				}
				
				updateSets(currentValue, numReps);
			}
		};
	
	/**
	 * newVal must be a valid index into currentEfforts. Other code calls this directly with oldVal
	 * -1 to force the inputs to be rebuilt.
	 */
	private NumberPicker.OnValueChangeListener onEffortsPickerValueChanged =
		new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				DbEffort chosenEffort = currentEfforts[newVal];
				currentChosenEffort = chosenEffort;
				
				// Ok, now we have to setup the other pickers to display the current effort...
				setupInputsForEffort(chosenEffort);
			}
		};
		
	private RelativeLayout detailButton;
	private RelativeLayout addNotesButton;
	private RelativeLayout performanceButton;
	private TextView addNotesLabel;
	private String notes;
	private int mNumActionsInWorkout;
		

	
		/**
		 * Example: with two rows (numSets 1), numSets and currentSet become 2. updateSets sees 2
		 * children, not 3, and appends a third row with the current picker values.
		 */
		private View.OnClickListener onAddSetClickListener =
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This should trigger a "number picker changed" event once we change a
					// child of the linear layout
					currentSet = numSets;
					numSets++;
					currentSet++;
					double currentWeight = getCurrentNumberPickerValue();
					int numReps = numPickerReps.getValue();
					updateSets(currentWeight, numReps);
				}
			};
			
		private View.OnClickListener onDetailButtonClickListener =
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TrackSetsActivity.this);
			        builder.setTitle(currentAction.name)
			        	   .setMessage(currentAction.description)
			               .setPositiveButton("Got It!", new DialogInterface.OnClickListener() {
							
			            	   @Override
							public void onClick(DialogInterface dialog, int id) {
			            		   // Nope.
							}
						});
			        AlertDialog dialog = builder.create();
			        dialog.show();
				}
			};
		
		private View.OnClickListener onPerformanceButtonClickListener =
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Rows are written to the database before leaving for the performance screen.
					saveThisActionToDb();
					
					Intent i = new Intent(getApplicationContext(), TrackPerformanceActivity.class);
					i.putExtra("action_id", currentAction.action_id);
					i.putExtra("action_name", currentAction.name);
					startActivity(i);
					
					TrackSetsActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
				}
			};
		
		private View.OnClickListener onAddNoteButtonClickListener =
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LayoutInflater factory = LayoutInflater.from(getApplicationContext());
		            final View textEntryView = factory.inflate(R.layout.ui_track_notes_view, null);
	            	final EditText notesEditText = (EditText) textEntryView.findViewById(R.id.ui_track_notes_edittext);
	            	if ( notes != null && notes.length() > 0 ) {
	            		notesEditText.setText(notes);
	            	} else {
	            		notesEditText.setHint("Make Shakespeare proud!");
	            	}
					FontHelper fontUtil = FontHelper.getInstance(getApplicationContext());
					notesEditText.setTypeface(fontUtil.getFont());
						
					AlertDialog.Builder builder = new AlertDialog.Builder(TrackSetsActivity.this);
			        builder.setTitle("Add a Note")
			        	   .setView(textEntryView)
			               .setPositiveButton("Save", new DialogInterface.OnClickListener() {
							
			            	   public void onClick(DialogInterface dialog, int id) {
			            		   // Trimmed, so a note of only spaces resets the label to "Add
			            		   // Note".
			            		   notes = notesEditText.getText().toString().trim();
			            		   if ( notes.length() > 0 ) {
			            			   addNotesLabel.setText("Note Added");
			            			   addNotesLabel.setTextColor(Color.parseColor("#ff000000"));
			            		   } else {
			            			   addNotesLabel.setText("Add Note");
			            			   addNotesLabel.setTextColor(Color.parseColor("#CC000000"));
			            		   }
			            	   }
			               })
			                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                         dialog.cancel();
			                    }
			               });
			        AlertDialog dialog = builder.create();
			        dialog.show();
				}
			};
			
		private View.OnClickListener onSetRowClickListener = 
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Check if they clicked on the already selected row. If so, do nothing
					if ( v.getTag() == null ||
						 Integer.valueOf(v.getTag().toString()) != currentSet ) {
						// Reset ALL backgrounds/style
						for ( int i = 0; i < linearLayoutSets.getChildCount(); i++ ) {
							// 0xDDDDDD has a zero alpha byte, so this clears the highlight rather
							// than painting grey.
							linearLayoutSets.getChildAt(i).findViewById(R.id.ui_track_activity_set_number).setBackgroundColor(0xDDDDDD);
							((TextView)linearLayoutSets.getChildAt(i).findViewById(R.id.ui_track_activity_set_number)).setTextColor(Color.WHITE);
						}
						
						// Set background for this row
						v.findViewById(R.id.ui_track_activity_set_number).setBackgroundDrawable(getResources().getDrawable(R.drawable.numberpicker_selection_divider));
						((TextView)v.findViewById(R.id.ui_track_activity_set_number)).setTextColor(Color.WHITE);
						
						// Now let's find out the height of the row... we know what number this is. Let's 
						// tell the scrollview that we're RELATIVE TO THE SCROLLVIEW WE'RE IN
						final int positionOfThisRow = linearLayoutSets.indexOfChild(v);
						// Assumes every row has the same height.
						final int positionInScrollTop = v.getHeight() * positionOfThisRow + linearLayoutSets.getTop();
						
						// Scrolls only when the row sits above the visible top. Rows further down
						// are left alone.
						if ( scrollViewSets.getScrollY() > positionInScrollTop ) {
							scrollViewSets.post(new Runnable() {
								
								@Override
								public void run() {
									scrollViewSets.smoothScrollTo(0, positionInScrollTop);
								}
							});
						}
						
						// Set current values
						if ( currentActionType == PossibleActionType.REGULAR_WEIGHTLIFTING ) {
							double weight = Double.valueOf(v.findViewById(R.id.ui_track_activity_set_weight).getTag().toString());
							int reps = Integer.valueOf(v.findViewById(R.id.ui_track_activity_set_reps).getTag().toString());
							// Set before the pickers change, so later picker edits write into this
							// row.
							currentSet = Integer.valueOf(v.getTag().toString());
							changePickersTo(weight, reps);
						} else if ( currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
							LinearLayout multiRowContainer = (LinearLayout) v.findViewById(R.id.ui_track_activity_set_multi_row_container);
							LinearLayout thisEffortRow;
							int reps = 0;
							double weight = 0;
							String type = "";
							for ( int i = 0; i < multiRowContainer.getChildCount(); i++ ) {
								if ( currentEfforts[i].name.toLowerCase().equals("reps") ) {
									thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(i);
									reps = Integer.valueOf( thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value).getTag().toString() );
								} 
								
								if ( currentEfforts[i].name.equals("Extra/Assist Wt") ) {
									thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(i);
									weight = Double.valueOf( thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value).getTag().toString() );
								}
								
								if ( currentEfforts[i].name.toLowerCase().equals("type") ) {
									thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(i);
									type = thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value).getTag().toString().toLowerCase();
								}
							}
							
							currentSet = Integer.valueOf(v.getTag().toString());
							changePickersTo(weight, reps);
							
							// Change the really left picker if its Assisted or Weighted
							if ( type.equals("assisted") ) {
								numPickerFarLeft.setValue(0);
							} else if ( type.equals("weighted") ) {
								numPickerFarLeft.setValue(1);
							}
						} else if ( currentActionType == PossibleActionType.GENERIC ) {
							LinearLayout multiRowContainer = (LinearLayout) v.findViewById(R.id.ui_track_activity_set_multi_row_container);
							// The row's snapshot becomes the live array, and the inputs are
							// rebuilt from effort 0.
							currentNumberPickerValues = (Double[])multiRowContainer.getTag();
							currentSet = Integer.valueOf(v.getTag().toString());
							
							onEffortsPickerValueChanged.onValueChange(numPickerEfforts, -1, 0);
						}
					} else {
						// We'll... we'll do nothing. 
						Logger.log(Log.INFO, Constants.TAG, "Ignoring click on row because it's already selected");
					}
				}
			};
				
		private View.OnLongClickListener onSetRowLongClickListener =
			new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Unless there are sets to delete, return FALSE
					if ( numSets == 0 ) {
						return false;
					}
					
					// Otherwise, this is the row marked... if you press yes, we're going to delete the set
					final int selectedSet = Integer.valueOf(v.getTag().toString());
					String setDescription = "";
					if ( currentActionType == PossibleActionType.REGULAR_WEIGHTLIFTING ) {
						int reps = Integer.valueOf(v.findViewById(R.id.ui_track_activity_set_reps).getTag().toString());
						double weight = Double.valueOf(v.findViewById(R.id.ui_track_activity_set_weight).getTag().toString());
						
						setDescription = reps+"x";
						// Whole weights drop the ".0", giving e.g. "8x100" plus the unit
						// abbreviation.
						if ( weight == Math.floor(weight) ) {
							setDescription += (int)weight;
						} else {
							setDescription += weight;
						}
						setDescription += " "+chosenUnits.get(0).abbr;
						
					} else if ( currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
						LinearLayout multiRowContainer = (LinearLayout) v.findViewById(R.id.ui_track_activity_set_multi_row_container);
						LinearLayout thisEffortRow;
						int reps = 0;
						double weight = 0;
						String type = "";
						for ( int i = 0; i < multiRowContainer.getChildCount(); i++ ) {
							if ( currentEfforts[i].name.toLowerCase().equals("reps") ) {
								thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(i);
								reps = Integer.valueOf( thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value).getTag().toString() );
							} 
							
							if ( currentEfforts[i].name.equals("Extra/Assist Wt") ) {
								thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(i);
								weight = Double.valueOf( thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value).getTag().toString() );
							}
							
							if ( currentEfforts[i].name.toLowerCase().equals("type") ) {
								thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(i);
								type = thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value).getTag().toString().toLowerCase();
							}
						}
						setDescription = reps+" reps";
						if ( weight > 0 ) {
							setDescription += " || "+ type + " || "+weight+" "+chosenUnits.get(3).abbr;
						}
							
					} else if ( currentActionType == PossibleActionType.GENERIC ) {
						LinearLayout multiRowContainer = (LinearLayout) v.findViewById(R.id.ui_track_activity_set_multi_row_container);
						Double[] effortValues = (Double[])multiRowContainer.getTag();
						String thisDescription = "";
						int unitIndex;
						
						for ( int i = 0; i < currentEfforts.length; i++ ) {
							if ( currentEfforts[i].dropdownOnly ) {
								// Display unit list option
								
								// Has this option been set? If not, continue silently
								if ( effortValues[i] != null ) {
									// The stored dropdown value is an index into that effort's
									// units.
									unitIndex = (int)Math.round(effortValues[i]);
									DbUnit chosenUnit = currentEfforts[i].units[unitIndex];
									
									thisDescription += " || "+chosenUnit.name;
								}
							} else {
								// Display that number with the chosen unit
								DbUnit chosenUnit = chosenUnits.get(currentEfforts[i].effortId);
								Double valueToSave = effortValues[i];
								
								if ( chosenUnit != null && valueToSave != null ) {
									// If it's seconds/minutes/hours, show the timer version
									if ( chosenUnit.isHours || chosenUnit.isMinutes ) {
										thisDescription += " || "+TrackHelper.formatSecondsForDisplay(valueToSave.doubleValue());
									} else {
										thisDescription += " || "+valueToSave + " " + chosenUnit.name;
									}
								}
							}
						}
						
						// Removes the leading separator left by the first appended part.
						if ( thisDescription.startsWith(" || ") ) {
							 thisDescription = thisDescription.replaceFirst(" \\|\\| ", "");
						}
						setDescription += thisDescription;
					}
					
			        AlertDialog.Builder builder = new AlertDialog.Builder(TrackSetsActivity.this);
			        builder.setTitle("Delete Set?")
			               .setMessage(setDescription)
			               .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			            	   public void onClick(DialogInterface dialog, int id) {
			            		   // Remove this selected row
			            		   removeAndRenumberSets(selectedSet);
			            		   dialog.dismiss();
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
		                         	dialog.cancel();
		                    }
					});
			        AlertDialog dialog = builder.create();
			        dialog.show();
					
			        return true;
				}

			};
				
			private View.OnClickListener onNumPickerLabelClickListener =
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// No dialog when there is no effort, a dropdown effort or only one unit to choose from.
						if ( currentChosenEffort == null || currentChosenEffort.dropdownOnly || currentChosenEffort.units.length == 1 ) {
							return;
						}
						
						String[] unitsOptions = new String[currentChosenEffort.units.length];
						int currentlyChosenUnitIndex = -1;
						for ( int i = 0; i < currentChosenEffort.units.length; i++ ) {
							unitsOptions[i] = currentChosenEffort.units[i].name;
							// Preselects the current unit. -1 leaves nothing checked.
							if ( currentChosenEffort.units[i].unitId == currentChosenEffortUnit.unitId ) {
								currentlyChosenUnitIndex = i;
							}
						}
						
				        AlertDialog.Builder builder = new AlertDialog.Builder(TrackSetsActivity.this);
				        builder.setTitle("Change Input Unit")
				        	   .setSingleChoiceItems(unitsOptions, currentlyChosenUnitIndex, new DialogInterface.OnClickListener() {
								
				        		   @Override
				        		   public void onClick(DialogInterface dialog, int which) {

				        			   dialog.dismiss();
				        			   
				        			   onEffortUnitChangeRequested(which);
				        		   }
				        	   });
				        
				        builder.show();
					}
				};
				
				private NumberPicker.OnValueChangeListener onActivitySwitcherValueChanged =
					new NumberPicker.OnValueChangeListener() {
						
						@Override
						public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
							// Only a call with equal old and new values switches action. A call
							// with differing values just asks the picker to notify again after 200
							// ms.
							if ( oldVal == newVal ) {
								// A real action: the current sets are saved before the next action
								// is loaded.
								if (newVal < mNumActionsInWorkout ) {
									saveThisActionToDb();
									setupUIForActionByWorkoutIndex(newVal);
								}
								else {
									// The last index is the "+" entry. After 400 ms the add screen
									// opens only if the picker is still on "+".
									Handler mHandler = new Handler();
					                mHandler.postDelayed(new Runnable() {
					                        @Override 
					                        public void run() {
					                                // This method will be executed once the timer is over
					                            	if ( numPickerActivitySwitcher.getValue() == mNumActionsInWorkout ) {
					                            		showAddActivity();
					                            	}
					                        }
					                }, 400);
								}
							} else {
								// Otherwise, let's refresh this...
								numPickerActivitySwitcher.postNotifyChangedCommand(200);
							}
						}
					};
					
			/**
			 * Shows the first-run overlay. It is posted from onCreate so view sizes are known.
			 */
			private void showFTUE() {
				mFTUEContainer.setVisibility(View.VISIBLE);
				// Touches are intercepted so the controls beneath can't be reached. The menu
				// rebuild disables upload while the overlay is visible.
				mUIContainer.setShouldIntercept(true);
				supportInvalidateOptionsMenu(); // Disable save button
				mFTUEContainer.removeAllViews();
				
				int topValue = (int) (numPickerActivitySwitcher.getHeight()/2.0) + 
						       (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()) +
						       numPickerActivitySwitcher.getSelectionDivider().getIntrinsicHeight();
				ImageView imgView = new ImageView(TrackSetsActivity.this);
				imgView.setImageResource(R.drawable.track_ftue_switch);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = topValue;
				lp.leftMargin = (int) (numPickerActivitySwitcher.getSelectionDivider().getIntrinsicWidth()/2.0);
				imgView.setLayoutParams(lp);
				mFTUEContainer.addView(imgView);

				ImageView imgView1 = new ImageView(TrackSetsActivity.this);
				imgView1.setImageResource(R.drawable.track_ftue_enter);
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp1.topMargin = topValue;
				lp1.rightMargin = (int) (numPickerActivitySwitcher.getSelectionDivider().getIntrinsicWidth()/2.0);
				imgView1.setLayoutParams(lp1);
				mFTUEContainer.addView(imgView1);
				
				// With no row yet, this adds the first row and enables add-set. An existing single
				// row is left as it is.
				if ( linearLayoutSets.getChildCount() == 0 ) {
					updateSets(0, 0);
				}
				
				ImageView imgView2 = new ImageView(TrackSetsActivity.this);
				imgView2.setImageResource(R.drawable.track_ftue_delete);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp2.topMargin = addSetButton.getBottom() + (int) (addSetButton.getHeight()/2.0);
				lp2.rightMargin = (int) (getWindow().getWindowManager().getDefaultDisplay().getWidth()/2.0) - imgView2.getDrawable().getIntrinsicWidth();
				imgView2.setLayoutParams(lp2);
				mFTUEContainer.addView(imgView2);	
				
				mFTUEContainer.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Any touch dismisses the overlay and records it in prefs, so it is not
						// shown again.
						mFTUEContainer.setVisibility(View.GONE);
						mUIContainer.setShouldIntercept(false);
						markFTUEDone();
						supportInvalidateOptionsMenu(); // Enable save button
						return true;
					}
				});
			}
			
			/**
			 * Does nothing while mSharedPrefs is null, which is the case during onCreate's initial
			 * load. Loading stored sets therefore logs no edit event.
			 */
			private void postFlurryEntryEdited() {
				if ( mSharedPrefs != null ) {
					FlurryAgent.logEvent("exercise_entry_edited");
					mHavePostedEditedEvent = true;
					
					SharedPreferences.Editor edit = mSharedPrefs.edit();
					edit.putBoolean("have_shown_entry_edited", true);
					edit.commit();
				}
			}
			
			private void markFTUEDone() {
				if ( mSharedPrefs != null ) {
					SharedPreferences.Editor edit = mSharedPrefs.edit();
					edit.putBoolean("ftue_track", true);
					edit.commit();
				}
			}
			
			/**
			 * onActivityResult handles the result without checking request code 101.
			 */
			private void showAddActivity() {
				Intent i = new Intent(getApplicationContext(), TrackAddActivity.class);
				i.putExtra("currentWorkoutId", currentWorkoutId);
				i.putExtra("from_tracksets", true);
				startActivityForResult(i, 101);
				TrackSetsActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.hold);		  	
			}
			
	/**
	 * Writes the values into the row at currentSet. If the child count is not numSets + 1, it
	 * appends a new row first, selects it and tags it with currentSet.
	 */
	private void updateSets(double weight, int reps) {

		int xmlId = R.layout.ui_track_set_multi_row;
		if ( currentActionType == PossibleActionType.REGULAR_WEIGHTLIFTING ) {
			xmlId = R.layout.ui_track_set_row;
		}

		// If a new set is added, try to add now
		LinearLayout thisRow;
		if ( linearLayoutSets.getChildCount() != numSets+1 ) {
			
			final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			thisRow = (LinearLayout)inflater.inflate(xmlId, null);

			// Clears the highlight on every existing row so only the new row stands out.
			for ( int i = 0; i < linearLayoutSets.getChildCount(); i++ ) {
				TextView tv = ((TextView)linearLayoutSets.getChildAt(i).findViewById(R.id.ui_track_activity_set_number));
				tv.setBackgroundColor(0x00DDDDDD);
				tv.setTextColor(Color.WHITE);
				tv.setTag(null);
			}
			thisRow.findViewById(R.id.ui_track_activity_set_number).setBackgroundDrawable(getResources().getDrawable(R.drawable.numberpicker_selection_divider));
			((TextView)thisRow.findViewById(R.id.ui_track_activity_set_number)).setTextColor(Color.WHITE);
			
			linearLayoutSets.addView(thisRow);
			thisRow.setOnClickListener(onSetRowClickListener);
			thisRow.setOnLongClickListener(onSetRowLongClickListener);
			// The row tag is the 0-based set index. Row click, delete and renumbering all parse it
			// back.
			thisRow.setTag(currentSet);
			
			linearLayoutSets.invalidate();
			scrollViewSets.post(new Runnable() {
				
				@Override
				public void run() {
					scrollViewSets.smoothScrollTo(0, linearLayoutSets.getBottom());
				}
			});
			
			// Runs only for the very first row. It enables add-set and rebuilds the menu, because
			// the upload item's enabled state follows addSetButton.
			if ( numSets == currentSet && currentSet == 0 ) {
				addSetButton.setEnabled(true);
				supportInvalidateOptionsMenu(); // Re-create the action menu
			}
		} else {
			thisRow = (LinearLayout) linearLayoutSets.getChildAt(currentSet);
		}

		TextView setNum = (TextView)thisRow.findViewById(R.id.ui_track_activity_set_number);
		int setNumberTextSize = getResources().getDimensionPixelSize(R.dimen.ui_track_set_row_number_textsize);
		
		SpannableString numSpannable = new SpannableString((currentSet+1)+"");
		numSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), 0, numSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setNum.setText(numSpannable);
		setNum.setWidth(numPickerActivitySwitcher.getWidth() - numPickerActivitySwitcher.getPaddingLeft() - numPickerActivitySwitcher.getPaddingRight());
		
		
		if ( currentActionType == PossibleActionType.REGULAR_WEIGHTLIFTING ) {
			TextView setWeight = (TextView)thisRow.findViewById(R.id.ui_track_activity_set_weight);
			TextView setReps = (TextView)thisRow.findViewById(R.id.ui_track_activity_set_reps);
	
			String unitName = chosenUnits.get(0).name.substring(0, 1).toUpperCase() +
							  chosenUnits.get(0).name.substring(1);
			SpannableString weightSpannable = new SpannableString( weight+" "+ unitName);
			// The number before the first space is bold and the unit after it is regular.
			weightSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext(), setNumberTextSize), 0, weightSpannable.toString().indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			weightSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), weightSpannable.toString().indexOf(" ")+1, weightSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			setWeight.setText(weightSpannable);
			// The tag, not the text, holds the value. Row click, delete and save parse it back
			// with Double/Integer.valueOf.
			setWeight.setTag( weight ); // Set weight expects a double and saves the REAL thing
	
			SpannableString repsSpannable = new SpannableString( reps+" Reps");
			repsSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext(), setNumberTextSize), 0, repsSpannable.toString().indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			repsSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), repsSpannable.toString().indexOf(" ")+1, repsSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			setReps.setText(repsSpannable);
			setReps.setTag( reps );
		} else if ( currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
			LinearLayout multiRowContainer = (LinearLayout) thisRow.findViewById(R.id.ui_track_activity_set_multi_row_container);
			LinearLayout thisEffortRow;
			TextView rowLabel;
			TextView rowDetails;
			// Add blank views to it, for reach row. IF they don't exist
			if ( multiRowContainer.getChildCount() == 0 ) {
				final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				for ( int i = 0; i < currentEfforts.length; i++ ) {
					thisEffortRow = (LinearLayout)inflater.inflate(R.layout.ui_track_set_multi_row_item, null);
					multiRowContainer.addView(thisEffortRow);
				}
			}
			
			// Now, populate it with the right information
			int rowNum = 0;
			for (DbEffort thisEffort : currentEfforts) {
				thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(rowNum);
				rowLabel = ((TextView)thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_label));
				rowDetails = ((TextView)thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value));
				
				SpannableString nameSpannable = new SpannableString( thisEffort.name );
				nameSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), 0, nameSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				rowLabel.setText(nameSpannable);
				
				if ( thisEffort.name.toLowerCase().equals("type") ) {
					SpannableString typeSpannable = null;
					// Index 0 is assisted and 1 is weighted, matching the "-"/"+" labels set in
					// setupInputsForEffort.
					if ( numPickerFarLeft.getValue() == 0 ) {
						typeSpannable = new SpannableString("Assisted");
					} else if ( numPickerFarLeft.getValue() == 1 ) {
						typeSpannable = new SpannableString("Weighted");
					}
					typeSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext(), setNumberTextSize), 0, typeSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					rowDetails.setText(typeSpannable);
					// Readers lowercase this text to get "assisted" or "weighted".
					rowDetails.setTag(typeSpannable.toString());
					
					// Don't show this row if the weight is not set: that means it hasn't been set at all, since 0 is allowed
					if ( weight == 0 ) {
						thisEffortRow.setVisibility(View.GONE);
					} else {
						thisEffortRow.setVisibility(View.VISIBLE);
					}
				} else if ( thisEffort.name.toLowerCase().equals("reps") ) {
					SpannableString repsSpannable = new SpannableString( reps+" Reps");
					repsSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext(), setNumberTextSize), 0, repsSpannable.toString().indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					repsSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), repsSpannable.toString().indexOf(" ")+1, repsSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					rowDetails.setText(repsSpannable);
					rowDetails.setTag(reps);
				} else if ( thisEffort.name.equals("Extra/Assist Wt") ) {
					String unitName = chosenUnits.get(3).name.substring(0, 1).toUpperCase() +
							chosenUnits.get(3).name.substring(1);
					SpannableString weightSpannable = new SpannableString( weight+" "+ unitName);
					weightSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext(), setNumberTextSize), 0, weightSpannable.toString().indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					weightSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), weightSpannable.toString().indexOf(" ")+1, weightSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					rowDetails.setText(weightSpannable);
					rowDetails.setTag(weight);
					
					// Don't show this row if the weight is not set: that it hasn't been set at all, since 0 is allowed
					if ( weight == 0 ) {
						thisEffortRow.setVisibility(View.GONE);
					} else {
						thisEffortRow.setVisibility(View.VISIBLE);
					}
				}
				
				rowNum++;
			}
			
			
		} else if ( currentActionType == PossibleActionType.GENERIC ) {
			// Get our container first
			LinearLayout multiRowContainer = (LinearLayout) thisRow.findViewById(R.id.ui_track_activity_set_multi_row_container);
			LinearLayout thisEffortRow;
			TextView rowLabel;
			TextView rowDetails;
			// Add blank views to it, for reach row. IF they don't exist
			if ( multiRowContainer.getChildCount() == 0 ) {
				final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				for ( int i = 0; i < currentEfforts.length; i++ ) {
					thisEffortRow = (LinearLayout)inflater.inflate(R.layout.ui_track_set_multi_row_item, null);
					multiRowContainer.addView(thisEffortRow);
				}
			}
			
			for ( int rowNum = 0; rowNum < currentEfforts.length; rowNum++ ) {
				DbEffort thisEffort = currentEfforts[rowNum];
				DbUnit chosenUnit = null;
				
				if ( chosenUnits.containsKey(thisEffort.effortId) ) {
					chosenUnit = chosenUnits.get(thisEffort.effortId);
				}
				
				thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(rowNum);
				rowLabel = ((TextView)thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_label));
				rowDetails = ((TextView)thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value));
				
				SpannableString nameSpannable = new SpannableString( thisEffort.name );
				nameSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), 0, nameSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				rowLabel.setText(nameSpannable);
				
				if ( currentNumberPickerValues[rowNum] != null && thisEffort.dropdownOnly ) {
					// This is a "dropdown only" effort: We only have to not set it if it's not selected... 
					SpannableString descriptionSpannable = new SpannableString(thisEffort.units[(int)Math.round(currentNumberPickerValues[rowNum])].name);
					descriptionSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext(), setNumberTextSize), 0, descriptionSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					rowDetails.setText(descriptionSpannable);
				} else if ( currentNumberPickerValues[rowNum] == null || currentNumberPickerValues[rowNum] == 0 ) {
					// If we haven't set this at all, it could be NULL or ZERO
					SpannableString descriptionSpannable = new SpannableString("---");
					descriptionSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), 0, descriptionSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					rowDetails.setText(descriptionSpannable);
				} else {
					// If it has been set, and is not ZERO, we show it!
					// Need to show this effort, but depending on what kind of effort, calculate relatively!
					if ( chosenUnit == null || ( !chosenUnit.isHours && !chosenUnit.isMinutes ) ) {
						// Show the picked value, with styling!
						String pickedValueStr = String.valueOf(currentNumberPickerValues[rowNum]);
						// Drops a trailing ".0": "12.0" shows as "12".
						if ( pickedValueStr.endsWith(".0") ) {
							pickedValueStr = pickedValueStr.substring(0, pickedValueStr.indexOf("."));
						}
							
						String descriptionValue = pickedValueStr;
						
						// If the chosen unit is NULL, show the bare value
						if ( chosenUnit != null ) {
							// A percent sign follows the number with no space, e.g. "80%". Other
							// units get a space and the unit name.
							if ( chosenUnit.abbr.equals("%") ) {
								descriptionValue += chosenUnit.abbr;
							} else {
								descriptionValue += " " + chosenUnit.name;
							}
						}
								
						SpannableString descriptionSpannable = new SpannableString(descriptionValue);
						descriptionSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext(), setNumberTextSize), 0, pickedValueStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						if ( descriptionSpannable.length() > pickedValueStr.length() ) {
							descriptionSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext()), pickedValueStr.length()+1, descriptionSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						rowDetails.setText(descriptionSpannable);
					} else {
						// Or if it is a timer, show that
						SpannableString descriptionSpannable = new SpannableString(TrackHelper.formatSecondsForDisplay(currentNumberPickerValues[rowNum]));
						descriptionSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext(), setNumberTextSize), 0, descriptionSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						rowDetails.setText(descriptionSpannable);
					}
				}
			}
			
			// The snapshot is cloned so later edits to the live array can't reach this row. Row
			// click, delete and save read this snapshot.
			multiRowContainer.setTag(currentNumberPickerValues.clone());
		}
		
		// If the numpicker was not called, but we've actually changed something, let's mark it edited
		if ( !mHavePostedEditedEvent ) {
			// The first non-zero write logs the edited event. After that the flag stops it from
			// being logged again.
			if ( ( weight != 0 || reps != 0 ) ) {
				postFlurryEntryEdited();
			}
		}
	}

	/**
	 * Resets all pickers, then sets up either a dropdown or numeric/time pickers sized to the
	 * chosen unit. Any stored value is restored.
	 */
	private void setupInputsForEffort(DbEffort effort) {
		hideAndResetAllInputNumberPickers();
		
		
		if ( effort.units.length == 1 || effort.dropdownOnly ) {
			numPickerLabelTop.setText(effort.name);
		}
		
		// The "-"/"+" type picker is set up before the dropdown check. A dropdown effort then
		// reconfigures the same picker.
		if ( currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
			numPickerFarLeft.setDisplayedValues(null);
			numPickerFarLeft.setVisibility(View.VISIBLE);
			numPickerFarLeft.setEnabled(true);
			numPickerFarLeft.setMaxValue(1);
			numPickerFarLeft.setMinValue(0);
			numPickerFarLeft.setDisplayedValues(new String[] { "-", "+" });
			numPickerFarLeft.setWrapSelectorWheel(false);
			numPickerFarLeft.setTag("type");
		}
		
		if ( effort.dropdownOnly ) {
			numPickerFarLeft.setVisibility(View.VISIBLE);
			numPickerFarLeft.setEnabled(true);
			
			String[] dropdownValues = new String[effort.units.length];
			for ( int i = 0; i < effort.units.length; i++ ) {
				dropdownValues[i] = effort.units[i].name;
			}
			
			// Labels are cleared before the range changes and set again after, so labels and range
			// always match.
			numPickerFarLeft.setDisplayedValues(null);
			numPickerFarLeft.setMinValue(0);
			numPickerFarLeft.setMaxValue(dropdownValues.length - 1);
			
			numPickerFarLeft.setDisplayedValues(dropdownValues);
			
			// However this may have a chosen value set already, let's show it
			// SHOW BY LOADING THE CHOSEN VALUE FROM ITS CORRESPONDING LOCATION IN THE ARRAY
			int indexInArray = -1;
			for ( int pos = 0; pos < currentEfforts.length; pos++ ) {
				if ( currentEfforts[pos]._id == effort._id ) {
					indexInArray = pos;
					break;
				}
			}
			
			double lastValue = 0;
			if ( indexInArray != -1 && currentNumberPickerValues != null ) {
				// Only if it is not null, otherwise select row 0
				if ( currentNumberPickerValues[indexInArray] != null ) {
					lastValue = currentNumberPickerValues[indexInArray];
				}
			}
			// A null slot shows row 0.
			numPickerFarLeft.setValue( (int) Math.round(lastValue) );
			
			return;
		}
		
		// First things first: Units available for this response
		if ( chosenUnits.containsKey(effort.effortId) ) {
			currentChosenEffortUnit = chosenUnits.get(effort.effortId);
		} else {
			// Select the right unit!
			currentChosenEffortUnit = null;
			
			// Choose the default metric, if there's any
			if ( isUserMetric ) {
				for ( DbUnit thisUnit : effort.units ) {
					if ( thisUnit.isDefaultMetric ) {
						chosenUnits.put(effort.effortId, thisUnit);
						currentChosenEffortUnit = thisUnit;
						break;
					}
				}
			}
			
			// Otherwise choose the default unit
			if ( currentChosenEffortUnit == null ) {
				for ( DbUnit thisUnit : effort.units ) {
					if ( thisUnit.isDefault ) {
						chosenUnits.put(effort.effortId, thisUnit);
						currentChosenEffortUnit = thisUnit;
						break;
					}
				}
			}
		}
		
		
		// Change the inputs top layout to show the units as necessary
		
		// Only do this if we actually have a unit
		if ( currentChosenEffortUnit != null ) {
			
			if ( effort.units.length != 1 ) { // If there's more than one option, update the top header with the unit abbr! Otherwise, display the single name
				if ( currentActionType == PossibleActionType.REGULAR_WEIGHTLIFTING ) {
					numPickerLabelTop.setText("Weight ("+currentChosenEffortUnit.abbr+")"); // Show this as a preset
				} else if ( currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
					numPickerLabelTop.setText(effort.name+" ("+currentChosenEffortUnit.abbr+")"); // Show this as a preset
				} else {
					numPickerLabelTop.setText(currentChosenEffortUnit.name);
				}
				numPickerLabelTop.append(getString(R.string.track_sets_unit_label_tap));
			}
			
			// Now if it's hours or minutes, we simply show those, and translate them upon setting it
			if ( currentChosenEffortUnit.isHours || currentChosenEffortUnit.isMinutes ) {
				// For example, a minutes unit with inputMax 90 gives 5400 seconds, which needs
				// three pickers.
				double inputMaxSeconds = currentChosenEffortUnit.inputMax;
				// Force the "Minutes" or "Hours" picker to display
				if ( currentChosenEffortUnit.isHours ) {
					inputMaxSeconds = inputMaxSeconds * 60 * 60; // So that we use the allotted three boxes
				} else if ( currentChosenEffortUnit.isMinutes ) {
					inputMaxSeconds = inputMaxSeconds * 60; // So that we use the allotted two boxes
				}
				
				setupSpinnersForHours(inputMaxSeconds);
				
				// However this may have a chosen value set already, let's show it
				// SHOW BY LOADING THE CHOSEN VALUE FROM ITS CORRESPONDING LOCATION IN THE ARRAY
				int indexInArray = -1;
				for ( int pos = 0; pos < currentEfforts.length; pos++ ) {
					if ( currentEfforts[pos]._id == currentChosenEffort._id ) {
						indexInArray = pos;
						break;
					}
				}
				
				double lastValue = 0;
				if ( indexInArray != -1 && currentNumberPickerValues != null ) {
					// Only if it is not null, otherwise select row 0
					if ( currentNumberPickerValues[indexInArray] != null ) {
						lastValue = currentNumberPickerValues[indexInArray];
					}
				}
				// Only a non-zero value is restored, since the pickers were just reset to zero.
				if ( lastValue != 0 ) {
					changePickersTo(lastValue, 0); // 0 being the reps... should probably not change something here. No reps shown
				}
				return;
			}
			
			// If the unit is non-standard weights, we have to keep that record...
			double inputMax = currentChosenEffortUnit.inputMax;
			// Digit pickers are shown by magnitude: a max of 250 shows all three, 45 shows tens
			// and ones.
			if ( inputMax >= 100 ) {
				numPickerHundred.setVisibility(View.VISIBLE);
				numPickerHundred.setEnabled(true);
			}
			
			if ( inputMax >= 10 ) {
				numPickerTen.setVisibility(View.VISIBLE);
				numPickerTen.setEnabled(true);
			}
			
			if ( inputMax >= 1 ) {
				numPickerOne.setVisibility(View.VISIBLE);
				numPickerOne.setEnabled(true);
			}
			
			// Now let's split the max into appropriate values for the value pickers
			int[] inputMaxSplit = splitValueForNumberPickers(inputMax);
			
			int maxHundred, maxTen;
			// The hundreds range stops at the leading part of the max (250 gives 0–2). Values like
			// 299 are trimmed by the clamp listener.
			if ( inputMaxSplit.length == 3 ) {
				// Display all three: It is handling three digit numbers
				maxHundred = inputMaxSplit[0];
				
				numPickerHundred.setMaxValue(maxHundred);
				numPickerHundred.setMinValue(0);
				numPickerHundred.setValue(0);
				numPickerHundred.setWrapSelectorWheel(false);
				
				numPickerTen.setMaxValue(9);
				numPickerTen.setMinValue(0);
				numPickerTen.setValue(0);
				numPickerTen.setWrapSelectorWheel(false);
				
				numPickerOne.setMaxValue(9);
				numPickerOne.setMinValue(0);
				numPickerOne.setValue(0);
				numPickerOne.setWrapSelectorWheel(false);
				
			} else if ( inputMaxSplit.length == 2 ) {
				// Largest number is not over 100, and therefore you'll need tens and ones
				maxTen = inputMaxSplit[0];
				
				// Hundreds stays hidden and disabled here, so it contributes nothing.
				numPickerTen.setWrapSelectorWheel(false);
				numPickerTen.setMaxValue(maxTen);
				numPickerTen.setMinValue(0);
				numPickerTen.setValue(0);

				numPickerOne.setWrapSelectorWheel(false);
				numPickerOne.setMaxValue(9);
				numPickerOne.setMinValue(0);
				numPickerOne.setValue(0);
			}
			
			// -- The decimal, unless the resolution is whole numbers
			
			double resolution = currentChosenEffortUnit.resolution;
			if ( resolution != 1 ) {
				// Enable and deal with decimals!
				numPickerDecimal.setEnabled(true);
				numPickerDecimal.setVisibility(View.VISIBLE);
				
				ArrayList<String> possibleValuesList = new ArrayList<String>();
				double possibleValue = 0;
				// A resolution of 0.25 gives ". 0", ". 25", ". 5", ". 75". Each index times the
				// resolution is the added fraction.
				while( possibleValue < 1 ) { // Go from 0 -> (but not including) 1, since we have integers taking care of that
					String possibleValueStr = String.valueOf(possibleValue);
					possibleValueStr = possibleValueStr.substring(possibleValueStr.indexOf(".")+1); // Get rid of previous "0."
					possibleValueStr = ". " + possibleValueStr; // Show this as a preset
					possibleValuesList.add(possibleValueStr);
					
					possibleValue += resolution;
					
					// Following operations just in case of odd float values
					possibleValue = Math.round(possibleValue * 100.0) / 100.0;
				}
				String[] possibleValuesArray = new String[possibleValuesList.size()];
				possibleValuesList.toArray(possibleValuesArray);
				
				numPickerDecimal.setDisplayedValues(null);
				numPickerDecimal.setMinValue(0);
				numPickerDecimal.setMaxValue(possibleValuesList.size()-1);
				
				numPickerDecimal.setWrapSelectorWheel(false);
				numPickerDecimal.setDisplayedValues(possibleValuesArray);
				numPickerDecimal.setValue(0);
			}
			
			// However this may have a chosen value set already, let's show it
			// SHOW BY LOADING THE CHOSEN VALUE FROM ITS CORRESPONDING LOCATION IN THE ARRAY
			int indexInArray = -1;
			for ( int pos = 0; pos < currentEfforts.length; pos++ ) {
				if ( currentEfforts[pos]._id == currentChosenEffort._id ) {
					indexInArray = pos;
					break;
				}
			}
			
			double lastValue = 0;
			if ( indexInArray != -1 && currentNumberPickerValues != null ) {
				// Only if it is not null, otherwise select row 0
				if ( currentNumberPickerValues[indexInArray] != null ) {
					lastValue = currentNumberPickerValues[indexInArray];
				}
			}
			if ( lastValue != 0 ) {
				changePickersTo(lastValue, 0); // zero reps
			}

		} else {
			Logger.log(Log.WARN, Constants.TAG, "No default unit found for effort"+ effort.name);
		}
	}
	
	/**
	 * Disabled pickers are ignored by getCurrentNumberPickerValue, so hiding one also removes it
	 * from the value. Picker values are not reset here.
	 */
	private void hideAndResetAllInputNumberPickers() {
		numPickerFarLeft.setEnabled(false);
		numPickerFarLeft.setVisibility(View.GONE);
		
		numPickerHundred.setEnabled(false);
		numPickerHundred.setDisplayedValues(null);
		numPickerHundred.setVisibility(View.GONE);
		
		numPickerTen.setEnabled(false);
		numPickerTen.setDisplayedValues(null);
		numPickerTen.setVisibility(View.GONE);
		
		numPickerOne.setEnabled(false);
		numPickerOne.setDisplayedValues(null);
		numPickerOne.setVisibility(View.GONE);
		
		numPickerDecimal.setEnabled(false);
		numPickerDecimal.setVisibility(View.GONE);
	}
	
	/**
	 * 5400 splits to [1, 30, 0], giving hours 0–1 and minutes and seconds 0–59. 1800 splits to
	 * [30, 0], giving minutes 0–30 and seconds 0–59.
	 */
	private void setupSpinnersForHours(double inputMaxSeconds) {
		int maxHours = 0, maxMinutes=0, maxSeconds = 0;
		
		int[] maxValues = splitValueForNumberPickers(inputMaxSeconds);
		if ( maxValues.length == 3 ) {
			// HOURS: MINUTES :SECONDS
			maxHours = maxValues[0];
			maxMinutes = 59;
			maxSeconds = 59;
		} else if ( maxValues.length == 2 ) {
			// MINUTES : SECONDS
			maxMinutes = maxValues[0];
			maxSeconds = 59;
		} else if ( maxValues.length == 1 ) {
			maxSeconds = maxValues[0];
		}

		// Hours, if available
		if ( maxValues.length > 2 ) {
			numPickerHundred.setVisibility(View.VISIBLE);
			numPickerHundred.setEnabled(true);
			
			numPickerHundred.setMaxValue(maxHours);
			numPickerHundred.setMinValue(0);
			numPickerHundred.setWrapSelectorWheel(false);
			numPickerHundred.setValue(0);
		}
		// Minutes
		if ( maxValues.length > 1 ) { 
			numPickerTen.setVisibility(View.VISIBLE);
			numPickerTen.setEnabled(true);
			
			numPickerTen.setMaxValue(maxMinutes);
			numPickerTen.setMinValue(0);
			numPickerTen.setWrapSelectorWheel(false);
			numPickerTen.setValue(0);
		}
		// Seconds
		numPickerOne.setVisibility(View.VISIBLE);
		numPickerOne.setEnabled(true);
		
		numPickerOne.setMaxValue(maxSeconds);
		numPickerOne.setMinValue(0);
		numPickerOne.setWrapSelectorWheel(false);
		numPickerOne.setValue(0);
		
		if ( maxValues.length > 2 ) {
			// Index 0 shows the unit label instead of 0. Each array has max + 1 entries to cover
			// the whole range.
			String[] hourDisplayValues = new String[maxHours+1];
			for ( int i = 0; i < maxValues[0]+1; i++ ) {
				if ( i == 0 ) {
					hourDisplayValues[i] = "HOUR";
				} else {
					hourDisplayValues[i] = i + ""; // 0 -> "HOUR", all others -> the number
				}
			}
			numPickerHundred.setDisplayedValues(hourDisplayValues);
		}
		
		if ( maxValues.length > 1 ) {
			String[] minDisplayValues = new String[maxMinutes+1];
			for ( int i = 0; i < maxMinutes+1; i++ ) {
				if ( i == 0 ) {
					minDisplayValues[i] = "MIN";
				} else {
					minDisplayValues[i] = i + ""; // 0 -> "MIN", all others -> the number
				}
			}
			numPickerTen.setDisplayedValues(minDisplayValues);
		}
		
		String[] secDisplayValues = new String[maxSeconds+1];
		for ( int i = 0; i < maxSeconds+1; i++ ) {
			if ( i == 0 ) {
				secDisplayValues[i] = "SEC";
			} else {
				secDisplayValues[i] = i + ""; // 0 -> "SEC", all others -> the number
			}
		}
		numPickerOne.setDisplayedValues(secDisplayValues);
		
	}
	
	/**
	 * Rebuilds rows from stored efforts. Each flushed set calls updateSets and then increments
	 * numSets and currentSet, so the next call appends. A null result leaves the list empty.
	 */
	private void checkAndGetActionsFromDb() {
		DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
		
		DbWorkoutEffort[] currentWorkoutEfforts = dbManager.getWorkoutEffortsForAction( currentWorkoutActionId );
		if ( currentWorkoutEfforts != null ) {
			// -1 means "not read". At the end a weight of -1 makes changePickersTo show reps
			// instead.
			double weight = -1;
			int reps = -1;
			
			if ( currentActionType == PossibleActionType.REGULAR_WEIGHTLIFTING ) {
				// We have some! First, let's investigate and organize them
				for ( DbWorkoutEffort workoutEffort : currentWorkoutEfforts ) {
					// Effort 0 is weight and effort 1 is reps. Each reps record closes a set with
					// the latest weight, so a set's weight must come before its reps.
					if ( workoutEffort.effort == 0 ) { // Weight
						weight = workoutEffort.value;
						
						DbUnit chosenUnit = null;
						// The unit is matched by id. If nothing matches, null is stored under key
						// 0.
						for(int ind = 0; ind < currentEfforts[0].units.length; ind++)
						{
							DbUnit effortUnit = currentEfforts[0].units[ind];
							if(effortUnit.unitId == workoutEffort.unitId)
							{
								chosenUnit = effortUnit;
								break;
							}
						}
						
						chosenUnits.put(0, chosenUnit);
					} else if ( workoutEffort.effort == 1 ) { // Reps
						reps = (int) workoutEffort.value;
						
						// Add this to the sets. Each time we index a new one in the array, we have to add this
						if ( weight == -1 ) { // This is weird, we somehow got reps without weights
							updateSets(reps, 0);
						} else {
							updateSets(weight, reps);
						}
						
						numSets++;
						currentSet++;
					}
				}
				
				// This sets the chosenEffort automatically
				onEffortsPickerValueChanged.onValueChange(numPickerEfforts, -1, 0);
				
			} else if ( currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
				int chosenEffortIndex = -1;
				for ( int i = 0; i < currentEfforts.length; i++ ) {
					if ( currentEfforts[i].name.equals("Extra/Assist Wt") ) {
						chosenEffortIndex = i;
						break;
					}
				}
				
				// Grab set number of the first set
				String type = "weighted";
				weight = 0; reps = 0;int lastSet = 0;
				for ( DbWorkoutEffort workoutEffort : currentWorkoutEfforts ) {
					// Sets are split by setNumber, which is 0-based and expected to rise by one. A
					// set is flushed when the first record of the next set arrives, before that
					// record is applied.
					if ( workoutEffort.setNumber > lastSet ) {
						// Add a new changed set to the UI
						if ( type.equals("assisted") ) {
							numPickerFarLeft.setValue( 0 );
						} else if ( type.equals("weighted") ) {
							numPickerFarLeft.setValue( 1 );
						}
						
						updateSets(weight, reps);
						numSets++;
						currentSet++;
						weight = 0; reps = 0;
						lastSet++;
					}
					
					if ( workoutEffort.effort == 1 ) {
						reps = (int) workoutEffort.value;
					} else if ( workoutEffort.effort == 2 ) {
						// The type is taken only from the unit id of effort 2.
						if ( workoutEffort.unitId == 40 ) {
							type = "assisted";
						} else if ( workoutEffort.unitId == 39 ) {
							type = "weighted";
						}
					} else if ( workoutEffort.effort == 3 ) {
						weight = workoutEffort.value;
						
						DbUnit chosenUnit = null;
						for(int ind = 0; ind < currentEfforts[chosenEffortIndex].units.length; ind++)
						{
							DbUnit effortUnit = currentEfforts[chosenEffortIndex].units[ind];
							if(effortUnit.unitId == workoutEffort.unitId)
							{
								chosenUnit = effortUnit;
								break;
							}
						}
						
						chosenUnits.put(currentEfforts[chosenEffortIndex].effortId, chosenUnit);
					}
				}
				
				if ( type.equals("assisted") ) {
					numPickerFarLeft.setValue( 0 );
				} else if ( type.equals("weighted") ) {
					numPickerFarLeft.setValue( 1 );
				}
				
				// Grab last set
				updateSets(weight, reps);
				numSets++;
				currentSet++;
				
				// This will select extra/assist wt, and show the rows in this section
				numPickerEfforts.setValue(chosenEffortIndex);
				onEffortsPickerValueChanged.onValueChange(numPickerEfforts, -1, chosenEffortIndex);
				
			} else if ( currentActionType == PossibleActionType.GENERIC ) {
				int lastSet = 0;
				int currentEffortValuePosition = 0; // Can't assume it's the first effort picked by the user was the first option to be displayed. Might have been hidden/changed
				for ( int j = 0; j < currentWorkoutEfforts.length; j++ ) {
					DbWorkoutEffort workoutEffort = currentWorkoutEfforts[j];
					
					// Flushed before the new record is stored, so the snapshot holds only earlier
					// data. Values are cleared after each flush, so an effort missing from a set
					// stays unset.
					if ( workoutEffort.setNumber > lastSet ) {
						// Add a new changed set to the UI
						// Add this to the sets. Each time we index a new one in the array, we have to add this
						updateSets(0, 0); // We can't reset this... this is a catch-all
						numSets++;
						currentSet++;
						lastSet++;
						currentNumberPickerValues = new Double[currentEfforts.length];
					}
					
					// Find out WHERE in the current array (depending on the current actions shown in the UI) this goes
					for ( int i = 0; i < currentEfforts.length; i++ ) {
						if ( currentEfforts[i].effortId == workoutEffort.effort ) {
							currentEffortValuePosition = i;
							break;
						}
					}
					
					// Store this properly: Raw effort value
					currentNumberPickerValues[currentEffortValuePosition] = workoutEffort.value;
					
					DbUnit chosenUnit = null; 
					
					// First, get the effort: It's a bit wasteful, but at least this only happens once
					DbEffort actualEffort = null;
					for ( DbEffort thisEffort : currentEfforts ) {
						if ( thisEffort.effortId == workoutEffort.effort ) {
							actualEffort = thisEffort;
							break;
						}
					}
					
					// IF we have this effort, let's make sure we update it
					if ( actualEffort != null ) {
						// We have to figure out the corresponding dbunit for the right effort
						// That's here
						int unitEffortIndex = -1;
						for(int ind = 0; ind < actualEffort.units.length; ind++) {
							DbUnit effortUnit = actualEffort.units[ind];
							if(effortUnit.unitId == workoutEffort.unitId) {
								chosenUnit = effortUnit;
								unitEffortIndex = ind;
								break;
							}
						}
						
						// If we have this unit...
						if ( chosenUnit != null ) {
							
							// Remember what unit was used for this UI
							chosenUnits.put(actualEffort.effortId, chosenUnit);
							
							// But also save the right effort: if this effort is a dropdown only, set it to the list position. otherwise, set it to the value!
							if ( actualEffort.dropdownOnly ) {
								// A dropdown effort is kept as the index of its unit.
								currentNumberPickerValues[currentEffortValuePosition] = (double) unitEffortIndex;
							} else {
								// Time is kept in seconds for the pickers: 1.5 hours becomes 5400.
								if ( chosenUnit.isHours ) {
									currentNumberPickerValues[currentEffortValuePosition] = workoutEffort.value*60*60;
								} else if ( chosenUnit.isMinutes ) {
									currentNumberPickerValues[currentEffortValuePosition] = workoutEffort.value*60;
								}
							}
						}

					}
				}
				
				// Finally, after all this, let's add a final set with this data
				updateSets(weight, reps);
				numSets++;
				currentSet++;
				
				// Also, set the current unit values to be the FIRST effort picker value
				if ( currentNumberPickerValues[0] != null ) {
					weight = currentNumberPickerValues[0];
				} else {
					reps = 0;
				}
			}
			
			// Once done, if we added any, we should reset our number pickers visuals (but not "current set")
			if ( numSets > 0 && currentSet > 0 ) {
				numSets--;
				currentSet--;
				
				if ( weight == -1 ) {
					changePickersTo(reps, 0);
				} else {
					changePickersTo(weight, reps);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves on every pause, including leaving for another app.
		saveThisActionToDb();
	}
	
	/**
	 * Full rewrite: every stored effort for this workout action is purged, then each row is
	 * re-added inside one transaction. Notes are written first, and only when non-null.
	 */
	private void saveThisActionToDb() {
		DatabaseManager dbManager = DatabaseManager.getSharedInstance(TrackSetsActivity.this);
		
		dbManager.purgeActionEffortForWorkout( currentWorkoutActionId );
		if ( notes != null ) {
			dbManager.addNotesToWorkoutAction(currentWorkoutActionId, notes);
		}
		
		dbManager.beginTransacation();
		for ( int setN = 0; setN < linearLayoutSets.getChildCount(); setN++ ) {
			View thisRow = linearLayoutSets.getChildAt(setN);
			
			if ( currentActionType == PossibleActionType.REGULAR_WEIGHTLIFTING ) {
				TextView row_weight = ((TextView)thisRow.findViewById(R.id.ui_track_activity_set_weight));
				TextView row_reps = ((TextView)thisRow.findViewById(R.id.ui_track_activity_set_reps));
				
				double weight = Double.valueOf(row_weight.getTag().toString());
				int reps = Integer.valueOf(row_reps.getTag().toString());
				
				// Every row is saved with the currently chosen weight unit. Row values are not
				// converted.
				int weightUnit = currentChosenEffortUnit.unitId;
				int repsUnit = currentEfforts[1].units[0].unitId;
				
				// Effort ids 0 (weight) and 1 (reps) match what checkAndGetActionsFromDb reads
				// back.
				dbManager.addActionEffortToWorkout(currentWorkoutActionId, setN, // set is 0-indexed
												   0, weightUnit, 
												   weight,
												   false); // weight (id = 0)
				dbManager.addActionEffortToWorkout(currentWorkoutActionId, setN,
												   1, repsUnit,
												   reps,
												   false);
			} else if ( currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
				
				int reps = 0;
				double weight = 0;
				String type = "";
				LinearLayout thisEffortRow, multiRowContainer;
				multiRowContainer = (LinearLayout) thisRow.findViewById(R.id.ui_track_activity_set_multi_row_container);
				for ( int i = 0; i < multiRowContainer.getChildCount(); i++ ) {
					if ( currentEfforts[i].name.toLowerCase().equals("reps") ) {
						thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(i);
						reps = Integer.valueOf( thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value).getTag().toString() );
					} 
					
					if ( currentEfforts[i].name.equals("Extra/Assist Wt") ) {
						thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(i);
						weight = Double.valueOf( thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value).getTag().toString() );
					}
					
					if ( currentEfforts[i].name.toLowerCase().equals("type") ) {
						thisEffortRow = (LinearLayout)multiRowContainer.getChildAt(i);
						type = thisEffortRow.findViewById(R.id.ui_track_activity_set_multi_row_value).getTag().toString().toLowerCase();
					}
				}
				
				// Relies on currentEfforts being ordered reps, type, extra/assist weight at
				// positions 0, 1 and 2.
				int repsUnit = currentEfforts[0].units[0].unitId;
				int weightUnit = -1, typeUnit = -1;
				
				if ( currentChosenEffortUnit != null ) {
					weightUnit = currentChosenEffortUnit.unitId;
				}
				
				// The type unit is the one whose lowercased name equals the row's type label. It
				// stays -1 if none matches.
				for ( DbUnit thisUnit : currentEfforts[1].units ) {
					if ( thisUnit.name.toLowerCase().equals(type) ) {
						typeUnit = thisUnit.unitId;
						break;
					}
				}
				
				dbManager.addActionEffortToWorkout(currentWorkoutActionId, setN, currentEfforts[0].effortId, repsUnit, reps, false);
				if ( weight > 0 ) {
					// if your weight is zero you really shouldn't be doing this
					dbManager.addActionEffortToWorkout(currentWorkoutActionId, setN, currentEfforts[1].effortId, typeUnit, 0, false);
					dbManager.addActionEffortToWorkout(currentWorkoutActionId, setN, currentEfforts[2].effortId, weightUnit, weight, false);
				}
			} else if ( currentActionType == PossibleActionType.GENERIC ) {
				// Get container of all efforts, and save it!
				LinearLayout multiRowContainer = (LinearLayout) thisRow.findViewById(R.id.ui_track_activity_set_multi_row_container);
				Double[] effortValues = (Double[])multiRowContainer.getTag();
				
				// Each "currentEffort" in array corresponds 1:1 with the effort values stored on the row.
				// Time values are stored in seconds and converted back to the chosen unit.
				 
				for ( int i = 0; i < currentEfforts.length; i++ ) {
					if ( currentEfforts[i].dropdownOnly ) {
						
						// Has this option been set? If not, continue silently
						if ( effortValues[i] != null ) {
							int unitIndex = (int) Math.round(effortValues[i]);
							DbUnit chosenUnit = currentEfforts[i].units[unitIndex];
	
							if ( chosenUnit != null ) {
								// A dropdown choice is saved as its unit id with value 0.
								dbManager.addActionEffortToWorkout(currentWorkoutActionId, setN, currentEfforts[i].effortId, 
															   chosenUnit.unitId, 0, 
															   false);
							}
						}
					} else {
						// Fetch this value from the referenced value
						DbUnit chosenUnit = chosenUnits.get(currentEfforts[i].effortId);
						Double valueToSave = effortValues[i];
						
						if ( chosenUnit != null && valueToSave != null ) {
							// Special operation for hours/minutes (before)
							if ( chosenUnit.isHours ) {
								// Seconds go back to the chosen unit: 5400 becomes 1.5 hours or 90
								// minutes.
								valueToSave = valueToSave / 60 / 60;
							} else if ( chosenUnit.isMinutes ) {
								valueToSave = valueToSave / 60;
							}
							
							// Ignore null values now.
								dbManager.addActionEffortToWorkout(currentWorkoutActionId, setN, currentEfforts[i].effortId, 
																			chosenUnit.unitId, valueToSave, 
																			false);
						}
					}
				}
			}
		}
		dbManager.endTransaction();
		
	}

	/**
	 * Removes the row at this index. numSets drops by one to keep it the last row index.
	 */
	private void removeAndRenumberSets(int setToRemove) {
		linearLayoutSets.removeViewAt(setToRemove);
		numSets--;
		
		// Now for every set after the deleted one, we have to access its tag, and renumber them
		for ( int i = setToRemove; i < linearLayoutSets.getChildCount(); i++ ) {
			View thisRow = linearLayoutSets.getChildAt(i);
			// Example: deleting index 1 of three rows gives the old index-2 row tag 1 and label
			// "2". oldNum equals the new 1-based label.
			int oldNum = Integer.valueOf(thisRow.getTag().toString());
			thisRow.setTag(oldNum-1);
			
			((TextView)thisRow.findViewById(R.id.ui_track_activity_set_number)).setText(oldNum + "");
		}
		
		// If we deleted the current set, we have to select the new current set
		if ( currentSet == setToRemove ) {
			// Trigger a click manually... we selected at the end row
			// Get the end row
			View row = linearLayoutSets.getChildAt(linearLayoutSets.getChildCount()-1);
			
			// Goes through the click handler so the pickers reload from the last row. No row is
			// selected now, so the handler's "already selected" check can't skip it.
			currentSet = -1;
			onSetRowClickListener.onClick(row);
		}
		// However, if we removed a set before the currentSet, we have to update that number (only this)
		else if ( setToRemove < currentSet )
		{
			currentSet--;
		}
	}
	
	/**
	 * actionIndex is the switcher position. All per-action state is reset before the same three
	 * setup steps as onCreate. Nulling currentEfforts forces it to reload.
	 */
	@SuppressLint("UseSparseArrays")
	private void setupUIForActionByWorkoutIndex(int actionIndex) {
		DatabaseManager dbManager = DatabaseManager.getSharedInstance(TrackSetsActivity.this);
		currentAction = dbManager.getActionForWorkoutByIndex(currentWorkoutId, actionIndex);
		
		currentWorkoutId = getIntent().getExtras().getInt("workout_id");
		currentWorkoutActionId = dbManager.getWorkoutActionId(currentWorkoutId, currentAction.action_id);
		notes = dbManager.getWorkoutActionNotes(currentWorkoutActionId);
		if ( notes.length() > 0 ) {
			addNotesLabel.setText("Note Added");
			addNotesLabel.setTextColor(Color.parseColor("#ff000000"));
		} else {
			addNotesLabel.setText("Add Note");
			addNotesLabel.setTextColor(Color.parseColor("#CC000000"));
		}
		
		// Restore default state
		getSupportActionBar().setTitle(currentAction.name);
		numSets = 0;
		currentSet = 0;
		currentEfforts = null;
		currentNumberPickerValues = null;
		currentChosenEffortUnit = null;
		currentChosenEffort = null;
		
		// Refresh chosen/saved unit UI
		chosenUnits = new HashMap<Integer, DbUnit>();
		
		// With no rows, updateSets' child-count test starts from zero.
		linearLayoutSets.removeAllViews();
		
		classifyAction();
		setupSpinners();
		checkAndGetActionsFromDb();
	}
	
	/**
	 * Acts only when a different unit is picked. The pickers are rebuilt for it first.
	 */
	private void onEffortUnitChangeRequested(int listIndex) {
		// Reset && update everything...
		DbUnit requestedUnit = currentChosenEffort.units[listIndex];
		
		if ( requestedUnit.unitId != currentChosenEffortUnit.unitId ) {
			chosenUnits.put(currentChosenEffort.effortId, requestedUnit);
			setupInputsForEffort(currentChosenEffort);
			
			// And now, let's replace the sets, but display only the ones that match the new unit available:
			if ( currentActionType == PossibleActionType.REGULAR_WEIGHTLIFTING ) {
				int oldCurrentSet = currentSet;
				currentSet = 0;
				int reps = 0;
				double weight = 0;
				// Row numbers are not converted. A weight above the new unit's max becomes 0, e.g.
				// 300 with a max of 250. currentSet is walked because updateSets writes the row at
				// currentSet, then restored.
				for ( int i = 0; i < linearLayoutSets.getChildCount(); i++ ) {
					View thisRow = linearLayoutSets.getChildAt(i);
					
					currentSet = i;
					reps = Integer.valueOf( thisRow.findViewById(R.id.ui_track_activity_set_reps).getTag().toString() );
					weight = Double.valueOf( thisRow.findViewById(R.id.ui_track_activity_set_weight).getTag().toString() );
					
					if ( weight > requestedUnit.inputMax ) {
						// Weight doesn't fit the new unit, so drop it
						weight = 0;
					}
					
					updateSets(weight, reps); // Update this row, no matter what the weight/rep
				}
				currentSet = oldCurrentSet;
				if ( currentSet < linearLayoutSets.getChildCount() ) {
					View currentRow = linearLayoutSets.getChildAt(currentSet);
					reps = Integer.valueOf( currentRow.findViewById(R.id.ui_track_activity_set_reps).getTag().toString() );
					weight = Double.valueOf( currentRow.findViewById(R.id.ui_track_activity_set_weight).getTag().toString() );
				}
				
				changePickersTo(weight, reps);
				
			} else {
				// Try to manually update this unit! See how old it was... if it errored (changed), do so...
				double oldValue = getCurrentNumberPickerValue();
				// Runs the clamp once. If the value changed, it exceeded the new max, so the slot
				// and pickers are reset to 0.
				onWeightValueChangedListener.onValueChange(numPickerHundred, -1, numPickerHundred.getValue()); // This should be enough to try to modify again
				
				if ( getCurrentNumberPickerValue() != oldValue ) {
					// It was indeed changed, so let's try now
					// Store this, but in the corresponding array spot
					int indexInArray = -1;
					for ( int pos = 0; pos < currentEfforts.length; pos++ ) {
						if ( currentEfforts[pos]._id == currentChosenEffort._id ) {
							indexInArray = pos;
							break;
						}
					}
					
					if ( indexInArray != -1 ) {
						// Set this position on the corresponding array to zero
						currentNumberPickerValues[indexInArray] = 0d;
						
						// Reset all pickers to zero shown
						changePickersTo(0, 0);
						onWeightValueChangedListener.onValueChange(numPickerHundred, -1, numPickerHundred.getValue());
					}
				}
			}
		}
	}
	
	/**
	 * Example: 125.5 at half steps sets 1, 2, 5 and decimal index 1. Higher pickers are zeroed
	 * only when enabled.
	 */
	private void changePickersTo(double weight, int reps) {
		
		// numpicker
		numPickerReps.setValue(reps);
		
		int[] weightSplit = splitValueForNumberPickers(weight);
		if ( weightSplit.length == 3 ) {
			numPickerHundred.setValue( weightSplit[0] );
			numPickerTen.setValue( weightSplit[1] );
			numPickerOne.setValue( weightSplit[2] );
		} else if ( weightSplit.length == 2 ) {
			// Otherwise, set the tens
			if ( numPickerHundred.isEnabled() ) {
				numPickerHundred.setValue( 0 );
			}
			numPickerTen.setValue( weightSplit[0] );
			numPickerOne.setValue( weightSplit[1] );
		} else if ( weightSplit.length == 1 ) {
			// Single digit: zero the higher pickers
			if ( numPickerHundred.isEnabled() ) {
				numPickerHundred.setValue( 0 );
			}
			if ( numPickerTen.isEnabled() ) {
				numPickerTen.setValue( 0 );
			}
			numPickerOne.setValue( weightSplit[0] );
		}
		
		// The first digit after the point. At half steps only 0 and 5 change the decimal picker.
		int decimal =  (int) Math.round((weight-Math.floor(weight)) * 10);
		if ( currentChosenEffortUnit != null ) {
			// If it's floating, set the appropriate pickerDecimal value
			if ( currentChosenEffortUnit.resolution == 0.5 ) {
				if ( decimal == 0 ) {
					numPickerDecimal.setValue(0);
				} else if ( decimal == 5 ) {
					numPickerDecimal.setValue(1);
				}
			} else if ( currentChosenEffortUnit.resolution == 0.1 ) {
				numPickerDecimal.setValue(decimal);
			} else if ( currentChosenEffortUnit.resolution > 0 && currentChosenEffortUnit.resolution < 1 ) {
				numPickerDecimal.setValue( (int) Math.round((weight-Math.floor(weight)) / currentChosenEffortUnit.resolution) );
			}
		}
	}
	
	
	/**
	 * Requires exactly two efforts, [0] "weight" and [1] "reps", ignoring case. It sets
	 * currentActionType as a side effect and loads efforts if they are null.
	 */
	private boolean isActionStandardWeightLifting(DbAction action) {
		// In order to be true, an action MUST have Weight and Reps.
		// If so, we assume it's weight lift and show the appropriate inputs
		if ( currentEfforts == null ) {
			DatabaseManager dm = DatabaseManager.getSharedInstance(this);
			currentEfforts = dm.getEffortsForAction(action.action_id);
		}
		
		// Just two
		if ( currentEfforts.length == 2 ) {
			boolean hasKgOrLb = false;
			boolean hasReps = false;
			
			if ( currentEfforts[0].name.toLowerCase().equals("weight") ) {
				hasKgOrLb = true;
			}
			
			if ( currentEfforts[1].name.toLowerCase().equals("reps") ) {
				hasReps = true;
			}
			
			if ( hasKgOrLb && hasReps ) {
				currentActionType = PossibleActionType.REGULAR_WEIGHTLIFTING;
			}
			
			if ( hasKgOrLb && hasReps ) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * "reps" matches in any case, but "Extra/Assist Wt" must match exactly.
	 */
	private boolean isActionRepsWithExtraOrAssist(DbAction action) {
		// In order to be true, an action MUST have Reps and Extra/Assist Wt. 
		// If so, we assume it's this lift and show the appropriate inputs
		if ( currentEfforts == null ) {
			DatabaseManager dm = DatabaseManager.getSharedInstance(this);
			currentEfforts = dm.getEffortsForAction(action.action_id);
		}
		
		
		boolean hasReps = false;
		boolean hasAssistOrExtra = false;
		
		for ( DbEffort thisEffort : currentEfforts ) {
			if ( thisEffort.name.toLowerCase().equals("reps")  ) {
				hasReps = true;
			}
			
			if ( thisEffort.name.equals("Extra/Assist Wt")  ) {
				hasAssistOrExtra = true;
			}
		}
		
		if ( hasReps && hasAssistOrExtra ) {
			currentActionType = PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA;
		}
		
		if ( hasReps && hasAssistOrExtra ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Must run after classifyAction. It configures the pickers for the type, recreates the values
	 * array and selects the first effort to edit.
	 */
	public void setupSpinners() {
		// Show the spinner layouts
		findViewById(R.id.ui_track_activity_inputs_relative).setVisibility(View.VISIBLE);
		addSetButton.setVisibility(View.VISIBLE);
		
		// Based on the unit currently chosen, set up the picker new-values
		if ( currentActionType == PossibleActionType.REGULAR_WEIGHTLIFTING ) {
			
			// Hide the far-left number picker
		    numPickerFarLeft.setEnabled(false);
		    numPickerFarLeft.setVisibility(View.GONE);
			
			findViewById(R.id.ui_track_activity_reps_relative).setVisibility(View.VISIBLE);
			findViewById(R.id.ui_track_activity_efforts_relative).setVisibility(View.GONE);
			
			// Get REPS unit and efforts picker
			DbUnit repsUnit = null;
			DbEffort repsEffort = null;
			
			for ( DbEffort effort : currentEfforts ) {
				if ( effort.name.toLowerCase().equals("reps") ) {
					repsEffort = effort;
					break; // Don't loop through all efforts, we found our rep effort object
				}
			}
			
			// Reps only have 1 unit always, with a 0 to inputMax range
			repsUnit = repsEffort.units[0];
			
			numPickerReps.setEnabled(true);
			// The reps range is 0 up to the reps unit's inputMax.
			numPickerReps.setMaxValue( (int)repsUnit.inputMax );
			numPickerReps.setMinValue( 0 );
			numPickerReps.setValue( 0 );
			numPickerReps.setWrapSelectorWheel(false);
			
			// Finally, move the weight spinner to accomodate for the extra picker
			RelativeLayout weightContainer = (RelativeLayout) findViewById(R.id.ui_track_activity_weights_relative);
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) weightContainer.getLayoutParams();
			// Applied only once. Later calls see 0.8 already in place.
			if ( layoutParams.weight != 0.8f ) {
				layoutParams.weight = 0.8f;
				weightContainer.setLayoutParams(layoutParams);
				weightContainer.setPadding(weightContainer.getPaddingLeft(), weightContainer.getPaddingTop(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), weightContainer.getPaddingBottom());
			}
			
		} else if ( currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
			
			findViewById(R.id.ui_track_activity_reps_relative).setVisibility(View.VISIBLE);
			findViewById(R.id.ui_track_activity_efforts_relative).setVisibility(View.GONE);
			
			// Get REPS unit and efforts picker
			DbUnit repsUnit = null;
			DbEffort repsEffort = null;
			
			for ( DbEffort effort : currentEfforts ) {
				if ( effort.name.toLowerCase().equals("reps") ) {
					repsEffort = effort;
					break; // Don't loop through all efforts, we found our rep effort object
				}
			}
			
			// Reps only have 1 unit always, with a 0 to inputMax range
			repsUnit = repsEffort.units[0];
			
			numPickerReps.setEnabled(true);
			numPickerReps.setMaxValue( (int)repsUnit.inputMax );
			numPickerReps.setMinValue( 0 );
			numPickerReps.setValue( 0 );
			numPickerReps.setWrapSelectorWheel(false);
			
			// Finally, move the weight spinner to accomodate for the extra picker
			RelativeLayout weightContainer = (RelativeLayout) findViewById(R.id.ui_track_activity_weights_relative);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) weightContainer.getLayoutParams();

			if ( layoutParams.weight != 0.8f ) {
				layoutParams.weight = 0.8f;
				weightContainer.setLayoutParams(layoutParams);
				weightContainer.setPadding(weightContainer.getPaddingLeft(), weightContainer.getPaddingTop(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), weightContainer.getPaddingBottom());
			}
		} else {
			// Hide the reps picker
		    findViewById(R.id.ui_track_activity_reps_relative).setVisibility(View.GONE);
			
			numPickerReps.setValue(0);
			numPickerReps.setEnabled(false);
			
			// Show the efforts picker and resize the weight spinner
			findViewById(R.id.ui_track_activity_efforts_relative).setVisibility(View.VISIBLE);
			RelativeLayout weightContainer = (RelativeLayout) findViewById(R.id.ui_track_activity_weights_relative);
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) weightContainer.getLayoutParams();
			// Narrower, to leave room for the effort picker.
			layoutParams.weight = 0.7f;
			weightContainer.setLayoutParams(layoutParams);
			weightContainer.setPadding(weightContainer.getPaddingLeft(), weightContainer.getPaddingTop(), 0, weightContainer.getPaddingBottom());
			
		}
		
		// Finally, populate the numPickerEfforts to show the currentEfforts
		if ( currentEfforts == null ) {
			DatabaseManager dm = DatabaseManager.getSharedInstance(getApplicationContext());
			currentEfforts = dm.getEffortsForAction(currentAction.action_id);
		}
		
		// A fresh array, so every effort starts unset.
		currentNumberPickerValues = new Double[currentEfforts.length];
		
		String[] effortNames = new String[currentEfforts.length];
		for ( int i = 0; i < currentEfforts.length; i++ ) {
			effortNames[i] = currentEfforts[i].name;
		}
		
		// Clear previously displayed values before changing the range
		numPickerEfforts.setDisplayedValues (null);
		
		// Now, WHICH current effort picker to choose...
		numPickerEfforts.setMinValue(0);
		numPickerEfforts.setMaxValue(effortNames.length-1);
		numPickerEfforts.setDisplayedValues(effortNames);
		numPickerEfforts.setWrapSelectorWheel(false);
		
		if ( currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
			int chosenEffortIndex = -1;
			for ( int i = 0; i < currentEfforts.length; i++ ) {
				if ( currentEfforts[i].name.equals("Extra/Assist Wt") ) {
					chosenEffortIndex = i;
					break;
				}
			}
			
			// This type opens directly on the extra/assist weight effort.
			numPickerEfforts.setValue(chosenEffortIndex);
			onEffortsPickerValueChanged.onValueChange(numPickerEfforts, -1, chosenEffortIndex);
		} else {
			numPickerEfforts.setValue(0);
			
			// Force it to switch right inputs based on the index picked
			onEffortsPickerValueChanged.onValueChange(numPickerEfforts, -1, 0);
		}
		
		// If there's only one effort, don't enable the picker
		// OR if the current action type is either REPS_WITH_ASSIST_OR_EXTRA
		if ( currentEfforts.length == 1 || currentActionType == PossibleActionType.REPS_WITH_ASSIST_OR_EXTRA ) {
			findViewById(R.id.ui_track_activity_efforts_relative).setVisibility(View.GONE);
			numPickerEfforts.setEnabled(false);
		} else {
			numPickerEfforts.setEnabled(true);
		}
	}
	
	/**
	 * Weightlifting is checked first. Either check loads currentEfforts when it is null.
	 */
	private void classifyAction() {
		// Each check sets currentActionType when it matches
		if ( isActionStandardWeightLifting(currentAction) ||
			 isActionRepsWithExtraOrAssist(currentAction) ) {
			return;
		} else {
			// Neither of the other two: a generic, effort-based action
			currentActionType = PossibleActionType.GENERIC;
		}
	}

	/**
	 * Folds the enabled pickers into one number. Disabled pickers are skipped, so stale values on
	 * hidden pickers never count.
	 */
	private double getCurrentNumberPickerValue() {
		double currentValue = 0;
		// Time units give seconds: hour 1, minute 30, second 15 gives 5415.
		if ( currentChosenEffortUnit != null && ( currentChosenEffortUnit.isHours || currentChosenEffortUnit.isMinutes ) ) {
			// Can never be zero-zero-zero, at least one is enabled and shown 
			if ( numPickerHundred.isEnabled() ) {
				currentValue += numPickerHundred.getValue() * 60 * 60; // this puts this into total SECONDS, platform-wide 
			} 
			if ( numPickerTen.isEnabled() ) {
				currentValue += numPickerTen.getValue() * 60; // this puts this into total SECONDS, platform-wide
			}
			if ( numPickerOne.isEnabled() ) {
				currentValue += numPickerOne.getValue(); // If it's shown, it'll be the original SECONDS value.
			} 
			
		} else if ( currentChosenEffort != null && currentChosenEffort.dropdownOnly ) {
			currentValue = numPickerFarLeft.getValue();
		} else {
			// Digits are weighted by place: 1, 2, 5 gives 125.
			if ( numPickerHundred.isEnabled() ) {
				currentValue += numPickerHundred.getValue() * 100;
			}
			if ( numPickerTen.isEnabled() ) {
				currentValue += numPickerTen.getValue() * 10;
			}
			if ( numPickerOne.isEnabled() ) {
				currentValue += numPickerOne.getValue();
			}
			
			if ( numPickerDecimal.isEnabled() ) {
				if ( currentChosenEffortUnit != null ) {
					
					if ( currentChosenEffortUnit.resolution == 0.5 && numPickerDecimal.getValue() == 1 ) {
						currentValue += 0.5;
					} else {
						// Get the picker, and multiply by the resolution to reach the rounded value
						Double intervalToAdd = (double)numPickerDecimal.getValue() * currentChosenEffortUnit.resolution;
						currentValue += (double) Math.round(intervalToAdd * 100) / 100;
					}
				} else {
					// Without a unit, assume half steps
					if ( numPickerDecimal.getValue() == 1 ) {
						currentValue += 0.5;
					} 
				}
			}

		}
		
		return currentValue;
	}
	
	/**
	 * Splits a value into one int per visible picker, and the element count decides how many
	 * pickers are used. The result depends on currentChosenEffortUnit, so set the unit before
	 * calling.
	 */
	private int[] splitValueForNumberPickers(double inputMax) {
		
		int[] result;
		
		if (currentChosenEffortUnit != null && ( currentChosenEffortUnit.isHours || currentChosenEffortUnit.isMinutes )) {
			// Returns HOURS, MINUTES, SECONDS or MINUTES, SECONDS.
			// No. of elements returned is representative of the number of number pickers to display
			// inputMax is in SECONDS	
			if ( inputMax >= 3600 ) {
				int maxHours, maxMinutes, maxSeconds;
				
				result = new int[3];
				maxHours = (int) Math.floor(inputMax/3600.0);
				maxMinutes = (int) Math.floor((inputMax-maxHours*60*60)/60.0);
				maxSeconds = (int) (inputMax - maxHours*60*60 - maxMinutes*60);
				
				result[0] = maxHours;
				result[1] = maxMinutes;
				result[2] = maxSeconds;
			} else {
				int maxMinutes, maxSeconds;
				
				result = new int[2];
				maxMinutes = (int) Math.floor((inputMax)/60.0);
				maxSeconds = (int) (inputMax - maxMinutes*60);
				
				result[0] = maxMinutes;
				result[1] = maxSeconds;
			}
			
			return result;
		} else {
			// Split the integer part into its digits
			String inputMaxStr = String.valueOf(inputMax);
			inputMaxStr = inputMaxStr.substring(0, inputMaxStr.indexOf("."));
			
			result = new int[inputMaxStr.length()];
			for ( int i = 0; i < inputMaxStr.length(); i++ ) {
				result[i] = Integer.valueOf( Character.toString(inputMaxStr.charAt(i)) );
			}
			
			// We only show 3 pickers, so with more than 3 digits the leading digits all go into the first one
			if ( result.length > 3 ) {
				int[] trimmedResults = new int[3];
				trimmedResults[0] = Integer.valueOf( inputMaxStr.substring(0, result.length-2) );
				trimmedResults[1] = result[result.length-2];
				trimmedResults[2] = result[result.length-1];
				result = trimmedResults;
			}
			
			return result;
		}
	}

	/**
	 * On cancel, returns to the last real action. The listener is detached while setting the
	 * value, the direct call with equal values switches, and reattaching is posted so no
	 * notification from setValue triggers a second switch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( resultCode == RESULT_CANCELED ) {
			// Force the click on the last thing, which automatically switches the activity. 
			
			numPickerActivitySwitcher.setOnValueChangedListener(null);
			
			numPickerActivitySwitcher.setValue(mNumActionsInWorkout - 1);
			onActivitySwitcherValueChanged.onValueChange(numPickerActivitySwitcher, mNumActionsInWorkout - 1, mNumActionsInWorkout - 1);

			numPickerActivitySwitcher.invalidate();
			numPickerActivitySwitcher.post(new Runnable() {
				
				@Override
				public void run() {
					numPickerActivitySwitcher.setOnValueChangedListener(onActivitySwitcherValueChanged);
				}
			});

		} else if ( resultCode == RESULT_OK && data.hasExtra("action_id") ) {
			// The new action is added, then the switcher is rebuilt and moved to the last action.
			int actionId = data.getIntExtra("action_id", -1);
			
			DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
			DbAction chosenAction = dbManager.getActionById(actionId);
			
			if ( chosenAction != null ) {
				dbManager.addActionToWorkout(currentWorkoutId, chosenAction.action_id);
			}
			
			checkForNewActions();
			
		} else if ( resultCode == RESULT_OK && data.hasExtra("added_routine") ) {
			// If there's new values, the picker will look different
			// 1) Rebuild the amount of number pickers
			// 2) Update the current action if needed
			checkForNewActions();
		}
	}

	/**
	 * Labels are 1 to n plus a final "+", so the range is 0 to n. The labels are cleared before
	 * the range changes.
	 */
	private void checkForNewActions() {
		DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
		
		mNumActionsInWorkout = dbManager.getNumActionsForWorkout(currentWorkoutId);
		// Rebuild
		String[] switcherDisplayValues = new String[mNumActionsInWorkout + 1]; // Last one will be a "+"
		for ( int i = 0; i < mNumActionsInWorkout; i++ ) {
			switcherDisplayValues[i] = i+1+"";
		}
		switcherDisplayValues[mNumActionsInWorkout] = "+";
		
		numPickerActivitySwitcher.setOnValueChangedListener(null);
		numPickerActivitySwitcher.setDisplayedValues(null); // Undo any cache operations it was doing on the display
		
		numPickerActivitySwitcher.setMaxValue(mNumActionsInWorkout);
		numPickerActivitySwitcher.setMinValue(0);
		numPickerActivitySwitcher.setDisplayedValues(switcherDisplayValues);
		
		// Select the last action
		numPickerActivitySwitcher.setValue(mNumActionsInWorkout - 1);
		onActivitySwitcherValueChanged.onValueChange(numPickerActivitySwitcher, mNumActionsInWorkout - 1, mNumActionsInWorkout - 1);

		numPickerActivitySwitcher.invalidate();
		numPickerActivitySwitcher.post(new Runnable() {
			
			@Override
			public void run() {
				numPickerActivitySwitcher.setOnValueChangedListener(onActivitySwitcherValueChanged);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_track_sets);

		int mThisActionsIndexInWorkout = -1;

		mUIContainer = (InterceptableRelativeLayout) findViewById(R.id.ui_track_content_relative);
		mFTUEContainer = (RelativeLayout) findViewById(R.id.ui_track_sets_ftue_container);
		
		// Expects "action_name" and "workout_id" extras.
		if ( getIntent().getExtras().containsKey("action_name") ) {
			DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
			currentAction = dbManager.getActionByName(getIntent().getExtras().getString("action_name"));
			currentWorkoutId = getIntent().getExtras().getInt("workout_id");
			
			currentWorkoutActionId = dbManager.getWorkoutActionId(currentWorkoutId, currentAction.action_id);
			notes = dbManager.getWorkoutActionNotes(currentWorkoutActionId);
			
			// Activities are determined by "workoutId" and when saving, we save THAT amount. 
			mNumActionsInWorkout = dbManager.getNumActionsForWorkout(currentWorkoutId); 
			mThisActionsIndexInWorkout = dbManager.getIndexForActionInWorkout(currentWorkoutId, currentAction.action_id);
		} else {
			Logger.log(Log.ERROR, Constants.TAG, "Killing TrackSetsActivity: Called without an action_id");
			setResult(RESULT_CANCELED);
			finish();
		}

		// Without settings the user is treated as imperial.
		if ( API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings() != null ) {
			isUserMetric = !API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings().imperial;
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
		getSupportActionBar().setTitle(currentAction.name);
		
		// Initialize our linear layout for sets			
		scrollViewSets = (ScrollView)findViewById(R.id.ui_track_activity_sets_scroll);
		linearLayoutSets = (LinearLayout) findViewById(R.id.ui_track_activity_sets_linear);
		
		// Clearz
		numSets = 0;
		currentSet = 0;
		currentChosenEffortUnit = null;
		chosenUnits = new HashMap<Integer, DbUnit>();
		
		// One entry per action in the workout, plus a final "+" to add a new one
		String[] switcherDisplayValues = new String[mNumActionsInWorkout + 1]; // Last one will be a "+"
		for ( int i = 0; i < mNumActionsInWorkout; i++ ) {
			switcherDisplayValues[i] = i+1+"";
		}
		switcherDisplayValues[mNumActionsInWorkout] = "+";
		
		addSetButton = (Button) findViewById(R.id.ui_track_activity_add_set_button);
		addSetButton.setOnClickListener(onAddSetClickListener);
		addSetButton.setEnabled(false);
		
		detailButton = (RelativeLayout) findViewById(R.id.ui_track_activity_info_container);
		performanceButton = (RelativeLayout) findViewById(R.id.ui_track_activity_performance_container);
		addNotesButton = (RelativeLayout) findViewById(R.id.ui_track_activity_note_container);
		detailButton.setOnClickListener(onDetailButtonClickListener);
		addNotesButton.setOnClickListener(onAddNoteButtonClickListener);
		performanceButton.setOnClickListener(onPerformanceButtonClickListener);
		addNotesLabel = (TextView) findViewById(R.id.ui_track_activity_note_text);
		
		if ( notes.length() > 0 ){
			addNotesLabel.setText("Note Added");
			addNotesLabel.setTextColor(Color.parseColor("#ff000000"));
		}else{
			addNotesLabel.setText("Add Note");
			addNotesLabel.setTextColor(Color.parseColor("#CC000000"));
		}
		
		numPickerLabelTop = (TextView) findViewById(R.id.ui_track_activity_inputs_weight_label);
		numPickerLabelTop.setOnClickListener(onNumPickerLabelClickListener);
		
		FontHelper fontUtil = FontHelper.getInstance(this);

		numPickerHundred = (NumberPicker) findViewById(R.id.ui_track_activity_inputs_weight_hundred);
		numPickerHundred.setMaxValue(9);
		numPickerHundred.setMinValue(0);
		numPickerHundred.setWrapSelectorWheel(false);
		numPickerHundred.setInputControlsEnabled(false);
		numPickerHundred.setBoldTypeface(fontUtil.getFontBold());
		numPickerHundred.setRegularTypeface(fontUtil.getFont());
		numPickerHundred.setOnValueChangedListener(onWeightValueChangedListener);
		numPickerHundred.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		numPickerTen = (NumberPicker) findViewById(R.id.ui_track_activity_inputs_weight_ten); 
		numPickerTen.setMaxValue(9);
		numPickerTen.setMinValue(0);
		numPickerTen.setWrapSelectorWheel(false);
		numPickerTen.setInputControlsEnabled(false);
		numPickerTen.setBoldTypeface(fontUtil.getFontBold());
		numPickerTen.setRegularTypeface(fontUtil.getFont());
		numPickerTen.setOnValueChangedListener(onWeightValueChangedListener);
		numPickerTen.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		numPickerOne = (NumberPicker) findViewById(R.id.ui_track_activity_inputs_weight_one);
		numPickerOne.setMaxValue(9);
		numPickerOne.setMinValue(0);
		numPickerOne.setWrapSelectorWheel(false);
		numPickerOne.setInputControlsEnabled(false);
		numPickerOne.setBoldTypeface(fontUtil.getFontBold());
		numPickerOne.setRegularTypeface(fontUtil.getFont());
		numPickerOne.setOnValueChangedListener(onWeightValueChangedListener);
		
		numPickerDecimal = (NumberPicker) findViewById(R.id.ui_track_activity_inputs_weight_decimal);
		numPickerDecimal.setMaxValue(1);
		numPickerDecimal.setMinValue(0);
		// Default half-step labels, replaced when a unit's resolution is set up.
		numPickerDecimal.setDisplayedValues(new String[] { ". 0", ". 5" });
		numPickerDecimal.setWrapSelectorWheel(false);
		numPickerDecimal.setInputControlsEnabled(false);
		numPickerDecimal.setBoldTypeface(fontUtil.getFontBold());
		numPickerDecimal.setRegularTypeface(fontUtil.getFont());
		numPickerDecimal.setOnValueChangedListener(onWeightValueChangedListener);
		
		numPickerReps = (NumberPicker) findViewById(R.id.ui_track_activity_inputs_reps);
		// A default until setupSpinners applies the reps unit's range.
		numPickerReps.setMaxValue(30);
		numPickerReps.setMinValue(0);
		numPickerReps.setWrapSelectorWheel(false);
		numPickerReps.setInputControlsEnabled(false);
		numPickerReps.setBoldTypeface(fontUtil.getFontBold());
		numPickerReps.setRegularTypeface(fontUtil.getFont());
		numPickerReps.setOnValueChangedListener(onRepValueChangedListener);
		
		numPickerFarLeft = (NumberPicker) findViewById(R.id.ui_track_activity_inputs_weight_left_picker);
		numPickerFarLeft.setBoldTypeface(fontUtil.getFont());
		numPickerFarLeft.setRegularTypeface(fontUtil.getFont());
		numPickerFarLeft.setOnValueChangedListener(onFarLeftPickerValueChanged);
		
		numPickerEfforts = (NumberPicker) findViewById(R.id.ui_track_activity_inputs_efforts_picker);
		numPickerEfforts.setBoldTypeface(fontUtil.getFont());
		numPickerEfforts.setRegularTypeface(fontUtil.getFont());
		numPickerEfforts.setOnValueChangedListener(onEffortsPickerValueChanged);

		numPickerActivitySwitcher = (NumberPicker) findViewById(R.id.ui_track_activity_switcher_picker);
		// The max value is one past the last action, so the "+" entry can be picked to add a new action
		numPickerActivitySwitcher.setMaxValue(mNumActionsInWorkout);
		numPickerActivitySwitcher.setMinValue(0);
		numPickerActivitySwitcher.setOnValueChangedListener(onActivitySwitcherValueChanged);
		
		// Selection divider
		numPickerActivitySwitcher.setSelectionDivider(getResources().getDrawable(R.drawable.track_small_selection_divider));
		
		numPickerActivitySwitcher.setWrapSelectorWheel(false);
		numPickerActivitySwitcher.setInputControlsEnabled(false);
		numPickerActivitySwitcher.setBoldTypeface(fontUtil.getFont());
		numPickerActivitySwitcher.setRegularTypeface(fontUtil.getFont());
		numPickerActivitySwitcher.setValue(mThisActionsIndexInWorkout);
		numPickerActivitySwitcher.setDisplayedValues( switcherDisplayValues );
        
		Drawable d = getResources().getDrawable(R.drawable.track_small_selection_divider);
		numPickerActivitySwitcher.setSelectionDividerMaxWidth(d.getIntrinsicWidth());
		numPickerActivitySwitcher.setSelectionDividerMaxHeight(d.getIntrinsicHeight());
		
		// Set types
		addNotesLabel.setTypeface(fontUtil.getFont());
		addSetButton.setTypeface(fontUtil.getFont());
		TextView performanceLabel = ((TextView)findViewById(R.id.ui_track_activity_performance_text));
		performanceLabel.setTypeface(fontUtil.getFont());
		performanceLabel.setTextColor(0xAA000000);
		TextView detailLabel = ((TextView)findViewById(R.id.ui_track_activity_info_text));
		detailLabel.setTypeface(fontUtil.getFont());
		detailLabel.setTextColor(0xAA000000);
		
		numPickerLabelTop.setTypeface(fontUtil.getFont());
		( (TextView)findViewById(R.id.ui_track_activity_inputs_efforts_label) ).setTypeface(fontUtil.getFont());
		( (TextView)findViewById(R.id.ui_track_activity_inputs_reps_label) ).setTypeface(fontUtil.getFont());
		
		// Order matters: classification picks the layout, the spinners create efforts and the
		// values array, and the load fills rows.
		classifyAction(); // Also, [de]activate picker areas
		setupSpinners(); // Now that we know what kind of action this is, we customize every view available based on the action type
		checkAndGetActionsFromDb(); // Regardless of type, we can check DB for these fancy actions 
		
		// FTUE experience.
		mSharedPrefs = FitApp.getAppPrefs();
		if (!mSharedPrefs.getBoolean("ftue_track", false)){
			// we haven't seen it yet, so make it so!
			//We need to wait until the mUIContainer is laid out, then we can show the FTUE.
			mUIContainer.post( new Runnable() {
				public void run(){
					showFTUE();
				}
			});
		}
		
		mHavePostedEditedEvent = mSharedPrefs.getBoolean("have_shown_entry_edited", false);
	}
	
	@Override
	public void onBackPressed() {
		saveThisActionToDb();
		super.setResult(RESULT_OK);
		finish();
		overridePendingTransition(0,R.anim.slide_right_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.track_set_actionbar_menu, menu);
		
		// Only allow submitting once a set exists and the FTUE is dismissed
		MenuItem submitButton = menu.findItem(R.id.actionbar_menu_upload);
		if ( addSetButton.isEnabled() && mFTUEContainer.getVisibility() == View.GONE) {
			submitButton.setEnabled(true);
			// mutate() keeps the alpha change from affecting other users of the same drawable.
			submitButton.getIcon().mutate().setAlpha(255);
		} else {
			submitButton.setEnabled(false);
			submitButton.getIcon().mutate().setAlpha(80);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				saveThisActionToDb();
				setResult(RESULT_OK);
				finish(); 
				overridePendingTransition(0,R.anim.slide_right_out);
				return true;
			case R.id.actionbar_menu_upload:
				saveThisActionToDb();
				// Upload returns RESULT_FIRST_USER, unlike the RESULT_OK of an ordinary exit.
				setResult(RESULT_FIRST_USER);
				finish();
				overridePendingTransition(0,R.anim.slide_right_out);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
