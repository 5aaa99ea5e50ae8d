/*
 * Contract for bookmarkable items; all getters but getBookmarkId take a Context.
 */
package com.ixlato.api.content.model;

import android.content.Context;

public interface DhBookmark {

    String getBookmarkTitle(Context context);

    String getBookmarkUrl(Context context);

    String getType(Context context);

    String getBookmarkId();

}
