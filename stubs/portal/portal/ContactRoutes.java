package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The portal replacement's URLs for the contacts screens: the department phone book (departments,
 * departments?query=) and the user directory (users/all, users/{type}?search=).
 */
class ContactRoutes {

    static void register(PortalServer server) {
        server.on("GET", "/api2/departments", true, req -> {
            String q = lower(req.query("query"));
            JsonArray result = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("departments")) {
                JsonObject dept = e.getAsJsonObject();
                if (q.isEmpty() || lower(dept.get("name").getAsString()).contains(q)) {
                    result.add(dept);
                    continue;
                }
                JsonArray contacts = new JsonArray();
                for (JsonElement c : dept.getAsJsonArray("contacts")) {
                    JsonObject contact = c.getAsJsonObject();
                    if (lower(contact.get("name").getAsString()).contains(q) || contact.get("phone").getAsString().contains(q)) {
                        contacts.add(contact);
                    }
                }
                if (contacts.size() > 0) {
                    JsonObject match = new JsonObject();
                    match.add("name", dept.get("name"));
                    match.add("contacts", contacts);
                    result.add(match);
                }
            }
            return PortalServer.ok("departments", result);
        });
        server.on("GET", "/api2/users/all", true, req -> users(server, null, ""));
        server.on("GET", "/api2/users/{type}", true, req -> users(server, req.param("type"), lower(req.query("search"))));
    }

    /**
     * The accounts, sorted by last name, whose name contains the search; type "residents" keeps
     * residents, any other type the rest (the app's two tabs).
     */
    private static PortalServer.Response users(PortalServer server, String type, String search) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            JsonObject account = e.getAsJsonObject();
            String name = lower(account.get("first_name").getAsString() + " " + account.get("last_name").getAsString());
            boolean resident = "residents".equalsIgnoreCase(account.get("type").getAsString());
            if ((type == null || resident == "residents".equalsIgnoreCase(type)) && name.contains(search)) {
                JsonObject user = ShellRoutes.publicUser(account);
                RotationRoutes.addRotations(server, user);
                list.add(user);
            }
        }
        list.sort(Comparator.comparing(u -> lower(u.get("last_name").getAsString())));
        JsonArray result = new JsonArray();
        list.forEach(result::add);
        return PortalServer.ok("users", result);
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US).trim();
    }
}
