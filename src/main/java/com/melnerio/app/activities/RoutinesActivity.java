/*
 * Shows every workout whose Type is ROUTINE, loaded from WorkoutProvider through a CursorLoader,
 * and lets the user add one to the workout whose id came in the launching intent. Tapping a row
 * opens a confirmation dialog. A confirmed CODE_ADD_ROUTINE event starts AddRoutineToWorkoutTask
 * with the workout id and the row id. Its RoutineAddedEvent returns the routine name as RESULT_OK
 * and closes the screen. On a fresh start (no saved state) the first onResume runs
 * UpdateRoutinesTask once, and its FINISHED event restarts the loader so updated rows appear.
 */
package com.melnerio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.melnerio.app.R;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.db.tasks.AddRoutineToWorkoutTask;
import com.melnerio.app.db.tasks.UpdateRoutinesTask;
import com.melnerio.app.fragments.ConfirmationDialogFragment;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.ui.FontView;
import com.melnerio.app.utils.PicassoHelper;
import com.melnerio.app.utils.SpaceShip;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class RoutinesActivity extends BaseFitActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOADER_ID = 1;
    public static final String WORKOUT_ID = "workoutId";
    public static final String ROUTINE_NAME = "routineName";
    private static final String TAG_CONFIRMATION_FRAGMENT = "confirmationFragment";
    private RoutineAdapter adapter;
    private long workoutId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which runs a few lines below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(R.string.routines_title);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_exercise);
        // Null args: the whole query is fixed in onCreateLoader, and results arrive in
        // onLoadFinished.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        ((TextView)findViewById(R.id.font_view_search_empty)).setText(R.string.routines_loading);

        ListView listView = (ListView) findViewById(R.id.list_view_search_exercise);
        listView.setAdapter(getAdapter());
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setFastScrollEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id passed to the dialog is the row's "_id" from RoutineAdapter.getItemId,
                // and the position reads that same row's Name for the message.
                Cursor cursor = getAdapter().getCursor();
                cursor.moveToPosition(position);
                String title = cursor.getString(cursor.getColumnIndex("Name"));
                // The code must match the check in onConfirmation, or confirming does nothing.
                ConfirmationDialogFragment.newInstance(
                        id,
                        ConfirmationDialogFragment.ConfirmationEvent.CODE_ADD_ROUTINE
                ).setTitle(R.string.routines_add_title).setMessage(R.string.routines_add_message, title).
                        show(getSupportFragmentManager(), TAG_CONFIRMATION_FRAGMENT);
            }
        });

        // True only for a new instance, so a rotation or other re-creation with saved state does
        // not run the routine update again.
        mIsFirstRun = (savedInstanceState == null);
    }

    private boolean mIsFirstRun;

    @Override
    protected void onResume() {
        SpaceShip.board(this);
        super.onResume();

        // Cleared before the call, so checkRoutines runs at most once per fresh instance however
        // often the activity resumes.
        if(mIsFirstRun){
            mIsFirstRun = false;
            checkRoutines();
        }
    }

    @Override
    protected void onPause() {
        SpaceShip.disembark(this);
        super.onPause();
    }

    @Subscribe
    public void onConfirmation(ConfirmationDialogFragment.ConfirmationEvent event) {
        // Declined dialogs and ConfirmationEvents with any other code are ignored.
        if(event.isConfirmed()) {
            if(event.getEventCode()==ConfirmationDialogFragment.ConfirmationEvent.CODE_ADD_ROUTINE) {
                // 0 means the id has not been read yet, so the launching intent must carry
                // WORKOUT_ID.
                if (workoutId == 0) {
                    workoutId = getIntent().getExtras().getLong(WORKOUT_ID);
                }
                // Arguments are ordered workout id first, then the chosen routine's row id.
                new AddRoutineToWorkoutTask().executeOnCustomExecutor(new Long[]{workoutId, event.getId()});
            }
        }
    }

    @Subscribe
    public void onRoutineAdded(AddRoutineToWorkoutTask.RoutineAddedEvent event){
        // The caller reads the name back under ROUTINE_NAME.
        Intent data = new Intent();
        data.putExtra(ROUTINE_NAME, event.getName());   // Send the routine name
        setResult(RESULT_OK, data);
        finish();
    }


    private void checkRoutines(){
        new UpdateRoutinesTask().executeOnCustomExecutor(null);
    }

    @Subscribe
    public void onRoutinesUpdateEvent(UpdateRoutinesTask.UpdateRoutinesEvent event){
        // Only FINISHED triggers a reload; every other state is ignored.
        switch (event.state) {
            case FINISHED:
                // restartLoader discards the current loader and runs the query again, so rows
                // written by the update task are picked up.
                getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
                break;
            default:
                break;
        }
    }

    /**
     * Runs after every load, so the spinner and "loading" text are replaced by the empty message;
     * the list shows it only when the cursor has no rows.
     */
    private void updateEmptyView(){
        findViewById(R.id.progress_bar_search_empty).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.font_view_search_empty)).setText(R.string.routines_empty);
    }

    /**
     * Lazily created with no cursor, so the click listener and the loader callbacks share one
     * adapter whichever touches it first.
     */
    private RoutineAdapter getAdapter(){
        if(adapter==null){
            adapter = new RoutineAdapter(this, null);
        }
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Results are sorted by ascending Sponsored, and rows with equal Sponsored are sorted
        // newest LastUpdated first.
        return new CursorLoader(
                this,
                WorkoutProvider.WorkoutAction.CONTENT_URI_WORKOUT_ACTION_NAME_MEDIA,
                WorkoutProvider.WorkoutAction.PROJECTION_EXERCISE_NAME_MEDIA,
                "Type=?",
                new String[]{FullWorkout.WorkoutType.ROUTINE.toString()},
                "Sponsored ASC, LastUpdated DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor; the loader owns and closes its cursors.
        getAdapter().swapCursor(cursor);
        updateEmptyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        getAdapter().swapCursor(null);
    }

    /**
     * Binds each routine row into the item_search layout, caching its child views in a ViewHolder
     * stored as the view's tag.
     */
    private static class RoutineAdapter extends CursorAdapter {

        LayoutInflater inflater;

        public RoutineAdapter(Context context, Cursor c) {
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public long getItemId(int position) {
            Cursor cursor = getCursor();
            long remoteId = -1;
            if(cursor!=null && position < cursor.getCount()) {
                cursor.moveToPosition(position);
                remoteId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            return remoteId;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself.
            View view = inflater.inflate(
                    R.layout.item_search,
                    parent,
                    false);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();
            String[] layoutFeedImages = {
                    cursor.getString(cursor.getColumnIndex("ImageMediumUrl"))
            };

            // Only the first of the comma-separated image urls is shown
            if (layoutFeedImages[0] != null) {
                // For example "a.jpg,b.jpg" loads only "a.jpg".
                PicassoHelper.withExercise(context, layoutFeedImages[0].split("[,]")[0])
                        .into(holder.imageView);
            } else {
                // No image: stop any pending load for this recycled view and clear its picture.
                Picasso.with(context).cancelRequest(holder.imageView);
                holder.imageView.setImageDrawable(null);
            }

            String routineName = cursor.getString(cursor.getColumnIndex("Name"));

            holder.fontName.setText(routineName);

            String alias = cursor.getString(cursor.getColumnIndex("ExerciseName"));
            // Visibility is set in both branches because recycled rows keep whatever state the
            // previous row left.
            if(alias !=null) {
                holder.fontExercises.setText(alias);
                holder.fontExercises.setVisibility(View.VISIBLE);
            }else{
                holder.fontExercises.setVisibility(View.GONE);
            }
        }

        private static class ViewHolder {
            ImageView imageView;
            FontView fontName;
            FontView fontExercises;
            ImageButton plusButton;

            public ViewHolder(View item){
                imageView = (ImageView) item.findViewById(R.id.image_view_search_list_item);
                fontName = (FontView) item.findViewById(R.id.font_view_title_search_list_item);
                fontExercises = (FontView) item.findViewById(R.id.font_view_alias_search_list_item);
                plusButton = (ImageButton) item.findViewById(R.id.button_add_exercise);
                // The add button is hidden and made non-clickable because a routine is picked by
                // tapping the row.
                plusButton.setClickable(false);
                plusButton.setVisibility(View.GONE);
            }
        }
    }


}
