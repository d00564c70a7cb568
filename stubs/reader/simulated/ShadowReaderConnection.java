// Stand-in for the USB host stack under UsbDeviceConnection: a Robolectric shadow that carries the
// transfers on a connection to the SimulatedReader plugged in as its device.
package simulated;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Control transfers keep the framework's bounds check and reach the reader through the native
 * request; bulk transfers reach it directly. A connection whose device is not plugged in fails
 * every transfer.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Resetter
    public static void reset() {
        SimulatedReader.unplugAll();
    }

    private SimulatedReader reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return SimulatedReader.of(device);
    }

    @Implementation
    protected boolean native_claim_interface(int interfaceId, boolean force) {
        SimulatedReader reader = reader();
        if (reader == null)
            return false;
        reader.claim(1);
        return true;
    }

    @Implementation
    protected boolean native_release_interface(int interfaceId) {
        SimulatedReader reader = reader();
        if (reader != null)
            reader.claim(-1);
        return true;
    }

    @Implementation
    protected int native_control_request(int requestType, int request, int value, int index, byte[] buffer,
            int offset, int length, int timeout) {
        SimulatedReader reader = reader();
        return reader == null ? -1 : reader.control(requestType, request, value, index, buffer, offset, length);
    }

    /**
     * Unlike the framework's bulkTransfer, this ignores the endpoint and timeout and skips the
     * bounds check; with no frame it returns -1 at once.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        SimulatedReader reader = reader();
        return reader == null ? -1 : reader.bulkRead(buffer, offset, length);
    }

    @Implementation
    protected byte[] native_get_desc() {
        SimulatedReader reader = reader();
        return reader == null ? null : reader.descriptors();
    }

    @Implementation
    protected String native_get_serial() {
        SimulatedReader reader = reader();
        return reader == null ? null : reader.serial();
    }
}
