package ValdaTor.Driver;

/**
 * The part of the USB device descriptor the sensors use: the device release number, which is the
 * reader's firmware version.
 */
public class USBDeviceDescriptor {
    /**
     * Binary-coded decimal, as in the USB descriptor: 0x0102 reads as release 1.02.
     */
    public int bcdDevice;
}
