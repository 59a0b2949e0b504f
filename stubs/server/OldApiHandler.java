package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The app's older JSON API (com.melnerio.app.http.API) on the server's store; the paths and form
 * fields are the table at the top of API.java. Also serves the store's files under /media/.
 * <p>
 * Routes answering a list (or read as one) refuse with a 4xx status, so a refusal never reaches
 * the app's list parsers; the others answer 200 {"success":false,"error":"..."}.
 */
public class OldApiHandler {
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final int LIST_SIZE = 30;

    private final StubServer server;
    private final Store store;

    public OldApiHandler(StubServer server, HttpServer http) {
        this.server = server;
        this.store = server.store();
        addRoutes();
        http.createContext("/media/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveMedia(exchange);
            }
        });
    }

    private void addRoutes() {
        // account / sign-up (resetPassword is MelnerioApi's POST /password/reset/)
        server.on("POST", "/api/signup/", false, false, c -> {
            if (!required(c, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Store.Failure(400, "Please enter a valid email address");
            }
            Store.User u = store.register(null, c.param("email"), c.param("password"));
            u.newsletter = "1".equals(c.param("news"));
            return signedUp(u);
        });
        server.on("POST", "/api/signup/facebook/", false, false, c -> {
            String uid = c.param("uid");
            // The access token is only checked for being present and is never checked with
            // Facebook, which a real server can do through the Graph API.
            if (Store.isBlank(uid) || Store.isBlank(c.param("access_token"))) {
                throw new Store.Failure(400, "Facebook id and access token required");
            }
            if (store.loginFacebook(uid, c.param("access_token")) != null) {
                throw new Store.Failure(400, "This Facebook account is already registered");
            }
            Store.User u = store.register("fb" + uid, null, Long.toHexString(Double.doubleToLongBits(Math.random())));
            u.facebookUid = uid;
            u.newsletter = "1".equals(c.param("news"));
            // Facebook can't be asked for the picture: the account starts with a plain one.
            u.pic = "profile/" + u.id + "-fb.png";
            store.media.put(u.pic, placeholderPicture());
            ObjectNode o = signedUp(u);
            o.put("pic_url", c.baseUrl + "/media/" + u.pic);
            o.put("gender", u.gender);
            o.put("birthdate", u.birthdate == null ? "" : u.birthdate);
            return o;
        });
        server.on("POST", "/api/installation/", true, false, c -> {
            store.installationIds.put(c.user.id, required(c, "installation_id"));
            return Views.ok();
        });

        // profiles and follows
        server.on("GET", "/api/profile/", true, true, c -> {
            Store.User u = store.userByUsername(required(c, "username"));
            if (u == null) {
                throw new Store.Failure(404, "user not found");
            }
            return NODES.arrayNode().add(Views.userInfo(store, u, c.user));
        });
        server.on("POST", "/api/profile/picture/", true, false, c -> {
            byte[] png;
            try {
                png = Base64.getMimeDecoder().decode(required(c, "base64"));
            } catch (IllegalArgumentException e) {
                throw new Store.Failure(400, "picture is not base64");
            }
            c.user.pic = "profile/" + c.user.id + "-" + System.currentTimeMillis() + ".png";
            store.media.put(c.user.pic, png);
            ObjectNode o = Views.ok();
            o.put("pic", c.user.pic);
            return o;
        });
        server.on("GET", "/api/profile/{uid}/", true, false, c -> {
            Store.User u = user(c);
            ObjectNode o = NODES.objectNode();
            o.set(Long.toString(u.id), Views.userInfo(store, u, c.user));
            return o;
        });
        server.on("POST", "/api/profile/{uid}/follow/", true, false, c -> {
            Store.User u = user(c);
            if (u.id == c.user.id) {
                throw new Store.Failure(400, "you can't follow yourself");
            }
            if (!store.isFollowing(c.user.id, u.id)) {
                store.follow(c.user.id, u.id);
                store.notify(u.id, c.user.id, "FOLLOW", 0, 0, null);
            }
            ObjectNode o = Views.ok();
            o.put("follow_user", true);
            return o;
        });
        server.on("POST", "/api/profile/{uid}/unfollow/", true, false, c -> {
            store.unfollow(c.user.id, user(c).id);
            ObjectNode o = Views.ok();
            o.put("unfollow_user", true);
            return o;
        });

        // groups
        server.on("GET", "/api/group/", true, true, c -> {
            String name = required(c, "name").trim();
            for (Store.Group g : store.groups.values()) {
                if (g.name.trim().equalsIgnoreCase(name)) {
                    return NODES.arrayNode().add(group(g, c.user));
                }
            }
            throw new Store.Failure(404, "group not found");
        });
        server.on("GET", "/api/group/{gid}/", true, true, c -> NODES.arrayNode().add(group(group(c), c.user)));
        server.on("POST", "/api/group/{gid}/join/", true, false, c -> {
            store.joinGroup(group(c).id, c.user.id);
            ObjectNode o = Views.ok();
            o.put("join_group", true);
            return o;
        });
        server.on("POST", "/api/group/{gid}/leave/", true, false, c -> {
            store.leaveGroup(group(c).id, c.user.id);
            ObjectNode o = Views.ok();
            o.put("leave_group", true);
            return o;
        });
        server.on("GET", "/api/groups/top/", true, true, c -> {
            List<Store.Group> list = new ArrayList<Store.Group>(store.groups.values());
            Collections.sort(list, new Comparator<Store.Group>() {
                @Override
                public int compare(Store.Group a, Store.Group b) {
                    int n = b.members.size() - a.members.size();
                    return n != 0 ? n : Long.valueOf(a.id).compareTo(b.id);
                }
            });
            return groups(list.subList(0, Math.min(LIST_SIZE, list.size())), c.user);
        });
        server.on("GET", "/api/groups/", true, true, c -> {
            List<Store.Group> list = new ArrayList<Store.Group>();
            for (Store.Group g : store.groups.values()) {
                if (g.members.contains(c.user.id)) {
                    list.add(g);
                }
            }
            return groups(window(list, c), c.user);
        });
        server.on("GET", "/api/groups/search/", true, true, c -> {
            String q = required(c, "q").trim().toLowerCase();
            List<Store.Group> list = new ArrayList<Store.Group>();
            for (Store.Group g : store.groups.values()) {
                if (list.size() < LIST_SIZE && g.name.toLowerCase().contains(q)) {
                    list.add(g);
                }
            }
            return groups(list, c.user);
        });

        // user lists and search
        server.on("GET", "/api/users/search/", true, true, c -> {
            String q = required(c, "q").trim().toLowerCase();
            List<Store.User> list = new ArrayList<Store.User>();
            for (Store.User u : store.users.values()) {
                if (list.size() < LIST_SIZE && q.length() > 0 && u.username.toLowerCase().contains(q)) {
                    list.add(u);
                }
            }
            return users(list, c.user);
        });
        server.on("GET", "/api/users/top/", true, true, c -> {
            List<Store.User> list = following(c.user);
            return users(list.subList(0, Math.min(LIST_SIZE, list.size())), c.user);
        });
        server.on("GET", "/api/users/followers/", true, true, c -> {
            List<Store.User> list = new ArrayList<Store.User>();
            for (Store.User u : store.users.values()) {
                if (store.isFollowing(u.id, c.user.id)) {
                    list.add(u);
                }
            }
            return users(window(list, c), c.user);
        });
        server.on("GET", "/api/users/following/", true, true, c -> users(window(following(c.user), c), c.user));

        // @mentions
        server.on("GET", "/api/mentions/", true, true, c -> {
            String q = c.param("q") == null ? "" : c.param("q").trim().toLowerCase();
            ArrayNode names = NODES.arrayNode();
            for (Store.User u : store.users.values()) {
                if (names.size() < 10 && q.length() > 0 && u.username.toLowerCase().startsWith(q)) {
                    names.add(u.username);
                }
            }
            return names;
        });

        // props, comments, entries
        server.on("POST", "/api/entry/{id}/prop/", true, false, c -> {
            store.prop(c.user, c.pathLong("id"));
            return Views.ok();
        });
        server.on("POST", "/api/entry/{id}/comment/", true, false, c -> {
            Store.Comment comment = store.comment(c.user, c.pathLong("id"), c.param("comment"));
            ObjectNode o = Views.ok();
            o.put("comment_id", comment.id);
            return o;
        });
        server.on("POST", "/api/comment/{id}/prop/", true, false, c -> {
            store.propComment(c.user, c.pathLong("id"));
            return Views.ok();
        });
        server.on("POST", "/api/entry/{id}/delete/", true, false, c -> {
            store.deleteEntry(c.user, c.pathLong("id"));
            return Views.ok();
        });
        server.on("POST", "/api/entry/{id}/share/", true, false, c -> {
            ObjectNode o = Views.ok();
            o.put("entry_id", store.shareEntry(c.user, c.pathLong("id")).id);
            return o;
        });

        // notifications
        server.on("GET", "/api/notifications/", true, false, c -> {
            List<Store.Notification> list = new ArrayList<Store.Notification>();
            int unread = 0;
            for (int i = store.notifications.size() - 1; i >= 0; i--) {
                Store.Notification n = store.notifications.get(i);
                if (n.userId == c.user.id) {
                    list.add(n);
                    unread += n.read ? 0 : 1;
                }
            }
            ObjectNode o = NODES.objectNode();
            o.put("unread_count", unread);
            ArrayNode stream = o.putArray("stream");
            for (Store.Notification n : window(list, c)) {
                stream.add(notification(n));
            }
            return o;
        });
        server.on("POST", "/api/notifications/read/", true, false, c -> {
            List<String> ids = java.util.Arrays.asList(required(c, "ids").trim().split("[+ ,]+"));
            for (Store.Notification n : store.notifications) {
                if (n.userId == c.user.id && ids.contains(Long.toString(n.id))) {
                    n.read = true;
                }
            }
            return Views.ok();
        });
        server.on("POST", "/api/notifications/read/all/", true, false, c -> {
            for (Store.Notification n : store.notifications) {
                if (n.userId == c.user.id) {
                    n.read = true;
                }
            }
            return Views.ok();
        });

        // private messages
        server.on("GET", "/api/messages/", true, true, c -> {
            Map<Long, Store.Message> latest = new LinkedHashMap<Long, Store.Message>();
            for (int i = store.messages.size() - 1; i >= 0; i--) {
                Store.Message m = store.messages.get(i);
                long partner = m.fromUserId == c.user.id ? m.toUserId : m.toUserId == c.user.id ? m.fromUserId : 0;
                if (partner != 0 && !latest.containsKey(partner)) {
                    latest.put(partner, m);
                }
            }
            ArrayNode inbox = NODES.arrayNode();
            for (Map.Entry<Long, Store.Message> e : latest.entrySet()) {
                Store.Message m = e.getValue();
                ObjectNode item = inbox.addObject();
                item.set("user", shortUser(store.user(e.getKey())));
                item.put("latest_message", m.text);
                item.put("latest_message_unread", m.toUserId == c.user.id && !m.read);
                item.put("latest_message_timestamp", Store.serverTime(m.created));
            }
            return inbox;
        });
        server.on("GET", "/api/messages/unread-count/", true, false, c -> {
            int count = 0;
            for (Store.Message m : store.messages) {
                count += m.toUserId == c.user.id && !m.read ? 1 : 0;
            }
            ObjectNode o = Views.ok();
            o.put("count", count);
            return o;
        });
        server.on("GET", "/api/messages/{uid}/can-send/", true, false, c -> {
            Store.User to = user(c);
            checkCanSend(c.user, to);
            ObjectNode o = Views.ok();
            o.set("user", shortUser(to));
            return o;
        });
        server.on("GET", "/api/messages/{uid}/", true, true, c -> {
            Store.User partner = user(c);
            List<Store.Message> list = new ArrayList<Store.Message>();
            for (int i = store.messages.size() - 1; i >= 0; i--) {
                Store.Message m = store.messages.get(i);
                if ((m.fromUserId == c.user.id && m.toUserId == partner.id) || (m.fromUserId == partner.id && m.toUserId == c.user.id)) {
                    list.add(m);
                }
            }
            // newest first: the window counts from the newest, the page reads oldest to newest
            List<Store.Message> page = new ArrayList<Store.Message>(window(list, c));
            Collections.reverse(page);
            ArrayNode out = NODES.arrayNode();
            for (Store.Message m : page) {
                if (m.toUserId == c.user.id) {
                    m.read = true;
                }
                out.add(message(m));
            }
            return out;
        });
        server.on("POST", "/api/messages/{uid}/", true, false, c -> {
            Store.User to = user(c);
            checkCanSend(c.user, to);
            ObjectNode o = Views.ok();
            o.set("message", message(store.sendMessage(c.user, to, c.param("message"), c.param("media_url"))));
            return o;
        });

        // quests
        server.on("POST", "/api/quest/{id}/activate/", true, false, c -> {
            quest(c).activeSince.put(c.user.id, required(c, "date"));
            return Views.ok();
        });
        server.on("POST", "/api/quest/{id}/deactivate/", true, false, c -> {
            quest(c).activeSince.remove(c.user.id);
            return Views.ok();
        });
        server.on("POST", "/api/quest/{id}/favorite/", true, false, c -> {
            quest(c).favoriteOf.add(c.user.id);
            return Views.ok();
        });
        server.on("POST", "/api/quest/{id}/unfavorite/", true, false, c -> {
            quest(c).favoriteOf.remove(c.user.id);
            return Views.ok();
        });

        // FTUE and congrats
        server.on("POST", "/api/ftue/details/", true, false, c -> {
            JsonNode data;
            try {
                data = new ObjectMapper().readTree(required(c, "data"));
            } catch (IOException e) {
                throw new Store.Failure(400, "data is not JSON");
            }
            Store.User u = c.user;
            if (data.path("gender").isTextual()) {
                u.gender = data.path("gender").asText().startsWith("F") ? "F" : "M";
            }
            if (data.path("birthday").isTextual()) {
                u.birthdate = data.path("birthday").asText();
            }
            JsonNode height = data.path("height");
            if (height.has("inches") || height.has("centimeters")) {
                u.height = height.has("inches") ? height.path("inches").asDouble() : height.path("centimeters").asDouble() / 2.54;
            }
            JsonNode weight = data.path("weight");
            if (weight.has("lbs") || weight.has("kgs")) {
                u.imperial = weight.has("lbs");
                store.logWeight(u, Store.format("yyyy-MM-dd", System.currentTimeMillis()),
                        weight.path(u.imperial ? "lbs" : "kgs").asDouble(), u.imperial);
            }
            ftue(u).set("details", data);
            return Views.ok();
        });
        server.on("POST", "/api/ftue/modal/", true, false, c -> {
            ObjectNode answers = ftue(c.user).putObject("modal");
            for (Map.Entry<String, String> e : c.form.entrySet()) {
                answers.put(e.getKey(), e.getValue());
            }
            return Views.ok();
        });
        server.on("POST", "/api/ftue/congrats/", true, false, c -> {
            Long entryId = store.badgeEntries.get(c.user.id);
            if (entryId == null) {
                entryId = store.badgeEntry(c.user, "received the 'Profile Complete' badge").id;
                store.badgeEntries.put(c.user.id, entryId);
            }
            ObjectNode o = Views.ok();
            ObjectNode badge = o.putObject("badges");
            badge.put("entry_id", entryId);
            badge.put("name", "Profile Complete");
            return o;
        });

        // user settings
        server.on("POST", "/api/settings/", true, false, c -> {
            Store.User u = c.user;
            String username = c.param("username");
            if (username != null && !username.equalsIgnoreCase(u.username)) {
                if (!username.matches("[A-Za-z0-9_.\\-]+")) {
                    throw new Store.Failure(400, "a username has only letters, digits, '_', '.' and '-'");
                }
                if (store.userByUsername(username) != null) {
                    throw new Store.Failure(400, "username already taken");
                }
            }
            if (username != null) {
                u.username = username;
            }
            if (c.param("info") != null) {
                u.info = c.param("info");
            }
            if (c.param("birthdate") != null) {
                u.birthdate = c.param("birthdate");
            }
            if (c.param("height") != null) {
                u.height = number(c, "height");
            }
            if (c.param("imperial") != null) {
                u.imperial = "1".equals(c.param("imperial"));
            }
            return Views.ok();
        });

        // weight log
        server.on("POST", "/api/weight/", true, false, c -> {
            Store.WeightLog log = store.logWeight(c.user, required(c, "date"), number(c, "weight"), "1".equals(c.param("imperial")));
            ObjectNode o = Views.ok();
            o.put("id", log.id);
            return o;
        });
        server.on("GET", "/api/weight/latest/", true, false, c -> {
            Store.WeightLog latest = null;
            for (Store.WeightLog log : store.weightLogs) {
                if (log.userId == c.user.id && (latest == null || log.date.compareTo(latest.date) >= 0)) {
                    latest = log;
                }
            }
            ObjectNode o = NODES.objectNode();
            if (latest != null) {
                // in the user's current units
                double weight = latest.weight;
                if (latest.imperial != c.user.imperial) {
                    weight = latest.imperial ? weight * 0.45359237 : weight / 0.45359237;
                }
                ObjectNode log = o.putObject(Long.toString(latest.id));
                log.put("weight", Math.round(weight * 10) / 10.0);
                log.put("date", latest.date);
                log.put("imperial", c.user.imperial);
            }
            return o;
        });

        // social connect / disconnect
        server.on("POST", "/api/social/facebook/connect/", true, false, c -> {
            String uid = required(c, "uid");
            required(c, "access_token");
            for (Store.User u : store.users.values()) {
                if (uid.equals(u.facebookUid) && u.id != c.user.id) {
                    throw new Store.Failure(400, "this Facebook account belongs to another user");
                }
            }
            c.user.facebookUid = uid;
            ObjectNode o = Views.ok();
            o.put("uid", uid);
            return o;
        });
        server.on("POST", "/api/social/twitter/connect/", true, false, c -> {
            String token = required(c, "token");
            // The secret is required but never stored, though Twitter's OAuth 1.0a needs both
            // token and secret to act for the account.
            required(c, "secret");
            // A Twitter access token starts with the account's id: "<id>-...".
            c.user.twitterId = token.matches("\\d+-.*") ? token.substring(0, token.indexOf('-')) : token;
            ObjectNode o = Views.ok();
            o.put("twitter_id", c.user.twitterId);
            return o;
        });
        server.on("POST", "/api/social/tumblr/connect/", true, false, c -> {
            required(c, "token");
            required(c, "secret");
            // Neither token nor secret is kept, only this flag, though Tumblr's OAuth 1.0a API
            // needs both to post for the account.
            c.user.hasTumblr = true;
            return Views.ok();
        });
        server.on("POST", "/api/social/facebook/disconnect/", true, false, c -> {
            c.user.facebookUid = null;
            return Views.ok();
        });
        server.on("POST", "/api/social/twitter/disconnect/", true, false, c -> {
            c.user.twitterId = null;
            return Views.ok();
        });
        server.on("POST", "/api/social/tumblr/disconnect/", true, false, c -> {
            c.user.hasTumblr = false;
            return Views.ok();
        });

        // share to Facebook / Twitter / Tumblr
        server.on("POST", "/api/share/{network}/", true, false, c -> {
            String network = c.pathParams.get("network");
            boolean connected = "facebook".equals(network) ? c.user.facebookUid != null
                    : "twitter".equals(network) ? c.user.twitterId != null
                    : "tumblr".equals(network) && c.user.hasTumblr;
            if (!connected) {
                throw new Store.Failure(400, "not connected to " + network);
            }
            ObjectNode share = NODES.objectNode();
            share.put("user_id", c.user.id);
            share.put("network", network);
            share.put("ag_ids", required(c, "ag_ids"));
            if (c.param("message") != null) {
                share.put("message", c.param("message"));
            }
            if (c.param("url") != null) {
                share.put("url", c.param("url"));
            }
            share.put("time", Store.serverTime(System.currentTimeMillis()));
            // The share is only recorded in store.shares; no post reaches Facebook, Twitter or
            // Tumblr.
            store.shares.add(share);
            return Views.ok();
        });

        // activity log and PRs: {"yyyy-MM-dd": [set, ...]}, newest day first
        server.on("GET", "/api/activity/{aid}/log/", true, true, c -> history(c, false));
        server.on("GET", "/api/activity/{aid}/prs/", true, true, c -> history(c, true));

        // most used exercises, routines
        server.on("GET", "/api/exercises/most-used/", true, true, c -> {
            final Map<Long, Integer> counts = new LinkedHashMap<Long, Integer>();
            for (Store.Workout w : store.workoutsOf(c.user.id, false)) {
                for (JsonNode n : exerciseNodes(w.rootGroup, new ArrayList<JsonNode>())) {
                    long id = n.path("exercise").path("exercise_id").asLong();
                    counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
                }
            }
            List<Long> ids = new ArrayList<Long>(counts.keySet());
            Collections.sort(ids, new Comparator<Long>() {
                @Override
                public int compare(Long a, Long b) {
                    return counts.get(b) - counts.get(a);
                }
            });
            ArrayNode out = NODES.arrayNode();
            for (Long id : ids.subList(0, Math.min(20, ids.size()))) {
                ObjectNode item = out.addObject();
                item.put("id", id);
                item.put("name", store.exercise(id).path("name").asText());
                item.put("count", counts.get(id));
            }
            return out;
        });
        server.on("GET", "/api/routines/", true, true, c -> {
            ArrayNode out = NODES.arrayNode();
            for (Store.Workout w : store.workoutsOf(c.user.id, true)) {
                ObjectNode routine = out.addObject();
                routine.put("id", w.id);
                routine.put("name", w.name);
                routine.put("type", "WORKOUT");
                routine.set("user", Views.userInfo(store, c.user, c.user));
                routine.put("points", w.points);
                routine.put("time", w.workoutTimestamp);
                routine.put("updated_time", Store.serverTime(w.updated));
                ArrayNode actions = routine.putArray("actions");
                int subgroup = 0;
                for (JsonNode n : exerciseNodes(w.rootGroup, new ArrayList<JsonNode>())) {
                    int order = 0;
                    for (JsonNode set : n.path("exercise").path("sets")) {
                        actions.add(historySet(n, set, subgroup, order++));
                    }
                    subgroup++;
                }
            }
            return out;
        });

        // workout post
        server.on("POST", "/api/workout/", true, false, c -> postWorkout(c));
    }

    // ---------------------------------------------------------------- answers

    private ObjectNode signedUp(Store.User u) {
        ObjectNode o = Views.ok();
        o.put("f_id", u.id);
        o.put("token", u.token);
        o.put("username", u.username);
        return o;
    }

    private static ObjectNode shortUser(Store.User u) {
        ObjectNode o = NODES.objectNode();
        o.put("id", u.id);
        o.put("username", u.username);
        o.put("pic", u.pic == null ? "" : u.pic);
        return o;
    }

    private ArrayNode users(List<Store.User> list, Store.User viewer) {
        ArrayNode out = NODES.arrayNode();
        for (Store.User u : list) {
            out.add(Views.userInfo(store, u, viewer));
        }
        return out;
    }

    private ObjectNode group(Store.Group g, Store.User viewer) {
        ObjectNode o = NODES.objectNode();
        o.put("id", g.id);
        o.put("name", g.name);
        o.put("pic", g.pic == null ? "" : g.pic);
        Store.User owner = store.user(g.ownerId);
        o.set("creator", owner != null ? Views.userInfo(store, owner, viewer) : NODES.objectNode());
        o.put("user_check", g.members.contains(viewer.id));
        o.put("info", g.info);
        o.put("created_date", Store.format("yyyy-MM-dd", g.created));
        o.put("member_count", g.members.size());
        return o;
    }

    private ArrayNode groups(List<Store.Group> list, Store.User viewer) {
        ArrayNode out = NODES.arrayNode();
        for (Store.Group g : list) {
            out.add(group(g, viewer));
        }
        return out;
    }

    private ObjectNode notification(Store.Notification n) {
        Store.User to = store.user(n.userId);
        ObjectNode o = NODES.objectNode();
        o.put("id", n.id);
        o.put("type", n.type);
        o.put("viewed", n.read);
        o.put("time", Store.serverTime(n.created));
        o.set("user", Views.userInfo(store, to, to));
        if (n.fromUserId != 0) {
            o.set("notified_by", Views.userInfo(store, store.user(n.fromUserId), to));
        }
        if (n.groupId != 0 && store.groups.containsKey(n.groupId)) {
            o.set("group", group(store.groups.get(n.groupId), to));
        }
        if (n.entryId != 0) {
            o.put("entry", n.entryId);
        }
        Store.Entry e = store.entries.get(n.entryId);
        String comment = n.comment != null ? n.comment : e != null ? e.text : null;
        if (comment != null) {
            o.put("comment", comment);
        }
        return o;
    }

    private ObjectNode message(Store.Message m) {
        ObjectNode o = NODES.objectNode();
        o.put("id", m.id);
        o.put("message", m.text == null ? "" : m.text);
        o.set("sender", shortUser(store.user(m.fromUserId)));
        o.set("recipient", shortUser(store.user(m.toUserId)));
        o.put("sent_at", Store.serverTime(m.created));
        if (m.mediaUrl != null) {
            o.put("attachment", m.mediaUrl);
        }
        return o;
    }

    /** Only heroes who follow the sender receive their messages. */
    private void checkCanSend(Store.User from, Store.User to) {
        if (from.id == to.id || !store.isFollowing(to.id, from.id)) {
            throw new Store.Failure(403, "not-following");
        }
        if (!to.hero) {
            throw new Store.Failure(403, "recipient-not-hero");
        }
    }

    // ---------------------------------------------------------------- sets and workouts

    private JsonNode history(StubServer.Call c, boolean records) {
        String after = c.param("after"); // yyyyMMdd
        ObjectNode out = NODES.objectNode();
        for (Store.SetHolder h : store.exerciseSets(c.user.id, c.pathLong("aid"), records)) {
            String day = h.workout.workoutTimestamp.substring(0, 10);
            if (after != null && day.replace("-", "").compareTo(after) < 0) {
                continue;
            }
            ArrayNode sets = out.has(day) ? (ArrayNode) out.get(day) : out.putArray(day);
            for (JsonNode n : exerciseNodes(h.workout.rootGroup, new ArrayList<JsonNode>())) {
                for (JsonNode set : n.path("exercise").path("sets")) {
                    for (ObjectNode wanted : h.sets) {
                        if (wanted == set) {
                            sets.add(historySet(n, set, 0, sets.size()));
                        }
                    }
                }
            }
        }
        return out;
    }

    private static List<JsonNode> exerciseNodes(JsonNode node, List<JsonNode> out) {
        if ("exercise".equals(node.path("type").asText())) {
            out.add(node);
        }
        for (JsonNode child : node.path("children")) {
            exerciseNodes(child, out);
        }
        return out;
    }

    /**
     * The app's effort slots: the input type that fills each. A weightassist input fills two, its
     * choice of weighted or assisted (2, a dropdown whose unit id is 39 + the option's place) and
     * its weight (3).
     */
    private static final String[] EFFORT_TYPES = { "weight", "reps", "weightassist", "weightassist", "distance", "time" };

    /**
     * A stored set as ActionHistoryInfoDict: each input in its effort slot (EFFORT_TYPES), and a
     * unit's id is its place (from 1) in the exercise input's allowed_units.
     */
    private ObjectNode historySet(JsonNode exerciseNode, JsonNode set, int subgroup, int order) {
        long exerciseId = exerciseNode.path("exercise").path("exercise_id").asLong();
        JsonNode known = store.exercise(exerciseId);
        ObjectNode o = NODES.objectNode();
        o.put("id", set.path("id").asLong());
        ObjectNode action = o.putObject("action");
        action.put("id", exerciseId);
        action.put("name", known.path("name").asText());
        for (int k = 0; k < EFFORT_TYPES.length; k++) {
            JsonNode input = knownInput(known, EFFORT_TYPES[k]);
            if (input != null) {
                action.put("effort" + k, true);
                action.put("effort" + k + "_label", k == 2 ? "Type" : input.path("display_name").asText());
            }
        }
        for (JsonNode input : set.path("inputs")) {
            int k = Arrays.asList(EFFORT_TYPES).lastIndexOf(input.path("type").asText());
            JsonNode knownInput = knownInput(known, input.path("type").asText());
            if (k < 0 || knownInput == null) {
                continue;
            }
            String unit = input.path("unit").isTextual() ? input.path("unit").asText() : knownInput.path("imperial_unit").asText();
            int unitId = 0;
            JsonNode allowed = knownInput.path("allowed_units");
            for (int i = 0; i < allowed.size(); i++) {
                if (allowed.get(i).path("name").asText().equals(unit)) {
                    unitId = i + 1;
                }
            }
            o.put("effort" + k, input.path("value").asDouble());
            effortUnit(o, k, unitId, unit);
            JsonNode options = knownInput.path("options");
            for (int i = 0; k == 3 && i < options.size(); i++) {
                String option = options.get(i).path("value").asText();
                if (option.equalsIgnoreCase(input.path("assist_type").asText())) {
                    o.put("effort2", 0);
                    effortUnit(o, 2, 39 + i, option);
                }
            }
        }
        o.put("string", set.path("description_string").asText());
        o.put("is_pr", set.path("is_personal_record").asBoolean());
        o.put("points", set.path("points").asInt());
        o.put("subgroup", subgroup);
        o.put("subgroup_order", order);
        if (exerciseNode.path("exercise").has("notes")) {
            o.put("notes", exerciseNode.path("exercise").path("notes").asText());
        }
        return o;
    }

    private static void effortUnit(ObjectNode o, int k, int unitId, String unit) {
        ObjectNode u = o.putObject("effort" + k + "_unit");
        u.put("id", unitId);
        u.put("name", unit);
        u.put("abbr", unit);
    }

    private static JsonNode knownInput(JsonNode exercise, String type) {
        for (JsonNode input : exercise.path("inputs")) {
            if (input.path("type").asText().equals(type)) {
                return input;
            }
        }
        return null;
    }

    private static final Pattern EFFORT = Pattern.compile("effort(\\d)(_unit)?\\[(\\d+)\\]\\[(\\d+)\\]");

    /**
     * The form of WorkoutDialogActivity: activity_order[i] = exercise id, effort<k>[id][set] =
     * value, effort<k>_unit[id][set] = unit id, notes[id], workout_time_hidden = MM/dd/yyyy.
     */
    private JsonNode postWorkout(StubServer.Call c) {
        // exercise id -> set -> effort -> {value, unit id}
        Map<Long, TreeMap<Integer, TreeMap<Integer, double[]>>> efforts = new LinkedHashMap<Long, TreeMap<Integer, TreeMap<Integer, double[]>>>();
        TreeMap<Integer, Long> order = new TreeMap<Integer, Long>();
        for (Map.Entry<String, String> f : c.form.entrySet()) {
            Matcher m = EFFORT.matcher(f.getKey());
            if (f.getKey().matches("activity_order\\[\\d+\\]")) {
                order.put(Integer.parseInt(f.getKey().replaceAll("\\D", "")), Long.parseLong(f.getValue().trim()));
            } else if (m.matches()) {
                long id = Long.parseLong(m.group(3));
                if (!efforts.containsKey(id)) {
                    efforts.put(id, new TreeMap<Integer, TreeMap<Integer, double[]>>());
                }
                int set = Integer.parseInt(m.group(4));
                if (!efforts.get(id).containsKey(set)) {
                    efforts.get(id).put(set, new TreeMap<Integer, double[]>());
                }
                TreeMap<Integer, double[]> slots = efforts.get(id).get(set);
                int k = Integer.parseInt(m.group(1));
                if (!slots.containsKey(k)) {
                    slots.put(k, new double[] { 0, 0 });
                }
                slots.get(k)[m.group(2) == null ? 0 : 1] = Double.parseDouble(f.getValue().trim());
            }
        }
        ObjectNode root = NODES.objectNode();
        root.put("type", "group");
        ArrayNode children = root.putArray("children");
        for (Long id : order.values()) {
            JsonNode known = store.exercise(id);
            if (known == null) {
                return workoutError("Unknown exercise " + id, id);
            }
            if (!efforts.containsKey(id)) {
                continue;
            }
            ObjectNode node = children.addObject();
            node.put("type", "exercise");
            ObjectNode exercise = node.putObject("exercise");
            exercise.put("exercise_id", id);
            if (c.param("notes[" + id + "]") != null) {
                exercise.put("notes", c.param("notes[" + id + "]"));
            }
            ArrayNode sets = exercise.putArray("sets");
            for (TreeMap<Integer, double[]> slots : efforts.get(id).values()) {
                ArrayNode inputs = sets.addObject().putArray("inputs");
                for (Map.Entry<Integer, double[]> slot : slots.entrySet()) {
                    if (slot.getKey() == 2) {
                        continue; // weighted or assisted: it goes with slot 3's input
                    }
                    JsonNode knownInput = slot.getKey() < EFFORT_TYPES.length ? knownInput(known, EFFORT_TYPES[slot.getKey()]) : null;
                    if (knownInput == null) {
                        return workoutError("Unknown input " + slot.getKey() + " for " + known.path("name").asText(), id);
                    }
                    int unitId = (int) slot.getValue()[1];
                    JsonNode allowed = knownInput.path("allowed_units");
                    ObjectNode input = inputs.addObject();
                    input.put("id", knownInput.path("id").asLong());
                    input.put("type", knownInput.path("type").asText());
                    input.put("unit", unitId >= 1 && unitId <= allowed.size() ? allowed.get(unitId - 1).path("name").asText()
                            : knownInput.path(c.user.imperial ? "imperial_unit" : "metric_unit").asText());
                    input.put("value", slot.getValue()[0]);
                    input.put("input_ordinal", knownInput.path("input_ordinal").asInt());
                    if (slot.getKey() == 3 && slots.containsKey(2)) {
                        int option = (int) slots.get(2)[1] - 39;
                        input.put("assist_type", knownInput.path("options").path(option).path("value").asText().toLowerCase());
                    }
                }
            }
        }
        if (children.size() == 0) {
            return workoutError("The workout has no sets", order.isEmpty() ? 0 : order.firstEntry().getValue());
        }
        long now = System.currentTimeMillis();
        String timestamp = Store.serverTime(now);
        String date = c.param("workout_time_hidden");
        if (date != null) {
            SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                timestamp = Store.format("yyyy-MM-dd", f.parse(date).getTime()) + timestamp.substring(10);
            } catch (ParseException e) {
                return workoutError("Bad workout date " + date, 0);
            }
        }
        ObjectNode data = NODES.objectNode();
        data.put("workout_timestamp", timestamp);
        data.set("root_group", root);
        int levelBefore = Views.userInfo(store, c.user, c.user).path("level").asInt();
        Store.Workout w = store.submitWorkout(c.user, data);
        int level = Views.userInfo(store, c.user, c.user).path("level").asInt();
        ObjectNode o = Views.ok();
        o.put("ag_id", w.id);
        o.putObject("ag_info").put("points", w.points);
        // An active quest is complete once a workout has done all of its exercises.
        ObjectNode quests = o.putObject("quests");
        List<Long> done = new ArrayList<Long>();
        for (JsonNode n : exerciseNodes(w.rootGroup, new ArrayList<JsonNode>())) {
            done.add(n.path("exercise").path("exercise_id").asLong());
        }
        for (Store.Quest q : store.quests.values()) {
            if (q.activeSince.containsKey(c.user.id) && !q.exerciseIds.isEmpty() && done.containsAll(q.exerciseIds)) {
                q.activeSince.remove(c.user.id);
                ObjectNode quest = quests.putObject(String.valueOf(quests.size()));
                quest.put("id", q.id);
                quest.put("name", q.name);
                quest.put("points", q.points);
                ArrayNode milestones = quest.putArray("milestones");
                for (Long id : q.exerciseIds) {
                    milestones.addObject().put("description", store.exercise(id).path("name").asText());
                }
            }
        }
        o.putObject("quest_entries");
        ObjectNode levels = o.putObject("levels");
        if (level > levelBefore) {
            levels.put("0", level);
        }
        o.putObject("level_entries");
        o.putObject("badges");
        o.putObject("badge_entries");
        return o;
    }

    private static ObjectNode workoutError(String message, long exerciseId) {
        ObjectNode o = NODES.objectNode();
        o.put("success", false);
        ObjectNode errors = o.putObject("errors");
        errors.put("error_message", message);
        errors.putObject("action_history_errors").putObject("1").put("action_id", exerciseId);
        return o;
    }

    // ---------------------------------------------------------------- lookups

    private Store.User user(StubServer.Call c) {
        Store.User u = store.user(c.pathLong("uid"));
        if (u == null) {
            throw new Store.Failure(404, "user not found");
        }
        return u;
    }

    private Store.Group group(StubServer.Call c) {
        Store.Group g = store.groups.get(c.pathLong("gid"));
        if (g == null) {
            throw new Store.Failure(404, "group not found");
        }
        return g;
    }

    private Store.Quest quest(StubServer.Call c) {
        Store.Quest q = store.quests.get(c.pathLong("id"));
        if (q == null) {
            throw new Store.Failure(404, "quest not found");
        }
        return q;
    }

    private ObjectNode ftue(Store.User u) {
        if (!store.ftue.containsKey(u.id)) {
            store.ftue.put(u.id, NODES.objectNode());
        }
        return store.ftue.get(u.id);
    }

    private List<Store.User> following(Store.User u) {
        List<Store.User> list = new ArrayList<Store.User>();
        if (store.following.containsKey(u.id)) {
            for (Long id : store.following.get(u.id)) {
                list.add(store.user(id));
            }
        }
        return list;
    }

    /** Items start (from 0) to end (excluded) of the query's window. */
    private static <T> List<T> window(List<T> list, StubServer.Call c) {
        int start = Math.max(0, integer(c, "start", 0));
        int end = Math.min(list.size(), integer(c, "end", start + LIST_SIZE));
        return start >= end ? new ArrayList<T>() : list.subList(start, end);
    }

    private static String required(StubServer.Call c, String name) {
        String value = c.param(name);
        if (Store.isBlank(value)) {
            throw new Store.Failure(400, name + " required");
        }
        return value;
    }

    private static int integer(StubServer.Call c, String name, int otherwise) {
        try {
            return c.param(name) == null ? otherwise : Integer.parseInt(c.param(name).trim());
        } catch (NumberFormatException e) {
            throw new Store.Failure(400, "bad " + name);
        }
    }

    private static double number(StubServer.Call c, String name) {
        try {
            return Double.parseDouble(required(c, name).trim());
        } catch (NumberFormatException e) {
            throw new Store.Failure(400, "bad " + name);
        }
    }

    // ---------------------------------------------------------------- media

    private void serveMedia(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/media/".length());
        byte[] bytes;
        synchronized (store) {
            bytes = store.media.get(path);
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A plain grey 200x200 PNG. */
    private static byte[] placeholderPicture() throws IOException {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, 0x9e9e9e);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
