package com.zenvino.insyt.secugenfingerprint.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrint;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;
import com.zenvino.insyt.secugenfingerprint.interfaces.AppConstant;

/**
 * The app's database: stored fingerprints and the fingers of the current session. Main-thread
 * queries are allowed, since the capture screen deletes and saves on the main thread.
 */
@Database(entities = {FingerPrint.class, FingerPrintTemp.class}, version = 1, exportSchema = false)
public abstract class AppRoomDatabase extends RoomDatabase {

    // Volatile for the double-checked locking below. The second check under the class lock keeps
    // the process to one instance.
    private static volatile AppRoomDatabase INSTANCE;

    public abstract DAO.FingerprintDao fingerprintDao();

    public abstract DAO.FingerprintTempDao fingerprintTempDao();

    public static AppRoomDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AppRoomDatabase.class) {
                if (INSTANCE == null) {
                    // The application context is used so the singleton holds on to no activity.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppRoomDatabase.class, AppConstant.DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
