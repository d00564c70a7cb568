package com.zenvino.insyt.secugenfingerprint.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ValdaTor.FDxSDKPro.JSGFPLib;

/**
 * The app's settings: the folder for fingerprint images (empty means the default folder) and the
 * template format handed to the reader SDK.
 */
public class PrefsManager {
    private static final String PREFS_NAME = "insyt_fingerprint_prefs";
    private static final String KEY_APP_DIRECTORY = "app_directory";
    private static final String KEY_TEMPLATE_FORMAT = "template_format";

    private final SharedPreferences mPrefs;

    public PrefsManager(Context context) {
        // MODE_PRIVATE keeps this preferences file to this app.
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getAppDirectory() {
        return mPrefs.getString(KEY_APP_DIRECTORY, "");
    }

    public int getTemplateFormat() {
        // Falls back to ANSI 378, which is also the format the SDK starts in.
        return mPrefs.getInt(KEY_TEMPLATE_FORMAT, JSGFPLib.TEMPLATE_FORMAT_ANSI378);
    }
}
