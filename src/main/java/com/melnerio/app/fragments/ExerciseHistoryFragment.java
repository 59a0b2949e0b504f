/*
 * Shows a user's sets for one exercise as a list grouped under workout headers: either the full
 * history or only personal records, depending on the mode argument. onCreate subscribes to the
 * SpaceShip bus, then starts a LocalCache read under a key built from mode and exercise id,
 * followed by an API call whose callbacks post ApiSuccessEvent or ApiFailureEvent tagged with the
 * mode. The @Subscribe handlers feed the results to the retained HistoryAdapter. Cached rows are
 * shown only while the adapter is still empty, and they switch the action bar spinner on until the
 * server result or failure switches it off. A CursorLoader separately supplies workout names for
 * the headers, and a successful result is written back to the cache.
 */
package com.melnerio.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.api.ApiCallback;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.api.response.SetResponse;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.event.ActionBarSpinnerEvent;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.ui.FontView;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.LocalCache;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.melnerio.app.utils.TimeHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Retained across configuration changes (see newInstance), so its fields and adapter outlive the
 * activity that shows it.
 */
public class ExerciseHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Both modes are nonzero because getMode treats 0 as "not yet read from the arguments".
	 */
	public static final int MODE_HISTORY = 0x01;
	public static final int MODE_RECORDS = 0x02;
	
	private static final String EXERCISE_ID = "exerciseId";
	private static final String MODE = "mode";
	
	private static final int LOADER_ID = 1;

	/**
	 * Filled lazily from the arguments by getExerciseId; 0 means not read yet.
	 */
	private long exerciseId;
	private int mode;
	
	/**
	 * Created on the first getAdapter call and kept for the fragment's life, so rows survive a
	 * view rebuild.
	 */
	private HistoryAdapter adapter;

	public static ExerciseHistoryFragment newInstance(long exerciseId, int mode) {
		ExerciseHistoryFragment f = new ExerciseHistoryFragment();
		Bundle args = new Bundle();
		args.putLong(EXERCISE_ID, exerciseId);
		args.putInt(MODE, mode);
		// A retained instance does not run onCreate again after rotation, so the bus registration
		// and both requests happen once per fragment.
		f.setRetainInstance(true);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Boards before the requests start and stays until onDestroy, so a result that arrives
		// while paused, e.g. during rotation, still fills the list.
		SpaceShip.board(this);
		getData();
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_exercise_history, container, false);
		ListView listView = (ListView)v.findViewById(R.id.list_view_exercise);
		// The retained adapter inflates its rows with this activity's inflater, not a destroyed one's.
		getAdapter().inflater = inflater;
		listView.setAdapter(getAdapter());
		listView.setEmptyView(v.findViewById(R.id.empty_view));
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts the workout-name query; its names reach the adapter through onLoadFinished,
		// independently of the set data.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public void onDestroy() {
		// After this, results posted on the bus are no longer delivered to this fragment.
		SpaceShip.disembark(this);
		
		super.onDestroy();
	}

	private void getData() {
		// Any other mode starts no request, so nothing later calls updateEmtpyView.
		if (getMode() == MODE_HISTORY)
			getHistory();
		else if (getMode() == MODE_RECORDS)
			getRecords();
	}

	private int getMode() {
		// Reads the argument once; since valid modes are nonzero, the stored value is kept from
		// then on.
		if (mode == 0) {
			mode = getArguments().getInt(MODE); 
		}

		return mode;
	}
	
	private void getHistory() {
		// The cache read starts first so stored rows can fill the list while the network call
		// runs.
		checkForCache();
		// The callbacks touch no views; they post events tagged with the mode, and the @Subscribe
		// handlers do the UI work.
		FitApp.getApi().getExerciseHistory(ApiHelper.getUserId(), getExerciseId(), new ApiCallback<SetResponse>() {
			@Override
			public void onSuccess(SetResponse apiResponse, Response response) {
				SpaceShip.hail(new ApiSuccessEvent(getMode(), apiResponse));
			}

			@Override
			public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response) {
				SpaceShip.hail(new ApiFailureEvent(getMode(), rError, apiResponse, response));
			}
			
		});
	}

	private void getRecords() {
		checkForCache();
		FitApp.getApi().getExercisePRs(ApiHelper.getUserId(), getExerciseId(), new ApiCallback<SetResponse>() {
			@Override
			public void onSuccess(SetResponse apiResponse, Response response) {
				SpaceShip.hail(new ApiSuccessEvent(getMode(), apiResponse));
			}

			@Override
			public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response) {
				SpaceShip.hail(new ApiFailureEvent(getMode(), rError, apiResponse, response));
			}
			
		});
	}
	
	@Subscribe
	public void handleError(ApiFailureEvent event) {
		// A failure replaces the loading indicator with the empty text and turns off the spinner
		// that cached data turned on. Any cached rows already shown are left in place.
		if (event.getId() == getMode()) {
			SpaceShip.hail(new ActionBarSpinnerEvent(false));
			updateEmtpyView();
		}
	}
	
	@Subscribe
	public void loadApiResponse(ApiSuccessEvent event) {
		// Both history and records fragments subscribe to the same event class, so the mode tag
		// makes each ignore the other's result.
		if (event.getId() == getMode()) {
			SpaceShip.hail(new ActionBarSpinnerEvent(false));
			
			// Update UI first
			getAdapter().setData(event.getApiResponse().getSetList());
			
			// Cache data second
			cacheData(event.getApiResponse());
			
			updateEmtpyView();
		}
	}

	/**
	 * Runs once a result or failure is in. The ListView shows this empty view only while the
	 * adapter count is zero, so the text is seen only for an empty or missing result.
	 */
	private void updateEmtpyView() {
		View v = getView();
		if (v != null) {
			TextView noResults = (TextView)v.findViewById(R.id.font_view_exercise_history_empty);
			noResults.setText(R.string.exercise_history_empty);
			v.findViewById(R.id.progress_bar_exercise_history_empty).setVisibility(View.GONE);
		}
	}

	/**
	 * Stored under the same key checkForCache reads, so the next visit with this mode and exercise
	 * shows these rows first.
	 */
	protected void cacheData(SetResponse apiResponse) {
		LocalCache.SerializableObject serial = 
				new LocalCache.SerializableObject(apiResponse, getSerialKey());
		new LocalCache.SerializeInstanceTask().execute(serial);
	}
	
	private void checkForCache() {
		// The stored object comes back asynchronously as a DeserializationEvent, handled by
		// onCacheLoaded.
		new LocalCache.DeserializeInstanceTask().executeOnCustomExecutor(
				new LocalCache.SerializableObject(new SetResponse(), getSerialKey()));
	}
	
	@Subscribe
	public void onCacheLoaded(LocalCache.DeserializationEvent event) {
		ArrayList<LocalCache.SerializableObject> list = event.getObjectList();
		HistoryAdapter adapter = getAdapter();
		// If adapter already has data (probably loaded from server), don't touch UI
		if (list.size() == 1 && adapter.hasData() == false) { 
			LocalCache.SerializableObject serial = list.get(0);
			// The key check rejects another fragment's entry, e.g. the records key "2_42" reaching
			// the history fragment whose key is "1_42".
			if (serial.getKey().equals(getSerialKey())) {
				SetResponse apiResponse = (SetResponse) serial.getObject();
				adapter.setData(apiResponse.getSetList());
				// Turning the spinner on marks the rows as cached while the request runs; the
				// success and failure handlers turn it off.
				SpaceShip.hail(new ActionBarSpinnerEvent(true));
			}
		}
	}

	private long getExerciseId() {
		if (exerciseId == 0) {
			exerciseId = getArguments().getLong(EXERCISE_ID); 
		}

		return exerciseId;
	}
	
	private String getSerialKey() {
		// E.g. history (mode 1) for exercise 42 gives "1_42" and records for it give "2_42", so
		// the two lists are cached separately.
		return Integer.toString(getMode())+"_"+Long.toString(getExerciseId());
	}

	private HistoryAdapter getAdapter() {
		if (adapter == null) {
			// Colors come from the activity current at creation; onCreateView later swaps in the
			// newest inflater.
			adapter = new HistoryAdapter(getActivity());
		}

		return adapter;
	}
	
	// *************************
	//       Cursor Loader
	// *************************
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Selects the id and name of workouts whose Type equals the WORKOUT constant's string and
		// whose Submitted value is at least 2. Sets from workouts outside this result show no name
		// in their header.
		return new CursorLoader(getActivity(), 
				WorkoutProvider.Workout.CONTENT_URI, 
				new String[] {"_id", "Name"}, 
				"Submitted>=? AND Type=?", 
				new String[] {Integer.toString(2), FullWorkout.WorkoutType.WORKOUT.toString()}, 
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Maps workout id to name for the section headers. The cursor stays owned by the loader
		// and is not closed here; a cursor delivered again is read from its first row.
		Map<Long, String> map = new HashMap<Long, String>();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			long workoutId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String workoutName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			map.put(workoutId, workoutName);
		}
		
		getAdapter().setWorkoutNames(map);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {
		// Do nothing, we don't need to clear the data
	}

	// ***********************************
	//           Adapter Class
	// ***********************************
	
	private static class HistoryAdapter extends BaseAdapter {
		
		/**
		 * Row types; both values must stay below getViewTypeCount's 2 for the list to recycle
		 * views.
		 */
		private static final int WORKOUT_SECTION = 0;
		private static final int WORKOUT_SET = 1;

		private int purple;
		private int grey;
		
		private LayoutInflater inflater;
		
		/**
		 * Flattened rows: each SetResponse.SetHolder header followed by its FullWorkout.WorkoutSet
		 * rows. Null until the first setData.
		 */
		private ArrayList<Object> data;
		/**
		 * Parallel to data: 0 at header rows, and the 1-based set number within its workout at set
		 * rows.
		 */
		private ArrayList<Integer> setNumbers;
		/**
		 * Maps a header position to its formatted date; only the first header with each distinct
		 * date string has an entry.
		 */
		private HashMap<Integer, String> sectionDates;
		/**
		 * Filled by the loader and null until then; it may arrive before or after the set data.
		 */
		private Map<Long, String> workoutsNameMap;
		
		public HistoryAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			
			// Get colors from colors.xml
			this.purple = context.getResources().getColor(R.color.fitcolor_purple);
			this.grey = context.getResources().getColor(R.color.fitcolor_darkgrey);
		}
		
		public void setData(ArrayList<SetResponse.SetHolder> data) {
			initializeData(data);
			
			notifyDataSetChanged();
		}
		
		public boolean hasData() {
			// True after any setData, even with an empty list, so an empty server result still
			// keeps cached rows from replacing it.
			return data != null;
		}
		
		public void setWorkoutNames(Map<Long, String> nameMap) {
			// notifyDataSetChanged rebinds visible headers whichever of names or sets arrived
			// first.
			this.workoutsNameMap = nameMap;
			
			notifyDataSetChanged();
		}
		
		private String getWorkoutName(long workoutId) {
			// Returns null while names are unloaded or when the workout is not in the query
			// result; the header then hides the name.
			if (workoutsNameMap != null && workoutsNameMap.containsKey(workoutId))
				return workoutsNameMap.get(workoutId);
			
			return null;
		}
		
		private String getWorkoutDate(int position) {
			if (sectionDates != null && sectionDates.containsKey(position))
				return sectionDates.get(position);
			
			return null;
		}
		
		@SuppressLint("UseSparseArrays")
		private void initializeData(ArrayList<SetResponse.SetHolder> rawData) {
			data = new ArrayList<Object>();
			sectionDates = new HashMap<Integer, String>();
			
			setNumbers = new ArrayList<Integer>();

			int offset = 0;
			int i = 0;
			Set<String> historySet = new HashSet<String>();
			for (SetResponse.SetHolder setHolder : rawData) {
				data.add(setHolder);
				setNumbers.add(0);
				
				String workoutDate = setHolder.getWorkoutDate();
				workoutDate += "+0000"; // Force date to UTC time
				
				int setNumber = 0;
				for (FullWorkout.WorkoutSet set : setHolder.getSets()) {
					data.add(set);
					
					setNumbers.add(++setNumber);
					
					// Formatted inside the set loop, so the date is recorded at the holder's first
					// set; a header whose formatted time repeats an earlier one gets no entry and
					// shows no date row.
					String historyTime = TimeHelper.getHistoryTime(workoutDate);
					if (!historySet.contains(historyTime)) {
						historySet.add(historyTime);
						// Add section position to set position
						sectionDates.put(offset + i, historyTime);
					}
					
					offset++;
				}
				i++;
			}
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getCount() >= position ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct values getItemViewType returns.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Headers are recognised by their SetHolder type; every other row is a set.
			return getCount() >= position ? getItem(position) instanceof SetResponse.SetHolder ?
					WORKOUT_SECTION : WORKOUT_SET : super.getItemViewType(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemViewType(position) == WORKOUT_SECTION ? getSectionView
					(position, convertView, parent) : getSetView(position, convertView, parent);
		}
		
		private View getSectionView(int position, View convertView, ViewGroup parent) {
			SectionViewHolder holder;
			
			// The list hands back only recycled views of the same view type, so the tag here is a
			// SectionViewHolder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_exercise_history_header, parent, false);
				holder = new SectionViewHolder(convertView);
				convertView.setTag(holder);
			} else 
				holder = (SectionViewHolder)convertView.getTag();

			String date = getWorkoutDate(position);
			// Both branches set visibility because a recycled header keeps the state of the row it
			// showed before.
			if (!StringHelper.isNullOrEmpty(date)) {
				holder.dateLayout.setVisibility(View.VISIBLE);

				holder.dateFont.setText(date);
			} else {
				holder.dateLayout.setVisibility(View.GONE);
				
				holder.dateLayout.requestLayout(); // Ensure layout is updated
			}
			
			SetResponse.SetHolder setHolder = (SetResponse.SetHolder)getItem(position);
			
			String workoutName = getWorkoutName(setHolder.getWorkoutId());
			if (!StringHelper.isNullOrEmpty(workoutName)) {
				holder.workoutName.setVisibility(View.VISIBLE);

				holder.workoutName.setText(workoutName);
			} else {
				holder.workoutName.setVisibility(View.GONE);
				
				holder.workoutName.requestLayout(); // Ensure layout is updated
			}
			
			return convertView;
		}
		
		private View getSetView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_exercise_history, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else 
				holder = (ViewHolder)convertView.getTag();

			// getView sent this position here because it holds a set, so the cast matches.
			FullWorkout.WorkoutSet set = (FullWorkout.WorkoutSet)data.get(position);
			
			// Shows the 1-based number within its workout, taken from the parallel setNumbers
			// list.
			holder.setFont.setText(Integer.toString(setNumbers.get(position)));

			holder.detailsView.setText(set.getDescription());

			// Both branches set color and icon, since a recycled row may come from a record row.
			if (set.isPersonalRecord()) {
				holder.detailsView.setTextColor(purple); // PR
				holder.pr.setImageResource(R.drawable.ic_pr);
			} else {
				holder.detailsView.setTextColor(grey); // Regular set
				holder.pr.setImageBitmap(null); // Need to erase PR icon when recycling views in list
			}
			
			return convertView;
		}

		/**
		 * Keeps a set row's child views so rebinding skips findViewById.
		 */
		private static class ViewHolder {
			public FontView setFont, detailsView;
			public ImageView pr;

			public ViewHolder(View convertView) {
				setFont = (FontView) convertView.findViewById(R.id.font_view_exercise_history_set);
				detailsView = (FontView) convertView.findViewById(R.id.font_view_exercise_history_details);
				pr = (ImageView) convertView.findViewById(R.id.image_view_pr);
			}
		}
		
		/**
		 * Keeps a header row's child views so rebinding skips findViewById.
		 */
		private static class SectionViewHolder {
			public FontView dateFont;
			public FontView workoutName;
			public LinearLayout dateLayout;

			public SectionViewHolder(View convertView) {
				dateFont = (FontView) convertView.findViewById(R.id.font_view_exercise_date);
				workoutName = (FontView) convertView.findViewById(R.id.font_view_exercise_workout_name);
				dateLayout = (LinearLayout) convertView.findViewById(R.id.linear_layout_date_header);
			}
		}

	}
	
	// ***********************************
	//             Events
	// ***********************************
	
	// SUCCESS
	public static class ApiSuccessEvent {
		
		/**
		 * Mode of the requesting fragment, compared with getMode by loadApiResponse.
		 */
		private int id;
		private SetResponse apiResponse;

		public ApiSuccessEvent(int id, SetResponse apiResponse) {
			this.id = id;
			this.apiResponse = apiResponse;
		}

		public SetResponse getApiResponse() {
			return apiResponse;
		}

		public int getId() {
			return id;
		}
		
	}
	
	// FAILURE
	public static class ApiFailureEvent {

		/**
		 * Mode of the requesting fragment, compared with getMode by handleError.
		 */
		private int id;
		private RetrofitError rError;
		private BaseResponse apiResponse;
		private Response response;
		
		public ApiFailureEvent(int id, RetrofitError rError, BaseResponse apiResponse, Response response) {
			this.id = id;
			this.rError = rError;
			this.apiResponse = apiResponse;
			this.response = response;
		}

		public RetrofitError getrError() {
			return rError;
		}

		public BaseResponse getApiResponse() {
			return apiResponse;
		}

		public Response getResponse() {
			return response;
		}

		public int getId() {
			return id;
		}
		
	}

}
