package com.zenvino.insyt.secugenfingerprint.db;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zenvino.insyt.secugenfingerprint.db.models.FingerData;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrint;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;

import java.util.List;

/**
 * The screens' view of the Repository: stored fingerprints and the session's fingers.
 */
public class AppViewModel extends AndroidViewModel {
    private final Repository mRepository;

    public AppViewModel(@NonNull Application application) {
        super(application);
        mRepository = new Repository(application);
    }

    public LiveData<List<FingerPrint>> getAllFingerPrints() {
        return mRepository.getAllFingerprints();
    }

    /**
     * The template data of every stored record except the one of the finger with this uuid.
     */
    public LiveData<List<FingerData>> getFingerPrintsData(String uuid) {
        // The SQL compares with !=, so a null uuid matches no row and the list comes back empty.
        return mRepository.getAllFingerprintsExclude(uuid);
    }

    /**
     * Emits again each time the session table changes.
     */
    public LiveData<List<FingerPrintTemp>> getAllFingerPrintsTemps() {
        return mRepository.getAllFingerPrintsTemps();
    }

    public void addTempFinger(FingerPrintTemp fingerPrintTemp) {
        mRepository.addFingerPrintTemp(fingerPrintTemp);
    }

    public int deleteFinger(String uuid) {
        return mRepository.deleteFinger(uuid);
    }
}
