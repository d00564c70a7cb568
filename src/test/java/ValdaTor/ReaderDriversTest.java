/*
 * Runs the four ISensor drivers, Fdu06, Fdu07, Fdu07a and Fdu08, against simulated readers and
 * checks what each reports and captures. open plugs in a reader and keeps it in the reader field,
 * so tests can place fingers and read its registers. It then attaches an SGUsbInterface and
 * requires openDevice(0) to return 0. Tests that open several sensors leave the field on the last
 * reader. Captured images are judged by likeness, a correlation against FingerPattern's drawing of
 * the same finger, not by byte equality. Other tests cover error codes, fake-finger checks,
 * firmware and LED data round trips, and calls after close.
 */
package ValdaTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ValdaTor.Driver.DeviceInfoParam;
import ValdaTor.Driver.FakeDetectFdu08;
import ValdaTor.Driver.Fdu06ISensor;
import ValdaTor.Driver.Fdu07ISensor;
import ValdaTor.Driver.Fdu07aISensor;
import ValdaTor.Driver.Fdu08ISensor;
import ValdaTor.Driver.ISensor;
import ValdaTor.Driver.SGUsbInterface;
import ValdaTor.Driver.SmartCapture3;
import ValdaTor.Driver.SmartCapture3Fdu05;
import android.content.Context;
import android.hardware.usb.UsbManager;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import simulated.FingerPattern;
import simulated.SimulatedReader;

/** The four sensor drivers on the simulated reader, through their ISensor calls. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDriversTest {
    private SimulatedReader reader;

    /**
     * Plugs in a new reader of the product id, camera-based when camera is true, and opens the
     * driver on it.
     */
    private ISensor open(ISensor sensor, int productId, boolean camera) {
        return open(sensor, SimulatedReader.plugIn(productId, camera, true));
    }

    private ISensor open(ISensor sensor, SimulatedReader plugged) {
        // The field must point at the reader just opened, since tests place fingers on and read
        // registers of this.reader.
        reader = plugged;
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        sensor.setSGUsbInterface(new SGUsbInterface(manager, reader.getDevice()));
        assertEquals(0, sensor.openDevice(0));
        return sensor;
    }

    /**
     * Correlation of an image with the drawing of finger id at (dx, dy): near 1 when it shows that
     * finger there; about 0.4 for another finger, 0.2 for this one mirrored, undefined for a blank.
     */
    private static double likeness(byte[] image, int width, int height, int id, int dx, int dy, int pressure) {
        byte[] drawn = new byte[width * height];
        FingerPattern.draw(drawn, width, height, id, dx, dy, pressure);
        double sa = 0, sb = 0, sab = 0, saa = 0, sbb = 0;
        int n = width * height;
        for (int i = 0; i < n; i++) {
            // & 0xFF reads bytes as 0 to 255; a raw byte of 200 would otherwise count as -56.
            int a = image[i] & 0xFF, b = drawn[i] & 0xFF;
            sa += a;
            sb += b;
            // a * b is at most 255 * 255 = 65 025, so the int product cannot overflow before it
            // joins the double sum.
            sab += a * b;
            saa += a * a;
            sbb += b * b;
        }
        // Pearson's r from the running sums; an image with one value everywhere makes its factor
        // 0, the division is 0 / 0, giving NaN, and NaN > 0.9 is false, so a blank frame never
        // passes.
        return (sab - sa * sb / n) / Math.sqrt((saa - sa * sa / n) * (sbb - sb * sb / n));
    }

    @Test
    public void eachSensorOpensReportsItsReaderAndCapturesThePlacedFinger() {
        // Columns: driver, product id, camera-based, width, height, and the expected gain, or -1
        // when gain is not checked; the Fdu08 driver runs on an FDU08B.
        Object[][] models = {
                {new Fdu06ISensor(), SimulatedReader.FDU06, false, 260, 300, -1},
                {new Fdu07ISensor(), SimulatedReader.FDU07, false, 252, 330, 80},   // gain from the firmware data
                {new Fdu07aISensor(), SimulatedReader.FDU07, true, 252, 330, -1},
                {new Fdu08ISensor(), SimulatedReader.FDU08B, false, 300, 400, 80},
        };
        for (Object[] model : models) {
            ISensor sensor = open((ISensor) model[0], (int) model[1], (boolean) model[2]);
            int width = (int) model[3], height = (int) model[4];
            DeviceInfoParam info = new DeviceInfoParam();
            assertEquals(0, sensor.getDeviceInfo(info));
            assertEquals(width, info.imageWidth);
            assertEquals(height, info.imageHeight);
            assertEquals(500, info.imageDPI);
            // FWVersion is the device's version string with its dots removed, read as hex: a
            // version "1.23" would give 0x123 = 291.
            assertEquals(Integer.parseInt(reader.getDevice().getVersion().replace(".", ""), 16), info.FWVersion);
            // The serial fills the first 15 bytes of deviceSN as ASCII, and byte 15 must be zero.
            String serial = new String(info.deviceSN, 0, 15, StandardCharsets.US_ASCII);
            assertEquals(reader.getDevice().getSerialNumber(), serial);
            assertEquals(0, info.deviceSN[15]);
            if ((int) model[5] > 0)
                assertEquals(model[0].getClass().getSimpleName(), model[5], info.gain);

            reader.placeFinger(7, 12, -20, 100);
            byte[] image = new byte[width * height];
            assertEquals(0, sensor.getImage(image));
            assertTrue(model[0].getClass().getSimpleName(), likeness(image, width, height, 7, 12, -20, 100) > 0.9);
            // Each driver is closed before the next row plugs in its own reader.
            sensor.close();
        }
    }

    @Test
    public void touchChipReportsTheFingerAndGetImageWithoutOneGives57() {
        ISensor sensor = open(new Fdu06ISensor(), SimulatedReader.FDU06, false);
        // touched starts true, so the first false proves the driver wrote it.
        boolean[] touched = {true};
        assertEquals(0, sensor.getStatusOfTouchChip(touched));
        assertFalse(touched[0]);
        // With no finger on the chip, getImage returns 57.
        assertEquals(57, sensor.getImage(new byte[260 * 300]));

        reader.placeFinger(3, 0, 0, 100);
        assertEquals(0, sensor.getStatusOfTouchChip(touched));
        assertTrue(touched[0]);
        reader.liftFinger();
        assertEquals(0, sensor.getStatusOfTouchChip(touched));
        assertFalse(touched[0]);
    }

    @Test
    public void getImageExReturnsAtTheQualityAndTimesOutWith54() {
        ISensor sensor = open(new Fdu08ISensor(), SimulatedReader.FDU08, false);
        byte[] image = new byte[300 * 400];
        reader.placeFinger(4, 0, 0, 100);
        long start = System.currentTimeMillis();
        // At full pressure the print reaches quality 80 well inside 5000 ms, the limit the
        // elapsed-time check measures against.
        assertEquals(0, sensor.getImageEx(image, 5000, 0, 80));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(likeness(image, 300, 400, 4, 0, 0, 100) > 0.9);

        // A faint print does not reach 80, nor does no finger at all.
        reader.placeFinger(4, 0, 0, 30);
        // At pressure 30, quality 80 is not reached within 300 ms, which gives 54, yet a target of
        // 30 is met.
        assertEquals(54, sensor.getImageEx(image, 300, 0, 80));
        assertEquals(0, sensor.getImageEx(image, 300, 0, 30));
        reader.liftFinger();
        // With no finger, even a target of 0 times out with 54, so no frame comes back without a
        // finger.
        assertEquals(54, sensor.getImageEx(image, 300, 0, 0));
    }

    @Test
    public void fdu08ReadsAWholeFrameWindowAndSetsItsSaturation() {
        SimulatedReader plugged = SimulatedReader.plugIn(SimulatedReader.FDU08);
        plugged.setWindow(0, 0, 1400, 1000);             // 1 400 000 bytes, read as 1 400 320
        ISensor sensor = open(new Fdu08ISensor(), plugged);
        // Below brightness 50, the first of at most 1200 us, the saturation (page 2) rises: 64 + 30 * 144 / 50.
        sensor.setBrightnessEx(20, false);
        assertEquals(150, reader.register(2, 0xD0));
        reader.placeFinger(5, 0, 0, 100);
        // getImage still returns 0 with the 1400 x 1000 window set on the reader before open.
        assertEquals(0, sensor.getImage(new byte[300 * 400]));
    }

    @Test
    public void fakeDetectionLevelWrittenIsReadBack() {
        ISensor[] sensors = {open(new Fdu06ISensor(), SimulatedReader.FDU06, false),
                open(new Fdu07ISensor(), SimulatedReader.FDU07, false),
                open(new Fdu07aISensor(), SimulatedReader.FDU07, true)};
        // Index 0 holds the fake-detection level: it starts at 1 on each of the three drivers and
        // reads back what writeData stored.
        for (ISensor sensor : sensors) {
            assertEquals(1, sensor.readData((byte) 0));
            sensor.writeData((byte) 0, (byte) 3);
            assertEquals(3, sensor.readData((byte) 0));
        }
    }

    @Test
    public void firmwareDataWrittenIsReadBackAndKeptByTheCaller() {
        ISensor sensor = open(new Fdu06ISensor(), SimulatedReader.FDU06, false);
        byte[] data = new byte[5000];                    // more than one 4096-byte transfer
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7 + 1);
        byte[] written = data.clone();
        // 5000 bytes span one full 4096-byte transfer and 904 more; the true flag makes this a
        // write.
        assertEquals(0, sensor.WriteFWData(0, data, data.length, true));
        // The caller's array must be unchanged by the write.
        assertArrayEquals(written, data);
        byte[] read = new byte[data.length];
        // With false, the same call reads the stored bytes back into read.
        assertEquals(0, sensor.WriteFWData(0, read, read.length, false));
        assertArrayEquals(written, read);
    }

    @Test
    public void atLevel2AFakeFingerGives62AndALiveOneAnImage() {
        ISensor sensor = open(new Fdu06ISensor(), SimulatedReader.FDU06, false);
        byte[] image = new byte[260 * 300];
        // Level 2 turns on the fake check, so a fake finger gives 62.
        sensor.writeData((byte) 0, (byte) 2);
        reader.placeFakeFinger();
        assertEquals(62, sensor.getImage(image));

        reader.placeFinger(9, 0, 0, 35);                 // a faint live print still shows its ridges under IR
        assertEquals(0, sensor.getImage(image));
        assertTrue(likeness(image, 260, 300, 9, 0, 0, 35) > 0.9);

        // Level 1 does no fake check; the IR LED is off again, so the fake shows its ridges.
        sensor.writeData((byte) 0, (byte) 1);
        reader.placeFakeFinger();
        // Clearing the buffer means a pass cannot come from the previous frame.
        Arrays.fill(image, (byte) 0);
        assertEquals(0, sensor.getImage(image));
        // The fake is compared with FingerPattern's finger 0 at the origin and full pressure.
        assertTrue(likeness(image, 260, 300, 0, 0, 0, 100) > 0.9);
    }

    @Test
    public void smartCapture3AndSmartCapture3Fdu05CaptureOverFakeDetectFdu08() {
        ISensor sensor = open(new Fdu08ISensor(), SimulatedReader.FDU08, false);
        DeviceInfoParam info = new DeviceInfoParam();
        sensor.getDeviceInfo(info);
        FakeDetectFdu08 detector = new FakeDetectFdu08();
        // initialize must return 0; it gets the sensor, the 300 x 400 size and the serial from
        // getDeviceInfo.
        assertEquals(0, detector.initialize(sensor, 10, 6, 300, 400, 2, info.deviceSN, false));
        byte[] image = new byte[300 * 400];

        SmartCapture3 capture3 = new SmartCapture3(detector);
        reader.placeFinger(11, -15, 10, 100);
        // Start, GetImage and End bracket each capture: a live finger returns 0 and a fake one 62.
        capture3.Start(2);
        assertEquals(0, capture3.GetImage(image, 2, 50, 0, true, true, true));
        capture3.End();
        assertTrue(likeness(image, 300, 400, 11, -15, 10, 100) > 0.9);
        reader.placeFakeFinger();
        capture3.Start(2);
        assertEquals(62, capture3.GetImage(image, 2, 50, 0, true, true, true));
        capture3.End();

        SmartCapture3Fdu05 capture05 = new SmartCapture3Fdu05(detector);
        reader.placeFinger(12, 0, 0, 100);
        // Cleared again so the check below sees only the new capture.
        Arrays.fill(image, (byte) 0);
        // SmartCapture3Fdu05 over the same detector returns 0 with a finger and 57 once it is
        // lifted.
        capture05.Start(1, false);
        assertEquals(0, capture05.GetImage(image, 1, 50, 0, true, true, true));
        capture05.End();
        assertTrue(likeness(image, 300, 400, 12, 0, 0, 100) > 0.9);
        reader.liftFinger();
        capture05.Start(1, false);
        assertEquals(57, capture05.GetImage(image, 1, 50, 0, true, true, true));
        capture05.End();
    }

    @Test
    public void openRefusesAMissingInterfaceAndAnotherModelsReader() {
        // A driver with no SGUsbInterface set fails openDevice with 2.
        assertEquals(2, new Fdu07ISensor().openDevice(0));
        reader = SimulatedReader.plugIn(SimulatedReader.FDU08);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        Fdu06ISensor sensor = new Fdu06ISensor();
        sensor.setSGUsbInterface(new SGUsbInterface(manager, reader.getDevice()));
        // An Fdu06 driver on an FDU08 reader is refused with 61.
        assertEquals(61, sensor.openDevice(0));
    }

    @Test
    public void openOfAnUnpluggedReaderReportsTheFailedUsbStart() {
        for (ISensor sensor : new ISensor[] {new Fdu07ISensor(), new Fdu07aISensor()}) {
            reader = SimulatedReader.plugIn(SimulatedReader.FDU07);
            UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            sensor.setSGUsbInterface(new SGUsbInterface(manager, reader.getDevice()));
            // Unplugging after the interface is attached makes the USB start inside openDevice
            // fail, which both drivers report as 2.
            reader.unplug();
            assertEquals(2, sensor.openDevice(0));
        }
    }

    @Test
    public void fdu07SetsItsGainInRegisterB0OfPage1() {
        open(new Fdu07ISensor(), SimulatedReader.FDU07, false);
        // 80 is also the gain getDeviceInfo reports for the Fdu07 row of the first test.
        assertEquals(80, reader.register(1, 0xB0));      // the gain in the firmware data
    }

    @Test
    public void ledDataAndFirmwareDataWrittenAreReadBack() {
        Fdu07ISensor fdu07 = (Fdu07ISensor) open(new Fdu07ISensor(), SimulatedReader.FDU07, false);
        // Each driver opens on its own reader, so each round trip below goes to its own stored
        // data.
        Fdu07aISensor fdu07a = (Fdu07aISensor) open(new Fdu07aISensor(), SimulatedReader.FDU07, true);
        byte[] led = {10, 20, 30, 40}, read = new byte[4];
        // With true, vxdWriteLedData writes the four bytes; with false, it reads them into read.
        assertEquals(0, fdu07.vxdWriteLedData(led, true));
        assertEquals(0, fdu07.vxdWriteLedData(read, false));
        assertArrayEquals(led, read);
        // A different first byte keeps the two round trips from storing identical data.
        led[0] = 11;
        assertEquals(0, fdu07a.vxdWriteLedData(led, true));
        assertEquals(0, fdu07a.vxdWriteLedData(read, false));
        assertArrayEquals(led, read);

        byte[] gain = {77, 0}, stored = new byte[2];
        // Two bytes go to offset 20868, the checksum slot of a version 2 block in Fdu07FwDataTest,
        // and gain must be unchanged by the write.
        assertEquals(0, fdu07a.WriteFWData(20868, gain, 2, true));
        assertArrayEquals(new byte[] {77, 0}, gain);
        assertEquals(0, fdu07a.WriteFWData(20868, stored, 2, false));
        assertArrayEquals(gain, stored);
    }

    @Test
    public void controlRequestWithoutBufferAndRequestsAfterCloseFailWithoutThrowing() {
        Fdu07ISensor sensor = (Fdu07ISensor) open(new Fdu07ISensor(), SimulatedReader.FDU07, false);
        // The LED-data read with no buffer but a length of 4 is answered.
        assertEquals(0, sensor.vxdWriteLedData(null, false));
        assertEquals(0, sensor.closeDevice());
        // A second closeDevice also returns 0.
        assertEquals(0, sensor.closeDevice());
        // After close, dumpFrame returns 51 and getStatusOfTouchChip returns 2, without throwing.
        assertEquals(51, sensor.dumpFrame());
        boolean[] touched = {false};
        assertEquals(2, sensor.getStatusOfTouchChip(touched));
    }
}
