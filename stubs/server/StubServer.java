package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's backend, in memory, on 127.0.0.1. The token travels as the header
 * "Authorization: Token <token>" or as a form or query field "token".
 * <p>
 * Answers are JSON. A refused call answers HTTP 200 {"success":false,"error":"..."}, which is what
 * the app's BaseResponse callbacks read; routes added with httpErrors (the ones answering a bare
 * StreamItem) answer the same body with a 4xx status instead, so that Retrofit calls failure().
 */
public class StubServer {
    public static final String TOKEN_ERROR = "invalid token credentials";

    /** One call: path parameters, query, form fields, JSON body and the caller (null if no valid token). */
    public static class Call {
        public String method;
        public String path;
        public String baseUrl;
        public Map<String, String> pathParams = new HashMap<String, String>();
        public Map<String, String> query = new HashMap<String, String>();
        public Map<String, String> form = new HashMap<String, String>();
        public JsonNode body;
        public Store.User user;

        /** A form field, else a query parameter, else null. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        public long pathLong(String name) {
            try {
                return Long.parseLong(pathParams.get(name));
            } catch (NumberFormatException e) {
                throw new Store.Failure(404, "bad " + name);
            }
        }

        /** The path's user id, which must be the caller's own. */
        public long selfId(String name) {
            long id = pathLong(name);
            if (id != user.id) {
                throw new Store.Failure(403, "not allowed for another user");
            }
            return id;
        }

        /** The body's "data" object. */
        public JsonNode data() {
            JsonNode data = body == null ? null : body.get("data");
            if (data == null || !data.isObject()) {
                throw new Store.Failure(400, "body has no data object");
            }
            return data;
        }
    }

    public interface Handler {
        JsonNode handle(Call call) throws Exception;
    }

    private static class Route {
        String method;
        String[] segments;
        boolean auth;
        boolean httpErrors;
        Handler handler;
    }

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Route> routes = new ArrayList<Route>();
    private final Store store;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(executor);
        addRestRoutes();
        new OldApiHandler(this, http);
    }

    /** Starts a server on port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        return start(port, new Store());
    }

    /** Starts a server on port that serves store, e.g. the data of a server stopped before. */
    public static StubServer start(int port, Store store) throws IOException {
        StubServer server = new StubServer(port, store);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Store store() {
        return store;
    }

    public void setExerciseVersion(int version, boolean forced) {
        store.setExerciseVersion(version, forced);
    }

    /**
     * Adds a route. pattern segments in braces are path parameters; a trailing slash is optional.
     * auth: the caller needs a valid token. httpErrors: refusals carry a 4xx status.
     */
    public void on(String method, String pattern, boolean auth, boolean httpErrors, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.segments = split(pattern);
        r.auth = auth;
        r.httpErrors = httpErrors;
        r.handler = handler;
        routes.add(r);
    }

    // ---------------------------------------------------------------- the calls of MelnerioApi

    private void addRestRoutes() {
        on("POST", "/token/android/new/", false, false, new Handler() {
            public JsonNode handle(Call c) {
                Store.User u;
                if (c.param("uid") != null) {
                    u = store.loginFacebook(c.param("uid"), c.param("access_token"));
                    if (u == null) {
                        throw new Store.Failure(401, "no account for this Facebook user");
                    }
                } else {
                    u = store.login(c.param("username"), c.param("password"));
                    if (u == null) {
                        throw new Store.Failure(401, "invalid username or password");
                    }
                }
                ObjectNode o = Views.ok();
                o.put("user", u.id);
                o.put("token", u.token);
                return o;
            }
        });
        on("POST", "/password/reset/", false, false, new Handler() {
            public JsonNode handle(Call c) {
                if (!store.requestPasswordReset(c.param("email"))) {
                    throw new Store.Failure(404, "no account with this email");
                }
                return Views.ok();
            }
        });
        on("GET", "/v2/exercises/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                ObjectNode o = Views.ok();
                o.set("data", store.exercises);
                return o;
            }
        });
        on("GET", "/v2/exercises/version/info", true, false, new Handler() {
            public JsonNode handle(Call c) {
                ObjectNode o = Views.ok();
                ObjectNode data = o.putObject("data");
                data.put("version_identifier", store.exerciseVersion());
                data.put("forced", store.isExerciseVersionForced());
                return o;
            }
        });
        Handler history = new Handler() {
            public JsonNode handle(Call c) {
                boolean records = c.path.replaceAll("/$", "").endsWith("/prs");
                ObjectNode o = Views.ok();
                ArrayNode data = o.putArray("data");
                for (Store.SetHolder h : store.exerciseSets(c.pathLong("uid"), c.pathLong("eid"), records)) {
                    ObjectNode holder = data.addObject();
                    holder.put("workout_id", h.workout.id);
                    holder.put("workout_date", h.workout.workoutTimestamp);
                    ArrayNode sets = holder.putArray("sets");
                    for (ObjectNode set : h.sets) {
                        sets.add(set.deepCopy());
                    }
                }
                return o;
            }
        };
        on("GET", "/v2/user/{uid}/exercise/{eid}/history/", true, false, history);
        on("GET", "/v2/user/{uid}/exercise/{eid}/prs/", true, false, history);

        on("POST", "/v2/user/{uid}/workout/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                c.selfId("uid");
                return workoutAnswer(store.submitWorkout(c.user, c.data()));
            }
        });
        on("PUT", "/v2/user/{uid}/workout/{wid}", true, false, new Handler() {
            public JsonNode handle(Call c) {
                c.selfId("uid");
                return workoutAnswer(store.updateWorkout(c.user, c.pathLong("wid"), c.data()));
            }
        });
        on("GET", "/v2/user/{uid}/workout/{wid}/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                return workoutAnswer(workout(c, "wid", false));
            }
        });
        on("DELETE", "/v2/user/{uid}/workout/{wid}/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                c.selfId("uid");
                store.deleteWorkout(c.user, c.pathLong("wid"));
                return Views.ok();
            }
        });
        on("GET", "/v2/user/{uid}/workouts", true, false, new Handler() {
            public JsonNode handle(Call c) {
                return workoutsByDate(c);
            }
        });
        on("GET", "/v2/user/{uid}/workouts/recent", true, false, new Handler() {
            public JsonNode handle(Call c) {
                int count = 10;
                try {
                    count = Math.max(0, Integer.parseInt(c.param("count")));
                } catch (NumberFormatException e) {
                    // no count: the default
                }
                ObjectNode o = Views.ok();
                ArrayNode data = o.putArray("data");
                for (Store.Workout w : store.workoutsOf(c.pathLong("uid"), false)) {
                    if (data.size() == count) {
                        break;
                    }
                    ObjectNode item = data.addObject();
                    item.put("id", w.id);
                    item.put("timestamp", w.workoutTimestamp);
                    item.put("workoutName", w.name);
                }
                return o;
            }
        });
        on("POST", "/v2/user/{uid}/routine/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                c.selfId("uid");
                return workoutAnswer(store.createRoutine(c.user, c.data()));
            }
        });
        on("GET", "/v2/user/{uid}/routines/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                ObjectNode o = Views.ok();
                ArrayNode data = o.putArray("data");
                for (Store.Workout w : store.workoutsOf(c.pathLong("uid"), true)) {
                    ObjectNode item = data.addObject();
                    item.put("id", w.id);
                    item.put("is_sponsored", false);
                    item.put("read_only", false);
                    item.put("last_updated", Store.databaseTime(w.updated));
                    item.put("name", w.name);
                }
                return o;
            }
        });
        on("GET", "/v2/user/{uid}/routine/{rid}/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                ObjectNode o = Views.ok();
                o.putArray("data").add(Views.fullWorkout(store, workout(c, "rid", true)));
                return o;
            }
        });
        on("GET", "/user/profile/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                ObjectNode o = NODES.objectNode();
                o.set(Long.toString(c.user.id), Views.userInfo(store, c.user, c.user));
                return o;
            }
        });
        on("GET", "/user/settings/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                return Views.userSettings(store, c.user);
            }
        });
        on("GET", "/v2/user/{uid}/feed/{type}/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                long uid = c.pathLong("uid");
                if (store.user(uid) == null) {
                    throw new Store.Failure(404, "user not found");
                }
                String type = c.pathParams.get("type");
                if ("chatter".equals(type)) {
                    throw new Store.Failure(404, "unknown stream type " + type);
                }
                return Views.streamPage(store, store.feed(type, uid, c.param("until_sort_key")), c.baseUrl);
            }
        });
        on("GET", "/v2/group/{gid}/feed/chatter/", true, false, new Handler() {
            public JsonNode handle(Call c) {
                group(c);
                return Views.streamPage(store, store.feed("chatter", c.pathLong("gid"), c.param("until_sort_key")), c.baseUrl);
            }
        });
        on("GET", "/v2/feeditem/{id}/", true, true, new Handler() {
            public JsonNode handle(Call c) {
                Store.Entry e = store.entries.get(c.pathLong("id"));
                if (e == null) {
                    throw new Store.Failure(404, "entry not found");
                }
                return Views.streamItem(store, e, c.baseUrl);
            }
        });
        on("POST", "/v2/user/{uid}/feed/", true, true, new Handler() {
            public JsonNode handle(Call c) {
                Store.User dest = store.user(c.pathLong("uid"));
                if (dest == null) {
                    throw new Store.Failure(404, "user not found");
                }
                Store.Entry e = store.postStatus(c.user, dest, null, c.param("status"), c.param("media_url"), c.param("media_type"));
                return Views.streamItem(store, e, c.baseUrl);
            }
        });
        on("POST", "/v2/group/{gid}/feed/", true, true, new Handler() {
            public JsonNode handle(Call c) {
                Store.Group g = group(c);
                String userId = c.param("user_id");
                if (userId != null && !userId.equals(Long.toString(c.user.id))) {
                    throw new Store.Failure(403, "user_id is not the caller");
                }
                Store.Entry e = store.postStatus(c.user, null, g, c.param("status"), c.param("media_url"), c.param("media_type"));
                return Views.streamItem(store, e, c.baseUrl);
            }
        });
    }

    private ObjectNode workoutAnswer(Store.Workout w) {
        ObjectNode o = Views.ok();
        o.set("data", Views.fullWorkout(store, w));
        return o;
    }

    /** The workout (or routine) of the path's user with the id in path parameter name. */
    private Store.Workout workout(Call c, String name, boolean routine) {
        Store.Workout w = store.workouts.get(c.pathLong(name));
        if (w == null || w.userId != c.pathLong("uid") || w.routine != routine) {
            throw new Store.Failure(404, (routine ? "routine" : "workout") + " not found");
        }
        return w;
    }

    private Store.Group group(Call c) {
        Store.Group g = store.groups.get(c.pathLong("gid"));
        if (g == null) {
            throw new Store.Failure(404, "group not found");
        }
        return g;
    }

    /**
     * WorkoutDateList: workouts whose local date (UTC time plus timezone_offset hours) lies in
     * start_date..end_date (yyyy-MM-dd, both optional), keyed by that date.
     */
    private JsonNode workoutsByDate(Call c) {
        int offset = 0;
        try {
            offset = Integer.parseInt(c.param("timezone_offset").replace("+", "").trim());
        } catch (RuntimeException e) {
            // no offset: UTC
        }
        String start = c.param("start_date");
        String end = c.param("end_date");
        TreeMap<String, ArrayNode> byDate = new TreeMap<String, ArrayNode>();
        for (Store.Workout w : store.workoutsOf(c.pathLong("uid"), false)) {
            String date = Store.format("yyyy-MM-dd", Store.parseServerTime(w.workoutTimestamp) + offset * 3600000L);
            if ((start == null || date.compareTo(start) >= 0) && (end == null || date.compareTo(end) <= 0)) {
                if (!byDate.containsKey(date)) {
                    byDate.put(date, NODES.arrayNode());
                }
                ObjectNode item = byDate.get(date).addObject();
                item.put("id", w.id);
                item.put("last_updated", Store.serverTime(w.updated));
                item.put("name", w.name);
            }
        }
        ObjectNode o = Views.ok();
        ObjectNode data = o.putObject("data");
        for (Map.Entry<String, ArrayNode> e : byDate.entrySet()) {
            data.set(e.getKey(), e.getValue());
        }
        return o;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getRawPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            call.baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + port());
            parseForm(exchange.getRequestURI().getRawQuery(), call.query);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, "UTF-8"), call.form);
            } else if (body.length > 0) {
                try {
                    call.body = mapper.readTree(body);
                } catch (IOException e) {
                    throw new Store.Failure(400, "body is not JSON");
                }
            }
            Route route = match(call);
            if (route == null) {
                status = 404;
                answer = Views.error("no such call: " + call.method + " " + call.path);
            } else {
                try {
                    synchronized (store) {
                        call.user = store.userByToken(token(exchange, call));
                        if (route.auth && call.user == null) {
                            throw new Store.Failure(401, TOKEN_ERROR);
                        }
                        answer = route.handler.handle(call);
                    }
                } catch (Store.Failure f) {
                    status = route.httpErrors ? f.status : 200;
                    answer = Views.error(f.getMessage());
                }
            }
        } catch (Store.Failure f) {
            status = f.status;
            answer = Views.error(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = Views.error("server error: " + e);
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String token(HttpExchange exchange, Call call) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Token ")) {
            return header.substring("Token ".length()).trim();
        }
        return call.param("token");
    }

    private Route match(Call call) throws UnsupportedEncodingException {
        String[] path = split(call.path);
        for (Route r : routes) {
            if (!r.method.equals(call.method) || r.segments.length != path.length) {
                continue;
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            boolean same = true;
            for (int i = 0; i < path.length && same; i++) {
                String segment = URLDecoder.decode(path[i], "UTF-8");
                if (r.segments[i].startsWith("{")) {
                    params.put(r.segments[i].substring(1, r.segments[i].length() - 1), segment);
                } else {
                    same = r.segments[i].equals(segment);
                }
            }
            if (same) {
                call.pathParams = params;
                return r;
            }
        }
        return null;
    }

    private static String[] split(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.length() == 0 ? new String[0] : p.split("/+");
    }

    private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.length() == 0) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            // a list field ("name[]") keeps all its values, joined with ","
            if (key.endsWith("[]") && into.containsKey(key)) {
                value = into.get(key) + "," + value;
            }
            into.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
