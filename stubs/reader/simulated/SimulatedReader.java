// Stand-in for the USB fingerprint reader itself: a simulated device that a run or test plugs in and
// touches with a finger; ShadowReaderConnection carries the drivers' USB transfers to it.
package simulated;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;

/**
 * One simulated reader: a UsbDevice in the application's UsbManager, and the device side of the
 * vendor requests the drivers send (sensor registers, dump, reset, start and stop of the image,
 * touch chip, EEPROM, LED and IR LED). It serves the firmware-data block of its model from the
 * EEPROM at 0x2000 and keeps what the drivers write to the EEPROM, reports the placed finger on
 * the touch chip, and streams one frame per start request, drawn from the finger as its optics and
 * sensor deliver it: FDU07 frames mirrored, FDU08 frames upside down (the drivers turn them back),
 * and the colour sensors of FDU07 and FDU08 as a Bayer mosaic under green light. Only the camera
 * FDU07A lights its frames itself; the others need the LED or the IR LED on, and under the IR LED a
 * fake finger shows no ridges.
 */
public class SimulatedReader {
    public static final int FDU06 = 0x2201, FDU07 = 0x2203, FDU08 = 0x2240, FDU08B = 0x2220;

    private static final int VENDOR_ID = 0xFFF0;       // no assigned vendor
    private static final int FW_ADDRESS = 0x2000;      // firmware data in the EEPROM; LED data at 0x1C00
    private static final int FW_EXPOSURE = 1000;
    private static final int FW_GAIN = 80;
    private static final int FAKE_FINGER_ID = 0;
    private static final int REQUEST_TIME = 1;         // ms a request takes on the bus
    private static final int FRAME_TIME = 50;          // ms to expose and read out a frame
    private static final Map<String, SimulatedReader> PLUGGED = new HashMap<>();

    private final UsbDevice device;
    private final boolean camera, mirrored, flipped, bayer;
    private final int bcdDevice;
    private final String serial;
    private final int window;                          // EEPROM address of the frame window: x, y, width, height
    private final byte[] eeprom = new byte[0x10000];   // the EEPROM, by its 16-bit address
    private final ByteBuffer fields = ByteBuffer.wrap(eeprom).order(ByteOrder.LITTLE_ENDIAN); // its fields, low byte first
    private final byte[] registers = new byte[4 * 256]; // sensor registers of pages 0-3
    private int page;                                  // selected by register 0xFE
    private int claimed;                               // connections that hold its interface

    private int fingerId, dx, dy, pressure;            // pressure 0: no finger
    private boolean fake, ledOn, irLedOn;
    private byte[] stream;                             // the frame being sent, null when stopped
    private int streamPos;

    /** Plugs in a reader of this product id with its vendor interface, USB permission granted. */
    public static SimulatedReader plugIn(int productId) {
        return plugIn(productId, false, true);
    }

    /** camera: the camera-based FDU07A, whose UsbDevice shows an extra video-class interface. */
    public static SimulatedReader plugIn(int productId, boolean camera, boolean permission) {
        SimulatedReader reader = new SimulatedReader(productId, camera);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(reader.device, permission);
        synchronized (PLUGGED) {
            PLUGGED.put(reader.device.getDeviceName(), reader);
        }
        return reader;
    }

    static SimulatedReader of(UsbDevice device) {
        synchronized (PLUGGED) {
            return PLUGGED.get(device.getDeviceName());
        }
    }

    /** Pulls the reader out: its connections fail from now on, and a new one cannot claim it. */
    public void unplug() {
        synchronized (PLUGGED) {
            // The device stays in the UsbManager's device list, unlike a real unplug, which
            // removes it; only the connections to it fail from now on.
            PLUGGED.remove(device.getDeviceName());
        }
    }

    static void unplugAll() {
        synchronized (PLUGGED) {
            PLUGGED.clear();
        }
    }

    private SimulatedReader(int productId, boolean camera) {
        this.camera = camera;
        mirrored = productId == FDU07;
        flipped = productId == FDU08 || productId == FDU08B;
        bayer = flipped || mirrored && !camera;
        // Each window is the size of the model's image, centred in its frame buffer, so the
        // library's modify step keeps the ridges at 500 dpi.
        if (productId == FDU06) {           // Fdu06FwData, version 0x1000; frame buffer 640 x 480
            bcdDevice = 0x2101;
            window = FW_ADDRESS + 14;
            fields.putShort(FW_ADDRESS + 2, (short) 5044).putShort(FW_ADDRESS + 4, (short) 0x1000)
                    .putInt(FW_ADDRESS + 10, FW_EXPOSURE);
            setWindow(190, 90, 260, 300);
        } else if (mirrored) {              // Fdu07FwData, version 3; frame buffer 1280 x 480
            bcdDevice = 0x2203;
            window = FW_ADDRESS + 6;
            fields.putShort(FW_ADDRESS, (short) 3).putShort(FW_ADDRESS + 20602, (short) FW_EXPOSURE)
                    .putShort(FW_ADDRESS + 20868, (short) FW_GAIN);
            setWindow(514, 75, 252, 330);
        } else if (flipped) {               // Fdu08FwData, version 3; frame buffer 1400 x 1000
            bcdDevice = 0x1001;
            window = FW_ADDRESS + 6;
            fields.putShort(FW_ADDRESS, (short) 3).putShort(FW_ADDRESS + 22672, (short) FW_EXPOSURE)
                    .putShort(FW_ADDRESS + 22938, (short) FW_GAIN);
            setWindow(550, 300, 300, 400);
        } else {                            // a reader no driver takes: no firmware data
            bcdDevice = 0x0100;
            window = FW_ADDRESS;
        }
        serial = String.format("SIM%04X%08d", productId, camera ? 2 : 1);

        UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface vendor = new UsbInterface(0, 0, "fingerprint", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        vendor.setEndpoints(new Parcelable[] {bulkIn});
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
        config.setInterfaces(camera
                ? new Parcelable[] {vendor, new UsbInterface(1, 0, "camera", UsbConstants.USB_CLASS_VIDEO, 1, 0)}
                : new Parcelable[] {vendor});
        String name = String.format("/dev/bus/usb/001/%03d", PLUGGED.size() + 2);
        device = new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, "Simulated", "Fingerprint reader",
                String.format("%x.%02x", bcdDevice >> 8, bcdDevice & 0xFF), new UsbConfiguration[] {config},
                serial, false, false, false, false, camera)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** Writes the frame window into the firmware data: the frames sent from now on are its size. */
    public synchronized void setWindow(int x, int y, int width, int height) {
        fields.putShort(window, (short) x).putShort(window + 2, (short) y).putShort(window + 4, (short) width)
                .putShort(window + 6, (short) height);
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** pressure 0..100: 100 a clear print, about 30-40 a faint one. */
    public synchronized void placeFinger(int id, int dx, int dy, int pressure) {
        fingerId = id;
        this.dx = dx;
        this.dy = dy;
        this.pressure = pressure;
        fake = false;
    }

    /** A fake finger: ridges in normal light, none under the IR LED. */
    public synchronized void placeFakeFinger() {
        placeFinger(FAKE_FINGER_ID, 0, 0, 100);
        fake = true;
    }

    public synchronized void liftFinger() {
        pressure = 0;
        fake = false;
    }

    /**
     * A vendor request; returns the bytes transferred, or -1 (a stall) for a request it does not
     * know. Requests and frames take their time with SystemClock.sleep, which under Robolectric moves
     * the clock on that the drivers' timing and time-outs go by.
     */
    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset,
            int length) {
        SystemClock.sleep(REQUEST_TIME);
        boolean in = (requestType & UsbConstants.USB_DIR_IN) != 0;
        switch (request) {
            case 0x22:                      // sensor register write over I2C
                if (in)
                    return -1;
                if ((index & 0xFF) == 0xFE)
                    page = buffer[offset] & 3;
                registers[page * 256 + (index & 0xFF)] = buffer[offset];
                return length;
            case 0x05:                      // dump a frame
                return in ? -1 : length;
            case 0x14:                      // reset the imager
            case 0x02:                      // stop sending the image
                stream = null;
                return length;
            case 0x01:                      // start sending: continuous, or a fresh frame
            case 0x03:
                SystemClock.sleep(FRAME_TIME);
                stream = frame();
                streamPos = 0;
                return length;
            case 0x06:                      // LED
                ledOn = value != 0;
                return length;
            case 0x07:                      // IR LED
                irLedOn = value != 0;
                return length;
            case 0x16:                      // touch chip: 0 = finger, 1 = none
                if (!in)
                    return -1;
                buffer[offset] = (byte) (pressure > 0 ? 0 : 1);
                return length;
            case 0x08:                      // EEPROM write (OUT) or read (IN)
            case 0x09:                      // EEPROM read
                if (request == 0x09 && !in || index + length > eeprom.length)
                    return -1;
                if (in)
                    System.arraycopy(eeprom, index, buffer, offset, length);
                else
                    System.arraycopy(buffer, offset, eeprom, index, length);
                return length;
            default:
                return -1;
        }
    }

    /** Bulk IN: the next bytes of the frame being sent, or -1 (a timeout) when none is. */
    synchronized int bulkRead(byte[] buffer, int offset, int length) {
        if (stream == null || streamPos == stream.length)
            return -1;
        int n = Math.min(length, stream.length - streamPos);
        System.arraycopy(stream, streamPos, buffer, offset, n);
        streamPos += n;
        return n;
    }

    synchronized void claim(int connections) {
        claimed += connections;
    }

    /** How many connections hold its interface: one while a driver has it open. */
    public synchronized int claimed() {
        return claimed;
    }

    /** The value last written to a sensor register of a page. */
    public synchronized int register(int page, int number) {
        return registers[page * 256 + number] & 0xFF;
    }

    /** The device descriptor. */
    byte[] descriptors() {
        int pid = device.getProductId();
        // A real connection's raw descriptors also carry the configuration, interface and endpoint
        // descriptors after this one; here only the 18-byte device descriptor comes back.
        return new byte[] {18, 1, 0x00, 0x02, 0, 0, 0, 64, (byte) VENDOR_ID, (byte) (VENDOR_ID >> 8),
                (byte) pid, (byte) (pid >> 8), (byte) bcdDevice, (byte) (bcdDevice >> 8), 1, 2, 3, 1};
    }

    String serial() {
        return serial;
    }

    /** The frame of the window, padded to the 512-byte blocks the drivers read. */
    private byte[] frame() {
        int width = fields.getShort(window + 4), height = fields.getShort(window + 6);
        byte[] scene = new byte[width * height];
        if (camera || ledOn || irLedOn)
            FingerPattern.draw(scene, width, height, fingerId, dx, dy, fake && irLedOn ? 0 : pressure);
        byte[] frame = new byte[(width * height + 511) / 512 * 512];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = scene[(flipped ? height - 1 - y : y) * width + (mirrored ? width - 1 - x : x)] & 0xFF;
                // Bayer mosaic: green where x + y is even; the light is green, so the red and blue
                // sites see little of it.
                if (bayer && (x + y) % 2 != 0)
                    v = v / 4;
                frame[y * width + x] = (byte) v;
            }
        }
        return frame;
    }
}
