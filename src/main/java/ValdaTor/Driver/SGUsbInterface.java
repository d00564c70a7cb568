package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The sensors' USB link to the reader: the connection, the claimed interface and its bulk IN
 * endpoint. Control messages return 0 on success, as the sensors test them; nothing here throws,
 * also when the device is closed.
 */
public class SGUsbInterface {

    private static final int CONTROL_TIMEOUT = 1000;   // ms
    private static final int BULK_TIMEOUT = 1000;      // ms

    private final UsbManager m_manager;
    private final UsbDevice m_device;
    private UsbDeviceConnection m_connection;
    private UsbInterface m_interface;
    private UsbEndpoint m_bulkIn;

    public SGUsbInterface(UsbManager manager, UsbDevice device) {
        this.m_manager = manager;
        this.m_device = device;
    }

    public UsbDevice getDevice() {
        return this.m_device;
    }

    // Opens the device and claims the first interface with a bulk IN endpoint; 0 on success, 2
    // when the device cannot be opened or has no such interface.
    public int fduUSBInitialize() {
        // Closes any earlier connection first, so a second call neither leaks it nor claims the
        // interface twice.
        fduUSBCloseValdaTor();

        UsbInterface usbInterface = null;
        UsbEndpoint bulkIn = null;
        // Both loops stop at the first bulk IN endpoint, which leaves usbInterface at the
        // interface that owns it.
        for (int i = 0; bulkIn == null && i < this.m_device.getInterfaceCount(); i++) {
            usbInterface = this.m_device.getInterface(i);
            for (int j = 0; bulkIn == null && j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    bulkIn = endpoint;
            }
        }
        if (bulkIn == null)
            return 2;

        UsbDeviceConnection connection = this.m_manager.openDevice(this.m_device);
        if (connection == null)
            return 2;
        // With force set to true, Android may detach a kernel driver bound to the interface. On
        // failure the connection is closed, so nothing stays open.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            return 2;
        }

        // Set only after every step has succeeded, so a failed call leaves the object closed.
        this.m_connection = connection;
        this.m_interface = usbInterface;
        this.m_bulkIn = bulkIn;
        return 0;
    }

    // Register numbers from the sensors' byte tables arrive sign-extended (0xFE as -2), so value
    // and index are cut to their 16 bits. A command without data may pass a null buffer with a
    // length; a scratch buffer stands in for it.
    public int fduUSBControlMessage(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (this.m_connection == null)
            return -1;
        if (buffer == null && length > 0)
            buffer = new byte[length];

        // controlTransfer returns the number of bytes moved or a negative value, so a request
        // without data expects 0.
        int transferred = this.m_connection.controlTransfer(requestType, request, value & 0xFFFF, index & 0xFFFF,
                buffer, length, CONTROL_TIMEOUT);
        return (transferred == length) ? 0 : -1;
    }

    // Returns the number of bytes read, or -1 on an error or timeout. An empty read counts as a
    // timeout, since the sensors' read loops would wait forever for a device that sends nothing.
    public int fduUSBBulkRead(int size, byte[] buffer) {
        if (this.m_connection == null)
            return -1;

        int transferred = this.m_connection.bulkTransfer(this.m_bulkIn, buffer, size, BULK_TIMEOUT);
        return (transferred > 0) ? transferred : -1;
    }

    public void fduUSBCloseValdaTor() {
        if (this.m_connection == null)
            return;

        // The interface is released before the connection closes. The fields are then cleared, so
        // later calls return -1 or null.
        this.m_connection.releaseInterface(this.m_interface);
        this.m_connection.close();
        this.m_connection = null;
        this.m_interface = null;
        this.m_bulkIn = null;
    }

    // The descriptors the system read from the device, null while it is closed.
    byte[] getRawDescriptors() {
        return (this.m_connection == null) ? null : this.m_connection.getRawDescriptors();
    }

    String getSerial() {
        return (this.m_connection == null) ? null : this.m_connection.getSerial();
    }
}
