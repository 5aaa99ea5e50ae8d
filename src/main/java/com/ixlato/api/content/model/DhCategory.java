/*
 * Parcelable contract exposing a category's type, remote id and name.
 */
package com.ixlato.api.content.model;

import android.os.Parcelable;

public interface DhCategory extends Parcelable {

    public String getType();

    public String getRemoteId();

    public String getName();
    
}
