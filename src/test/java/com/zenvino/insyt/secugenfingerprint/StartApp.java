package com.zenvino.insyt.secugenfingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import simulated.SimulatedReader;

/**
 * Starts the app: plugs in the simulated reader (FDU06, or the product id in -Dreader.pid), launches
 * MainActivity, prints the finger list, opens the first finger and prints its capture screen.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Integer.decode takes "0x" hex or decimal; a value it cannot parse throws before the
        // activity starts.
        SimulatedReader.plugIn(Integer.decode(System.getProperty("reader.pid", "0x2201")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.finger_list);
        // The list is filled from a database query on a background thread.
        for (int i = 0; i < 100 && list.getAdapter().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            print(list.getAdapter().getView(i, null, list));
        }

        shadowOf(list).performItemClick(0);
        // Three seconds of looper time covers the capture screen's reader set-up, which starts two
        // seconds after it resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("== capture screen");
        print(activity.findViewById(R.id.rootView));
        // A dialog is printed only while it is still showing, such as the one for a missing
        // reader.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
    }

    /**
     * Depth first; only visible, non-empty TextViews print, and a ViewGroup's own visibility is
     * not checked.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
