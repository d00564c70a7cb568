/*
 * Declares the Room queries for the stored-print table and the session table. Writes return counts
 * or nothing, and reads come back as LiveData that Room refreshes when the table changes. Stored
 * prints are keyed by uuid and session fingers by integer id, while both tables are searched by
 * uuid.
 */
package com.zenvino.insyt.secugenfingerprint.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenvino.insyt.secugenfingerprint.db.models.FingerData;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrint;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;

import java.util.List;

/**
 * The Room data access objects: stored fingerprints and the fingers of the current session.
 * Their implementations are DAOFingerprintDao_Impl and DAOFingerprintTempDao_Impl.
 */
public interface DAO {

    @Dao
    interface FingerprintDao {
        /**
         * REPLACE means a print with an existing uuid overwrites the old row instead of failing.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void insert(FingerPrint fingerPrint);

        @Query("DELETE FROM table_fingerprint")
        void deleteAall();

        /**
         * Returns how many rows went: 0 when no print has that uuid, and at most 1 since uuid is
         * the key.
         */
        @Query("DELETE FROM table_fingerprint WHERE uuid = :uuid")
        int deleteFinger(String uuid);

        /**
         * Removes every print of one response, so the count can be larger than 1.
         */
        @Query("DELETE FROM table_fingerprint WHERE response_id = :response_id")
        int deleteFingerByResponse(String response_id);

        @Query("SELECT * FROM table_fingerprint")
        LiveData<List<FingerPrint>> getAllFingerprints();

        /**
         * Room fills FingerData from the matching data column only, so this read carries just the
         * template bytes.
         */
        @Query("SELECT * FROM table_fingerprint")
        LiveData<List<FingerData>> getAllFingerprintsData();

        /**
         * Matching against the other stored prints uses this: every row but the one with the given
         * uuid.
         */
        @Query("SELECT * FROM table_fingerprint WHERE uuid != :finger_id")
        LiveData<List<FingerData>> getAllFingerprintsDataExclude(String finger_id);

        @Query("SELECT * FROM table_fingerprint WHERE response_id = :response_id")
        LiveData<List<FingerPrint>> getAllFingerPrintsByID(String response_id);

        /**
         * Overload of the query above that narrows the rows to one sub-response as well.
         */
        @Query("SELECT * FROM table_fingerprint WHERE response_id = :response_id AND sub_response_id = :sub_response_id")
        LiveData<List<FingerPrint>> getAllFingerPrintsByID(String response_id, String sub_response_id);

        /**
         * Emits null while no row has this uuid.
         */
        @Query("SELECT * FROM table_fingerprint WHERE uuid = :uuid")
        LiveData<FingerPrint> getAFingerPrint(String uuid);
    }

    @Dao
    interface FingerprintTempDao {
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void insert(FingerPrintTemp fingerPrint);

        /**
         * Conflicts are on the id key, so re-inserting ids that already exist replaces those
         * fingers, captures included.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void insertAll(List<FingerPrintTemp> fingerPrintTempList);

        @Query("DELETE FROM table_fingerprint_temp")
        int deleteAall();

        @Query("DELETE FROM table_fingerprint_temp WHERE uuid = :uuid")
        int deleteTempFinger(String uuid);

        /**
         * Stores a capture in the session row with this uuid. The set parameter is written to the
         * finger_set column, and rows with other uuids are untouched.
         */
        @Query("UPDATE table_fingerprint_temp SET data=:data, quality=:quality, finger_set=:set,template=:template WHERE uuid=:uuid")
        void updateFingers(byte[] data, int quality, String template, int set, String uuid);

        @Query("SELECT * FROM table_fingerprint_temp")
        LiveData<List<FingerPrintTemp>> getAllTempFingerprints();

        @Query("SELECT * FROM table_fingerprint_temp WHERE uuid = :uuid")
        LiveData<FingerPrint> getTempFingerPrint(String uuid);
    }
}
