/*
 * Reads a milestone's id, name and description from a JSON node, using Jackson's path defaults
 * when a key is missing.
 */
package com.melnerio.app.model.oldapi;

import com.fasterxml.jackson.databind.JsonNode;

public class MilestoneInfoDict {

	public long id;
	public String name;
	public String description;
	
	public MilestoneInfoDict(JsonNode milestoneInfo){
		this.id = milestoneInfo.path("id").asLong();
        this.name = milestoneInfo.path("name").asText();
        this.description = milestoneInfo.path("description").asText();
	}
	
}
