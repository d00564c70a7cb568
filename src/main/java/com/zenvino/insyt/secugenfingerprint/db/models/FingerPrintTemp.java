/*
 * Room entity for one finger of the enrolment under way. It holds the finger's name and uuid, four
 * drawable resource ids for its picture states, and either its capture or its skip flag and
 * reason. The list screen shows the name, the skip reason or the quality. updateFingers writes
 * data, quality, set and template by uuid.
 */
package com.zenvino.insyt.secugenfingerprint.db.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.zenvino.insyt.secugenfingerprint.interfaces.AppConstant;

import java.io.Serializable;

/**
 * A finger of the current enrolment session: its name, its placeholder images, and its capture
 * (template data and quality) or the reason it was skipped. The id is given, not generated.
 */
@Entity(tableName = AppConstant.TABLE_FINGERPRINT_TEMP)
public class FingerPrintTemp implements Serializable {
    @PrimaryKey
    private int id;
    /**
     * The session queries delete and update by this, not by the id key.
     */
    private String uuid;
    private String response_id;
    private String finger_name;
    private String template;
    /**
     * 0 is read as no capture yet; the list then shows an empty second line.
     */
    private int quality;
    private String sub_response_id;
    /**
     * These four ints are drawable resource ids, for the plain, good, poor and rejected pictures.
     */
    private int placeholder;
    private int placeholder_good;
    private int placeholder_poor;
    private int placeholder_rejected;
    /**
     * Template bytes written by updateFingers alongside quality and template.
     */
    private byte[] data;
    /**
     * Stored under the column name finger_set, which the update query uses, while the field keeps
     * the name set.
     */
    @ColumnInfo(name = "finger_set")
    private int set;
    /**
     * Room stores the flag as an integer column. When it is true, the list shows the skip reason
     * instead of the quality.
     */
    private boolean skip;
    private String skip_reason;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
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

    public String getSub_response_id() {
        return sub_response_id;
    }

    public void setSub_response_id(String sub_response_id) {
        this.sub_response_id = sub_response_id;
    }

    public int getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(int placeholder) {
        this.placeholder = placeholder;
    }

    public int getPlaceholder_good() {
        return placeholder_good;
    }

    public void setPlaceholder_good(int placeholder_good) {
        this.placeholder_good = placeholder_good;
    }

    public int getPlaceholder_poor() {
        return placeholder_poor;
    }

    public void setPlaceholder_poor(int placeholder_poor) {
        this.placeholder_poor = placeholder_poor;
    }

    public int getPlaceholder_rejected() {
        return placeholder_rejected;
    }

    public void setPlaceholder_rejected(int placeholder_rejected) {
        this.placeholder_rejected = placeholder_rejected;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getSet() {
        return set;
    }

    public void setSet(int set) {
        this.set = set;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public String getSkip_reason() {
        return skip_reason;
    }

    public void setSkip_reason(String skip_reason) {
        this.skip_reason = skip_reason;
    }
}
