package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The portal replacement's URLs for one area of the app: the glossary (seed "glossaries": words with their
 * "service_line") and the calculators list (seed "calculators": {id, name}).
 */
class GlossaryCalculatorRoutes {

    static void register(PortalServer server) {
        // The words of one service line: {"success":true,"glossaries":[{id, word, definition}]}.
        server.on("GET", "/api2/glossaries/{serviceLine}", true, req -> {
            JsonArray words = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("glossaries")) {
                JsonObject g = e.getAsJsonObject();
                if (g.get("service_line").getAsString().equals(req.param("serviceLine"))) {
                    words.add(word(g));
                }
            }
            return PortalServer.ok("glossaries", words);
        });

        // One word by its id, as a bare object (the app parses the body as a Glossary).
        server.on("GET", "/api2/glossaries", true, req -> {
            String id = req.query("word_id");
            for (JsonElement e : server.data.getAsJsonArray("glossaries")) {
                JsonObject g = e.getAsJsonObject();
                if (g.get("id").getAsString().equals(id)) {
                    return PortalServer.Response.json(word(g));
                }
            }
            return PortalServer.Response.fail(404, "No glossary word " + id);
        });

        server.on("GET", "/api2/calculators", true,
                req -> PortalServer.ok("calculators", server.data.getAsJsonArray("calculators")));
    }

    private static JsonObject word(JsonObject g) {
        return ContentRoutes.pick(g, "id", "word", "definition");
    }
}
