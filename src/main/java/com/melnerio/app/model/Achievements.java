/*
 * Holds one award read from JSON, with each field taking the value of the key named in its
 * @JsonProperty. Only getters read the values back; there are no setters, so values are set only
 * by deserialization or the five-argument constructor.
 */
package com.melnerio.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * An award earned with a workout, as the server sends it in "awards.achievements".
 */
public class Achievements implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private int id;

	@JsonProperty("title")
	private String title;

	@JsonProperty("description")
	private String description;

	@JsonProperty("image_url")
	private String imageUrl;

	@JsonProperty("type")
	private String type;

	/**
	 * Left empty so Jackson can create the object before filling its fields.
	 */
	public Achievements() {

	}

	public Achievements(int id, String title, String description, String imageUrl, String type) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.imageUrl = imageUrl;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getType() {
		return type;
	}
}
