/*
 * A rotation is filled by Gson from server JSON, carried between screens as a parcel, and turned
 * back into a JSON tree by toJson. The local current flag is written to the parcel and set through
 * setCurrent, but it has no JSON key of its own. Booleans go into the parcel as ints, 1 for true
 * and 0 for false.
 */
package com.ixrilix.residency.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A rotation of the programme and the signed-in user's state in it. An id of 0 marks a list
 * header row. "current" is local: the first upcoming rotation of the user's list.
 */
public class Rotation implements Parcelable {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("location")
    private String location;

    /**
     * A block number from the server; nothing here checks its range.
     */
    @Expose
    @SerializedName("block")
    private int block;

    @Expose
    @SerializedName("completed")
    private boolean completed;

    @Expose
    @SerializedName("subscribed")
    private boolean subscribed;

    /**
     * Seconds since the epoch.
     */
    @Expose
    @SerializedName("start_date")
    private long startDate;

    /**
     * Read from "end_date" like startDate, as a plain long with no conversion.
     */
    @Expose
    @SerializedName("end_date")
    private long endDate;

    @Expose
    @SerializedName("weeks")
    private int weeks;

    /**
     * Has no Expose or SerializedName, so a Gson that excludes unannotated fields skips it; it is
     * set only through setCurrent or the parcel.
     */
    private boolean current;

    public Rotation() {
    }

    /**
     * Fields are read in the order writeToParcel writes them. Each boolean comes back true only
     * when the stored int is exactly 1.
     */
    private Rotation(Parcel in) {
        id = in.readInt();
        name = in.readString();
        location = in.readString();
        block = in.readInt();
        // For example, completed written as true is stored as 1 and read back as true; a 0 reads
        // back as false.
        completed = in.readInt() == 1;
        subscribed = in.readInt() == 1;
        startDate = in.readLong();
        endDate = in.readLong();
        weeks = in.readInt();
        // current is the last value in the parcel, after weeks.
        current = in.readInt() == 1;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getBlock() {
        return block;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getWeeks() {
        return weeks;
    }

    /**
     * There is no getter here, so the flag leaves this class only through the parcel or toJson.
     */
    public void setCurrent(boolean current) {
        this.current = current;
    }

    /**
     * A plain new Gson() ignores Expose, so the tree holds every non-static field, including
     * current under the key "current", beside the SerializedName keys such as "start_date".
     */
    public JsonObject toJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeInt(block);
        // Written as 1 or 0 to match the == 1 test in the Parcel constructor.
        dest.writeInt(completed ? 1 : 0);
        dest.writeInt(subscribed ? 1 : 0);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeInt(weeks);
        dest.writeInt(current ? 1 : 0);
    }

    public static final Parcelable.Creator<Rotation> CREATOR = new Parcelable.Creator<Rotation>() {
        @Override
        public Rotation createFromParcel(Parcel in) {
            return new Rotation(in);
        }

        @Override
        public Rotation[] newArray(int size) {
            return new Rotation[size];
        }
    };
}
