/*
 * Builds the server URLs for chats, messages, users, stories, rotations, glossaries, content and
 * media. Each URL starts from a base URL that a system property can override, and the Ion request
 * builders for PUT calls can carry the stored auth token. Every URL method composes base, path
 * constants and optional ids or query parameters. Ids that are zero or negative, and empty
 * strings, fall back to the collection URL. The two PUT helpers differ: one sets the HTTP method
 * itself, the other only adds a Request-Method header to an existing builder.
 */
package com.ixrilix.residency.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ixrilix.residency.utils.PreferenceUtils;

public class MessagingApi {

    /**
     * Intended as the base url for message api functionality.
     */
    public static final String BASE_URL = "https://portal.example/api2/";
    public static final String CHAT_URL = "https://portal.example:9001/";
    public static final String CONTENT_URL = "https://portal.example/content_api/";
    public static final String DEBUG_URL = "https://portal.example/api2/";
    public static final String MEDIA_URL = "https://files.example/";

    public static final String PARAM_HISTORY = "show=history";
    public static final String PARAM_LECTURE = "type=lecture";

    public static final String PATH_BOOKMARKS = "story_bookmarks";
    public static final String PATH_CHATS = "chats";
    public static final String PATH_CHAT_GUID = "chat_guid";
    public static final String PATH_CALCULATORS = "calculators";
    public static final String PATH_CONTACTS = "contacts";
    public static final String PATH_DEPARTMENTS = "departments";
    public static final String PATH_DEVICES = "devices";
    public static final String PATH_GLOSSARIES = "glossaries";
    public static final String PATH_HOMEPAGE_LINKS = "homepage_links";
    public static final String PATH_MEDIA = "media";
    public static final String PATH_MESSAGES = "messages";
    public static final String PATH_PROFILES = "profiles";
    public static final String PATH_QUICK_LINKS = "quick_links";
    public static final String PATH_ROTATIONS = "rotations";
    public static final String PATH_SESSIONS = "sessions";
    public static final String PATH_STORIES = "stories";
    public static final String PATH_USERS = "users";
    private static final String PATH_CUSTOM_LECTURE = "user_created_lectures";

    // Used for offline json
    public static final String PATH_CONTENT_CATEGORIES = "categories_v2/";
    public static final String PATH_CONTENT_CONTENT = "content/";
    public static final String CONTENT_CATEGORIES_OFFLINE = "content_api/categories/";
    public static final String CONTENT_CONTENT_OFFLINE = "content_api/content/";

    public static final int SERVICE_LINE_HANDBOOK = 3;
    public static final int SERVICE_LINE_QUICK_QUIDE = 4;

    /**
     * Each base getter reads a system property and falls back to the matching constant when that
     * property is not set.
     */
    public static String getBaseUrl() {
        return System.getProperty("residency.base_url", BASE_URL);
    }

    public static String getChatUrl() {
        return System.getProperty("residency.chat_url", CHAT_URL);
    }

    public static String getContentUrl() {
        return System.getProperty("residency.content_url", CONTENT_URL);
    }

    public static String getMediaUrl() {
        return System.getProperty("residency.media_url", MEDIA_URL);
    }

    /**
     * An empty or null guid returns the collection URL for all chats; otherwise the guid becomes a
     * path segment.
     */
    public static String constructChatsUrl(String guid) {
        String url = getBaseUrl() + PATH_CHATS;
        if(!TextUtils.isEmpty(guid)) {
            url += "/" + guid;
        }
        return url;
    }

    public static String constructMessagesUrl(String chatGuid, long since) {
        // Returns null for a null guid. A negative since omits the query. For example, guid "abc"
        // with since 5 gives the base URL plus "chats/abc/messages?since=5".
        return chatGuid == null ? null : constructChatsUrl(chatGuid) + "/" + PATH_MESSAGES + (since >= 0 ? "?since=" + since : "");
    }

    public static String constructCustomLectureUrl() {
        return getBaseUrl() + PATH_CUSTOM_LECTURE;
    }

    public static String constructDevicesUrl() {
        return getBaseUrl() + PATH_DEVICES;
    }

    public static String constructMediaUrl() {
        return getBaseUrl() + PATH_MEDIA;
    }

    /**
     * Construct a url for retrieving messages for a specific chat.
     *
     * @param chatGuid Guid of the chat.
     * @return The messages url, or null if chatGuid is null.
     */
    public static String constructMessagesUrl(String chatGuid) {
        // Passes 0, so the since=0 query is always included.
        return constructMessagesUrl(chatGuid, 0);
    }

    public static String constructSessionsUrl() {
        return getBaseUrl() + PATH_SESSIONS;
    }

    public static String constructProfilesUrl() {
        return getBaseUrl() + PATH_PROFILES;
    }

    public static String constructContactsUrl() {
        return getBaseUrl() + PATH_CONTACTS;
    }

    public static String constructQuickLinks() {
        return getBaseUrl() + PATH_QUICK_LINKS;
    }

    public static String constructRealtimeChatUrl(String guid, String auth) {
        // Appends the guid directly to the chat URL, which relies on that URL ending with a slash.
        return getChatUrl() + guid;
    }

    public static String constructStoriesUrl() {
        return getBaseUrl() + PATH_STORIES;
    }


    public static String constructLecturesUrl() {
        // Lectures are stories filtered with the type=lecture query. The completed variant also
        // appends show=history with an ampersand.
        return constructStoriesUrl() + "?"+PARAM_LECTURE;
    }

    public static String constructCompletedLecturesUrl() {
        return constructStoriesUrl() + "?"+PARAM_LECTURE+"&"+PARAM_HISTORY;
    }

    public static String constructStoryUrl(int storyId) {
        return getBaseUrl() + PATH_STORIES + "/" + storyId;
    }

    public static String constructStoriesWithTimestampUrl(long timestamp) {
        return constructStoriesUrl() + "/" + timestamp;
    }

    public static String constructHomepageLinksUrl() {
        return getBaseUrl() + PATH_HOMEPAGE_LINKS;
    }

    public static String constructDepartmentsUrl() {
        return getBaseUrl() + PATH_DEPARTMENTS;
    }

    /**
     * An empty or null role type becomes the "all" segment, so the path always has a role part.
     */
    public static String constructUsersUrl(String roleType) {
        String url = getBaseUrl() + PATH_USERS;
        if(!TextUtils.isEmpty(roleType)) {
            url += "/" + roleType;
        } else {
            url += "/all";
        }
        return url;
    }

    public static String constructUserSearchAllUrl(String searchTerm) {
        // Uri.encode escapes the search term for use in the query string. This variant has no role
        // segment, while the typed search goes through constructUsersUrl and so gets "/all" when
        // no role is given.
        return getBaseUrl() + PATH_USERS + "?search=" + Uri.encode(searchTerm);
    }

    public static String constructUserSearchTypeUrl(String searchTerm, String roleType) {
        return constructUsersUrl(roleType) + "?search=" + Uri.encode(searchTerm);
    }

    public static String constructRotationsUrl() {
        return getBaseUrl() + PATH_ROTATIONS;
    }

    public static String constructRotationsUrl(int rotationId) {
        // A non-positive id returns the list URL rather than a URL for one rotation.
        if (rotationId <= 0) {
            return constructRotationsUrl();
        } else {
            return constructRotationsUrl() + "/" + rotationId;
        }
    }

    public static String constructStoryBookmarksUrl(int storyId) {
        String url = getBaseUrl() + PATH_BOOKMARKS;
        // The id segment is added only for positive story ids, and the glossary builders below
        // apply the same rule to service lines.
        if (storyId > 0) {
            url += "/" + storyId;
        }
        return url;
    }

    public static String constructGlossariesUrl(int serviceLine) {
        String url = getBaseUrl() + PATH_GLOSSARIES;
        if (serviceLine > 0) {
            url +="/"+serviceLine;
        }
        return url;
    }

    public static String constructGlossariesShowUrl(int serviceLine) {
        // Inserts a fixed "show" segment before the optional service line.
        String url = getBaseUrl() + PATH_GLOSSARIES+"/show";
        if (serviceLine > 0) {
            url +="/"+serviceLine;
        }
        return url;
    }


    public static String constructGlossaryWordUrl(int gloassaryId) {
        return getBaseUrl() + PATH_GLOSSARIES+"?word_id="+gloassaryId;
    }

    /**
     * Reads the token saved in preferences and sends it as the Authorization header value.
     */
    public static Builders.Any.B addAuthHeader(Context context, Builders.Any.B paramsBuilder) {
        // Add the auth token to the header.
        String authToken = PreferenceUtils.getAuthToken(context);
        return paramsBuilder.addHeader("Authorization", authToken);
    }

    public static Builders.Any.B put(Context context, String url, boolean useToken) {
        // Creates a new Ion request whose HTTP method is PUT and adds the token only when asked.
        Builders.Any.B params = Ion.with(context).load("PUT", url);
        if (useToken) {
            params = addAuthHeader(context, params);
        }
        return params;
    }

    /**
     * Marks the builder as a PUT request through the Request-Method header and
     * optionally adds the auth header.
     *
     * @param context
     * @param paramsBuilder
     */
    public static Builders.Any.B put(Context context, Builders.Any.B paramsBuilder, boolean useToken) {
        // Does not change the builder's method; the server is told about PUT only through this
        // header.
        paramsBuilder.setHeader("Request-Method", "PUT");
        if (useToken) {
            addAuthHeader(context, paramsBuilder);
        }
        return paramsBuilder;
    }

    /**
     * Builds the content api categories url for a service line.
     *
     * @param serviceLine
     * @return
     */
    public static String constructCategoriesUrl(int serviceLine) {
        // The categories path already ends with a slash, so the service line is appended directly.
        // For example, 3 gives the content URL plus "categories_v2/3".
        return getContentUrl() + PATH_CONTENT_CATEGORIES+serviceLine;
    }

    /**
     * @return The content api url for the given content.
     */
    public static String constructContentUrl(int contentId) {
        return getContentUrl() + PATH_CONTENT_CONTENT+contentId;
    }

    /**
     * @return Url of the offline content json file.
     */
    public static String constructContentSyncUrl() {
        // Points at a fixed JSON file under the media URL, not under the API base URL.
        return getMediaUrl() + "residency_content/content.json";
    }

    public static String constructCalculatorsUrl() {
        return getBaseUrl() + PATH_CALCULATORS;
    }
}
