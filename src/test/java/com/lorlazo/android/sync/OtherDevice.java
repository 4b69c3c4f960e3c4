/*
 * Test helper that acts as a second device of a user, logging in to the sync server over HTTP and
 * sending the same JSON sync calls the app sends, so tests can change server state behind the
 * phone's back. The constructor logs in and keeps the API token. syncJobs and syncCards wrap their
 * payload as {"data": {...}} and return the reply's "data" object. clockIn and clockOutEverywhere
 * build card payloads on top of syncCards. Every request goes through post, which fails the test
 * with an AssertionError on any status other than 200.
 */
package com.lorlazo.android.sync;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/** Another phone of the same user or company, talking to the stand-in server directly. */
public final class OtherDevice {
    /**
     * Formats start and end times as the cards expect: milliseconds plus a numeric zone offset.
     * The timesheet tests also use it to stamp ends set on this device.
     */
    public static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private final String token;

    public OtherDevice(String email, String password) throws Exception {
        // Login is the only call sent without a token. The token comes from data.apiToken, and a
        // failed login throws out of the constructor.
        token = post("api/login", new JSONObject().put("email", email).put("password", password), null)
                .getJSONObject("data").getString("apiToken");
    }

    /** Sends created/updated/deleted jobs; returns the reply's data (existing, created). */
    public JSONObject syncJobs(JSONObject jobs) throws Exception {
        return post("api/syncJobs", new JSONObject().put("data", new JSONObject().put("jobs", jobs)), token)
                .getJSONObject("data");
    }

    /**
     * Uses the same envelope as syncJobs, under "timeSheets". An empty object sends no changes and
     * just returns what the server holds.
     */
    public JSONObject syncCards(JSONObject timeSheets) throws Exception {
        return post("api/mobileSyncTimeSheets", new JSONObject().put("data", new JSONObject()
                .put("timeSheets", timeSheets)), token).getJSONObject("data");
    }

    /** Clocks in on this device: an open card starting now; returns its server id. */
    public int clockIn(String notes) throws Exception {
        // The notes double as the temporary id, so the reply's "created" map is keyed by them.
        // Callers must pass unique notes, which is why the tests append System.nanoTime().
        // updatedAt is in seconds, not milliseconds.
        JSONObject card = new JSONObject().put("temporaryId", notes).put("notes", notes)
                .put("start", ISO.format(new Date())).put("updatedAt", System.currentTimeMillis() / 1000);
        return syncCards(new JSONObject().put("created", new JSONArray().put(card)))
                .getJSONObject("created").getJSONObject(notes).getInt("id");
    }

    /** Ends every open card of this user on the server, so runs left by other tests don't count. */
    public void clockOutEverywhere() throws Exception {
        // An empty sync fetches this user's cards under "existing", keyed by server id.
        JSONObject existing = syncCards(new JSONObject()).getJSONObject("existing");
        JSONArray updated = new JSONArray();
        for (Iterator<String> it = existing.keys(); it.hasNext(); ) {
            JSONObject card = existing.getJSONObject(it.next());
            // isNull is true for a missing key as well as a JSON null, so both count as an open
            // card.
            if (card.isNull("end")) {
                // The server's start comes back with a space between date and time; replacing it
                // with 'T' resends it in the same ISO form that clockIn sends. updatedAt is set
                // one minute ahead of now.
                updated.put(new JSONObject().put("id", card.getInt("id")).put("notes", card.getString("notes"))
                        .put("start", card.getString("start").replace(' ', 'T')).put("end", ISO.format(new Date()))
                        .put("updatedAt", System.currentTimeMillis() / 1000 + 60));
            }
        }
        // Sent even when no card was open, in which case the "updated" array is empty.
        syncCards(new JSONObject().put("updated", updated));
    }

    private static JSONObject post(String path, JSONObject body, String token) throws Exception {
        // The base URL is joined to the path without a separator, so the system property must end
        // with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lorlazo.api.url") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // The body stream is closed before getResponseCode, which sends the request and waits for
        // the reply.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new AssertionError(path + " answered " + c.getResponseCode());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[8192];
            // Copies the reply in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
    }
}
