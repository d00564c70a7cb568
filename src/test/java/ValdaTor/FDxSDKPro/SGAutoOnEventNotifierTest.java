package ValdaTor.FDxSDKPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import simulated.SimulatedReader;

/** The auto-on notifier watching the touch chip of the simulated reader through JSGFPLib. */
@RunWith(RobolectricTestRunner.class)
public class SGAutoOnEventNotifierTest {
    private static final long SETTLE_MS = 400;  // several polls of the notifier
    private final JSGFPLib lib = new JSGFPLib(
            (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    /**
     * Each callback releases one permit. Permits left over count calls that were not yet awaited.
     */
    private final Semaphore calls = new Semaphore(0);
    private SimulatedReader reader;

    @Before
    public void openReader() {
        reader = SimulatedReader.plugIn(SimulatedReader.FDU08);
        assertEquals(0, lib.OpenDevice(0));
    }

    private void awaitCall() throws InterruptedException {
        // Waits up to 5 seconds for one callback and takes its permit.
        assertTrue(calls.tryAcquire(5, TimeUnit.SECONDS));
    }

    // Lifts the finger and puts it down again, each long enough for the notifier to see.
    private void placeAgain() throws InterruptedException {
        reader.liftFinger();
        Thread.sleep(SETTLE_MS);
        reader.placeFinger(1, 0, 0, 100);
        Thread.sleep(SETTLE_MS);
    }

    @Test
    public void callsBackOncePerPlacementAndNotAfterStop() throws InterruptedException {
        SGAutoOnEventNotifier notifier = new SGAutoOnEventNotifier(lib, calls::release);
        notifier.start();
        reader.placeFinger(1, 0, 0, 100);
        awaitCall();
        Thread.sleep(SETTLE_MS);  // the finger stays down: no second call
        // No permits left means the finger held down gave no second call.
        assertEquals(0, calls.availablePermits());
        placeAgain();
        awaitCall();
        notifier.stop();
        placeAgain();
        // No permit after stop, so a new placement no longer reaches the callback.
        assertEquals(0, calls.availablePermits());
    }

    @Test
    public void stoppedInsideItsCallbackItIsFollowedByANewNotifier() throws InterruptedException {
        // As the capture screen does: stop() from inside the callback, later a new notifier.
        SGAutoOnEventNotifier[] first = new SGAutoOnEventNotifier[1];
        first[0] = new SGAutoOnEventNotifier(lib, () -> {
            // stop() is called on the notifier's own callback path. A second notifier must still
            // work after it.
            first[0].stop();
            calls.release();
        });
        first[0].start();
        reader.placeFinger(1, 0, 0, 100);
        awaitCall();
        reader.liftFinger();
        Thread.sleep(SETTLE_MS);
        SGAutoOnEventNotifier second = new SGAutoOnEventNotifier(lib, calls::release);
        second.start();
        placeAgain();
        second.stop();
        assertEquals(1, calls.availablePermits());  // the new notifier's call only
    }
}
