/*
 * Handles each push. While a chat screen is open, it only refreshes through the bus. Otherwise it
 * builds a notification whose tap opens ActivityMessagingChat with the push's guid. The guid's
 * hash is both the PendingIntent request code and the notification id, so pushes for one chat
 * replace each other while different chats get separate entries.
 */
package com.ixrilix.residency.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.otto.BusProvider;
import com.ixrilix.residency.otto.UpdateMessagesEvent;
import com.ixrilix.residency.ui.ActivityMessagingChat;
import com.ixrilix.residency.utils.PreferenceUtils;

/**
 * The app's push receiver. A chat push ("chat_guid", "message") lets an open chat refresh
 * (UpdateMessagesEvent); otherwise it shows a notification that opens that chat.
 */
public class NchGcmReceiver extends GcmBaseReceiver {

	@Override
	public void onMessage(Intent i) {
		String guid = i.getStringExtra(MessagingApi.PATH_CHAT_GUID);
		// The check takes no guid, so while any chat screen is open, a push for any chat becomes a
		// refresh.
		if (PreferenceUtils.isInChat(mContext)) {
			BusProvider.post(new UpdateMessagesEvent());
			return;
		}
		Intent open = new Intent(mContext, ActivityMessagingChat.class);
		open.putExtra(MessagingApi.PATH_CHAT_GUID, guid);
		// The same guid gives the same hash: a second push for one chat reuses this request code
		// and id, so FLAG_UPDATE_CURRENT swaps in the new extras and notify replaces the earlier
		// notification.
		int id = guid.hashCode();
		PendingIntent pending = PendingIntent.getActivity(mContext, id, open, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(mContext.getString(R.string.dh_messaging_push_title))
				.setContentText(i.getStringExtra("message"))
				.setContentIntent(pending)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(TAG, id, builder.build());
	}

	@Override
	public void onError(Intent i) {
		Log.e(TAG, "Push send error: " + i.getExtras());
	}
}
