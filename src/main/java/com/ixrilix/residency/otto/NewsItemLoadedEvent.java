/*
 * Otto event holding an int type; the nested Type class defines 1 as NEWS_ITEM_LOADED and 2 as
 * NEWS_ITEM_REMOVED.
 */
package com.ixrilix.residency.otto;

public class NewsItemLoadedEvent {

    public int type;

    public NewsItemLoadedEvent(int typeItem) {
        type = typeItem;
    }

    public static class Type {
        public static final int NEWS_ITEM_LOADED = 1;
        public static final int NEWS_ITEM_REMOVED = 2;
    }

}
