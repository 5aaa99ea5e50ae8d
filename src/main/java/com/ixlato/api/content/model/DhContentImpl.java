/*
 * Content record filled from the JSON keys title, content, media, name and id, which also serves
 * as its own bookmark. Media are stored as concrete DhContentMediaImpl objects, but getMedia hands
 * them out as the interface type. Parceling writes four strings and then the media list, and the
 * private Parcel constructor reads them back in that order.
 */
package com.ixlato.api.content.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlato.api.content.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DhContentImpl implements DhContent{

    public static final String TAG = "Content";

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("content")
    private String content;

    @Expose
    @SerializedName("media")
    private ArrayList<DhContentMediaImpl> media;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("id")
    private String remoteId;

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String val) {
        title = val;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String val) {
        content = val;
    }

    @Override
    public ArrayList<DhContentMedia> getMedia() {
        // Returns a fresh copy widened to the interface type and never null; changes to the
        // returned list do not alter the stored media.
        return media != null ? new ArrayList<DhContentMedia>(media) : new ArrayList<DhContentMedia>();
    }

    public void setMedia(ArrayList<DhContentMediaImpl> val) {
        media = val;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String val) {
        remoteId = val;
    }

    public void setName(String val) {
        name = val;
    }

    public DhContentImpl() {
        // Do nothing
    }

    private DhContentImpl(Parcel in) {
        title = in.readString();
        content = in.readString();
        name = in.readString();
        remoteId = in.readString();
        // The field is null in a newly constructed instance, so the list is created here before
        // readList fills it; after a parcel round trip media is never null.
        if (media == null) {
            media = new ArrayList<DhContentMediaImpl>();
        }
        in.readList(media, DhContentMediaImpl.class.getClassLoader());
    }

    public static final Parcelable.Creator<DhContentImpl> CREATOR
            = new Parcelable.Creator<DhContentImpl>() {
        public DhContentImpl createFromParcel(Parcel in) {
            return new DhContentImpl(in);
        }

        public DhContentImpl[] newArray(int size) {
            return new DhContentImpl[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(content);
        out.writeString(name);
        out.writeString(remoteId);
        // A null list is replaced by an empty one, which also changes this object's own state, so
        // the reader always finds a list after the four strings.
        if (media == null) {
            media = new ArrayList<DhContentMediaImpl>();
        }
        out.writeList(media);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getBookmarkTitle(Context context) {
        return title;
    }

    @Override
    public String getBookmarkUrl(Context context) {
        return context.getString(R.string.dh_content_bookmark_type);
    }

    @Override
    public String getType(Context context) {
        return getStaticType(context);
    }

    @Override
    public String getBookmarkId() {
        // The remote id doubles as the bookmark id.
        return remoteId;
    }

    /**
     * Gives the bookmark type string without needing an instance; getType delegates here, so both
     * return the same value.
     */
    public static String getStaticType(Context context) {
        return context.getString(R.string.dh_content_bookmark_type);
    }
}
