package ValdaTor.FDxSDKPro;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.fingerprintio.TemplateFormatException;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import ValdaTor.Driver.DeviceInfoParam;
import ValdaTor.Driver.Fdu06ISensor;
import ValdaTor.Driver.Fdu07ISensor;
import ValdaTor.Driver.Fdu07aISensor;
import ValdaTor.Driver.Fdu08ISensor;
import ValdaTor.Driver.ISensor;
import ValdaTor.Driver.SGUsbInterface;

/**
 * The reader library over the ValdaTor.Driver sensors: finds the attached reader, opens the driver its USB
 * product id calls for and captures through it, and makes and matches templates with SourceAFIS. The calls
 * return error codes, 0 for success. The calls that use the open sensor are synchronized, because the
 * auto-on notifier reads the touch chip from its own thread.
 */
public class JSGFPLib {
    // Template formats for SetTemplateFormat.
    public static final short TEMPLATE_FORMAT_ANSI378 = 1;   // ANSI INCITS 378-2004
    /**
     * These codes are the only values SetTemplateFormat accepts. Any other value is rejected and
     * the current format stays.
     */
    public static final short TEMPLATE_FORMAT_ISO19794 = 2;  // ISO/IEC 19794-2:2005

    private static final long DEVICE_AUTO = 255;  // the device name Init knows: any supported reader

    // Error codes: the driver's where they fit.
    private static final long ERROR_NONE = 0;
    private static final long ERROR_NO_DEVICE = 2;       // no reader attached, or none open
    private static final long ERROR_INVALID_PARAM = 3;   // bad argument, unreadable template, buffer too small
    private static final long ERROR_NO_USB_HOST = 55;    // no UsbManager
    private static final long ERROR_UNKNOWN_DEVICE = 61; // a device name Init does not know

    /**
     * These are the product ids GetUsbDevice accepts. OpenDevice picks its driver from the same
     * ids, so an id added there must also get a branch in OpenDevice. Any accepted id other than
     * FDU06 and FDU07 falls to Fdu08ISensor.
     */
    private static final int PID_FDU06 = 0x2201;
    private static final int PID_FDU07 = 0x2203;  // Fdu07, or the camera-based Fdu07a
    private static final int PID_FDU08 = 0x2240;
    private static final int PID_FDU08B = 0x2220;

    // Both formats: a record header, then one finger view (position, view and impression, quality, minutiae
    // count), 6 bytes per minutia (at most 255), and a 2-byte extended data length.
    private static final int ANSI378_HEADER = 26;
    private static final int ISO19794_HEADER = 24;
    /**
     * 4 view bytes + 255 * 6 minutia bytes + 2 extended-length bytes = 1536. With the header,
     * GetMaxTemplateSize gives 1562 for ANSI and 1560 for ISO.
     */
    private static final int MAX_TEMPLATE_BODY = 4 + 255 * 6 + 2;

    // MatchTemplate: the SourceAFIS score needed per security level (level 5 needs 40).
    private static final double SCORE_PER_LEVEL = 8;

    // GetImageQuality: the image is read in blocks; a block whose grey levels spread (standard deviation) by
    // FINGER_SPREAD or more holds ridges, and it is clear when they spread by CLEAR_SPREAD. A whole finger
    // covers FINGER_AREA pixels at 500 dpi, or the whole image when that is smaller.
    private static final int BLOCK = 16;
    private static final double FINGER_SPREAD = 8;
    private static final double CLEAR_SPREAD = 40;
    private static final int FINGER_AREA = 60000;

    private final UsbManager m_manager;
    /**
     * Null while no reader is open. Every call that reaches the driver checks it first.
     */
    private ISensor m_sensor;
    /**
     * Set only by a successful OpenDevice. CreateTemplate requires the image length to equal width
     * * height.
     */
    private int m_imageWidth;
    private int m_imageHeight;
    private int m_imageDPI;
    private short m_templateFormat = TEMPLATE_FORMAT_ANSI378;

    public JSGFPLib(UsbManager manager) {
        m_manager = manager;
    }

    /** Readies the library for deviceName 255, any supported reader: 55 without a UsbManager. */
    public long Init(long deviceName) {
        // A missing UsbManager is reported before an unknown device name.
        if (m_manager == null) {
            return ERROR_NO_USB_HOST;
        }
        return deviceName == DEVICE_AUTO ? ERROR_NONE : ERROR_UNKNOWN_DEVICE;
    }

    public UsbManager GetUsbManager() {
        return m_manager;
    }

    /** The first attached device whose product id a driver accepts, or null. */
    public UsbDevice GetUsbDevice() {
        if (m_manager == null) {
            return null;
        }
        // When several readers are attached, the map's iteration order decides which one is
        // returned.
        for (UsbDevice device : m_manager.getDeviceList().values()) {
            int pid = device.getProductId();
            if (pid == PID_FDU06 || pid == PID_FDU07 || pid == PID_FDU08 || pid == PID_FDU08B) {
                return device;
            }
        }
        return null;
    }

    /** Opens the reader GetUsbDevice finds with the driver for its product id; the driver's result. */
    public synchronized long OpenDevice(long device) {
        // Any open reader is closed first, so only one driver holds a device. A failed open
        // therefore leaves no reader open.
        CloseDevice();
        UsbDevice usbDevice = GetUsbDevice();
        if (usbDevice == null) {
            return ERROR_NO_DEVICE;
        }
        ISensor sensor;
        int pid = usbDevice.getProductId();
        if (pid == PID_FDU06) {
            sensor = new Fdu06ISensor();
        } else if (pid == PID_FDU07) {
            // The FDU07 product id covers two readers, and only the video interface tells them
            // apart.
            sensor = hasVideoInterface(usbDevice) ? new Fdu07aISensor() : new Fdu07ISensor();
        } else {
            // This branch handles PID_FDU08 and PID_FDU08B. GetUsbDevice returns no other ids.
            sensor = new Fdu08ISensor();
        }
        sensor.setSGUsbInterface(new SGUsbInterface(m_manager, usbDevice));
        // The device argument is passed to the driver unchanged.
        long error = sensor.openDevice(device);
        if (error != ERROR_NONE) {
            // The failed driver is closed to release its USB interface. m_sensor is still null
            // from CloseDevice.
            sensor.close();
            return error;
        }
        // The image size and resolution are kept for CreateTemplate.
        DeviceInfoParam info = new DeviceInfoParam();
        // The reader's size and resolution are read once per open. CreateTemplate relies on them
        // until the next OpenDevice.
        sensor.getDeviceInfo(info);
        m_imageWidth = info.imageWidth;
        m_imageHeight = info.imageHeight;
        m_imageDPI = info.imageDPI;
        m_sensor = sensor;
        return ERROR_NONE;
    }

    // The camera-based FDU07 shows a video-class interface besides its own.
    private static boolean hasVideoInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /** Closes the open reader and releases its driver; 0 when none is open. */
    public synchronized long CloseDevice() {
        if (m_sensor == null) {
            return ERROR_NONE;
        }
        // m_sensor is cleared even when close reports an error, so a later OpenDevice starts from
        // no reader.
        long error = m_sensor.close();
        m_sensor = null;
        return error;
    }

    public synchronized long GetDeviceInfo(SGDeviceInfoParam param) {
        if (m_sensor == null) {
            return ERROR_NO_DEVICE;
        }
        return m_sensor.getDeviceInfo(param);
    }

    /** Captures an image of the reader's size into buffer; 57 when no finger is on the reader. */
    public synchronized long GetImage(byte[] buffer) {
        if (m_sensor == null) {
            return ERROR_NO_DEVICE;
        }
        return m_sensor.getImage(buffer);
    }

    // For SGAutoOnEventNotifier: fingerOn[0] is true while a finger is on the reader.
    synchronized long ReadTouchChip(boolean[] fingerOn) {
        if (m_sensor == null) {
            return ERROR_NO_DEVICE;
        }
        return m_sensor.getStatusOfTouchChip(fingerOn);
    }

    /** Sets the format of the templates CreateTemplate makes; an unknown code is an error and keeps the format. */
    public long SetTemplateFormat(short format) {
        if (format != TEMPLATE_FORMAT_ANSI378 && format != TEMPLATE_FORMAT_ISO19794) {
            return ERROR_INVALID_PARAM;
        }
        m_templateFormat = format;
        return ERROR_NONE;
    }

    /** size[0]: the largest template of the current format. */
    public long GetMaxTemplateSize(int[] size) {
        // The size for the format set at the time of the call; 1562 for ANSI, 1560 for ISO.
        size[0] = recordHeader() + MAX_TEMPLATE_BODY;
        return ERROR_NONE;
    }

    private int recordHeader() {
        return m_templateFormat == TEMPLATE_FORMAT_ANSI378 ? ANSI378_HEADER : ISO19794_HEADER;
    }

    /**
     * Extracts the template of image (the open reader's width x height) and writes it in the current format
     * to the start of template, with the finger position, impression type and quality of info.
     */
    public synchronized long CreateTemplate(SGFingerInfo info, byte[] image, byte[] template) {
        if (m_sensor == null) {
            return ERROR_NO_DEVICE;
        }
        // The length must match exactly. A larger buffer is rejected as well as a smaller one.
        if (image.length != m_imageWidth * m_imageHeight) {
            return ERROR_INVALID_PARAM;
        }
        // The reader's dpi is passed so SourceAFIS scales its features to the real resolution.
        FingerprintTemplate extracted = new FingerprintTemplate(new FingerprintImage(m_imageWidth, m_imageHeight,
                image, new FingerprintImageOptions().dpi(m_imageDPI)));
        byte[] data = FingerprintCompatibility.exportTemplates(m_templateFormat == TEMPLATE_FORMAT_ANSI378
                ? TemplateFormat.ANSI_378_2004 : TemplateFormat.ISO_19794_2_2005, extracted);
        // The size is checked before the finger view is patched, so a buffer that is too small is
        // left untouched.
        if (data.length > template.length) {
            return ERROR_INVALID_PARAM;
        }
        // The finger view starts right after the record header. Byte 0 is the finger position,
        // byte 1 holds the view number in the high nibble and the impression type in the low
        // nibble, and byte 2 is the quality.
        int view = recordHeader();
        // Stored as one byte: values above 255 keep only their low 8 bits.
        data[view] = (byte) info.FingerNumber;
        data[view + 1] = (byte) (info.ImpressionType & 0x0F);  // view number 0 in the high nibble
        data[view + 2] = (byte) info.ImageQuality;
        // Bytes of template past data.length keep their old content. MatchTemplate accepts zero
        // padding there.
        System.arraycopy(data, 0, template, 0, data.length);
        return ERROR_NONE;
    }

    /**
     * quality[0]: 0..100 from the pixels, the share of a whole finger's area that shows ridges, each block
     * counted by how clear its ridges are.
     */
    public long GetImageQuality(int width, int height, byte[] image, int[] quality) {
        // A longer buffer is allowed; only the first width * height bytes are read.
        if (image.length < width * height) {
            return ERROR_INVALID_PARAM;
        }
        double clear = 0;
        // Only whole 16x16 blocks are read, and a strip narrower than BLOCK at the right or bottom
        // edge is ignored. For example, 260x300 gives 16 x 18 = 288 blocks.
        for (int by = 0; by + BLOCK <= height; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= width; bx += BLOCK) {
                double sum = 0;
                double squares = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        // Masked so the byte reads as an unsigned grey level from 0 to 255.
                        int grey = image[y * width + x] & 0xFF;
                        sum += grey;
                        squares += grey * grey;
                    }
                }
                double mean = sum / (BLOCK * BLOCK);
                // max(0, ...) keeps rounding error from giving sqrt a slightly negative variance.
                double spread = Math.sqrt(Math.max(0, squares / (BLOCK * BLOCK) - mean * mean));
                if (spread >= FINGER_SPREAD) {
                    // Each block counts 0 below a spread of 8, 0.5 at a spread of 20, and 1 at 40
                    // or more.
                    clear += Math.min(1, spread / CLEAR_SPREAD);
                }
            }
        }
        // Example: 260x300 = 78000 pixels, capped at 60000, gives 234.375 blocks. 117 fully clear
        // blocks then score 50. With width or height 0 the division is 0/0, and Math.round of NaN
        // gives 0.
        double fingerBlocks = Math.min(width * height, FINGER_AREA) / (double) (BLOCK * BLOCK);
        // Capped because a large image can hold more clear blocks than one finger's area.
        quality[0] = (int) Math.round(Math.min(100, 100 * clear / fingerBlocks));
        return ERROR_NONE;
    }

    /**
     * matched[0]: whether the two templates (either format, zero padding after them allowed) score at least
     * the threshold of securityLevel; 3 when one cannot be read.
     */
    public long MatchTemplate(byte[] template1, byte[] template2, long securityLevel, boolean[] matched) {
        // Cleared first, so an unreadable template reports no match.
        matched[0] = false;
        FingerprintTemplate probe;
        FingerprintTemplate candidate;
        try {
            // The format is recognised from the bytes themselves, so the two templates may differ
            // in format.
            probe = FingerprintCompatibility.importTemplate(template1);
            candidate = FingerprintCompatibility.importTemplate(template2);
        } catch (TemplateFormatException e) {
            return ERROR_INVALID_PARAM;
        }
        double score = new FingerprintMatcher(probe).match(candidate);
        // The threshold is linear: level 1 needs 8, level 5 needs 40, and level 0 accepts any
        // score.
        matched[0] = score >= SCORE_PER_LEVEL * securityLevel;
        return ERROR_NONE;
    }
}
