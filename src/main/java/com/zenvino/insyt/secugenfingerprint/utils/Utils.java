/*
 * Turns template bytes into Base64 text on one line, since NO_WRAP leaves out line breaks.
 */
package com.zenvino.insyt.secugenfingerprint.utils;

import android.util.Base64;

public class Utils {

    public static String encodeTemplateToBase64Binary(byte[] template) {
        return Base64.encodeToString(template, Base64.NO_WRAP);
    }
}
