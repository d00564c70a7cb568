/*
 * Static helpers for user messages: short toasts, modal OK and OK/Cancel dialogs, and long
 * snackbars. Each call builds and shows its message at once, and the dialog variants report the
 * choice through the listeners passed in.
 */
package com.zenvino.insyt.secugenfingerprint.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.zenvino.insyt.secugenfingerprint.R;

/**
 * Toasts, dialogs and snackbars shown to the user.
 */
public class MessageBox {

    public static void showToast(Context context, String message) {
        // Always the short duration, so longer texts belong in a dialog or snackbar.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessageOK(Context context, String message, DialogInterface.OnClickListener okListener) {
        // Uses the app's name as title. Because it is not cancelable, only the OK button closes
        // it, and that is when okListener runs.
        new AlertDialog.Builder(context)
                .setTitle(R.string.insyt_fingerprint)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Title and button texts come from the caller. Back and outside taps do nothing, so one of the
     * two listeners handles every close.
     */
    public static void showMessageOKCancel(Context context, String title, String ok, String cancel, String message,
                                           DialogInterface.OnClickListener okListener,
                                           DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener)
                .setCancelable(false)
                .create()
                .show();
    }

    public static void showSnackBar(View view, String message) {
        // The snackbar attaches to the nearest suitable parent of the view and stays for the long
        // duration.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
