package ValdaTor.FDxSDKPro;

/**
 * Receives the auto-on notice of SGAutoOnEventNotifier. The call comes on the notifier's own thread.
 */
public interface SGFingerPresentEvent {

    /** A finger has come down on the reader. */
    void SGFingerPresentCallback();
}
