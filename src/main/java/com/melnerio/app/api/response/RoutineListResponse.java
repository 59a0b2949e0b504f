/*
 * Parses the routine list under "data" and implements DateRepsonse over it by scanning linearly on
 * routine id. getIds copies the ids into a new list, and getMaxId passes that copy to
 * Collections.max, so an empty list throws NoSuchElementException. Update times come from each
 * routine's last_updated string and are converted to milliseconds on every lookup. Every method
 * except getRoutineList expects routineList to be non-null.
 */
package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;

public class RoutineListResponse extends BaseResponse implements DateRepsonse {

	private static final long serialVersionUID = 7578051792579480918L;

	@JsonProperty("data")
	private ArrayList<Routine> routineList;

	public ArrayList<Routine> getRoutineList() {
		return routineList;
	}

	/**
	 * Keeps only the first maxSize routines, in order. For example, maxSize 2 on five routines
	 * leaves the first two, and maxSize 10 keeps all five.
	 */
	public void debugTrimTo(int maxSize) {
		int len = Math.min(maxSize, routineList.size());
		ArrayList<Routine> trimmed = new ArrayList<Routine>(len);
		for (int i = 0; i < len; i++) {
			trimmed.add(routineList.get(i));
		}
		routineList = trimmed;
	}

	/**
	 * Returns the first routine whose id matches, or null when none does.
	 */
	private Routine getRoutineById(long id) {
		for (Routine routine : routineList) {
			if (routine.id == id) {
				return routine;
			}
		}
		return null;
	}

	@Override
	public boolean containsId(long id) {
		if (getRoutineById(id) == null) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void removeById(long id) {
		for (int i = 0; i < routineList.size(); i++) {
			if (routineList.get(i).getId() == id) {
				routineList.remove(i);
			}
		}
	}

	@Override
	public long getUpdateTimeById(long id) {
		// Returns 0 when no routine has the id.
		Routine foundRoutine = getRoutineById(id);
		return foundRoutine != null ? foundRoutine.getLastUpdated() : 0;
	}

	@Override
	public long getMaxId() {
		// Throws NoSuchElementException when the list is empty.
		return Collections.max(getIds());
	}

	@Override
	public ArrayList<Long> getIds() {
		ArrayList<Long> routineIds = new ArrayList<Long>();
		for (Routine routine : routineList) {
			routineIds.add(routine.getId());
		}
		return routineIds;
	}

	private static class Routine {

		@JsonProperty("id")
		private long id;
		@JsonProperty("is_sponsored")
		private boolean isSponsored;
		@JsonProperty("read_only")
		private boolean readOnly;
		@JsonProperty("last_updated")
		private String lastUpdated;
		@JsonProperty("name")
		private String name;

		public long getId() {
			return id;
		}

		public long getLastUpdated() {
			return TimeHelper.convertDatabaseTimeToMillis(lastUpdated);
		}

	}
}
