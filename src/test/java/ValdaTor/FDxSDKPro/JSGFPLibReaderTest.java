/*
 * Drives JSGFPLib against simulated readers plugged into Robolectric's UsbManager. Init and
 * GetUsbDevice look for a reader of a supported product id, and OpenDevice picks that reader's
 * driver. GetDeviceInfo, GetImage and GetImageQuality then work on the open device until
 * CloseDevice. Tests that plug in more than one reader remove each from the shadow UsbManager
 * before plugging in the next, so a lookup only ever sees the newest.
 */
package ValdaTor.FDxSDKPro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import simulated.FingerPattern;
import simulated.SimulatedReader;

/** JSGFPLib's reader calls (Init, GetUsbDevice, OpenDevice, GetDeviceInfo, GetImage, CloseDevice) on the simulated reader. */
@RunWith(RobolectricTestRunner.class)
public class JSGFPLibReaderTest {
    private final UsbManager manager =
            (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    private final JSGFPLib lib = new JSGFPLib(manager);

    @Test
    public void withoutUsbManagerInitReportsNoUsbHost() {
        JSGFPLib noHost = new JSGFPLib(null);
        // Without a UsbManager, Init returns 55 and no device can be looked up.
        assertEquals(55, noHost.Init(255));
        assertNull(noHost.GetUsbDevice());
    }

    @Test
    public void withoutASupportedReaderInitIsReadyButFindsNoDevice() {
        SimulatedReader.plugIn(0x1234);  // a reader no driver takes
        // Init still returns 0 with only an unsupported reader attached; the lookup then finds
        // nothing and OpenDevice(0) fails with 2.
        assertEquals(0, lib.Init(255));
        assertSame(manager, lib.GetUsbManager());
        assertNull(lib.GetUsbDevice());
        assertEquals(2, lib.OpenDevice(0));
    }

    @Test
    public void initRefusesADeviceNameItDoesNotKnow() {
        assertNotEquals(0, lib.Init(3));
    }

    @Test
    public void getUsbDeviceFindsAReaderOfEachProductId() {
        for (int pid : new int[] {SimulatedReader.FDU06, SimulatedReader.FDU07, SimulatedReader.FDU08,
                SimulatedReader.FDU08B}) {
            UsbDevice device = SimulatedReader.plugIn(pid).getDevice();
            assertEquals(0, lib.Init(255));
            assertEquals(device, lib.GetUsbDevice());
            // Removing the device keeps the next round's lookup from finding this one.
            shadowOf(manager).removeUsbDevice(device);
        }
    }

    @Test
    public void openDeviceTakesEachReadersDriverThatCapturesTheFinger() {
        // product id, camera-based, image width and height
        int[][] readers = {{SimulatedReader.FDU06, 0, 260, 300}, {SimulatedReader.FDU07, 0, 252, 330},
            {SimulatedReader.FDU07, 1, 252, 330}, {SimulatedReader.FDU08, 0, 300, 400},
            {SimulatedReader.FDU08B, 0, 300, 400}};
        for (int[] r : readers) {
            // The second argument selects the camera-based FDU07 when the row's flag is 1.
            SimulatedReader reader = SimulatedReader.plugIn(r[0], r[1] == 1, true);
            assertEquals(0, lib.OpenDevice(0));
            SGDeviceInfoParam info = new SGDeviceInfoParam();
            assertEquals(0, lib.GetDeviceInfo(info));
            assertEquals(r[2], info.imageWidth);
            assertEquals(r[3], info.imageHeight);
            assertEquals(500, info.imageDPI);

            // Finger 4 at offset (10, -10) with pressure 100; the same values draw the expected
            // image below.
            reader.placeFinger(4, 10, -10, 100);
            // Width times height bytes, so 252 * 330 = 83 160 for the FDU07.
            byte[] image = new byte[r[2] * r[3]];
            assertEquals(0, lib.GetImage(image));
            int[] quality = new int[1];
            lib.GetImageQuality(r[2], r[3], image, quality);
            assertTrue(quality[0] >= 80);
            if (r[1] == 1) {
                // Only the camera reader's driver (Fdu07a) takes its frame as it comes, with no colour step.
                byte[] drawn = new byte[image.length];
                // Redraws the same finger into a fresh buffer so the camera image can be compared
                // byte for byte.
                FingerPattern.draw(drawn, r[2], r[3], 4, 10, -10, 100);
                assertArrayEquals(drawn, image);
            }
            assertEquals(0, lib.CloseDevice());
            // Once the device is closed, GetImage fails with 2.
            assertEquals(2, lib.GetImage(image));
            shadowOf(manager).removeUsbDevice(reader.getDevice());
        }
    }
}
