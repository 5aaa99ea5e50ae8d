/*
 * Response body for a category listing: the "list" JSON array becomes the categories and
 * "breadcrumb" becomes a list of DhCategoryBreadcrumb. The getters return the stored lists
 * themselves, so callers that modify them change the response; either list is null when its key is
 * absent.
 */
package com.ixlato.api.content.model.responses;

import com.ixlato.api.content.model.DhCategoryBreadcrumb;
import com.ixlato.api.content.model.DhCategoryImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DhCategoryResponse extends DhBaseContentApiItem {

    @Expose
    @SerializedName("list")
    private List<DhCategoryImpl> categories;

    @Expose
    @SerializedName("breadcrumb")
    private List<DhCategoryBreadcrumb> breadcrumb;
    
    public List<DhCategoryImpl> getCategories() {
        return categories;
    }
    
    public void setCategories(List<DhCategoryImpl> categories){
        this.categories = categories;
    }
    
    public List<DhCategoryBreadcrumb> getBreadcrumb() {
        return breadcrumb;
    }
    
    public void setBreadcrumb(List<DhCategoryBreadcrumb> breadcrumb){
        this.breadcrumb = breadcrumb;
    }

}
