/*
 * Wraps one AndroidAsync socket.io connection for a chat. connect builds the handshake with the
 * stored auth token and the url's last path segment as the chat guid. When the connection
 * completes it keeps the client, subscribes to updatechat and to disconnects, then tells the
 * listener it is connected. Listener calls from these socket callbacks are posted through a
 * main-looper Handler, while emitSendChat reports its errors on the caller's thread. disconnect,
 * reconnect and emitSendChat have no client to act on until a connect has succeeded.
 */
package com.ixrilix.residency;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.ixrilix.residency.messaging.Message;
import com.ixrilix.residency.messaging.SocketIOInterface;
import com.ixrilix.residency.utils.PreferenceUtils;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat socket of one conversation (socket.io 0.9 through AndroidAsync). The url is
 * CHAT_URL + guid; the handshake carries the "authorization" and "chat_guid" headers. Every
 * callback reaches the listener on the main thread.
 */
public class DhSocketIOClient {

	public static final String TAG = "DhSocketIOClient";
	public static final String EVENT_SEND_CHAT = "sendchat";
	public static final String EVENT_UPDATE_CHAT = "updatechat";

	private final Context mContext;
	private final SocketIOInterface mListener;
	private final String mUrl;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written on the socket's callback thread and read from the caller's thread, hence volatile;
	 * it stays null until a connect succeeds.
	 */
	private volatile SocketIOClient mClient;

	public DhSocketIOClient(Context ctx, SocketIOInterface listener, String url) {
		mContext = ctx;
		mListener = listener;
		mUrl = url;
	}

	public void connect() {
		SocketIORequest request = new SocketIORequest(mUrl);
		request.setHeader("authorization", PreferenceUtils.getAuthToken(mContext));
		// For a url ending in /abc123 the chat_guid header is abc123.
		request.setHeader("chat_guid", Uri.parse(mUrl).getLastPathSegment());
		SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), request, new ConnectCallback() {
			@Override
			public void onConnectCompleted(final Exception e, SocketIOClient client) {
				if (e != null) {
					Log.e(TAG, "Could not connect to " + mUrl, e);
					post(new Runnable() {
						public void run() {
							mListener.onError(SocketIOInterface.Error.EXCEPTION, e);
						}
					});
					// After a failed connect mClient keeps its earlier value, which is null on the
					// first try.
					return;
				}
				// The client is stored before the listeners are registered and before onConnect is
				// posted, so the listener can emit as soon as it hears of the connection.
				mClient = client;
				client.on(EVENT_UPDATE_CHAT, new EventCallback() {
					public void onEvent(final JSONArray args, Acknowledge ack) {
						post(new Runnable() {
							public void run() {
								mListener.onUpdateChat(args);
							}
						});
					}
				});
				client.setDisconnectCallback(new DisconnectCallback() {
					public void onDisconnect(final Exception e) {
						post(new Runnable() {
							public void run() {
								// A null exception means no error caused the disconnect, and that
								// is reported as true.
								mListener.onDisconnect(e == null);
							}
						});
					}
				});
				post(new Runnable() {
					public void run() {
						mListener.onConnect();
					}
				});
			}
		});
	}

	public boolean isConnectedToSocket() {
		return mClient != null && mClient.isConnected();
	}

	public void disconnect() {
		if (mClient != null) {
			mClient.disconnect();
		}
	}

	public void reconnect() {
		if (mClient != null) {
			mClient.reconnect();
		}
	}

	/**
	 * Sends the message's exposed fields as the event's one argument; the server answers with
	 * "updatechat" to everyone in the room, the sender included.
	 */
	public void emitSendChat(final Message message) {
		// This path calls the listener directly on the calling thread, not through the Handler.
		if (mClient == null) {
			mListener.onError(SocketIOInterface.Error.CLIENT_NULL, null);
			return;
		}
		try {
			String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(message);
			// socket.io event arguments are a JSON array, and the message object is its only
			// element.
			mClient.emit(EVENT_SEND_CHAT, new JSONArray().put(new JSONObject(json)));
		} catch (JSONException e) {
			mListener.onError(SocketIOInterface.Error.EXCEPTION, e);
		}
	}

	private void post(Runnable r) {
		mHandler.post(r);
	}
}
