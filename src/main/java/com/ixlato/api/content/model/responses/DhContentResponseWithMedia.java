/*
 * Response body whose media array sits beside the content object rather than inside it;
 * setMediaToContent copies that array into the content.
 */
package com.ixlato.api.content.model.responses;

import com.ixlato.api.content.model.DhContentImpl;
import com.ixlato.api.content.model.DhContentMediaImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DhContentResponseWithMedia extends DhBaseContentApiItem {

    @Expose
    @SerializedName("content")
    private DhContentImpl content;

    @Expose
    @SerializedName("media")
    private List<DhContentMediaImpl> media;

    public DhContentImpl getContent() {
        return content;
    }

    public void setContent(DhContentImpl val) {
        content = val;
    }

    public List<DhContentMediaImpl> getMedia() {
        return media;
    }

    public void setMedia(List<DhContentMediaImpl> val) {
        media = val;
    }

    /**
     * Call after deserialization and before reading the content's media. It does nothing if either
     * part is null, and it copies the list so later changes to the response's list don't reach the
     * content.
     */
    public void setMediaToContent() {
        if (this.media != null && this.content != null) {
            this.content.setMedia(new ArrayList<DhContentMediaImpl>(this.media));
        }
    }

}
