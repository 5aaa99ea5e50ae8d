package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The portal replacement's URLs for the app shell: sign-in (sessions), the signed-in user's profile, the push
 * device, quick links and homepage links.
 */
class ShellRoutes {

    static void register(PortalServer server) {
        server.on("POST", "/api2/sessions", false, req -> {
            JsonObject body = req.json();
            for (JsonElement e : server.data.getAsJsonArray("users")) {
                JsonObject account = e.getAsJsonObject();
                if (account.get("email").getAsString().equalsIgnoreCase(string(body, "email"))
                        && account.get("password").getAsString().equals(string(body, "password"))) {
                    if (!string(body, "push_token").isEmpty()) {
                        account.addProperty("push_token", string(body, "push_token"));
                    }
                    return PortalServer.ok("token", new JsonPrimitive(server.issueToken(account)));
                }
            }
            return PortalServer.Response.fail(200, "The email or password is incorrect.");
        });
        server.on("GET", "/api2/profiles", true, req -> profiles(server, req.user));
        server.on("PUT", "/api2/profiles", true, req -> {
            req.user.addProperty("password", string(req.json(), "password"));
            req.user.addProperty("needs_new_password", false);
            return profiles(server, req.user);
        });
        server.on("PUT", "/api2/devices", true, req -> {
            req.user.addProperty("push_token", string(req.json(), "push_token"));
            return PortalServer.ok(null, null);
        });
        server.on("GET", "/api2/quick_links", true, req -> PortalServer.ok("quick_links", server.data.get("quick_links")));
        server.on("GET", "/api2/homepage_links", true,
                req -> PortalServer.ok("homepage_links", server.data.get("homepage_links")));
    }

    /** An account as the app sees it: without its password and push token. */
    static JsonObject publicUser(JsonObject account) {
        JsonObject user = account.deepCopy();
        user.remove("password");
        user.remove("push_token");
        return user;
    }

    private static PortalServer.Response profiles(PortalServer server, JsonObject account) {
        JsonObject user = publicUser(account);
        RotationRoutes.addRotations(server, user);
        JsonArray list = new JsonArray();
        list.add(user);
        return PortalServer.ok("profiles", list);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
