/*
 * Lists exercises that can be added to the workout named by the WORKOUT_ID extra. The SEARCH_MODE
 * extra picks the content URI, selection and arguments for the ExerciseSearchAdapter loader,
 * sorted by ExerciseName. Text typed into the action-bar search field is trimmed, its equipment
 * abbreviations are expanded, and the result is sent to the adapter's filter. An AddExerciseEvent
 * from the adapter starts AddExerciseToWorkoutTask directly. A ChooseExerciseClickEvent opens
 * ExerciseActivity for a result, and an OK reply is handed back to this activity's caller before
 * it finishes.
 */
package com.melnerio.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.R;
import com.melnerio.app.adapters.ExerciseSearchAdapter;
import com.melnerio.app.db.providers.ExerciseProvider;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.db.tasks.AddExerciseToWorkoutTask;
import com.melnerio.app.ui.FontEditText;
import com.melnerio.app.utils.ActivityAnimationHelper;
import com.melnerio.app.utils.KeyboardHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.google.gdata.util.common.base.Preconditions;
import com.squareup.otto.Subscribe;

import org.holoeverywhere.widget.Toast;

public class SearchExerciseActivity extends BaseFitActivity implements LoaderManager.LoaderCallbacks<ExerciseSearchAdapter.ExerciseItem[]> {

    /**
     * Request code for ExerciseActivity, matched again in onActivityResult.
     */
    public static final int ADD_EXERCISE_CODE = 101;
    private static final int LOADER_ID = 1;
    public static final String SEARCH_MODE = "searchMode";
    public static final String WORKOUT_ID = "workoutId";
    public static final int SEARCH_MODE_A_Z = 1;
    public static final int SEARCH_MODE_POPULAR = 2;
    public static final int SEARCH_MODE_SEARCH = 3;
    public static final int SEARCH_MODE_RECENT= 4;
    private FontEditText searchField;
    private long workoutId;
    /**
     * Cached by getSearchMode; UNDEFINED_SEARCH_MODE means the intent has not been read yet.
     */
    private int searchMode;

    private TextWatcher textWatcher;

    private ExerciseSearchAdapter adapter;
    /**
     * Makes sure the empty view is switched from its loading state only once.
     */
    private boolean emptyViewHasBeenUpdated;
    ListView listView;

    /**
     * Also the default for getIntExtra, so a missing SEARCH_MODE extra stays undefined and fails
     * the precondition in getSearchMode.
     */
    private static final int UNDEFINED_SEARCH_MODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.choose_exercise_title);
        actionBar.setDisplayHomeAsUpEnabled(true);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_exercise);
        setupListView();

        // When no loader exists yet, initLoader calls onCreateLoader, which reads both required
        // extras through getSearchMode.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onResume() {
        SpaceShip.board(this);
        // searchField stays null until onCreateOptionsMenu has run, so the watcher is only
        // re-attached after the menu exists.
        if(searchField!=null) {
            searchField.addTextChangedListener(getTextWatcher());
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(searchField!=null) {

            // getTextWatcher returns the same cached instance, so this removes the listener that
            // was added.
            searchField.removeTextChangedListener(getTextWatcher());

            KeyboardHelper.closeKeyboard(searchField);
        }
        SpaceShip.disembark(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_search_exercise, menu);

        // The menu_search item's action view is the search field; in SEARCH mode it is expanded at
        // once.
        setupSearchItem(menu.findItem(R.id.menu_search));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()){
            // Expands the tapped item's action view through search().
            case R.id.menu_choose_exercise_search:
                search(item);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void setupSearchItem(MenuItem item){

        // The cast assumes the item's action view is a FontEditText.
        searchField = (FontEditText)item.getActionView();

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                KeyboardHelper.openKeyboard();
                searchField.requestFocus();
                searchField.addTextChangedListener(getTextWatcher());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The text is cleared while the watcher is still attached, so the filter runs with
                // "" and the full list comes back before the watcher is removed.
                searchField.setText("");
                searchField.removeTextChangedListener(getTextWatcher());
                KeyboardHelper.closeKeyboard(searchField);
                return true;
            }
        });

        // getSearchMode also checks the required extras here.
        if(getSearchMode()==SEARCH_MODE_SEARCH){
            item.expandActionView();
        }

    }

    private void search(MenuItem item) {
        item.expandActionView();
    }


    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    private ExerciseSearchAdapter getAdapter(){
        if(adapter==null) {
            adapter = new ExerciseSearchAdapter(this);
        }
        return adapter;
    }

    public long getWorkoutId() {
        // 0 means not yet read; the value is then cached for later calls.
        if(workoutId==0) {
            workoutId = getIntent().getExtras().getLong(WORKOUT_ID);
        }
        return workoutId;
    }

    public void setupListView(){
        listView = (ListView)findViewById(R.id.list_view_search_exercise);
        listView.setAdapter(getAdapter());

        listView.setTextFilterEnabled(true);
        listView.setEmptyView(findViewById(R.id.empty_view));
    }

    // Expands common equipment abbreviations in the search query
    private String expandQuery(String query){
        // Replacements run in order bb, db, kb, and each result feeds the next call.
        query =  StringHelper.replaceWord(query, "bb", "barbell");
        query =  StringHelper.replaceWord(query, "db", "dumbbell");
        query =  StringHelper.replaceWord(query, "kb", "kettlebell");
        return query;
    }

    private TextWatcher getTextWatcher() {

        if(textWatcher==null) {
            textWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // For example, typed "  kb swing " becomes "kb swing" before expansion. The
                    // list then jumps back to its first row so new matches are visible.
                    getAdapter().getFilter().filter(expandQuery(s.toString().trim()));
                    listView.setSelection(0);
                }
            };
        }

        return textWatcher;
    }

    private void updateEmptyView(){
        if(!emptyViewHasBeenUpdated){
            ((TextView)findViewById(R.id.font_view_search_empty)).setText(R.string.search_exercise_no_results);
            findViewById(R.id.progress_bar_search_empty).setVisibility(View.GONE);
            emptyViewHasBeenUpdated = true;
        }
    }

    @Subscribe
    public void onExerciseAdded(ExerciseSearchAdapter.AddExerciseEvent event){
        // Arguments are the workout id and then the exercise id. The change notification below is
        // sent as soon as the task starts, not when it completes.
        new AddExerciseToWorkoutTask().execute(getWorkoutId(), event.getExerciseId());

        // Notify observers that the workouts changed
        WorkoutProvider.getInstance().notifyChange(WorkoutProvider.Workout.CONTENT_URI);
    }

    @Subscribe @SuppressLint("NewApi")
    public void onExercisesClicked(ExerciseSearchAdapter.ChooseExerciseClickEvent event) {
        // Passes the workout, exercise id and name to ExerciseActivity, animating out of the
        // tapped row's view.
        Intent intent = new Intent(this, ExerciseActivity.class);
        intent.putExtra(WORKOUT_ID, getWorkoutId());
        intent.putExtra("exerciseId", event.getExerciseId());
        intent.putExtra("exerciseName", event.getExerciseName());
        ActivityAnimationHelper.startActivityForResult(intent, ADD_EXERCISE_CODE, this, event.getView(), R.anim.slide_up_in, R.anim.hold);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK reply for ADD_EXERCISE_CODE forwards its data and closes this screen; a
        // cancelled return leaves it open.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case ADD_EXERCISE_CODE:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The mode is read once, but both extras are checked on every call: checkArgument throws
     * IllegalArgumentException if WORKOUT_ID is 0 or SEARCH_MODE is missing.
     */
    private int getSearchMode(){
        if(searchMode==UNDEFINED_SEARCH_MODE){
            searchMode = getIntent().getIntExtra(SEARCH_MODE, UNDEFINED_SEARCH_MODE);
        }

        boolean workoutIdIsDefined = getIntent().getExtras().getLong(WORKOUT_ID)!=0;
        Preconditions.checkArgument(workoutIdIsDefined, "A workout id must be defined");

        boolean searchModeIsDefined = (searchMode!=UNDEFINED_SEARCH_MODE);
        Preconditions.checkArgument(searchModeIsDefined, "Search mode must be defined");

        return searchMode;
    }

    private Uri getContentUri(){
        Uri uri;
        // RECENT has its own URI, the other three modes share the alias join, and any other value
        // yields null.
        switch (getSearchMode()){
            case SEARCH_MODE_RECENT:
                uri = ExerciseProvider.Exercises.CONTENT_URI_RECENT;
                break;
            case SEARCH_MODE_SEARCH:
            case SEARCH_MODE_POPULAR:
            case SEARCH_MODE_A_Z:
                uri = ExerciseProvider.Exercises.CONTENT_URI_JOIN_ALIASES;
                break;

            default:
                uri=null;
        }
        return uri;
    }

    /**
     * Only POPULAR filters rows, and its single placeholder is paired with the one argument that
     * getSelectionArgs returns.
     */
    private String getSelection(){
        String selection;
        switch (getSearchMode()){
            case SEARCH_MODE_POPULAR:
                selection = "IsPopular=?";
                break;

            default:
                selection=null;
        }
        return selection;
    }

    private String[] getSelectionArgs(){
        String[] selectionArgs;
        switch (getSearchMode()){
            case SEARCH_MODE_POPULAR:
                // Rows match when IsPopular equals 1.
                selectionArgs = new String[]{"1"};
                break;

            default:
                selectionArgs=null;
        }
        return selectionArgs;
    }

    @Override
    public Loader<ExerciseSearchAdapter.ExerciseItem[]> onCreateLoader(int id, Bundle args) {
        // Rows are sorted alphabetically by ExerciseName in every mode.
        return ExerciseSearchAdapter.getLoader(this, getContentUri(), getSelection(), getSelectionArgs(), "ExerciseName ASC");
    }

    @Override
    public void onLoadFinished(Loader<ExerciseSearchAdapter.ExerciseItem[]> loader, ExerciseSearchAdapter.ExerciseItem[] data) {
        getAdapter().setData(data, true);
        updateEmptyView();
        // Null data marks a failed load; the empty view has already been switched to "no results",
        // and a toast reports the error.
        if(data==null) {
            Toast.makeText(getApplicationContext(), R.string.error_failed_to_load_exercises_from_db, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<ExerciseSearchAdapter.ExerciseItem[]> loader) {
        // Clears the adapter when the loader's data is discarded.
        getAdapter().setData(null, false);
    }
}
