/*
 * Otto event that pairs a Fragment with a String tag, named for a clicked news item.
 */
package com.ixrilix.residency.otto;

import android.support.v4.app.Fragment;

public class NewsItemClickedEvent {
    public Fragment fragment;
    public String tag;

    public NewsItemClickedEvent(Fragment fragmentItem, String tagItem) {
        fragment = fragmentItem;
        tag = tagItem;
    }

}
