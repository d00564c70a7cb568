/*
 * Room entity for a finished fingerprint: the finger's uuid as key, its name, and its capture as
 * template text, quality and raw data. It also carries the response ids it belongs to and, for a
 * skipped finger, the reason.
 */
package com.zenvino.insyt.secugenfingerprint.db.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.zenvino.insyt.secugenfingerprint.interfaces.AppConstant;

/**
 * A stored fingerprint record, keyed by the finger's uuid.
 */
@Entity(tableName = AppConstant.TABLE_FINGERPRINT)
public class FingerPrint {
    /**
     * Starts as an empty string so the NonNull key is never null before setUuid. Two records left
     * at the default would replace each other under the REPLACE insert.
     */
    @PrimaryKey
    @NonNull
    private String uuid = "";
    /**
     * The DAO deletes and selects by this column, alone or together with sub_response_id.
     */
    private String response_id;
    private String finger_name;
    private String template;
    private int quality;
    /**
     * Set for a finger that was skipped instead of captured.
     */
    private String skip_reason;
    private String sub_response_id;
    /**
     * Raw template bytes; the data-only queries read this column into FingerData.
     */
    private byte[] data;

    @NonNull
    public String getUuid() {
        return uuid;
    }

    public void setUuid(@NonNull String uuid) {
        this.uuid = uuid;
    }

    public String getResponse_id() {
        return response_id;
    }

    public void setResponse_id(String response_id) {
        this.response_id = response_id;
    }

    public String getFinger_name() {
        return finger_name;
    }

    public void setFinger_name(String finger_name) {
        this.finger_name = finger_name;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getSkip_reason() {
        return skip_reason;
    }

    public void setSkip_reason(String skip_reason) {
        this.skip_reason = skip_reason;
    }

    public String getSub_response_id() {
        return sub_response_id;
    }

    public void setSub_response_id(String sub_response_id) {
        this.sub_response_id = sub_response_id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
