package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The portal replacement's URLs for the content library: content_api categories_v2, search and content
 * (as DhContentApi builds them), the media files under /media/content/ and the offline
 * residency_content/content.json, all computed from seed "content".
 * Seed "content": {"categories": [{id, name, type ("service line" | "topic" | "content item"), parent},
 * and for a content item also title, content (HTML) and media [{type, url, thumbnail}]]}. A media url
 * without a scheme is a path on this server.
 */
class ContentRoutes {

    static void register(PortalServer server) {
        // {"success":true,"list":[{id,name,type}]}
        server.on("GET", "/content_api/categories_v2/{id}", true, req -> {
            JsonObject category = node(server, req.param("id"));
            if (category == null || isItem(category)) {
                return PortalServer.Response.fail(404, "No category " + req.param("id"));
            }
            JsonObject body = new JsonObject();
            body.addProperty("success", true);
            body.add("list", children(server, req.param("id")));
            return PortalServer.Response.json(body);
        });

        // {"success":true,"categories":[{id,name,type}]}: the topics and items below the service line whose
        // name or title holds the query, ignoring case.
        server.on("GET", "/content_api/search/{id}", true, req -> {
            String query = req.query("query") == null ? "" : req.query("query").toLowerCase(Locale.US);
            JsonArray found = new JsonArray();
            for (JsonElement e : categories(server)) {
                JsonObject c = e.getAsJsonObject();
                if (isBelow(server, c, req.param("id")) && (contains(c, "name", query) || contains(c, "title", query))) {
                    found.add(row(c));
                }
            }
            return PortalServer.ok("categories", found);
        });

        // {"success":true,"content":{id,name,title,content,media:[{type,url,thumbnail}]}}
        server.on("GET", "/content_api/content/{id}", true, req -> {
            JsonObject item = node(server, req.param("id"));
            if (item == null || !isItem(item)) {
                return PortalServer.Response.fail(404, "No content " + req.param("id"));
            }
            return PortalServer.ok("content", content(server, item));
        });

        // The offline file: "content_api/categories/{id}" -> {"list"} for every service line and
        // topic, "content_api/content/{id}" -> the bare content object for every item.
        server.on("GET", "/residency_content/content.json", true, req -> {
            JsonObject file = new JsonObject();
            for (JsonElement e : categories(server)) {
                JsonObject c = e.getAsJsonObject();
                String id = c.get("id").getAsString();
                if (isItem(c)) {
                    file.add("content_api/content/" + id, content(server, c));
                } else {
                    JsonObject list = new JsonObject();
                    list.add("list", children(server, id));
                    file.add("content_api/categories/" + id, list);
                }
            }
            return PortalServer.Response.json(file);
        });

        server.on("GET", "/media/content/{file}", false, req -> media(req.param("file")));
    }

    private static JsonArray categories(PortalServer server) {
        return server.data.getAsJsonObject("content").getAsJsonArray("categories");
    }

    private static JsonObject node(PortalServer server, String id) {
        for (JsonElement e : categories(server)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String parent(JsonObject c) {
        return c.has("parent") ? c.get("parent").getAsString() : null;
    }

    private static boolean isItem(JsonObject c) {
        return c.get("type").getAsString().equals("content item");
    }

    private static boolean isBelow(PortalServer server, JsonObject c, String ancestorId) {
        for (String p = parent(c); p != null; p = parent(node(server, p))) {
            if (p.equals(ancestorId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JsonObject c, String field, String query) {
        return c.has(field) && c.get(field).getAsString().toLowerCase(Locale.US).contains(query);
    }

    /** A copy of the object with only these keys (the glossary routes use it too). */
    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            o.add(key, from.get(key));
        }
        return o;
    }

    private static JsonObject row(JsonObject c) {
        return pick(c, "id", "name", "type");
    }

    private static JsonArray children(PortalServer server, String id) {
        JsonArray list = new JsonArray();
        for (JsonElement e : categories(server)) {
            if (id.equals(parent(e.getAsJsonObject()))) {
                list.add(row(e.getAsJsonObject()));
            }
        }
        return list;
    }

    private static JsonObject content(PortalServer server, JsonObject item) {
        JsonObject o = pick(item, "id", "name", "title", "content");
        JsonArray media = new JsonArray();
        if (item.has("media")) {
            for (JsonElement e : item.getAsJsonArray("media")) {
                JsonObject m = e.getAsJsonObject().deepCopy();
                for (String key : new String[] {"url", "thumbnail"}) {
                    if (m.has(key) && !m.get(key).getAsString().contains("://")) {
                        m.addProperty(key, server.url() + m.get(key).getAsString());
                    }
                }
                media.add(m);
            }
        }
        o.add("media", media);
        return o;
    }

    /** Small test files made on request, by the name's extension. */
    private static PortalServer.Response media(String file) throws Exception {
        if (file.endsWith(".png")) {
            BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(file.contains("thumb") ? new Color(0x37474F) : new Color(0x1565C0));
            g.fillRect(0, 0, 320, 200);
            g.setColor(Color.WHITE);
            g.drawString(file, 20, 100);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return PortalServer.Response.bytes("image/png", out.toByteArray());
        }
        if (file.endsWith(".wav")) {
            return PortalServer.Response.bytes("audio/wav", wav(3));
        }
        if (file.endsWith(".pdf")) {
            return PortalServer.Response.bytes("application/pdf", pdf(file));
        }
        if (file.endsWith(".mp4")) {
            // Only the container's first box: enough for the app, which passes the url on to VideoView.
            byte[] ftyp = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'm', 'p', '4', '1'};
            return PortalServer.Response.bytes("video/mp4", ftyp);
        }
        return PortalServer.Response.fail(404, "No media " + file);
    }

    /** An 8 kHz 8-bit mono tone of the given seconds. */
    private static byte[] wav(int seconds) {
        int rate = 8000;
        int n = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + n);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        writeInt(out, rate);
        writeInt(out, rate);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, n);
        for (int i = 0; i < n; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** A one-page PDF that shows the file name. */
    private static byte[] pdf(String title) {
        String stream = "BT /F1 18 Tf 72 720 Td (" + title + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
