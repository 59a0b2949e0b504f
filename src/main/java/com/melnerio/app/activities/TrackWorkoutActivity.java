/*
 * Shows the actions of one workout in a drag-sortable list and lets the user add, search, reorder,
 * group, duplicate and delete actions, and rename, duplicate, delete, save as a routine or submit
 * the whole workout. A CursorLoader keyed on currentWorkoutId fills the adapter, so the loader is
 * started only once that id is known: at once when the intent carries one, or after
 * CreateWorkoutTask reports the id of a workout it created. Most work runs in background tasks
 * whose results come back as events to the @Subscribe methods here, posted through SpaceShip.hail;
 * the activity boards SpaceShip in onResume and disembarks in onPause. Dialogs report back through
 * ConfirmationEvent and its code, and several handlers read the adapter's current cursor to work
 * out ordering and group membership.
 */
package com.melnerio.app.activities;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.adapters.TrackWorkoutAdapter;
import com.melnerio.app.api.ApiCallback;
import com.melnerio.app.api.params.BaseParam;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.api.response.FullWorkoutResponse;
import com.melnerio.app.db.ContentOpsWithAuthority;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.db.tasks.ChangeWorkoutNameTask;
import com.melnerio.app.db.tasks.ContentProviderOpsTask;
import com.melnerio.app.db.tasks.CreateNewGroupTask;
import com.melnerio.app.db.tasks.CreateRoutineTask;
import com.melnerio.app.db.tasks.CreateWorkoutTask;
import com.melnerio.app.db.tasks.DeleteWorkoutTask;
import com.melnerio.app.db.tasks.DuplicateActionsTask;
import com.melnerio.app.db.tasks.DuplicateWorkoutTask;
import com.melnerio.app.db.tasks.GetWorkoutTask;
import com.melnerio.app.db.tasks.UpdateWorkoutTask;
import com.melnerio.app.db.tasks.WorkoutHelper;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.fragments.ConfirmationDialogFragment;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.ui.FontButton;
import com.melnerio.app.ui.FontView;
import com.melnerio.app.utils.ActivityAnimationHelper;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.flurry.android.FlurryAgent;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TrackWorkoutActivity extends BaseFitActivity implements
    LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Base for events raised from an action's popup menu; it carries the id of the action row the
   * user picked, and the subclass type picks the handler.
   */
  private static class AdapterPopupEvent {
    private long actionId;

    public AdapterPopupEvent(long actionId) {
      this.actionId = actionId;
    }

    public long getActionId() {
      return actionId;
    }
  }

  /**
   * Handled by onDeleteAction, which builds the delete operations through WorkoutHelper.
   */
  public static class DeleteActionEvent extends AdapterPopupEvent {
    public DeleteActionEvent(long actionId) {
      super(actionId);
    }
  }

  /**
   * Handled by onDuplicateAction, which passes the action id to DuplicateActionsTask.
   */
  public static class DupActionEvent extends AdapterPopupEvent {
    public DupActionEvent(long actionId) {
      super(actionId);
    }
  }

  /**
   * Also carries the group the action belongs to, so the group editor can offer that group as the
   * one to leave.
   */
  public static class GroupActionEvent extends AdapterPopupEvent {
    private long groupId;

    /**
     * Reached only through the public two-argument constructor; groupId stays 0 until that
     * constructor sets it.
     */
    private GroupActionEvent(long actionId) {
      super(actionId);
    }

    public GroupActionEvent(long actionId, long groupId) {
      this(actionId);
      this.groupId = groupId;
    }

    public long getGroupId() {
      return groupId;
    }
  }

  /**
   * Two parallel collections where name i belongs to id i; the group editor list shows the names,
   * and a tapped position is used directly as an index into the ids.
   */
  private static class GroupNamesAndIds {
    private String[] groupNames;
    private ArrayList<Long> groupIds;

    public GroupNamesAndIds(String[] groupNames, ArrayList<Long> groupIds) {
      this.groupNames = groupNames;
      this.groupIds = groupIds;
    }

    public String[] getGroupNames() {
      return groupNames;
    }

    public ArrayList<Long> getGroupIds() {
      return groupIds;
    }
  }

  /**
   * Starts reorder mode; the options menu calls onReorderEvent directly with a new instance
   * instead of posting it.
   */
  public static class ReorderEvent {
    public ReorderEvent() {

    }
  }

  /**
   * Posted when the reorder action mode ends, so that onReorderFinished can write the new order to
   * the provider.
   */
  public static class ReorderFinishedEvent {
    public ReorderFinishedEvent() {

    }
  }

  /**
   * Action mode used while dragging rows; it adds no menu items, and however the mode is closed,
   * onDestroyActionMode ends reorder mode and triggers the save.
   */
  public static class ActionModeCallback implements ActionMode.Callback {

    TrackWorkoutAdapter adapter;

    public ActionModeCallback(TrackWorkoutAdapter adapter) {
      this.adapter = adapter;
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returns false because the menu is never changed after creation.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // The adapter leaves reorder mode before the finished event is posted; the callback then
      // drops its adapter reference because the mode is over.
      adapter.setReorderMode(false);
      SpaceShip.hail(new ReorderFinishedEvent());
      adapter = null;
    }
  }

  /**
   * Tag used when logging each row's move in onReorderFinished.
   */
  static final String TAG = TrackWorkoutActivity.class.getSimpleName();

  private static final String CHANGE_NAME_FRAGMENT_TAG = "changeNameFragmentTag";
  private static final String DELETE_FRAGMENT_TAG = "deleteFragmentTag";
  private static final String GROUP_ACTION_FRAGMENT_TAG = "groupActionFragmentTag";
  /**
   * Single loader id, shared by onCreatedWorkout and setupCursor so the same loader is never
   * started under two ids.
   */
  private static final int LOADER_ID = 1;
  private static final String ROUTINE_SAVE_FRAGMENT_TAG = "routineSaveFragmentTag";
  /**
   * Empty view of the list; it shows a progress bar until updateEmptyView swaps in the prompt
   * text.
   */
  private View empty;

  TrackWorkoutAdapter adapter;
  /**
   * newActionWorkoutId holds the action id returned by the exercise chooser until the next load
   * opens it (0 means none pending); currentActionGroupId and currentActionId remember the action
   * being regrouped between onGroupActionEvent and the tap in the group editor.
   */
  private long newActionWorkoutId, currentWorkoutId, currentWorkoutDateTime, currentActionGroupId,
      currentActionId;
  private String currentWorkoutName;
  /**
   * Guards updateEmptyView so the progress-to-text swap and click listener are set up only once.
   */
  private boolean emptyViewHasBeenUpdated;

  private FontButton submitButton;

  /**
   * Intent extra keys shared with the activities started from here and with the caller receiving
   * the deleted workout.
   */
  public static final String DELETED_WORKOUT = "deletedWorkout";
  public static final int ADD_EXERCISE_CODE = 101;
  public static final String WORKOUT_DATE = "workoutDate";
  public static final String WORKOUT_ID = "workoutId";
  public static final String WORKOUT_NAME = "workoutName";

  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Creates the adapter on first use with no cursor; the cursor arrives later through swapCursor
   * in onLoadFinished.
   */
  private TrackWorkoutAdapter getAdapter() {
    if (adapter == null) {
      adapter = new TrackWorkoutAdapter(this, null, 0);
    }
    return adapter;
  }

  /**
   * Notifies observers of the workout content URI so loaders watching workout data can reload.
   */
  private void notifyTrackActivity() {
    WorkoutProvider.getInstance().notifyChange(WorkoutProvider.Workout.CONTENT_URI);
  }

  /**
   * The title comes from the WORKOUT_NAME extra, with a default string when it is null or empty;
   * onCreatedWorkout writes the new name into the intent before calling this again.
   */
  public void setupActionBar() {
    ActionBar actionbar = getSupportActionBar();
    actionbar.setDisplayHomeAsUpEnabled(true);
    final String title = getIntent().getExtras().getString(WORKOUT_NAME);
    if (!StringHelper.isNullOrEmpty(title))
      currentWorkoutName = getIntent().getExtras().getString(WORKOUT_NAME);
    else
      currentWorkoutName = getString(R.string.workout_layout_your_workout);

    actionbar.setTitle(currentWorkoutName);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before content is set; the indeterminate progress spinner
    // starts hidden.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setSupportProgressBarIndeterminateVisibility(false);

    setupActionBar();

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_track_workout);

    // setup views
    setupViews();

    // cursor up
    setupCursor();

    Date currentWorkoutDateTime = Calendar.getInstance().getTime();
    currentWorkoutDateTime.setTime(getIntent().getLongExtra(WORKOUT_DATE,
                                                            currentWorkoutDateTime.getTime()));

    FlurryAgent.logEvent("workout_view");
  }

  /**
   * Start the CursorLoader to retrieve the Actions for this Adapter
   */
  private void setupCursor() {
    // Both extras default to -1, which marks "no workout yet" for the id.
    final Intent intent = getIntent();
    currentWorkoutId = intent.getLongExtra(WORKOUT_ID, -1);
    currentWorkoutDateTime = intent.getLongExtra(WORKOUT_DATE, -1);

    // Without an id, a new workout is created for the given date (-1 when none was passed), and
    // the loader waits for onCreatedWorkout; starting it now would query with id -1.
    if (currentWorkoutId == -1) {
      new CreateWorkoutTask().executeOnCustomExecutor(
          new Long[] { currentWorkoutDateTime });
    } else {
      getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }
  }

  private void setupViews() {
    // The adapter takes drops, and SectionController handles both the floating drag view and
    // touches on the list.
    final DragSortListView listView = (DragSortListView) findViewById(R.id.list_view_track_workout);
    listView.setDropListener(getAdapter());

    final TrackWorkoutAdapter.SectionController controller =
        new TrackWorkoutAdapter.SectionController(listView, getAdapter());
    listView.setFloatViewManager(controller);
    listView.setOnTouchListener(controller);

    empty = findViewById(R.id.empty_view);
    listView.setEmptyView(empty);
    listView.setAdapter(getAdapter());

    submitButton = (FontButton) findViewById(R.id.button_track_workout);
    submitButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Submitting first loads the full workout; onSubmitWorkout continues with the API call.
        new GetWorkoutTask().executeOnCustomExecutor(new Long[] { currentWorkoutId });
      }
    });
  }

  /**
   * The submit button is enabled only when the workout has at least one action; a count of 0
   * disables it.
   */
  private void enableSubmitButton(final int cursorCount) {
    submitButton.setEnabled(cursorCount > 0);
  }

  /**
   * Runs after every load and after a workout is created, but the flag limits it to one pass: hide
   * the spinner, show the empty prompt, and make a tap on the empty view open the exercise
   * chooser.
   */
  private void updateEmptyView() {
    if (!emptyViewHasBeenUpdated) {
      emptyViewHasBeenUpdated = true;
      findViewById(R.id.progress_bar_track_workout_empty).setVisibility(View.GONE);
      final FontView textView = (FontView) findViewById(R.id.font_view_track_workout_empty);
      textView.setText(R.string.track_workout_empty_text);
      empty.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
          addExercise();
        }
      });
    }
  }

  @Override
  protected void onResume() {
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
    overridePendingTransition(R.anim.hold, R.anim.slide_right_out);
  }

  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent);
    overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.menu_tracking_workout,
                              menu);
    return true;
  }

  /**
   * Every branch falls through to the superclass result, so the return value does not depend on
   * which item was handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;

      case R.id.menu_tracking_workout_search:
        searchForExercise();
        break;

      case R.id.menu_tracking_workout_add:
        addExercise();
        break;

      case R.id.menu_tracking_workout_dup:
        new DuplicateWorkoutTask().executeOnCustomExecutor(new Long[] { currentWorkoutId });
        break;

      case R.id.menu_tracking_workout_delete:
        showDeleteWorkoutDialog();
        break;

      case R.id.menu_tracking_workout_change_name:
        showChangeNameDialog();
        break;

      case R.id.menu_tracking_workout_save_routine:
        showSaveRoutineDialog();
        break;

      case R.id.menu_tracking_workout_reorder:
        onReorderEvent(new ReorderEvent());
        break;

      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Needs a non-empty name before confirming; the confirmation arrives as CODE_SAVE_ROUTINE and
   * goes to saveRoutine.
   */
  private void showSaveRoutineDialog() {
    ConfirmationDialogFragment.newInstance(
        0, ConfirmationDialogFragment.ConfirmationEvent.CODE_SAVE_ROUTINE)
                              .setTitle(R.string.track_workout_save_routine_title)
                              .setMessage(R.string.track_workout_save_routine_message)
                              .setEditText(R.string.track_workout_save_routine_hint,
                                           "", InputType.TYPE_CLASS_TEXT)
                              .setRequiresInput(true)
                              .show(getSupportFragmentManager(),
                                    ROUTINE_SAVE_FRAGMENT_TAG);
  }

  /**
   * The task takes its arguments as strings, in the order workout id then routine name.
   */
  private void saveRoutine(final String routineName) {
    new CreateRoutineTask().executeOnCustomExecutor(new String[] {
        Long.toString(currentWorkoutId),
        routineName
    });
  }

  /**
   * Confirmation arrives as CODE_WORKOUT_DELETE and goes to deleteWorkout; the result comes back
   * in workoutDeleted.
   */
  private void showDeleteWorkoutDialog() {
    ConfirmationDialogFragment.newInstance(0,
                                           ConfirmationDialogFragment.ConfirmationEvent.CODE_WORKOUT_DELETE)
                              .setMessage(R.string.track_workout_delete_title)
                              .show(getSupportFragmentManager(),
                                    DELETE_FRAGMENT_TAG);
  }

  private void deleteWorkout() {
    new DeleteWorkoutTask().executeOnCustomExecutor(new Long[] { currentWorkoutId });
  }

  /**
   * The edit field is prefilled with the current name, and the result arrives as
   * CODE_WORKOUT_CHANGE_NAME.
   */
  private void showChangeNameDialog() {
    ConfirmationDialogFragment
        .newInstance(0, ConfirmationDialogFragment.ConfirmationEvent.CODE_WORKOUT_CHANGE_NAME)
        .setTitle(R.string.track_workout_rename)
        .setMessage(R.string.track_workout_rename_message)
        .setPositiveButtonTextResId(R.string.dialog_button_save)
        .setEditText(R.string.track_workout_rename_hint,
                     currentWorkoutName, InputType.TYPE_CLASS_TEXT)
        .show(getSupportFragmentManager(), CHANGE_NAME_FRAGMENT_TAG);
  }

  /**
   * No task runs when the name is unchanged; the title and field are only updated later, in
   * workoutNameChanged. Note the argument order here is name then id.
   */
  private void changeName(String newName) {
    if (!currentWorkoutName.equals(newName))
      new ChangeWorkoutNameTask().executeOnCustomExecutor(new String[] {
          newName, Long.toString(currentWorkoutId)
      });
  }

  private void searchForExercise() {
    // Does nothing until a workout id exists.
    if (currentWorkoutId > 0) {
      Intent intent = new Intent(this, SearchExerciseActivity.class);
      // Uses the same request code as addExercise, so the result is handled by the same
      // ADD_EXERCISE_CODE branch.
      intent.putExtra("searchMode", 3);
      intent.putExtra(WORKOUT_ID, currentWorkoutId);
      startActivityForResult(intent,
                             TrackWorkoutActivity.ADD_EXERCISE_CODE);
      overridePendingTransition(R.anim.fade_in, R.anim.hold);
      return;
    }
  }

  private void addExercise() {
    // Does nothing until a workout id exists. The new action's id comes back through
    // onActivityResult.
    if (currentWorkoutId > 0) {
      Intent intent = new Intent(this, ChooseExerciseActivity.class);
      intent.putExtra(WORKOUT_ID, currentWorkoutId);
      startActivityForResult(intent,
                             TrackWorkoutActivity.ADD_EXERCISE_CODE);
      overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
      return;
    }
  }

  /**
   * For a successful ADD_EXERCISE_CODE result, the new action id is kept for doItNow, which opens
   * that action after the next load; a routineName extra also renames the workout to that name.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case ADD_EXERCISE_CODE:
          newActionWorkoutId = data.getExtras().getLong("newActionWorkoutId");

          if (data.getExtras().containsKey("routineName")) {
            String suggestedRoutineName = data.getExtras()
                                              .getString("routineName");
            new ChangeWorkoutNameTask().executeOnCustomExecutor(new String[] {
                suggestedRoutineName, Long.toString(currentWorkoutId)
            });
          }

          break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Runs after every load. If an added action is pending, it finds that action's row and opens it
   * as if the user had tapped it, then resets the id to 0 so it opens once; e.g. id 42 at list
   * position 3 starts InputActivity at position 3, with a null view.
   */
  public void doItNow() {
    if (newActionWorkoutId != 0) {
      final int position = getAdapter().getPositionById(newActionWorkoutId);
      this.adapterClick(new TrackWorkoutAdapter.WorkoutAdapterClickEvent(null,
                                                                         newActionWorkoutId,
                                                                         position));
      newActionWorkoutId = 0;
    }
  }

  /**
   * Dispatches confirmed dialogs by their code; cancelled dialogs are ignored, and
   * CODE_GROUP_EDITOR is not handled here.
   */
  @Subscribe
  public void confirmationEvent(ConfirmationDialogFragment.ConfirmationEvent event) {
    if (event.isConfirmed()) {
      switch (event.getEventCode()) {
        case ConfirmationDialogFragment.ConfirmationEvent.CODE_WORKOUT_CHANGE_NAME:
          changeName(event.getEditTextString());
          break;

        case ConfirmationDialogFragment.ConfirmationEvent.CODE_SAVE_ROUTINE:
          saveRoutine(event.getEditTextString());
          break;

        case ConfirmationDialogFragment.ConfirmationEvent.CODE_WORKOUT_DELETE:
          deleteWorkout();
          break;
      }
    }
  }

  /**
   * Uses only the first created id and name, and ignores an empty result. They are written back
   * into the intent so setupActionBar reads the new name; then the loader starts, the views update
   * and the exercise chooser opens right away.
   */
  @Subscribe
  public void onCreatedWorkout(CreateWorkoutTask.CreatedWorkoutEvent event) {
    if (event.getWorkoutIds().size() > 0) {
      currentWorkoutId = event.getWorkoutIds().get(0);
      currentWorkoutName = event.getWorkoutNames().get(0);

      // setup our intent WorkoutIds/names lists
      getIntent().putExtra(WORKOUT_ID, currentWorkoutId);
      getIntent().putExtra(WORKOUT_NAME, currentWorkoutName);

      // start up the cursor and list view
      getSupportLoaderManager().initLoader(LOADER_ID, null, this);

      // update views
      setupActionBar();
      updateEmptyView();

      // fire off add() action
      addExercise();

      overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }
  }

  @Subscribe
  public void workoutDuplicate(DuplicateWorkoutTask.DuplicatedWorkoutEvent event) {
    SpaceShip.hail(new CroutonEvent(R.string.track_workout_duplicated,
                                    CroutonHelper.STYLE_INFO));
  }

  /**
   * Title, field and intent extra change together, and only when an action bar exists and the new
   * name is non-empty.
   */
  @Subscribe
  public void workoutNameChanged(ChangeWorkoutNameTask.ChangedNameEvent event) {
    ActionBar actionbar = getSupportActionBar();
    final String newName = event.getNewName();
    if (actionbar != null && !StringHelper.isNullOrEmpty(newName)) {
      actionbar.setTitle(newName);
      this.currentWorkoutName = newName;
      getIntent().putExtra(WORKOUT_NAME, newName);
    }
  }

  /**
   * On success the activity always finishes, returning RESULT_OK with the first deleted workout
   * only when the task reported one; on failure it stays open and shows an error crouton.
   */
  @Subscribe
  public void workoutDeleted(DeleteWorkoutTask.DeleteEvent event) {
    if (event.isSuccessful()) {
      Intent data = new Intent();
      ArrayList<FullWorkout> workouts = event.getWorkouts();

      if (workouts != null && workouts.size() > 0) {
        data.putExtra(TrackWorkoutActivity.DELETED_WORKOUT,
                      (Serializable) event.getWorkouts().get(0));
        setResult(RESULT_OK, data);
      }
      finish();
    } else
      SpaceShip.hail(new CroutonEvent(R.string.event_failed_delete_workout,
                                      CroutonHelper.STYLE_ERROR));
  }

  /**
   * Passes the whole action list in display order plus the tapped position, so InputActivity can
   * start at that action.
   */
  @SuppressLint("NewApi")
  @Subscribe
  public void adapterClick(TrackWorkoutAdapter.WorkoutAdapterClickEvent event) {
    final Intent intent = new Intent(this, InputActivity.class);
    final InputActivity.InputHolder inputs = getWorkoutInputList();

    intent.putExtra(WORKOUT_ID, currentWorkoutId);
    intent.putExtra("workoutInputs", inputs);
    intent.putExtra("startPosition", event.getPosition());
    intent.putExtra(WORKOUT_NAME, currentWorkoutName);

    ActivityAnimationHelper.startActivity(intent, this, event.getView(),
                                          R.anim.slide_up_in, R.anim.hold);
  }

  /**
   * Walks list positions 0..count-1 and maps each to its cursor row through the adapter, so the
   * result follows the on-screen order even after drags; rows that cannot be reached are skipped,
   * and a null cursor gives an empty holder.
   */
  public InputActivity.InputHolder getWorkoutInputList() {
    final ArrayList<InputActivity.WorkoutInput> inputList = new ArrayList<InputActivity.WorkoutInput>();
    InputActivity.InputHolder input;

    final Cursor cursor = getAdapter().getCursor();

    if (cursor != null) {
      for (int i = 0; i < cursor.getCount(); i++) {
        if (cursor.moveToPosition(getAdapter().getCursorPosition(i))) {
          final long actionId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
          final long exerciseId = cursor.getLong(cursor.getColumnIndex("ExerciseId"));
          final String exerciseName = cursor.getString(cursor.getColumnIndex("ExerciseName"));
          final String imageUrl = cursor.getString(cursor.getColumnIndex("ImageMediumUrl"));
          final InputActivity.WorkoutInput
              listInput = new InputActivity.WorkoutInput(actionId, exerciseId, exerciseName, imageUrl);
          inputList.add(listInput);
        }
      }
    }
    input = new InputActivity.InputHolder(inputList);

    return input;
  }

  /**
   * Checks the field rather than calling getAdapter; once reorder mode is on, closing the action
   * mode is what ends it and triggers the save.
   */
  @Subscribe
  public void onReorderEvent(ReorderEvent event) {
    if (adapter != null) {
      adapter.setReorderMode(true);
      startActionMode(new ActionModeCallback(adapter)).setTitle(R.string.track_workout_actionmode_title);
    }
  }

  /**
   * Writes each row's new list position as its GroupIndex and sends all updates to the provider as
   * one batch.
   */
  @Subscribe
  public void onReorderFinished(ReorderFinishedEvent event) {
    final TrackWorkoutAdapter adapter = getAdapter();
    // dump reorder state into content provider
    if (adapter != null && adapter.getCursor() != null) {
      final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
      final Cursor cursor = adapter.getCursor();
      // Resets the cursor before the loop, since other readers leave it at an arbitrary row.
      cursor.moveToPosition(-1);

      int i = 0;
      while (cursor.moveToNext()) {
        // i counts cursor rows, and the adapter maps each to its list position; e.g. if
        // getListPosition(0) returns 2, the first cursor row gets GroupIndex 2.
        final int newPosition = adapter.getListPosition(i);
        final String name = cursor.getString(cursor.getColumnIndex("ExerciseName"));
        Logger.log(Log.INFO, TAG, name + " " + Integer.toString(i) + " -> " + Integer.toString(
            newPosition));

        // update group index
        ContentValues values = new ContentValues();
        // The Submitted change targets the workout row, not the action, and one such update is
        // queued for every action row whose Submitted is 2.
        values.put("GroupIndex", newPosition);
        // move the submitted state from 2 to 3
        if (cursor.getInt(cursor.getColumnIndex("Submitted")) == 2)
          ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.Workout.CONTENT_URI)
                                          .withSelection(BaseColumns._ID + "=?", new String[] {
                                              Long.toString(currentWorkoutId)
                                          })
                                          .withValue("Submitted", 3)
                                          .build());

        String workoutActionId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
        ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutAction.CONTENT_URI)
                                        .withSelection(BaseColumns._ID + "=?", new String[] {
                                            workoutActionId
                                        })
                                        .withValues(values)
                                        .build());
        i++;
      }

      // Both the workout and action updates go through this one authority, so a single batch
      // carries them.
      final ContentOpsWithAuthority opsWithAuth = new ContentOpsWithAuthority(
          "com.melnerio.provider.WorkoutProvider",
          ops);
      new ContentProviderOpsTask().executeOnCustomExecutor(new ContentOpsWithAuthority[] {
          opsWithAuth
      });
    }
  }

  /**
   * Uses the first loaded workout and ignores a null list. On success the returned workout is
   * passed with the old one to UpdateWorkoutTask and the activity finishes; on failure the overlay
   * is hidden, a crouton shows the scheduled-to-submit message, and only the old workout is passed
   * on.
   */
  @Subscribe
  public void onSubmitWorkout(GetWorkoutTask.GetWorkoutEvent event) {
    if (event.getWorkouts() != null) {
      final FullWorkout oldWorkout = event.getWorkouts().get(0);
      final BaseParam params = new BaseParam(oldWorkout);

      showProgressOverlay(getString(R.string.track_workout_submitting));
      FitApp.getApi().submitWorkout(ApiHelper.getUserId(), params, new ApiCallback<FullWorkoutResponse>() {

        @Override
        public void onSuccess(FullWorkoutResponse apiResponse, Response response) {
          // push updates into db
          new UpdateWorkoutTask().executeOnCustomExecutor(new FullWorkout[] {
              oldWorkout,
              apiResponse.getWorkout()
          });
          TrackWorkoutActivity.this.finish();
        }

        @Override
        public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response) {
          SpaceShip.hail(new HideOverlayEvent());
          showErrorCrouton(apiResponse, R.string.track_workout_schduled_to_submit);
          new UpdateWorkoutTask().executeOnCustomExecutor(new FullWorkout[] {
              oldWorkout
          });
        }
      });

    }
  }

  /**
   * Reads Submitted from the first cursor row and lets WorkoutHelper.deleteAction build the
   * operations for the workout and action.
   */
  @Subscribe
  public void onDeleteAction(DeleteActionEvent event) {
    getAdapter().getCursor().moveToFirst();
    final int submitted = getAdapter().getCursor()
                                      .getInt(getAdapter().getCursor()
                                                          .getColumnIndex("Submitted"));

    final ContentOpsWithAuthority opsWithAuth = WorkoutHelper.deleteAction(currentWorkoutId,
                                                                           event.getActionId(),
                                                                           submitted);
    new ContentProviderOpsTask().executeOnCustomExecutor(new ContentOpsWithAuthority[] {
        opsWithAuth
    });

    notifyTrackActivity();
  }

  @Subscribe
  public void onDuplicateAction(DupActionEvent event) {
    new DuplicateActionsTask().executeOnCustomExecutor(new Long[] { event.getActionId() });

    notifyTrackActivity();
  }

  /**
   * Opens the group editor dialog with a custom list and no positive button, and stores the action
   * and its group for the tap handler; the list is filled in onCustomLayoutInflatedEvent.
   */
  @Subscribe
  public void onGroupActionEvent(GroupActionEvent event) {
    ConfirmationDialogFragment fragment =
        ConfirmationDialogFragment.newInstance(0, ConfirmationDialogFragment.ConfirmationEvent.CODE_GROUP_EDITOR)
                                  .setTitle(R.string.track_workout_group_editor_title)
                                  .setCustomLayout(R.layout.view_group_editor,
                                                   R.id.list_view_group_editor)
                                  .showPositiveButton(false);
    fragment.show(getSupportFragmentManager(), GROUP_ACTION_FRAGMENT_TAG);

    currentActionGroupId = event.getGroupId();
    currentActionId = event.getActionId();
  }

  /**
   * Fills the group editor list only for CODE_GROUP_EDITOR; the tapped row decides between
   * leaving, creating or joining a group, and the dialog is dismissed afterwards in every case.
   */
  @Subscribe
  public void onCustomLayoutInflatedEvent(ConfirmationDialogFragment.ConfirmationLayoutInflatedEvent event) {
    if (event.getEventCode() == ConfirmationDialogFragment.ConfirmationEvent.CODE_GROUP_EDITOR) {
      final ListView listView = (ListView) event.getInflatedView();

      final GroupNamesAndIds groups = getGroups(currentActionGroupId);
      final ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(this,
                                                                         R.layout.item_group_editor,
                                                                         groups
                                                                             .getGroupNames());
      listView.setAdapter(groupAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                final long id) {
          final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

          // position indexes groupIds because the adapter shows groupNames in the same order.
          final long groupId = groups.getGroupIds().get(position);
          // Picking the action's own group, shown as the remove entry, reassigns the action to a
          // group id equal to the workout id; -1 is the create-group entry.
          if (groupId == currentActionGroupId)
            ops.addAll(getNewGroupAssignments(currentWorkoutId));
          else if (groupId == -1) {
            new CreateNewGroupTask().executeOnCustomExecutor(new Long[] {
                currentWorkoutId, currentActionId
            });
            notifyTrackActivity();
          }
          else
            ops.addAll(getNewGroupAssignments(groupId));

          if (ops.size() > 0) {
            ContentOpsWithAuthority opsWithAuth = new ContentOpsWithAuthority(
                "com.melnerio.provider.WorkoutProvider",
                ops);
            new ContentProviderOpsTask().executeOnCustomExecutor(new ContentOpsWithAuthority[] {
                opsWithAuth
            });
            notifyTrackActivity();
          }

          ConfirmationDialogFragment fragment = (ConfirmationDialogFragment)
              getSupportFragmentManager()
              .findFragmentByTag(GROUP_ACTION_FRAGMENT_TAG);
          fragment.dismiss();
        }
      });
    }
  }

  /**
   * Renumbers GroupIndex from 0 for rows already in the target group, in cursor order, then adds
   * the current action at the next index; e.g. two existing members get 0 and 1, and the action
   * gets GroupId newGroupId with GroupIndex 2.
   */
  private ArrayList<ContentProviderOperation> getNewGroupAssignments(long newGroupId) {
    final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    int groupIndex = 0;
    final Cursor cursor = getAdapter().getCursor();

    if (cursor != null) {
      // Rewinds the cursor so the loop starts from the first row.
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        final long groupId = cursor.getLong(cursor.getColumnIndex("GroupId"));
        final String actionId =
            cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
        if (groupId == newGroupId)
          ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutAction
                                                         .CONTENT_URI)
                                          .withSelection(BaseColumns._ID + "=?", new String[] {
                                              actionId
                                          })
                                          .withValue("GroupIndex", groupIndex++)
                                          .build());
      }
    }

    // set our new group too
    ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutAction.CONTENT_URI)
                                    .withSelection(BaseColumns._ID + "=?", new String[] {
                                        Long.toString(currentActionId)
                                    })
                                    .withValue("GroupId", newGroupId)
                                    .withValue("GroupIndex", groupIndex)
                                    .build());
    return ops;
  }

  /**
   * Returns the group names/ids as determined by the Cursor
   *
   * @param currentGroupId the group of the current action, offered as "remove from group"
   * @return the non-root group names and ids, followed by the "create group" entry
   */
  private GroupNamesAndIds getGroups(long currentGroupId) {
    // Skips root rows, lists each non-root group name once, labels the current group with the
    // remove-from-group string, and always ends with the create-group entry at id -1. For rows in
    // groups A(5), A(5) and B(7) with current group 7, names are A, the remove label for B, and
    // create, with ids 5, 7 and -1.
    final Cursor cursor = getAdapter().getCursor();
    ArrayList<String> groupNames = new ArrayList<String>();
    ArrayList<Long> groupIds = new ArrayList<Long>();

    if (cursor != null) {

      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        final long groupId = cursor.getLong(cursor.getColumnIndex("GroupId"));
        String groupName = cursor.getString(cursor.getColumnIndex("GroupName"));
        final boolean isRoot = cursor.getInt(cursor.getColumnIndex("IsRoot")) == 1;

        if (!isRoot) {
          // our group, so mark that we can remove
          if (groupId != currentGroupId && !groupNames.contains(groupName)){
            groupNames.add(groupName);
            groupIds.add(groupId);
          } else if (groupId == currentGroupId){
            groupName = getString(R.string.track_workout_remove_from_group, groupName);
            if (!groupNames.contains(groupName)) {
              groupNames.add(groupName);
              groupIds.add(groupId);
            }
          }
        }
      }
    }

    groupNames.add(getString(R.string.track_workout_create_group));
    groupIds.add(-1l);

    // Copied into an array because the group editor's ArrayAdapter is built from String[].
    final String[] groups = new String[groupNames.size()];
    for (int i = 0; i < groups.length; i++) {
      groups[i] = groupNames.get(i);
    }

    return new GroupNamesAndIds(groups, groupIds);
  }

  /**
   * Loads the actions of currentWorkoutId, so the id must be set before initLoader; rows are
   * sorted root first, then by group name, then by GroupIndex within the group.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int cursorId, Bundle args) {
    final String selection = "WorkoutId" + "=?";
    final String[] selectionArgs = { Long.toString(currentWorkoutId) };
    final StringBuilder sort = new StringBuilder(
        "IsRoot").append(" DESC, ")
                 .append("GroupName")
                 .append(" ASC, ")
                 .append("GroupIndex")
                 .append(" ASC");
    return new CursorLoader(this,
                            WorkoutProvider.WorkoutAction.CONTENT_URI_Effort_ACTION_LINKED_SET_GROUPED,
                            WorkoutProvider.WorkoutAction.PROJECTION_YOUR_WORKOUT,
                            selection,
                            selectionArgs,
                            sort.toString());
  }

  /**
   * The cursor is swapped in first so that doItNow and the submit button see the new rows.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    getAdapter().swapCursor(cursor);

    updateEmptyView();
    doItNow();
    enableSubmitButton(cursor.getCount());
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the old cursor so the adapter holds no reference to it once the loader resets.
    getAdapter().swapCursor(null);
  }

}
