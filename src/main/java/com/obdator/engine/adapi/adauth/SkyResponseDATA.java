/*
 * Holds reply-derived values for AdAuth, which reads and writes these package-private fields
 * directly; the reply parser reads upper-case keys by hand, not these camelCase names.
 */
package com.obdator.engine.adapi.adauth;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

class SkyResponseDATA {

    @SerializedName("token")
    protected String token;

    @SerializedName("tokenExpireSeconds")
    long tokenExpireSeconds;

    @SerializedName("allowedLICMods")
    String allowedLICMods;

    @SerializedName("licenseType")
    String licenseType;

    @SerializedName("licenseExpiryDate")
    Date licenseExpiryDate = new Date(System.currentTimeMillis());

    @SerializedName("seatCount")
    int seatCount;

    @SerializedName("eulaLink")
    String eulaLink;

}
