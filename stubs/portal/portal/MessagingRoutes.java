package portal;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The portal replacement's messaging: the chats a user is in (chats, chats/{guid}, its messages
 * since a time, POST chats to start one), picture upload (POST media, served back under
 * /chat_media/) and the socket.io 0.9 chat socket. Seed "chats": {"guid", "subject", "user_ids",
 * "disabled", optional "sent_to", "messages":[{"user_id", "message", "time", "media",
 * "media_type"}]}.
 *
 * The socket's handshake names the account ("authorization" header: a sessions token) and the room
 * ("chat_guid" header). "sendchat" [{message, media, media_type}] stores a message from that account
 * and sends "updatechat" [{id, username, message, time, media, media_type}] to everyone in the room,
 * the sender included.
 */
class MessagingRoutes {

    static void register(PortalServer server) throws Exception {
        Map<String, byte[]> media = new ConcurrentHashMap<>();

        server.on("GET", "/api2/chats", true, req -> {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : server.data.getAsJsonArray("chats")) {
                if (isMember(e.getAsJsonObject(), req.user)) {
                    mine.add(e.getAsJsonObject());
                }
            }
            mine.sort(Comparator.comparingLong(MessagingRoutes::lastTime).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject chat : mine) {
                list.add(chatJson(server, chat, req.user));
            }
            return PortalServer.ok("chats", list);
        });
        server.on("GET", "/api2/chats/{guid}", true, req -> {
            JsonObject chat = find(server, "chats", "guid", req.param("guid"));
            return isMember(chat, req.user) ? PortalServer.ok("chat", chatJson(server, chat, req.user))
                    : PortalServer.Response.fail(404, "No such chat.");
        });
        server.on("GET", "/api2/chats/{guid}/messages", true, req -> {
            JsonObject chat = find(server, "chats", "guid", req.param("guid"));
            if (!isMember(chat, req.user)) {
                return PortalServer.Response.fail(404, "No such chat.");
            }
            long since = req.query("since") == null ? 0 : Long.parseLong(req.query("since"));
            JsonArray list = new JsonArray();
            for (JsonElement e : chat.getAsJsonArray("messages")) {
                if (e.getAsJsonObject().get("time").getAsLong() > since) {
                    JsonObject m = e.getAsJsonObject().deepCopy();
                    m.addProperty("username", fullName(find(server, "users", "id", m.get("user_id").getAsInt())));
                    list.add(m);
                }
            }
            return PortalServer.ok("messages", list);
        });
        server.on("POST", "/api2/chats", true, req -> {
            JsonObject body = req.json();
            JsonArray ids = new JsonArray();
            ids.add(req.user.get("id"));
            for (JsonElement id : body.getAsJsonArray("users")) {
                if (find(server, "users", "id", id.getAsInt()) == null) {
                    return PortalServer.Response.fail(404, "No user with id " + id + ".");
                }
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
            JsonObject chat = new JsonObject();
            chat.addProperty("guid", UUID.randomUUID().toString());
            chat.add("subject", body.get("subject"));
            chat.add("user_ids", ids);
            chat.addProperty("disabled", false);
            chat.add("messages", new JsonArray());
            chat.getAsJsonArray("messages").add(message(req.user, body.get("message"), body.get("media"), body.get("media_type")));
            server.data.getAsJsonArray("chats").add(chat);
            return PortalServer.ok("chat", chatJson(server, chat, req.user));
        });
        server.on("POST", "/api2/media", true, req -> {
            byte[] file = filePart(req);
            if (file == null) {
                return PortalServer.Response.fail(400, "No file in the upload.");
            }
            String name = UUID.randomUUID() + ".jpg";
            media.put(name, file);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("media_url", server.url() + "chat_media/" + name);
            return PortalServer.Response.json(o);
        });
        server.on("GET", "/chat_media/{name}", false, req -> media.containsKey(req.param("name"))
                ? PortalServer.Response.bytes("image/jpeg", media.get(req.param("name")))
                : PortalServer.Response.fail(404, "No such file."));

        startSocket(server);
    }

    private static void startSocket(PortalServer server) throws Exception {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        int port = server.socketPort;
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        config.setPort(port);
        config.setAuthorizationListener(data -> {
            synchronized (server) {
                return isMember(find(server, "chats", "guid", header(data, "chat_guid")), server.account(header(data, "authorization")));
            }
        });
        SocketIOServer socket = new SocketIOServer(config);
        socket.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                super.initChannel(ch);
                // netty-socketio closes the connection after the handshake although its answer says keep-alive; the
                // app's client (AndroidAsync) may then send the WebSocket upgrade on that closing connection. So the
                // handshake answer says close. It also writes that answer before it records the session, so an upgrade
                // arriving first is answered and closed without its connect frame: every write, flush and close leaves
                // through the event loop's queue, after the handler that asked for it has finished.
                ch.pipeline().addAfter(HTTP_ENCODER, "handshake-close", new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                        if (msg instanceof HttpResponse && ((HttpResponse) msg).getStatus().code() == 200) {
                            HttpHeaders.setKeepAlive((HttpResponse) msg, false);
                        }
                        ctx.executor().execute(() -> ctx.write(msg, promise));
                    }

                    @Override
                    public void flush(ChannelHandlerContext ctx) {
                        ctx.executor().execute(ctx::flush);
                    }

                    @Override
                    public void close(ChannelHandlerContext ctx, ChannelPromise promise) {
                        ctx.executor().execute(() -> ctx.close(promise));
                    }
                });
            }
        });
        socket.addConnectListener(client -> client.joinRoom(header(client.getHandshakeData(), "chat_guid")));
        socket.addEventListener("sendchat", Map.class, (client, data, ack) -> {
            String guid = header(client.getHandshakeData(), "chat_guid");
            Map<String, Object> out = new LinkedHashMap<>();
            synchronized (server) {
                JsonObject account = server.account(header(client.getHandshakeData(), "authorization"));
                JsonObject chat = find(server, "chats", "guid", guid);
                JsonObject sent = PortalServer.GSON.toJsonTree(data).getAsJsonObject();
                JsonObject m = message(account, sent.get("message"), sent.get("media"), sent.get("media_type"));
                chat.getAsJsonArray("messages").add(m);
                out.put("id", account.get("id").getAsInt());
                out.put("username", fullName(account));
                out.put("time", m.get("time").getAsLong());
                for (String key : new String[] {"message", "media", "media_type"}) {
                    if (m.has(key)) {
                        out.put(key, m.get(key).getAsString());
                    }
                }
            }
            socket.getRoomOperations(guid).sendEvent("updatechat", out);
        });
        socket.start();
        server.socketPort = port;
        server.closeables.add(() -> {
            // stop() waits out netty's 2-s quiet period for each of its two thread groups; end them at once first
            for (String group : new String[] {"bossGroup", "workerGroup"}) {
                Field f = SocketIOServer.class.getDeclaredField(group);
                f.setAccessible(true);
                ((EventLoopGroup) f.get(socket)).shutdownGracefully(0, 0, TimeUnit.SECONDS);
            }
            socket.stop();
        });
    }

    /** A stored message from the account, now; null or empty fields are left out. */
    private static JsonObject message(JsonObject account, JsonElement text, JsonElement media, JsonElement mediaType) {
        JsonObject m = new JsonObject();
        m.add("user_id", account.get("id"));
        m.addProperty("time", System.currentTimeMillis() / 1000);
        String[] keys = {"message", "media", "media_type"};
        JsonElement[] values = {text, media, mediaType};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null && !values[i].isJsonNull() && !values[i].getAsString().isEmpty()) {
                m.add(keys[i], values[i]);
            }
        }
        return m;
    }

    /** A chat as the viewer sees it: its members in full, and sent_to naming the others. */
    private static JsonObject chatJson(PortalServer server, JsonObject chat, JsonObject viewer) {
        JsonObject o = new JsonObject();
        o.add("guid", chat.get("guid"));
        o.add("subject", chat.get("subject"));
        o.add("disabled", chat.get("disabled"));
        JsonArray users = new JsonArray();
        List<String> others = new ArrayList<>();
        for (JsonElement id : chat.getAsJsonArray("user_ids")) {
            JsonObject account = find(server, "users", "id", id.getAsInt());
            users.add(ShellRoutes.publicUser(account));
            if (id.getAsInt() != viewer.get("id").getAsInt()) {
                others.add(fullName(account));
            }
        }
        o.add("users", users);
        o.addProperty("sent_to", chat.has("sent_to") ? chat.get("sent_to").getAsString() : String.join(", ", others));
        return o;
    }

    private static boolean isMember(JsonObject chat, JsonObject account) {
        return chat != null && account != null && chat.getAsJsonArray("user_ids").contains(account.get("id"));
    }

    /** The chat of that guid or the account of that id: the entry of the seed list whose key has the value, or null. */
    private static JsonObject find(PortalServer server, String list, String key, Object value) {
        for (JsonElement e : server.data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(String.valueOf(value))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String fullName(JsonObject account) {
        return account.get("first_name").getAsString() + " " + account.get("last_name").getAsString();
    }

    private static long lastTime(JsonObject chat) {
        long last = 0;
        for (JsonElement e : chat.getAsJsonArray("messages")) {
            last = Math.max(last, e.getAsJsonObject().get("time").getAsLong());
        }
        return last;
    }

    private static String header(HandshakeData data, String name) {
        for (Map.Entry<String, List<String>> e : data.getHeaders().entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /** The bytes of the multipart body's file part, or null. */
    private static byte[] filePart(PortalServer.Request req) {
        String type = req.headers.getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!m.find()) {
            return null;
        }
        String text = new String(req.body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("filename=");
        int end = text.indexOf("\r\n--" + m.group(1), part);
        if (part < 0 || end < 0) {
            return null;
        }
        return Arrays.copyOfRange(req.body, text.indexOf("\r\n\r\n", part) + 4, end);
    }
}
