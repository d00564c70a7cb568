/*
 * Tests Fdu06FwData against a simulated FDU06. Raw bytes go into the EEPROM through WriteFWData,
 * the class reads and writes them, and the test compares the result with the EEPROM's bytes. Each
 * test opens a fresh reader in open(), and the eeprom helper reads bytes back for comparison.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import simulated.SimulatedReader;

/** Fdu06FwData's writers and readers on the simulated FDU06, checked against the EEPROM's bytes. */
@RunWith(RobolectricTestRunner.class)
public class Fdu06FwDataTest {
    /**
     * 31 rows by 27 columns of 6-byte points make 5022 bytes.
     */
    private static final int POINTS = 22, GRID = 31 * 27 * 6;  // offset and size of the cross points
    private Fdu06ISensor sensor;

    @Before
    public void open() {
        // The simulated reader is plugged in before the UsbManager is asked, so the manager can
        // hand its device to SGUsbInterface.
        SimulatedReader reader = SimulatedReader.plugIn(SimulatedReader.FDU06);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        sensor = new Fdu06ISensor();
        sensor.setSGUsbInterface(new SGUsbInterface(manager, reader.getDevice()));
        assertEquals(0, sensor.openDevice(0));
    }

    private byte[] eeprom(int offset, int size) {
        byte[] data = new byte[size];
        // With the last argument false, the test treats this call as a read that fills data from
        // the EEPROM.
        assertEquals(0, sensor.WriteFWData(offset, data, size, false));
        return data;
    }

    /** A full grid whose points lie on a plane: x = 10 * column + 0.25, y = 10 * row + 0.5. */
    private static byte[] grid() {
        // Each point is a little-endian short and a hundredths byte for x, then the same for y.
        // Column 3, row 2 thus gives x 30 with byte 25 and y 20 with byte 50.
        ByteBuffer grid = ByteBuffer.allocate(GRID).order(ByteOrder.LITTLE_ENDIAN);
        for (int row = 0; row < 31; row++) {
            for (int column = 0; column < 27; column++)
                grid.putShort((short) (10 * column)).put((byte) 25).putShort((short) (10 * row)).put((byte) 50);
        }
        return grid.array();
    }

    @Test
    public void fullGridIsReadWrittenAndChecksummed() {
        byte[] grid = grid();
        // The grid is placed straight into the EEPROM with the write flag, without going through
        // Fdu06FwData.
        assertEquals(0, sensor.WriteFWData(POINTS, grid, GRID, true));
        Fdu06FwData fw = new Fdu06FwData(sensor, new byte[16], 0x1000);
        assertTrue(fw.Read(fw.GetFwData().cross_points));
        // Zeroing the area first means the comparison can only pass if Write puts every byte back.
        assertEquals(0, sensor.WriteFWData(POINTS, new byte[GRID], GRID, true));
        assertTrue(fw.Write(fw.GetFwData().cross_points));
        assertArrayEquals(grid, eeprom(POINTS, GRID));

        // After the checksum is written, Read reports valid and returns the version the object was
        // made with.
        assertTrue(fw.WriteChecksum());
        boolean[] valid = {false};
        assertTrue(fw.Read(valid, false));
        assertTrue(valid[0]);
        assertEquals(0x1000, fw.GetFwData().version);
    }

    @Test
    public void shortGridIsWrittenAndReadBackExpanded() {
        byte[] grid = grid();
        assertEquals(0, sensor.WriteFWData(POINTS, grid, GRID, true));
        Fdu06FwData full = new Fdu06FwData(sensor, new byte[16], 0x1000);
        assertTrue(full.Read(new boolean[1], false));
        // The same sensor with a version of 0x100 exercises the short grid form, per the test's
        // name.
        Fdu06FwData shortGrid = new Fdu06FwData(sensor, new byte[16], 0x100);
        assertTrue(shortGrid.Write(full.GetFwData().cross_points));
        assertTrue(shortGrid.WriteChecksum());

        boolean[] valid = {false};
        assertTrue(shortGrid.Read(valid, false));
        assertTrue(valid[0]);
        assertEquals(0x100, shortGrid.GetFwData().version);
        // The points lie on a plane, so the expanded grid is the full one again.
        assertTrue(full.Write(shortGrid.GetFwData().cross_points));
        assertArrayEquals(grid, eeprom(POINTS, GRID));
    }

    @Test
    public void windowAndSizeWrittenAreReadBack() {
        Fdu06FwData fw = new Fdu06FwData(sensor, new byte[16], 0x1000);
        // The window is x 10, y 20, width 300 and height 400, and all four are expected back
        // unchanged.
        assertTrue(fw.Write(10, 20, 300, 400));
        int[] x = {0}, y = {0}, w = {0}, h = {0};
        assertTrue(fw.Read(x, y, w, h));
        assertArrayEquals(new int[] {10, 20, 300, 400}, new int[] {x[0], y[0], w[0], h[0]});

        // The size field is two bytes; the version after it stays.
        assertTrue(fw.WriteSize(1366));
        // 1366 is 0x0556, stored little-endian as 0x56, 0x05 at offset 2. Bytes 4 and 5 still hold
        // version 0x1000 as 0x00, 0x10.
        assertArrayEquals(new byte[] {0x56, 0x05, 0x00, 0x10}, eeprom(2, 4));
    }
}
