package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The portal replacement's URLs for news and lectures. Seed "stories": news, events and lectures; the
 * programme's stories carry "day_offset" (days from today) and "time" ("HH:mm"), from which each answer
 * computes "date" (epoch seconds, local time), so the lecture tabs always have a past, a today and a future.
 * A lecture a user logs (POST user_created_lectures) joins "stories" with that user's "user_id" and its own
 * "date". Per user (keyed by the account id): "story_bookmarks" (story ids) and "lecture_evaluations" (the
 * survey answers; an evaluated lecture counts as completed).
 */
class NewsRoutes {

    private static final String LECTURE = "Lecture";

    static void register(PortalServer server) {
        // News and events, or with type=lecture the user's lecture schedule (by date), and with show=history
        // the lectures the user completed: evaluated or logged. {"success":true,"stories":[Story]}
        server.on("GET", "/api2/stories", true, req -> {
            boolean lectures = "lecture".equalsIgnoreCase(req.query("type"));
            boolean history = "history".equals(req.query("show"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject s : visible(server, req.user)) {
                if (isLecture(s) != lectures) {
                    continue;
                }
                if (history && !s.has("user_id") && !evaluated(server, req.user, s.get("id").getAsInt())) {
                    continue;
                }
                found.add(s);
            }
            if (lectures) {
                found.sort(Comparator.comparingLong(s -> date(s)));
            }
            return PortalServer.ok("stories", answer(server, req.user, found));
        });

        // One story by id, or (for the unread count) the news and events dated after a timestamp in epoch
        // seconds: 0 or from 10^9 on. Either way the same wrapper.
        server.on("GET", "/api2/stories/{key}", true, req -> {
            long key = Long.parseLong(req.param("key"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject s : visible(server, req.user)) {
                if (s.get("id").getAsLong() == key) {
                    found.add(s);
                }
            }
            if (found.isEmpty() && key != 0 && key < 1_000_000_000L) {
                return PortalServer.Response.fail(404, "No story " + key);
            }
            if (found.isEmpty()) {
                for (JsonObject s : visible(server, req.user)) {
                    if (!isLecture(s) && date(s) > key) {
                        found.add(s);
                    }
                }
            }
            return PortalServer.ok("stories", answer(server, req.user, found));
        });

        server.on("GET", "/api2/story_bookmarks", true, req -> {
            List<JsonObject> found = new ArrayList<>();
            JsonArray ids = perUser(server, "story_bookmarks", req.user);
            for (JsonObject s : visible(server, req.user)) {
                if (ids.contains(s.get("id"))) {
                    found.add(s);
                }
            }
            return PortalServer.ok("stories", answer(server, req.user, found));
        });

        server.on("POST", "/api2/story_bookmarks/{id}", true, req -> {
            JsonObject story = find(server, req.user, req.intParam("id"));
            JsonArray ids = perUser(server, "story_bookmarks", req.user);
            if (story == null || ids.contains(story.get("id"))) {
                return PortalServer.Response.fail(story == null ? 404 : 409, "Cannot bookmark story " + req.param("id"));
            }
            ids.add(story.get("id"));
            return PortalServer.ok(null, null);
        });

        server.on("DELETE", "/api2/story_bookmarks/{id}", true, req -> {
            JsonArray ids = perUser(server, "story_bookmarks", req.user);
            JsonElement id = new JsonPrimitive(req.intParam("id"));
            if (!ids.remove(id)) {
                return PortalServer.Response.fail(404, "Story " + id + " is not bookmarked");
            }
            return PortalServer.ok(null, null);
        });

        // A lecture the user attended outside the schedule: {title, date (epoch seconds), location, text}.
        server.on("POST", "/api2/user_created_lectures", true, req -> {
            JsonObject body = req.json();
            if (!body.has("date")) {
                return PortalServer.Response.fail(400, "A lecture needs a date.");
            }
            JsonObject lecture = new JsonObject();
            int id = 0;
            for (JsonElement e : server.data.getAsJsonArray("stories")) {
                id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
            }
            lecture.addProperty("id", id + 1);
            lecture.addProperty("type", LECTURE);
            lecture.addProperty("user_id", req.user.get("id").getAsInt());
            for (String field : new String[]{"title", "date", "location", "text"}) {
                lecture.add(field, body.has(field) ? body.get(field) : new JsonPrimitive(""));
            }
            server.data.getAsJsonArray("stories").add(lecture);
            return PortalServer.ok("stories", answer(server, req.user, List.of(lecture)));
        });

        // The evaluation survey a lecture's "survey_url" points at (the WebView sends no Authorization, so
        // the URL names the user). The form posts its answers back here, then tells the app it is done.
        server.on("GET", "/surveys/{id}", false, req -> {
            JsonObject lecture = find(server, account(server, req.query("user")), req.intParam("id"));
            if (lecture == null) {
                return PortalServer.Response.fail(404, "No lecture " + req.param("id"));
            }
            String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>Evaluation</title></head><body><h3>Evaluation: " + escape(lecture.get("title").getAsString())
                    + "</h3><form id=\"survey\" onsubmit=\"send(); return false;\">"
                    + "<p><label>Rating <select name=\"rating\"><option>5</option><option>4</option><option>3</option>"
                    + "<option>2</option><option>1</option></select></label></p>"
                    + "<p><label>Comments<br><textarea name=\"comments\" rows=\"4\" cols=\"30\"></textarea></label></p>"
                    + "<p><button type=\"submit\">Submit</button></p></form><script>"
                    + "function send() { var x = new XMLHttpRequest(); x.open('POST', location.href);"
                    + " x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
                    + " x.onload = function () { Android.onFormFinish(); };"
                    + " x.send(new URLSearchParams(new FormData(document.getElementById('survey'))).toString()); }"
                    + "</script></body></html>";
            return PortalServer.Response.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });

        server.on("POST", "/surveys/{id}", false, req -> {
            JsonObject user = account(server, req.query("user"));
            JsonObject lecture = find(server, user, req.intParam("id"));
            if (user == null || lecture == null || !isLecture(lecture)) {
                return PortalServer.Response.fail(404, "No lecture " + req.param("id") + " for this user");
            }
            JsonObject answers = new JsonObject();
            answers.add("story_id", lecture.get("id"));
            for (String pair : req.text().split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    answers.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            perUser(server, "lecture_evaluations", user).add(answers);
            return PortalServer.ok(null, null);
        });
    }

    /** The programme's stories and the user's own lectures (all programme stories when user is null). */
    private static List<JsonObject> visible(PortalServer server, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("stories")) {
            JsonObject s = e.getAsJsonObject();
            if (!s.has("user_id") || (user != null && s.get("user_id").equals(user.get("id")))) {
                list.add(s);
            }
        }
        return list;
    }

    private static JsonObject find(PortalServer server, JsonObject user, int id) {
        for (JsonObject s : visible(server, user)) {
            if (s.get("id").getAsInt() == id) {
                return s;
            }
        }
        return null;
    }

    private static boolean isLecture(JsonObject story) {
        return LECTURE.equalsIgnoreCase(story.get("type").getAsString());
    }

    private static boolean evaluated(PortalServer server, JsonObject user, int storyId) {
        for (JsonElement e : perUser(server, "lecture_evaluations", user)) {
            if (e.getAsJsonObject().get("story_id").getAsInt() == storyId) {
                return true;
            }
        }
        return false;
    }

    /** Epoch seconds: the stored date, or today + day_offset at the seed's local time. */
    static long date(JsonObject story) {
        if (story.has("date")) {
            return story.get("date").getAsLong();
        }
        return LocalDate.now().plusDays(story.get("day_offset").getAsLong())
                .atTime(LocalTime.parse(story.get("time").getAsString()))
                .atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** The stories as the app reads them: seed-only keys dropped, date and survey URL filled in. */
    private static JsonArray answer(PortalServer server, JsonObject user, List<JsonObject> stories) {
        JsonArray out = new JsonArray();
        for (JsonObject s : stories) {
            JsonObject o = s.deepCopy();
            o.remove("day_offset");
            o.remove("time");
            o.remove("user_id");
            o.addProperty("date", date(s));
            for (String media : new String[]{"video", "thumbnail", "image"}) {
                if (o.has(media) && o.get(media).getAsString().startsWith("/")) {
                    o.addProperty(media, server.url() + o.get(media).getAsString().substring(1));
                }
            }
            if (isLecture(s)) {
                o.addProperty("survey_url", server.url() + "surveys/" + s.get("id").getAsInt() + "?user=" + user.get("id").getAsInt());
            }
            out.add(o);
        }
        return out;
    }

    /** The user's array under a top-level per-user key, created empty when missing. */
    private static JsonArray perUser(PortalServer server, String key, JsonObject user) {
        if (!server.data.has(key)) {
            server.data.add(key, new JsonObject());
        }
        JsonObject byUser = server.data.getAsJsonObject(key);
        String id = user.get("id").getAsString();
        if (!byUser.has(id)) {
            byUser.add(id, new JsonArray());
        }
        return byUser.getAsJsonArray(id);
    }

    private static JsonObject account(PortalServer server, String id) {
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
