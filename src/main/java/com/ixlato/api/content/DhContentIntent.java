/*
 * Action suffix that is prefixed with the package name to form the content analytics broadcast
 * action.
 */
package com.ixlato.api.content;

public class DhContentIntent {

    public static final String DH_CONTENT_ANALYTICS_INTENT = ".CONTENT_ANALYTICS";

}
