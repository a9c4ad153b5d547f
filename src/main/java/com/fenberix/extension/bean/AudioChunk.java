/*
 * Plain holder with no checks. Every field starts at zero or null until set, so an unset index
 * reads 0, not the -1 end marker.
 */
package com.fenberix.extension.bean;

/**
 * One batch of encoded AMR frames waiting in the upload queue; index -1 marks the end of a session.
 */
public class AudioChunk {

    /**
     * The setter stores the array reference it is given, so changing that array later also changes
     * the chunk.
     */
    private byte[] data;
    /**
     * Stored apart from data, so nothing here makes it equal data.length.
     */
    private int length;
    private int discernFlag;
    private int finishFlag;
    /**
     * Null until set.
     */
    private String fileId;
    private int index;
    /** How often a failed send has put it back in the queue. */
    private int retries;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getDiscernFlag() {
        return discernFlag;
    }

    public void setDiscernFlag(int discernFlag) {
        this.discernFlag = discernFlag;
    }

    public int getFinishFlag() {
        return finishFlag;
    }

    public void setFinishFlag(int finishFlag) {
        this.finishFlag = finishFlag;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
