/*
 * Declares a store of FileReq records that can be added one at a time or in bulk, removed, and
 * listed.
 */
package com.obdator.engine.database.filereq;

import java.util.List;

public interface IFileReqStore {
    boolean addFileReq (FileReq backlog);
    int addFileReqs(List<FileReq> fileReqs);
    void removeFileReq(String filepath);
    void removeAllFileReqs();
    List<FileReq> getAllFileReqs();
}
