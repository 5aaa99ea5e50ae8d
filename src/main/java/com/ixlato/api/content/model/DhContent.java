/*
 * Parcelable, bookmarkable content item exposing its title, body, media list and remote id.
 */
package com.ixlato.api.content.model;

import android.os.Parcelable;

import java.util.ArrayList;

public interface DhContent extends Parcelable, DhBookmark {

    public String getTitle();

    public String getContent();

    public ArrayList<DhContentMedia> getMedia();

    public String getRemoteId();

}
