/*
 * Stand-in for the app's backend and the outside hosts it names (API, images, weather): one small
 * HTTP server on 127.0.0.1. The app reaches it through the JVM's proxy setting. Accounts, sessions,
 * collected pins, rewards and uploads live in memory; the fixed data is backend-data.json.
 * Password codes are "mailed" by printing them and writing them to the outbox folder
 * (system property backend.outbox, default target/outbox).
 */
package com.quasaria.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

    private static final String[] PROFILE_FIELDS = {"email", "name", "sex", "birthDate", "status", "country",
            "state", "hometown", "ski_homeMountain", "ski_favouriteMountain", "ski_skis", "ski_boots", "ski_poles",
            "ski_snowboard", "ski_bindings", "ski_eyewere", "ski_outerwear", "ski_gloves", "ski_helmet", "skill",
            "start_skiing", "latitude", "longtitude"};

    /** One account: its profile fields, collected pins and earned rewards. */
    static class User {
        final int id;
        String username;
        String password;
        String deviceToken;
        String avatar = "";
        String registerDate;
        final Map<String, String> fields = new HashMap<String, String>();
        /** Pin id to the dates and types of its check-ins, oldest first. */
        final Map<Integer, List<String[]>> checkins = new LinkedHashMap<Integer, List<String[]>>();
        /** Reward id to the date it was earned. */
        final Map<Integer, String> rewards = new LinkedHashMap<Integer, String>();

        User(int id) {
            this.id = id;
        }
    }

    private final JSONObject mData;
    private final Map<String, User> mUsers = new ConcurrentHashMap<String, User>();
    private final Map<String, User> mSessions = new ConcurrentHashMap<String, User>();
    private final Map<String, User> mCodes = new ConcurrentHashMap<String, User>();
    private final Map<String, byte[]> mUploads = new ConcurrentHashMap<String, byte[]>();
    private final Map<Integer, Integer> mBannerCounters = new ConcurrentHashMap<Integer, Integer>();
    private final File mOutbox = new File(System.getProperty("backend.outbox", "target/outbox"));
    private HttpServer mServer;
    private int mNextUserId = 1;

    public BackendServer() throws Exception {
        InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json");
        mData = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
    }

    /** Starts on a free port of 127.0.0.1 (or the given one) and returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in on 127.0.0.1:" + port
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] upload = null;
            if (type != null && type.startsWith("multipart/form-data")) {
                upload = lastFilePart(body, type.substring(type.indexOf("boundary=") + 9));
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }

            if (path.equals("/data/2.5/weather")) {
                reply(exchange, weather(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon"))));
            } else if (path.startsWith("/api/")) {
                String sessionId = sessionId(exchange);
                reply(exchange, api(path.substring(5), params, sessionId, sessionId == null ? null : mSessions.get(sessionId), upload));
            } else {
                byte[] image = mUploads.containsKey(path) ? mUploads.get(path) : solidPng(path);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, "{\"error\":1,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            exchange.close();
        }
    }

    private static String sessionId(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("PHPSESSID")) {
                return pair[1];
            }
        }
        return null;
    }

    private JSONObject api(String call, Map<String, String> params, String sessionId, User user, byte[] upload)
            throws Exception {
        switch (call) {
            case "user/login": {
                User found = mUsers.get(params.get("User[username]"));
                if (found == null || !found.password.equals(params.get("User[password]"))) {
                    return failure("Incorrect username or password.");
                }
                found.deviceToken = params.get("User[device_token]");
                return loggedIn(found);
            }
            case "user/register":
                return register(params);
            case "user/generatecode":
                return generateCode(params.get("User[email]"));
            case "user/setpass": {
                User owner = mCodes.remove(String.valueOf(params.get("User[code]")));
                if (owner == null) {
                    return failure("The code is not valid.");
                }
                owner.password = params.get("User[password]");
                return ok().put("message", "Your password has been changed. Log in with the new one.");
            }
        }

        if (user == null) {
            return new JSONObject().put("error", 403);
        }
        switch (call) {
            case "user/get":
                return new JSONObject().put("error", 0).put("return", new JSONObject().put("profile", profile(user, sessionId)));
            case "user/profile":
                for (Map.Entry<String, String> param : params.entrySet()) {
                    String key = param.getKey();
                    if (key.startsWith("User[") && key.endsWith("]")) {
                        key = key.substring(5, key.length() - 1);
                        user.fields.put(key.equals("ski_eyewear") ? "ski_eyewere" : key, param.getValue());
                    }
                }
                return ok();
            case "user/changepass":
                user.password = params.get("User[password]");
                return ok();
            case "user/logout":
                mSessions.remove(sessionId);
                return ok();
            case "user/deleteaccount":
                mSessions.values().removeAll(Collections.singleton(user));
                mUsers.remove(user.username);
                return ok();
            case "user/pins":
                return collect(user, params);
            case "user/deletepin":
                user.checkins.remove(Integer.parseInt(params.get("pin_id")));
                return ok();
            case "user/deletereward":
                user.rewards.remove(Integer.parseInt(params.get("reward_id")));
                return ok();
            case "user/avatar": {
                if (upload == null || upload.length == 0) {
                    return failure("No image was sent.");
                }
                user.avatar = "/avatars/" + user.id + "-" + UUID.randomUUID() + ".jpg";
                mUploads.put(user.avatar, upload);
                return ok().put("data", user.avatar);
            }
            case "user/rewards": {
                JSONArray rewards = new JSONArray();
                JSONArray all = mData.getJSONArray("rewards");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject reward = all.getJSONObject(i);
                    String earned = user.rewards.get(reward.getInt("id"));
                    if (earned != null) {
                        rewards.put(new JSONObject(reward.toString()).put("collected", earned));
                    }
                }
                return new JSONObject().put("array", rewards);
            }
            case "resort":
                return ok().put("data", mData.getJSONArray("resorts"));
            case "brand":
                return ok().put("data", mData.getJSONArray("brands"));
            case "pin": {
                JSONArray pins = new JSONArray();
                JSONArray all = mData.getJSONArray("pins");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject pin = new JSONObject(all.getJSONObject(i).toString());
                    pins.put(pin.put("collected", user.checkins.containsKey(pin.getInt("id"))));
                }
                return ok().put("data", pins);
            }
            case "banner/list":
                return banner(Integer.parseInt(params.containsKey("size") ? params.get("size") : "0"));
            case "resort/snowreport": {
                JSONObject report = mData.getJSONObject("snowreports").optJSONObject(String.valueOf(params.get("id")));
                return report == null ? failure("No snow report for this ski area.") : ok().put("data", report);
            }
        }
        return failure("Unknown call " + call);
    }

    private JSONObject register(Map<String, String> params) throws Exception {
        String username = params.get("User[username]");
        String password = params.get("User[password]");
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            return failure("Username and password are required.");
        }
        if (!password.equals(params.get("User[password_repeat]"))) {
            return failure("Passwords do not match.");
        }
        synchronized (this) {
            if (mUsers.containsKey(username)) {
                return failure("This username is already taken.");
            }
            User user = new User(mNextUserId++);
            user.username = username;
            user.password = password;
            user.deviceToken = params.get("User[device_token]");
            user.registerDate = now();
            mUsers.put(username, user);
            return loggedIn(user);
        }
    }

    private JSONObject generateCode(String email) throws Exception {
        for (User user : mUsers.values()) {
            if (email != null && email.equalsIgnoreCase(user.fields.get("email"))) {
                String code = String.valueOf(100000 + new java.util.Random().nextInt(900000));
                mCodes.put(code, user);
                mOutbox.mkdirs();
                Files.write(new File(mOutbox, email + ".txt").toPath(),
                        ("Your password restore code: " + code + "\n").getBytes(StandardCharsets.UTF_8));
                System.out.println("Mail to " + email + ": password restore code " + code);
                return ok().put("message", "The code was sent to " + email);
            }
        }
        return failure("No account has this email.");
    }

    /** Collects the pins for today and awards every reward whose pin count is reached. */
    private JSONObject collect(User user, Map<String, String> params) throws Exception {
        Set<Integer> pinIds = new HashSet<Integer>();
        JSONArray all = mData.getJSONArray("pins");
        for (int i = 0; i < all.length(); i++) {
            pinIds.add(all.getJSONObject(i).getInt("id"));
        }
        String type = params.containsKey("checkinType") ? params.get("checkinType") : "manual";
        int collected = 0;
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().startsWith("Pin[")) {
                int pinId = Integer.parseInt(param.getValue());
                if (!pinIds.contains(pinId)) {
                    return failure("Unknown pin " + pinId);
                }
                List<String[]> list = user.checkins.get(pinId);
                if (list == null) {
                    user.checkins.put(pinId, list = new ArrayList<String[]>());
                }
                list.add(new String[]{now(), type});
                collected++;
            }
        }
        if (collected == 0) {
            return failure("No pin was sent.");
        }
        JSONArray rewards = mData.getJSONArray("rewards");
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject reward = rewards.getJSONObject(i);
            if (user.checkins.size() >= reward.getInt("pins") && !user.rewards.containsKey(reward.getInt("id"))) {
                user.rewards.put(reward.getInt("id"), now());
            }
        }
        return ok().put("daysInSeason", daysInSeason(user));
    }

    /** Distinct check-in days since the season began on 1 July. */
    static int daysInSeason(User user) {
        Calendar start = Calendar.getInstance();
        int year = start.get(Calendar.YEAR) - (start.get(Calendar.MONTH) < Calendar.JULY ? 1 : 0);
        String seasonStart = year + "-07-01";
        Set<String> days = new HashSet<String>();
        for (List<String[]> list : user.checkins.values()) {
            for (String[] checkin : list) {
                String day = checkin[0].substring(0, 10);
                if (day.compareTo(seasonStart) >= 0) {
                    days.add(day);
                }
            }
        }
        return days.size();
    }

    private JSONObject loggedIn(User user) throws Exception {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(sessionId, user);
        return new JSONObject().put("error", 0).put("return", new JSONObject().put("profile", profile(user, sessionId)));
    }

    private JSONObject profile(User user, String sessionId) throws Exception {
        JSONObject profile = new JSONObject();
        for (String field : PROFILE_FIELDS) {
            profile.put(field, user.fields.containsKey(field) ? user.fields.get(field) : "");
        }
        JSONArray pins = new JSONArray();
        for (Map.Entry<Integer, List<String[]>> entry : user.checkins.entrySet()) {
            String[] first = entry.getValue().get(0);
            pins.put(new JSONObject().put("pinId", String.valueOf(entry.getKey())).put("pin_type", first[1])
                    .put("firstCheckinDate", first[0]).put("pinsCount", entry.getValue().size()));
        }
        return profile.put("sessionID", sessionId).put("id", String.valueOf(user.id))
                .put("username", user.username).put("registerDate", user.registerDate).put("lastvisitDate", now())
                .put("avatar", user.avatar).put("daysInSeason", daysInSeason(user)).put("pins", pins);
    }

    /** The banner of the given size shown least often so far; they take turns. */
    private JSONObject banner(int size) throws Exception {
        JSONObject chosen = null;
        JSONArray banners = mData.getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            JSONObject banner = banners.getJSONObject(i);
            if (banner.getInt("size") == size && (chosen == null || counter(banner) < counter(chosen))) {
                chosen = banner;
            }
        }
        if (chosen == null) {
            return failure("No banner");
        }
        mBannerCounters.put(chosen.getInt("id"), counter(chosen) + 1);
        return new JSONObject(chosen.toString()).put("error", 0).put("counter", counter(chosen));
    }

    private int counter(JSONObject banner) throws Exception {
        Integer counter = mBannerCounters.get(banner.getInt("id"));
        return counter == null ? 0 : counter;
    }

    /** The temperature of the resort nearest to the given point. */
    private JSONObject weather(double lat, double lon) throws Exception {
        // The public weather service at this path answers with a full report of many fields; here
        // the reply holds only main.temp, taken from a fixed table for the resort nearest the
        // given point, and every query parameter other than lat and lon is ignored.
        JSONArray resorts = mData.getJSONArray("resorts");
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < resorts.length(); i++) {
            JSONObject resort = resorts.getJSONObject(i);
            double d = Math.pow(resort.getDouble("latitude") - lat, 2) + Math.pow(resort.getDouble("longtitude") - lon, 2);
            if (d < best) {
                best = d;
                nearest = resort.getString("id");
            }
        }
        return new JSONObject().put("main", new JSONObject().put("temp", mData.getJSONObject("temperatures").getDouble(nearest)));
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("error", 0);
    }

    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("error", 1).put("message", message);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Writes the JSON; the rewards list goes out as a bare array. */
    private static void reply(HttpExchange exchange, JSONObject json) throws IOException {
        JSONArray array = json.optJSONArray("array");
        send(exchange, array != null ? array.toString() : json.toString());
    }

    private static void send(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    /** The content of the last multipart part, the file. */
    private static byte[] lastFilePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int end = text.lastIndexOf(delimiter);
        int start = text.lastIndexOf(delimiter, end - 1);
        if (start < 0) {
            return null;
        }
        int content = text.indexOf("\r\n\r\n", start) + 4;
        return text.substring(content, end - 2).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A 64x64 PNG in one colour taken from the path, so different images look different. */
    static byte[] solidPng(String path) throws IOException {
        int rgb = path.hashCode() & 0x7F7F7F;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 64; y++) {
            raw.write(0);
            for (int x = 0; x < 64; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
        deflater.write(raw.toByteArray());
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(typeBytes);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
