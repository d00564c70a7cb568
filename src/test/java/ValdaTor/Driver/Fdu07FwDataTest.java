/*
 * Checks Fdu07FwData against the EEPROM of a simulated FDU07. The setup opens an Fdu07ISensor on
 * that reader through SGUsbInterface and wraps the sensor, so every write and read in the tests
 * goes through the driver to the same stored bytes. The first test writes fields and a checksum,
 * then reads the whole block back as FW_DATA. The second writes the version and reserved fields,
 * then stores its own checksum for a version 2 block and expects Read to accept it.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import simulated.SimulatedReader;

/** Fdu07FwData's field writers and readers on the EEPROM of the simulated FDU07. */
@RunWith(RobolectricTestRunner.class)
public class Fdu07FwDataTest {
    private Fdu07ISensor sensor;
    private Fdu07FwData fwData;

    @Before
    public void openReader() {
        SimulatedReader reader = SimulatedReader.plugIn(SimulatedReader.FDU07);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        sensor = new Fdu07ISensor();
        sensor.setSGUsbInterface(new SGUsbInterface(manager, reader.getDevice()));
        // openDevice must return 0 before Fdu07FwData is built on the sensor.
        assertEquals(0, sensor.openDevice(0));
        fwData = new Fdu07FwData(sensor, new byte[16]);
    }

    @Test
    public void fieldsWrittenAreReadBackInPlaceUnderAValidChecksum() {
        // 110 rows of 126 bytes, 13 860 in all; i * 7 keeps only its low byte, so index 40 holds
        // 280 - 256 = 24.
        byte[] background = new byte[110 * 126];
        for (int i = 0; i < background.length; i++)
            background[i] = (byte) (i * 7);
        assertTrue(fwData.Write(background));
        assertTrue(fwData.WriteExposureTime((short) 1234));
        assertTrue(fwData.WriteGainValue((short) 77));
        assertTrue(fwData.WriteChecksum());

        // Read reports whether the checksum matched through this one-element array; starting it at
        // false means a true can only come from Read.
        boolean[] valid = {false};
        assertTrue(fwData.Read(valid));
        assertTrue(valid[0]);
        Fdu07FwData.FW_DATA data = fwData.GetFwData();
        for (int x = 0; x < 110; x++)
            assertArrayEquals(Arrays.copyOfRange(background, x * 126, x * 126 + 126), data.background_image[x]);
        assertEquals(1234, data.exposure_time);
        assertEquals(77, data.gain_value);
        assertEquals(252, data.window.width);
    }

    @Test
    public void versionTwoBlockChecksumAndSingleFieldsReadBackAsStored() {
        assertTrue(fwData.WriteVersion((short) 2));
        assertTrue(fwData.WriteReserved(Fdu07FwData.FWDATA_RESERVED_SR_VERSION));
        short[] version = {0};
        int[] reserved = {0};
        assertTrue(fwData.ReadVersion(version));
        assertTrue(fwData.ReadReserved(reserved));
        assertEquals(2, version[0]);
        assertEquals(Fdu07FwData.FWDATA_RESERVED_SR_VERSION, reserved[0]);

        // A version 2 block keeps its checksum, over the bytes after the version, at 20868.
        byte[] block = new byte[20872];
        // Called with false, like the reads in the driver tests, so block takes the 20872 stored
        // bytes that the checksum below is computed over.
        assertEquals(0, sensor.WriteFWData(block, block.length, false));
        // The CRC covers indices 2 to 20867 of the block, 20866 bytes: everything after the
        // two-byte version up to the checksum slot.
        short checksum = fwData.crc16(Arrays.copyOfRange(block, 2, 20868), 20866);
        // The two checksum bytes go to offset 20868 with the write flag set, and Read must then
        // find them valid.
        assertEquals(0, sensor.WriteFWData(20868, DataConversion.toByta(checksum), 2, true));
        boolean[] valid = {false};
        assertTrue(fwData.Read(valid));
        assertTrue(valid[0]);
    }
}
