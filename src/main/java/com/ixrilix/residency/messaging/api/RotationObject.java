/*
 * Carries two lists of Rotation, one for rotations in progress and one for completed ones, which
 * Gson maps from the "in_progress" and "completed" keys. It can also be passed between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel work as a pair: CREATOR
 * rebuilds an instance by reading the lists back in the same order they were written.
 */
package com.ixrilix.residency.messaging.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.model.Rotation;

import java.util.ArrayList;

public class RotationObject implements Parcelable {

    @Expose
    @SerializedName("in_progress")
    private ArrayList<Rotation> inProgress;
	
	@Expose
    @SerializedName("completed")
    private ArrayList<Rotation> completed;

    public ArrayList<Rotation> getInProgress() {
        return inProgress;
    }

    public void setInProgress(ArrayList<Rotation> inProgress) {
        this.inProgress = inProgress;
    }
	
	public ArrayList<Rotation> getCompleted() {
        return completed;
    }

    public void setCompleted(ArrayList<Rotation> completed) {
        this.completed = completed;
    }

    /**
     * Fresh lists are created before reading because readList fills an existing list, and
     * inProgress must be read first to match writeToParcel.
     */
    public RotationObject(Parcel in) {
		inProgress = new ArrayList<>();
		completed = new ArrayList<>();
		in.readList(inProgress, Rotation.class.getClassLoader());
		in.readList(completed, Rotation.class.getClassLoader());
    }

    public RotationObject() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout.
        dest.writeList(inProgress);
		dest.writeList(completed);
    }

    public static final Parcelable.Creator<RotationObject> CREATOR = new Parcelable.Creator<RotationObject>() {
        @Override
        public RotationObject createFromParcel(Parcel in) {
            return new RotationObject(in);
        }

        @Override
        public RotationObject[] newArray(int size) {
            return new RotationObject[size];
        }
    };
}
