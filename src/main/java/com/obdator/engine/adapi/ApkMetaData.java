/*
 * Gson-mapped record of an APK's total size, per-file metadata and signing certificate strings;
 * the SerializedName keys fix the JSON field names.
 */
package com.obdator.engine.adapi;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

public class ApkMetaData {
    @SerializedName("size")
    public long size;
    @SerializedName("files")
    public ArrayList<FileMetaData> files = new ArrayList<>();

    @SerializedName("signingCertificates")
    public ArrayList<String> signingCertificates = new ArrayList<>();

    public ApkMetaData() {
    }

    @Override
    public String toString() {
        // Leaves out signingCertificates. Each FileMetaData string already ends in a newline, so
        // entries come out separated by a blank line.
        String retval = "size: " + size + "\n";
        retval += "files:\n";
        for (Iterator<FileMetaData> iterator = files.iterator(); iterator.hasNext(); ) {
            retval += "FileMetaData: " + iterator.next() + "\n";
        }
        return retval;
    }

}
