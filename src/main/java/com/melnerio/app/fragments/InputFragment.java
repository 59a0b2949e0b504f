/*
 * Shows and edits the sets of one exercise's workout action as one page of a pager, backed by a
 * CursorLoader over the effort rows of that workout action. The arguments hold the WorkoutInput
 * and the page position, and the position is matched against incoming events so that only the
 * intended page reacts. Each load feeds the InputAdapter, refreshes the header's set count and the
 * notes footer, and scrolls to the bottom when a set id appears that the previous load did not
 * have. The @Subscribe methods receive keyboard, set, dialog and pager events only between
 * SpaceShip.board in onResume and SpaceShip.disembark in onPause. Edits go back through content
 * provider operation tasks, and the loader delivers the resulting rows.
 */
package com.melnerio.app.fragments;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.activities.InputActivity;
import com.melnerio.app.adapters.InputAdapter;
import com.melnerio.app.db.ContentOpsWithAuthority;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.db.tasks.AddSetToExerciseTask;
import com.melnerio.app.db.tasks.ContentProviderOpsTask;
import com.melnerio.app.db.tasks.DuplicateSetTask;
import com.melnerio.app.db.tasks.RemoveAdvancedTask;
import com.melnerio.app.db.tasks.WorkoutHelper;
import com.melnerio.app.ui.FontView;
import com.melnerio.app.ui.InputField;
import com.melnerio.app.utils.FTKeyboardDelegate;
import com.melnerio.app.utils.ListViewAnimator;
import com.melnerio.app.utils.PicassoHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The header row added in onCreateView shifts every adapter position by getHeaderViewsCount(), so
 * list positions below add that count before scrolling or looking up child views.
 */
public class InputFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    static final String TAG = InputFragment.class.getSimpleName();
    private static final String WORKOUT_INPUT = "workoutInput";
    private static final String POSITION = "position";
    private InputAdapter adapter;
    private ListView listView;
    /**
     * -1 means the position has not yet been read from the arguments; getPostion replaces it on
     * first use.
     */
    private int viewPagerPosition = -1;
    private InputActivity.WorkoutInput input;
    private LayoutInflater inflater;
    /**
     * Distinct SetId values from the last load; null until the first load, so the first load never
     * triggers the scroll to the bottom.
     */
    private Set<Long> setSet;
    /**
     * Page count from the last ViewPagerCountEvent; 0 until one arrives, which pageSelected uses
     * to decide whether this is the last page.
     */
    private int viewPagerCount;

    /**
     * The input must be Serializable to go into the Bundle; the position becomes the loader id and
     * the value events are compared against.
     */
    public static InputFragment newInstance(InputActivity.WorkoutInput input, int position) {
        InputFragment fragment = new InputFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(WORKOUT_INPUT, input);
        bundle.putInt(POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_input, container, false);
        // Must be set before getHeader runs on the next lines, because getHeader inflates with
        // this field.
        this.inflater = inflater;
        listView = (ListView) v.findViewById(R.id.list_view_inputs);
        // The header is added before setAdapter, the order older ListView versions require for
        // header views.
        listView.addHeaderView(getHeader(listView));
        listView.setAdapter(getAdapter());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader id is this page's position; onCreateLoader ignores the id and builds its
        // query from the input.
        getLoaderManager().initLoader(getPostion(), null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        SpaceShip.board(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        SpaceShip.disembark(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Commits the focused field's pending edit before the page stops, so a value still being
        // typed is not lost.
        commitData();
        super.onStop();
    }

    private void commitData() {
        InputAdapter adapter = getAdapter();
        if (adapter != null) {
            // Commit any pending changes of the focused field
            adapter.commitFocusedData();
        }
    }

    /**
     * Reads the input from the arguments once and caches it for later calls.
     */
    public InputActivity.WorkoutInput getInput() {
        if (input == null) {
            input = (InputActivity.WorkoutInput) getArguments().getSerializable(WORKOUT_INPUT);
        }
        return input;
    }

    public int getPostion() {
        if (viewPagerPosition == -1) {
            viewPagerPosition = getArguments().getInt(POSITION);
        }
        return viewPagerPosition;
    }

    private InputAdapter getAdapter() {
        if (adapter == null) {
            adapter = new InputAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Falls back to the inflated view when the field is null, so it needs getView() to be non-null
     * at that point.
     */
    private ListView getListView() {
        if (listView == null) {
            listView = (ListView) getView().findViewById(R.id.list_view_inputs);
        }
        return listView;
    }

    /**
     * The last data row is the adapter count plus headers minus one, e.g. 6 rows and 1 header
     * scroll to position 6; footers are not counted, so the notes footer stays below it.
     */
    public void scrollToBottom() {
        int headerCount = getListView().getHeaderViewsCount();
        getListView().smoothScrollToPosition(getAdapter().getCount() + headerCount - 1);
    }

    /**
     * Builds the header from the track-workout list item layout: the overflow button is hidden,
     * the drag handle shows an info icon, and a click hails a LaunchDetailsEvent carrying the
     * exercise image view.
     */
    private LinearLayout getHeader(View container) {
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.item_track_workout, (ViewGroup) container, false);
        String imageUrl = getInput().getImageUrl();
        ImageView imageView = (ImageView) header.findViewById(R.id.image_view_workout_list_item);
        PicassoHelper.withExercise(inflater.getContext(), imageUrl)
                .into(imageView);
        String name = getInput().getExerciseName();
        ((TextView) header.findViewById(R.id.font_view_title_workout_list_item)).setText(name);
        header.findViewById(R.id.button_overflow_workout_list_item).setVisibility(View.INVISIBLE);
        ImageView imageInfo =  (ImageView) header.findViewById(R.id.drag_handle);
        imageInfo.setImageResource(R.drawable.ic_info);
        imageInfo.setVisibility(View.VISIBLE);
        header.setOnClickListener(getHeaderClickListener(imageView));
        return header;
    }

    /**
     * Counts distinct SetId values across all rows, e.g. rows with SetId 4, 4, 4, 7, 7 give 2
     * sets, and takes the notes from the first row only. The notes footers are added once and
     * found again on later loads by looking up the notes view inside the list.
     */
    private void setupHeaderAndFooter(Cursor cursor) {
        RelativeLayout header = (RelativeLayout) getListView().findViewById(R.id.relative_layout_item_track_workout);
        Set<Long> set = new HashSet<Long>();
        String notes = null;
        if (cursor.moveToFirst()) {
            notes = cursor.getString(cursor.getColumnIndex("Notes"));
            // Rewinds to before the first row so the loop below also counts the first row.
            cursor.moveToPosition(-1);
        }
        while(cursor.moveToNext()) {
            set.add(cursor.getLong(cursor.getColumnIndex("SetId")));
        }
        TextView textSetNumber = (TextView) header.findViewById(R.id.font_view_sets_workout_list_item);
        // The count picks the plural form and is also the formatted argument.
        String setNumber = getActivity().getResources().getQuantityString(R.plurals.track_workout_set_count, set.size(), set.size());
        textSetNumber.setText(setNumber);
        // The listView field was filled in onCreateView.
        FontView notesView = (FontView) listView.findViewById(R.id.font_view_input_notes);
        View footHeader = listView.findViewById(R.id.linear_layout_note_footer_header);
        if (!StringHelper.isNullOrEmpty(notes)) {
            ListView listView = getListView();
            // A missing notes view means the footers are not attached yet; they are inflated and
            // added once, and later loads only update the text.
            if (notesView == null) {
                footHeader = inflater.inflate(R.layout.item_input_note_foot_header, listView, false);
                notesView = (FontView) inflater.inflate(R.layout.item_input_notes, listView, false);
                listView.addFooterView(footHeader);
                listView.addFooterView(notesView);
            }
            notesView.setText(notes);
        } else if (notesView != null) {
            listView.removeFooterView(footHeader);
            listView.removeFooterView(notesView);
        }
        // Hails the notes for this page; notes are null when the cursor has no rows.
        SpaceShip.hail(new NotesEvent(getPostion(), notes));
    }

    private View.OnClickListener getHeaderClickListener(final View exerciseImage) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpaceShip.hail(new LaunchDetailsEvent(getInput(), exerciseImage));
            }
        };
    }

    @Subscribe
    public void confirmationEvent(ConfirmationDialogFragment.ConfirmationEvent event) {
        // Only the page whose position equals the dialog's id reacts, only to confirmed dialogs,
        // and only the add-notes code is handled.
        if (event.getId() == getPostion()) {
            if (event.confirmed) {
                switch (event.getEventCode()) {

                    case ConfirmationDialogFragment.ConfirmationEvent.CODE_ADD_NOTES:
                        addNotes(event.getEditTextString());
                        break;
                }
            }
        }
    }

    @Subscribe
    public void addSet(InputActivity.AddSetEvent event) {
        // A last set id of 0 from the adapter, or an event asking for a new set, adds a new set to
        // the exercise; otherwise the last set is duplicated.
        if (getPostion() == event.getPosition()) {
            long workoutActionId = getInput().getWorkoutActionId();
            long setId = getAdapter().getLastSetId();
            if (setId == 0 || event.shouldCreateNewSet()) {
                long exerciseId = getInput().getExerciseId();
                new AddSetToExerciseTask().executeOnCustomExecutor(workoutActionId, exerciseId);
            } else {
                // Saves the focused field's pending value before the set is copied.
                commitData();
                new DuplicateSetTask(mDuplicateListener).execute(workoutActionId, setId);
            }

        }
    }
    /**
     * When duplication finishes, the adapter is flagged to wait for the duplicate's draw.
     */
    private DuplicateSetTask.DuplicateTaskListener mDuplicateListener = new DuplicateSetTask.DuplicateTaskListener() {
        @Override
        public void onComplete() {
            adapter.setIsWaitingForDuplicateDraw(true);
        }
    };

    @Subscribe
    public void removeSet(final RemoveListItems event) {
        // Every resumed page hears the event; only the page shown, whose set menu was used, acts.
        if (!getUserVisibleHint()) {
            return;
        }
        // The rows from startPosition to endPosition are animated out first, and only when the
        // animation ends are the database rows changed, so the loader's reload comes after the
        // rows have left the screen.
        ListViewAnimator.setListView(getListView()).removeListItems(event.startPosition, event.endPosition)
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Either deletes the whole set or, through RemoveAdvancedTask, only its
                        // advanced inputs for this workout action.
                        if (!event.shouldOnlyRemoveAdvanced()) {
                            deleteSet(event.getSetId());
                        } else {
                            long id = getInput().getWorkoutActionId();
                            new RemoveAdvancedTask().executeOnCustomExecutor(id, event.getSetId());
                        }
                    }
                }).startAnimation();
    }

    @Subscribe
    public void onKeyCodeEvent(FTKeyboardDelegate.KeyCodeEvent event) {
        View v = getView();
        InputAdapter adapter = getAdapter();
        if (v != null && adapter != null) {
            int position = adapter.getFocusedPosition();
            // -1 means no field has focus; otherwise the focused row, offset by the header count,
            // is scrolled into view before the key is passed to the adapter.
            if (position != -1) {
                getListView().smoothScrollToPosition(position + getListView().getHeaderViewsCount());
                adapter.onKeyCodeEvent(event.getKeyCode());
            }
        }
    }

    @Subscribe
    public void onKeyboardShown(FTKeyboardDelegate.KeyboardShownEvent event) {
        // Scrolls only when the focused row sits on or past an edge of the visible range; e.g.
        // with first visible 3 and 5 children the last is 7, so row 7 scrolls and row 5 does not.
        int position = adapter.getFocusedPosition();
        if (position != -1) {
            position += listView.getHeaderViewsCount();
            int firstVis = listView.getFirstVisiblePosition();
            int lastVisible = firstVis + (listView.getChildCount() - 1);
            if (position <= firstVis || position >= lastVisible) {
                listView.smoothScrollToPosition(position);
            }
        }
    }

    @Subscribe
    public void onUnitClicked(FTKeyboardDelegate.UnitClickedEvent event) {
        View v = getView();
        if (v != null) {
            int position = getAdapter().getFocusedPosition();
            if (position != -1) {
                getListView().smoothScrollToPosition(position);
                // Passes the unit chosen on the keyboard, with its ids, name and conversion
                // factor, to the adapter.
                getAdapter().onUnitClicked(event.getId(), event.getSecondaryId(), event.getName(), event.getConversionFactor());
            }
        }
    }

    @Subscribe
    public void onUpdateViewEvent(UpdateInputViewEvent event) {
        if (getView() != null) {
            ListView listView = getListView();
            // Updates one row's views in place without a reload; e.g. adapter position 4 with one
            // header is list position 5, and with first visible 2 it is child 3. Rows off screen
            // are skipped.
            int position = getAdapter().getIdPosition(event.getId());
            if (position != -1) {
                position += listView.getHeaderViewsCount();
                int firstVis = listView.getFirstVisiblePosition();
                int lastVisible = firstVis + (listView.getChildCount() - 1);
                if (position >= firstVis && position <= lastVisible) {
                    InputField view = (InputField) listView.getChildAt(position - firstVis);
                    view.setTextValue(event.getValue());
                    // For weight assist, WorkoutHelper builds the unit label from the value, unit
                    // and assisted flag.
                    if (event.isWeightAssist) {
                        view.setTextUnit(WorkoutHelper.getUnitLabelForWeightAssist(event.getValue(), event.getUnit(), event.getIsUnitAssisted()));
                    } else {
                        view.setTextUnit(event.getUnit());
                    }
                }
            }
        }

    }

    @Subscribe
    public void clearFocus(FTKeyboardDelegate.ClearFocusEvent event) {
        getAdapter().clearFocus();
    }

    @Subscribe
    public void setViewPagerCount(InputActivity.ViewPagerCountEvent event) {
        View v = getView();
        viewPagerCount = event.getViewPagerCount();
        if (v != null) {
            // Pages other than the current one hide both arrows; the current page hides "previous"
            // on the first page and "next" on the last.
            if (getPostion() != event.getCurrentPosition() && v != null) {
                ViewHelper.setAlpha(v.findViewById(R.id.font_view_previous), 0f);
                ViewHelper.setAlpha(v.findViewById(R.id.font_view_next), 0f);
            } else {
                if (getPostion() == 0) {
                    ViewHelper.setAlpha(v.findViewById(R.id.font_view_previous), 0f);
                }
                if (getPostion() == viewPagerCount - 1) {
                    ViewHelper.setAlpha(v.findViewById(R.id.font_view_next), 0f);
                }
            }
            // The indicator counts from one, e.g. position 0 of 3 pages reads with 1 and 3.
            String currentInput = getString(R.string.input_current, getPostion() + 1, event.getViewPagerCount());
            TextView indicatorText = (TextView) v.findViewById(R.id.font_view_input_indicator);
            indicatorText.setText(currentInput);
        }
    }

    @Subscribe
    public void onShowIndicator(ShowIndicatorEvent event) {
        if (getView() != null) {
            // GONE rather than INVISIBLE, so the hidden footer also gives up its space.
            int i = event.showIndicator ? View.VISIBLE : View.GONE;
            getView().findViewById(R.id.frame_layout_inputs_footer).setVisibility(i);
        }
    }

    @Subscribe
    public void pageSelected(InputActivity.ViewPagerSelectionEvent event) {
        View v = getView();
        if (v != null) {
            View previous = v.findViewById(R.id.font_view_previous);
            View next = v.findViewById(R.id.font_view_next);
            // The selected page fades its arrows in, except "previous" on page 0 and "next" on the
            // last page; other pages fade both out.
            if (event.getPosition() == getPostion()){
                if (getPostion() != 0) {
                    ViewPropertyAnimator.animate(previous).alpha(1);
                }
                if (getPostion() != viewPagerCount-1) {
                    ViewPropertyAnimator.animate(next).alpha(1);
                }
            } else {
                ViewPropertyAnimator.animate(previous).alpha(0f);
                ViewPropertyAnimator.animate(next).alpha(0f);
            }
        }
    }

    /**
     * An empty load adds a new set through addSet with this page's position and the create-new
     * flag, so the page does not stay without sets.
     */
    private void addedSetIfEmpty(int count){
        if (count == 0) {
            addSet(new InputActivity.AddSetEvent(getPostion(), true));
        }
    }

    /**
     * Deletes every effort row of the set within this workout action as a one-operation batch
     * against the workout provider's authority.
     */
    private void deleteSet(long setId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String workoutActionId = Long.toString(getInput().getWorkoutActionId());
        String stringId = Long.toString(setId);
        ops.add(ContentProviderOperation.newDelete(WorkoutProvider.WorkoutActionEffort.CONTENT_URI)
            .withSelection("WorkoutActionId=? AND SetId=?", new String[]{workoutActionId, stringId})
            .build());
        ContentOpsWithAuthority opsWithAuth = new ContentOpsWithAuthority("com.melnerio.provider.WorkoutProvider", ops);
        new ContentProviderOpsTask().execute(opsWithAuth);
    }

    /**
     * Writes the notes to the workout action row with this input's id; the loaded effort rows
     * carry the Notes column shown in the footer.
     */
    private void addNotes(String editTextString) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(WorkoutProvider.WorkoutAction.CONTENT_URI)
            .withSelection("_id=?", new String[]{Long.toString(getInput().getWorkoutActionId())})
            .withValue("Notes", editTextString)
            .build());
        ContentOpsWithAuthority opsWithAuth = new ContentOpsWithAuthority("com.melnerio.provider.WorkoutProvider", ops);
        new ContentProviderOpsTask().executeOnCustomExecutor(opsWithAuth);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Rows are sorted by SetId and then InputId, so each set's inputs are next to each other
        // and sets come in ascending id order.
        return new CursorLoader(getActivity(), WorkoutProvider.WorkoutActionEffort.CONTENT_URI_INPUT_FRAGMENT,
                WorkoutProvider.WorkoutActionEffort.PROJECTION_INPUT_FRAGMENT,
                "WorkoutActionId=?",
                new String[]{Long.toString(getInput().getWorkoutActionId())}, "SetId ASC, WorkoutActionEffort.InputId ASC");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The empty check runs first so a new set is requested before the empty cursor is shown,
        // then the header and footer are refreshed, and last the set ids are compared with the
        // previous load.
        addedSetIfEmpty(cursor.getCount());
        getAdapter().swapCursor(cursor);
        setupHeaderAndFooter(cursor);
        hasSetBeenAdded(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets it.
        getAdapter().swapCursor(null);
    }

    /**
     * Scrolls to the bottom only when the new load has a set id the previous load lacked; e.g. {4,
     * 7} to {4, 7, 9} scrolls, {4, 7} to {4} does not.
     */
    private void hasSetBeenAdded(Cursor newCursor) {
        Set<Long> tempSet = new HashSet<Long>();
        newCursor.moveToPosition(-1);
        while (newCursor.moveToNext()) {
            tempSet.add(newCursor.getLong(newCursor.getColumnIndex("SetId")));
        }
        if (setSet != null) {
            for (long setId: tempSet) {
                if (!setSet.contains(setId)) {
                    scrollToBottom();
                    break;
                }
            }
        }
        setSet = tempSet;
    }

    /**
     * Carries a new value and unit for the input row with the given id, plus the flags that select
     * the weight-assist unit label.
     */
    public static class UpdateInputViewEvent{
        private long id;
        private String value;
        private String unit;
        private boolean isWeightAssist;
        private boolean isUnitAssisted;

        public UpdateInputViewEvent(long id, String value, String unit, boolean isWeightAssist, boolean isUnitAssisted) {
            this.id = id;
            this.value = value;
            this.unit = unit;
            this.isWeightAssist = isWeightAssist;
            this.isUnitAssisted = isUnitAssisted;
        }

        public long getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }

        public boolean getIsWeightAssist() {
            return isWeightAssist;
        }

        public boolean getIsUnitAssisted() {
            return isUnitAssisted;
        }
    }

    public static class ShowIndicatorEvent {
        private boolean showIndicator;

        public ShowIndicatorEvent(boolean showIndicator){
            this.showIndicator = showIndicator;
        }

        public boolean isShowIndicator() {
            return showIndicator;
        }
    }

    /**
     * Start and end are list positions given to ListViewAnimator; the set id and the only-advanced
     * flag decide the database change made after the animation.
     */
    public static class RemoveListItems {
        private long setId;
        private boolean onlyAdvanced;
        private int startPosition;
        private int endPosition;

        public RemoveListItems(long setId, boolean onlyAdvanced, int startPosition, int endPosition){
            this.setId = setId;
            this.onlyAdvanced = onlyAdvanced;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
        }

        public long getSetId() {
            return setId;
        }

        public int getStartPosition() {
            return startPosition;
        }

        public int getEndPosition() {
            return endPosition;
        }

        public boolean shouldOnlyRemoveAdvanced() {
            return onlyAdvanced;
        }
    }

    /**
     * The position tells listeners which page the notes belong to.
     */
    public static class NotesEvent {
        private int position;
        private String notes;

        public NotesEvent(int position, String notes){
            this.position = position;
            this.notes = notes;
        }

        public int getPosition() {
            return position;
        }

        public String getNotes() {
            return notes;
        }
    }

    /**
     * Carries the clicked page's input and the header's exercise image view.
     */
    public static class LaunchDetailsEvent {
        private InputActivity.WorkoutInput input;
        private View view;

        public LaunchDetailsEvent(InputActivity.WorkoutInput input, View exerciseImage){
            this.view = exerciseImage;
            this.input = input;
        }

        public InputActivity.WorkoutInput getInput() {
            return input;
        }

        public View getView() {
            return view;
        }
    }
}
