package com.zenvino.insyt.secugenfingerprint.db.models;

/**
 * The template data of a stored fingerprint, as read for matching.
 */
public class FingerData {
    /**
     * Raw template bytes. The setter keeps the array it is given and the getter hands back that
     * same array, with no copy either way.
     */
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
