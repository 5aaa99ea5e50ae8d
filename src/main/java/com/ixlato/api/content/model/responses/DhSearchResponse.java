/*
 * Search response body carrying matching categories under the "categories" key; getCategories
 * returns the stored list itself, or null when the key is absent.
 */
package com.ixlato.api.content.model.responses;

import com.ixlato.api.content.model.DhCategoryImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DhSearchResponse extends DhBaseContentApiItem {

    @Expose
    @SerializedName("categories")
    private List<DhCategoryImpl> categories;

    public List<DhCategoryImpl> getCategories() {
        return categories;
    }

    public void setCategories(List<DhCategoryImpl> categories) {
        this.categories = categories;
    }


}
