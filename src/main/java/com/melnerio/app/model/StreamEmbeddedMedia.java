/*
 * Holds media embedded in a stream item and is filled from JSON. Thumbnail URLs of four sizes map
 * from the thumbnail_url_* keys, and getters expose the type, the url, and the large and small
 * thumbnails.
 */
package com.melnerio.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class StreamEmbeddedMedia implements Serializable {
	private static final long serialVersionUID = -3482104289776403731L;
	
	private String type;
	
	private String url;
	
	@JsonProperty("thumbnail_url_large")
	private String thumbnailLargeUrl;
	@JsonProperty("thumbnail_url_medium")
	private String thumbnailMediumUrl;
	@JsonProperty("thumbnail_url_small")
	private String thumbnailSmallUrl;
	@JsonProperty("thumbnail_url_original")
	private String thumbnailOriginalUrl;
	
	/**
	 * No-argument constructor, so Jackson can instantiate the class before setting its fields.
	 */
	public StreamEmbeddedMedia() {
	}

    public String getType() {
    	return type;
    }
    
	public String getUrl() {
		return url;
	}
	
	public String getThumbnailUrlLarge() {
		return thumbnailLargeUrl;
	}
	
	public String getThumbnailUrlSmall() {
		return thumbnailSmallUrl;
	}
}
