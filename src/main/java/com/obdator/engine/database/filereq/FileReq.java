package com.obdator.engine.database.filereq;

/**
 * One row of the filereqs table: a scanned file and its SHA-1, kept so that data the AR20 service
 * requests for that hash later can still be read from the file. The pair is fixed once made; the
 * table's unique index is on both columns, so the same path may appear again with a new hash.
 */
public class FileReq {

    private final String filepath;
    private final String sha1;

    public FileReq(String filepath, String sha1) {
        this.filepath = filepath;
        this.sha1 = sha1;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getSha1() {
        return sha1;
    }
}
