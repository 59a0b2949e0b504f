/*
 * Static fields hold one user's profile for the whole process; every reader and writer shares this
 * single copy.
 */
package com.melnerio.app.model.oldapi;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile
{
    public static String username;
    public static int points;
    public static int level;
    public static int levelup_points;
    public static JSONObject date_ids;
    public static JSONArray most_used;
}
