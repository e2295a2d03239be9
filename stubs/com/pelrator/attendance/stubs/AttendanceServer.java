/*
 * Stand-in for the Pelrator attendance server, which can't be had here: a small working HTTP server
 * on this machine (NanoHTTPD, loopback only) with the endpoints MainActivity calls.
 * Seed data (tenants, their staff and pending web sign-in tickets) comes from a JSON file such as stubs/seed.json.
 * It checks 2FA and kiosk codes with its own RFC 6238 lines, never with the app's TotpHelper.
 * Start it on its own: see README.md.
 */
package com.pelrator.attendance.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;

public final class AttendanceServer extends NanoHTTPD {

    private final JSONObject tenants;
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> punches = new ConcurrentHashMap<>();
    private final Set<String> pendingTickets = ConcurrentHashMap.newKeySet();
    private final Set<String> refusedPaths = ConcurrentHashMap.newKeySet();

    /** seed: {"tenants": {slug: {officeLat, officeLng, geofenceRadiusMeters, geofenceEnabled, qrAttendanceEnabled, kioskSecret,
     *  staff: {email: {password, name, totpSecret}}, tickets: [ticket, ...]}}} */
    public AttendanceServer(int port, JSONObject seed) throws Exception {
        super("127.0.0.1", port);
        tenants = seed.getJSONObject("tenants");
        for (Iterator<String> slugs = tenants.keys(); slugs.hasNext(); ) {
            String slug = slugs.next();
            JSONArray tickets = tenants.getJSONObject(slug).optJSONArray("tickets");
            for (int i = 0; tickets != null && i < tickets.length(); i++) pendingTickets.add(slug + "|" + tickets.getString(i));
        }
    }

    public static void main(String[] args) throws Exception {
        String seedFile = args.length > 1 ? args[1] : "stubs/seed.json";
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        int port = new AttendanceServer(Integer.parseInt(args[0]), seed).listen();
        System.out.println("Attendance server stand-in on http://127.0.0.1:" + port + " with " + seedFile);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and gives the port. */
    public int listen() throws IOException {
        start(SOCKET_READ_TIMEOUT, false);
        return getListeningPort();
    }

    /** Makes a path answer 503, as an endpoint that is down does. */
    public void refuse(String path) {
        refusedPaths.add(path);
    }

    /** The current RFC 6238 code of a Base32 secret, as this server computes it. */
    public static String currentCode(String secret) {
        return code(secret, System.currentTimeMillis() / 30000L);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        String slug = header(session, "X-Tenant-Slug");
        try {
            byte[] raw = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
            new DataInputStream(session.getInputStream()).readFully(raw);
            String body = new String(raw, StandardCharsets.UTF_8);
            if (refusedPaths.contains(path)) {
                return send(503, error("Service unavailable"));
            } else if (path.equals("/login") && session.getMethod() == Method.POST) {
                return login(slug, form(body));
            } else if (path.equals("/api/auth/qr-approve")) {
                return approve(slug, new JSONObject(body));
            } else if (path.startsWith("/api/attendance/")) {
                String[] who = signedIn(session, slug);
                if (who == null) return send(401, error("Not signed in"));
                else if (path.equals("/api/attendance/config")) return send(200, config(who));
                else if (path.equals("/api/attendance/office-location")) return send(200, office(tenants.getJSONObject(who[0])));
                else if (path.equals("/api/attendance/punch")) return punch(who, new JSONObject(body));
            }
            return send(404, error("Not found"));
        } catch (Exception e) {
            return send(400, error("Bad request: " + e.getMessage()));
        }
    }

    private Response login(String slug, Map<String, String> form) throws Exception {
        String email = form.getOrDefault("email", "").toLowerCase(Locale.ROOT);
        JSONObject staff = staff(slug, email);
        if (!tenants.has(slug)) {
            return send(200, error("Unknown company / tenant: " + slug)); // 200 with success false, as a JSON API may refuse
        } else if (staff == null || !staff.optString("password").equals(form.get("password"))) {
            return send(401, error("Invalid email or password"));
        } else if (!staff.optString("totpSecret").isEmpty() && !form.containsKey("totpCode")) {
            return send(200, new JSONObject().put("requires2fa", true));
        } else if (!staff.optString("totpSecret").isEmpty() && !codeMatches(staff.optString("totpSecret"), form.get("totpCode"))) {
            return send(401, error("Invalid 2FA code"));
        } else {
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, new String[]{slug, email});
            Response reply = send(200, new JSONObject().put("success", true));
            reply.addHeader("Set-Cookie", "PSESSION=" + sid + "; Path=/; HttpOnly");
            return reply;
        }
    }

    /** {tenant, email} of the session cookie, else of X-Tenant-Slug, X-Staff-Email and X-Staff-Password; null when neither signs in. */
    private String[] signedIn(IHTTPSession session, String slug) {
        for (String part : header(session, "Cookie").split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PSESSION") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
        }
        String email = header(session, "X-Staff-Email").toLowerCase(Locale.ROOT);
        JSONObject staff = staff(slug, email);
        return staff != null && staff.optString("password").equals(header(session, "X-Staff-Password")) ? new String[]{slug, email} : null;
    }

    private JSONObject config(String[] who) throws Exception {
        JSONObject staff = staff(who[0], who[1]);
        List<String> today = punches.getOrDefault(punchKey(who), new ArrayList<>());
        String secret = staff.optString("totpSecret");
        return office(tenants.getJSONObject(who[0]))
                .put("staffName", staff.optString("name", who[1]))
                .put("isPunchedIn", today.size() == 1)
                .put("isShiftCompleted", today.size() >= 2)
                .put("punchInTime", today.isEmpty() ? null : today.get(0))
                .put("punchOutTime", today.size() < 2 ? null : today.get(1))
                .put("totpEnabled", !secret.isEmpty())
                .put("totpSecret", secret)
                .put("totpAccount", who[1]);
    }

    private static JSONObject office(JSONObject tenant) throws Exception {
        return new JSONObject().put("success", true)
                .put("officeLat", tenant.getDouble("officeLat"))
                .put("officeLng", tenant.getDouble("officeLng"))
                .put("geofenceRadiusMeters", tenant.optDouble("geofenceRadiusMeters", 100))
                .put("geofenceEnabled", tenant.optBoolean("geofenceEnabled", true))
                .put("qrAttendanceEnabled", tenant.optBoolean("qrAttendanceEnabled", false));
    }

    private Response punch(String[] who, JSONObject body) throws Exception {
        JSONObject tenant = tenants.getJSONObject(who[0]);
        List<String> today = punches.computeIfAbsent(punchKey(who), k -> new ArrayList<>());
        boolean geofenceOn = tenant.optBoolean("geofenceEnabled", true);
        double metres = geofenceOn && body.has("latitude") ? distance(tenant, body) : 0;
        if (body.optBoolean("isMock", false)) {
            return send(403, error("Mock location detected. Punch blocked."));
        } else if (geofenceOn && !body.has("latitude")) {
            return send(400, error("Location is required to punch"));
        } else if (metres > tenant.optDouble("geofenceRadiusMeters", 100)) {
            return send(403, error("You are " + Math.round(metres) + "m from the office, outside the permitted radius"));
        } else if (tenant.optBoolean("qrAttendanceEnabled", false) && !codeMatches(tenant.optString("kioskSecret"), body.optString("totpToken"))) {
            return send(403, error("Invalid or expired office kiosk token"));
        } else if (today.size() >= 2) {
            return send(409, error("Attendance already completed for today"));
        } else {
            String time = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date());
            today.add(time);
            boolean in = today.size() == 1;
            return send(200, new JSONObject().put("success", true)
                    .put("punchType", in ? "PUNCH IN" : "PUNCH OUT")
                    .put("punchTime", time)
                    .put("message", (in ? "Punched in at " : "Punched out at ") + time));
        }
    }

    private Response approve(String slug, JSONObject body) throws Exception {
        JSONObject staff = staff(slug, body.optString("email").toLowerCase(Locale.ROOT));
        if (staff == null) {
            return send(401, error("Unknown staff account"));
        } else if (!pendingTickets.contains(slug + "|" + body.optString("ticket"))) {
            return send(400, error("This sign-in request has expired or was already used"));
        } else if (!codeMatches(staff.optString("totpSecret"), body.optString("totpCode"))) {
            return send(401, error("Invalid 2FA code"));
        } else {
            pendingTickets.remove(slug + "|" + body.optString("ticket"));
            return send(200, new JSONObject().put("success", true).put("message", "Web sign-in approved"));
        }
    }

    private JSONObject staff(String slug, String email) {
        JSONObject tenant = tenants.optJSONObject(slug);
        JSONObject staff = tenant == null ? null : tenant.optJSONObject("staff");
        return staff == null ? null : staff.optJSONObject(email);
    }

    private static String punchKey(String[] who) {
        return who[0] + "|" + who[1] + "|" + LocalDate.now();
    }

    private static double distance(JSONObject tenant, JSONObject body) throws Exception {
        double lat1 = Math.toRadians(tenant.getDouble("officeLat")), lat2 = Math.toRadians(body.getDouble("latitude"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(body.getDouble("longitude") - tenant.getDouble("officeLng"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    /** Accepts the code of the current 30-second step or of either neighbour, for clock drift. */
    private static boolean codeMatches(String secret, String code) {
        long step = System.currentTimeMillis() / 30000L;
        if (secret.isEmpty() || code == null) return false;
        for (long s = step - 1; s <= step + 1; s++) if (code.equals(code(secret, s))) return true;
        return false;
    }

    private static String code(String secret, long step) {
        try {
            byte[] key = new byte[secret.length() * 5 / 8];
            long bitBuffer = 0;
            int bitCount = 0, length = 0;
            for (char c : secret.toUpperCase(Locale.ROOT).toCharArray()) {
                int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
                if (v < 0) continue;
                bitBuffer = (bitBuffer << 5) | v;
                bitCount += 5;
                if (bitCount >= 8) key[length++] = (byte) (bitBuffer >> (bitCount -= 8));
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, 0, length, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0xF;
            int bin = ((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF);
            return String.format(Locale.ROOT, "%06d", bin % 1_000_000);
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    private static String header(IHTTPSession session, String name) {
        return session.getHeaders().getOrDefault(name.toLowerCase(Locale.ROOT), "");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", false).put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response send(int status, JSONObject json) {
        return newFixedLengthResponse(Response.Status.lookup(status), "application/json", json.toString());
    }
}
