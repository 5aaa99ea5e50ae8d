package com.ixlato.api.content.model;

/**
 * Gson model of one step of the path from the service line down to a category list, as the
 * categories response may send it under "breadcrumb". Nothing reads its fields, so it declares none.
 */
public class DhCategoryBreadcrumb {
}
