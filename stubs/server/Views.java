package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * The JSON shapes the app reads, built from the store's records. baseUrl ("http://host:port") makes
 * media paths absolute.
 */
public class Views {
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    public static ObjectNode ok() {
        ObjectNode o = NODES.objectNode();
        o.put("success", true);
        return o;
    }

    public static ObjectNode error(String message) {
        ObjectNode o = NODES.objectNode();
        o.put("success", false);
        o.put("error", message);
        return o;
    }

    /** FullWorkout: "root_group" must come before "id", updated_timestamp is epoch ms. */
    public static ObjectNode fullWorkout(Store store, Store.Workout w) {
        Store.Entry entry = store.entries.get(w.id);
        ObjectNode o = NODES.objectNode();
        o.set("root_group", w.rootGroup.deepCopy());
        o.put("id", w.id);
        o.put("workout_timestamp", w.workoutTimestamp);
        o.put("updated_timestamp", w.updated);
        o.put("points", w.points);
        o.put("prop_count", entry != null ? entry.props.size() : 0);
        o.put("comment_count", entry != null ? entry.comments.size() : 0);
        o.put("is_sponsored", false);
        o.putObject("awards").set("achievements", w.achievements.deepCopy());
        return o;
    }

    /** StreamWorkout: the same tree with exercise_name and sets of description, record, points. */
    public static ObjectNode streamWorkout(Store.Workout w) {
        ObjectNode o = NODES.objectNode();
        o.put("id", w.id);
        o.put("points", w.points);
        o.put("updated_timestamp", Store.serverTime(w.updated));
        o.put("workout_timestamp", w.workoutTimestamp);
        o.set("root_group", streamNode(w.rootGroup));
        return o;
    }

    private static ObjectNode streamNode(JsonNode node) {
        ObjectNode o = NODES.objectNode();
        o.put("id", node.path("id").asLong());
        if (node.has("name")) {
            o.put("name", node.path("name").asText());
        }
        o.put("type", node.path("type").asText());
        if (node.has("exercise")) {
            JsonNode ex = node.path("exercise");
            ObjectNode e = o.putObject("exercise");
            e.put("exercise_name", ex.path("name").asText());
            if (ex.has("notes")) {
                e.put("notes", ex.path("notes").asText());
            }
            ArrayNode sets = e.putArray("sets");
            for (JsonNode set : ex.path("sets")) {
                ObjectNode s = sets.addObject();
                s.put("description_string", set.path("description_string").asText());
                s.put("is_personal_record", set.path("is_personal_record").asBoolean());
                s.put("points", set.path("points").asInt());
            }
        }
        if (node.has("children")) {
            ArrayNode children = o.putArray("children");
            for (JsonNode child : node.path("children")) {
                children.add(streamNode(child));
            }
        }
        return o;
    }

    public static ObjectNode streamUser(Store.User u, String baseUrl) {
        ObjectNode o = NODES.objectNode();
        o.put("id", u.id);
        o.put("username", u.username);
        String pic = mediaUrl(baseUrl, u.pic);
        o.put("profile_picture_small", pic);
        o.put("profile_picture_medium", pic);
        o.put("profile_picture_large", pic);
        o.put("profile_picture_original", pic);
        o.put("avatar_style", u.employee ? "staff" : u.vip ? "vip" : u.hero ? "hero" : "plain");
        return o;
    }

    public static ObjectNode streamGroup(Store.Group g, String baseUrl) {
        ObjectNode o = NODES.objectNode();
        o.put("id", g.id);
        o.put("name", g.name);
        String pic = mediaUrl(baseUrl, g.pic);
        o.put("picture_small", pic);
        o.put("picture_medium", pic);
        o.put("picture_large", pic);
        o.put("picture_original", pic);
        return o;
    }

    /** StreamItem. */
    public static ObjectNode streamItem(Store store, Store.Entry e, String baseUrl) {
        ObjectNode o = NODES.objectNode();
        o.put("id", e.id);
        o.put("timestamp", Store.serverTime(e.created));
        o.put("feed_sort_key", Long.toString(e.sortKey));
        o.put("activity_count", e.props.size() + e.comments.size());
        o.put("shared", e.sharedByUserId != 0);
        o.set("source_user", streamUser(store.users.get(e.sourceUserId), baseUrl));
        if (e.destUserId != 0) {
            o.set("destination_user", streamUser(store.users.get(e.destUserId), baseUrl));
        }
        if (e.sharedByUserId != 0) {
            o.set("shared_by_user", streamUser(store.users.get(e.sharedByUserId), baseUrl));
        }
        if (e.groupId != 0) {
            o.set("destination_group", streamGroup(store.groups.get(e.groupId), baseUrl));
        }
        Store.Workout w = store.workouts.get(e.workoutId);
        if (w != null) {
            o.set("workout", streamWorkout(w));
        }
        o.put("type", e.type);
        if ("bonus".equals(e.type)) {
            o.put("bonus_Text", e.text); // the app's key, capital T included
        }
        if (e.text != null) {
            o.put("status_text", e.text);
            ArrayNode entities = o.putArray("status_text_entities");
            for (Map.Entry<Integer, Store.User> m : store.mentions(e.text).entrySet()) {
                ObjectNode entity = entities.addObject();
                entity.put("type", "user");
                entity.putArray("range").add(m.getKey()).add(m.getValue().username.length() + 1);
                entity.set("user", streamUser(m.getValue(), baseUrl));
            }
        }
        if (e.mediaUrl != null) {
            ObjectNode media = o.putObject("embeddedMedia");
            media.put("type", e.mediaType);
            media.put("url", e.mediaUrl);
            media.put("thumbnail_url_large", e.mediaUrl);
            media.put("thumbnail_url_medium", e.mediaUrl);
            media.put("thumbnail_url_small", e.mediaUrl);
            media.put("thumbnail_url_original", e.mediaUrl);
        }
        ArrayNode comments = o.putArray("comments");
        for (Store.Comment c : e.comments) {
            ObjectNode comment = comments.addObject();
            comment.put("id", c.id);
            comment.put("text", c.text);
            comment.put("timestamp", Store.serverTime(c.created));
            comment.set("user", streamUser(store.users.get(c.userId), baseUrl));
            comment.set("props", props(store, c.props, baseUrl));
        }
        o.set("props", props(store, e.props, baseUrl));
        return o;
    }

    private static ArrayNode props(Store store, Iterable<Store.Prop> list, String baseUrl) {
        ArrayNode props = NODES.arrayNode();
        for (Store.Prop p : list) {
            ObjectNode prop = props.addObject();
            prop.put("id", p.id);
            prop.put("timestamp", Store.serverTime(p.created));
            prop.set("user", streamUser(store.users.get(p.userId), baseUrl));
        }
        return props;
    }

    /** StreamItemList. */
    public static ObjectNode streamPage(Store store, Store.Page page, String baseUrl) {
        ObjectNode o = NODES.objectNode();
        ArrayNode items = o.putArray("items");
        for (Store.Entry e : page.items) {
            items.add(streamItem(store, e, baseUrl));
        }
        o.put("end_of_feed", page.endOfFeed);
        if (page.items.isEmpty()) {
            o.putNull("next_until_sort_key");
        } else {
            o.put("next_until_sort_key", Long.toString(page.items.get(page.items.size() - 1).sortKey));
        }
        return o;
    }

    /**
     * UserInfoDict of u as seen by viewer: forward = viewer follows u, reverse = u follows viewer.
     * Hidden gender and height are left out for other viewers.
     */
    public static ObjectNode userInfo(Store store, Store.User u, Store.User viewer) {
        boolean self = viewer != null && viewer.id == u.id;
        long points = store.userPoints(u.id);
        int level = level(points);
        ObjectNode o = NODES.objectNode();
        o.put("id", u.id);
        o.put("title", title(level));
        o.put("username", u.username);
        String gender = self || !u.hideGender ? u.gender : "";
        o.put("has_gender", gender.length() > 0);
        o.put("male", gender.startsWith("M"));
        o.put("gender", gender);
        o.put("level", level);
        o.put("hero", u.hero);
        o.put("vip", u.vip);
        o.put("employee", u.employee);
        o.put("imperial", u.imperial);
        o.put("pic", u.pic == null ? "" : u.pic);
        o.put("points", points);
        o.put("points_level", points - levelStart(level));
        o.put("points_levelup", levelStart(level + 1) - levelStart(level));
        o.put("info", u.info);
        o.put("age", age(u.birthdate));
        if (u.height > 0 && (self || !u.hideHeight)) {
            long inches = Math.round(u.height);
            o.put("height_imperial_string", inches / 12 + "' " + inches % 12 + "\"");
            o.put("height_metric_string", Math.round(u.height * 2.54) + " cm");
        }
        o.put("date_joined", Store.serverTime(u.dateJoined));
        o.put("reverse", viewer != null && !self && store.isFollowing(u.id, viewer.id));
        o.put("forward", viewer != null && !self && store.isFollowing(viewer.id, u.id));
        return o;
    }

    private static int level(long points) {
        int level = 1;
        while (levelStart(level + 1) <= points) {
            level++;
        }
        return level;
    }

    private static String title(int level) {
        return level >= 10 ? "Champion" : level >= 6 ? "Athlete" : level >= 3 ? "Regular" : "Rookie";
    }

    /** Points at which a level starts: 0, 500, 1500, 3000, ... */
    private static long levelStart(int level) {
        return 250L * level * (level - 1);
    }

    private static int age(String birthdate) {
        if (birthdate == null || !birthdate.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return -1;
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int y = Integer.parseInt(birthdate.substring(0, 4));
        int m = Integer.parseInt(birthdate.substring(5, 7));
        int d = Integer.parseInt(birthdate.substring(8, 10));
        int age = now.get(Calendar.YEAR) - y;
        int month = now.get(Calendar.MONTH) + 1;
        if (month < m || (month == m && now.get(Calendar.DAY_OF_MONTH) < d)) {
            age--;
        }
        return age;
    }

    /** UserSettingsDict. */
    public static ObjectNode userSettings(Store store, Store.User u) {
        ObjectNode o = ok();
        o.put("id", u.id);
        o.put("title", title(level(store.userPoints(u.id))));
        o.put("username", u.username);
        o.put("hero", u.hero);
        o.put("imperial", u.imperial);
        o.put("pic", u.pic == null ? "" : u.pic);
        o.put("info", u.info);
        o.put("has_runkeeper", u.hasRunkeeper);
        o.put("has_facebook", u.facebookUid != null);
        o.put("has_twitter", u.twitterId != null);
        o.put("has_tumblr", u.hasTumblr);
        o.put("height", u.height);
        o.put("email", u.email);
        o.put("birthdate", u.birthdate);
        o.put("gender", u.gender);
        o.put("hideGender", u.hideGender);
        o.put("hideHeight", u.hideHeight);
        return o;
    }

    /** A path under the server's /media/ folder made absolute; null stays null. */
    public static String mediaUrl(String baseUrl, String path) {
        return path == null || path.length() == 0 ? null : baseUrl + "/media/" + path;
    }
}
