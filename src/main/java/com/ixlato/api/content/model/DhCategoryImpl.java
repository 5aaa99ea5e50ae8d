/*
 * Category record filled from the JSON keys id, name and type, and passed between Android
 * components as a Parcelable. The static is* helpers classify a category by comparing its
 * lower-cased type with the TYPE_ constants. The Parcel constructor reads the three strings back
 * in the same order writeToParcel writes them.
 */
package com.ixlato.api.content.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DhCategoryImpl implements DhCategory {

    public static final String TAG = "Category";

    public static final String TYPE_TOPIC = "topic";

    public static final String TYPE_CONTENT_ITEM = "content item";

    public static final String TYPE_SERVICE_LINE = "service line";

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("type")
    private String type;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getRemoteId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setRemoteId(String val) {
        id = val;
    }

    public void setName(String val) {
        name = val;
    }

    public void setType(String val) {
        type = val;
    }

    /**
     * Returns false for a null type; otherwise the match ignores case, so "Service Line" counts
     * but "service_line" does not. The item itself must not be null, since its getter is called
     * unchecked.
     */
    @SuppressLint("DefaultLocale")
    public static boolean isServiceLine(DhCategoryImpl item){
        String type = item.getType();
        if(type == null){
            return false;
        }

        return TextUtils.equals(type.toLowerCase(), TYPE_SERVICE_LINE);
    }

    @SuppressLint("DefaultLocale")
    public static boolean isContentItem(DhCategoryImpl item){
        String type = item.getType();
        if(type == null){
            return false;
        }

        return TextUtils.equals(type.toLowerCase(), TYPE_CONTENT_ITEM);
    }

    @SuppressLint("DefaultLocale")
    public static boolean isTopic(DhCategoryImpl item){
        String type = item.getType();
        if(type == null){
            return false;
        }

        return TextUtils.equals(type.toLowerCase(), TYPE_TOPIC);
    }

    /**
     * Public no-argument constructor for building instances in code through the setters.
     */
    public DhCategoryImpl() {
        // Do nothing
    }

    /**
     * Must read id, name and type in exactly the order writeToParcel writes them; a mismatch would
     * shift values into the wrong fields.
     */
    private DhCategoryImpl(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readString();
    }

    /**
     * Required by the Parcelable contract so Android can rebuild single instances and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<DhCategoryImpl> CREATOR
        = new Parcelable.Creator<DhCategoryImpl>() {
        public DhCategoryImpl createFromParcel(Parcel in) {
            return new DhCategoryImpl(in);
        }

        public DhCategoryImpl[] newArray(int size) {
            return new DhCategoryImpl[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
