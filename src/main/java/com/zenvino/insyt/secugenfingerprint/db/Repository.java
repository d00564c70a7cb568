/*
 * Gives callers one object over the fingerprint and temporary fingerprint DAOs taken from the
 * AppRoomDatabase instance. Queries return the DAO's LiveData unchanged. insertFingerPrint and
 * updateFingerPrintTemp hand their work to an AsyncTask. The other writes and deletes call the DAO
 * directly on whatever thread calls them.
 */
package com.zenvino.insyt.secugenfingerprint.db;

import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.zenvino.insyt.secugenfingerprint.db.models.FingerData;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrint;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;
import com.zenvino.insyt.secugenfingerprint.interfaces.AppConstant;

import java.util.List;

public class Repository implements AppConstant {
    private DAO.FingerprintDao mFingerprintDao;
    private DAO.FingerprintTempDao mFingerprintTempDao;

    public Repository(Application application) {
        AppRoomDatabase db = AppRoomDatabase.getInstance(application);
        mFingerprintDao = db.fingerprintDao();
        mFingerprintTempDao = db.fingerprintTempDao();
    }

    public LiveData<List<FingerPrint>> getAllFingerprints() {
        return mFingerprintDao.getAllFingerprints();
    }

    public LiveData<List<FingerData>> getFingerprintData(){
        return mFingerprintDao.getAllFingerprintsData();
    }

    public LiveData<List<FingerData>> getAllFingerprintsExclude(String finger_id){
        return mFingerprintDao.getAllFingerprintsDataExclude(finger_id);
    }

    /**
     * Returns before the row is written; the insert runs later on an AsyncTask background thread.
     */
    public void insertFingerPrint(FingerPrint fingerPrint){
        new InsertFingerPrintAsync(mFingerprintDao).execute(fingerPrint);
    }

    /**
     * Runs on the calling thread, unlike insertFingerPrint.
     */
    public void deleteAll(){
        mFingerprintDao.deleteAall();
    }

    public int deleteFinger(String uuid){
        return mFingerprintDao.deleteFinger(uuid);
    }

    public void insertAllFingerTempFingerPrints(List<FingerPrintTemp> fingerPrintTemps){
        mFingerprintTempDao.insertAll(fingerPrintTemps);
    }

    public void addFingerPrintTemp(FingerPrintTemp fingerPrintTemp){
        mFingerprintTempDao.insert(fingerPrintTemp);
    }

    /**
     * Returns at once, and the update runs on an AsyncTask. Only data, quality, template and set
     * are stored, matched by the object's uuid; its other fields are not written.
     */
    public void updateFingerPrintTemp(FingerPrintTemp fingerPrintTemp){
        new UpdateTempFingerAsync(mFingerprintTempDao).execute(fingerPrintTemp);
    }

    public LiveData<List<FingerPrintTemp>> getAllFingerPrintsTemps(){
        return mFingerprintTempDao.getAllTempFingerprints();
    }

    /**
     * TextUtils.isEmpty is true for both null and "". So a sub_res_id of "" or null uses the
     * one-argument query by res_id alone, while a value such as "A1" uses the query that takes
     * both ids.
     */
    public LiveData<List<FingerPrint>> getFingerprintsByResID(String res_id, String sub_res_id){
        if (!TextUtils.isEmpty(sub_res_id)) {
            return mFingerprintDao.getAllFingerPrintsByID(res_id, sub_res_id);
        }
        return mFingerprintDao.getAllFingerPrintsByID(res_id);
    }

    public int deleteAllTempFingers(){
        return mFingerprintTempDao.deleteAall();
    }

    /**
     * Deletes one response at a time on the calling thread: a list of three responses makes three
     * DAO calls, and a null list throws NullPointerException from the loop.
     */
    public void deleteFingerPrintByResponses(List<String> responses){

        for (String response: responses) {
            mFingerprintDao.deleteFingerByResponse(response);
        }
    }

    private static class InsertFingerPrintAsync extends AsyncTask<FingerPrint, Integer, String>{
        private DAO.FingerprintDao mFingerprintDao;

        public InsertFingerPrintAsync(DAO.FingerprintDao mFingerprint){
            mFingerprintDao = mFingerprint;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(FingerPrint... fps) {
            mFingerprintDao.insert(fps[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    private static class InsertAllTempFingerPrintAsync extends AsyncTask<List<FingerPrintTemp>, Integer, String>{
        private DAO.FingerprintTempDao mFingerprintDao;

        private InsertAllTempFingerPrintAsync(DAO.FingerprintTempDao mFingerprint){
            mFingerprintDao = mFingerprint;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(List<FingerPrintTemp>... lists) {
            mFingerprintDao.insertAll(lists[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

    }

    private static class UpdateTempFingerAsync extends AsyncTask<FingerPrintTemp, String, String>{
        private DAO.FingerprintTempDao fingerprintTempDao;

        public UpdateTempFingerAsync(DAO.FingerprintTempDao fingerprintTempDao) {
            this.fingerprintTempDao = fingerprintTempDao;
        }

        @Override
        protected String doInBackground(FingerPrintTemp... fingerPrintTemps) {
            FingerPrintTemp fp = fingerPrintTemps[0];
            fingerprintTempDao.updateFingers(fp.getData(), fp.getQuality(), fp.getTemplate(), fp.getSet(), fp.getUuid());
            return null;
        }
    }
}
