package com.melnerio.app.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.model.StreamItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model for a page of stream items showing up in the feed. Contains
 * an item array with all items.
 */
public class StreamItemList extends BaseResponse implements Serializable {

	private static final long serialVersionUID = -2996086885956350390L;

	@JsonProperty("end_of_feed")
	private boolean isLastPage;
	/**
	 * The key to send when requesting the next page.
	 */
	@JsonProperty("next_until_sort_key")
	private String nextSortKey;
	/**
	 * Has no annotation, so it is matched by the name "items".
	 */
	private ArrayList<StreamItem> items;

	/**
	 * Feed pages carry no success flag, so success means only that no error field came back.
	 */
	@Override
	public boolean isSuccess() {
		return getError() == null;
	}

	public boolean isLastPage() {
		return isLastPage;
	}

	public String getNextSortKey() {
		return nextSortKey;
	}

	public ArrayList<StreamItem> getItems() {
		return items;
	}
}
