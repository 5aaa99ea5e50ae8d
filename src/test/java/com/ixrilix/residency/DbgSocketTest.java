package com.ixrilix.residency;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class DbgSocketTest {
    @Test
    public void connect() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PortalServer server = TestPortal.server();
        System.out.println("socket port " + server.socketPort);
        SocketIORequest request = new SocketIORequest("http://127.0.0.1:" + server.socketPort + "/chat-rounds");
        request.setHeader("authorization", server.issueToken(ShellTest.account("sam@example.com")));
        request.setHeader("chat_guid", "chat-rounds");
        try {
            SocketIOClient client = SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), request, (e, c) -> {
                System.out.println("CALLBACK " + e + " " + c);
            }).get(10, TimeUnit.SECONDS);
            System.out.println("CONNECTED " + client.isConnected());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
