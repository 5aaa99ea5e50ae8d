/*
 * Opens the messaging chat screen. getActivityIntent packs either a chat or a recipient into the
 * intent. onCreate unpacks those extras, plus an optional chat guid or shared text, and builds the
 * chat fragment from the first one present.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixrilix.residency.R;
import com.ixrilix.residency.messaging.Chat;
import com.ixrilix.residency.messaging.User;

public class ActivityMessagingChat extends BaseActivity {

    private Chat mChat;

    public static Intent getActivityIntent(Context context, Chat chat, User recipient) {
        Intent intent  = new Intent(context, ActivityMessagingChat.class);
        // A chat wins over a recipient: when both are given, only the chat is stored, and when
        // neither is, the intent carries no extras.
        if(chat != null) {
            intent.putExtra("chat", chat);
        } else if(recipient != null) {
            intent.putExtra("recipient", recipient);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContentViewSet = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host_no_title);

        Bundle caller = this.getIntent().getExtras();

        User aUserToMessage = null;
        String theChatGuid = null;
        String sharedText = null;

        if (caller != null) {
            // Returns null when no chat extra was passed, which lets the recipient and later cases
            // be tried.
            mChat = caller.getParcelable("chat");
            if(caller.containsKey("recipient")) {
                aUserToMessage = caller.getParcelable("recipient");
            }

            if(caller.containsKey("chat_guid")) {
                theChatGuid = caller.getString("chat_guid");
            }
            // Intent.EXTRA_TEXT is the standard key for text sent with a share intent. It is used
            // only when no chat, recipient or guid is present.
            if(caller.containsKey(Intent.EXTRA_TEXT)) {
                sharedText = caller.getString(Intent.EXTRA_TEXT);
            }
        }

        // See if we're not being restored from a previous state before replacing a fragment.
        if (savedInstanceState == null) {
            // Precedence is chat, then recipient, then chat guid, then shared text. With none of
            // them, the fragment is built from an empty string and a null second argument.
            if (mChat != null) {
                replaceFragment(FragmentMessagingChat.newInstance(mChat), "FragmentMessagingChat",
                        false, false);
            } else if(aUserToMessage != null) {
                replaceFragment(FragmentMessagingChat.newInstance(aUserToMessage), "FragmentMessagingChat",
                        false, false);
            } else if(theChatGuid != null){
                replaceFragment(FragmentMessagingChat.newInstance(theChatGuid), "FragmentMessagingChat",
                        false, false);
            } else if(sharedText != null) {
                replaceFragment(FragmentMessagingChat.newInstance(sharedText, null), "FragmentMessagingChat",
                        false, false);
            } else {
                replaceFragment(FragmentMessagingChat.newInstance("", null), "FragmentMessagingChat",
                        false, false);
            }
        }
    }
}
