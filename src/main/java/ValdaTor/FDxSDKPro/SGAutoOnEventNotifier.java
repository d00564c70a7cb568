package ValdaTor.FDxSDKPro;

/**
 * Watches the reader's touch chip on a thread of its own and calls SGFingerPresentCallback once each time a
 * finger comes down (the chip goes from no finger to finger; a finger already there at start() counts as
 * coming down). stop() ends the watch and may be called from inside the callback; once stop() has returned
 * no callback follows. A notifier is started once; start a new one after stop().
 */
public class SGAutoOnEventNotifier implements Runnable {
    /**
     * The chip is polled every 50 ms, so a touch is noticed up to about 50 ms plus one read late.
     * A touch shorter than the interval can be missed.
     */
    private static final long POLL_MS = 50;

    private final JSGFPLib m_lib;
    private final SGFingerPresentEvent m_event;
    /**
     * Volatile so the poll loop sees stop() without taking the lock on each pass.
     */
    private volatile boolean m_running;

    public SGAutoOnEventNotifier(JSGFPLib lib, SGFingerPresentEvent event) {
        m_lib = lib;
        m_event = event;
    }

    public void start() {
        m_running = true;
        Thread thread = new Thread(this, "SGAutoOnEventNotifier");
        // Daemon, so a running notifier does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    // Synchronized with the callback below, so a stop() from another thread waits for a callback under
    // way and none starts after it; from inside the callback the lock is already held.
    public synchronized void stop() {
        m_running = false;
    }

    @Override
    public void run() {
        boolean[] finger = new boolean[1];
        // Starting from false makes a finger already down at start() fire once.
        boolean wasOn = false;
        while (m_running) {
            // A failed read counts as no finger.
            finger[0] = false;
            boolean on = m_lib.ReadTouchChip(finger) == 0 && finger[0];
            if (on && !wasOn) {
                synchronized (this) {
                    // Checked again under the lock: a stop() that took the lock first suppresses
                    // this callback.
                    if (m_running) {
                        m_event.SGFingerPresentCallback();
                    }
                }
            }
            wasOn = on;
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the watch. m_running stays true, so it cannot be told apart
                // from stop().
                return;
            }
        }
    }
}
