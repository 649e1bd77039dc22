/*
 * Drives the Node server in stubs/backend through its admin endpoints on localhost, port 80 since
 * the URL names none. start launches the server only when its health check fails, and all the
 * other helpers go through call. The helpers post JSON commands (reset, bind, playlist, push,
 * notice, svip) or read back the server's records of requests, logs, sockets and crashes. start
 * must succeed before any other helper can reach the server, and AppTestBase runs start and then
 * reset before each test.
 */
package com.mellenor.tplayer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

/**
 * The operator's side of the stand-in backend (stubs/backend): starts it once for the JVM when it
 * is not already up, and makes its admin calls.
 */
public final class Backend {
    private static final String ADMIN = "http://localhost/admin/";
    /**
     * Set only when this JVM launched the server, so the shutdown hook has a process to kill;
     * stays null when a running server was reused.
     */
    private static Process process;

    private Backend() {
    }

    /**
     * Synchronized so two callers cannot both see the server down and launch it twice.
     */
    public static synchronized void start() throws Exception {
        // A server that is already up is reused as it is, so its state carries over until reset
        // clears it.
        if (isUp()) {
            return;
        }
        File dir = new File("stubs/backend");
        // The server's output and errors go together into target/backend/server.log, which the
        // failure message below points to.
        process = new ProcessBuilder("node", "server.js").directory(dir)
                .redirectErrorStream(true)
                .redirectOutput(new File("target/backend/server.log"))
                .start();
        // Kills the launched server when the JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls the health check up to 100 times, 100 ms apart, so the server gets about 10
        // seconds to come up.
        for (int i = 0; i < 100 && !isUp(); i++) {
            Thread.sleep(100);
        }
        if (!isUp()) {
            throw new IllegalStateException("stand-in backend did not start, see target/backend/server.log");
        }
    }

    /**
     * Any failure counts as down: refused connection, timeout, a body that is not JSON, or a
     * missing or false ok.
     */
    private static boolean isUp() {
        try {
            return new JSONObject(call("GET", "health", null)).optBoolean("ok");
        } catch (Exception e) {
            return false;
        }
    }

    public static void reset() throws Exception {
        call("POST", "reset", new JSONObject());
    }

    /**
     * Returns the server's delivered count, which optInt turns into 0 when the reply lacks it;
     * LoginActivityTest expects 1 once one socket of the screen is connected.
     */
    public static int bind(String hwCode) throws Exception {
        return new JSONObject(call("POST", "bind", new JSONObject().put("hwCode", hwCode))).optInt("delivered");
    }

    public static void playlist(String hwCode, JSONObject playlist) throws Exception {
        call("POST", "playlist", new JSONObject().put("hwCode", hwCode).put("playlist", playlist));
    }

    public static int push(String hwCode, String type, String param) throws Exception {
        JSONObject body = new JSONObject().put("hwCode", hwCode).put("type", type).put("param", param);
        return new JSONObject(call("POST", "push", body)).optInt("delivered");
    }

    public static void notice(String title) throws Exception {
        call("POST", "notice", new JSONObject().put("title", title));
    }

    /** A paid membership: only a test's own call sets it. */
    public static void svip(String hwCode, boolean svip) throws Exception {
        // Sends the same flag for both svip and vip.
        call("POST", "svip", new JSONObject().put("hwCode", hwCode).put("svip", svip).put("vip", svip));
    }

    public static JSONObject records() throws Exception {
        return new JSONObject(call("GET", "records", null));
    }

    /** How many sockets of the screen are connected. */
    public static int sockets(String hwCode) {
        try {
            // optInt gives 0 for a screen that has no entry under sockets.
            return records().getJSONObject("sockets").optInt(hwCode);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last request the backend took on path ({method,host,path,form}), or null. */
    public static JSONObject lastRequest(String path) {
        // A record with no path reads as "" through optString, so it never matches a real path.
        return last("requests", r -> path.equals(r.optString("path")));
    }

    /** The data of the last ANDROID_LOGS event that holds text, or null. */
    public static String lastLog(String text) {
        JSONObject log = last("logs", l -> l.optString("data").contains(text));
        return log == null ? null : log.optString("data");
    }

    /** The last record of the kind that matches, or null. */
    private static JSONObject last(String kind, Predicate<JSONObject> match) {
        // Walks the array from its end, so the newest matching record wins; any network or parse
        // failure is rethrown unchecked and fails the calling test.
        try {
            org.json.JSONArray all = records().getJSONArray(kind);
            for (int i = all.length() - 1; i >= 0; i--) {
                if (match.test(all.getJSONObject(i))) {
                    return all.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private static String call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ADMIN + path).openConnection();
        c.setRequestMethod(method);
        // Short timeouts make a dead server fail isUp within seconds instead of blocking the
        // startup poll.
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // For a status of 400 or above the error stream is read, so the server's error body is
        // returned as text rather than the call throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1; ) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        }
    }
}
