/*
 * Gson target for a messaging response whose "glossaries" array becomes a list of Glossary
 * entries, each read field by field.
 */
package com.ixrilix.residency.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrilix.residency.messaging.MessagingApiItem;
import com.ixrilix.residency.model.Glossary;

import java.util.List;

public class GlossaryApiResponse extends MessagingApiItem {

    /**
     * Stays null, not an empty list, when the response has no "glossaries" key.
     */
    @Expose
    @SerializedName("glossaries")
    private List<Glossary> glossaries;

    public List<Glossary> getGlossaries() {
        return glossaries;
    }
}
