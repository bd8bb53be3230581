/*
 * Gson-mapped description of one file: its name, size and type under the JSON keys filename, size
 * and type.
 */
package com.obdator.engine.adapi;

import com.google.gson.annotations.SerializedName;

public class FileMetaData {

    @SerializedName("filename")
    public String filename;

    @SerializedName("size")
    public long size;

    @SerializedName("type")
    public String type;

    public FileMetaData() {
    }

    @Override
    public String toString() {
        // Puts each field on its own line, and the text ends with a newline.
        String ip = "filename: " + filename + "\n";
        ip += "size: " + size + "\n";
        ip += "type: " + type + "\n";

        return ip;
    }
}
