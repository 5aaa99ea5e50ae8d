/*
 * A story is filled by Gson from the stories list and passed between screens as a parcel, with the
 * local bookmark flag carried along. Two static helpers format a Date for display, and
 * getDateObject turns the stored seconds into a Date they can take. getImageResource chooses a
 * drawable from the type string.
 */
package com.ixrilix.residency.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A news item, event or lecture from the server's stories list. The bookmark flag is local: the
 * lists set it from the user's bookmarks.
 */
public class Story implements Parcelable {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("speaker")
    private String speaker;

    @Expose
    @SerializedName("location")
    private String location;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("video")
    private String video;

    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;

    /**
     * Seconds since the epoch.
     */
    @Expose
    @SerializedName("date")
    private long date;

    @Expose
    @SerializedName("survey_url")
    private String surveyUrl;

    /**
     * Has no Expose, so a Gson that excludes unannotated fields never reads or writes it; the
     * lists set it through setBookmark.
     */
    private boolean bookmark;

    public Story() {
    }

    /**
     * Reads the twelve values in the order writeToParcel writes them. The bookmark int is true
     * only when it equals 1.
     */
    private Story(Parcel in) {
        id = in.readInt();
        title = in.readString();
        speaker = in.readString();
        location = in.readString();
        type = in.readString();
        image = in.readString();
        text = in.readString();
        video = in.readString();
        thumbnail = in.readString();
        date = in.readLong();
        surveyUrl = in.readString();
        bookmark = in.readInt() == 1;
    }

    /**
     * The pattern gives the full weekday name, a comma, then a two-digit month and day and a
     * four-digit year, in the device's default locale and time zone.
     */
    public static String getDate(Date date) {
        return new SimpleDateFormat("EEEE, MM/dd/yyyy").format(date);
    }

    /**
     * Gives the hour without a leading zero, the minutes and the AM/PM marker, for example "9:05
     * PM".
     */
    public static String getTime(Date date) {
        return new SimpleDateFormat("h:mm aaa").format(date);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    /**
     * The list icon for the story's type: events get their own, everything else the news icon.
     */
    public int getImageResource() {
        // The comparison ignores case, so "Event" and "EVENT" also get the event icon. A null type
        // falls to the news icon, because the call is made on the literal.
        return "event".equalsIgnoreCase(type) ? R.drawable.ic_story_event : R.drawable.ic_story_news;
    }

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getVideo() {
        return video;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getDateInMilliseconds() {
        // Seconds become milliseconds in long arithmetic, for example 90 becomes 90000. A date of
        // 0 gives the epoch itself.
        return date * 1000;
    }

    /**
     * A value for getDate and getTime, which take a Date rather than seconds.
     */
    public Date getDateObject() {
        return new Date(getDateInMilliseconds());
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(speaker);
        dest.writeString(location);
        dest.writeString(type);
        dest.writeString(image);
        dest.writeString(text);
        dest.writeString(video);
        dest.writeString(thumbnail);
        dest.writeLong(date);
        dest.writeString(surveyUrl);
        // The bookmark flag goes last, as 1 or 0, matching the Parcel constructor.
        dest.writeInt(bookmark ? 1 : 0);
    }

    public static final Parcelable.Creator<Story> CREATOR = new Parcelable.Creator<Story>() {
        @Override
        public Story createFromParcel(Parcel in) {
            return new Story(in);
        }

        @Override
        public Story[] newArray(int size) {
            return new Story[size];
        }
    };
}
