/*
 * Serializable holder for a list of achievements, bound by Jackson; null fields are left out when
 * it is written as JSON.
 */
package com.melnerio.app.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Awards implements Serializable {

	private static final long serialVersionUID = 6135797691730928354L;

	public Awards() {

	}
	
	/**
	 * Copies the items into a new list, so later changes to the caller's list do not reach this
	 * object.
	 */
	public Awards(ArrayList<Achievements> achievements) {
		this.achievements = new ArrayList<Achievements>();
		this.achievements.addAll(achievements);
	}
	
	@JsonProperty("achievements")
	ArrayList<Achievements> achievements;
	
	/**
	 * Gives null, not an empty array, when the list is null or empty.
	 */
	public Achievements[] getAchievementArray() {
		Achievements[] achievementArray = null;
		if (achievements != null && achievements.size() > 0) {
			Integer achievementSize = achievements.size();
			achievementArray = achievements.toArray(new Achievements[achievementSize]);
		}
		return achievementArray;
	}
	
	public ArrayList<Achievements> getAchievements() {
		return achievements;
	}
}
