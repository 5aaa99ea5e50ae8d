/*
 * Gson fills a Glossary from the glossaries responses, and the Parcelable methods carry it as id,
 * word and definition in that fixed order. The no-arg constructor serves code that builds an empty
 * instance, and the Parcel constructor serves CREATOR.
 */
package com.ixrilix.residency.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One glossary word and its HTML definition, as the glossaries endpoints send it.
 */
public class Glossary implements Parcelable {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("word")
    private String word;

    @Expose
    @SerializedName("definition")
    private String definition;

    /**
     * Leaves id at 0 and both strings null until something fills them.
     */
    public Glossary() {
    }

    /**
     * Reads id, word and definition in exactly the order writeToParcel writes them; any mismatch
     * shifts every later value.
     */
    protected Glossary(Parcel in) {
        id = in.readInt();
        word = in.readString();
        definition = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getWord() {
        return word;
    }

    public String getDefinition() {
        return definition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The int goes first, then the two strings, matching the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(word);
        dest.writeString(definition);
    }

    public static final Creator<Glossary> CREATOR = new Creator<Glossary>() {
        @Override
        public Glossary createFromParcel(Parcel in) {
            return new Glossary(in);
        }

        @Override
        public Glossary[] newArray(int size) {
            return new Glossary[size];
        }
    };
}
