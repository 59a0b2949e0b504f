package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend's data, kept in memory. Every public method locks the store; the server also holds
 * the lock while it answers a call, so handlers may read the collections directly.
 */
public class Store {
    public static final int PAGE_SIZE = 20;

    /** A refused call: the message becomes the "error" of the answer. */
    public static class Failure extends RuntimeException {
        public final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static class User {
        public long id;
        public String username;
        public String email;
        public String password;
        public String token;
        public String facebookUid;
        public String twitterId;
        public String passwordResetToken;
        public long dateJoined;
        // profile and settings
        public String gender = "";
        public String birthdate; // yyyy-MM-dd or null
        public double height; // inches
        public String info = "";
        public String pic; // path under the media folder, or null
        public boolean imperial = true;
        public boolean hero;
        public boolean vip;
        public boolean employee;
        public boolean hideGender;
        public boolean hideHeight;
        public boolean hasRunkeeper;
        public boolean hasTumblr;
        public boolean newsletter;
    }

    /** A workout or a routine; the tree is the FullWorkout "root_group" as the server sends it. */
    public static class Workout {
        public long id;
        public long userId;
        public boolean routine;
        public String name;
        public String workoutTimestamp; // yyyy-MM-ddTHH:mm:ss, UTC
        public long updated; // epoch ms
        public int points;
        public ObjectNode rootGroup;
        public ArrayNode achievements;
    }

    public static class Prop {
        public long id;
        public long userId;
        public long created;
    }

    public static class Comment {
        public long id;
        public long userId;
        public String text;
        public long created;
        public List<Prop> props = new ArrayList<Prop>();
    }

    /** A stream entry. A workout's entry has the workout's id; feeds run by sortKey (creation order). */
    public static class Entry {
        public long id;
        public long sortKey;
        public String type; // status, wall_post, group_post, shared_post, workout, bonus
        public long sourceUserId;
        public long destUserId;
        public long groupId;
        public long workoutId;
        public long sharedByUserId;
        public String text;
        public String mediaUrl;
        public String mediaType;
        public long created;
        public List<Comment> comments = new ArrayList<Comment>();
        public List<Prop> props = new ArrayList<Prop>();
    }

    public static class Group {
        public long id;
        public long ownerId;
        public String name;
        public String info = "";
        public String pic;
        public long created;
        public Set<Long> members = new LinkedHashSet<Long>();
    }

    public static class Notification {
        public long id;
        public long userId;
        public long fromUserId;
        public long entryId;
        public long groupId;
        public String type; // a Constants.NotificationType name, e.g. STATUS
        public long created;
        public boolean read;
        public String comment; // the comment of a COMMENT_* or COMPROPS notification, else null
    }

    public static class Message {
        public long id;
        public long fromUserId;
        public long toUserId;
        public String text;
        public long created;
        public boolean read;
        public String mediaUrl; // an attached image's URL, or null
    }

    public static class Page {
        public List<Entry> items = new ArrayList<Entry>();
        public boolean endOfFeed;
    }

    public final Map<Long, User> users = new LinkedHashMap<Long, User>();
    public final Map<Long, Workout> workouts = new LinkedHashMap<Long, Workout>();
    public final Map<Long, Entry> entries = new HashMap<Long, Entry>();
    public final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    /** user id -> ids of the users they follow */
    public final Map<Long, Set<Long>> following = new HashMap<Long, Set<Long>>();
    public final List<Notification> notifications = new ArrayList<Notification>();
    public final List<Message> messages = new ArrayList<Message>();

    public final ArrayNode exercises;
    private final Map<Long, JsonNode> exerciseById = new HashMap<Long, JsonNode>();
    private int exerciseVersion = 1;
    private boolean exerciseVersionForced;

    private long nextUserId = 1;
    private long nextGroupId = 1;
    private long nextOtherId = 1; // comments, props, notifications, messages
    private long nextSortKey = 1;
    /** Workouts, their groups, exercises and sets, and stream entries share one id space. */
    private long nextId = 1000;
    private final Set<Long> usedIds = new HashSet<Long>();
    private final SecureRandom random = new SecureRandom();

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    public Store() {
        exercises = loadExercises();
        for (JsonNode e : exercises) {
            exerciseById.put(e.path("id").asLong(), e);
        }
    }

    // ---------------------------------------------------------------- accounts

    public synchronized User register(String username, String email, String password) {
        if (isBlank(username) && isBlank(email)) {
            throw new Failure(400, "username or email required");
        }
        if (isBlank(password)) {
            throw new Failure(400, "password required");
        }
        if (!isBlank(username) && userByUsername(username) != null) {
            throw new Failure(400, "username already taken");
        }
        if (!isBlank(email) && userByEmail(email) != null) {
            throw new Failure(400, "email already registered");
        }
        User u = new User();
        u.id = nextUserId++;
        u.username = isBlank(username) ? email.substring(0, Math.max(1, email.indexOf('@'))) + u.id : username;
        u.email = email;
        u.password = password;
        u.token = newToken();
        u.dateJoined = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    /** username may also be the email address. */
    public synchronized User login(String username, String password) {
        User u = userByUsername(username);
        if (u == null) {
            u = userByEmail(username);
        }
        return u != null && u.password.equals(password) ? u : null;
    }

    /** Facebook can't be asked here: a known Facebook uid with any access token logs in. */
    public synchronized User loginFacebook(String fbUid, String accessToken) {
        if (isBlank(fbUid) || isBlank(accessToken)) {
            return null;
        }
        for (User u : users.values()) {
            if (fbUid.equals(u.facebookUid)) {
                return u;
            }
        }
        return null;
    }

    public synchronized boolean requestPasswordReset(String email) {
        User u = userByEmail(email);
        if (u == null) {
            return false;
        }
        u.passwordResetToken = newToken();
        return true;
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized User userByToken(String token) {
        if (isBlank(token)) {
            return null;
        }
        for (User u : users.values()) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByUsername(String username) {
        for (User u : users.values()) {
            if (u.username != null && u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- follows and groups

    public synchronized void follow(long userId, long otherId) {
        Set<Long> set = following.get(userId);
        if (set == null) {
            set = new LinkedHashSet<Long>();
            following.put(userId, set);
        }
        set.add(otherId);
    }

    public synchronized boolean isFollowing(long userId, long otherId) {
        Set<Long> set = following.get(userId);
        return set != null && set.contains(otherId);
    }

    public synchronized Group createGroup(long ownerId, String name) {
        Group g = new Group();
        g.id = nextGroupId++;
        g.ownerId = ownerId;
        g.name = name;
        g.created = System.currentTimeMillis();
        g.members.add(ownerId);
        groups.put(g.id, g);
        return g;
    }

    public synchronized void joinGroup(long groupId, long userId) {
        Group g = groups.get(groupId);
        if (g == null) {
            throw new Failure(404, "group not found");
        }
        g.members.add(userId);
    }

    // ---------------------------------------------------------------- exercises

    public synchronized void setExerciseVersion(int version, boolean forced) {
        exerciseVersion = version;
        exerciseVersionForced = forced;
    }

    public synchronized int exerciseVersion() {
        return exerciseVersion;
    }

    public synchronized boolean isExerciseVersionForced() {
        return exerciseVersionForced;
    }

    public JsonNode exercise(long id) {
        return exerciseById.get(id);
    }

    /** exercises.json from the class path (server/), else from stubs/server/ under the working folder. */
    private static ArrayNode loadExercises() {
        try {
            InputStream in = Store.class.getResourceAsStream("exercises.json");
            if (in == null) {
                String path = System.getProperty("stub.exercises", "stubs/server/exercises.json");
                in = new FileInputStream(new File(path));
            }
            try {
                return (ArrayNode) new ObjectMapper().readTree(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("exercises.json not found", e);
        }
    }

    // ---------------------------------------------------------------- workouts and routines

    /**
     * Stores a submitted workout (the "data" of the body) and makes its stream entry. A workout
     * that carries the id and workout_timestamp of one this user already stored replaces it.
     */
    public synchronized Workout submitWorkout(User user, JsonNode data) {
        Workout old = workouts.get(data.path("id").asLong());
        if (old != null && old.userId == user.id && !old.routine
                && old.workoutTimestamp.equals(data.path("workout_timestamp").asText())) {
            return updateWorkout(user, old.id, data);
        }
        Workout w = newWorkout(user, data, false);
        int pointsBefore = userPoints(user.id);
        workouts.put(w.id, w);
        w.achievements = awards(user, w, pointsBefore);

        Entry e = new Entry();
        e.id = w.id;
        e.type = "workout";
        e.sourceUserId = user.id;
        e.workoutId = w.id;
        e.sortKey = nextSortKey++;
        e.created = System.currentTimeMillis();
        entries.put(e.id, e);
        return w;
    }

    /** A routine is a new object beside the workout it was made from, so all its ids are new. */
    public synchronized Workout createRoutine(User user, JsonNode data) {
        ObjectNode copy = ((ObjectNode) data).deepCopy();
        copy.remove("id");
        dropIds(copy.path("root_group"));
        Workout w = newWorkout(user, copy, true);
        w.achievements = NODES.arrayNode();
        workouts.put(w.id, w);
        return w;
    }

    private Workout newWorkout(User user, JsonNode data, boolean routine) {
        Workout w = new Workout();
        w.userId = user.id;
        w.routine = routine;
        w.id = claimId(data.path("id").asLong());
        fill(w, data, null);
        return w;
    }

    /** Rewrites a stored workout of this user from the "data" of the body; awards are kept. */
    public synchronized Workout updateWorkout(User user, long workoutId, JsonNode data) {
        Workout w = workouts.get(workoutId);
        if (w == null || w.userId != user.id || w.routine) {
            throw new Failure(404, "workout not found");
        }
        // The old tree's ids may be taken again by the new tree.
        List<ObjectNode> oldNodes = new ArrayList<ObjectNode>();
        collect(w.rootGroup, oldNodes, true);
        for (ObjectNode n : oldNodes) {
            if (n != w.rootGroup) {
                usedIds.remove(n.path("id").asLong());
            }
            for (JsonNode set : n.path("exercise").path("sets")) {
                usedIds.remove(set.path("id").asLong());
            }
        }
        fill(w, data, w.rootGroup);
        return w;
    }

    public synchronized void deleteWorkout(User user, long workoutId) {
        Workout w = workouts.get(workoutId);
        if (w == null || w.userId != user.id || w.routine) {
            throw new Failure(404, "workout not found");
        }
        workouts.remove(workoutId);
        entries.remove(workoutId);
    }

    /** Workouts (or routines) of a user, newest workout_timestamp first. */
    public synchronized List<Workout> workoutsOf(long userId, boolean routine) {
        List<Workout> list = new ArrayList<Workout>();
        for (Workout w : workouts.values()) {
            if (w.userId == userId && w.routine == routine) {
                list.add(w);
            }
        }
        Collections.sort(list, new Comparator<Workout>() {
            @Override
            public int compare(Workout a, Workout b) {
                int c = b.workoutTimestamp.compareTo(a.workoutTimestamp);
                return c != 0 ? c : Long.valueOf(b.id).compareTo(a.id);
            }
        });
        return list;
    }

    public synchronized int userPoints(long userId) {
        int points = 0;
        for (Workout w : workouts.values()) {
            if (w.userId == userId && !w.routine) {
                points += w.points;
            }
        }
        return points;
    }

    /** One workout's sets of one exercise. */
    public static class SetHolder {
        public Workout workout;
        public List<ObjectNode> sets = new ArrayList<ObjectNode>();
    }

    /**
     * The sets of one exercise in a user's workouts, newest workout first. With recordsOnly, only
     * the sets that beat every earlier set of that exercise, in workout order, are kept.
     */
    public synchronized List<SetHolder> exerciseSets(long userId, long exerciseId, boolean recordsOnly) {
        List<Workout> list = workoutsOf(userId, false);
        List<SetHolder> result = new ArrayList<SetHolder>();
        double best = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            SetHolder holder = new SetHolder();
            holder.workout = list.get(i);
            for (ObjectNode set : setsOf(holder.workout, exerciseId)) {
                double score = Scoring.score(Scoring.effort(set.path("inputs")));
                if (!recordsOnly || score > best) {
                    holder.sets.add(set);
                }
                best = Math.max(best, score);
            }
            if (!holder.sets.isEmpty()) {
                result.add(0, holder);
            }
        }
        return result;
    }

    private List<ObjectNode> setsOf(Workout w, long exerciseId) {
        List<ObjectNode> nodes = new ArrayList<ObjectNode>();
        collect(w.rootGroup, nodes, false);
        List<ObjectNode> sets = new ArrayList<ObjectNode>();
        for (ObjectNode n : nodes) {
            if (n.path("exercise").path("exercise_id").asLong() == exerciseId) {
                for (JsonNode set : n.path("exercise").path("sets")) {
                    sets.add((ObjectNode) set);
                }
            }
        }
        return sets;
    }

    /** Adds the tree's nodes in order: groups (when withGroups) and exercise nodes. */
    private static void collect(JsonNode node, List<ObjectNode> out, boolean withGroups) {
        if ("exercise".equals(node.path("type").asText())) {
            out.add((ObjectNode) node);
            return;
        }
        if (withGroups) {
            out.add((ObjectNode) node);
        }
        for (JsonNode child : node.path("children")) {
            collect(child, out, withGroups);
        }
    }

    /** Sets name, timestamps, tree, points and records of w from the submitted data. */
    private void fill(Workout w, JsonNode data, ObjectNode oldRoot) {
        JsonNode root = data.path("root_group");
        if (!root.isObject()) {
            root = data.path("groupRoot");
        }
        if (!root.isObject()) {
            throw new Failure(400, "workout has no root_group");
        }
        String name = root.path("name").asText();
        if (isBlank(name) || "null".equals(name)) {
            name = data.path("workoutName").asText();
        }
        w.name = isBlank(name) || "null".equals(name) ? (w.routine ? "Routine" : "Workout") : name;
        String timestamp = data.path("workout_timestamp").asText();
        w.workoutTimestamp = parseServerTime(timestamp) != null ? timestamp : serverTime(System.currentTimeMillis());
        w.updated = System.currentTimeMillis();

        Map<Long, List<Long>> oldSetIds = new HashMap<Long, List<Long>>();
        if (oldRoot != null) {
            List<ObjectNode> nodes = new ArrayList<ObjectNode>();
            collect(oldRoot, nodes, false);
            for (ObjectNode n : nodes) {
                List<Long> ids = new ArrayList<Long>();
                for (JsonNode set : n.path("exercise").path("sets")) {
                    ids.add(set.path("id").asLong());
                }
                oldSetIds.put(n.path("id").asLong(), ids);
            }
        }
        ObjectNode tree = NODES.objectNode();
        tree.put("id", w.id);
        tree.put("name", w.name);
        tree.put("type", "group");
        tree.set("children", children(root.path("children"), oldSetIds));
        w.rootGroup = tree;
        rate(w);
    }

    private ArrayNode children(JsonNode in, Map<Long, List<Long>> oldSetIds) {
        ArrayNode out = NODES.arrayNode();
        for (JsonNode child : in) {
            String type = child.path("type").asText();
            ObjectNode node = NODES.objectNode();
            if ("group".equals(type)) {
                node.put("id", claimId(child.path("id").asLong()));
                String name = child.path("name").asText();
                node.put("name", isBlank(name) || "null".equals(name) ? "Group" : name);
                node.put("type", "group");
                node.set("children", children(child.path("children"), oldSetIds));
            } else if ("exercise".equals(type)) {
                JsonNode ex = child.path("exercise");
                long exerciseId = ex.path("exercise_id").asLong();
                JsonNode known = exercise(exerciseId);
                if (known == null) {
                    throw new Failure(400, "unknown exercise " + ex.path("exercise_id").asText());
                }
                long actionId = claimId(child.path("id").asLong());
                List<Long> oldIds = oldSetIds.get(actionId);
                ObjectNode exercise = NODES.objectNode();
                exercise.put("exercise_id", exerciseId);
                exercise.put("name", known.path("name").asText());
                if (ex.path("notes").isTextual()) {
                    exercise.put("notes", ex.path("notes").asText());
                }
                ArrayNode sets = exercise.putArray("sets");
                int index = 0;
                for (JsonNode set : ex.path("sets")) {
                    long wanted = oldIds != null && index < oldIds.size() ? oldIds.get(index) : 0;
                    ObjectNode s = sets.addObject();
                    s.put("id", claimId(wanted));
                    s.put("description_string", "");
                    s.put("points", 0);
                    s.put("is_personal_record", false);
                    s.set("inputs", inputs(set.path("inputs"), known));
                    index++;
                }
                node.put("id", actionId);
                node.put("type", "exercise");
                node.set("exercise", exercise);
            } else {
                throw new Failure(400, "unknown node type " + type);
            }
            out.add(node);
        }
        return out;
    }

    private ArrayNode inputs(JsonNode in, JsonNode exercise) {
        ArrayNode out = NODES.arrayNode();
        for (JsonNode input : in) {
            ObjectNode i = out.addObject();
            JsonNode known = null;
            for (JsonNode k : exercise.path("inputs")) {
                if (k.path("id").asLong() == input.path("id").asLong()
                        || k.path("input_ordinal").asInt() == input.path("input_ordinal").asInt(-1)) {
                    known = k;
                }
            }
            i.put("id", input.path("id").asLong(known != null ? known.path("id").asLong() : 0));
            i.put("type", input.path("type").isTextual() ? input.path("type").asText()
                    : known != null ? known.path("type").asText() : "");
            if (input.path("unit").isTextual()) {
                i.put("unit", input.path("unit").asText());
            }
            i.put("value", input.path("value").asDouble());
            if (input.path("assist_type").isTextual()) {
                i.put("assist_type", input.path("assist_type").asText());
            }
            i.put("input_ordinal", input.path("input_ordinal").asInt(known != null ? known.path("input_ordinal").asInt() : 0));
        }
        return out;
    }

    /** Writes description, points and record flags into every set, and the workout's points. */
    private void rate(Workout w) {
        Map<Long, Double> best = new HashMap<Long, Double>();
        if (!w.routine) {
            for (Workout other : workouts.values()) {
                if (other.userId == w.userId && !other.routine && other.id != w.id) {
                    List<ObjectNode> nodes = new ArrayList<ObjectNode>();
                    collect(other.rootGroup, nodes, false);
                    for (ObjectNode n : nodes) {
                        long exerciseId = n.path("exercise").path("exercise_id").asLong();
                        for (JsonNode set : n.path("exercise").path("sets")) {
                            double score = Scoring.score(Scoring.effort(set.path("inputs")));
                            Double b = best.get(exerciseId);
                            best.put(exerciseId, b == null ? score : Math.max(b, score));
                        }
                    }
                }
            }
        }
        List<ObjectNode> nodes = new ArrayList<ObjectNode>();
        collect(w.rootGroup, nodes, false);
        int total = 0;
        for (ObjectNode n : nodes) {
            long exerciseId = n.path("exercise").path("exercise_id").asLong();
            for (JsonNode s : n.path("exercise").path("sets")) {
                ObjectNode set = (ObjectNode) s;
                double[] effort = Scoring.effort(set.path("inputs"));
                int points = w.routine ? 0 : Scoring.points(effort);
                double score = Scoring.score(effort);
                Double b = best.get(exerciseId);
                boolean record = !w.routine && score > 0 && (b == null || score > b);
                best.put(exerciseId, b == null ? score : Math.max(b, score));
                set.put("description_string", Scoring.describe(set.path("inputs")));
                set.put("points", points);
                set.put("is_personal_record", record);
                total += points;
            }
        }
        w.points = total;
    }

    /** Achievements earned by the workout just stored (it is already counted). */
    private ArrayNode awards(User user, Workout w, int pointsBefore) {
        ArrayNode list = NODES.arrayNode();
        int count = workoutsOf(user.id, false).size();
        if (count == 1) {
            achievement(list, 1, "First Workout", "Tracked your first workout.", "milestone");
        }
        int[] counts = { 10, 50, 100 };
        for (int i = 0; i < counts.length; i++) {
            if (count == counts[i]) {
                achievement(list, 2 + i, counts[i] + " Workouts", "Tracked " + counts[i] + " workouts.", "milestone");
            }
        }
        int[] totals = { 1000, 5000, 10000 };
        int after = pointsBefore + w.points;
        for (int i = 0; i < totals.length; i++) {
            if (pointsBefore < totals[i] && after >= totals[i]) {
                String n = String.format("%,d", totals[i]);
                achievement(list, 6 + i, n + " Points", "Scored " + n + " points in total.", "points");
            }
        }
        List<ObjectNode> nodes = new ArrayList<ObjectNode>();
        collect(w.rootGroup, nodes, false);
        for (ObjectNode n : nodes) {
            for (JsonNode set : n.path("exercise").path("sets")) {
                if (set.path("is_personal_record").asBoolean() && count > 1) {
                    achievement(list, 5, "Personal Record", "Beat one of your personal records.", "record");
                    return list;
                }
            }
        }
        return list;
    }

    private static void achievement(ArrayNode list, int id, String title, String description, String type) {
        ObjectNode a = list.addObject();
        a.put("id", id);
        a.put("title", title);
        a.put("description", description);
        a.putNull("image_url");
        a.put("type", type);
    }

    /** The wanted id when no stored object uses it, else the next free id. */
    private static void dropIds(JsonNode node) {
        if (node.isObject()) {
            ((ObjectNode) node).remove("id");
            for (JsonNode set : node.path("exercise").path("sets")) {
                ((ObjectNode) set).remove("id");
            }
            for (JsonNode child : node.path("children")) {
                dropIds(child);
            }
        }
    }

    private long claimId(long wanted) {
        long id = wanted;
        if (id <= 0 || usedIds.contains(id)) {
            while (usedIds.contains(nextId)) {
                nextId++;
            }
            id = nextId;
        }
        usedIds.add(id);
        if (id >= nextId) {
            nextId = id + 1;
        }
        return id;
    }

    // ---------------------------------------------------------------- stream

    /**
     * A status from source: on its own wall (dest == source), on another user's wall, or in a
     * group (group != null).
     */
    public synchronized Entry postStatus(User source, User dest, Group group, String text, String mediaUrl, String mediaType) {
        if (isBlank(text) && isBlank(mediaUrl)) {
            throw new Failure(400, "empty status");
        }
        if (group != null && !group.members.contains(source.id)) {
            throw new Failure(403, "not a member of this group");
        }
        Entry e = new Entry();
        e.id = claimId(0);
        e.sourceUserId = source.id;
        if (group != null) {
            e.type = "group_post";
            e.groupId = group.id;
        } else if (dest != null && dest.id != source.id) {
            e.type = "wall_post";
            e.destUserId = dest.id;
        } else {
            e.type = "status";
        }
        e.text = text == null ? "" : text;
        e.mediaUrl = isBlank(mediaUrl) ? null : mediaUrl;
        e.mediaType = isBlank(mediaUrl) ? null : isBlank(mediaType) ? "image" : mediaType;
        e.sortKey = nextSortKey++;
        e.created = System.currentTimeMillis();
        entries.put(e.id, e);

        Set<Long> told = new HashSet<Long>();
        told.add(source.id);
        if (e.destUserId != 0) {
            notify(e.destUserId, source.id, "STATUS", e);
            told.add(e.destUserId);
        }
        for (User mentioned : mentions(e.text).values()) {
            if (told.add(mentioned.id)) {
                notify(mentioned.id, source.id, "STATUS", e);
            }
        }
        return e;
    }

    private void notify(long userId, long fromUserId, String type, Entry e) {
        Notification n = new Notification();
        n.id = nextOtherId++;
        n.userId = userId;
        n.fromUserId = fromUserId;
        n.entryId = e.id;
        n.groupId = e.groupId;
        n.type = type;
        n.created = System.currentTimeMillis();
        notifications.add(n);
    }

    /** "@name" mentions of known users in text: start index -> user. */
    public synchronized Map<Integer, User> mentions(String text) {
        Map<Integer, User> found = new TreeMap<Integer, User>();
        Matcher m = Pattern.compile("@([A-Za-z0-9_.\\-]+)").matcher(text == null ? "" : text);
        while (m.find()) {
            String name = m.group(1);
            User u = userByUsername(name);
            // a trailing dot or dash is punctuation, not part of the name
            while (u == null && name.length() > 1 && (name.endsWith(".") || name.endsWith("-"))) {
                name = name.substring(0, name.length() - 1);
                u = userByUsername(name);
            }
            if (u != null) {
                found.put(m.start(), u);
            }
        }
        return found;
    }

    /**
     * A page of a feed, newest first, below untilSortKey when given. Kinds: everyone, friends,
     * groups, you, activities, profile (all for user id), chatter (for group id).
     */
    public synchronized Page feed(String kind, long id, String untilSortKey) {
        long until = Long.MAX_VALUE;
        if (!isBlank(untilSortKey)) {
            try {
                until = Long.parseLong(untilSortKey);
            } catch (NumberFormatException e) {
                throw new Failure(400, "bad until_sort_key");
            }
        }
        Set<Long> followed = following.containsKey(id) ? following.get(id) : Collections.<Long>emptySet();
        Page page = new Page();
        page.endOfFeed = true;
        List<Entry> newestFirst = new ArrayList<Entry>(entries.values());
        Collections.sort(newestFirst, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.valueOf(b.sortKey).compareTo(a.sortKey);
            }
        });
        for (Entry e : newestFirst) {
            if (e.sortKey >= until) {
                continue;
            }
            boolean in;
            if ("everyone".equals(kind)) {
                in = true;
            } else if ("friends".equals(kind)) {
                in = followed.contains(e.sourceUserId);
            } else if ("groups".equals(kind)) {
                Group g = groups.get(e.groupId);
                in = g != null && g.members.contains(id);
            } else if ("you".equals(kind) || "profile".equals(kind)) {
                in = e.sourceUserId == id || e.destUserId == id || e.sharedByUserId == id;
            } else if ("activities".equals(kind)) {
                in = "workout".equals(e.type) && (e.sourceUserId == id || followed.contains(e.sourceUserId));
            } else if ("chatter".equals(kind)) {
                in = e.groupId == id;
            } else {
                throw new Failure(404, "unknown stream type " + kind);
            }
            if (in) {
                if (page.items.size() == PAGE_SIZE) {
                    page.endOfFeed = false;
                    break;
                }
                page.items.add(e);
            }
        }
        return page;
    }

    // ---------------------------------------------------------------- the old JSON API (OldApiHandler)

    public static class Quest {
        public long id;
        public String name;
        public int points;
        /** What completes it: a workout that does all of these exercises while it is active. */
        public List<Long> exerciseIds = new ArrayList<Long>();
        /** user id -> activation date, yyyy-MM-dd */
        public Map<Long, String> activeSince = new HashMap<Long, String>();
        public Set<Long> favoriteOf = new HashSet<Long>();
    }

    public static class WeightLog {
        public long id;
        public long userId;
        public String date; // yyyy-MM-dd
        public double weight;
        public boolean imperial; // lbs, else kg
    }

    public final Map<Long, Quest> quests = new LinkedHashMap<Long, Quest>();
    public final List<WeightLog> weightLogs = new ArrayList<WeightLog>();
    /** user id -> the app's installation id */
    public final Map<Long, String> installationIds = new HashMap<Long, String>();
    /** shares to Facebook, Twitter and Tumblr: user_id, network, ag_ids, message, url, time */
    public final List<ObjectNode> shares = new ArrayList<ObjectNode>();
    /** user id -> first-time answers: "details" (the posted JSON), "modal" (the form) */
    public final Map<Long, ObjectNode> ftue = new HashMap<Long, ObjectNode>();
    /** user id -> the entry of their "Profile Complete" badge */
    public final Map<Long, Long> badgeEntries = new HashMap<Long, Long>();
    /** files served under /media/: path -> bytes */
    public final Map<String, byte[]> media = new HashMap<String, byte[]>();

    /** The app never makes quests: tests do, with the id of the quest in the app's database. */
    public synchronized Quest createQuest(long id, String name) {
        Quest q = new Quest();
        q.id = id;
        q.name = name;
        quests.put(q.id, q);
        return q;
    }

    public synchronized void unfollow(long userId, long otherId) {
        Set<Long> set = following.get(userId);
        if (set != null) {
            set.remove(otherId);
        }
    }

    public synchronized void leaveGroup(long groupId, long userId) {
        Group g = groups.get(groupId);
        if (g == null) {
            throw new Failure(404, "group not found");
        }
        g.members.remove(userId);
    }

    public synchronized Notification notify(long userId, long fromUserId, String type, long entryId, long groupId, String comment) {
        Notification n = new Notification();
        n.id = nextOtherId++;
        n.userId = userId;
        n.fromUserId = fromUserId;
        n.entryId = entryId;
        n.groupId = groupId;
        n.type = type;
        n.comment = comment;
        n.created = System.currentTimeMillis();
        notifications.add(n);
        return n;
    }

    private Entry entry(long entryId) {
        Entry e = entries.get(entryId);
        if (e == null) {
            throw new Failure(404, "entry not found");
        }
        return e;
    }

    /** Props an entry once per user; its author is told. */
    public synchronized Prop prop(User user, long entryId) {
        Entry e = entry(entryId);
        for (Prop p : e.props) {
            if (p.userId == user.id) {
                return p;
            }
        }
        Prop p = new Prop();
        p.id = nextOtherId++;
        p.userId = user.id;
        p.created = System.currentTimeMillis();
        e.props.add(p);
        if (e.sourceUserId != user.id) {
            notify(e.sourceUserId, user.id, "PROPS", e.id, e.groupId, null);
        }
        return p;
    }

    /** The entry's author and the thread's other commenters are told. */
    public synchronized Comment comment(User user, long entryId, String text) {
        Entry e = entry(entryId);
        if (isBlank(text)) {
            throw new Failure(400, "empty comment");
        }
        Comment c = new Comment();
        c.id = nextOtherId++;
        c.userId = user.id;
        c.text = text.trim();
        c.created = System.currentTimeMillis();
        Set<Long> told = new HashSet<Long>();
        told.add(user.id);
        if (told.add(e.sourceUserId)) {
            notify(e.sourceUserId, user.id, "COMMENT_ENTRY", e.id, e.groupId, c.text);
        }
        for (Comment other : e.comments) {
            if (told.add(other.userId)) {
                notify(other.userId, user.id, "COMMENT_THREAD", e.id, e.groupId, c.text);
            }
        }
        e.comments.add(c);
        return c;
    }

    /** Props a comment once per user; its author is told. */
    public synchronized Prop propComment(User user, long commentId) {
        for (Entry e : entries.values()) {
            for (Comment c : e.comments) {
                if (c.id == commentId) {
                    for (Prop p : c.props) {
                        if (p.userId == user.id) {
                            return p;
                        }
                    }
                    Prop p = new Prop();
                    p.id = nextOtherId++;
                    p.userId = user.id;
                    p.created = System.currentTimeMillis();
                    c.props.add(p);
                    if (c.userId != user.id) {
                        notify(c.userId, user.id, "COMPROPS", e.id, e.groupId, c.text);
                    }
                    return p;
                }
            }
        }
        throw new Failure(404, "comment not found");
    }

    /** By its author or the owner of the wall it is on; a workout's entry takes the workout along. */
    public synchronized void deleteEntry(User user, long entryId) {
        Entry e = entry(entryId);
        if (e.sourceUserId != user.id && e.destUserId != user.id && e.sharedByUserId != user.id) {
            throw new Failure(403, "not your entry");
        }
        if (workouts.containsKey(e.workoutId) && e.sharedByUserId == 0) {
            deleteWorkout(user, e.workoutId);
        }
        entries.remove(entryId);
    }

    /** A copy of the entry, shared by user; the author is told. */
    public synchronized Entry shareEntry(User user, long entryId) {
        Entry e = entry(entryId);
        Entry s = new Entry();
        s.id = claimId(0);
        s.type = e.type;
        s.sourceUserId = e.sourceUserId;
        s.destUserId = e.destUserId;
        s.groupId = e.groupId;
        s.workoutId = e.workoutId;
        s.sharedByUserId = user.id;
        s.text = e.text;
        s.mediaUrl = e.mediaUrl;
        s.mediaType = e.mediaType;
        s.sortKey = nextSortKey++;
        s.created = System.currentTimeMillis();
        entries.put(s.id, s);
        if (e.sourceUserId != user.id) {
            notify(e.sourceUserId, user.id, "SHARE", e.id, e.groupId, null);
        }
        return s;
    }

    /** A bonus entry (a badge) of user. */
    public synchronized Entry badgeEntry(User user, String text) {
        Entry e = new Entry();
        e.id = claimId(0);
        e.type = "bonus";
        e.sourceUserId = user.id;
        e.text = text;
        e.sortKey = nextSortKey++;
        e.created = System.currentTimeMillis();
        entries.put(e.id, e);
        return e;
    }

    public synchronized Message sendMessage(User from, User to, String text, String mediaUrl) {
        if (isBlank(text) && isBlank(mediaUrl)) {
            throw new Failure(400, "empty message");
        }
        Message m = new Message();
        m.id = nextOtherId++;
        m.fromUserId = from.id;
        m.toUserId = to.id;
        m.text = text == null ? "" : text;
        m.mediaUrl = isBlank(mediaUrl) ? null : mediaUrl;
        m.created = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    public synchronized WeightLog logWeight(User user, String date, double weight, boolean imperial) {
        WeightLog log = new WeightLog();
        log.id = nextOtherId++;
        log.userId = user.id;
        log.date = date;
        log.weight = weight;
        log.imperial = imperial;
        weightLogs.add(log);
        return log;
    }

    // ---------------------------------------------------------------- time

    public static String serverTime(long ms) {
        return format("yyyy-MM-dd'T'HH:mm:ss", ms);
    }

    /** The routine list's "last_updated" format. */
    public static String databaseTime(long ms) {
        return format("yyyy-MM-dd HH:mm:ss", ms);
    }

    public static String format(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ms);
    }

    /** Epoch ms of a "yyyy-MM-ddTHH:mm:ss" UTC time, or null. */
    public static Long parseServerTime(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        try {
            return s == null || s.length() != 19 ? null : f.parse(s).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
