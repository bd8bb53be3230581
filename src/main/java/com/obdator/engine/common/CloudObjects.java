/*
 * Plain data holders for cloud requests and responses, with fields mapped to JSON keys through
 * Gson @SerializedName annotations. CloudComm returns LookupResponse and UrlLookupResponse from
 * its lookups and EulaResponse from the EULA call, and takes ScannableApp entries for scanning.
 */
package com.obdator.engine.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CloudObjects {

    /**
     * One entry in UrlLookupResponse.cats.
     */
    public static final class StradaUrlCategory
    {
        @SerializedName("catid") public int catid;
        @SerializedName("conf") public int conf;
    }

    /**
     * Returned by CloudComm.lookupUrl. Gson leaves a field at its Java default, such as null or 0,
     * when its key is absent from the JSON.
     */
    public static class UrlLookupResponse
    {
        @SerializedName("url") public String url;
        @SerializedName("a1cat") public int a1cat;
        @SerializedName("reputation") public int reputation;
        @SerializedName("cats") public List<StradaUrlCategory> cats;
    }

    public static final class AppDetails
    {
        @SerializedName("md5") public String md5;
        @SerializedName("malwareType") public int malwareType;
        @SerializedName("malwareName") public String malwareName;
        @SerializedName("customType") public String customType;
        @SerializedName("partnerId") public String partnerId;
    }

    /**
     * The JSON keys start with capitals, unlike the Java field names.
     */
    public static class EulaResponse
    {
        @SerializedName("ErrorCode") public int errorCode;
        @SerializedName("ErrorMessage") public String errorMessage;
        @SerializedName("ResponseData") public String responseData;
    }

    /**
     * Returned by both lookupApps and scanApps.
     */
    public static class LookupResponse
    {
        @SerializedName("unknownMd5s") // top-level key
        public String[] unknownMd5s;
        @SerializedName("command") // top-level key
        public String command;
        @SerializedName("appDetails") // top-level key
        public AppDetails[] appDetails;
    }

    /**
     * Describes one app in the array that is passed to scanApps.
     */
    public static class ScannableApp
    {
        @SerializedName("packageName")
        public String packageName;
        @SerializedName("applicationName")
        public String applicationName;
        @SerializedName("md5")
        public String md5;
        @SerializedName("sha256")
        public String sha256;
        /**
         * Declared as a String, so Gson writes the file size as JSON text, not as a number.
         */
        @SerializedName("fileSize")
        public String fileSize;
        @SerializedName("filePath")
        public String filePath;
        @SerializedName("installerPackage")
        public String installerPackage;
        @SerializedName("certChecksums")
        public String[] certChecksums;
        @SerializedName("base64certs")
        public String[] base64certs;
        @SerializedName("manifest")
        public String manifest;
    }

}
