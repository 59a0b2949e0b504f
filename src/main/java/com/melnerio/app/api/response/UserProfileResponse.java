/*
 * Collects user profiles, keyed by numeric user id, from the properties Jackson routes to the
 * any-setter. The map stays null until the first numeric key arrives. getProfile dereferences it
 * directly, so callers check hasProfile first.
 */
package com.melnerio.app.api.response;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.melnerio.app.model.oldapi.UserInfoDict;
import com.melnerio.app.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class UserProfileResponse extends BaseResponse {
	private static final long serialVersionUID = 1L;

	Map<Long, UserInfoDict> profiles;

	public boolean hasProfile(long id) {
		if (profiles != null && profiles.containsKey(id)) {
			return true;
		}
		return false;
	}

	public UserInfoDict getProfile(long id) {
		return profiles.get(id);
	}

	@JsonAnySetter
	public void addProfile(String key, UserInfoDict value) {
		try {
			// For example, "42" is stored under 42L, and a second "42" replaces the earlier
			// profile.
			long userId = Long.parseLong(key);
			// The map is created only here, on the first key that parses.
			if (profiles == null) {
				profiles = new HashMap<Long, UserInfoDict>(1);
			}
			profiles.put(userId, value);
		} catch (NumberFormatException e) {
			// keys that are not numeric user ids are logged and skipped
			Logger.log(Log.ERROR, "UserProfileResponse", "addProfile(): ", e);
		}
	}
}
