/*
 * Builds templates from images of the simulated FDU08 and matches them through JSGFPLib. The setup
 * plugs in the reader and opens it. capture places a finger and reads a 300 x 400 image, and
 * template turns such an image into a record in the current template format, so the tests run
 * capture, then template, then MatchTemplate. The format set with SetTemplateFormat decides both
 * the record written and the size GetMaxTemplateSize reports.
 */
package ValdaTor.FDxSDKPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;
import com.machinezoo.fingerprintio.TemplateFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import simulated.SimulatedReader;

/** JSGFPLib's template and quality calls on images captured from the simulated FDU08 (300 x 400). */
@RunWith(RobolectricTestRunner.class)
public class JSGFPLibTemplateTest {
    /**
     * The FDU08's image size; every capture buffer is 300 * 400 = 120 000 bytes.
     */
    private static final int WIDTH = 300, HEIGHT = 400;
    private final JSGFPLib lib = new JSGFPLib(
            (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    private SimulatedReader reader;

    @Before
    public void openReader() {
        reader = SimulatedReader.plugIn(SimulatedReader.FDU08);
        assertEquals(0, lib.OpenDevice(0));
    }

    /**
     * Places finger id at (dx, dy) with the given pressure and returns the frame read by GetImage,
     * which must return 0.
     */
    private byte[] capture(int id, int dx, int dy, int pressure) {
        reader.placeFinger(id, dx, dy, pressure);
        byte[] image = new byte[WIDTH * HEIGHT];
        assertEquals(0, lib.GetImage(image));
        return image;
    }

    private int quality(byte[] image) {
        int[] quality = new int[1];
        assertEquals(0, lib.GetImageQuality(WIDTH, HEIGHT, image, quality));
        return quality[0];
    }

    private int maxTemplateSize() {
        int[] size = new int[1];
        assertEquals(0, lib.GetMaxTemplateSize(size));
        return size[0];
    }

    // As the capture screen does it: a zeroed buffer of the largest size, finger 10.
    private byte[] template(byte[] image) {
        SGFingerInfo info = new SGFingerInfo();
        info.FingerNumber = 10;
        byte[] template = new byte[maxTemplateSize()];
        assertEquals(0, lib.CreateTemplate(info, image, template));
        return template;
    }

    private boolean matches(byte[] template1, byte[] template2) {
        boolean[] matched = new boolean[1];
        // Every match here runs at level 5; the verdict comes back through the one-element array.
        assertEquals(0, lib.MatchTemplate(template1, template2, 5, matched));
        return matched[0];
    }

    @Test
    public void atLevel5TheSameFingerMovedMatchesAndAnotherDoesNotInBothFormats() {
        // moved is finger 1 shifted by (30, -25), and other is finger 2 at the origin, all at full
        // pressure.
        byte[] first = capture(1, 0, 0, 100), moved = capture(1, 30, -25, 100), other = capture(2, 0, 0, 100);
        short[] formats = {JSGFPLib.TEMPLATE_FORMAT_ANSI378, JSGFPLib.TEMPLATE_FORMAT_ISO19794};
        TemplateFormat[] written = {TemplateFormat.ANSI_378_2004, TemplateFormat.ISO_19794_2_2005};
        int[] fingerView = {26, 24};  // after the record header of each format
        for (int i = 0; i < formats.length; i++) {
            assertEquals(0, lib.SetTemplateFormat(formats[i]));
            byte[] template = template(first);
            assertEquals(written[i], TemplateFormat.identify(template));
            // The finger number 10 set in template() must sit at that offset: byte 26 for ANSI
            // 378, byte 24 for ISO 19794.
            assertEquals(10, template[fingerView[i]]);
            // Each call builds a fresh template of moved or other in the format just set.
            assertTrue(matches(template, template(moved)));
            assertFalse(matches(template, template(other)));
        }
    }

    @Test
    public void createTemplateRefusesABufferItDoesNotFit() {
        // A 40-byte buffer, far below the 1562 bytes the starting format needs, is refused with 3.
        assertEquals(3, lib.CreateTemplate(new SGFingerInfo(), capture(1, 0, 0, 100), new byte[40]));
    }

    @Test
    public void matchTemplateReportsAnEmptyBufferAsUnreadable() {
        // matched starts true, so the false below shows MatchTemplate cleared it when it failed.
        boolean[] matched = {true};
        // A zeroed buffer of full size holds no template record and is refused with 3.
        byte[] empty = new byte[maxTemplateSize()];
        assertEquals(3, lib.MatchTemplate(empty, template(capture(1, 0, 0, 100)), 5, matched));
        assertFalse(matched[0]);
    }

    @Test
    public void setTemplateFormatRefusesAnUnknownCodeAndKeepsTheFormat() {
        assertEquals(1562, maxTemplateSize());  // ANSI 378, the starting format
        assertEquals(0, lib.SetTemplateFormat(JSGFPLib.TEMPLATE_FORMAT_ISO19794));
        // The two formats differ by two bytes in their largest template, 1562 against 1560, so the
        // size shows which format is in force.
        assertEquals(1560, maxTemplateSize());
        // After the refused code 99, the size still shows ISO 19794.
        assertEquals(3, lib.SetTemplateFormat((short) 99));
        assertEquals(1560, maxTemplateSize());
    }

    @Test
    public void imageQualityFallsInItsBand() {
        assertTrue(quality(capture(3, 0, 0, 100)) >= 80);
        // Lower pressure (35) and a 150-pixel shift each give a print that scores in the middle
        // band, 20 to 79.
        int faint = quality(capture(3, 0, 0, 35));
        assertTrue(faint >= 20 && faint < 80);
        int partial = quality(capture(3, 150, 0, 100));
        assertTrue(partial >= 20 && partial < 80);
        assertTrue(quality(capture(3, 0, 0, 1)) < 20);  // barely touching: a blank frame
    }
}
