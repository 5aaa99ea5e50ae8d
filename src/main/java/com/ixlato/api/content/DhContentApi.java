/*
 * Builds endpoint URLs by appending a path and an id to whatever getBaseUrl returns in a subclass.
 * Nothing adds a separator, so the base URL must end with "/".
 */
package com.ixlato.api.content;

public abstract class DhContentApi {

	public static final String GET_QUERY = "query";

	/** Endpoints **/
	public static final String PATH_CATEGORIES = "categories/";
	public static final String PATH_CATEGORIES_V2 = "categories_v2/";
	public static final String PATH_CONTENT = "content/";
	public static final String PATH_SEARCH = "search";

	public static DhContentApi sInstance;

    public abstract String getBaseUrl();

    public String getCategoriesV1(int serviceLineId){
        return getBaseUrl() + PATH_CATEGORIES + serviceLineId;
    }

	public String getCategories(int serviceLineId){
		return getBaseUrl() + PATH_CATEGORIES_V2 + serviceLineId;
	}

	public String getContent(int contentId){
		return getBaseUrl() + PATH_CONTENT + contentId;
	}

	public String getSearchUrl(String keyWord, int serviceLineId) {
		// The keyword is appended exactly as given. For example, keyword "flu" with id 7 gives
		// base + "search/7?query=flu".
		return getBaseUrl() + PATH_SEARCH + "/" + serviceLineId + "?" + GET_QUERY + "=" + keyWord;
	}
}
