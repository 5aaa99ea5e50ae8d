/*
 * Parcelable contract for one media attachment: its URL, type, thumbnail and embed code.
 */
package com.ixlato.api.content.model;

import android.os.Parcelable;

public interface DhContentMedia extends Parcelable{

    public String getUrl();

    public String getType();

    public String getThumbnail();

    public String getEmbed();

}
