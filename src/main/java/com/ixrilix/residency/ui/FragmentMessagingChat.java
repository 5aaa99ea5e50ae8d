/*
 * Runs one messaging conversation screen in two modes: composing a new chat (subject, recipients,
 * first message) or viewing and replying in an existing chat identified by a guid. For an existing
 * chat, the message history loads over HTTP and a realtime socket is then opened. The fragment
 * receives that socket's callbacks itself and feeds incoming messages into the list adapter. A new
 * chat is posted over HTTP; when the server returns the created chat, its guid switches the screen
 * to existing-chat mode and the socket is opened. Pictures pass through background tasks that
 * first resize and save, then upload, and the returned media is sent as a message. Connection
 * state is shared by mSocketIO, mConnectionAttempted, the retry counters and a network receiver
 * that is registered in onStart and unregistered in onStop.
 */
package com.ixrilix.residency.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlato.lib.images.DhImageUtils;
import com.ixlato.lib.multipart.DhMultipartUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.socketio.SocketIORequest;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DatabaseQueries;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.DhSocketIOClient;
import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.adapter.AddAttachmentAdapter;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.messaging.Chat;
import com.ixrilix.residency.messaging.Media;
import com.ixrilix.residency.messaging.Message;
import com.ixrilix.residency.messaging.SocketIOInterface;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.messaging.api.ChatApiResponse;
import com.ixrilix.residency.messaging.api.MessageApiResponse;
import com.ixrilix.residency.messaging.api.UserApiResponse;
import com.ixrilix.residency.otto.BusProvider;
import com.ixrilix.residency.otto.UpdateMessagesEvent;
import com.ixrilix.residency.otto.UserAlteredEvent;
import com.ixrilix.residency.utils.PreferenceUtils;
import com.ixrilix.residency.utils.Utils;
import com.ixrilix.residency.widget.FlowLayout;
import com.ixrilix.residency.widget.GestureImageViewFragment;
import com.ixrilix.residency.widget.RecipientChip;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import timber.log.Timber;

/**
 * Button clicks arrive through onClick. Socket events arrive through the SocketIOInterface methods
 * below: onUpdateChat, onConnect, onDisconnect and onError.
 */
public class FragmentMessagingChat extends BaseFragment implements View.OnClickListener, SocketIOInterface {

	public static final String TAG = "FragmentMessagingChat";
	private static final String CHAT_ITEM = "chat";
	private static final String SEARCH_GROUP = "search";
	/**
	 * Delay in milliseconds before the first retry that onError schedules. It doubles after each
	 * scheduled retry.
	 */
	private static final int SOCKET_CONNECTION_BACKOFF_INIT = 2 * 1000;
	/**
	 * Number of retries onError schedules before further errors only show a toast.
	 */
	private static final int MAX_SOCKET_CONNECTION_ATTEMPTS = 5;

	private ListView mListChat;
	private EditText mFieldEntry, mFieldSubject;
	private LinearLayout mLayoutSubject, mLayoutSubmit;
	private ImageView mBtnAddTo, mBtnCancel;
	private MultiAutoCompleteTextView mFieldTo;
	/**
	 * Identifies the chat. It is null while no chat exists yet, which makes this screen a
	 * new-message composer. It is set from the arguments, from saved state, or from the chat
	 * returned by submitNewMessageIon.
	 */
	private String mGuid;
	private DhSocketIOClient mSocketIO;
	private MessageAdapter mAdapterMessages;
	/**
	 * Set by onDisconnect when the client asks to reconnect. onStart consumes it by rebuilding and
	 * connecting.
	 */
	private boolean mReconnectToSocket;
	private User mUser, mUserRecipient;
	/**
	 * Users of the chat, or the users chosen for a new one. Incoming messages are matched to a
	 * sender here by remote id.
	 */
	private List<User> mRecipients;
	private List<User> mAllUsers;
	private List<User> mSearchResults;
	private SearchAdapter mAdapterSearch;
	/**
	 * Cleared while the To field is rewritten from code, so the text watcher does not start a
	 * search for that text.
	 */
	private boolean mAllowSearch;
	/**
	 * When true, the next successful search opens the dropdown. It is reset to false after every
	 * non-null search result.
	 */
	private boolean mShowAll;
	private TextView mTvTitle;
	private View mDividerSubject;
	/**
	 * Set just before another activity is started for a result. The delayed reconnect in
	 * onDisconnect skips one reconnect while it is set, then clears it.
	 */
	private boolean mDontReconnect;
	private UploadImageFileTask mUploadImageTask;
	private PrepareImageFromUriTask mPrepUriTask;
	private PrepareImageFromBitmapTask mPrepBitmapTask;
	private Chat mChat;
	private File mFileImageFromCamera;
	private DhImageUtils mImageUtils;
	private ProgressDialog mDialogProgress;
	private DhMultipartUtils mMultipartUtils;
	private AddAttachmentAdapter mAdapterAttachment;
	private FlowLayout mLayoutRecipientBubbles;
	private View mDividerRecipients;
	/**
	 * True while composing a chat that has no guid. It becomes false once the server returns the
	 * created chat.
	 */
	private boolean mIsNewMessage;
	private TextView mTvTo;
	/**
	 * Set by checkDisableAdminMessage when the chat is disabled.
	 */
	private boolean mIsAdmin;
	private Handler mErrorConnectHandler = new Handler();
	private int mSocketConnectionAttemps;
	private int mSocketConnectionBackoff = SOCKET_CONNECTION_BACKOFF_INIT;
	/**
	 * True from attemptConnect until a disconnect, a retry or a network loss clears it.
	 * isConnectedToSocket treats it as connected, so no second connect starts while one is
	 * pending.
	 */
	private boolean mConnectionAttempted;
	private String mShareMsg;
	private ConnectionChangeReceiver mNetworkConnectionReceiver;

	/**
	 * Posted by onError after the backoff delay. It clears the pending flag first, so
	 * isConnectedToSocket reports only the socket's own state, and then builds and connects only
	 * if the socket is still not connected.
	 */
	private Runnable mErrorConnectRunnable = new Runnable() {
		@Override
		public void run() {
			mConnectionAttempted = false;
			if (!isConnectedToSocket()) {
				buildSocketIOIfNeeded();
				attemptConnect();
			}
		}
	};

	/**
	 * Opens an existing chat whose data is already at hand. onCreate takes the guid from it.
	 */
	public static FragmentMessagingChat newInstance(Chat chat) {
		FragmentMessagingChat frag = new FragmentMessagingChat();
		Bundle args = new Bundle();
		args.putParcelable(CHAT_ITEM, chat);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Starts a new message addressed to this user. With no guid, onCreate marks the screen as new
	 * and setupUi prefills the To field.
	 */
	public static FragmentMessagingChat newInstance(User user) {
		FragmentMessagingChat frag = new FragmentMessagingChat();
		Bundle args = new Bundle();
		args.putParcelable("recipient", user);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Opens a chat from its guid alone. onActivityCreated then fetches the chat before its
	 * messages.
	 */
	public static FragmentMessagingChat newInstance(String guid) {
		FragmentMessagingChat frag = new FragmentMessagingChat();
		Bundle args = new Bundle();
		args.putString("chat_guid", guid);
		frag.setArguments(args);
		return frag;
	}
	/**
	 * Starts a new message whose entry field onActivityCreated prefills with the shared text.
	 */
	public static FragmentMessagingChat newInstance(String share, Bitmap shareImage) {
		FragmentMessagingChat frag = new FragmentMessagingChat();
		Bundle args = new Bundle();
		args.putString(Intent.EXTRA_TEXT, share);
		args.putParcelable(Intent.EXTRA_STREAM, shareImage);
		frag.setArguments(args);
		return frag;
	}


	public FragmentMessagingChat() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mChat = args.getParcelable(CHAT_ITEM);
			if (mChat != null) {
				mGuid = mChat.getGuid();
			} else {
				mGuid = args.getString("chat_guid");
			}
			if (args.containsKey("recipient")) {
				mUserRecipient = args.getParcelable("recipient");
			}
			if(args.containsKey(Intent.EXTRA_TEXT)) {
				mShareMsg = args.getString(Intent.EXTRA_TEXT);
			}
		}
		if (mChat == null) {
			Log.d(TAG, "Chat guid pass in. GUID: " + mGuid);
		}
		// The logged-in user. Its remote id decides which messages count as sent by me, so several
		// methods below require it to be non-null.
		mUser = DatabaseQueries.getUser();
		if (mGuid == null) {
			mIsNewMessage = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_messaging_chat, parent, false);
		mListChat = (ListView) v.findViewById(R.id.dh_messaging_list_chat);
		mFieldEntry = (EditText) v.findViewById(R.id.dh_messaging_field);
		mFieldTo = (MultiAutoCompleteTextView) v.findViewById(R.id.dh_messaging_chat_field_to);
		mFieldSubject = (EditText) v.findViewById(R.id.dh_messaging_chat_field_subject);
		mLayoutSubject = (LinearLayout) v.findViewById(R.id.dh_messaging_chat_layout_subject);
		mLayoutSubmit = (LinearLayout) v.findViewById(R.id.dh_messaging_layout_submit);
		mBtnAddTo = (ImageView) v.findViewById(R.id.dh_messaging_chat_btn_add_to);
		ImageView btnCamera = (ImageView) v.findViewById(R.id.dh_messaging_chat_btn_camera);
		mBtnCancel = (ImageView) v.findViewById(R.id.dh_messaging_chat_btn_cancel);
		ImageView btnSend = (ImageView) v.findViewById(R.id.dh_messaging_chat_btn_send);
		mTvTitle = (TextView) v.findViewById(R.id.dh_messaging_chat_title);
		mDividerSubject = v.findViewById(R.id.dh_messaging_chat_divider_subject);
		mLayoutRecipientBubbles = (FlowLayout) v.findViewById(R.id.dh_messaging_chat_layout_recipients);
		mDividerRecipients = v.findViewById(R.id.dh_messaging_chat_divider_recipients);
		mTvTo = (TextView) v.findViewById(R.id.dh_messaging_chat_tv_to);

		mBtnAddTo.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		setupScrollListener();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupListView();
		// Runs before any restore so the disabled-chat layout applies when mChat came from the
		// arguments. On the guid-only path mChat is still null here, so retrieveChatItem calls it
		// again after loading.
		checkDisableAdminMessage();
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			if (mChat == null && mGuid != null)  {
				retrieveChatItem(true);
			} else {
				setupUi();
				if (!mIsNewMessage) {
					retrieveMessageList();
					buildSocketIOIfNeeded();
					attemptConnect();
				} else {
					// The user-list request starts before setupSearchAdapterWithChips creates
					// mAdapterSearch. Its callback writes into that adapter, so this relies on the
					// response arriving after the adapter exists.
					getAllUsersList();
					setupSearchAdapterWithChips();
				}
				if (mShareMsg != null) {
					mFieldEntry.setText(mShareMsg);
				}
			}
		}
	}

	private void setupListView() {
		// The adapter must exist before restoreState or a message load adds items to it.
		mAdapterMessages = new MessageAdapter(mActivity);
		mListChat.setAdapter(mAdapterMessages);
		mListChat.setOnItemClickListener(mOnMessageItemClickListener);
	}

	private void checkDisableAdminMessage() {
		// For a disabled chat, hides the entry and To fields and turns the To label into a
		// centered, bold notice that fills its parent. If the label has no layout params, new
		// match-parent params are created.
		if (mChat != null && mChat.isDisabled())  {
			Utils.setViewVisibility(mLayoutSubmit, false);
			Utils.setViewVisibility(mFieldTo, false);
			mTvTo.setText(getString(R.string.dh_messaging_admin_message));
			mTvTo.setGravity(Gravity.CENTER);
			mTvTo.setTypeface(null, Typeface.BOLD);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTvTo.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			} else {
				layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
				layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			}

			mTvTo.setLayoutParams(layoutParams);
			mIsAdmin = true;
		}
	}

	/**
	 * In this search mode, picking a user writes their name plus ", " into the To field and
	 * appends the user to mRecipients. Search is suspended during that write so the watcher
	 * ignores the new text. Typing reaches performSearch through mWatcherTo.
	 */
	private void setupSearchAdapter() {
		mSearchResults = new ArrayList<User>();
		mAllowSearch = true;
		mFieldTo.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		mFieldTo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAllowSearch = false;
				User user = mAdapterSearch.getItem(position);
				mFieldTo.setText(user.getFullName() + ", ");
				mFieldTo.setSelection(mFieldTo.getText().length());
				mAllowSearch = true;
				if (mRecipients == null) {
					mRecipients = new ArrayList<User>();
				}
				mRecipients.add(user);
			}
		});

		mAdapterSearch = new SearchAdapter(mActivity, new ArrayList<User>());
		mFieldTo.setAdapter(mAdapterSearch);
		mFieldTo.addTextChangedListener(mWatcherTo);

	}

	/**
	 * Fixed user-type value passed to constructUsersUrl.
	 */
	private String getUserType() {
		return "all";
	}

	/**
	 * Fetches the full user list, removes the excluded users with removeAdmin and replaces the
	 * search adapter's contents with the result. A null list in the response is logged and treated
	 * as empty. A null or malformed response is logged along with the URL.
	 */
	private void getAllUsersList() {
		String url = MessagingApi.constructUsersUrl(getUserType());
		MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).asJsonObject()
			.setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
				@Override
				protected void onException(Exception e) {
					Timber.tag(TAG).e(e,"");
				}

				@Override
				protected void onError() {}

				@Override
				protected void onSuccess(JsonObject result) {
					try {
						UserApiResponse response = mGson.fromJson(result, UserApiResponse.class);
						if (response == null) {
							Timber.tag(TAG).e("Error serializing result. JSON: %s", result.toString());
							logUrl();
							onError();
						} else {
							mAllUsers = response.getUsers();
							if (mAllUsers == null) {
								Timber.tag(TAG).e("User list was null: %s", result.toString());
								mAllUsers = new ArrayList<User>();
							}
							removeAdmin(mAllUsers);
							mAdapterSearch.addAll(mAllUsers, true, true);
						}
					} catch (JsonSyntaxException e) {
						Timber.tag(TAG).e("Error serializing result. JSON: %s", result.toString());
						logUrl();
						onException(e);
					}
				}
			});
	}

	/**
	 * Removes in place the user with remote id 1 and, when a logged-in user is known, that user as
	 * well. The first pass collects indexes in ascending order. The second pass subtracts the
	 * number already removed, because each removal shifts later items left. Example: for indexes 2
	 * and 5, it removes index 2 and then 5 − 1 = 4, which is the original item 5.
	 */
	private void removeAdmin(List<User> users) {
		List<Integer> itemsToRemove = new ArrayList<Integer>();
		int size = users.size();
		for (int i = 0; i < size; i++) {
			User user = users.get(i);
			Log.d(TAG, "User name: " + user.getFullName() + "; User id: " + user.getRemoteId());
			int id = user.getRemoteId();
			if (mUser != null) {
				if (id == 1 || id == mUser.getRemoteId()) {
					itemsToRemove.add(i);
				}
			} else {
				if (id == 1) {
					itemsToRemove.add(i);
				}
			}
		}

		int removeCount = 0;
		for (Integer integer : itemsToRemove) {
			int itemToRemove = integer - removeCount;
			if (itemToRemove < 0) {
				itemToRemove = 0;
			}
			users.remove(itemToRemove);
			removeCount++;
		}

	}

	/**
	 * Picking an entry adds a chip for the user, clears the field and appends the user to
	 * mRecipients. If the user was already a recipient, addRecipientToContainer toasts and removes
	 * the old entry, and the append here restores a single copy. No text watcher is attached, so
	 * matching comes from the adapter's own filter.
	 */
	private void setupSearchAdapterWithChips() {
		mFieldTo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAllowSearch = false;
				User user = mAdapterSearch.getItem(position);
				addRecipientToContainer(user, true);
				mFieldTo.setText("");
				mAllowSearch = true;
				if (mRecipients == null) {
					mRecipients = new ArrayList<User>();
				}
				mRecipients.add(user);
			}
		});

		mFieldTo.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// mAllUsers may still be null here. SearchAdapter then starts with its own empty list.
		mAdapterSearch = new SearchAdapter(mActivity, mAllUsers);
		mFieldTo.setAdapter(mAdapterSearch);
	}

	/**
	 * Restores the mode, the chat and its guid, and the camera file. The message list and scroll
	 * position are restored only for an existing chat, and then the UI is set up. The socket is
	 * not connected here; onResume does that because it finds mSocketIO null.
	 */
	private void restoreState(Bundle savedState) {
		if (savedState != null) {
			mIsNewMessage = savedState.getBoolean("is_new_message");
			// A chat created on this screen is in no argument, so its guid comes from the saved chat.
			if (savedState.getParcelable(CHAT_ITEM) != null) {
				mChat = savedState.getParcelable(CHAT_ITEM);
				mGuid = mChat.getGuid();
			}
			mFileImageFromCamera = (File) savedState.getSerializable("camera_file");
			if (!mIsNewMessage) {
				List<Message> messages = savedState.getParcelableArrayList("message_list");
				if (messages != null)  {
					mAdapterMessages.addAll(messages, true, true);
				}

				// Reads the values written by onSaveInstanceState.
				int scrollPos = savedState.getInt("lv_scroll_pos");
				int scrollTop = savedState.getInt("lv_scroll_top");
				mListChat.setSelectionFromTop(scrollPos, scrollTop);
			}
			setupUi();
		}
	}

	/**
	 * Tapping a message that has a media URL opens the picture in a full-screen fragment.
	 * Text-only messages do nothing.
	 */
	private AdapterView.OnItemClickListener mOnMessageItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Message message = mAdapterMessages.getItem(position);
			String mediaUrl = message.getMedia();
			if (!TextUtils.isEmpty(mediaUrl)) {
				GestureImageViewFragment frag = GestureImageViewFragment.newInstance(mediaUrl);
				mActivity.addFragment(frag, "GestureImageViewFragment", true, false);
			}
		}
	};

	private void setupScrollListener() {
	}

	@Override
	public void onResume() {
		super.onResume();
		BusProvider.register(this);
		PreferenceUtils.setIsInChat(mActivity, true);
		if (mSocketIO == null) {
			mReconnectToSocket = true;
			buildSocketIOIfNeeded();
			attemptConnect();
			mReconnectToSocket = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ArrayList<Message> messages = (ArrayList<Message>) mAdapterMessages.getAllItems();
		outState.putParcelableArrayList("message_list", messages);
		outState.putParcelable(CHAT_ITEM, mChat);
		outState.putBoolean("is_new_message", mIsNewMessage);
		// Kept because the activity may be recreated while the camera app runs. Case 105 in
		// onActivityResult needs this file.
		outState.putSerializable("camera_file", mFileImageFromCamera);
		//Save position
		outState.putInt("lv_scroll_pos", mListChat.getFirstVisiblePosition());
		outState.putInt("lv_scroll_top", mListChat.getTop());
	}

	/**
	 * Returns true while a connect attempt is pending, not only when the socket reports a
	 * connection. Callers use it to avoid starting a second connect.
	 */
	private boolean isConnectedToSocket() {
		return mConnectionAttempted || (mSocketIO != null && mSocketIO.isConnectedToSocket());
	}

	/**
	 * Does nothing when no socket is built, as happens before a guid exists.
	 */
	private void attemptConnect() {
		if (mSocketIO != null) {
			mSocketIO.connect();
			mConnectionAttempted = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.unregister(this);
		PreferenceUtils.setIsInChat(mActivity, false);
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		mDialogProgress = null;
	}

	@Subscribe
	public void onUserAltered(UserAlteredEvent event) {
		if (event != null && event.user != null)  {
			mUser = event.user;
		}
	}

	/**
	 * A chat push while this screen is open (NchGcmReceiver) reloads the messages.
	 */
	@Subscribe
	public void onUpdateMessages(UpdateMessagesEvent event) {
		// Only an existing chat can reload, because retrieveMessageList throws without a guid.
		if (mGuid != null) {
			retrieveMessageList();
		}
	}

	/**
	 * Builds the socket client once, pointed at the chat's realtime URL with the auth token. It
	 * stays null while mGuid is null. onStop nulls it so the next start builds a new one.
	 */
	private void buildSocketIOIfNeeded() {
		if (mSocketIO == null) {
			if (mGuid != null) {
				mSocketIO = new DhSocketIOClient(mActivity, this, MessagingApi.constructRealtimeChatUrl(mGuid, PreferenceUtils.getAuthToken(mActivity)));
			}
		}
	}

	/**
	 * For an existing chat, hides the composing controls, makes To read-only by removing its key
	 * listener, shows the subject as the title, takes the recipients from the chat and fills To.
	 * For a new message, shows the subject row and the add button. If a recipient was passed in,
	 * it prefills To with that recipient and moves focus to the subject.
	 */
	private void setupUi() {
		if (!mIsNewMessage) {
			Utils.setViewVisibility(mLayoutSubject, false);
			Utils.setViewVisibility(mBtnAddTo, false);
			Utils.setViewVisibility(mBtnCancel, false);
			Utils.setViewVisibility(mDividerSubject, false);
			Utils.setViewVisibility(mLayoutRecipientBubbles, false);
			Utils.setViewVisibility(mDividerRecipients, false);
			mFieldTo.setKeyListener(null);
			if (mChat != null) {
				if (mChat.getSubject() != null) {
					mTvTitle.setText(mChat.getSubject());
				}
				mRecipients = mChat.getUsers();
			}
			setToField();
		} else {
			Utils.setViewVisibility(mLayoutSubject, true);
			Utils.setViewVisibility(mBtnAddTo, true);
			if ( mUserRecipient != null) {
				mFieldTo.setText(mUserRecipient.getFullName());
				mRecipients = new ArrayList<User>();
				mRecipients.add(mUserRecipient);
				mFieldSubject.requestFocus();
			} else {
				mFieldTo.requestFocus();
			}
		}
	}

	/**
	 * Uses the chat's sentTo text when it is non-empty. Otherwise it joins the recipients' names
	 * with commas and skips the logged-in user, so mUser must be non-null. Example: for [A, me,
	 * B], it adds "A", skips me and then adds ", B", giving "A, B".
	 */
	private void setToField() {
		if (mChat != null && !TextUtils.isEmpty(mChat.getSentTo())) {
			mFieldTo.setText(mChat.getSentTo());
		} else {

			if (mRecipients != null) {
				String usersStr = "";
				boolean useAbbrev = false;

				int count = 0;

				int size = mRecipients.size();
				int userId = mUser.getRemoteId();
				boolean addComma = false;
				for (int i = 0; i < size; i++) {
					User user = mRecipients.get(i);
					if (user.getRemoteId() == userId) continue;
					if (addComma)  {
						usersStr += ", ";
					}
					usersStr += user.getFullName();
					if (i < size - 1)  {
						addComma = true;
					}
				}

				int othersCount = mRecipients.size() - count;

				if (useAbbrev && othersCount > 0) {
					mFieldTo.setText(getString(R.string.dh_messaging_chat_recipients_multiple, usersStr, othersCount));
				} else {
					mFieldTo.setText(usersStr);
				}
			}
		}
	}

	/**
	 * An empty query lists all users; any other query runs a search. Requests still in flight in
	 * the search group are cancelled first, so an older query's results do not replace newer ones.
	 * A success=false response toasts the server's message.
	 */
	private void performSearch(String query) {
		String url;
		if (TextUtils.isEmpty(query))  {
			url = MessagingApi.constructUsersUrl(null);
		} else {
			url = MessagingApi.constructUserSearchAllUrl(query);
		}

		Ion.getDefault(mActivity).cancelAll(SEARCH_GROUP);
		MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).group(SEARCH_GROUP)
			.as(new TypeToken<UserApiResponse>() {})
			.setCallback(new FutureCallback<UserApiResponse>() {
				@Override
				public void onCompleted(Exception e, UserApiResponse result) {
					if (e != null) {
						Log.e(TAG, "Exception occurred getting list of Users for query: " + query, e);
					} else if (result == null) {
						Log.e(TAG, "Error occurred getting list of Users for query: " + query);
					} else if (!result.success) {
						Log.e(TAG, "Error occurred getting list of Users for query: " + query + ". Message: " + result.message);
						Toast.makeText(mActivity, result.message, Toast.LENGTH_SHORT).show();
					} else {
						// Successful results replace the adapter contents.
						mSearchResults = result.getUsers();
						if (mSearchResults == null) {
							Log.e(TAG, "Error occrrued getting list of Users for query: " + query + ". List of messages was null.");
						} else {
							mAdapterSearch.addAll(mSearchResults, true, true);
							if (mShowAll) {
								mFieldTo.showDropDown();
							}
							mShowAll = false;
						}
					}
				}
			});
	}

	/**
	 * An empty field clears the suggestions. Two or more characters start a server search unless
	 * mAllowSearch is off. A single character does neither.
	 */
	private TextWatcher mWatcherTo = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int length = s.length();
			if (length == 0) {
				mAdapterSearch.clear(true);
			}
			if (length > 1 && mAllowSearch) {
				performSearch(s.toString());
			}
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
	};

	/**
	 * Requires a guid and throws without one. Shows the loading view while fetching. A null or
	 * malformed response hides the view again. On success it adopts the chat, sets up the UI and,
	 * when asked, loads the messages.
	 */
	private void retrieveChatItem(final boolean retrieveMessagesAfter) {
		if (mGuid == null) {
			throw new RuntimeException("Chat GUID == null. You cannot retrieve the chats without a chat GUID.");
		}
		String url = MessagingApi.constructChatsUrl(mGuid);
		Utils.setViewVisibility(mLoadingView, true);
		MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).group("chat").asJsonObject()
			.setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
				@Override
				protected void onException(Exception e) {
					Timber.tag(TAG).e(e, "");
					Utils.setViewVisibility(mLoadingView, false);
				}

				@Override
				protected void onError() {
					Utils.setViewVisibility(mLoadingView, false);
				}

				@Override
				protected void onSuccess(JsonObject result) {
					try {
						ChatApiResponse response = mGson.fromJson(result, ChatApiResponse.class);
						if (response == null) {
							Timber.tag(TAG).e("Error serializing json. Response was null. JSON: %s", result.toString());
							logUrl();
							onError();
							return;
						}
						// A null chat ends here; only the loading view is hidden.
						mChat = response.getChat();
						if (mChat == null) {
							Utils.setViewVisibility(mLoadingView, false);
							return;
						}
						setupUi();
						// checkDisableAdminMessage runs here because mChat was still null when
						// onActivityCreated called it.
						if (retrieveMessagesAfter) {
							retrieveMessageList();
							checkDisableAdminMessage();
						}
					} catch (JsonSyntaxException e) {
						Timber.tag(TAG).e("Error serializing json. JSON: %s", result.toString());
						logUrl();
						onException(e);
						return;
					}
					Utils.setViewVisibility(mLoadingView, true);
				}
			});
	}

	private long getSinceParameter() {
		return 0L;
	}

	/**
	 * Requires a guid and throws without one. On success it links each message to its sender and
	 * replaces the list with the server's messages. Only then does it build the socket and
	 * connect, unless a connection is up or pending. Errors hide the loading view. A success=false
	 * response toasts the server's message.
	 */
	private void retrieveMessageList() {
		if (mGuid == null) {
			throw new RuntimeException("Chat GUID == null. You cannot retrieve the chats without a chat GUID.");
		}
		String url;
		if (mIsAdmin) {
			url = MessagingApi.constructMessagesUrl(mGuid);
		} else {
			url = MessagingApi.constructMessagesUrl(mGuid);
		}
		Log.d(TAG, "URL: " + url);
		Utils.setViewVisibility(mLoadingView, true);
		MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).asString()
			.setCallback(new DhFutureCallback<String>(url, mActivity) {
				@Override
				protected void onException(Exception e) {
					Utils.setViewVisibility(mLoadingView, false);
				}

				@Override
				protected void onError() {
					Utils.setViewVisibility(mLoadingView, false);
				}

				@Override
				protected void onSuccess(String result) {
					try {
						MessageApiResponse response = mGson.fromJson(result, MessageApiResponse.class);
						if (response == null) {
							Timber.tag(TAG).e("Error serializing json. Response was null. JSON: %s", result);
							logUrl();
							onError();
						} else if (!response.success) {
							Timber.tag(TAG).e("Error occurred getting list of messages for Guid: %s. Message: %s", mGuid, response.message);
							logUrl();
							Toast.makeText(mActivity, response.message, Toast.LENGTH_SHORT).show();
						} else {
							List<Message> messages = response.getMessages();
							if (messages == null) {
								Timber.tag(TAG).e("Error occrrued getting list of messages for Guid: %s. List of messages was null.", mGuid);
								logUrl();
							} else {
								setMessageUsers(messages);
								mAdapterMessages.addAll(messages, true, true);
								// isConnectedToSocket stops this from starting a second connect
								// when onActivityCreated or onResume already began one.
								buildSocketIOIfNeeded();
								if (!isConnectedToSocket()) {
									attemptConnect();
								}
								Utils.setViewVisibility(mLoadingView, false);
							}
						}
					} catch (JsonParseException e) {
						if (!TextUtils.isEmpty(result)) {
							Timber.tag(TAG).e("Error serializing json. JSON: %s", result.toString());
						}
						logUrl();
						onException(e);
					}
				}
			});
	}

	/**
	 * For each message, attaches the first recipient whose remote id matches. It marks the message
	 * as mine when its user id equals the logged-in user's, and lets the message set its own media
	 * flag. With no recipients, nothing is touched. mUser must be non-null.
	 */
	private void setMessageUsers(List<Message> messages) {
		if (mRecipients != null) {
			int loggedInUser = mUser.getRemoteId();
			for (Message message : messages) {
				int messageUserId = message.getUserId();
				for (User user : mRecipients) {
					if (user.getRemoteId() == messageUserId) {
						message.setUser(user);
						break;
					}
				}
				message.setSender(messageUserId == loggedInUser);
				message.setHasMedia();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mReconnectToSocket) {
			buildSocketIOIfNeeded();
			attemptConnect();
			mReconnectToSocket = false;
		}
		if (mNetworkConnectionReceiver == null) {
			mNetworkConnectionReceiver = new ConnectionChangeReceiver();
		}
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mActivity.registerReceiver(mNetworkConnectionReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mSocketIO != null) {
			try {
				mSocketIO.disconnect();
				mSocketIO = null;
			} catch (NullPointerException e) {
				Log.e(TAG, "There was a NullPointerException disconnecting from the Socket.", e);
			}
		}
		cancelTasks();
		mActivity.unregisterReceiver(mNetworkConnectionReceiver);
	}

	private int mDayOffset = 1;

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
			case R.id.dh_messaging_chat_btn_camera :
				showAddAttachmentDialog();
				break;
			case R.id.dh_messaging_chat_btn_send :
				submitClicked();
				break;
			case R.id.dh_messaging_chat_btn_cancel :
				// Closes the whole hosting activity, not only this fragment.
				mActivity.finish();
				break;
			case R.id.dh_messaging_chat_btn_add_to : {
				Intent intent = new Intent(mActivity, ActivityResidentSelector.class);
				mDontReconnect = true;
				startActivityForResult(intent, 300);
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Empty text only shows a toast. In a new chat, the text becomes the first message of an HTTP
	 * post. In an existing chat, it is emitted over the socket. When either succeeds, the entry is
	 * cleared, and only a new chat adds a local copy; in an existing chat the list grows when
	 * onUpdateChat delivers messages.
	 */
	private void submitClicked() {
		String message = mFieldEntry.getText().toString();
		if (TextUtils.isEmpty(message)) {
			Toast.makeText(mActivity, "You must enter a message.", Toast.LENGTH_SHORT).show();
		} else {
			boolean removeMessage = false;
			if (mIsNewMessage) {
				removeMessage = submitNewMessage(message);
			} else {
				if (mSocketIO != null) {
					Message messageObj = new Message(message, 0);
					messageObj.setSender(true);
					messageObj.setUser(mUser);
					mSocketIO.emitSendChat(messageObj);
					removeMessage = true;
				} else {
					Log.e(TAG, "mScoketIO is null " + message);
					Toast.makeText(mActivity, R.string.dh_messaging_chat_error_not_connected, Toast.LENGTH_SHORT).show();
				}
			}

			if (removeMessage)  {
				removeAndAddToList(message, mIsNewMessage);
			}
		}
	}

	/**
	 * Sends a prepared picture message over the socket. The message is added to the list even when
	 * there is no socket and the not-connected toast is shown.
	 */
	private void submitClicked(Message message) {
		if (mSocketIO != null) {
			mSocketIO.emitSendChat(message);
		} else {
			Log.e(TAG, "mScoketIO is null " + message);
			Toast.makeText(mActivity, R.string.dh_messaging_chat_error_not_connected, Toast.LENGTH_SHORT).show();
		}
		mAdapterMessages.addItem(message, true);
	}

	/**
	 * Clears the entry field and builds a local message marked as mine. It is appended only when
	 * addToList is set.
	 */
	private void removeAndAddToList(String messgeStr, boolean addToList) {
		mFieldEntry.setText("");
		Message message = new Message(messgeStr, 0);
		message.setSender(true);
		message.setUser(mUser);
		if (addToList) {
			mAdapterMessages.addItem(message, true);
		}
	}

	/**
	 * Requires a subject and at least one recipient. Otherwise a toast explains, nothing is sent
	 * and false is returned.
	 */
	private boolean submitNewMessage(String message) {
		String subject = mFieldSubject.getText().toString();
		if (TextUtils.isEmpty(subject)) {
			Toast.makeText(mActivity, R.string.dh_messaging_chat_error_subject_needed, Toast.LENGTH_SHORT).show();
		} else {
			if (mRecipients == null || mRecipients.size() == 0) {
				Toast.makeText(mActivity, R.string.dh_messaging_chat_error_recipients_needed, Toast.LENGTH_SHORT).show();
			} else {
				// The chat is built locally from the subject and recipients, and its JSON body
				// carries the first message. The server's chat replaces it in submitNewMessageIon.
				mChat = new Chat(subject, mRecipients);
				JsonObject body = mChat.toJsonObject(message);
				submitNewMessageIon(body);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same checks as the text overload. The first message of the new chat is a picture here.
	 */
	private boolean submitNewMessage(Message message) {
		String subject = mFieldSubject.getText().toString();
		if (TextUtils.isEmpty(subject)) {
			Toast.makeText(mActivity, R.string.dh_messaging_chat_error_subject_needed, Toast.LENGTH_SHORT).show();
		} else {
			if (mRecipients == null || mRecipients.size() == 0) {
				Toast.makeText(mActivity, R.string.dh_messaging_chat_error_recipients_needed, Toast.LENGTH_SHORT).show();
			} else {
				mChat = new Chat(subject, mRecipients);
				JsonObject body = mChat.toJsonObject(message);
				submitNewMessageIon(body);
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts the body to the chats URL built from mGuid, which is still null for a new chat. When a
	 * chat comes back, the fragment adopts it and its guid, builds and connects the socket, leaves
	 * new-message mode, redraws the UI and shows the recipient row. mGuid must be set before
	 * buildSocketIOIfNeeded, which needs it. Failures are logged; a success=false response also
	 * toasts the server's message.
	 */
	private void submitNewMessageIon(JsonObject body) {
		MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, MessagingApi.constructChatsUrl(mGuid))).setJsonObjectBody(body)
				.as(new TypeToken<ChatApiResponse>() {})
				.setCallback(new FutureCallback<ChatApiResponse>() {
					@Override
					public void onCompleted(Exception e, ChatApiResponse result) {
						if (e != null) {
							Log.e(TAG, "An exception occurred getting the chat response.", e);
						} else if (result == null) {
							Log.e(TAG, "An error occurred getting the chat response. The result was null.");
						} else if (!result.success) {
							Log.e(TAG, "An error occurred. Result success was false." + result.message);
							Toast.makeText(mActivity, result.message, Toast.LENGTH_SHORT).show();
						} else {
							Chat chat = result.getChat();
							if (chat == null) {
								Log.e(TAG, "An error occurred. The Chat item was null.");
							} else {
								mChat = chat;
								mGuid = mChat.getGuid();
								Log.d(TAG, "Attempting to connect after creating chat.");
								buildSocketIOIfNeeded();
								attemptConnect();
								mIsNewMessage = false;
								setupUi();
								toggleRecipientsVisibility(true);
							}
						}
					}
		});
	}

	@Override
	public void onUpdateChat(JSONArray arr) {
		Message message = new Message(arr, Message.FLAG_JSON_OBJECT);
		message.setSender(message.getUserId() == mUser.getRemoteId());
		setMessageUser(message);
		mAdapterMessages.addItem(message, true);
	}

	@Override
	public void onChangeRoom(JSONArray arr) {
		Log.d(TAG, "OnSendChat");
	}

	@Override
	public void onSendChat(JSONArray arr) {
		Log.d(TAG, "OnSendChat");
	}

	private void addIncomingToList(JSONArray arr) {
	}

	private JSONArray buildJSONArray(String message) {
		JSONArray arr = new JSONArray();
		arr.put(message);
		return arr;
	}

	/**
	 * Uses the first recipient with the same remote id. An unmatched message keeps no user, so its
	 * row shows no avatar and no info line.
	 */
	private void setMessageUser(Message message) {
		int userId = message.getUserId();
		for (User user : mRecipients) {
			if (user.getRemoteId() == userId) {
				message.setUser(user);
				break;
			}
		}
	}

	@Override
	public void onDisconnect(boolean reconnect) {
		if (reconnect) {
			mReconnectToSocket = true;
			mOnReconnectHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mSocketIO != null && !mDontReconnect) {
						mSocketIO.reconnect();
					}
					mDontReconnect = false;
				}
			}, 2 * 1000);
			mConnectionAttempted = false;
		}
	}

	private Handler mOnReconnectHandler = new Handler();
	/**
	 * Set by reconnect(Runnable). It runs once on the next onConnect and is then cleared.
	 */
	private Runnable mOnReconnectRunnable;

	@Override
	public void onConnect() {
		if (mOnReconnectRunnable != null) {
			mOnReconnectHandler.post(mOnReconnectRunnable);
			mOnReconnectRunnable = null;
		}
	}

	@Override
	public void onError(SocketIOInterface.Error error, Exception e) {
		if (mSocketConnectionAttemps < MAX_SOCKET_CONNECTION_ATTEMPTS) {
			if (mErrorConnectHandler != null) {
				// Each scheduled retry waits twice as long as the one before: 2000 ms, then 4000,
				// 8000, 16000, 32000.
				mErrorConnectHandler.postDelayed(mErrorConnectRunnable, mSocketConnectionBackoff);
				mSocketConnectionAttemps++;
				mSocketConnectionBackoff *= 2;
			}
		} else {
			Toast.makeText(mActivity, "There was a problem connecting to the chat.Io Please check your connection and try again.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Socket.IO request that carries the auth token and the chat guid as headers.
	 */
	public class MySocketIORequest extends SocketIORequest {

		public MySocketIORequest(String uri) {
			super(uri);
			setHeader("authorization", PreferenceUtils.getAuthToken(mActivity));
			setHeader("chat_guid", mGuid);
		}
	}

	/**
	 * Keeps its own list, items. getCount, getItem and getView read that list instead of
	 * ArrayAdapter's internal one. addAll and clear change it, and the filter swaps it for its
	 * result.
	 */
	private class SearchAdapter extends ArrayAdapter<User> implements Filterable {
		private UserFilter mFilter;
		private List<User> items;
		/**
		 * Snapshot of items taken on the first filter call. Every later filter matches against
		 * this snapshot, not against later changes to items.
		 */
		private ArrayList<User> mOriginalValues;
		private final Object mLock = new Object();
		private LayoutInflater mInflater;

		public SearchAdapter(Context context, List<User> objects) {
			super(context, 0, objects);
			// The given list is kept as items rather than copied, so changes made through it show
			// up in the adapter.
			items = objects;
			if (items == null) {
				items = new ArrayList<User>();
			}
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public User getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchViewHolder holder;
			if (convertView == null) {
				convertView  = mInflater.inflate(R.layout.item_chips_recipient_dropdown_item, parent, false);
				holder = new SearchViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.item_chips_recipient_name);
				holder.image = (ImageView) convertView.findViewById(R.id.item_chips_recipient_img);
				convertView.setTag(holder);
			} else {
				holder = (SearchViewHolder) convertView.getTag();
			}
			User user = items.get(position);
			holder.text.setText(user.getFullName());

			// Loads the avatar asynchronously and shows a blank profile image until it arrives.
			Ion.with(holder.image).placeholder(R.drawable.img_profile_blank).load(user.getImage());
			return convertView;
		}

		/**
		 * With replace set, clears first without notifying, so one notification covers the whole
		 * swap. A null list adds nothing, but the adapter still notifies when asked.
		 */
		public void addAll(List<User> itemsToAdd, boolean replace, boolean notify) {
			if (itemsToAdd != null) {
				if (items == null) {
					items = new ArrayList<User>();
				}
				if (replace) {
					clear(false);
				}
				items.addAll(itemsToAdd);
			}
			if (notify) {
				notifyDataSetChanged();
			}
		}

		public void clear(boolean notify) {
			items.clear();
			if (notify) {
				notifyDataSetChanged();
			}
		}

		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new UserFilter();
			}
			return mFilter;
		}

		private class UserFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

				if (mOriginalValues == null) {
					synchronized (mLock) {
						mOriginalValues = new ArrayList<User>(items);
					}
				}

				if (prefix == null || prefix.length() == 0) {
					ArrayList<User> list;
					synchronized (mLock) {
						list = new ArrayList<User>();
					}
					results.values = list;
					results.count = list.size();
				} else {
					String prefixString = prefix.toString().toLowerCase();

					ArrayList<User> values;
					synchronized (mLock) {
						values = new ArrayList<User>(mOriginalValues);
					}

					final int count = values.size();
					final ArrayList<User> newValues = new ArrayList<User>();

					for (int i = 0; i < count; i++) {
						final User user = values.get(i);
						String fullName = user.getFullName();
						if (fullName != null) {
							final String valueText = user.getFullName().toLowerCase();

							// First match against the whole, non-splitted value
							if (valueText.startsWith(prefixString)) {
								newValues.add(user);
							} else {
								final String[] words = valueText.split(" ");
								final int wordCount = words.length;

								for (int k = 0; k < wordCount; k++) {
									if (words[k].toLowerCase().startsWith(prefixString)) {
										newValues.add(user);
										break;
									}
								}
							}
						}
					}

					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces items with the result. An empty result invalidates the data set instead
				// of only notifying a change.
				items = (ArrayList<User>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}

	static class SearchViewHolder {
		TextView text;
		ImageView image;
	}

	/**
	 * Chooses one of four row layouts from two facts: whether the message has an image and whether
	 * it was sent by me.
	 */
	private class MessageAdapter extends NchBaseAdapter<Message> {
		public static final int ITEM_TYPE_ME = 0;
		public static final int ITEM_TYPE_THEM = 1;
		public static final int ITEM_TYPE_PIC_ME = 2;
		public static final int ITEM_TYPE_PIC_THEM = 3;

		public static final int ITEM_TYPE_COUNT = 4;

		private SimpleDateFormat mDateFormat;

		public MessageAdapter(Context context) {
			super(context);
			items = new ArrayList<Message>();
			// Formats the time as month/day/two-digit year, a bar, then 12-hour time with an AM/PM
			// marker.
			mDateFormat = new SimpleDateFormat("M/d/yy | hh:mm aaa");
		}

		@Override
		public int getItemViewType(int position) {
			Message message = items.get(position);
			if (message.hasImage()) {
				// Example: a picture message sent by me yields type 2, and one from someone else
				// yields type 3.
				return (message.isSender()) ? ITEM_TYPE_PIC_ME : ITEM_TYPE_PIC_THEM;
			} else {
				return (message.isSender()) ? ITEM_TYPE_ME : ITEM_TYPE_THEM;
			}
		}

		@Override
		public int getViewTypeCount() {
			return ITEM_TYPE_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message message = items.get(position);
			int type = getItemViewType(position);
			ViewHolder holder;
			// A row is inflated for its type only once. Recycled rows keep their type because
			// getViewTypeCount returns 4. Fields missing from a layout stay null in the holder,
			// which is why the message text is null-checked.
			if (convertView == null) {
				if (type == ITEM_TYPE_ME) {
					convertView = mInflater.inflate(R.layout.item_chat_message_user, parent, false);
				} else if (type == ITEM_TYPE_THEM) {
					convertView = mInflater.inflate(R.layout.item_chat_message, parent, false);
				} else if (type == ITEM_TYPE_PIC_ME) {
					convertView = mInflater.inflate(R.layout.item_chat_picture_user, parent, false);
				} else if (type == ITEM_TYPE_PIC_THEM) {
					convertView = mInflater.inflate(R.layout.item_chat_picture, parent, false);
				}
				holder = new ViewHolder();
				holder.message = (TextView) convertView.findViewById(R.id.item_chat_message);
				holder.info = (TextView) convertView.findViewById(R.id.item_chat_tv_info);
				holder.avatar = (ImageView) convertView.findViewById(R.id.item_chat_img_avatar);
				holder.image = (ImageView) convertView.findViewById(R.id.item_chat_picture);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.item_chat_progress);
				holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.item_chat_layout_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder.message != null) {
				holder.message.setText(message.getMessage());
			}

			setImage(holder, message.getUser());
			setInfo(holder, message);
			setPicture(holder, message);
			setBackground(holder, type);

			return convertView;
		}
		private void setImage(ViewHolder holder, User user) {
			if (user != null) {
				String url = user.getImage();
				ImageLoader.getInstance().displayImage(url, holder.avatar);
			}
		}

		private void setInfo(ViewHolder holder, Message message) {
			User user = message.getUser();
			if (user != null) {
				String info = "";
				// Other people's messages get "Name: " before the time; my own show only the time.
				if (user.getRemoteId() != mUser.getRemoteId()) {
					info += user.getFullName() + ": ";
				}
				// Message time is in seconds and is multiplied by 1000 for Date. Example: 90
				// becomes 90000 ms.
				info += mDateFormat.format(new Date(message.getTime() * 1000L));
				holder.info.setText(info);
			}
		}

		/**
		 * For picture messages, shows the progress bar and loads the media URL into the image view
		 * when there is one.
		 */
		private void setPicture(ViewHolder holder, Message message) {
			if (message.hasImage()) {
				String url = message.getMedia();
				if (!TextUtils.isEmpty(url)) {
					Utils.setViewVisibility(holder.progress, true);
					ImageLoader.getInstance().displayImage(url, holder.image);
				} else {
					Utils.setViewVisibility(holder.progress, true);
				}
			}

		}

		/**
		 * My messages use the right-hand outline and others use the plain outline. The background
		 * goes on the text view when there is one, otherwise on the picture row's content layout.
		 */
		private void setBackground(ViewHolder holder, int type) {
			int backgroundResourceDrawable = 0;
			switch (type) {
				case ITEM_TYPE_ME :
				case ITEM_TYPE_PIC_ME :
					backgroundResourceDrawable = R.drawable.bd_message_white_outline_right;
					break;
				case ITEM_TYPE_THEM :
				case ITEM_TYPE_PIC_THEM :
					backgroundResourceDrawable = R.drawable.bd_message_white_outline;
					break;
				default :
					break;
			}
			if (backgroundResourceDrawable != 0)  {
				if (holder.message != null)  {
					holder.message.setBackgroundResource(backgroundResourceDrawable);
				} else if (holder.contentLayout != null) {
					holder.contentLayout.setBackgroundResource(backgroundResourceDrawable);

				}
			}
		}
	}

	static class ViewHolder {
		TextView message, info;
		ImageView avatar, image;
		ProgressBar progress;
		RelativeLayout contentLayout;
	}

	/**
	 * Passing true forces the row to show. Otherwise the row and its divider show only while at
	 * least one chip exists.
	 */
	private void toggleRecipientsVisibility(boolean override) {
		boolean show;
		if (override) {
			show = true;
		} else if (mLayoutRecipientBubbles.getChildCount() > 0) {
			show = true;
		} else {
			show = false;
		}
		Utils.setViewVisibility(mLayoutRecipientBubbles, show);
		Utils.setViewVisibility(mDividerRecipients, show);
	}

	/**
	 * Deleting a chip removes its user from mRecipients by remote id and hides the row once the
	 * last chip is gone.
	 */
	private RecipientChip buildRecipientChip(User user) {
		RecipientChip chip = new RecipientChip(mActivity, true, user);
		chip.setText(user.toString());
		chip.setDeleteListener(new RecipientChip.OnDeleteClickedListener() {
			@Override
			public boolean deleteClicked(RecipientChip chip) {
				User user = chip.getUser();
				removeFromRecipients(user);
				mLayoutRecipientBubbles.removeView(chip);
				toggleRecipientsVisibility(false);
				return true;
			}
		});
		return chip;
	}

	/**
	 * Removes the first recipient with the same remote id and returns whether one was found.
	 * mRecipients must be non-null.
	 */
	private boolean removeFromRecipients(User userToRemove) {
		boolean found = false;
		int userToRemoveId = userToRemove.getRemoteId();
		for (int i = 0, size = mRecipients.size(); i < size; i++) {
			User user = mRecipients.get(i);
			if (user.getRemoteId() == userToRemoveId) {
				mRecipients.remove(i);
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * When checkIfExists is set and the user is already a recipient, shows a toast and removes
	 * that entry instead of adding a chip. Otherwise it adds a chip, giving it default layout
	 * params when it has none.
	 */
	private void addRecipientToContainer(User user, boolean checkIfExists) {
		if (isUserAlreadyPresent(user) && checkIfExists) {
			Toast.makeText(mActivity, getString(R.string.dh_messaging_user_already_added, user.getFullName()), Toast.LENGTH_SHORT).show();
			removeFromRecipients(user);
		} else {
			RecipientChip chip = buildRecipientChip(user);
			FlowLayout.LayoutParams params = (FlowLayout.LayoutParams) chip.getLayoutParams();
			if (params == null) {
				params = new FlowLayout.LayoutParams(5, 5);
			}
			chip.setLayoutParams(params);

			mLayoutRecipientBubbles.addView(chip);
			toggleRecipientsVisibility(false);
		}
	}

	private boolean isUserAlreadyPresent(User user) {
		boolean present = false;
		if (mRecipients != null) {
			for (User recipient : mRecipients) {
				if (recipient.getRemoteId() == user.getRemoteId()) {
					present = true;
					break;
				}
			}
		}

		return present;
	}

	// region - Add Attachment
	private void showAddAttachmentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		if (mAdapterAttachment == null) {
			mAdapterAttachment = new AddAttachmentAdapter(mActivity);
		}

		builder.setTitle(R.string.dh_messaging_attachment_select_source).setAdapter(mAdapterAttachment, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int command = mAdapterAttachment.getCommand(which);
				addAttachment(command);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * The image command opens a picker under request 104. The camera command creates a file,
	 * records its path and asks the camera to write there, under request 105. If the file cannot
	 * be created, no camera opens. Both set mDontReconnect through the launch.
	 */
	private void addAttachment(int command) {
		switch (command) {
			case AddAttachmentAdapter.COMMAND_ADD_IMAGE :
				selectMediaByType(104, "image/*", true);
				break;
			case AddAttachmentAdapter.COMMAND_TAKE_PICTURE : {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				mFileImageFromCamera = null;
				try {
					mFileImageFromCamera = DhImageUtils.getFileName();
				} catch (IOException e) {
					Log.e(TAG, "Error getting file name.");
				}
				if (mFileImageFromCamera != null) {
					if (mImageUtils == null) {
						mImageUtils = new DhImageUtils(mActivity);
					}
					mImageUtils.setPhotoPath(mFileImageFromCamera.getAbsolutePath());
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileImageFromCamera));
					mDontReconnect = true;
					startActivityForResult(intent, 105);
				}
				break;
			}
		}
	}

	@SuppressLint("InlinedApi")
	public void selectMediaByType(int requestCode, String contentType, boolean localFilesOnly) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(contentType);
		if (Utils.isHoneycombOrGreater() && localFilesOnly) {
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		}
		Intent wrapper = Intent.createChooser(intent, null);
		mDontReconnect = true;
		startActivityForResult(wrapper, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult. RequestCode: " + requestCode + ". ResultCode: " + resultCode + ". Intent: " + data);
		if (resultCode != Activity.RESULT_OK) {
			Log.d(TAG, "Result code was not OK.");
		} else {
			switch (requestCode) {
				case 104 : {
					Uri uri = data.getData();
					addImage(uri);
					break;
				}
				case 105 : {
					Uri uri = Uri.fromFile(mFileImageFromCamera);
					if (uri != null) {
						addImage(uri);
					}
					break;
				}
				case 300 : {
					addContacts(data);
					break;
				}
			}
		}
	}

	/**
	 * Replaces mRecipients with the selector's list and rebuilds every chip from scratch.
	 * Duplicate checks are off because the new list is the whole recipient set.
	 */
	private void addContacts(Intent data) {
		if (data != null) {
			if (data.hasExtra("users_selected")) {
				mRecipients = data.getParcelableArrayListExtra("users_selected");
				if (mRecipients == null) {
					Log.d(TAG, "There were no users selected. The returned data was null.");
				} else {
					mFieldTo.setText("");
					mLayoutRecipientBubbles.removeAllViews();
					boolean addComma = false;
					String usersNames = "";
					for (int i = 0, size = mRecipients.size(); i < size; i++) {
						if (addComma) {
							usersNames += ", ";
						}
						User user = mRecipients.get(i);
						usersNames += user.getFullName();
						if (i < size) {
							addComma = true;
						}
						addRecipientToContainer(user, false);
					}
				}
			}
		}
	}

	/**
	 * The multipart helper resolves content URIs to paths and performs the upload, so it must
	 * exist before the tasks run.
	 */
	private void addImage(Uri uri) {
		if (mMultipartUtils == null) {
			mMultipartUtils = new DhMultipartUtils(mActivity);
		}
		mPrepUriTask = new PrepareImageFromUriTask();
		mPrepUriTask.execute(uri);
	}

	private void addImage(Bitmap bm) {
		if (mMultipartUtils == null) {
			mMultipartUtils = new DhMultipartUtils(mActivity);
		}
		mPrepBitmapTask = new PrepareImageFromBitmapTask();
		mPrepBitmapTask.execute(bm);
	}

	/**
	 * One indeterminate dialog that cannot be cancelled covers both preparing and uploading.
	 */
	private void initProgressDialogIfNeeded()  {
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(mActivity);
			mDialogProgress.setMessage(getString(R.string.dh_messaging_pic_preparing));
			mDialogProgress.setIndeterminate(true);
			mDialogProgress.setCancelable(false);
		}
	}

	/**
	 * Starts a connect and stores the action for onConnect to run once connected.
	 */
	private void reconnect(Runnable runnable) {
		attemptConnect();
		mOnReconnectRunnable = runnable;
	}

	/**
	 * Cancels, with interruption, each picture task that is still pending or running. Called from
	 * onStop.
	 */
	private void cancelTasks() {
		if (mPrepBitmapTask != null) {
			boolean isCancellable = isTaskCancellable(mPrepBitmapTask.getStatus());
			if (isCancellable) {
				mPrepBitmapTask.cancel(true);
			}
		}

		if (mPrepUriTask != null) {
			boolean isCancellable = isTaskCancellable(mPrepUriTask.getStatus());
			if (isCancellable) {
				mPrepUriTask.cancel(true);
			}
		}

		if (mUploadImageTask != null) {
			boolean isCancellable = isTaskCancellable(mUploadImageTask.getStatus());
			if (isCancellable) {
				mUploadImageTask.cancel(true);
			}
		}
	}

	/**
	 * Finished tasks are left alone.
	 */
	private boolean isTaskCancellable(AsyncTask.Status status) {
		return status == AsyncTask.Status.PENDING || status == AsyncTask.Status.RUNNING;
	}

	/**
	 * Ends the progress of a picture that could not be prepared or uploaded, and says so.
	 */
	private void pictureFailed() {
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		Toast.makeText(mActivity, R.string.dh_messaging_pic_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Resizes and saves the bitmap off the UI thread, then starts the upload. A null file ends the
	 * chain with a toast.
	 */
	private class PrepareImageFromBitmapTask extends  AsyncTask<Bitmap, Void, File> {

		@Override
		protected void onPreExecute() {
			// Shows the dialog on the UI thread before the background work begins.
			initProgressDialogIfNeeded();
			if (!mDialogProgress.isShowing()) {
				mDialogProgress.show();
			}
		}

		@Override
		protected File doInBackground(Bitmap... params) {
			File file = null;
			if (params != null && params.length != 0) {
				Bitmap bitmap = params[0];
				if (mImageUtils == null) {
					mImageUtils = new DhImageUtils(mActivity);
				}
				try {
					// Any I/O failure is logged and leaves the file null, which ends in
					// pictureFailed.
					file = mImageUtils.resizeAndSave(bitmap, 1000);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Exception occurred.", e);
				} catch (IOException e) {
					Log.e(TAG, "Exception occurred.", e);
				}
			}
			return file;
		}

		@Override
		protected void onPostExecute(File file) {
			if (file != null) {
				mUploadImageTask = new UploadImageFileTask();
				mUploadImageTask.execute(file);
			} else {
				pictureFailed();
			}
		}
	}

	/**
	 * Resolves the picked URI to a file path, resizes and saves it off the UI thread, then starts
	 * the upload. A null file ends in pictureFailed.
	 */
	private class PrepareImageFromUriTask extends  AsyncTask<Uri, Void, File> {

		@Override
		protected void onPreExecute() {
			initProgressDialogIfNeeded();
			if (!mDialogProgress.isShowing()) {
				mDialogProgress.show();
			}
		}

		@Override
		protected File doInBackground(Uri... params) {
			File file = null;
			if (params != null && params.length != 0) {
				Uri uri = params[0];

				String scheme = uri.getScheme();
				String path;
				if (TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT)) {
					path = mMultipartUtils.getPath(uri);
				} else {
					path = uri.getPath();
				}
				if (mImageUtils == null) {
					mImageUtils = new DhImageUtils(mActivity);
				}
				try {
					file = mImageUtils.resizeAndSave(path, 1000);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Exception occurred.", e);
				} catch (IOException e) {
					Log.e(TAG, "Exception occurred.", e);
				}
			}
			return file;
		}

		@Override
		protected void onPostExecute(File file) {
			if (file != null) {
				mUploadImageTask = new UploadImageFileTask();
				mUploadImageTask.execute(file);
			} else {
				pictureFailed();
			}
		}
	}

	private class UploadImageFileTask extends AsyncTask<File, Void, Media> {

		@Override
		protected Media doInBackground(File... params) {
			Media result = null;
			if (params != null && params.length != 0) {
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				File file = params[0];
				String url = MessagingApi.constructMediaUrl();
				String response = mMultipartUtils.upload(url, file, PreferenceUtils.getAuthToken(mActivity));
				if (response == null) {
					//Error uploading file
				} else {
					try {
						Media media = gson.fromJson(response, Media.class);
						if (media != null && !TextUtils.isEmpty(media.getMediaUrl())) {
							result = media;
						} else {
							Log.d(TAG, "Error serializing response to a media object. Response: " + response);
						}
					} catch (JsonSyntaxException e) {
						Log.d(TAG, "Error serializing response to a media object. Response: " + response);
					}
				}
			}
			return result;
		}

		@Override
		public void onPostExecute(Media result) {
			if (result != null) {
				Log.d("TEST", "message with media " + result);
				Message message = Message.constructMessageWithMedia(result, mUser, true);
				// In an existing chat the picture goes over the socket. For a new chat it is sent as
				// the first message, which needs a subject and recipients, and then shown locally.
				if (!mIsNewMessage) {
					submitClicked(message);
				} else if (submitNewMessage(message)) {
					mAdapterMessages.addItem(message, true);
				}
				// The dialog is dismissed only while the fragment is attached, since
				// initProgressDialogIfNeeded needs the activity.
				if (isAdded())  {
					initProgressDialogIfNeeded();
					if (mDialogProgress.isShowing()) {
						mDialogProgress.dismiss();
					}
				}
			} else {
				pictureFailed();
			}
		}
	}

	/**
	 * When the network returns in an existing chat, connects unless a connection is up or pending.
	 * When the network is lost, disconnects and clears the pending flag so the next return
	 * connects again.
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (Utils.isConntectedToNetwork(context)) {
				if (!isConnectedToSocket() && !mIsNewMessage) {
					buildSocketIOIfNeeded();
					attemptConnect();
				}
			} else {
				if (mSocketIO != null) {
					mSocketIO.disconnect();
				}
				mConnectionAttempted = false;
			}
		}
	}
}
