/*
 * Carries one file_id string with get and set; toString prints it as
 * UploadFileRespInfo{file_id=...}, showing the text null when it is unset.
 */
package com.fenberix.extension.model;

/**
 * The whole-file upload answer: file_id is the address the uploaded voice is served from.
 */
public class UploadFileRespInfo {

    private String file_id;

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    @Override
    public String toString() {
        return "UploadFileRespInfo{file_id=" + file_id + "}";
    }
}
