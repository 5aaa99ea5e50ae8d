/*
 * Shows the signed-in user's chats in a list and opens the chat screen for a row or for a new
 * message. onCreateView finds the list and wires both clicks, onActivityCreated attaches the
 * adapter, and onResume fetches the chats with the auth header, parses the "chats" array and hands
 * it to the adapter. The loading view is shown when a fetch starts and hidden on success, error
 * and exception alike.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.messaging.Chat;
import com.ixrilix.residency.utils.Utils;
import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * The right drawer: the user's chats (GET chats, reloaded each time the screen resumes). A row
 * opens its chat; the new-message button opens an empty one.
 */
public class FragmentMessagingInbox extends BaseFragment {

	/**
	 * Set in onCreateView; the adapter is attached later, in onActivityCreated, which the fragment
	 * lifecycle calls after the view exists.
	 */
	private ListView mList;
	private InboxAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_messaging_inbox, container, false);
		mList = (ListView) v.findViewById(R.id.messaging_inbox_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's Chat is passed to the chat screen; the adapter is set by the time a
				// row can be clicked.
				startActivity(ActivityMessagingChat.getActivityIntent(mActivity, mAdapter.getItem(position), null));
			}
		});
		v.findViewById(R.id.messaging_inbox_btn_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null chat makes the chat screen start as a new, empty one.
				startActivity(ActivityMessagingChat.getActivityIntent(mActivity, null, null));
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new InboxAdapter(mActivity);
		mList.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from a chat screen reloads the list.
		retrieveChats();
	}

	private void retrieveChats() {
		String url = MessagingApi.constructChatsUrl(null);
		Utils.setViewVisibility(mLoadingView, true);
		MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).asJsonObject()
			.setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
				@Override
				protected void onException(Exception e) {
					Utils.setViewVisibility(mLoadingView, false);
				}

				@Override
				protected void onError() {
					Utils.setViewVisibility(mLoadingView, false);
				}

				@Override
				protected void onSuccess(JsonObject result) {
					// The anonymous TypeToken keeps the List<Chat> element type, which a plain
					// List.class would lose to generic erasure.
					List<Chat> chats = mGson.fromJson(result.get("chats"), new TypeToken<List<Chat>>() {}.getType());
					mAdapter.addAll(chats, true, true);
					Utils.setViewVisibility(mLoadingView, false);
				}
			});
	}

	private class InboxAdapter extends NchBaseAdapter<Chat> {

		public InboxAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when the list has no recycled row to reuse; a recycled row just gets
			// new text.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_messaging_inbox, parent, false);
			}
			Chat chat = items.get(position);
			((TextView) convertView.findViewById(R.id.item_messaging_inbox_subject)).setText(chat.getSubject());
			((TextView) convertView.findViewById(R.id.item_messaging_inbox_to)).setText(chat.getSentTo());
			return convertView;
		}
	}
}
