/*
 * One media attachment read from JSON, with string TYPE_ constants naming the kinds of media. The
 * only constructor is private and reads a Parcel, so instances come from CREATOR or from
 * deserialization. Its five-field read order mirrors writeToParcel.
 */
package com.ixlato.api.content.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DhContentMediaImpl implements DhContentMedia {

    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_PDF = "pdf";

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;

    /**
     * Has no setter; it is filled only by deserialization or the Parcel constructor, then read by
     * getThumbnail as a fallback and carried through parcels.
     */
    @Expose
    @SerializedName("video_thumbnail")
    private String videoThumbnail;

    @Expose
    @SerializedName("embed")
    private String embed;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * Falls back to the video thumbnail when no thumbnail is set.
     */
    @Override
    public String getThumbnail() {
        // isEmpty treats null and a zero-length thumbnail alike; the fallback is returned
        // unchecked, so when both are unset the result is null.
        return (TextUtils.isEmpty(thumbnail)) ? videoThumbnail : thumbnail;
    }

    @Override
    public String getEmbed() {
        return embed;
    }


    public void setType(String val) {
        type = val;
    }

    public void setUrl(String val) {
        url = val;
    }

    /**
     * Exact, case-sensitive and null-safe comparison against the TYPE_ constants; unlike the
     * category helpers it does not lower-case, so "Video" does not match TYPE_VIDEO.
     */
    public boolean isType(String val) {
        return TextUtils.equals(type, val);
    }


    public void setThumbnail(String val) {
        thumbnail = val;
    }

    public void setEmbed(String val) {
        embed = val;
    }

    /**
     * Reads type, url, thumbnail, videoThumbnail and embed in the order writeToParcel writes them.
     */
    private DhContentMediaImpl(Parcel in) {
        type = in.readString();
        url = in.readString();
        thumbnail = in.readString();
        videoThumbnail = in.readString();
        embed = in.readString();
    }

    public static final Parcelable.Creator<DhContentMediaImpl> CREATOR
        = new Parcelable.Creator<DhContentMediaImpl>() {
        public DhContentMediaImpl createFromParcel(Parcel in) {
            return new DhContentMediaImpl(in);
        }

        public DhContentMediaImpl[] newArray(int size) {
            return new DhContentMediaImpl[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(url);
        out.writeString(thumbnail);
        out.writeString(videoThumbnail);
        out.writeString(embed);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
