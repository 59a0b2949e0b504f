/*
 * Holds a group shown in the stream: its id, its name and picture URLs in four sizes, read from
 * the picture_* JSON keys.
 */
package com.melnerio.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class StreamGroup implements Serializable {
	private static final long serialVersionUID = -537548149033758836L;

	@JsonProperty("picture_large")
	private String pictureLargeUrl;
	@JsonProperty("picture_medium")
	private String pictureMediumUrl;
	@JsonProperty("picture_small")
	private String pictureSmallUrl;
	@JsonProperty("picture_original")
	private String pictureOriginalUrl;
	
	private long id;
	private String name;
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Returns the original-size URL, read from the picture_original key, rather than any of the
	 * scaled sizes.
	 */
	public String getPicture() {
		return pictureOriginalUrl;
	}
}
