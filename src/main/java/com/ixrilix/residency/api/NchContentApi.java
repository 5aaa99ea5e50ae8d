/*
 * Configures the shared content API client with its own base URL and a set of service line and
 * glossary constants.
 */
package com.ixrilix.residency.api;

import com.ixlato.api.content.DhContentApi;

public class NchContentApi extends DhContentApi {

    /**
     * Base url for the content api.
     */
    public static final String BASE_URL = "https://portal.example/content_api/";

    public static final int GLOSSARY_EPIC_GUIDE = 1;

    public static NchContentApi sInstance;

    /**
     * Creates the single instance on first use and returns it on every later call.
     */
    public static NchContentApi getInstance() {
        if (sInstance == null) {
            sInstance = new NchContentApi();
        }
        return sInstance;
    }
    @Override
    public String getBaseUrl() {
        // Reads the same system property as MessagingApi.getContentUrl, so one setting redirects
        // both to the same content server.
        return System.getProperty("residency.content_url", BASE_URL);
    }

    public static final int SERVICE_LINE_HANDBOOK = 3;
    public static final int SERVICE_LINE_QUICK_QUIDE = 4;
    public static final int SERVICE_LINE_ROTATIONS = 122;
    public static final int SERVICE_LINE_NICU_CARDS = 71;

}
