package com.zenvino.insyt.secugenfingerprint.interfaces;

/**
 * Names shared by the database layer.
 */
public interface AppConstant {
    String DATABASE_NAME = "insyt_fingerprint.db";
    String TABLE_FINGERPRINT = "table_fingerprint";
    String TABLE_FINGERPRINT_TEMP = "table_fingerprint_temp";
}
