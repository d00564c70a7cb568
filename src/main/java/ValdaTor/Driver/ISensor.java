package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;

import java.nio.charset.StandardCharsets;

/**
 * Base of the sensor drivers. It holds the USB interface the SDK hands over before openDevice and
 * does the device requests that are the same for every sensor: descriptor, serial number, stop of
 * the image stream, LED and IR LED. The sensors themselves use vendor requests 0x01, 0x03, 0x05,
 * 0x08, 0x09, 0x14, 0x16, 0x22 and 0x40, so the ones added here are taken from the free numbers.
 */
public abstract class ISensor {

    private static final int REQ_STOP_SENDING_IMAGE = 0x02;
    private static final int REQ_LED = 0x06;            // wValue 1 = on, 0 = off
    private static final int REQ_IR_LED = 0x07;         // wValue 1 = on, 0 = off
    private static final int REQ_RESET_CMOS_IMAGER = 0x14;

    //--- SN length defintition ---//
    private static final int SN_LEN = 15;

    protected long m_ErrorCode;
    protected boolean m_UseSensor_LED;

    private SGUsbInterface m_usbInterface;

    public ISensor() {
    }

    // The SDK hands the sensor its USB interface here, before openDevice. Until then
    // getSGUsbInterface() is null and openDevice returns 2.
    public void setSGUsbInterface(SGUsbInterface usb) {
        // Replacing the interface does not close the previous one.
        this.m_usbInterface = usb;
    }

    protected SGUsbInterface getSGUsbInterface() {
        return this.m_usbInterface;
    }

    // The firmware version is the device release number, bcdDevice of the device descriptor.
    public long getFirmwareVersion() {
        USBDeviceDescriptor usbDevDes = new USBDeviceDescriptor();
        getDeviceDescriptor(usbDevDes);
        // The status of getDeviceDescriptor is not checked. On failure the descriptor's untouched
        // bcdDevice is returned.
        return usbDevDes.bcdDevice;
    }

    public long getDeviceDescriptor(USBDeviceDescriptor pDescriptor) {
        // The raw descriptors start with the 18-byte device descriptor; bcdDevice is at bytes 12
        // and 13, low byte first.
        byte[] raw = getSGUsbInterface().getRawDescriptors();
        // Fewer than 14 bytes cannot contain bcdDevice.
        if (raw == null || raw.length < 14)
            return 2;

        // Masking stops sign extension of bytes above 0x7F: bytes 0x20 and 0x01 give 0x0120.
        pDescriptor.bcdDevice = (raw[12] & 0xFF) | ((raw[13] & 0xFF) << 8);
        return 0;
    }

    // Fills SN_LEN bytes of the device serial number and a terminating 0, so sn must hold 16.
    public long vxdReadSerialNum(byte[] sn) {
        String serial = getSGUsbInterface().getSerial();
        if (serial == null)
            return 2;

        // Characters outside ASCII become '?'. A longer serial is cut to 15 bytes and a shorter
        // one is padded with 0.
        byte[] bytes = serial.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < SN_LEN; i++)
            sn[i] = (i < bytes.length) ? bytes[i] : 0;
        // Index 15 is always written, also when the serial has 15 or more characters.
        sn[SN_LEN] = 0;
        return 0;
    }

    // The counterpart of vxdStartSendingImage; any failure becomes 2, as for the start.
    protected long vxdStopSendingImage() {
        return (vendorRequest(REQ_STOP_SENDING_IMAGE, 0) != 0) ? 2 : 0;
    }

    public long setLedOn(boolean bOn) {
        // A failed LED request gives 51, not the 2 of the stream requests.
        return (vendorRequest(REQ_LED, bOn ? 1 : 0) != 0) ? 51 : 0;
    }

    // The LED is switched only for sensors that drive it themselves (m_UseSensor_LED).
    public long setLedOnEx(boolean bOn) {
        if (!this.m_UseSensor_LED)
            return 0;
        return setLedOn(bOn);
    }

    public long setIRLedOnEx(boolean bOn) {
        return (vendorRequest(REQ_IR_LED, bOn ? 1 : 0) != 0) ? 51 : 0;
    }

    // Puts the IR LED back to what the sensor uses for its captures, which getStatusOfIRLed
    // reports; fake detection turns it on for its own capture with setIRLedOnEx(true).
    public long setIRLedOn() {
        boolean[] bIsOn = new boolean[]{false};
        getStatusOfIRLed(bIsOn);
        // The status is not checked. If the query fails, bIsOn stays false and the IR LED is
        // switched off.
        return setIRLedOnEx(bIsOn[0]);
    }

    // For a sensor without an IR LED setting of its own: its captures are taken with the IR LED
    // off.
    public long getStatusOfIRLed(boolean[] bIsOn) {
        if (bIsOn == null)
            return 3;

        bIsOn[0] = false;
        return 0;
    }

    // 1: the finger is detected by the touch chip. 2 would mean from the image, which would skip
    // the touch check after each capture.
    public long HowToDetectFinger() {
        return 1;
    }

    // For a sensor without a reset of its own: the reset request alone, failure gives 2.
    public long resetCMOSImager() {
        return (vendorRequest(REQ_RESET_CMOS_IMAGER, 0) != 0) ? 2 : 0;
    }

    private long vendorRequest(int request, int value) {
        // USB_DIR_OUT is 0 and USB_TYPE_VENDOR is 0x40, so the request type is 0x40: host to
        // device, vendor, recipient device. The request has no data stage, with a null buffer,
        // length 0 and index 0.
        return getSGUsbInterface().fduUSBControlMessage(UsbConstants.USB_DIR_OUT + UsbConstants.USB_TYPE_VENDOR,
                request, value, 0, null, 0);
    }

    public abstract long close();

    public abstract long openDevice(long nInstance);

    public abstract long closeDevice();

    public abstract long dumpFrame();

    public abstract long getDeviceInfo(DeviceInfoParam pInfo);

    public abstract long setExposureEx(long dwExposure, long dwExtraTime);

    public abstract long setBrightnessEx(int dwBrightness, boolean bChangeCurrentBrightness);

    public abstract long captureImage(byte[] pBuffer, boolean bSoftwareGain, boolean bUseVxd,
                                      int[] pdwImageWidth, int[] pdwImageHeight, boolean[] pbSoftwareGain);

    public abstract long captureImage(byte[] pBuffer, boolean bSoftwareGain,
                                      int[] pdwImageWidth, int[] pdwImageHeight, boolean[] pbSoftwareGain);

    public abstract long getImage(byte[] pBuffer);

    public abstract long getImageEx(byte[] pBuffer, long dwTimeout, long dwTimeoutUSec, long dwQuality);

    public abstract void writeData(byte nCmdNo, byte nData);

    public abstract byte readData(byte nCmdNo);

    public abstract long getStatusOfTouchChip(boolean[] pbFingerDetect);

    public abstract long WriteFWData(byte[] data, int dwSize, boolean bWrite);

    public abstract long WriteFWData(int offset, byte[] data, int dwSize, boolean bWrite);

    public abstract long SetGetData(int code, byte[] data);

    protected abstract long vxdSetExposureByCommand(long dwExpoCount);
}
