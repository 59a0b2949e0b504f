/*
 * Jackson hands each date key under "data" to the holder's any-setter. The setter flattens that
 * date's workouts into three lists, so index i describes the same workout in every list. Removal
 * must delete from all three lists at the same index to keep them aligned. Lookups scan ids
 * linearly and convert the matching server time string to milliseconds. Every method expects data
 * to be non-null.
 */
package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Logged workouts grouped by date, kept as parallel lists of ids, update
 * times and names.
 */
public class WorkoutDateList extends BaseResponse implements DateRepsonse {
	private static final long serialVersionUID = -5795174913620319184L;

	@JsonProperty("data")
	private WorkoutDateMapHolder data;

	@Override
	public boolean containsId(long id) {
		return data.ids.contains(id);
	}

	/**
	 * Throws NoSuchElementException when no workouts were parsed.
	 */
	@Override
	public long getMaxId() {
		return Collections.max(data.ids);
	}

	/**
	 * Returns the live list, so any change made through it alters this response.
	 */
	@Override
	public ArrayList<Long> getIds() {
		return data.ids;
	}

	public ArrayList<String> getUpdateTimes() {
		return data.updates;
	}

	public ArrayList<String> getNames() {
		return data.names;
	}

	/**
	 * Removes the entry at each matching index from ids, update times and names together.
	 */
	@Override
	public void removeById(long id) {
		if (containsId(id)) {
			ArrayList<Long> ids = getIds();
			for (int i = 0; i < getIds().size(); i++) {
				if (id == ids.get(i)) {
					ids.remove(i);
					getUpdateTimes().remove(i);
					getNames().remove(i);
				}
			}
		}
	}

	@Override
	public long getUpdateTimeById(long id) {
		if (data.ids.contains(id)) {
			ArrayList<Long> workoutIds = getIds();
			for (int i = 0; i < getIds().size(); i++) {
				if (workoutIds.get(i) == id) {
					return TimeHelper
							.convertServerTimeToMillis(getUpdateTimes()
									.get(i));
				}
			}
		}
		// A result of 0 means no workout has this id.
		return 0;
	}

	private static class WorkoutDateMapHolder {

		private ArrayList<Long> ids;
		private ArrayList<String> updates;
		private ArrayList<String> names;

		public WorkoutDateMapHolder() {
			ids = new ArrayList<Long>();
			updates = new ArrayList<String>();
			names = new ArrayList<String>();
		}

		/**
		 * The date key itself is dropped. For example, two dates with two workouts each add four
		 * entries to every list.
		 */
		@SuppressWarnings("unused")
		@JsonAnySetter
		public void setDynamicProperty(String key, ArrayList<WorkoutHolder> val) {
			for (WorkoutHolder workoutHolder : val) {
				ids.add(workoutHolder.id);
				updates.add(workoutHolder.lastUpdated);
				names.add(workoutHolder.name);
			}
		}
	}

	// inner class to parse workouts
	private static class WorkoutHolder {
		@JsonProperty("id")
		private long id;
		@JsonProperty("last_updated")
		private String lastUpdated;
		@JsonProperty("name")
		private String name;
	}

}
