/*
 * Lets callers check, remove and read update times of items in a response by their long id.
 */
package com.melnerio.app.api.response;

import java.util.ArrayList;

public interface DateRepsonse {
	public boolean containsId(long id);
	
	public long getMaxId();
	
	public ArrayList<Long> getIds();
	
	public void removeById(long id);
	
	public long getUpdateTimeById(long id);
}
