/*
 * Reads and writes one calibration block in the device's firmware data area through
 * ISensor.WriteFWData, which takes true as its last argument for writes and false for reads. The
 * block is a checksum, size, version and reserved header, then an exposure time, a sensor window
 * and a grid of cross points stored as fixed-point decimals. The grid is stored full (31 by 27)
 * from version 0x1000 on, or reduced to every second row and column (16 by 14) below it. Reads
 * fill the shared static hdr and window of the internal record classes and keep the raw bytes in
 * buffer, which the checksum methods reuse. The decoded result ends up in a FW_DATA object held in
 * m_fwData.
 */
package ValdaTor.Driver;

import java.io.IOException;
import java.util.Arrays;

public class Fdu06FwData {


    /**
     * Full grid size: 27 columns by 31 rows of cross points.
     */
    private static final int XPOINT = 27;
    private static final int YPOINT = 31;
    /**
     * Reduced grid size keeps the even rows and columns of the full grid: (27 + 1) / 2 = 14
     * columns and (31 + 1) / 2 = 16 rows.
     */
    private static final int XPOINT_SHORT = 14;
    private static final int YPOINT_SHORT = 16;
    private static final int XBOX = 13 * 2;
    private static final int YBOX = 15 * 2;
    public static final int FW_DATA_VERSION_LATEST = 0x1000;
    private static final int FW_DATA_VERSION_1000 = 0x1000;
    private static final int FW_DATA_VERSION_0100 = 0x100;
    /**
     * Byte offsets of each field in the device block, each one the previous offset plus the
     * previous field's length. With the two-byte shorts and four-byte ints that Read parses, these
     * are 0, 2, 4, 6, 10, 14 and 22.
     */
    private static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM = 0;
    private static final int FW_DATA_INTERNAL_OFFSET_SIZE = FW_DATA_INTERNAL_OFFSET_CHECKSUM + DataConversion.shortLength;
    private static final int FW_DATA_INTERNAL_OFFSET_VERSION = FW_DATA_INTERNAL_OFFSET_SIZE + DataConversion.shortLength;
    private static final int FW_DATA_INTERNAL_OFFSET_RESERVED = FW_DATA_INTERNAL_OFFSET_VERSION + DataConversion.shortLength;
    private static final int FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME = FW_DATA_INTERNAL_OFFSET_RESERVED + DataConversion.intLength;
    private static final int FW_DATA_INTERNAL_OFFSET_WINDOW = FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME + DataConversion.intLength;
    /**
     * The 8-byte window starts at 14, so the cross points begin at byte 22.
     */
    private static final int FW_DATA_INTERNAL_OFFSET_CROSS_POINTS = FW_DATA_INTERNAL_OFFSET_WINDOW + SENSOR_WINDOW.length();

    /**
     * The constructor copies one byte more than this length from the serial number argument.
     */
    private static final int SGDEV_SN_LEN = 15;
    /**
     * Raw bytes from the last full Read; WriteChecksum and the validating Read compute their CRC
     * over this array.
     */
    byte[] buffer;
    /**
     * Chooses the layout for writes, for Read(Point_[][]) and for the header that WriteChecksum
     * builds: the full grid at 0x1000 or above, the reduced grid below.
     */
    int m_fwVersionToWrite;
    private FW_DATA m_fwData;
    byte[] m_deviceSN;
    private ISensor m_device;
    /**
     * Fixed-point value stored as a short whole part plus a byte holding hundredths; both parts
     * carry the sign of the value.
     */
    private static class DECIMAL_ {
        short integer;
        byte fraction;
        public DECIMAL_() {
        }

        public static int length() {
            return DataConversion.shortLength + DataConversion.byteLength;
        }
    };

    private static class DECIMAL_POINT {
        DECIMAL_ x;
        DECIMAL_ y;
        public DECIMAL_POINT() {
            x = new DECIMAL_();
            y = new DECIMAL_();
        }

        public static int length() {
            return DECIMAL_.length() * 2;
        }
    }

    /**
     * Ten bytes on the device: three shorts and one int.
     */
    private static class FW_DATA_INTERNAL_HEADER {
        short checksum;
        short size;
        short version;
        int reserved;
        public static int length() {
            return DataConversion.shortLength * 3 + DataConversion.intLength;
        }
    }

    /**
     * Eight bytes on the device: four shorts in the order x, y, width, height.
     */
    public static class SENSOR_WINDOW {
        short x;
        short y;
        short width;
        short height;

        public static int length() {
            return DataConversion.shortLength * 4;
        }
    }

    private static class FW_DATA_INTERNAL {
        /**
         * hdr and window are static, so every FW_DATA_INTERNAL shares them, and each new instance
         * replaces them with fresh empty objects.
         */
        static FW_DATA_INTERNAL_HEADER hdr;
        int exposure_time;
        static SENSOR_WINDOW window;
        DECIMAL_POINT cross_points[][];

        private FW_DATA_INTERNAL() {
            hdr = new FW_DATA_INTERNAL_HEADER();
            window = new SENSOR_WINDOW();
            cross_points = new DECIMAL_POINT[YPOINT][XPOINT];
            for (int i = 0; i < YPOINT; i++) {
                for (int j = 0; j < XPOINT; j++) {
                    cross_points[i][j] = new DECIMAL_POINT();
                }
            }
        }

        /**
         * Full record length: 10 + 4 + 8 + 6 * 31 * 27 = 5044 bytes, the size that IsValidHeader
         * requires for version 0x1000.
         */
        public static int length() {
            return FW_DATA_INTERNAL_HEADER.length()
                    + DataConversion.intLength
                    + SENSOR_WINDOW.length()
                    + DECIMAL_POINT.length() * YPOINT * XPOINT;
        }
    }

    /**
     * Record for the reduced grid; its statics are separate from FW_DATA_INTERNAL's and are reset
     * the same way on construction.
     */
    private static class FW_DATA_INTERNAL_SHORT {
        static FW_DATA_INTERNAL_HEADER hdr;
        int exposure_time;
        static SENSOR_WINDOW window;
        DECIMAL_POINT cross_points[][];

        private FW_DATA_INTERNAL_SHORT() {
            hdr = new FW_DATA_INTERNAL_HEADER();
            window = new SENSOR_WINDOW();
            cross_points = new DECIMAL_POINT[YPOINT_SHORT][XPOINT_SHORT];
            for (int i = 0; i < YPOINT_SHORT; i++) {
                for (int j = 0; j < XPOINT_SHORT; j++) {
                    cross_points[i][j] = new DECIMAL_POINT();
                }
            }
        }

        /**
         * Reduced record length: 22 + 6 * 16 * 14 = 1366 bytes, the size required for version
         * 0x100.
         */
        public static int length() {
            return FW_DATA_INTERNAL_HEADER.length()
                    + DataConversion.intLength
                    + SENSOR_WINDOW.length()
                    + DECIMAL_POINT.length() * YPOINT_SHORT * XPOINT_SHORT;
        }
    }


    /**
     * Decoded form with float points over the full grid, even for version 0x100 data. It is a
     * non-static inner class, so it needs an enclosing Fdu06FwData instance.
     */
    public class FW_DATA {
        short version;
        int reserved;
        int exposure_time;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        Point_ cross_points[][] = new Point_[YPOINT][XPOINT];
        public FW_DATA() {
            for (int i = 0; i < YPOINT; i++) {
                for (int j = 0; j < XPOINT; j++) {
                    cross_points[i][j] = new Point_();
                }
            }
        }

        /**
         * Length of this decoded form; no reads or writes in this class use it.
         */
        public int length() {
            return  DataConversion.shortLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + SENSOR_WINDOW.length()
                    + Point_.length() * YPOINT * XPOINT;
        }
    }

/**
 * Float coordinates of one cross point before they are scaled into DECIMAL_ parts.
 */
private static class Point_ {
    float x;
    float y;
    public Point_() {
    }
    public static int length() {
        return DataConversion.floatLength * 2;
    }
}

    /**
     * deviceSN must hold at least 16 bytes or the copy throws. m_fwData starts as a FW_DATA whose
     * points are all zero.
     */
    public Fdu06FwData(ISensor device, byte[] deviceSN, int fwVersionToWrite) {
        m_device = device;
        m_deviceSN = new byte[SGDEV_SN_LEN + 1];
        for (int i = 0; i < SGDEV_SN_LEN + 1; i++) {
            m_deviceSN[i] = deviceSN[i];
        }
        m_fwVersionToWrite = fwVersionToWrite;
        setM_fwData(new FW_DATA());

    }

    /**
     * Walks the full 31 by 27 grid, so both arrays must have at least that shape.
     */
    private void ConvertToDecimalPoints(Point_[][] points, DECIMAL_POINT[][] dpoints) {

        for (int i = 0; i < YPOINT; i++) {
            for (int j = 0; j < XPOINT; j++) {
                ToDecimalPoint(points[i][j], dpoints[i][j]);
            }
        }
    }

    private void ToDecimalPoint(Point_ point, DECIMAL_POINT dpoint) {
        // Scales to hundredths and truncates toward zero, then splits the result. 12.345 becomes
        // 1234, giving integer 12 and fraction 34. -1.25 becomes -125, giving -1 and -25.
        int a = (int)(point.x * 100);
        dpoint.x.integer = (short)(a / 100);
        dpoint.x.fraction = (byte)(a % 100);
        a = (int)(point.y * 100);
        dpoint.y.integer = (short)(a / 100);
        dpoint.y.fraction = (byte)(a % 100);
    }
    private void ConvertToPoints(DECIMAL_POINT[][] dpoints, Point_[][] points) {
        for (int i = 0; i < YPOINT; i++) {
            for (int j = 0; j < XPOINT; j++) {
                ToPoint(dpoints[i][j], points[i][j]);
            }
        }
    }
    /**
     * Inverse of ToDecimalPoint: integer 12 with fraction 34 gives 12.34, and -1 with -25 gives
     * -1.25.
     */
    private void ToPoint(DECIMAL_POINT dpoint, Point_ point) {
        double a = dpoint.x.integer;
        double b = dpoint.x.fraction;
        point.x =  (float)(a + b / 100.0);
        a = dpoint.y.integer;
        b = dpoint.y.fraction;
        point.y = (float)(a + b / 100.0);
    }

    /**
     * Like the other single-field writers, this returns true only when WriteFWData returns 0.
     */
    boolean WriteVersion(short version) {
        int offset = FW_DATA_INTERNAL_OFFSET_VERSION;
        byte[] buf = DataConversion.toByta(version);
        return (m_device.WriteFWData(offset, buf, buf.length, true) == 0) ? true : false;
    }

    /**
     * The size is cast to short, so values above 32767 wrap.
     */
    boolean WriteSize(int szie) {
        int offset = FW_DATA_INTERNAL_OFFSET_SIZE;
        byte[] buf = DataConversion.toByta((short)szie);
        return (m_device.WriteFWData(offset, buf, buf.length, true) == 0) ? true : false;
    }

    boolean WriteExposureTime(int exp) {
        int offset = FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME;
        byte[] buf = DataConversion.toByta(exp);
        return (m_device.WriteFWData(offset, buf, buf.length, true) == 0) ? true : false;
    }

    /**
     * Each argument is cast to short before packing, and the packed window is written at offset
     * 14.
     */
    boolean Write(int x, int y, int w, int h) {
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        int offset = FW_DATA_INTERNAL_OFFSET_WINDOW;
        window.x = (short)x; window.y = (short)y; window.width = (short)w; window.height = (short)h;
        byte[] buf = new byte[SENSOR_WINDOW.length()];
        try {
            buf = DataConversion.getBytes(window);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (m_device.WriteFWData(offset, buf, buf.length, true) == 0) ? true : false;
    }

    /**
     * Points are written at offset 22. Data for version 0x1000 or later uses the whole grid; older
     * data keeps only the even rows and columns through ShrinkPoints.
     */
    boolean Write(Point_[][] points) {
        int offset = FW_DATA_INTERNAL_OFFSET_CROSS_POINTS;
        long result;
        if (m_fwVersionToWrite >= FW_DATA_VERSION_1000) {
            DECIMAL_POINT dpoints[][] ;
            dpoints = new FW_DATA_INTERNAL().cross_points;
            ConvertToDecimalPoints(points, dpoints);
            // If getBytes throws, this zero-filled buffer of the expected length is what gets
            // written.
            byte[] buf = new byte[DECIMAL_POINT.length() * YPOINT * XPOINT];
            try {
                buf = DataConversion.getBytes(dpoints);
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = m_device.WriteFWData(offset, buf, buf.length, true);
        } else {
            DECIMAL_POINT dpoints[][] ;
            // The new instance only supplies a 16 by 14 array of empty DECIMAL_POINTs to fill.
            dpoints = new FW_DATA_INTERNAL_SHORT().cross_points;
            ShrinkPoints(points, dpoints);
            byte[] buf = new byte[DECIMAL_POINT.length() * YPOINT_SHORT * XPOINT_SHORT];
            try {
                buf = DataConversion.getBytes(dpoints);
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = m_device.WriteFWData(offset, buf, buf.length, true);
        }
        return (result == 0) ? true : false;
    }

    /**
     * Overwrites just the two checksum bytes at offset 0.
     */
    boolean WriteChecksum(short chksum) {
        byte[] buf = DataConversion.toByta(chksum);
        return (m_device.WriteFWData(FW_DATA_INTERNAL_OFFSET_CHECKSUM, buf, buf.length, true) == 0) ? true : false;
    }

    /**
     * Writes the whole 10-byte header at offset 0, so it also resets the checksum and reserved
     * fields to whatever hdr holds.
     */
    boolean WriteHeader(FW_DATA_INTERNAL_HEADER hdr) {
        byte[] buf = new byte[FW_DATA_INTERNAL_HEADER.length()];
        try {
            buf = DataConversion.getBytes(hdr);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (m_device.WriteFWData(FW_DATA_INTERNAL_OFFSET_CHECKSUM, buf, buf.length, true) == 0) ? true : false;
    }


    /**
     * Three device steps in order: write a header with the right version and size, read the whole
     * block back, then write a CRC over everything after the checksum field. The CRC therefore
     * covers the fields on the device, not this object's state.
     */
    boolean WriteChecksum() {
        boolean ret = true;
        // Constructing this replaces FW_DATA_INTERNAL.hdr, which Read then fills and the CRC step
        // reads from.
        FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL();
        // Header is written first, then read back for the checksum
        FW_DATA_INTERNAL_HEADER hdr = new FW_DATA_INTERNAL_HEADER();
        hdr.version = (short)m_fwVersionToWrite;
        if(m_fwVersionToWrite >= FW_DATA_VERSION_1000) {
            // For example, a target version of 0x100 writes size 1366, so the CRC later covers
            // buffer bytes 2 through 1365.
            hdr.size = (short)FW_DATA_INTERNAL.length();
        } else {
            hdr.size = (short)FW_DATA_INTERNAL_SHORT.length();
        }
        ret = WriteHeader(hdr);
        if (ret)
            ret = Read(fwData);
        if (ret)	// header successfully read
        {
            // Both the CRC range and the length come from the size just read back, which skips the
            // first two checksum bytes. A read-back size larger than the buffer would make
            // copyOfRange pad with zeros.
            ret = WriteChecksum(crc16(Arrays.copyOfRange(buffer, DataConversion.shortLength, FW_DATA_INTERNAL.hdr.size), FW_DATA_INTERNAL.hdr.size - DataConversion.shortLength));
        }

        return ret;
    }

    /**
     * Always reads the full 5044-byte length and parses a full 31 by 27 grid, whatever the stored
     * version. Header and window go into the static FW_DATA_INTERNAL fields; exposure and points
     * go into data.
     */
    boolean Read(FW_DATA_INTERNAL data) {
        boolean ret = true;

        int size = FW_DATA_INTERNAL.length();
        buffer = new byte[size];
        // This overload takes no offset, so the read starts at the beginning of the block.
        long result = m_device.WriteFWData(buffer, size, false);
        if (result == 0) {

            int offset = 0;
            FW_DATA_INTERNAL_HEADER hdr = FW_DATA_INTERNAL.hdr;
            // The bytes of each field are passed to DataConversion in reverse order, so the
            // device's byte order is swapped before conversion.
            hdr.checksum = DataConversion.toShort(new byte[] {buffer[offset + 1], buffer[offset]});
            offset += DataConversion.shortLength;

            hdr.size = DataConversion.toShort(new byte[] {buffer[offset + 1], buffer[offset]});
            offset += DataConversion.shortLength;

            hdr.version = DataConversion.toShort(new byte[] {buffer[offset + 1], buffer[offset]});
            offset += DataConversion.shortLength;

            hdr.reserved = DataConversion.toInt(new byte[] {buffer[offset + 3], buffer[offset + 2], buffer[offset + 1], buffer[offset]});
            offset += DataConversion.intLength;

            data.exposure_time = DataConversion.toInt(new byte[] {buffer[offset + 3], buffer[offset + 2], buffer[offset + 1], buffer[offset]});
            offset += DataConversion.intLength;

            FW_DATA_INTERNAL.window.x = DataConversion.toShort(new byte[] {buffer[offset + 1], buffer[offset]});
            FW_DATA_INTERNAL.window.y = DataConversion.toShort(new byte[] {buffer[offset + 3], buffer[offset + 2]});
            FW_DATA_INTERNAL.window.width = DataConversion.toShort(new byte[] {buffer[offset + 5], buffer[offset + 4]});
            FW_DATA_INTERNAL.window.height = DataConversion.toShort(new byte[] {buffer[offset + 7], buffer[offset + 6]});
            offset += SENSOR_WINDOW.length();


            // Each point takes 6 bytes: the x short, the x fraction byte, the y short, the y
            // fraction byte.
            for (int i = 0; i < YPOINT; i++) {
                for (int j = 0; j < XPOINT; j++) {
                    data.cross_points[i][j].x.integer = DataConversion.toShort(new byte[] {buffer[offset + 1], buffer[offset]});
                    data.cross_points[i][j].x.fraction = buffer[offset + 2];
                    data.cross_points[i][j].y.integer = DataConversion.toShort(new byte[] {buffer[offset + 4], buffer[offset + 3]});
                    data.cross_points[i][j].y.fraction = buffer[offset + 5];
                    offset += 6;
                }
            }

        } else {
            ret = false;
        }

        return ret;
    }


    /**
     * Reads the 10 header bytes into data through DataConversion.getObject. A conversion exception
     * is only printed, and true is still returned.
     */
    boolean ReadHeader(FW_DATA_INTERNAL_HEADER data) {
        boolean ret = true;

        int size = FW_DATA_INTERNAL_HEADER.length();
        byte[] obuf = new byte[size];
        long result = m_device.WriteFWData(obuf, size, false);
        if(result == 0) {
            try {
                DataConversion.getObject(obuf, data);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else
            ret = false;

        return ret;
    }


    /**
     * Reads the cross points at offset 22 with the layout chosen by m_fwVersionToWrite, not by any
     * stored version. The points are converted even when the device call fails; only the return
     * value reports the failure.
     */
    boolean Read(Point_[][] points) {
        int offset = FW_DATA_INTERNAL_OFFSET_CROSS_POINTS;
        boolean ret = false;
        DECIMAL_POINT dpoints[][];
        byte[] buf;
        long result;
        if(m_fwVersionToWrite >= FW_DATA_VERSION_1000) {
            dpoints = new FW_DATA_INTERNAL().cross_points;
            buf = new byte[DECIMAL_POINT.length() * YPOINT * XPOINT];
            try {
                // Serializing the empty grid first gives a buffer of the length getBytes produces,
                // which then sets how many bytes are read.
                buf = DataConversion.getBytes(dpoints);
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = m_device.WriteFWData(offset, buf, buf.length, false);
            try {
                DataConversion.getObject(buf, dpoints);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // The full grid is converted directly; the branch below rebuilds the full grid from
            // the reduced one.
            ConvertToPoints(dpoints, points);
        } else {
            dpoints = new FW_DATA_INTERNAL_SHORT().cross_points;
            buf = new byte[DECIMAL_POINT.length() * YPOINT_SHORT * XPOINT_SHORT];
            try {
                buf = DataConversion.getBytes(dpoints);
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = m_device.WriteFWData(offset, buf, buf.length, false);
            try {
                DataConversion.getObject(buf, dpoints);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            ExpandPoints(dpoints, points);
        }
        if(result == 0)
            ret = true;
        return ret;
    }

    /**
     * Each non-null array receives its value in element 0; null arrays are skipped. No array is
     * written when the device call fails.
     */
    boolean Read(int[] x, int[] y, int[] w, int[] h) {
        SENSOR_WINDOW windows = new SENSOR_WINDOW();
        int offset = FW_DATA_INTERNAL_OFFSET_WINDOW;
        boolean ret = false;
        int size = SENSOR_WINDOW.length();
        byte[] obuf = new byte[size];
        long result = m_device.WriteFWData(offset, obuf, size, false);
        try {
            DataConversion.getObject(obuf, windows);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if(result == 0) {
            if(x != null)
                x[0] = windows.x;
            if(y != null)
                y[0] = windows.y;
            if(w != null)
                w[0] = windows.width;
            if(h != null)
                h[0] = windows.height;
            ret = true;
        }
        return ret;
    }


    /**
     * valid[0] is set only when the read succeeds and the header passes IsValidHeader, and is
     * otherwise left untouched. The return value reports only the device read, not whether the
     * checksum matched.
     */
    boolean Read(FW_DATA_INTERNAL fwData, boolean[] valid) {
        boolean ret = true;
        ret = Read(fwData);
        if (ret == true && IsValidHeader(FW_DATA_INTERNAL.hdr)) {
            // Compares a CRC over bytes 2 through size - 1 with the stored checksum, the same
            // range that WriteChecksum covers.
            int size = FW_DATA_INTERNAL.hdr.size - DataConversion.shortLength;
            byte[] buf = new byte[size];
            for(int i=0; i<size; i++) {
                buf[i] = buffer[+ DataConversion.shortLength + i];
            }
            if (valid != null) {
                valid[0] = (crc16(buf, size)==FW_DATA_INTERNAL.hdr.checksum);
            }
        }
        return ret;
    }

    /**
     * Fills fwData from one full read. Versions 0x1000 and above convert the full grid; versions
     * 0x100 and above but below 0x1000 rebuild it from the reduced grid. Any other version leaves
     * the points as they came in.
     */
    boolean Read(FW_DATA fwData, boolean[] valid, boolean enh) {
        boolean ret = true;
        // This also resets the shared FW_DATA_INTERNAL.hdr and window that Read fills next.
        FW_DATA_INTERNAL internalData = new FW_DATA_INTERNAL();
        buffer = new byte[FW_DATA_INTERNAL.length()];
        ret = Read(internalData, valid);
        if (ret) {
            fwData.version = FW_DATA_INTERNAL.hdr.version;
            fwData.reserved = FW_DATA_INTERNAL.hdr.reserved;
            fwData.exposure_time = internalData.exposure_time;

            fwData.window.x = FW_DATA_INTERNAL.window.x;
            fwData.window.y = FW_DATA_INTERNAL.window.y;
            fwData.window.width = FW_DATA_INTERNAL.window.width;
            fwData.window.height = FW_DATA_INTERNAL.window.height;
            if (fwData.version >= FW_DATA_VERSION_1000) {
                ConvertToPoints(internalData.cross_points, fwData.cross_points);
            }
            else if (fwData.version >= FW_DATA_VERSION_0100) {
                FW_DATA_INTERNAL_SHORT shortData;
                // The loop below rebuilds the reduced grid's rows from the flat order Read parsed.
                // Index 14, for example, moves from parsed position [0][14] to short-grid position
                // [1][0].
                shortData = new FW_DATA_INTERNAL_SHORT();
                // Read parsed the points in rows of XPOINT; the short grid's rows hold XPOINT_SHORT.
                for (int i = 0; i < YPOINT_SHORT * XPOINT_SHORT; i++)
                    shortData.cross_points[i / XPOINT_SHORT][i % XPOINT_SHORT] = internalData.cross_points[i / XPOINT][i % XPOINT];
                shortData.exposure_time = internalData.exposure_time;
                // Shares the same header and window objects with the full-record statics;
                // ExpandPoints only uses the points.
                FW_DATA_INTERNAL_SHORT.hdr = FW_DATA_INTERNAL.hdr;
                FW_DATA_INTERNAL_SHORT.window = FW_DATA_INTERNAL.window;
                ExpandPoints(shortData.cross_points, fwData.cross_points);
            }
        }
        return ret;
    }

    /**
     * Rebuilds the 31 by 27 grid from the 16 by 14 grid. The passes must run in this order,
     * because each pass reads only cells that earlier passes have filled.
     */
    void ExpandPoints(DECIMAL_POINT[][] dpoints, Point_[][] points) {
        Point_ point = new Point_();
        int x, y, yp, ym;
        // Even rows and even columns take the stored values directly: full [y][x] comes from short
        // [y/2][x/2].
        for (y = 0; y < YPOINT; y += 2) {
            for (x = 0; x < XPOINT; x += 2) {
                ToPoint(dpoints[y / 2][x / 2], point);
                points[y][x].x = point.x;
                points[y][x].y = point.y;
            }
        }
        // Odd columns of even rows take the mean of their left and right neighbours: (1, 1) and
        // (3, 5) give (2, 3).
        for (y = 0; y < YPOINT; y += 2) {
            for (x = 1; x < XPOINT; x += 2) {
                points[y][x].x = (float)((points[y][x - 1].x + points[y][x + 1].x) / 2.0);
                points[y][x].y = (float)((points[y][x - 1].y + points[y][x + 1].y) / 2.0);
            }
        }
        // Odd rows of even columns take the mean of the cells above and below; y only reaches 29,
        // so y + 1 stays inside the grid.
        for (y = 1; y < YPOINT; y += 2) {
            for (x = 0; x < XPOINT; x += 2) {
                yp = y + 1;
                ym = y - 1;
                points[y][x].x = (float)((points[ym][x].x + points[yp][x].x) / 2.0);
                points[y][x].y = (float)((points[ym][x].y + points[yp][x].y) / 2.0);
            }
        }
        // Odd-row, odd-column cells take the mean of their four diagonal even-even neighbours.
        for (y = 1; y < YPOINT; y += 2) {
            for (x = 1; x < XPOINT; x += 2) {
                yp = y + 1;
                ym = y - 1;
                points[y][x].x = (float)((points[ym][x - 1].x + points[ym][x + 1].x +
                        points[yp][x - 1].x + points[yp][x + 1].x)
                        / 4.0);
                points[y][x].y = (float)((points[ym][x - 1].y + points[ym][x + 1].y +
                        points[yp][x - 1].y + points[yp][x + 1].y)
                        / 4.0);
            }
        }
    }

    /**
     * Keeps only the even rows and columns of the full grid; the odd cells are dropped and will be
     * interpolated again by ExpandPoints.
     */
    void ShrinkPoints(Point_[][] points, DECIMAL_POINT[][] dpoints) {
        for (int y = 0; y < YPOINT; y += 2) {
            for (int x = 0; x < XPOINT; x += 2) {
                ToDecimalPoint(points[y][x], dpoints[y / 2][x / 2]);
            }
        }
    }

    /**
     * m_fwData is replaced only when the read succeeds.
     */
    boolean Read(boolean[] valid, boolean clear) {
        boolean ret = true;
        FW_DATA fwData = new FW_DATA();
        ret = Read(fwData, valid, clear);
        if (ret) {
            setM_fwData(fwData);
        }
        return ret;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, most significant bit first, and no final XOR.
     */
    short crc16mp(short init_crc, byte[] bytes, int size) {
        short ch2;
        short crc = init_crc;
        short ccitt_poly = (short)0x1021;
        for (int i = 0; i < size; i++) {
            ch2 = bytes[i];
            // The cast to short keeps only the low 16 bits, so the sign extension of a negative
            // byte falls away and just its 8 bits are XORed into the high half.
            crc ^= (short)(ch2 << 8);
            for (short j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (short)((crc << 1) ^ ccitt_poly);
                } else {
                    crc = (short)(crc << 1);
                }
            }
        }
        return crc;
    }

    /**
     * Copies the first size bytes and runs the CRC from an initial value of 0. bytes must hold at
     * least size entries.
     */
    short crc16(byte[] bytes, int size) {
        byte[] bytes1 = new byte[size];
        short initial_crc = 0;
        for (int i = 0; i < size; i++) {
            bytes1[i] = bytes[i];
        }
        return crc16mp(initial_crc, bytes1, size);
    }

    /**
     * Accepts only the two known versions, each with its exact record length: 0x1000 with 5044
     * bytes or 0x100 with 1366 bytes. Any other version is rejected.
     */
    boolean IsValidHeader (FW_DATA_INTERNAL_HEADER hdr) {
        if (hdr.size <= 0) {
            return false;
        }

        if ( hdr.version == FW_DATA_VERSION_1000 ) {
            int size = FW_DATA_INTERNAL.length();
            if (hdr.size == size) {
                return true;
            }
        } else
        if ( hdr.version == FW_DATA_VERSION_0100 ) {
            int size = FW_DATA_INTERNAL_SHORT.length();
            if (hdr.size == size) {
                return true;
            }
        }
        return false;
    }

    public FW_DATA GetFwData() {
        return getM_fwData();
    }

    /**
     * Returns the live array from the last full read, or null before any full read.
     */
    public byte[] GetFwDataInternalBuffer() {
        return buffer;
    }

    public FW_DATA getM_fwData() {
        return m_fwData;
    }

    public void setM_fwData(FW_DATA m_fwData) {
        this.m_fwData = m_fwData;
    }

}
