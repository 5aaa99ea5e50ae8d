package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The portal replacement's URLs for rotations. Seed "rotations": the programme's rotations {id, name,
 * location, block, weeks}; the dates are computed: block 1 starts on 1 July of the current academic year and
 * each block is four weeks. Seed "rotation_subscriptions": per account id, the user's rotations
 * [{"id", "completed"}]. A user's "rotations" and "current_rotation" come from addRotations below
 * (ShellRoutes calls it for the profile).
 */
class RotationRoutes {

    static void register(PortalServer server) {
        // Every rotation, each with the user's "subscribed" and "completed": {"success":true,"rotations":[..]}
        server.on("GET", "/api2/rotations", true, req -> {
            JsonArray all = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("rotations")) {
                JsonObject subscription = subscription(server, req.user, e.getAsJsonObject().get("id").getAsInt());
                all.add(rotation(e.getAsJsonObject(), subscription));
            }
            return PortalServer.ok("rotations", all);
        });

        // Subscribe (the body, the rotation as the app has it, is not needed).
        server.on("POST", "/api2/rotations/{id}", true, req -> {
            int id = req.intParam("id");
            if (find(server, id) == null || subscription(server, req.user, id) != null) {
                return PortalServer.Response.fail(find(server, id) == null ? 404 : 409, "Cannot add rotation " + id);
            }
            JsonObject subscription = new JsonObject();
            subscription.addProperty("id", id);
            subscription.addProperty("completed", false);
            subscriptions(server, req.user).add(subscription);
            return PortalServer.ok(null, null);
        });

        // Flips the user's completed state; the request carries no flag.
        server.on("PUT", "/api2/rotations/{id}", true, req -> {
            JsonObject subscription = subscription(server, req.user, req.intParam("id"));
            if (subscription == null) {
                return PortalServer.Response.fail(404, "Rotation " + req.param("id") + " is not in your list");
            }
            subscription.addProperty("completed", !subscription.get("completed").getAsBoolean());
            return PortalServer.ok(null, null);
        });

        server.on("DELETE", "/api2/rotations/{id}", true, req -> {
            JsonObject subscription = subscription(server, req.user, req.intParam("id"));
            if (subscription == null) {
                return PortalServer.Response.fail(404, "Rotation " + req.param("id") + " is not in your list");
            }
            subscriptions(server, req.user).remove(subscription);
            return PortalServer.ok(null, null);
        });
    }

    /**
     * Puts the user's "rotations" ({"in_progress":[..], "completed":[..]}, each by block) and
     * "current_rotation" (the first in progress, or null) into a user JSON about to be sent.
     */
    static void addRotations(PortalServer server, JsonObject user) {
        JsonObject rotations = profileRotations(server, user);
        JsonArray inProgress = rotations.getAsJsonArray("in_progress");
        user.add("rotations", rotations);
        user.add("current_rotation", inProgress.size() == 0 ? JsonNull.INSTANCE : inProgress.get(0));
    }

    private static JsonObject profileRotations(PortalServer server, JsonObject user) {
        JsonArray inProgress = new JsonArray();
        JsonArray completed = new JsonArray();
        for (JsonElement e : server.data.getAsJsonArray("rotations")) {
            JsonObject subscription = subscription(server, user, e.getAsJsonObject().get("id").getAsInt());
            if (subscription != null) {
                (subscription.get("completed").getAsBoolean() ? completed : inProgress)
                        .add(rotation(e.getAsJsonObject(), subscription));
            }
        }
        JsonObject o = new JsonObject();
        o.add("in_progress", inProgress);
        o.add("completed", completed);
        return o;
    }

    private static JsonObject rotation(JsonObject seed, JsonObject subscription) {
        JsonObject o = seed.deepCopy();
        LocalDate today = LocalDate.now();
        LocalDate yearStart = LocalDate.of(today.getMonthValue() >= 7 ? today.getYear() : today.getYear() - 1, 7, 1);
        LocalDate start = yearStart.plusWeeks(4L * (seed.get("block").getAsInt() - 1));
        LocalDate end = start.plusWeeks(seed.get("weeks").getAsInt()).minusDays(1);
        o.addProperty("start_date", start.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
        o.addProperty("end_date", end.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
        o.addProperty("subscribed", subscription != null);
        o.addProperty("completed", subscription != null && subscription.get("completed").getAsBoolean());
        return o;
    }

    private static JsonObject find(PortalServer server, int id) {
        for (JsonElement e : server.data.getAsJsonArray("rotations")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray subscriptions(PortalServer server, JsonObject user) {
        JsonObject byUser = server.data.getAsJsonObject("rotation_subscriptions");
        String id = user.get("id").getAsString();
        if (!byUser.has(id)) {
            byUser.add(id, new JsonArray());
        }
        return byUser.getAsJsonArray(id);
    }

    private static JsonObject subscription(PortalServer server, JsonObject user, int rotationId) {
        for (JsonElement e : subscriptions(server, user)) {
            if (e.getAsJsonObject().get("id").getAsInt() == rotationId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
