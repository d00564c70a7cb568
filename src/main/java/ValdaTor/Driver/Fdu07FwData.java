/*
 * Reads, verifies and rewrites a device's firmware data block through ISensor.WriteFWData, which
 * writes when its last argument is true and reads into the given buffer when it is false. The
 * offset constants fix a byte layout, and each Write method updates one field at its own offset.
 * Read(FW_DATA_INTERNAL) loads the whole block into m_buffer and parses it by version.
 * Read(FW_DATA_INTERNAL, boolean[]) checks a CRC over that same m_buffer, and the public
 * Read(FW_DATA, boolean[]) converts the result, filling defaults for older versions. Any field
 * write inside the CRC range leaves the stored checksum stale until WriteChecksum() re-reads the
 * block and stores a new one.
 */
package ValdaTor.Driver;

import java.io.IOException;
import java.util.Arrays;

public class Fdu07FwData 
{
    /**
     * Defaults that Read(FW_DATA, boolean[]) reports for blocks older than version 2 (sharpness
     * and lower-part enhancement) or older than version 3 (gain value).
     */
    public static final int FWDATA_DEFAULT_SHARPNESS_LEVEL           = 6;
    public static final int FWDATA_DEFAULT_SHARPNESS_MIN             = 10;
    public static final int FWDATA_DEFAULT_SHARPNESS_MAX             = 30;
    public static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200;
    public static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5;
    public static final int FWDATA_DEAULT_GAIN_VALUE = 8;
    public static final int FWDATA_RESERVED_SR_VERSION                           = 0x81000000;


    /**
     * The constructor copies SGDEV_SN_LEN + 1 = 16 bytes of the serial number.
     */
    private static final int SGDEV_SN_LEN =  15;
    /**
     * Read fills background_image[X][j] with X below 110 as the outer loop, so each run of 126
     * consecutive block bytes lands in one first-index row.
     */
    public static final int  BACKGROUND_IMAGE_WIDTH         = 110;
    public static final int  BACKGROUND_IMAGE_HEIGHT        = 126;

    private static final int XBOX                          = 26;
    /**
     * The cross-point grid has YPOINT rows of XPOINT points, 31 * 27 = 837 points, and these two
     * values size both the arrays and the byte region.
     */
    private static final int XPOINT                        = 27;
    private static final int YBOX                          = 30;
    private static final int YPOINT                        = 31;
    /**
     * The block holds 16 two-byte offset values, which is 32 bytes.
     */
    private static final int BLC_NUM_OF_REGIONS            = 16;
    public static final int  SIZE_OF_BLEND_CURVE            = 256;

    public static final int FW_DATA_VERSION = 3;

    // Byte offsets of the fields inside the firmware data block
    public static final int FW_DATA_INTERNAL_OFFSET_VERSION  = 0;
    /**
     * The reserved field is a 4-byte int at bytes 2 to 5, so the window starts at 6.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_RESERVED = 2;
    public static final int FW_DATA_INTERNAL_OFFSET_WINDOW   = 6;
    /**
     * SENSOR_WINDOW is four shorts, 8 bytes, so the offset values start at 14 and their 32 bytes
     * end at 46.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_OFFSET_VALUES = FW_DATA_INTERNAL_OFFSET_WINDOW + SENSOR_WINDOW.length();
    public static final int FW_DATA_INTERNAL_OFFSET_CROSS_POINTS = FW_DATA_INTERNAL_OFFSET_OFFSET_VALUES
            + DataConversion.shortLength * BLC_NUM_OF_REGIONS;
    /**
     * Cross points take 8 bytes each (Point_, two floats), as Read parses them. That gives
     * 46 + 8 * 31 * 27 = 6742.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_BG_IMAGE = FW_DATA_INTERNAL_OFFSET_CROSS_POINTS
            + Point_.length() * YPOINT * XPOINT;
    /**
     * The background image is 110 * 126 = 13860 one-byte pixels, so the exposure time starts at
     * 20602.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_EXP_TIME = FW_DATA_INTERNAL_OFFSET_BG_IMAGE
            + DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT;
    public static final int FW_DATA_INTERNAL_OFFSET_MEAN_VALUE = FW_DATA_INTERNAL_OFFSET_EXP_TIME
            + DataConversion.shortLength;
    /**
     * The mean value is at 20604 and the blend curve at 20606. The blend curve is 256 bytes, so
     * the version 1 checksum sits at 20862.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_BLEND_CURVE = FW_DATA_INTERNAL_OFFSET_MEAN_VALUE
            + DataConversion.shortLength;
    public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1 = FW_DATA_INTERNAL_OFFSET_BLEND_CURVE
            + DataConversion.byteLength * SIZE_OF_BLEND_CURVE;
    /**
     * From version 2 on, sharpness (3 bytes) and lower-part enhancement (3 bytes) fill the slot
     * where version 1 keeps its checksum, so each version's checksum comes right after its last
     * field.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_SHARPNESS = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1;
    public static final int FW_DATA_INTERNAL_OFFSET_LOWER_PART_ENHANCEMENT = FW_DATA_INTERNAL_OFFSET_SHARPNESS
            + SHARPNESS.length();
    /**
     * The version 2 checksum sits at 20862 + 3 + 3 = 20868, and version 3 puts the gain value in
     * that same slot.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM_V2 = FW_DATA_INTERNAL_OFFSET_LOWER_PART_ENHANCEMENT
            + LOWER_PART_ENHANCEMENT.length();
    public static final int FW_DATA_INTERNAL_OFFSET_GAIN_VALUE = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V2;
    public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM_V3 = FW_DATA_INTERNAL_OFFSET_GAIN_VALUE
            + DataConversion.shortLength;
    /**
     * New checksum writes always go to the version 3 position, 20870.
     */
    public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V3;


    /**
     * A cross point is two 4-byte floats, 8 bytes in all, and Read reverses each float's bytes
     * before converting it.
     */
    private static class Point_ {
        float x;
        float y;
        public static int length() {
            return DataConversion.floatLength*2;
        }
    }

    /**
     * Write(int, int, int, int) serializes this class with DataConversion.getBytes. Its 8-byte
     * length() places the offset values at 14.
     */
    public static class SENSOR_WINDOW {

        short x;
        short y;
        short width;
        short height;

        public static int length() {
            return DataConversion.shortLength*4;
        }
    }

    /**
     * Three one-byte fields at 20862 to 20864, which Read parses only when the block version is 2
     * or more.
     */
    public static class SHARPNESS {
        byte level;
        byte min;
        byte max;

        public static int length() {
            return DataConversion.byteLength*3;
        }
    }

    /**
     * A 2-byte position followed by a 1-byte level, 3 bytes at 20865 to 20867. Read reverses the
     * position's two bytes like every other short.
     */
    public static class LOWER_PART_ENHANCEMENT {
        short pos;
        byte  level;

        public static int length() {
            return DataConversion.shortLength + DataConversion.byteLength;
        }
    }

    /**
     * Fixed-point form of one coordinate, holding a whole part and hundredths as ToDecimalPoint
     * fills them. It is 3 bytes.
     */
    private static class DECIMAL_ {
        short integer;
        byte fraction;

        public static int length() {
            return DataConversion.shortLength + DataConversion.byteLength;
        }
    }

    /**
     * The constructor allocates both halves so that ToDecimalPoint can assign into x and y
     * directly.
     */
    private static class DECIMAL_POINT {
        DECIMAL_ x;
        DECIMAL_ y;

        public DECIMAL_POINT() {
            this.x = new DECIMAL_();
            this.y = new DECIMAL_();
        }

        public static int length() {
            return DECIMAL_.length() * 2;
        }
    }

    /**
     * Private 16-byte copy of the caller's serial number, taken in the constructor.
     */
    byte         m_deviceSN[];
    /**
     * Every device access goes through this sensor's WriteFWData, and a return of 0 counts as
     * success.
     */
    private ISensor m_device;

    /**
     * Raw block from the latest Read(FW_DATA_INTERNAL), 20872 bytes, and null before any read.
     * Read(FW_DATA_INTERNAL, boolean[]) computes its CRC over this array right after that read, so
     * no other read may replace it in between.
     */
    byte         m_buffer[];

    /**
     * Public view handed to callers. As a non-static inner class, code outside needs an instance
     * to create one, as in outer.new FW_DATA().
     */
    public class FW_DATA
    {
        short         version;
        int           reserved;
        SENSOR_WINDOW window;
        short[]       offset_values;
        Point_[][]    cross_points;
        byte[][]      background_image;
        short         exposure_time;
        short         mean_value_blend;
        byte[]        blend_curve;
        SHARPNESS     sharpness;
        LOWER_PART_ENHANCEMENT lower_part_enhancement;
        short         gain_value;
        short         checksum;

        /**
         * Allocates every array and nested object so that Read can assign into them in place, and
         * all values start at zero.
         */
        public FW_DATA() {
            window = new SENSOR_WINDOW();
            offset_values = new short[BLC_NUM_OF_REGIONS];
            cross_points = new Point_[YPOINT][];
            for (int y = 0 ; y < YPOINT ; y++) {
                cross_points[y] = new Point_[XPOINT];
                for (int x=0 ; x < XPOINT ; x++) {
                    cross_points[y][x] = new Point_();
                }
            }
            background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
            blend_curve = new byte[SIZE_OF_BLEND_CURVE];
            sharpness = new SHARPNESS();
            lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
        }

        /**
         * The field sizes sum to 20872 bytes, in the same order as the offset constants, with the
         * checksum as the last 2 bytes.
         */
        public int length() {
            return DataConversion.shortLength +
                    DataConversion.intLength +
                    SENSOR_WINDOW.length() +
                    DataConversion.shortLength * BLC_NUM_OF_REGIONS +
                    Point_.length() * YPOINT * XPOINT +
                    DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT +
                    DataConversion.shortLength +
                    DataConversion.shortLength +
                    DataConversion.byteLength * SIZE_OF_BLEND_CURVE +
                    SHARPNESS.length() +
                    LOWER_PART_ENHANCEMENT.length() +
                    DataConversion.shortLength +
                    DataConversion.shortLength;
        }
    }

    /**
     * Raw layout as parsed from the device buffer. Its length() also sizes the read buffer.
     */
    private static class FW_DATA_INTERNAL
    {
        short         version;
        int           reserved;
        SENSOR_WINDOW window;
        short[]       offset_values;
        Point_[][]    cross_points;
        byte[][]      background_image;
        short         exposure_time;
        short         mean_value_blend;
        byte[]        blend_curve;
        SHARPNESS     sharpness;
        LOWER_PART_ENHANCEMENT lower_part_enhancement;
        short         gain_value;
        short         checksum;

        /**
         * Allocates the same nested arrays and objects as FW_DATA so that Read(FW_DATA_INTERNAL)
         * can fill them in place.
         */
        public FW_DATA_INTERNAL() {
            window = new SENSOR_WINDOW();
            offset_values = new short[BLC_NUM_OF_REGIONS];
            cross_points = new Point_[YPOINT][];
            for (int y = 0 ; y < YPOINT ; y++) {
                cross_points[y] = new Point_[XPOINT];
                for (int x=0 ; x < XPOINT ; x++) {
                    cross_points[y][x] = new Point_();
                }
            }
            background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
            blend_curve = new byte[SIZE_OF_BLEND_CURVE];
            sharpness = new SHARPNESS();
            lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
        }

        /**
         * 20872 bytes. Read(FW_DATA_INTERNAL) always reads this many bytes, whatever version the
         * block turns out to hold.
         */
        public int length() {
            return DataConversion.shortLength +
                    DataConversion.intLength +
                    SENSOR_WINDOW.length() +
                    DataConversion.shortLength * BLC_NUM_OF_REGIONS +
                    Point_.length() * YPOINT * XPOINT +
                    DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT +
                    DataConversion.shortLength +
                    DataConversion.shortLength +
                    DataConversion.byteLength * SIZE_OF_BLEND_CURVE +
                    SHARPNESS.length() +
                    LOWER_PART_ENHANCEMENT.length() +
                    DataConversion.shortLength +
                    DataConversion.shortLength;
        }
    }

    /**
     * Cached public view. It starts as an all-zero FW_DATA and is replaced only by a successful
     * Read(boolean[]) or by setM_fwData.
     */
    private FW_DATA m_fwData;

    /**
     * Copies exactly 16 bytes of deviceSN, so a shorter array throws
     * ArrayIndexOutOfBoundsException and bytes beyond 16 are ignored. The device is not accessed
     * here.
     */
    public Fdu07FwData(ISensor device, byte[] deviceSN)
    {
        m_device = device;

        m_deviceSN = new byte [SGDEV_SN_LEN+1];

        for (int i = 0 ; i < SGDEV_SN_LEN+1 ; i++){
            this.m_deviceSN[i] = deviceSN[i];
        }

        setM_fwData(new FW_DATA());


    }

    /**
     * Both grids must be at least YPOINT by XPOINT, and every DECIMAL_POINT must already be
     * allocated.
     */
    private void ConvertToDecimalPoint(Point_[][] cross_points, DECIMAL_POINT[][] decimal_points) {
        for (int y = 0 ; y < YPOINT ; y++) {
            for (int x = 0; x < XPOINT; x++) {
                ToDecimalPoint(cross_points[y][x], decimal_points[y][x]);
            }
        }
    }

    /**
     * Scales by 100 and truncates toward zero before splitting. For example, 12.345f gives 1234,
     * so integer 12 and fraction 34, and -1.5f gives -150, so integer -1 and fraction -50, with
     * the sign carried by both parts.
     */
    private void ToDecimalPoint(Point_ point, DECIMAL_POINT decimalPoint) {
        int value = (int)(100*point.x);
        decimalPoint.x.integer = (short)(value / 100);
        decimalPoint.x.fraction= (byte)(value % 100);
        value = (int)(100*point.y);
        decimalPoint.y.integer = (short)(value / 100);
        decimalPoint.y.fraction = (byte)(value % 100);
    }

    /**
     * Changing the version does not touch the CRC range, which starts at byte 2. It does change
     * which slot Read treats as the checksum, through GetOffsetChecksum.
     */
    boolean WriteVersion(short version)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_VERSION;
        byte[] pBuffer = DataConversion.toByta(version);
        int length  = pBuffer.length;


        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;

    }

    /**
     * Overwrites bytes 2 to 5, which lie inside the CRC range, so the stored checksum stays stale
     * until WriteChecksum() runs.
     */
    boolean WriteReserved(int reserved)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_RESERVED;
        byte[] pBuffer = DataConversion.toByta(reserved);
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;

    }
    /**
     * Each argument is narrowed to a short, so out-of-range values wrap; for example, a width of
     * 70000 is stored as 70000 - 65536 = 4464.
     */
    boolean Write(int x, int y, int width, int height)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_WINDOW;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        window.x = (short)x;
        window.y = (short)y;
        window.width = (short)width;
        window.height = (short)height;
        byte[] pBuffer = new byte[SENSOR_WINDOW.length()];
        // If serialization throws, nothing is written and this returns false.
        try {
            pBuffer = DataConversion.getBytes(window);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }
    boolean Write(Point_[][] cross_points)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_CROSS_POINTS;

        // Writes each point as its two floats, 8 bytes, as Read parses them. cross_points must be
        // YPOINT by XPOINT.
        byte[] pBuffer = new byte[Point_.length()*YPOINT*XPOINT];
        try {
            pBuffer = DataConversion.getBytes(cross_points);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }
    /**
     * Copies the first 16 entries, so a shorter array throws ArrayIndexOutOfBoundsException before
     * anything is written, and extra entries are ignored.
     */
    boolean Write(short[] offset_values)
    {
        short[] offset_values_ = new short[BLC_NUM_OF_REGIONS];

        int offset  = FW_DATA_INTERNAL_OFFSET_OFFSET_VALUES;


        for (int i = 0; i < BLC_NUM_OF_REGIONS; i++){
            offset_values_[i] = offset_values[i];
        }
        byte[] pBuffer = new byte[DataConversion.shortLength * BLC_NUM_OF_REGIONS];
        try {
            pBuffer = DataConversion.getBytes(offset_values_);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }

    /**
     * The array's own length goes to the device unchanged. 13860 bytes fill the image region
     * exactly, from 6742 up to the exposure time at 20602.
     */
    boolean Write(byte[] background_image)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_BG_IMAGE;
        byte[] pBuffer = background_image;
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }

    /**
     * Two bytes at 20602.
     */
    boolean WriteExposureTime(short exposure_time)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_EXP_TIME;
        byte[] pBuffer = DataConversion.toByta(exposure_time);
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }
    /**
     * Read(FW_DATA, boolean[]) reports this slot as gain only when the stored version is 3 or
     * more. For version 2 it returns the default 8 instead.
     */
    boolean WriteGainValue(short gain_value) {
        int offset  = FW_DATA_INTERNAL_OFFSET_GAIN_VALUE;
        byte[] pBuffer = DataConversion.toByta(gain_value);
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }

    /**
     * Two bytes at 20604, between the exposure time and the blend curve.
     */
    boolean WriteMeanValue(short mean_value_blend)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_MEAN_VALUE;
        byte[] pBuffer = DataConversion.toByta(mean_value_blend);
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }

    /**
     * The array's length is passed to the device as given. 256 bytes fill the curve region from
     * 20606 to 20862.
     */
    boolean WriteBlendCurve(byte[] blend_curve)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_BLEND_CURVE;
        byte[] pBuffer = blend_curve;
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }

    /**
     * The value lands at 20870 whatever the stored version is. For a block whose version field is
     * 1 or 2, Read compares against the older slot instead, so this value is not checked.
     */
    boolean WriteChecksum(short checksum)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_CHECKSUM;
        byte[] pBuffer = DataConversion.toByta(checksum);
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }

    /**
     * Three bytes at 20862, the slot that a version 1 block uses for its checksum.
     */
    boolean Write(SHARPNESS sharpness)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_SHARPNESS;
        byte[] pBuffer = new byte[SHARPNESS.length()];
        try {
            pBuffer = DataConversion.getBytes(sharpness);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }
    /**
     * Three bytes at 20865, written in the layout that DataConversion.getBytes gives
     * LOWER_PART_ENHANCEMENT.
     */
    boolean Write(LOWER_PART_ENHANCEMENT lower_part_enhancement)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_LOWER_PART_ENHANCEMENT;
        byte[] pBuffer = new byte[LOWER_PART_ENHANCEMENT.length()];
        try {
            pBuffer = DataConversion.getBytes(lower_part_enhancement);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        int length  = pBuffer.length;
        return m_device.WriteFWData(offset, pBuffer, length, true) == 0L;
    }
    /**
     * Re-reads the whole block, serializes the parsed fields, takes a CRC over bytes 2 to 20869
     * and writes it at 20870. Call it after field writes. It returns false when the read fails,
     * when serialization throws, or when the device rejects the write.
     */
    boolean WriteChecksum()
    {
        boolean    bRet = false;

        FW_DATA_INTERNAL fw_data = new FW_DATA_INTERNAL();
        bRet         = Read(fw_data);
        if(bRet) {
            byte[] pDataBuffer = null;
            try {
                // The serialized block from after the 2-byte version up to the checksum, the range
                // Read checks.
                pDataBuffer = Arrays.copyOfRange(DataConversion.getBytes(fw_data),
                        DataConversion.shortLength, FW_DATA_INTERNAL_OFFSET_CHECKSUM);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            int            DataSize    = pDataBuffer.length;
            // DataSize is 20870 - 2 = 20868, which fits the short cast because it is below 32767.
            short checksum =  (crc16(pDataBuffer, (short) (DataSize)));

            bRet = WriteChecksum(checksum);
        }

        return(bRet);
    }

    // WriteFWData with write == false reads from the device into the buffer
    boolean ReadVersion(short[] version)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_VERSION;
        // The array's serialized size sets how many bytes are read. version[0] gets the result,
        // stored low byte first, only when the array is non-null.
        byte[] pBuffer = DataConversion.toByta(version);
        int length  = pBuffer.length;

        // Returns true after a successful device read even when version is null, in which case
        // nothing is stored.
        if(m_device.WriteFWData(offset, pBuffer, length, false) == 0L) {
            if (version != null)
                version[0] = DataConversion.toShort(new byte[] {pBuffer[1], pBuffer[0]});
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the 4 bytes at offset 2 and reverses them into an int, the same order Read uses for
     * the reserved field.
     */
    boolean ReadReserved(int[] sr_version)
    {
        int offset  = FW_DATA_INTERNAL_OFFSET_RESERVED;
        byte[] pBuffer = DataConversion.toByta(sr_version);
        int length  = pBuffer.length;
        if(m_device.WriteFWData(offset, pBuffer, length, false) == 0L) {
            if (sr_version != null)
                sr_version[0] = DataConversion.toInt(new byte[] {pBuffer[3], pBuffer[2], pBuffer[1], pBuffer[0]});

            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps 2 to 20868 and 3 to 20870. Version 1 and every other value, including 0, negatives and
     * versions above 3, map to 20862.
     */
    int GetOffsetChecksum(short version)
    {
        int iRet = 0;
        switch(version) {
            case 2:
                iRet = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V2;
                break;
            case 3:
                iRet = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V3;
                break;
            case 1:
            default:
                iRet = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1;
                break;
        }
        return iRet;
    }
    /**
     * Reads 2 bytes from the slot GetOffsetChecksum picks for the version and reverses them into
     * checksum[0] when the array is non-null.
     */
    boolean ReadChecksum(short version, short[] checksum)
    {
        int offset  = GetOffsetChecksum( version);
        byte[] pBuffer = DataConversion.toByta(checksum);
        int length  = pBuffer.length;
        if(m_device.WriteFWData(offset, pBuffer, length, false) == 0L) {
            if (checksum != null)
                checksum[0] = DataConversion.toShort(new byte[] {pBuffer[1], pBuffer[0]});
            return true;
        } else {
            return false;
        }
    }

    /**
     * With retry at 1 the loop makes one pass. The return value says only whether the device read
     * succeeded, and valid[0] says whether the checksum matched.
     */
    boolean Read(FW_DATA_INTERNAL fw_data, boolean[] valid)
    {
        int         i            = 0;
        boolean     bRet         = false;
        boolean     bValid       = false;
        boolean        bChecksum    = false;
        int           retry        = 1;
        short[]         checksum    = new short[1];

        for (i = 0; (i < retry)&&(bChecksum != true) ; i++) {
            bRet = Read(fw_data);
            if(bRet) {
                // Below version 3, Read(FW_DATA_INTERNAL) leaves the checksum unparsed, so it is
                // fetched from the version's own slot.
                if (fw_data.version < 0x03) {
                    ReadChecksum(fw_data.version, checksum);
                    fw_data.checksum = checksum[0];
                }
                if (fw_data.version != 0) {
                    // The CRC range starts after the 2-byte version, so the version itself is not
                    // covered. It runs up to the stored checksum, the last 2 bytes of the block
                    // from version 3 on.
                    int DataSize = (fw_data.version < 0x03 ? GetOffsetChecksum(fw_data.version)
                            : FW_DATA_INTERNAL_OFFSET_CHECKSUM) - DataConversion.shortLength;
                    byte[] pDataBuffer = new byte[DataSize];
                    // Copies the CRC range straight from m_buffer, which the Read call above has
                    // just filled. For version 2 this is 20868 - 2 = 20866 bytes, indices 2 to
                    // 20867.
                    for (int j = 0; j < DataSize; j++) {
                        pDataBuffer[j] = m_buffer[DataConversion.shortLength + j];
                    }
                    short newchecksum = crc16(pDataBuffer, (short) (DataSize));

                    bChecksum = (newchecksum == fw_data.checksum);
                    bValid = bChecksum;

                    if (valid != null)
                        valid[0] = bValid;
                }
                else {
                    // A block with version 0 is accepted without any CRC check.
                    bChecksum = true;
                    bValid = true;

                    if (valid != null)
                        valid[0] = bValid;
                }
            }
        }

        // If the device read failed, bValid stays false, so valid[0] ends false.
        if (valid != null)
            valid[0] = bValid;

        return(bRet);
    }

    boolean  Read(FW_DATA_INTERNAL fw_data)
    {
        FW_DATA_INTERNAL fw_data_ = new FW_DATA_INTERNAL();
        long        iret;
        boolean        bRet         = false;
        int           DataSize    = fw_data_.length();
        int i, si, ei, y, x, z;
        m_buffer = new byte[DataSize];
        // The parse below treats m_buffer[0] as the first byte of the block.
        iret = m_device.WriteFWData(m_buffer, DataSize, false);
        if(iret == 0L) {

            // Each multi-byte field has its bytes reversed before conversion
            byte[] pversion = new byte[DataConversion.shortLength];
            pversion[0] = m_buffer[1];
            pversion[1] = m_buffer[0];
            fw_data.version = DataConversion.toShort(pversion);
            z = 0;
            z += DataConversion.shortLength;

            byte[] preserved = new byte[DataConversion.intLength];
            preserved[0] = m_buffer[z + 3];
            preserved[1] = m_buffer[z + 2];
            preserved[2] = m_buffer[z + 1];
            preserved[3] = m_buffer[z + 0];
            fw_data.reserved = DataConversion.toInt(preserved);
            z += DataConversion.intLength;

            byte[] pwindowX = new byte[DataConversion.shortLength];
            pwindowX[0] = m_buffer[z + 1];
            pwindowX[1] = m_buffer[z + 0];
            fw_data.window.x = DataConversion.toShort(pwindowX);
            z += DataConversion.shortLength;
            byte[] pwindowY = new byte[DataConversion.shortLength];
            pwindowY[0] = m_buffer[z + 1];
            pwindowY[1] = m_buffer[z + 0];

            fw_data.window.y = DataConversion.toShort(pwindowY);
            z += DataConversion.shortLength;

            byte[] pwindowWidth = new byte[DataConversion.shortLength];
            pwindowWidth[0] = m_buffer[z + 1];
            pwindowWidth[1] = m_buffer[z + 0];
            fw_data.window.width = DataConversion.toShort(pwindowWidth);
            z += DataConversion.shortLength;
            byte[] pwindowHeight = new byte[DataConversion.shortLength];
            pwindowHeight[0] = m_buffer[z + 1];
            pwindowHeight[1] = m_buffer[z + 0];
            fw_data.window.height = DataConversion.toShort(pwindowHeight);
            z += DataConversion.shortLength;
            byte[] offset_values = new byte[DataConversion.shortLength];

            // Offset value i comes from bytes z + 2i and z + 2i + 1, swapped before conversion.
            for (i = 0; i < BLC_NUM_OF_REGIONS; i++)
            {
                offset_values[0] = m_buffer[z +1+ i*2];
                offset_values[1] = m_buffer[z + i*2];
                fw_data.offset_values[i] = DataConversion.toShort(offset_values);
            }
            z += BLC_NUM_OF_REGIONS * DataConversion.shortLength;
            si = z;
            // si walks 8 bytes per point, from 46 to 6742, row by row with x inner, so the point
            // order matches the grid's [y][x] indexing.
            for (y = 0; y < YPOINT; y++)
            {
                for (x = 0; x < XPOINT; x++)
                {
                    byte[] pcrossx = new byte[DataConversion.intLength];
                    pcrossx[0] = m_buffer[si+3];
                    pcrossx[1] = m_buffer[si+2];
                    pcrossx[2] = m_buffer[si+1];
                    pcrossx[3] = m_buffer[si];
                    fw_data.cross_points[y][x].x = DataConversion.toFloat(pcrossx);
                    byte[] pcrossy = new byte[DataConversion.intLength];
                    pcrossy[0] = m_buffer[si+7];
                    pcrossy[1] = m_buffer[si+6];
                    pcrossy[2] = m_buffer[si+5];
                    pcrossy[3] = m_buffer[si+4];
                    fw_data.cross_points[y][x].y = DataConversion.toFloat(pcrossy);

                    si = si + 8;
                }
            }
            ei = si;

            // The inner index runs over the 126-byte height, so bytes are consumed one first-index
            // row at a time.
            for(int X = 0; X < BACKGROUND_IMAGE_WIDTH; X++)
                for(int j = 0; j < BACKGROUND_IMAGE_HEIGHT; j++){
                    fw_data.background_image[X][j] = m_buffer[ei];
                    ei++;
                }

            byte[] pexposuretime = new byte[DataConversion.shortLength];
            pexposuretime[0] = m_buffer[ei + 1];
            pexposuretime[1] = m_buffer[ei + 0];
            fw_data.exposure_time = DataConversion.toShort(pexposuretime);
            ei += DataConversion.shortLength;

            byte[] pmeanvalue = new byte[DataConversion.shortLength];
            pmeanvalue[0] = m_buffer[ei + 1];
            pmeanvalue[1] = m_buffer[ei + 0];
            fw_data.mean_value_blend = DataConversion.toShort(pmeanvalue);
            ei += DataConversion.shortLength;


            for(int X = 0; X < SIZE_OF_BLEND_CURVE; X++){
                fw_data.blend_curve[X] = m_buffer[ei];
                ei++;
            }

            // Version 1 blocks end with the checksum right after the blend curve, so nothing past
            // it is parsed here.
            if (fw_data.version >= 0x0002) {
                fw_data.sharpness.level = m_buffer[ei];
                fw_data.sharpness.min = m_buffer[ei + 1];
                fw_data.sharpness.max = m_buffer[ei + 2];
                ei += SHARPNESS.length();

                byte[] pos = new byte[DataConversion.shortLength];
                pos[0] = m_buffer[ei + 1];
                pos[1] = m_buffer[ei + 0];
                fw_data.lower_part_enhancement.pos = DataConversion.toShort(pos);
                ei += DataConversion.shortLength;
                fw_data.lower_part_enhancement.level = m_buffer[ei];
                ei += DataConversion.byteLength;
            }
            // Gain and the trailing checksum are parsed only for version 3 and later. For earlier
            // versions fw_data.checksum stays 0 here, and Read(fw_data, valid) reads it from the
            // version's own position.
            if (fw_data.version >= 0x0003) {
                byte[] gainvalue = new byte[DataConversion.shortLength];
                gainvalue[0] = m_buffer[ei + 1];
                gainvalue[1] = m_buffer[ei + 0];
                fw_data.gain_value = DataConversion.toShort(gainvalue);
                ei += DataConversion.shortLength;

                byte[] checksum = new byte[DataConversion.shortLength];
                checksum[0] = m_buffer[ei + 1];
                checksum[1] = m_buffer[ei + 0];
                fw_data.checksum = DataConversion.toShort(checksum);
                ei += DataConversion.shortLength;

            }

            // Success means only that the device read worked. An unknown version still parses the
            // fields up to the blend curve.
            bRet = true;
        }
        return(bRet);
    }

    /**
     * Fills the caller's FW_DATA from one internal read and passes valid through. The fields are
     * copied even when the checksum does not match, so callers must check valid[0].
     */
    public boolean Read(Fdu07FwData.FW_DATA fw_data, boolean[] valid)
    {
        short         i;
        boolean            bRet = false;
        FW_DATA_INTERNAL fw_data_internal = new FW_DATA_INTERNAL();

        bRet = Read(fw_data_internal, valid);
        if(bRet) {
            fw_data.version = fw_data_internal.version;
            fw_data.reserved = fw_data_internal.reserved;
            fw_data.window.x = fw_data_internal.window.x;
            fw_data.window.y = fw_data_internal.window.y;
            fw_data.window.width = fw_data_internal.window.width;
            fw_data.window.height = fw_data_internal.window.height;
            for (i = 0; i < BLC_NUM_OF_REGIONS; i++)
                fw_data.offset_values[i] = fw_data_internal.offset_values[i];

            for (int y= 0; y < YPOINT; y++)
                for (int x = 0; x < XPOINT; x++) {
                    fw_data.cross_points[y][x].x = fw_data_internal.cross_points[y][x].x;
                    fw_data.cross_points[y][x].y = fw_data_internal.cross_points[y][x].y;
                }

            // Each row array is taken over by reference rather than copied byte by byte. The
            // source object is local to this call, so nothing else holds those rows.
            for (i = 0; i < fw_data_internal.background_image.length; i++)
                fw_data.background_image[i] = fw_data_internal.background_image[i];

            fw_data.exposure_time = fw_data_internal.exposure_time;

            fw_data.mean_value_blend = fw_data_internal.mean_value_blend;

            for (i = 0; i < fw_data_internal.blend_curve.length; i++)
                fw_data.blend_curve[i] = fw_data_internal.blend_curve[i];

            // For versions below 3 this is the checksum read from the version's own position.
            fw_data.checksum = fw_data_internal.checksum;

            // Only version 3 and later carry a stored gain value, so only they report it.
            if (fw_data_internal.version >= 0x0003) {
                fw_data.sharpness.level = fw_data_internal.sharpness.level;
                fw_data.sharpness.min = fw_data_internal.sharpness.min;
                fw_data.sharpness.max = fw_data_internal.sharpness.max;
                fw_data.lower_part_enhancement.pos = fw_data_internal.lower_part_enhancement.pos;
                fw_data.lower_part_enhancement.level = fw_data_internal.lower_part_enhancement.level;
                fw_data.gain_value = fw_data_internal.gain_value;
            }
            else if (fw_data_internal.version >= 0x0002 ) {
                fw_data.sharpness.level = fw_data_internal.sharpness.level;
                fw_data.sharpness.min = fw_data_internal.sharpness.min;
                fw_data.sharpness.max = fw_data_internal.sharpness.max;
                fw_data.lower_part_enhancement.pos = fw_data_internal.lower_part_enhancement.pos;
                fw_data.lower_part_enhancement.level = fw_data_internal.lower_part_enhancement.level;
                // A version 2 block has no gain field, because its checksum sits in that slot, so
                // the default 8 is reported.
                fw_data.gain_value = FWDATA_DEAULT_GAIN_VALUE;
            }
            else {
                // Versions below 2, including 0 and negative values, get all the defaults; the
                // byte cast turns position 200 into -56.
                fw_data.sharpness.level = FWDATA_DEFAULT_SHARPNESS_LEVEL;
                fw_data.sharpness.min = FWDATA_DEFAULT_SHARPNESS_MIN;
                fw_data.sharpness.max = FWDATA_DEFAULT_SHARPNESS_MAX;
                // the default position is stored as a signed byte
                fw_data.lower_part_enhancement.pos = (byte) FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS;
                fw_data.lower_part_enhancement.level = FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL;
                fw_data.gain_value = FWDATA_DEAULT_GAIN_VALUE;
            }
        }
        return bRet;
    }

    /**
     * Replaces the cached view only when the device read succeeds, even if the checksum fails. A
     * failed read keeps the previous cache.
     */
    boolean Read(boolean[] valid)
    {
        boolean                         bRet = false;
        FW_DATA                 fw_data = new FW_DATA();

        bRet = Read(fw_data, valid);

        if(bRet) {
            m_fwData = fw_data;
        }

        return bRet;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, processing the most significant bit first, with no
     * final XOR. For example, the single byte 0x01 starting from 0 becomes 0x0100, reaches 0x8000
     * after seven shifts, and the eighth shift gives 0x1021.
     */
    short crc16mp(short init, byte[] target, int len)
    {
        int poly = 0x1021, j;
        int m;
        short crcValue = init;
        for (m = 0; m < len; m++) {
            // The short cast drops the sign-extension bits of the shifted byte, so 0xFF
            // contributes 0xFF00 rather than 0xFFFFFF00.
            crcValue ^= (short)(target[m] << 8);
            for (j = 0; j < 8; j++)
                crcValue = (short)((crcValue & 0x8000) != 0 ? (short)(crcValue << 1) ^ poly : crcValue << 1);
        }
        return crcValue;
    }

    /**
     * Copies the first scnt bytes and starts the CRC at 0. If scnt is larger than pbData's length,
     * it throws ArrayIndexOutOfBoundsException.
     */
    short crc16(byte[] pbData, int scnt)
    {
        byte[] buff = new byte[scnt];
        byte init = '\0';
        short crc_init;
        int i;
        crc_init = init;
        for( i = 0; i < scnt; i++ )
        {
            buff[i] = pbData[i];
        }
        return crc16mp(crc_init,buff,scnt);
    }


    /**
     * Returns the cached object itself, so changes made by the caller alter the cache. The cache
     * is all zeros until a successful Read(boolean[]).
     */
    public FW_DATA GetFwData()
    {
        return getM_fwData();
    }

    /**
     * Returns the raw array from the latest block read, or null before the first one, as the same
     * array the class keeps using.
     */
    public byte[] GetFwDataInternalBuffer()
    {
        return m_buffer;
    }

    public FW_DATA getM_fwData()
    {
        return m_fwData;
    }

    /**
     * Replaces only the in-memory cache and writes nothing to the device.
     */
    public void setM_fwData(FW_DATA m_fwData)
    {
        this.m_fwData = m_fwData;
    }

}
