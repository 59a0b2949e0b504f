package com.melnerio.app.db.tasks;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import com.melnerio.app.db.providers.WorkoutProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the given actions, by WorkoutAction id, together with their efforts. It reuses the
 * parent's ops, id counters and set-id map.
 */
public class DuplicateActionsTask extends DuplicateWorkoutTask {

	@Override
	protected ArrayList<String> doInBackground(Long... params) {
		if(params == null) {
			throw new NullPointerException("Must have WorkoutAction.ID's");
		}
		
		ops = new ArrayList<ContentProviderOperation>();
		
		// each action is copied into its own workout and group; its efforts
		// are copied with newly assigned set ids
		for(long oldActionId : params) {
			Cursor cursorAction = query(
					WorkoutProvider.WorkoutAction.CONTENT_URI, 
					null, 
					"_id=?", 
					new String[]{Long.toString(oldActionId)}, 
					null);
			
			Map<Long, Long> groupMap = new HashMap<Long, Long>();
			
			// The copy keeps the source WorkoutId and, through the identity group map, the same
			// GroupId.
			while(cursorAction.moveToNext()) {
				long workoutId = cursorAction.getLong(cursorAction.getColumnIndex("WorkoutId"));
				long groupId = cursorAction.getLong(cursorAction.getColumnIndex("GroupId"));
				setGroupId(groupId, groupMap);
				String actionId = dupAction(cursorAction, workoutId, groupMap, groupId);
				// newWorkoutActionId is the id that dupAction has just given the copy, so the
				// efforts attach to it.
				dupEffort(actionId, newWorkoutActionId);
			}
			cursorAction.close();
		}
		
		applyBatch("com.melnerio.provider.WorkoutProvider", ops);
		return null;
	}

	/**
	 * Maps a group to itself, so no new group row is created here.
	 */
	private void setGroupId(long groupId, Map<Long,Long> groupMap) {
		if(!groupMap.containsKey(groupId)) {
			groupMap.put(groupId, groupId);
		}
	}
	
	/* We need a blank onPostExecute to stop the onPostExecute of the 
	 * DuplicateWorkoutTask from firing. This stops the display of a crouton
	 * saying it failed.
	 */
	@Override
	protected void onPostExecute(ArrayList<String> result) {}
}
