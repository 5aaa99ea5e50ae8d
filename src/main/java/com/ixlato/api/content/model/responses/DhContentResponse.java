/*
 * Response body wrapping a single content item under the "content" key; getContent returns null if
 * that key was absent.
 */
package com.ixlato.api.content.model.responses;

import com.ixlato.api.content.model.DhContentImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DhContentResponse extends DhBaseContentApiItem {

    @Expose
    @SerializedName("content")
    private DhContentImpl content;

    public DhContentImpl getContent() {
        return content;
    }

    public void setContent(DhContentImpl val) {
        content = val;
    }

}
