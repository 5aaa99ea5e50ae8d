package com.ixlato.api.content.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one step of the path from the service line down to a category list, as the
 * categories response sends it under "breadcrumb".
 */
public class DhCategoryBreadcrumb {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;
}
