package ValdaTor.Driver;

import android.util.Log;

/**
 * Debug logging of the sensor drivers.
 */
public class SGLog {
    /**
     * Forwards to Android's Log.d, so logcat's tag and level filtering apply.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
