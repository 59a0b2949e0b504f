/*
 * Shows one day's tracking page inside a pager. The page loads that day's workouts of the workout
 * type through a CursorLoader, draws them into a WorkoutLayout, and draws a recent-workouts list
 * sent over the SpaceShip event bus. The fragment is on the bus only between onResume and onPause.
 * A recent-workouts event that cannot be drawn yet is kept and replayed once the view exists.
 * Creating a workout, from the button, a matching MaxWorkoutEvent or by duplicating a recent
 * workout, first checks the day's count against TrackActivity.MAX_WORKOUTS_PER_DAY.
 */
package com.melnerio.app.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.api.response.WorkoutList;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.db.tasks.DuplicateWorkoutTask;
import com.melnerio.app.event.CreateWorkoutEvent;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.event.OpenWorkoutEvent;
import com.melnerio.app.event.QuestEvent;
import com.melnerio.app.event.SimpleWorkoutEvent;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.ui.FontView;
import com.melnerio.app.ui.WorkoutLayout;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.LayoutHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TrackingHomeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    static final String TAG = TrackingHomeFragment.class.getSimpleName();

    /**
     * Keys into the arguments bundle set by newInstance; both values are read back from the
     * arguments on each use rather than kept in fields.
     */
    private static String POSITION = "position";
    private static String TIME = "time";

    /**
     * Last SimpleWorkoutEvent that was not drawn, because the layout was missing or already filled
     * without a refresh request; onActivityCreated passes it back through inflateRecentWorkouts.
     */
    private SimpleWorkoutEvent recentWorkout;
    /**
     * Cursor delivered by the loader, null until the first load finishes; getWorkoutCount treats
     * null as zero workouts.
     */
    private Cursor todaysWorkoutCursor;

    private LayoutInflater inflater;
    private int loaderId;

    /**
     * The position is the pager index, reused as the loader id and matched against
     * MaxWorkoutEvent; the time in milliseconds picks the day whose workouts are shown and the day
     * duplicates are placed on.
     */
    public static TrackingHomeFragment newInstance(int position, long time){
        Bundle bundle = new Bundle();

        bundle.putInt(POSITION, position);
        bundle.putLong(TIME, time);

        TrackingHomeFragment fragment = new TrackingHomeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_tracking_home, container, false);
        v.findViewById(R.id.button_tracking_home_create_workout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!hasMaxedWorkouts()) {
                    SpaceShip.hail(new CreateWorkoutEvent(getPagerPosition()));
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get loaderId from the pager position
        loaderId = getPagerPosition();

        // initLoader reuses a loader already registered under this id, so recreating the view does
        // not start a second query.
        getLoaderManager().initLoader(loaderId, null, this);

        // Replays a stored event now that getView() is non-null; if nothing was stored the call
        // does nothing because the event is null.
        inflateRecentWorkouts(recentWorkout);
        // Draws immediately if a cursor was already delivered before this point; otherwise
        // onLoadFinished draws later.
        inflateTodaysWorkouts();
    }

    @Override
    public void onResume() {
        // While paused the fragment is not registered, so bus events posted then are not delivered
        // to it.
        SpaceShip.board(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        SpaceShip.disembark(this);
        super.onPause();
    }

    private int getPagerPosition(){
        return getArguments().getInt(POSITION);
    }

    private int getWorkoutCount(){
        return todaysWorkoutCursor != null ? todaysWorkoutCursor.getCount() : 0;
    }

    @Subscribe
    public void hasMaxedWorkouts(MaxWorkoutEvent event){
        if(getPagerPosition() == event.getPosition()){
            if(!hasMaxedWorkouts()) {
                SpaceShip.hail(new CreateWorkoutEvent( getPagerPosition()));
            }
        }
    }

    /**
     * Has a side effect: whenever it returns true it also posts an error crouton, so each blocked
     * create or duplicate shows the message. For example, with a count equal to the maximum it
     * posts the message and returns true.
     */
    private boolean hasMaxedWorkouts(){
        boolean hasMaxedWorkouts;
        if(getWorkoutCount() < TrackActivity.MAX_WORKOUTS_PER_DAY){
            hasMaxedWorkouts = false;
        }
        else{
            SpaceShip.hail(new CroutonEvent(R.string.duplicate_workout_error, CroutonHelper.STYLE_ERROR));
            hasMaxedWorkouts = true;
        }
        return hasMaxedWorkouts;
    }

    private LinearLayout getRecentWorkoutLayout(){
        return getView() != null ? (LinearLayout) getView().findViewById(R.id.linear_layout_tracking_home_recent_workouts) : null;
    }

    private void inflateTodaysWorkouts(){
        View v = getView();
        if(v != null && todaysWorkoutCursor != null) {
            WorkoutLayout layout = (WorkoutLayout) v.findViewById(R.id.workout_layout_tracking_home);

            // Clears earlier rows so that a reload does not add the same workouts twice.
            if (layout.getChildCount() > 0) {
                layout.removeAllViews();
            }

            // Rewinds before iterating because the shared cursor may have been left at any row;
            // the second rewind below leaves it before the first row for the next reader.
            todaysWorkoutCursor.moveToPosition(-1);
            while(todaysWorkoutCursor.moveToNext()){
                long workoutId = todaysWorkoutCursor.getLong(todaysWorkoutCursor.getColumnIndex("_id"));
                String workoutName = todaysWorkoutCursor.getString(todaysWorkoutCursor.getColumnIndex("Name"));
                // One setWorkout call per row, with a click listener that posts the workout id and
                // name.
                layout.setWorkout(workoutId, getOpenWorkoutListener(workoutId, workoutName));
            }

            // The create button reads as "create another" once at least one workout exists for the
            // day.
            if(todaysWorkoutCursor.getCount() > 0) {
                ((FontView)v.findViewById(R.id.button_tracking_home_create_workout)).setText(R.string.tracking_home_create_another);
            }
            else{
                ((FontView)v.findViewById(R.id.button_tracking_home_create_workout)).setText(R.string.tracking_home_create_workout);
            }

            todaysWorkoutCursor.moveToPosition(-1);
        }
    }

    private View.OnClickListener getOpenWorkoutListener(final long workoutId, final String workoutName){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpaceShip.hail(new OpenWorkoutEvent(workoutId, workoutName));
            }
        };
    }

    @Subscribe
    public void inflateRecentWorkouts(SimpleWorkoutEvent event){

        LinearLayout layout = getRecentWorkoutLayout();

        // Draws only when there is an event and a layout, and the list is either empty or the
        // event asks for a refresh. Any other non-null event is stored instead.
        if(event != null && layout != null && (layout.getChildCount() == 0 || event.shouldRefresh())) {
            if(layout.getChildCount() > 0){
                layout.removeAllViews();
            }
            int size = event.getSize();
            // A size of zero leaves the list empty, with no header, after any clearing above.
            if(size > 0) {
                // Add the header
                LinearLayout l = (LinearLayout) inflater.inflate(R.layout.item_tracking_header, layout, false);
                layout.addView(l);
                TextView fv = (TextView) l.findViewById(R.id.font_view_tracking_home_header);
                fv.setText(R.string.tracking_home_recent_workouts);
                fv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_recentworkouts, 0, 0, 0);

                // Each item row is followed by a divider, the last one included.
                for (int i = 0; i < size; i++) {
                    l = (LinearLayout) inflater.inflate(R.layout.item_tracking_item, layout, false);
                    layout.addView(l);
                    layout.addView(LayoutHelper.getDivider(layout));
                    WorkoutList.SimpleWorkout workout = event.getWorkout(i);
                    // Unnamed workouts get a default title numbered from one, so the item at index
                    // 0 is shown with the number 1.
                    if(StringHelper.isNullOrEmpty(workout.getWorkoutName())){
                        ((FontView)l.findViewById(R.id.font_view_tracking_home_item_title)).setText(getString(R.string.tracking_home_workout_name_default, i+1));
                    }
                    else {
                        ((FontView) l.findViewById(R.id.font_view_tracking_home_item_title)).setText(workout.getWorkoutName());
                    }
                    ((FontView)l.findViewById(R.id.font_view_tracking_home_item_subtitle)).setText(workout.getTime());
                    l.setOnClickListener(getRecentWorkoutClickListener(workout));
                }
                layout.requestLayout();
            }
        }
        else if(event != null){
            // Kept so that onActivityCreated can replay it.
            recentWorkout = event;
        }
    }

    private View.OnClickListener getRecentWorkoutClickListener(final WorkoutList.SimpleWorkout simpleWorkout){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!hasMaxedWorkouts()) {
                    // Copies the chosen workout onto this page's day, given by the TIME argument,
                    // only if the day is not already full.
                    new DuplicateWorkoutTask().executeOnCustomExecutor(simpleWorkout.getId(), getArguments().getLong(TIME));
                }
            }
        };
    }

    @Subscribe
    public void inflateQuests(QuestEvent event){

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        long time = getArguments().getLong(TIME);

        // Midnight at the start of the given day, in the device's default time zone.
        Calendar beginningOfDay = Calendar.getInstance();
        beginningOfDay.setTimeInMillis(time);

        beginningOfDay.set(Calendar.HOUR_OF_DAY, 0);
        beginningOfDay.set(Calendar.MINUTE, 0);
        beginningOfDay.set(Calendar.SECOND, 0);
        beginningOfDay.set(Calendar.MILLISECOND, 0);

        Calendar endOfDay = Calendar.getInstance();
        endOfDay.setTimeInMillis(time);

        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        endOfDay.set(Calendar.MILLISECOND, 999);
        // Adding one millisecond to 23:59:59.999 rolls over to 00:00:00.000 of the next day, which
        // the selection uses as an exclusive upper bound. For a time of 15:30, the range becomes
        // midnight of that day up to, but not including, the next midnight.
        endOfDay.add(Calendar.MILLISECOND, 1);

        // Formats the local day bounds as UTC timestamps without milliseconds, which is the form
        // the selection compares WorkoutDate against. In a zone two hours ahead of UTC, local
        // midnight becomes 22:00 of the previous day.
        SimpleDateFormat mTimestampFormatter = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss");
        mTimestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStampStartOfDayUTC = mTimestampFormatter.format(beginningOfDay.getTime());
        String timeStampEndOfDayUTC = mTimestampFormatter.format(endOfDay.getTime());

        // Workouts of this day, newest first
        return new CursorLoader(
                FitApp.getInstance(),
                WorkoutProvider.Workout.CONTENT_URI,
                new String[]{
                        "_id",
                        "Name",
                },
                "WorkoutDate>= ? AND WorkoutDate < ? AND Type=?",
                new String[] { timeStampStartOfDayUTC, timeStampEndOfDayUTC, FullWorkout.WorkoutType.WORKOUT.toString()},
                "WorkoutDate DESC ");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Keeps the loader's cursor for counting and drawing; it is replaced on every reload.
        todaysWorkoutCursor = data;
        inflateTodaysWorkouts();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Bus event naming the pager position that should try to create a workout; see
     * hasMaxedWorkouts(MaxWorkoutEvent).
     */
    public static class MaxWorkoutEvent{
        private int position;
        public MaxWorkoutEvent(int fragmentPosition){
            position = fragmentPosition;
        }
        public int getPosition(){
            return position;
        }
    }

    /**
     * Bus event pairing a cursor with a position.
     */
    public static class InflateWorkoutEvent{
        private Cursor cursor;

        long position;
        public InflateWorkoutEvent(Cursor cursor, long position){
            this.cursor = cursor;
            this.position = position;
        }

        public Cursor getCursor(){
            return cursor;
        }
        public long getPosition(){
            return position;
        }
    }
}
