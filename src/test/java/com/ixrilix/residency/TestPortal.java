package com.ixrilix.residency;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrilix.residency.utils.PreferenceUtils;

import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Test support: the portal replacement on free ports with the app pointed at it, a sign-in through its
 * POST sessions, and a bounded wait that runs the main looper while Ion's callbacks arrive.
 */
public final class TestPortal {

    private static PortalServer sServer;

    private TestPortal() {
    }

    /** The running replacement, started on first use. */
    public static synchronized PortalServer server() throws Exception {
        if (sServer == null) {
            sServer = PortalServer.start(0, 0);
        }
        sServer.pointAppHere();
        return sServer;
    }

    /** A replacement with its state seeded afresh. */
    public static synchronized PortalServer restart() throws Exception {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
        return server();
    }

    /** Signs in through POST sessions and stores the token where the app keeps it; returns the token. */
    public static String signIn(Context context, String email, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        HttpURLConnection connection = (HttpURLConnection) new URL(server().url() + "api2/sessions").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String token = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("token").getAsString();
            PreferenceUtils.setAuthToken(context, token);
            return token;
        }
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            Thread.sleep(20);
        }
    }
}
