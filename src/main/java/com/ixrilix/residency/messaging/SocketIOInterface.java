package com.ixrilix.residency.messaging;

import org.json.JSONArray;

public interface SocketIOInterface {

	/**
	 * Called when our {@link com.github.nkzawa.socketio.client.Socket} has
	 * successfully completed the handshake and connected to our server.
	 * <br/>
	 * <br/>
	 */
	public void onConnect();

	/**
	 * Called after {@link com.github.nkzawa.socketio.client.Socket} is
	 * disconnected from our server.
	 * <br/>
	 * <br/>
	 *
	 * @param graceful True, if the disconnect was graceful, or otherwise false.
	 */
	public void	onDisconnect(boolean graceful);

	/**
	 * Called after the <code>ROOM</code> changes from the provided JSONArray Object.
	 * <br/>
	 * <br/>
	 *
	 * @param ary The new chat room to enter.
	 */
	public void onChangeRoom(JSONArray ary);

	/**
	 * Called upon an update to a chatroom.
	 * <br/>
	 * <br/>
	 *
	 * @param ary The update data.
	 */
	public void onUpdateChat(JSONArray ary);

	/**
	 * Called when a chat message has been sent.
	 * <br/>
	 * <br/>
	 *
	 * @param ary The sent message data.
	 */
	public void onSendChat(JSONArray ary);

	/**
	 * Called when our {@link com.github.nkzawa.socketio.client.Socket} has
	 * errored.
	 * <br/>
	 * <br/>
	 *
	 * @param err The {@link Error} to handle.
	 * @param e   The {@link Exception} e If, for whatever reason, there is not an {@link Exception}, this can be passed in as null.
	 */
	public void onError(Error err, Exception e);

	/**
	 * Inside this interface this enum hides java.lang.Error, so Error in onError and its doc means
	 * this type.
	 */
	public enum Error {
		EVENT_NULL, ARGS_NULL, EXCEPTION, CLIENT_NULL
	}

}
