// Stand-in for the Lanravo game server behind LanravoApi and UserApi, and for its OTA file host.
// Written from the SDK's calls: it keeps users, tokens and match scores in memory and serves the
// JSON files of data/ beside this file ("{base}" becomes the address the request was sent to).
// Tests and the example steer it through the public levers below.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GameServer {
    /** Players in every match; a bot's score counts as one. */
    public static final int PLAYERS = 2;
    private static final Path DATA = Paths.get("stubs/server/gameserver/data");
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQiDoBAAH4AUspz9deAAAAAElFTkSuQmCC");
    private static final Set<String> OTA_FILES = Set.of("theme.json", "prefetch.json", "index.android.bundle");
    private static final Gson GSON = new Gson();

    private HttpServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<Object[]> mRules = new ArrayList<>(); // {pathPart, status (0 = drop), body, times left (-1 = always)}
    private final Map<String, Map<String, String>> mHeaders = new LinkedHashMap<>(); // path -> last headers
    private final Map<String, String> mUsers = new HashMap<>(); // user id -> device id
    private final Map<String, String> mTokens = new HashMap<>(); // access token -> user id
    private final Map<String, String> mRefreshTokens = new HashMap<>(); // refresh token -> user id
    private final Map<String, Integer> mCheckins = new HashMap<>();
    private final Map<String, Map<String, Double>> mMatches = new HashMap<>(); // match id -> player id -> score
    private Integer mRetryAfter;

    public GameServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** e.g. url("api.lanravo.com") = "http://api.lanravo.com:PORT/" */
    public String url(String host) {
        return "http://" + host + ":" + port() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Every request so far as "METHOD path status" ("drop" for a dropped one). */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** The next request whose path contains pathPart gets this answer (jsonBody may be null). */
    public synchronized void respondOnce(String pathPart, int status, String jsonBody) {
        mRules.add(new Object[]{pathPart, status, jsonBody, 1});
    }

    public synchronized void respondAlways(String pathPart, int status, String jsonBody) {
        mRules.add(new Object[]{pathPart, status, jsonBody, -1});
    }

    /** The next `times` requests whose path contains pathPart are closed without an answer. */
    public synchronized void dropNext(String pathPart, int times) {
        mRules.add(new Object[]{pathPart, 0, null, times});
    }

    /** From now on every answer carries X-Lanravo-Retry-After: ms (the client's retry delay). */
    public synchronized void retryAfter(int ms) {
        mRetryAfter = ms;
    }

    /** Every access token issued so far stops working (refresh tokens still work). */
    public synchronized void expireTokens() {
        mTokens.clear();
    }

    /** Headers (lower-case names, repeats joined by ", ") of the last request whose path contains pathPart, or null. */
    public synchronized Map<String, String> lastHeaders(String pathPart) {
        Map<String, String> found = null;
        for (Map.Entry<String, Map<String, String>> e : mHeaders.entrySet()) {
            if (e.getKey().contains(pathPart)) {
                found = e.getValue();
            }
        }
        return found;
    }

    /** Another player's (or "bot"'s) score arrives for the match. */
    public synchronized void setPlayerScore(String matchId, String playerId, double score) {
        match(matchId).put(playerId, score);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(", ", v)));
        mHeaders.remove(path);
        mHeaders.put(path, headers);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        Object[] rule = takeRule(path);
        if (rule != null && (int) rule[1] == 0) {
            mRequests.add(method + " " + path + " drop");
            ex.close();
            return;
        }
        Object[] answer;
        try {
            answer = rule != null ? new Object[]{rule[1], rule[2]}
                    : route(method, path, body, headers, "http://" + headers.get("host"));
        } catch (RuntimeException e) { // a body without the fields a call needs
            answer = error(400, "PARAMETER_VALIDATION_ERROR");
        }
        int status = (int) answer[0];
        byte[] out = answer[1] == null ? new byte[0] : answer[1] instanceof byte[] ? (byte[]) answer[1]
                : (answer[1] instanceof String ? (String) answer[1] : GSON.toJson(answer[1])).getBytes(StandardCharsets.UTF_8);

        boolean ota = path.startsWith("/ota/");
        if (status == 200 && (ota || path.endsWith("/settings"))) {
            String eTag = "\"" + Integer.toHexString(Arrays.hashCode(out)) + "\"";
            ex.getResponseHeaders().set("ETag", eTag);
            // Only the file host answers 304; the REST client counts nothing but 2xx as success.
            if (ota && eTag.equals(headers.get("if-none-match"))) {
                status = 304;
                out = new byte[0];
            }
        }
        if (mRetryAfter != null) {
            ex.getResponseHeaders().set("X-Lanravo-Retry-After", String.valueOf(mRetryAfter));
        }
        ex.getResponseHeaders().set("Content-Type", path.startsWith("/ota/images/") ? "image/png" : "application/json");
        mRequests.add(method + " " + path + " " + status);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object[] takeRule(String path) {
        for (Iterator<Object[]> it = mRules.iterator(); it.hasNext(); ) {
            Object[] rule = it.next();
            if (path.contains((String) rule[0])) {
                int left = (int) rule[3];
                if (left == 1) {
                    it.remove();
                } else if (left > 1) {
                    rule[3] = left - 1;
                }
                return rule;
            }
        }
        return null;
    }

    private Object[] route(String method, String path, String body, Map<String, String> headers, String base)
            throws IOException {
        if (path.startsWith("/ota/")) {
            String name = path.substring(5);
            if (name.equals("images/a.png") || name.equals("images/b.png")) {
                return new Object[]{200, PNG};
            }
            return OTA_FILES.contains(name) ? new Object[]{200, file(name, base)} : error(404, "NOT_FOUND");
        }
        JsonObject json = body.isEmpty() ? new JsonObject() : GSON.fromJson(body, JsonObject.class);
        if (method.equals("POST") && path.equals("/v1/users")) {
            String id = "u" + (mUsers.size() + 1);
            mUsers.put(id, str(json, "deviceId"));
            return new Object[]{200, user(id)};
        }
        if (method.equals("POST") && path.equals("/v1/oauth/token")) {
            return token(json);
        }
        String auth = headers.getOrDefault("authorization", "");
        String userId = auth.startsWith("Bearer ") ? mTokens.get(auth.substring(7)) : null;
        if (!auth.isEmpty() && userId == null) {
            return error(401, "INVALID_TOKEN");
        }
        if (method.equals("GET") && path.equals("/v1/settings")) {
            return new Object[]{200, file("settings.json", base)};
        }
        if (method.equals("GET") && path.equals("/v1/ota/config")) {
            return new Object[]{200, file("ota.json", base)};
        }
        if (method.equals("GET") && path.equals("/v1/ads/units")) {
            return new Object[]{200, file("ads.json", base)};
        }
        if (userId == null) {
            return error(401, "INVALID_TOKEN");
        }
        String[] seg = path.split("/"); // "", "v1", kind, id, action
        if (seg.length == 5 && seg[2].equals("users") && seg[4].equals("checkin") && method.equals("POST")) {
            if (!seg[3].equals(userId)) {
                return error(403, "INVALID_USER_ID");
            }
            mCheckins.merge(userId, 1, Integer::sum);
            return new Object[]{200, Map.of("userId", userId, "checkins", mCheckins.get(userId))};
        }
        if (seg.length == 5 && seg[2].equals("matches")) {
            String matchId = seg[3];
            if (method.equals("GET") && seg[4].equals("scores")) {
                return new Object[]{200, result(matchId, userId)};
            }
            boolean abort = seg[4].equals("abort");
            if (method.equals("POST") && (abort || seg[4].equals("scores"))) {
                if (!userId.equals(str(json, "userId"))) {
                    return error(403, "INVALID_USER_ID");
                }
                Map<String, Double> scores = match(matchId);
                scores.put(userId, abort ? 0 : json.get("score").getAsDouble());
                if (json.has("botScore")) {
                    scores.put("bot", json.get("botScore").getAsDouble());
                }
                Map<String, Object> result = result(matchId, userId);
                result.put("aborted", abort);
                if (abort) {
                    result.put("abnormalAbortType", json.get("abnormalAbortType").getAsInt());
                }
                return new Object[]{200, result};
            }
        }
        return error(404, "NOT_FOUND");
    }

    private Object[] token(JsonObject json) {
        String userId = null;
        if ("device".equals(str(json, "grant_type"))) {
            String id = str(json, "user_id");
            userId = mUsers.containsKey(id) && mUsers.get(id).equals(str(json, "device_id")) ? id : null;
        } else if ("refresh_token".equals(str(json, "grant_type"))) {
            userId = mRefreshTokens.remove(String.valueOf(str(json, "refresh_token")));
        }
        if (userId == null) {
            return error(401, "INVALID_GRANT");
        }
        Map<String, Object> user = user(userId);
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        mTokens.put(access, userId);
        mRefreshTokens.put(refresh, userId);
        user.put("accessToken", access);
        user.put("refreshToken", refresh);
        return new Object[]{200, user};
    }

    private Map<String, Double> match(String matchId) {
        return mMatches.computeIfAbsent(matchId, k -> new LinkedHashMap<>());
    }

    /** The match as the given player sees it; complete once PLAYERS scores are in. */
    private Map<String, Object> result(String matchId, String userId) {
        Map<String, Double> scores = match(matchId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("matchId", matchId);
        result.put("userId", userId);
        result.put("players", PLAYERS);
        result.put("scores", new LinkedHashMap<>(scores));
        boolean complete = scores.size() >= PLAYERS;
        result.put("complete", complete);
        Double mine = scores.get(userId);
        if (mine != null) {
            result.put("score", mine);
            result.put("rank", 1 + scores.values().stream().filter(s -> s > mine).count());
        }
        if (complete) {
            result.put("winner", Collections.max(scores.entrySet(), Map.Entry.comparingByValue()).getKey());
        }
        return result;
    }

    private static Map<String, Object> user(String id) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("username", "player_" + id);
        return user;
    }

    private static Object[] error(int status, String name) {
        return new Object[]{status, Map.of("name", name, "message", name.toLowerCase(Locale.ROOT).replace('_', ' '))};
    }

    private static String str(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] file(String name, String base) throws IOException {
        byte[] bytes = Files.readAllBytes(DATA.resolve(name));
        return name.endsWith(".json") ? new String(bytes, StandardCharsets.UTF_8).replace("{base}", base)
                .getBytes(StandardCharsets.UTF_8) : bytes;
    }
}
