/*
 * Deletes the given workouts. Those submitted at level 2 or more are deleted on the server first;
 * the rest are removed only from the local database. Local deletions are not applied one at a
 * time: each one adds its delete operations to the shared ops list and its snapshot to
 * fullWorkoutList. Each server reply, success or failure, removes its id from workoutsToDelete.
 * Once that list is empty, the whole ops batch goes to ContentProviderOpsTask and a DeleteEvent is
 * posted. A failed server call leaves that workout in the database and marks the event
 * unsuccessful.
 */
package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import com.melnerio.app.FitApp;
import com.melnerio.app.api.ApiCallback;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.db.ContentOpsWithAuthority;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.event.ActionBarSpinnerEvent;
import com.melnerio.app.model.FullWorkout;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.SpaceShip;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeleteWorkoutTask extends DatabaseTask<Long, Void, Void> {
	
	ArrayList<FullWorkout> fullWorkoutList;
	ArrayList<ContentProviderOperation> ops;
	/**
	 * Ids still waiting for a server reply; the batch runs only when this list becomes empty.
	 */
	ArrayList<Long> workoutsToDelete;
	/**
	 * Starts true and is cleared by any failed server call or failed operation; the DeleteEvent
	 * reports it.
	 */
	private boolean isSuccessful = true;

	@Override
	protected String getTag() {
		return DeleteWorkoutTask.class.getSimpleName();
	}
	
	@Override
	protected Void doInBackground(Long... params) {
		SpaceShip.hail(new ActionBarSpinnerEvent(true));

		ops = new ArrayList<ContentProviderOperation>();
		workoutsToDelete = new ArrayList<Long>();
		
		ArrayList<Long> databaseWorkoutsToDelete = new ArrayList<Long>();
		
		fullWorkoutList = new ArrayList<FullWorkout>();
		
		// workouts with a submitted state of 2 or more must also be deleted on the server
		for(long id : params) {
			Cursor cursor = query(
					WorkoutProvider.Workout.CONTENT_URI, 
					new String[]{"Submitted"}, 
					"_id=?", 
					new String[]{Long.toString(id)}, 
					null);
			// An id with no matching row is skipped entirely, so it is neither deleted nor listed
			// in the event.
			if(cursor.moveToFirst()) {
				if(cursor.getInt(0) >= 2) {
					workoutsToDelete.add(id);
				} else {
					databaseWorkoutsToDelete.add(id);
				}
			}
			cursor.close();
		}
		
		for(long id : databaseWorkoutsToDelete) {
			// The full workout is read before its rows are deleted, so the event can still
			// describe it.
			FullWorkout fullWorkout = WorkoutHelper.getJsonWorkouts(id).get(0);
			deleteFromDatabase(fullWorkout, id, false);
		}
		
		deleteFromServer();
		
		return null;
	}
	
	private void deleteFromServer() {
		if(workoutsToDelete.size() == 0) {
			// With nothing to send, finishing with id 0 removes nothing, and since the list is
			// already empty it runs the batch and posts the event at once.
			onFinishedDeleting(0);
		}
		
		// The loop runs over a copy, because replies remove ids from the shared list while later
		// requests are still being sent.
		for(final long id : new ArrayList<Long>(workoutsToDelete)) {
			final FullWorkout fullWorkout = WorkoutHelper.getJsonWorkouts(id).get(0);
			FitApp.getApi().deleteWorkoutById(ApiHelper.getUserId(), id, new ApiCallback<BaseResponse>() {

				@Override
				public void onSuccess(BaseResponse apiResponse, Response response) {
					deleteFromDatabase(fullWorkout, id, true);
				}

				@Override
				public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response) {
					isSuccessful = false;
					onFinishedDeleting(id);
				}
				
			});
		}
	}
	
	/**
	 * Synchronized with onFinishedDeleting because server replies and the local loop append to the
	 * same lists.
	 */
	private synchronized void deleteFromDatabase(FullWorkout fullWorkout, long id, boolean shouldFinish) {
		fullWorkoutList.add(fullWorkout);
		ops.addAll(WorkoutHelper.deleteWorkoutsFromDatabase(id));
		if(shouldFinish) {
			onFinishedDeleting(id);
		}
	}
	
	private synchronized void onFinishedDeleting(long id) {
		// The long id is boxed, so this removes the matching element rather than an element at
		// that index.
		workoutsToDelete.remove(id);
		if(workoutsToDelete.size() == 0) {
			new ContentProviderOpsTask().executeOnCustomExecutor(
					new ContentOpsWithAuthority("com.melnerio.provider.WorkoutProvider", ops));
			SpaceShip.hail(new DeleteEvent(isSuccessful, fullWorkoutList));
		}
	}

	/**
	 * Marks the run unsuccessful before the base class handles the failure.
	 */
	@Override
	protected void onOperationFailed(Exception e) {
		isSuccessful = false;
		super.onOperationFailed(e);
	}

	public static class DeleteEvent {
		private boolean isSuccessful;
		private ArrayList<FullWorkout> workouts;
		
		public DeleteEvent(boolean isSuccessful, ArrayList<FullWorkout> workouts) {
			this.isSuccessful = isSuccessful;
			this.workouts = workouts;
		}
		
		public boolean isSuccessful() {
			return isSuccessful;
		}
		
		public ArrayList<FullWorkout> getWorkouts() {
			return workouts;
		}
	}
}
