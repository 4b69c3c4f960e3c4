/*
 * Stand-in for the app's backend at ServiceCalls.URL: an in-memory HTTP server for tests and
 * manual runs. It answers only the calls the app makes (api/login, api/logout, api/profileDetails,
 * api/whoIsWorking, api/syncJobs, api/mobileSyncTimeSheets), computing every answer from the users,
 * companies, jobs and time cards it holds in memory. Users, companies and optional jobs are seeded
 * from a JSON file (see stubs/server/users.json); nothing is written back to disk.
 */
package com.lorlazo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    /** Accepts what TimeCard.toJson writes on a JVM ("+0200") and on Android ("+02:00", "Z"). */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(?::\\d\\d(?:\\.\\d{1,9})?)?)\\s*(Z|[+-]\\d\\d(?::?\\d\\d)?)?");
    /** TimeCard.updateFromJson parses start, startLocal, end and endLocal with this, device-local. */
    private static final DateTimeFormatter SYNC_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** ClockedInUser parses clockedInAt with this. */
    private static final DateTimeFormatter WHO_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.US);

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Company {
        int id;
        boolean requiresJob;
        int geofenceRadius;
        String dateFormat;
    }

    private static final class User {
        int id, roleId;
        String email, password, firstName, lastName, roleName;
        Company company;
    }

    private static final class Job {
        int id, companyId;
        long createdAt, updatedAt;
        JSONObject fields = new JSONObject();
    }

    private static final class Card {
        int id, userId, jobId;
        long createdAt, updatedAt;
        String notes = "";
        Instant start, end;
        ZoneOffset startOffset, endOffset;
        double inLat, inLng, outLat, outLng;
    }

    private final Map<Integer, Company> companies = new HashMap<>();
    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<Integer, Job> jobs = new TreeMap<>();
    private final Map<Integer, Card> cards = new TreeMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private int nextJobId = 1, nextCardId = 1;
    private HttpServer http;

    private StubServer() {
    }

    // region public API

    /** Loads the seed file and starts listening on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(String seedPath, int port) throws IOException {
        StubServer s = new StubServer();
        try {
            s.seed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad seed file " + seedPath, e);
        }
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        }));
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    /** The base URL with a trailing slash, like ServiceCalls.URL. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Usage: StubServer [seedPath [port]]; defaults stubs/server/users.json and 8080. */
    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? args[0] : "stubs/server/users.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("StubServer listening at " + s.url());
        new CountDownLatch(1).await();
    }

    // endregion

    private void seed(JSONObject seed) throws JSONException {
        JSONArray cs = seed.getJSONArray("companies");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject o = cs.getJSONObject(i);
            Company c = new Company();
            c.id = o.getInt("id");
            c.requiresJob = o.optBoolean("requiresJob", true);
            c.geofenceRadius = o.optInt("geofenceRadius", 0);
            c.dateFormat = o.optString("companyDateFormat", "MM/dd/yyyy");
            companies.put(c.id, c);
        }
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("userId");
            u.email = o.getString("email");
            u.password = o.getString("password");
            u.firstName = o.optString("firstName", "");
            u.lastName = o.optString("lastName", "");
            u.roleId = o.getInt("roleId");
            u.roleName = o.optString("roleName", "");
            u.company = companies.get(o.getInt("companyId"));
            if (u.company == null) throw new JSONException("user " + u.id + ": unknown companyId");
            users.put(u.id, u);
        }
        JSONArray js = seed.optJSONArray("jobs");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; js != null && i < js.length(); i++) {
            JSONObject o = js.getJSONObject(i);
            Job j = new Job();
            j.id = nextJobId++;
            j.companyId = o.getInt("companyId");
            j.createdAt = now;
            applyJob(j, o, now);
            jobs.put(j.id, j);
        }
    }

    // region HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String text = read(ex.getRequestBody());
            synchronized (this) {
                reply = route(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("Authorization"), text);
            }
        } catch (HttpError e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error("bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error(String.valueOf(e));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("errMsg", message);
        } catch (JSONException ignored) {
            // cannot happen for a string value
        }
        return o;
    }

    private static JSONObject parse(String text) throws JSONException {
        if (text.trim().isEmpty()) throw new JSONException("empty body");
        return new JSONObject(text);
    }

    /** The array's objects; throws (so 400, with nothing changed) if any element is not an object. */
    private static List<JSONObject> list(JSONObject in, String key) throws JSONException {
        JSONArray a = in.optJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static JSONObject data(Object data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    private JSONObject route(String method, String path, String auth, String text) throws JSONException {
        String want = path.equals("api/whoIsWorking") ? "GET" : path.matches(
                "api/(login|logout|profileDetails|syncJobs|mobileSyncTimeSheets)") ? "POST" : null;
        if (want == null) throw new HttpError(404, "no such path: " + path);
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        Integer userId = path.equals("api/login") ? null : tokens.get(token);
        User user = userId == null ? null : users.get(userId);
        if (user == null && !path.equals("api/login")) throw new HttpError(401, "missing or unknown token");
        if (!method.equals(want)) throw new HttpError(405, path + " takes " + want);
        switch (path) {
            case "api/login":
                return login(parse(text));
            case "api/logout":
                tokens.remove(token);
                return data(new JSONObject());
            case "api/profileDetails":
                return data(profile(user));
            case "api/whoIsWorking":
                return data(whoIsWorking(user));
            case "api/syncJobs":
                return syncJobs(user, parse(text).getJSONObject("data").getJSONObject("jobs"));
            default:
                return syncCards(user, parse(text).getJSONObject("data").getJSONObject("timeSheets"));
        }
    }

    // endregion

    // region auth and profile

    private JSONObject login(JSONObject in) throws JSONException {
        String email = in.optString("email", "").trim(), password = in.optString("password", "");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email) && u.password.equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u.id);
                return data(profile(u).put("apiToken", token));
            }
        }
        throw new HttpError(401, "wrong e-mail or password");
    }

    private JSONObject profile(User u) throws JSONException {
        JSONObject userInfo = new JSONObject().put("userId", u.id).put("email", u.email)
                .put("firstName", u.firstName).put("lastName", u.lastName)
                .put("roleId", u.roleId).put("roleName", u.roleName);
        JSONObject companyInfo = new JSONObject().put("requiresJob", u.company.requiresJob)
                .put("geofenceRadius", u.company.geofenceRadius)
                .put("companyDateFormat", u.company.dateFormat);
        return new JSONObject().put("userInfo", userInfo).put("companyInfo", companyInfo);
    }

    private JSONArray whoIsWorking(User viewer) throws JSONException {
        JSONArray out = new JSONArray();
        for (Card c : cards.values()) {
            User u = users.get(c.userId);
            if (c.end != null || u == null || u.company != viewer.company) continue;
            boolean fix = c.inLat != 0 || c.inLng != 0;
            out.put(new JSONObject().put("userId", u.id)
                    .put("userName", (u.firstName + " " + u.lastName).trim())
                    .put("jobName", jobName(c.jobId, u.company.id))
                    .put("showMap", fix ? 1 : 0)
                    .put("clockInLatitude", c.inLat).put("clockInLongitude", c.inLng)
                    .put("clockedInAt", c.start.atOffset(c.startOffset).format(WHO_FMT)));
        }
        return out;
    }

    // endregion

    // region jobs

    private static String str(JSONObject o, String key) {
        return o == null || o.isNull(key) ? "" : o.optString(key, "");
    }

    private static double num(JSONObject o, String key) {
        double d = o.optDouble(key, 0);
        return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
    }

    /** Copies the fields Job.toJson sends and Job.updateFromJson reads. */
    private static void applyJob(Job j, JSONObject in, long now) throws JSONException {
        JSONObject a = in.optJSONObject("address");
        JSONObject address = new JSONObject().put("street", str(a, "street")).put("city", str(a, "city"))
                .put("state", str(a, "state")).put("zipCode", str(a, "zipCode")).put("country", str(a, "country"));
        j.fields = new JSONObject().put("name", str(in, "name")).put("jobCode", str(in, "jobCode"))
                .put("requireGeofence", in.optBoolean("requireGeofence", false))
                .put("radius", in.optLong("radius", 0))
                .put("latitude", num(in, "latitude")).put("longitude", num(in, "longitude"))
                .put("address", address);
        j.updatedAt = in.optLong("updatedAt", now);
    }

    private String jobName(int jobId, int companyId) {
        Job j = jobs.get(jobId);
        return j == null || j.companyId != companyId ? null : j.fields.optString("name", null);
    }

    /** Updates and deletions first, then "existing" (the company's jobs), then creations. */
    private JSONObject syncJobs(User u, JSONObject in) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        int company = u.company.id;
        List<JSONObject> updated = list(in, "updated"), created = list(in, "created");
        JSONArray deleted = in.optJSONArray("deleted");
        for (JSONObject o : updated) {
            Job j = jobs.get(o.optInt("id"));
            if (j != null && j.companyId == company && o.optLong("updatedAt", now) >= j.updatedAt) applyJob(j, o, now);
        }
        for (int i = 0; deleted != null && i < deleted.length(); i++) {
            Job j = jobs.get(deleted.optInt(i));
            if (j != null && j.companyId == company) jobs.remove(j.id);
        }
        JSONObject existing = new JSONObject();
        for (Job j : jobs.values()) {
            if (j.companyId != company) continue;
            JSONObject o = new JSONObject(j.fields.toString())
                    .put("id", j.id).put("createdAt", j.createdAt).put("updatedAt", j.updatedAt);
            existing.put(String.valueOf(j.id), o);
        }
        JSONObject ids = new JSONObject();
        for (JSONObject o : created) {
            Job j = new Job();
            j.id = nextJobId++;
            j.companyId = company;
            j.createdAt = o.optLong("createdAt", now);
            applyJob(j, o, now);
            jobs.put(j.id, j);
            if (o.has("temporaryId")) ids.put(o.getString("temporaryId"), new JSONObject().put("id", j.id));
        }
        return data(new JSONObject().put("existing", existing).put("created", ids));
    }

    // endregion

    // region time cards

    /** Reads "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ" into the card's instant and the sender's offset. */
    private static Object[] time(String s) throws JSONException {
        Matcher m = ISO.matcher(s.trim());
        if (!m.matches()) throw new JSONException("bad time: " + s);
        ZoneOffset off = m.group(2) == null ? ZoneOffset.UTC : ZoneOffset.of(m.group(2));
        return new Object[]{LocalDateTime.parse(m.group(1)).toInstant(off), off};
    }

    private static void applyCard(Card c, JSONObject in, long now) throws JSONException {
        c.jobId = in.optInt("jobId", 0);
        c.notes = str(in, "notes");
        c.updatedAt = in.optLong("updatedAt", now);
        Object[] start = time(in.getString("start"));
        c.start = (Instant) start[0];
        c.startOffset = (ZoneOffset) start[1];
        if (!in.isNull("end")) {
            // TimeCard.toJson drops "end" for an open card, so an absent end leaves a known one.
            Object[] end = time(in.getString("end"));
            c.end = (Instant) end[0];
            c.endOffset = (ZoneOffset) end[1];
        }
        JSONObject ci = in.optJSONObject("clockIn"), co = in.optJSONObject("clockOut");
        if (ci != null) {
            c.inLat = num(ci, "latitude");
            c.inLng = num(ci, "longitude");
        }
        if (co != null) {
            c.outLat = num(co, "latitude");
            c.outLng = num(co, "longitude");
        }
    }

    /**
     * The phone parses start/startLocal/end/endLocal as device-local "yyyy-MM-dd HH:mm:ss", so all
     * four are written as wall time at the offset the phone sent with that time.
     */
    private JSONObject cardJson(Card c, int companyId) throws JSONException {
        JSONObject o = new JSONObject().put("id", c.id).put("userId", c.userId).put("notes", c.notes)
                .put("jobId", c.jobId).put("jobName", c.jobId == 0 ? null : jobName(c.jobId, companyId))
                .put("createdAt", c.createdAt).put("updatedAt", c.updatedAt)
                .put("clockIn", new JSONObject().put("latitude", c.inLat).put("longitude", c.inLng))
                .put("clockOut", new JSONObject().put("latitude", c.outLat).put("longitude", c.outLng));
        String start = c.start.atOffset(c.startOffset).format(SYNC_FMT);
        o.put("start", start).put("startLocal", start);
        if (c.end != null) {
            String end = c.end.atOffset(c.endOffset).format(SYNC_FMT);
            o.put("end", end).put("endLocal", end);
        } else {
            o.put("end", JSONObject.NULL).put("endLocal", JSONObject.NULL);
        }
        return o;
    }

    /** meta.modifiedSince is ignored: the phone sends the current time and drops unlisted cards. */
    private JSONObject syncCards(User u, JSONObject in) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        List<JSONObject> updated = list(in, "updated"), created = list(in, "created");
        JSONArray deleted = in.optJSONArray("deleted");
        List<Card> fresh = new ArrayList<>();
        for (JSONObject o : created) {
            Card c = new Card();
            c.userId = u.id;
            c.createdAt = o.optLong("createdAt", now);
            applyCard(c, o, now);
            fresh.add(c);
        }
        for (JSONObject o : updated) applyCard(new Card(), o, now); // a bad time fails before any change
        for (JSONObject o : updated) {
            Card c = cards.get(o.optInt("id"));
            if (c != null && c.userId == u.id && o.optLong("updatedAt", now) >= c.updatedAt) applyCard(c, o, now);
        }
        for (int i = 0; deleted != null && i < deleted.length(); i++) {
            Card c = cards.get(deleted.optInt(i));
            if (c != null && c.userId == u.id) cards.remove(c.id);
        }
        JSONObject existing = new JSONObject();
        for (Card c : cards.values()) {
            if (c.userId == u.id) existing.put(String.valueOf(c.id), cardJson(c, u.company.id));
        }
        JSONObject ids = new JSONObject();
        for (int i = 0; i < fresh.size(); i++) {
            Card c = fresh.get(i);
            c.id = nextCardId++;
            cards.put(c.id, c);
            JSONObject o = created.get(i);
            if (o.has("temporaryId")) ids.put(o.getString("temporaryId"), new JSONObject().put("id", c.id));
        }
        return data(new JSONObject().put("existing", existing).put("created", ids));
    }

    // endregion
}
