/*
 * Drives a USB image sensor through vendor control requests and bulk reads, with native routines
 * for set-up, Bayer-to-gray conversion, image processing and quality scoring. The constructor
 * creates the native side and allocates buffers. openDevice then initializes USB and runs
 * initDevice, which programs the sensor registers, reads firmware data, applies its frame window,
 * and builds the gain table, the brightness table and the smart capture object that getImage and
 * getImageEx use. captureImage instead reads one raw frame directly: LED on, start streaming,
 * chunked bulk read, stop, gray conversion and left-right mirroring. m_imageInfo holds the shared
 * geometry, buffers and current brightness, gain and exposure, and m_ErrorCode keeps the last
 * status; close releases all of it, so the instance cannot be reused.
 */
package ValdaTor.Driver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;

public class Fdu07ISensor extends ISensor {
    private static final String TAG = "ValdaTor.Driver.Fdu07ISensor";
    /**
     * Sent as the device id with every sensor register write, through m_i2cParams.nDeviceId.
     */
    private static final int I2C_DEVID_SENSOR = 55;
    /**
     * 72 is both the default gain and the floor of the gain table until CreateSmartCaptureObj
     * replaces m_nMinGain with the firmware gain; 96 is the table's top value.
     */
    private static final int DEFAULT_GAIN = 72;
    private static final int MIN_GAIN = DEFAULT_GAIN;
    private static final int MAX_GAIN = 96;
    /**
     * Exposure is written as two bytes, the high byte to 0x30 first and then the low byte to 0x31.
     */
    private static final int I2C_EXPO_H = 0x30;
    private static final int I2C_EXPO_L = 0x31;
    /**
     * The frame width 1280 is also the full sensor width that SetFrameWindowPos mirrors window
     * positions against.
     */
    private static final int SRC_HEIGHT = 720;
    private static final int SRC_WIDTH = 1280;

    private static final int MAX_GET_IMAGE_EX_WIDTH = SRC_WIDTH;    // 1280
    private static final int MAX_GET_IMAGE_EX_HEIGHT = 1024;

    private static final int GA_HDS_H = 0x41;
    private static final int GA_HDS_L = 0x42;
    private static final int GA_VDS_H = 0x45;
    private static final int GA_VDS_L = 0x46;
    private static final int GA_HDW_H = 0x43;
    private static final int GA_HDW_L = 0x44;
    private static final int GA_VDH_H = 0x47;
    private static final int GA_VDH_L = 0x48;

    private static final int GC1034_I2C_DEVID_SENSOR = I2C_DEVID_SENSOR;         // 0x37
    /**
     * Firmware data moves at most 4096 bytes per control message, at device address 0x2000 plus
     * the caller's offset.
     */
    private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 0x1000;
    private static final int SEEPROM_ADDR_FIRMWARE_DATA = 0x2000;
    private static final int MAX_BRIGHTNESS = 100;
    /**
     * The gain table has 60 entries; setExposureEx also uses 60 as an index into the 101-entry
     * brightness table, and that entry caps the exposure while gain control is on.
     */
    private static final int MAX_GAIN_TABLE = 60;
    private static final int NUM_INTGTIME = 20;

    private static final int SN_LEN = 15;
    private static final int DEFAULT_BRIGHTNESS = 50;
    private static final int DEFAULT_CONTRAST = 0;
    private static final int U10_IMAGE_HEIGHT = 330;
    private static final int U10_IMAGE_WIDTH = 252;
    private static final int U10_BACKGROUND_IMAGE_HEIGHT = 126;
    private static final int FU10_BACKGROUND_IMAGE_WIDTH = 110;

    private static final int GC1034_MAX_IMAGE_WIDTH = SRC_WIDTH;
    private static final int GC1034_MAX_IMAGE_HEIGHT = 480;
    private static final int GC1034_IMAGE_WIDTH = 252;
    private static final int GC1034_IMAGE_HEIGHT = 330;
    /**
     * Bulk read chunk size used by vxdReadStream; a full 1280x480 frame of 614400 bytes takes 8
     * chunks.
     */
    private static final int GC1034_ARRAY_SIZE = 76800;
    private static final int GC1034_START_X = 0;
    private static final int GC1034_START_Y = 0;
    private static final int GC1034_FRAME_WIDTH = SRC_WIDTH;
    private static final int GC1034_FRAME_HEIGHT = 480;
    private static final int I2C_ADDRMODE_BYTE = 0;
    private static final int I2C_ADDRMODE_WORD = 1;

    private static final int MAX_DEVS = 10;

    private byte m_nMinGain;
    private byte m_nMaxGain;
    private int m_nCmosType;
    private int m_nDeviceModel;
    private int m_nFakeDetectionLevel;
    private boolean m_bSharpness;
    private boolean m_bModifyImage;
    private boolean m_bBlendImage;
    private boolean m_bUseSmartCapture;
    private boolean m_bIsFinger;
    private boolean m_bGainControl;
    private boolean m_bTurnOnIRLed;
    /**
     * Four LED bytes, matching the four that GetBackLedValueEEPROM copies out (2*2*1 = 4).
     */
    byte[] m_byBackLedValues;
    /**
     * Exposure per brightness level, indexed 0 to 100 and filled by SetBrightnessTable; every
     * brightness-to-exposure lookup reads it, so it must be filled before a brightness is applied.
     */
    private int[] m_dwBrightnesses;
    /**
     * Gains for the 60 table slots, built by SetGainTable so that slot 0 holds the highest gain
     * and slot 59 the lowest.
     */
    byte[] m_byGains;
    /**
     * Milliseconds that one full frame read took, or 60 for some firmware; measured in
     * SetBrightnessTable and passed on to smart capture.
     */
    private long m_dwSpeedOfCapture;
    private FakeDetectFdu07 m_pFakeDetector;
    private SmartCapture3Fdu07 m_pSmartCapture3;
    SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL m_pSc3Details;
    private DEVICE_ID_INFO m_deviceIdInfo;
    private FP_IMAGE_INFO m_imageInfo;
    DeviceInfoParam m_deviceInfo2;
    Fdu07FwData m_pFwData;
    /**
     * Register writes read the device id from here. close sets it to null, so the sensor cannot be
     * programmed afterwards.
     */
    I2C_PARAMS m_i2cParams;
    /**
     * Bulk chunk size; it is set in both initMembers and the constructor.
     */
    TRANSFER_PARAMS m_transferParams;
    /**
     * Status of the native create call made in the constructor; it is kept for callers and not
     * checked here.
     */
    public long jniLoadStatus;

    static {
        // The native methods at the end of the class resolve from this library, which loads once
        // when the class is initialized, before any instance exists.
        System.loadLibrary("jnisgfdu07");
    }

    /**
     * Device identity: dwFwVersion, dwVid and dwPid are filled in openDevice from the USB device,
     * nInstance starts at -1, and dwFwVersion later chooses the exposure path and whether capture
     * time is measured.
     */
    private class DEVICE_ID_INFO {
        byte[] szSerialNum;
        long dwVid;
        long dwPid;
        long dwFwVersion;
        int nInstance;

        DEVICE_ID_INFO() {
            szSerialNum = new byte[16];
        }
    }

    /**
     * Current capture geometry and settings. The frame is the raw sensor window read over USB and
     * the image is the processed output; setImageInfo derives both sizes from the widths and
     * heights and allocates the image, background and frame buffers.
     */
    private class FP_IMAGE_INFO {
        int nYFix;
        long dwDPI;
        int dwContrast;
        int dwBrightness;
        long dwExposure;
        int dwGain;
        long dwFrameX;
        long dwFrameY;
        int dwFrameSize;
        int dwFrameWidth;
        int dwFrameHeight;
        int dwImageSize;
        int dwImageWidth;
        int dwImageHeight;
        byte[] imageBuffer;
        byte[] frameBuffer;
        int nBackgroundImageMean;
        byte[] backgroundImage;
        int nExposureSaturated;

        FP_IMAGE_INFO() {
        }
    }

    /**
     * Holds the sensor device id sent with every register write.
     */
    private class I2C_PARAMS {
        int nDeviceId;
    }

    private class TRANSFER_PARAMS {
        int dwTransferSize;
    }


    /**
     * The native create call runs first. initMembers must then run before setImageInfo, because
     * setImageInfo copies into the m_imageInfo that initMembers allocates. The defaults give a
     * 252x330 image, with image and background buffers of 83160 bytes each, and a 1280x480 frame
     * of 614400 bytes. The CMOS type 6 set here overrides the 0 set by initMembers.
     */
    public Fdu07ISensor() {
        SGLog.d(TAG, "Enter Fdu07ISensor()");
        jniLoadStatus = Open();
        initMembers();
        m_nDeviceModel = 8;
        m_nCmosType = 6;
        m_i2cParams = this.new I2C_PARAMS();
        m_i2cParams.nDeviceId = GC1034_I2C_DEVID_SENSOR;
        m_transferParams = this.new TRANSFER_PARAMS();
        m_transferParams.dwTransferSize = GC1034_ARRAY_SIZE;

        // Setup Default Param for Initialization
        FP_IMAGE_INFO iInfo = new FP_IMAGE_INFO();
        iInfo.dwBrightness = DEFAULT_BRIGHTNESS;
        iInfo.dwContrast = DEFAULT_CONTRAST;
        iInfo.dwGain = DEFAULT_GAIN;
        iInfo.dwDPI = 500;
        iInfo.frameBuffer = null;
        iInfo.imageBuffer = null;
        iInfo.dwFrameWidth = GC1034_FRAME_WIDTH;
        iInfo.dwFrameHeight = GC1034_FRAME_HEIGHT;
        iInfo.dwImageWidth = GC1034_IMAGE_WIDTH;
        iInfo.dwImageHeight = GC1034_IMAGE_HEIGHT;
        setImageInfo(iInfo);
        m_UseSensor_LED = true;
        SGLog.d(TAG, "Exit Fdu07ISensor()");
    }


    /**
     * Creates the native side and returns its status without further checks.
     */
    public long Open() {
        SGLog.d(TAG, "Enter Open()");
        long Status = jniIsensor_Create();
        SGLog.d(TAG, "Exit Open()");
        return Status;
    }

    /**
     * Tears down in this order: close USB (turning the LED off), drop the buffers and helper
     * objects, then terminate the native side and return that status. Afterwards m_imageInfo and
     * the parameter objects are null, so open or capture calls need a new instance.
     */
    @Override
    public long close() {
        SGLog.d(TAG, "Enter Close()");
        closeDevice();
        clearImageInfo();
        releaseMembers();
        m_i2cParams = null;
        m_transferParams = null;
        SGLog.d(TAG, "Exit Close()");
        return jniIsensor_Terminate();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Allocates all per-device state with defaults: a brightness table of 101 zeros and a 60-entry
     * gain table, a new fake detector, smart capture and firmware data left null until initDevice,
     * and gain control on with a range of 72 to 96.
     */
    private void initMembers() {
        SGLog.d(TAG, "Enter initMembers()");
        m_deviceIdInfo = this.new DEVICE_ID_INFO();
        m_deviceIdInfo.nInstance = -1;
        m_imageInfo = this.new FP_IMAGE_INFO();
        m_deviceInfo2 = new DeviceInfoParam();
        m_byBackLedValues = new byte[2 * 2 * 1];
        for (int i = 0; i < (2 * 2 * 1); i++)
            m_byBackLedValues[i] = 0;
        m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
        for (int i = 0; i < (MAX_BRIGHTNESS + 1); i++)
            m_dwBrightnesses[i] = 0;
        m_byGains = new byte[MAX_GAIN_TABLE];
        m_bModifyImage = true;
        m_bBlendImage = true;
        m_bIsFinger = false;
        m_nDeviceModel = 8;
        m_nCmosType = 0;
        m_dwSpeedOfCapture = 0;
        m_pFakeDetector = new FakeDetectFdu07();
        m_pSmartCapture3 = null;
        m_nFakeDetectionLevel = 1;
        m_bTurnOnIRLed = false;
        m_bUseSmartCapture = true;
        m_ErrorCode = 0L;
        m_pFwData = null;
        m_bGainControl = true;
        m_nMinGain = MIN_GAIN;
        m_nMaxGain = MAX_GAIN;
        m_bSharpness = true;
        m_pSc3Details = null;
        m_transferParams = this.new TRANSFER_PARAMS();
        m_transferParams.dwTransferSize = GC1034_ARRAY_SIZE;
        SGLog.d(TAG, "Exit initMembers()");
    }

    /**
     * Closes the smart capture and fake detector objects before dropping the references, so their
     * own resources are released; the null checks let it run even when initDevice never created
     * them.
     */
    private void releaseMembers() {
        m_deviceIdInfo = null;
        m_imageInfo = null;
        m_deviceInfo2 = null;
        m_byBackLedValues = null;
        m_dwBrightnesses = null;
        m_byGains = null;
        if (m_pSmartCapture3 != null) {
            m_pSmartCapture3.close();
        }
        m_pSmartCapture3 = null;
        if (m_pFakeDetector != null) {
            m_pFakeDetector.close();
        }
        m_pFakeDetector = null;
        m_transferParams = null;
        System.gc();
    }

    /**
     * Copies every scalar setting, then ignores the passed sizes: image size becomes width*height,
     * frame size becomes frameWidth*frameHeight, and fresh buffers of those sizes replace the old
     * ones. Example: 252x330 gives 83160 bytes for the image and background, and 1280x480 gives
     * 614400 for the frame. A null argument returns 3 and changes nothing.
     */
    private long setImageInfo(FP_IMAGE_INFO imageInfo) {
        long result = 0L;

        if (imageInfo == null) {
            result = 3L;
        } else {
            m_imageInfo.nYFix = imageInfo.nYFix;
            m_imageInfo.dwDPI = imageInfo.dwDPI;
            m_imageInfo.dwContrast = imageInfo.dwContrast;
            m_imageInfo.dwBrightness = imageInfo.dwBrightness;
            m_imageInfo.dwExposure = imageInfo.dwExposure;
            m_imageInfo.dwGain = imageInfo.dwGain;
            m_imageInfo.dwFrameX = imageInfo.dwFrameX;
            m_imageInfo.dwFrameY = imageInfo.dwFrameY;
            m_imageInfo.dwFrameSize = imageInfo.dwFrameSize;
            m_imageInfo.dwFrameWidth = imageInfo.dwFrameWidth;
            m_imageInfo.dwFrameHeight = imageInfo.dwFrameHeight;
            m_imageInfo.dwImageSize = imageInfo.dwImageSize;
            m_imageInfo.dwImageWidth = imageInfo.dwImageWidth;
            m_imageInfo.dwImageHeight = imageInfo.dwImageHeight;
            m_imageInfo.nBackgroundImageMean = imageInfo.nBackgroundImageMean;
            m_imageInfo.nExposureSaturated = imageInfo.nExposureSaturated;

            // Allocate buffer for image and frame (raw data) based on image width and height
            m_imageInfo.dwImageSize = m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight;

            m_imageInfo.imageBuffer = new byte[m_imageInfo.dwImageSize];
            m_imageInfo.backgroundImage = new byte[m_imageInfo.dwImageSize];
            m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
            m_imageInfo.frameBuffer = new byte[m_imageInfo.dwFrameSize];
        }
        return result;
    }


    /**
     * Drops only the three buffers; the sizes and settings stay in m_imageInfo.
     */
    private void clearImageInfo() {
        if (m_imageInfo != null) {
            m_imageInfo.backgroundImage = null;
            m_imageInfo.imageBuffer = null;
            m_imageInfo.frameBuffer = null;
        }
        System.gc();
    }

    private long notSupported() {
        m_ErrorCode = 61L;
        return 61L;
    }


    /**
     * Runs the set-up chain and stops at the first nonzero status. The steps are: register script;
     * device info, which reads the serial number that the firmware data and fake detector need;
     * firmware data; native init; firmware frame window; window sent to the sensor; tables and
     * smart capture; initial brightness. The status of getDeviceInfo is not checked, so a failed
     * serial read does not stop the chain.
     */
    private long initDevice() {
        SGLog.d(TAG, "Enter initDevice()");
        long result;
        result = InitSensorReg();
        if (result == 0L) {
            getDeviceInfo(m_deviceInfo2);
        }
        if (result == 0L) {
            result = ReadFirmwareData();
        }
        if (result == 0L) {
            // The native side gets the firmware buffer and the m_imageInfo values as they stand
            // before the firmware window is applied below.
            result = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(),
                    m_imageInfo.nYFix, m_imageInfo.dwDPI, m_imageInfo.dwContrast,
                    m_imageInfo.dwBrightness, m_imageInfo.dwExposure, m_imageInfo.dwGain,
                    m_imageInfo.dwFrameX, m_imageInfo.dwFrameY, m_imageInfo.dwFrameSize,
                    m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.dwImageSize,
                    m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, m_imageInfo.nBackgroundImageMean,
                    m_imageInfo.nExposureSaturated);
            if (result == 0L) {
                // SetFrameWindow only updates m_imageInfo; the sensor receives the new window
                // later, in InitDeviceEx.
                SetFrameWindow(m_pFwData.GetFwData());
                SetFeatures(m_pFwData.GetFwData());
            }
        }
        if (result == 0L) {
            result = InitDeviceEx();
        }
        if (result == 0L) {
            result = CreateSmartCaptureObj();
        }
        if (result == 0L) {
            RetrieveConfig();
        }
        if (result == 0L) {
            initBrightness();
        }
        SGLog.d(TAG, "Exit initDevice()");
        return result;
    }

    /**
     * Applies the stored brightness and gain. A brightness below 50 uses the exposure of level 50:
     * brightness 30 takes m_dwBrightnesses[50], while 70 takes m_dwBrightnesses[70]. nGain is read
     * before setBrightnessEx, which can change m_imageInfo.dwGain through setExposureEx, so the
     * earlier gain is restored afterwards. The last two calls write the chosen exposure and gain
     * straight to the registers. Always returns 0.
     */
    private long initBrightness() {
        int nBrightness;
        long nExposure;
        int nGain;

        nBrightness = m_imageInfo.dwBrightness;
        nExposure = (nBrightness < DEFAULT_BRIGHTNESS) ? m_dwBrightnesses[DEFAULT_BRIGHTNESS] : m_dwBrightnesses[nBrightness];
        nGain = m_imageInfo.dwGain;
        setBrightnessEx(nBrightness, false);
        setGainValueEx(nGain);
        vxdSetExposure(nExposure, true);
        vxdSetGainValue(nGain, true);
        return 0L;
    }

    /**
     * Builds the firmware data holder from the serial number already read into m_deviceInfo2 and
     * reads it from the device; a failed read returns 2, and m_pFwData is set either way.
     */
    private long ReadFirmwareData() {
        long result = 0L;
        m_pFwData = new Fdu07FwData(this, m_deviceInfo2.deviceSN);
        boolean[] override = new boolean[1];
        override[0] = false;
        if (!m_pFwData.Read(override)) {
            result = 2L;
        }
        return result;
    }


    /**
     * The firmware gain becomes both the current gain and the table floor before SetGainTable
     * runs, and the brightness table must exist before SetSmartCaptureDetails samples it. The
     * smart capture object is created only once; a later call keeps the existing object even
     * though m_pSc3Details is rebuilt.
     */
    private long CreateSmartCaptureObj() {
        long result = 0L;
        m_imageInfo.dwGain = m_pFwData.GetFwData().gain_value;
        // Example: a firmware gain of 80 with a top of 96 gives SetGainTable a step of 16/60.
        m_nMinGain = (byte) m_pFwData.GetFwData().gain_value;
        SetGainTable();
        result = SetBrightnessTable(m_nDeviceModel, m_nCmosType);
        if (result == 0L)
            result = m_pFakeDetector.initialize(this, m_nDeviceModel, m_nCmosType,
                    m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight,
                    m_nFakeDetectionLevel, m_deviceInfo2.deviceSN, false);
        if (result == 0L) {
            result = SetSmartCaptureDetails();
        }
        if (result == 0L) {
            if (m_pSmartCapture3 == null) {
                m_pSmartCapture3 = new SmartCapture3Fdu07(m_pFakeDetector, m_pSc3Details);
            }
        }
        return result;
    }


    private long SetSmartCaptureDetails() {
        int size;

        // The size counts the detail structure plus three images, minus one byte; for a 252x330
        // image that is length() + 249479.
        size = SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL.length() + m_imageInfo.dwImageSize * 3 - 1;
        m_pSc3Details = new SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL();
        m_pSc3Details.images = new byte[m_imageInfo.dwImageSize * 3];
        m_pSc3Details.size = size;
        m_pSc3Details.version = 2;
        m_pSc3Details.capture_speed = m_dwSpeedOfCapture;

        // Eleven sampled brightnesses at levels 0, 10, ..., 100, so i*10 stays within the
        // 101-entry table.
        m_pSc3Details.num_of_brightnesses = 11;
        for (int i = 0; i < m_pSc3Details.num_of_brightnesses; i++) {
            m_pSc3Details.brightnesses[i] = m_dwBrightnesses[i * 10];
        }
        m_pSc3Details.image_height = m_imageInfo.dwImageHeight;
        m_pSc3Details.image_width = m_imageInfo.dwImageWidth;
        m_pSc3Details.image_size = m_imageInfo.dwImageSize;
        m_pSc3Details.num_of_images = 3;
        return 0L;
    }

    /**
     * Copies the firmware window into m_imageInfo and recomputes the frame size; the frame buffer
     * keeps the size setImageInfo gave it.
     */
    private void SetFrameWindow(Fdu07FwData.FW_DATA fwData) {
        m_imageInfo.dwFrameX = fwData.window.x;
        m_imageInfo.dwFrameY = fwData.window.y;
        m_imageInfo.dwFrameWidth = fwData.window.width;
        m_imageInfo.dwFrameHeight = fwData.window.height;
        m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
    }

    void RetrieveConfig() {
    }

    /**
     * Sends the window now held in m_imageInfo to the sensor; always returns 0, because the
     * results of the register writes are not collected.
     */
    private long InitDeviceEx() {
        SetFrameWindowPos((int) (m_imageInfo.dwFrameX), (int) (m_imageInfo.dwFrameY),
                m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);
        return 0L;
    }


    private void SetFeatures(Fdu07FwData.FW_DATA fwData) {
    }

    /**
     * Reads four LED bytes at device address 0x1C00 (vxdWriteLedData with bWrite false) into a
     * scratch buffer and copies them out only on success; ledValues must hold at least four bytes.
     */
    private long GetBackLedValueEEPROM(byte[] ledValues) {
        byte[] bufData = new byte[5];
        long result = vxdWriteLedData(bufData, false);
        if (result == 0L) {
            for (int i = 0; i < 4; i++) {
                ledValues[i] = bufData[i];
            }
        }
        return result;
    }

    private long InitBackLedValue() {
        return GetBackLedValueEEPROM(m_byBackLedValues);
    }

    /**
     * Replays a fixed register script. Each write to 0xFE switches the register page, so the
     * writes after it go to that page and the order of the list must be kept. Results of single
     * writes are ignored and 0 is always returned. The script ends by setting the default 1280x480
     * window at the origin.
     */
    private long vxdInitSensorReg() {
        SGLog.d(TAG, "vxdInitSensorReg()");
        vxdSetSensorRegister(0xF2, 0x00);
        vxdSetSensorRegister(0xF6, 0x00);
        vxdSetSensorRegister(0xFC, 0x04);
        vxdSetSensorRegister(0xF7, 0x01);
        vxdSetSensorRegister(0xF8, 0x05);
        vxdSetSensorRegister(0xF9, 0x00);
        vxdSetSensorRegister(0xFA, 0x80);
        vxdSetSensorRegister(0xFC, 0x0E);
        vxdSetSensorRegister(0xFE, 0x00);
        vxdSetSensorRegister(0x03, 0x05);
        vxdSetSensorRegister(0x04, 0x34);
        vxdSetSensorRegister(0x0D, 0x02);
        vxdSetSensorRegister(0x0E, 0xD4);
        vxdSetSensorRegister(0x0F, 0x05);
        vxdSetSensorRegister(0x10, 0x08);
        vxdSetSensorRegister(0x18, 0x02);
        vxdSetSensorRegister(0x19, 0x08);
        vxdSetSensorRegister(0x1E, 0x50);
        vxdSetSensorRegister(0x1F, 0x80);
        vxdSetSensorRegister(0x21, 0x30);
        vxdSetSensorRegister(0x23, 0xF8);
        vxdSetSensorRegister(0x25, 0x10);
        vxdSetSensorRegister(0x28, 0x20);
        vxdSetSensorRegister(0x3C, 0x10);
        vxdSetSensorRegister(0x3D, 0x0E);
        vxdSetSensorRegister(0xCC, 0x8E);
        vxdSetSensorRegister(0xCD, 0x98);
        vxdSetSensorRegister(0xCF, 0x70);
        vxdSetSensorRegister(0xD0, 0xAB);
        vxdSetSensorRegister(0xD1, 0xC5);
        vxdSetSensorRegister(0xD8, 0x3C);
        vxdSetSensorRegister(0xD9, 0x7A);
        vxdSetSensorRegister(0xDA, 0x12);
        vxdSetSensorRegister(0xDB, 0x50);
        vxdSetSensorRegister(0xE3, 0x60);
        vxdSetSensorRegister(0xE4, 0x78);
        vxdSetSensorRegister(0xFE, 0x01);
        vxdSetSensorRegister(0xE3, 0x01);
        vxdSetSensorRegister(0xE6, 0x10);
        vxdSetSensorRegister(0x80, 0x50);
        vxdSetSensorRegister(0x88, 0x23);
        vxdSetSensorRegister(0x92, 0x02);
        vxdSetSensorRegister(0x94, 0x03);
        vxdSetSensorRegister(0x95, 0x02);
        vxdSetSensorRegister(0x96, 0xD0);
        vxdSetSensorRegister(0x97, 0x05);
        vxdSetSensorRegister(0x98, 0x00);
        vxdSetSensorRegister(0x40, 0x22);
        vxdSetSensorRegister(0x43, 0x03);
        vxdSetSensorRegister(0x4F, 0x00);
        vxdSetSensorRegister(0x60, 0x00);
        vxdSetSensorRegister(0x61, 0x80);
        vxdSetSensorRegister(0xB0, 0x48);
        vxdSetSensorRegister(0xB6, 0x00);
        vxdSetSensorRegister(0xFE, 0x02);
        vxdSetSensorRegister(0x01, 0x00);
        vxdSetSensorRegister(0x02, 0x01);
        vxdSetSensorRegister(0x03, 0x02);
        vxdSetSensorRegister(0x04, 0x03);
        vxdSetSensorRegister(0x05, 0x04);
        vxdSetSensorRegister(0x06, 0x05);
        vxdSetSensorRegister(0x07, 0x06);
        vxdSetSensorRegister(0x08, 0x0E);
        vxdSetSensorRegister(0x09, 0x16);
        vxdSetSensorRegister(0x0A, 0x1E);
        vxdSetSensorRegister(0x0B, 0x36);
        vxdSetSensorRegister(0x0C, 0x3E);
        vxdSetSensorRegister(0x0D, 0x56);
        vxdSetSensorRegister(0xB3, 0x11);
        vxdSetSensorRegister(0xB4, 0x22);
        vxdSetSensorRegister(0xB5, 0x54);
        vxdSetSensorRegister(0xB6, 0xB8);
        vxdSetSensorRegister(0xB7, 0x60);
        vxdSetSensorRegister(0xBA, 0xC0);
        vxdSetSensorRegister(0xC0, 0x20);
        vxdSetSensorRegister(0xC1, 0x2D);
        vxdSetSensorRegister(0xC2, 0x40);
        vxdSetSensorRegister(0xC3, 0x5B);
        vxdSetSensorRegister(0xC4, 0x80);
        vxdSetSensorRegister(0xC5, 0xB5);
        vxdSetSensorRegister(0xC6, 0x00);
        vxdSetSensorRegister(0xC7, 0x6A);
        vxdSetSensorRegister(0xC9, 0xD4);
        vxdSetSensorRegister(0xCB, 0xA8);
        vxdSetSensorRegister(0xCD, 0x50);
        vxdSetSensorRegister(0xCF, 0xA1);
        vxdSetSensorRegister(0x58, 0x00);
        vxdSetSensorRegister(0x5A, 0x04);
        vxdSetSensorRegister(0xFE, 0x04);
        vxdSetSensorRegister(0x81, 0x8A);
        vxdSetSensorRegister(0xFE, 0x03);
        vxdSetSensorRegister(0x10, 0x11);
        vxdSetSensorRegister(0x15, 0x00);
        vxdSetSensorRegister(0x40, 0x01);
        vxdSetSensorRegister(0xF2, 0x0F);
        SGLog.d(TAG, "vxdInitSensorReg() before SetFrameWindowPos");
        SetFrameWindowPos(GC1034_START_X, GC1034_START_Y, GC1034_FRAME_WIDTH, GC1034_FRAME_HEIGHT);
        return 0L;
    }


    /**
     * Vendor OUT request 20 with no data; any nonzero USB status becomes 2.
     */
    private long vxdResetCMOSImager() {
        long result;
        result = getSGUsbInterface().fduUSBControlMessage(64, 20, 0, 0, null, 0);
        if (result != 0L) {
            return 2L;
        }
        return 0L;
    }

    private long InitSensorReg() {
        return vxdInitSensorReg();
    }

    /**
     * Request type 64 with request 8 sends data to the device, and 192 with request 9 reads into
     * data; both use address 0x1C24. The USB status is stored in m_ErrorCode and returned
     * unchanged.
     */
    private long vxdWriteIntgTime(byte[] data, int size, boolean write) {
        int dwReqType;
        int byRequest;
        int wValue = 0x1C24;

        if (write) {
            dwReqType = 64;
            byRequest = 8;
        } else {
            dwReqType = 192;
            byRequest = 9;
        }

        m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(dwReqType, byRequest, 0, wValue, data, size);
        return m_ErrorCode;
    }

    private long vxdReadIntgTime(byte[] data, int size) {
        return vxdWriteIntgTime(data, size, false);
    }


    /**
     * This overload ignores its flag and performs the same writes.
     */
    private long vxdSetGainValue(int nGainValue, boolean ignored) {
        return vxdSetGainValue(nGainValue);
    }

    /**
     * Writes the low byte of the gain to register 0x32, then selects page 1 and writes the same
     * byte to 0xB0; 300 (0x12C) is sent as 0x2C. Only the page-1 writes decide the return value,
     * and the loop stops at the first failure.
     */
    private long vxdSetGainValue(int nGainValue) {
        long result;
        byte byGain = (byte) (nGainValue & 0x000000ff);
        result = vxdSetSensorRegister(0x32, byGain);
        byte[][] gain_params = (byte[][]) Array.newInstance(byte.class, 2, 2);
        gain_params[0][0] = (byte) 0xFE;
        gain_params[0][1] = 0x01;
        gain_params[1][0] = (byte) 0xB0;
        gain_params[1][1] = byGain;

        // gain_params.length is the number of rows (2), one register pair each: the page select,
        // then the gain.
        int length = gain_params.length;
        for (int i = 0; i < length; i++) {
            result = vxdSetSensorRegister(gain_params[i][0], gain_params[i][1]);
            if (result != 0L) break;
        }
        return result;
    }

    /**
     * Uses the low 16 bits of the exposure: 0x1234 is written as 0x12 to 0x30 and 0x34 to 0x31,
     * and the low write is skipped if the high one fails. With register false and firmware version
     * 8707 or higher it calls vxdSetExposureByCommand instead, which in this class writes the same
     * two registers.
     */
    private long vxdSetExposure(long exposureTime, boolean register) {
        long result = 0L;
        if (register || m_deviceIdInfo.dwFwVersion < 8707) {
            byte high = (byte) ((0x0000FFFF & exposureTime) >> 8);
            byte low = (byte) exposureTime;
            result = vxdSetSensorRegister(I2C_EXPO_H, high);
            if (result == 0L) {
                result = vxdSetSensorRegister(I2C_EXPO_L, low);
            }
        } else {
            result = vxdSetExposureByCommand(exposureTime);
        }
        return result;
    }


    /**
     * The shift binds before the mask, so the high byte is bits 8 to 15, the same as in
     * vxdSetExposure; the byte casts drop any higher bits.
     */
    @Override
    protected long vxdSetExposureByCommand(long exposureTime) {
        long result;

        byte high = (byte) (0x0000FFFF & exposureTime >> 8);
        byte low = (byte) exposureTime;
        result = vxdSetSensorRegister(I2C_EXPO_H, high);
        if (result == 0L) {
            result = vxdSetSensorRegister(I2C_EXPO_L, low);
        }

        return result;
    }


    /**
     * Vendor OUT request 5 with value 1 and no data; a nonzero USB status becomes 51.
     */
    public long vxdDumpFrame() {
        long result = 0L;
        result = getSGUsbInterface().fduUSBControlMessage(64, 5, 1, 0, null, 0);
        if (result != 0L) {
            result = 51L;
        }
        return result;
    }


    @Override
    public long dumpFrame() {
        return vxdDumpFrame();
    }

    /**
     * Resets the imager and replays the register script, which sets the default window, then
     * restores the window held in m_imageInfo. It returns only the status of the last step, which
     * is always 0.
     */
    @Override
    public long resetCMOSImager() {
        vxdResetCMOSImager();
        InitSensorReg();
        return InitDeviceEx();
    }

    /**
     * Reads one frame into frameBuffer, then gives the caller either the raw frame, cut to
     * pImage.length when that is smaller, or the natively processed image. The reported width and
     * height match what was delivered: with the defaults, 1280x480 raw or 252x330 processed. A
     * null buffer returns 3, and any read failure returns 52.
     */
    @Override
    public long captureImage(byte[] pImage, boolean bModify,
                             boolean bNoDumpFrame,
                             int[] pnWidth, int[] pnHeight, boolean[] pnModified) {
        int nWidth;
        int nHeight;
        int nSize;
        long result;

        if (pImage == null) {
            return 3L;
        }

        // With bModify false, ReadImage copies frameBuffer onto itself, so this step only fills
        // and mirrors frameBuffer.
        result = ReadImage(m_imageInfo.frameBuffer, bNoDumpFrame, false);
        if (result != 0L) {
            return 52L;
        }

        if (!bModify) {
            nWidth = m_imageInfo.dwFrameWidth;
            nHeight = m_imageInfo.dwFrameHeight;

            nSize = m_imageInfo.dwFrameSize;
            if (pImage.length < m_imageInfo.dwFrameSize) {
                nSize = pImage.length;
            }

            for (int i = 0; i < nSize; i++) {
                pImage[i] = m_imageInfo.frameBuffer[i];
            }
        } else {
            nWidth = m_imageInfo.dwImageWidth;
            nHeight = m_imageInfo.dwImageHeight;
            doModify(m_imageInfo.frameBuffer, pImage);
        }

        if (pnWidth != null) {
            pnWidth[0] = nWidth;
        }
        if (pnHeight != null) {
            pnHeight[0] = nHeight;
        }
        if (pnModified != null) {
            pnModified[0] = bModify;
        }

        return 0L;
    }

    @Override
    public long captureImage(byte[] pImage, boolean bModify,
                             int[] pnWidth, int[] pnHeight, boolean[] pnModified) {
        return captureImage(pImage, bModify, false, pnWidth, pnHeight, pnModified);
    }


    /**
     * Values above 9 are clamped to 9; lower values, negatives included, are stored unchanged. The
     * level is passed on each smart capture call and at the next fake detector initialization.
     */
    public long SetFakeDetectionLevel(int nLevel) {
        if (nLevel > 9) {
            nLevel = 9;
        }
        m_nFakeDetectionLevel = nLevel;
        return 0L;
    }


    /**
     * m_imageInfo.dwGain changes only when the register writes succeed; the method returns 0 in
     * both cases.
     */
    public long setGainValueEx(int nGainValue) {
        long result;

        result = vxdSetGainValue(nGainValue);
        if (result == 0L) {
            m_imageInfo.dwGain = nGainValue;
        }

        return 0L;
    }

    /**
     * Returns 4 for any input.
     */
    @Override
    public long SetGetData(int i, byte[] data) {
        return 4L;
    }

    /**
     * Fills bufData from index 0 in chunks of at most dwTransferSize, shrinking the last chunk to
     * what remains; 614400 bytes in 76800-byte chunks take 8 reads. A short read just advances the
     * index and loops, while a negative count stops with 53. bufData must hold dwBufLen bytes.
     */
    private long vxdReadStream(byte[] bufData, int dwBufLen, int dwTransferSize) {
        long result = 0L;
        int dwTransferred = 0;
        int index = 0;

        byte[] pbyData = new byte[dwTransferSize];
        while (dwBufLen > 0) {
            if (dwBufLen < dwTransferSize) {
                dwTransferSize = dwBufLen;
            }
            dwTransferred = getSGUsbInterface().fduUSBBulkRead(dwTransferSize, pbyData);
            if (dwTransferred < 0) {
                result = 53L;
                break;
            }

            for (int i = 0; i < dwTransferred; i++) {
                bufData[index + i] = pbyData[i];
            }

            index += dwTransferred;
            dwBufLen -= dwTransferred;
        }
        return result;
    }

    /**
     * Request 3 when bNoDumpFrame is set, otherwise 1; a nonzero status becomes 2.
     */
    protected long vxdStartSendingImage(boolean bNoDumpFrame) {
        long result;
        int byRequest;
        byRequest = bNoDumpFrame ? 3 : 1;
        result = getSGUsbInterface().fduUSBControlMessage(64, byRequest, 0, 0, null, 0);
        if (result != 0L) {
            result = 2L;
        }

        return result;
    }

    /**
     * Starts the stream, reads the rounded length, and calls vxdStopSendingImage even when the
     * read failed; a stop failure takes precedence over the read status. A null buffer returns 3.
     */
    private long vxdReadData(byte[] bufData, long dwBufLen, boolean bNoDumpFrame) {
        long result;
        if (bufData == null) {
            return 3L;
        }

        result = vxdStartSendingImage(bNoDumpFrame);
        if (result != 0L) {
            return result;
        }

        // Round the length up to a multiple of 512 bytes
        dwBufLen = dwBufLen + (512 - 1);
        // Example: 1000 becomes 1511, and 1511 minus 1511 % 512 (487) is 1024; 614400 is already
        // 1200*512 and stays the same. The buffer must hold at least the rounded length.
        dwBufLen = dwBufLen - (dwBufLen % 512);
        long readResult = vxdReadStream(bufData, (int) dwBufLen, m_transferParams.dwTransferSize);
        result = vxdStopSendingImage();
        if (result != 0L) {
            return result;
        }

        return readResult;
    }

    /**
     * Reads a 4-byte status with vendor IN request 22. A first byte of 0 sets fingerOn true and 1
     * sets it false; any other value leaves fingerOn as it was. The USB status is returned
     * whatever the byte holds.
     */
    private long vxdCheckLiveFinger(boolean[] fingerOn) {
        byte[] bufData = new byte[4];
        m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(192, 22, 0, 0, bufData, 4);

        if (bufData[0] == 0) {
            fingerOn[0] = true;
        } else if (bufData[0] == 1) {
            fingerOn[0] = false;
        }
        return m_ErrorCode;
    }

    private void DumpFile2(String filename, byte[] buffer) {
        try {
            File file = new File("/sdcard/Download/" + filename);
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            fOut.write(buffer, 0, buffer.length);
            fOut.close();
        } catch (Exception e) {
        }
    }

    /**
     * Same transfer starting at offset 0.
     */
    @Override
    public long WriteFWData(byte[] fwData, int size, boolean bWrite) {
        return vxdWriteFWData(0x0000, fwData, size, bWrite);
    }

    @Override
    public long WriteFWData(int offset, byte[] fwData, int size, boolean bWrite) {
        return vxdWriteFWData(offset, fwData, size, bWrite);
    }

    /**
     * Moves size bytes between fwData and device address 0x2000 + offset in chunks of at most
     * 4096, using request 8 with type 64 to write or 192 to read. Each chunk's address is taken
     * before dwOffset grows, so 10000 bytes go as 4096 at +0, 4096 at +4096 and 1808 at +8192.
     * Each chunk is copied back into fwData after its transfer, which is how reads deliver their
     * data. A failed chunk returns 51, and the chunks before it stay done.
     */
    public long vxdWriteFWData(int offset, byte[] fwData, int size, boolean bWrite) {
        int byRequest;
        int left;
        int dwOffset = 0;
        int index = 0;
        int done = 0; // false
        int wIndex = 0;
        while (done == 0) {
            byRequest = bWrite ? 64 : 192;
            wIndex = dwOffset + offset + SEEPROM_ADDR_FIRMWARE_DATA;
            if (size > MAX_ONETIME_CONTROL_DATA_LENGTH) {
                dwOffset += MAX_ONETIME_CONTROL_DATA_LENGTH;
                size -= MAX_ONETIME_CONTROL_DATA_LENGTH;
                left = size;
                size = MAX_ONETIME_CONTROL_DATA_LENGTH;
            } else {
                left = size;
                dwOffset += size;
                done = 1;
            }
            byte[] pDataTemp = new byte[size];
            if (bWrite) {
                for (int k = 0; k < size; k++) {
                    pDataTemp[k] = fwData[index + k];
                }
            }

            m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(byRequest, 8, 0, wIndex, pDataTemp, size);

            if (m_ErrorCode != 0L) {
                return 51L;
            }
            for (int i = 0; i < size; i++) {
                fwData[index + i] = pDataTemp[i];
            }
            index += size;
            size = left;
        }
        return 0L;
    }

    /**
     * Moves exactly four bytes at device address 0x1C00: request type 64 with request 8 writes,
     * and 192 with request 9 reads into pDataBuf. A nonzero USB status becomes 51.
     */
    public long vxdWriteLedData(byte[] pDataBuf, boolean bWrite) {
        int dwReqType;
        int byRequest;
        final int LED_DATA_SIZE = 4;
        final int INTERNAL_EEPROM_ADDR_LED_DATA = 0x1C00;

        if (bWrite) {
            dwReqType = 64;
            byRequest = 8;
        } else {
            dwReqType = 192;
            byRequest = 9;
        }

        long result = getSGUsbInterface().fduUSBControlMessage(dwReqType, byRequest,
                0, INTERNAL_EEPROM_ADDR_LED_DATA, pDataBuf, LED_DATA_SIZE);
        if (result != 0L) {
            result = 51L;
        }
        return result;
    }

    /**
     * Control code 0 returns the fake detection level, 1 the modify flag and 5 the smart capture
     * flag, each flag as 0 or 1; any other code returns -1.
     */
    public byte readData(byte nControl) {
        byte nData = (byte) -1;
        switch (nControl) {
            case 0:
                nData = (byte) m_nFakeDetectionLevel;
                break;
            case 1:
                nData = m_bModifyImage ? (byte) 1 : (byte) 0;
                break;
            case 5:
                nData = m_bUseSmartCapture ? (byte) 1 : (byte) 0;
                break;
        }
        return nData;
    }

    /**
     * Accepts code 0 (fake detection level, clamped by SetFakeDetectionLevel), 5 (smart capture)
     * and 6 (IR LED flag, which is only stored and reported by getStatusOfIRLed); other codes, 1
     * included, are ignored.
     */
    @Override
    public void writeData(byte nControl, byte nData) {
        switch (nControl) {
            case 0:
                SetFakeDetectionLevel(nData);
                break;
            case 5:
                m_bUseSmartCapture = (nData != 0 ? true : false);
                break;
            case 6:
                m_bTurnOnIRLed = (nData != 0 ? true : false);
                break;
        }
    }

    /**
     * Forwards both arguments; setExposureEx does not use the second one.
     */
    public long setExposure(long dwExposureTime, long ignored) {
        return setExposureEx(dwExposureTime, ignored);
    }

    /**
     * With gain control on, an exposure up to m_dwBrightnesses[60] is applied as given with gain
     * 72. A longer request is capped at that entry, and its gain comes from the first slot i whose
     * table exposure is at or below the request, or stays 72 if none is. Example: with table[60] =
     * 600, a request of 900 gives exposure 600 and the gain of the first slot whose value is at
     * most 900. The requested value, not the capped one, is stored as dwExposure.
     */
    @Override
    public long setExposureEx(long dwExposureTime, long dwNumRefFrame) {
        long result = 0L;
        long exposure;
        int gain;
        boolean bGainFound = false;

        exposure = dwExposureTime;
        if (m_bGainControl) {
            gain = MIN_GAIN;
            exposure = m_dwBrightnesses[MAX_GAIN_TABLE];
            if (dwExposureTime > exposure) {
                for (int i = 0; !bGainFound && (i < MAX_GAIN_TABLE); i++) {
                    if (dwExposureTime >= m_dwBrightnesses[i]) {
                        gain = m_byGains[i];
                        bGainFound = true;
                    }
                }
            } else {
                exposure = dwExposureTime;
            }
            result = setGainValueEx(gain);
        }

        if (result == 0L) {
            result = setIntegrationTime(exposure);
        }

        if (result == 0L) {
            m_imageInfo.dwExposure = dwExposureTime;
        }

        return result;
    }

    /**
     * Reports the stored IR LED flag; a null array returns 3.
     */
    @Override
    public long getStatusOfIRLed(boolean[] bIsOn) {
        long result = 0L;
        if (bIsOn == null) {
            result = 3L;
        }
        if (result == 0L) {
            bIsOn[0] = m_bTurnOnIRLed;
        }
        return result;
    }

    private long setIntegrationTime(long nIntegrationTime) {
        return setIntegrationTimeEx(nIntegrationTime);
    }

    /**
     * The integration time goes straight to the exposure registers.
     */
    private long setIntegrationTimeEx(long nIntegrationTime) {
        return vxdSetExposureByCommand(nIntegrationTime);
    }

    /**
     * Looks up the exposure for nBrightness, applies it with gain through setExposureEx, and dumps
     * a frame on success. The brightness is stored only when bNoFrameSave is true, whatever the
     * result.
     */
    @Override
    public long setBrightnessEx(int nBrightness, boolean bNoFrameSave) {
        long nIntegrationTime = getIntegrationTime(nBrightness);
        long result = setExposureEx(nIntegrationTime, -1);
        if (result == 0L) {
            dumpFrame();
        }

        if (bNoFrameSave) {
            m_imageInfo.dwBrightness = nBrightness;
        }

        return result;
    }

    /**
     * There is no range check: a brightness outside 0 to 100 throws
     * ArrayIndexOutOfBoundsException.
     */
    private long getIntegrationTime(int nBrightness) {
        return m_dwBrightnesses[nBrightness];
    }

    /**
     * Spreads gains from just above m_nMinGain up to m_nMaxGain in 60 steps, filling from the last
     * slot back. With 72 and 96 the step is 0.4: slot 59 gets (byte) 72.4 = 72, and slot 0 gets 72
     * + 24 = 96. The byte cast truncates fractions.
     */
    private void SetGainTable() {
        float fStep;

        fStep = (float) (m_nMaxGain - m_nMinGain) / MAX_GAIN_TABLE;
        for (int i = MAX_GAIN_TABLE - 1, n = 1; i >= 0; i--, n++) {
            m_byGains[i] = (byte) (m_nMinGain + (fStep * n));
        }
    }

    /**
     * Applies the native default exposure, then gets a capture time: 60 when bits 12 to 15 of the
     * firmware version equal 3 (for example 0x3105), otherwise a timed frame read. The firmware's
     * maximum exposure, replaced by 500 when above 2500, and the capture time go to the native
     * routine that fills 101 entries, which are copied into m_dwBrightnesses. A native failure
     * returns 3. The capture time is stored even when an earlier step failed.
     */
    private long SetBrightnessTable(int nDeviceModel, int nCmosType) {
        long result;
        long[] dwCaptureTimeArr = new long[1];
        long dwCaptureTime = 0;
        int[] nPreview = new int[MAX_BRIGHTNESS + 1];
        long dwDefaultExposure;
        short wMaxExposureDefault;

        dwDefaultExposure = jniBrightnessUtilGetDefaultExposure(nDeviceModel, nCmosType);
        result = setIntegrationTimeEx(dwDefaultExposure);
        if (result == 0L) {
            if ((m_deviceIdInfo.dwFwVersion & 0xf000) == 0x3000) {
                dwCaptureTime = 60;
            } else {
                result = getTimeOfCapture(dwCaptureTimeArr);
                dwCaptureTime = dwCaptureTimeArr[0];
            }
        }

        if (result == 0L) {
            wMaxExposureDefault = m_pFwData.GetFwData().exposure_time;
            if (wMaxExposureDefault > 2500) {
                wMaxExposureDefault = 500;
            }

            if (jniBrightnessUtilGetBrightnessRange(nDeviceModel, nCmosType, (int) dwCaptureTime,
                    wMaxExposureDefault, nPreview)) {
                for (int i = 0; i <= MAX_BRIGHTNESS; i++) {
                    m_dwBrightnesses[i] = nPreview[i];
                }
            } else {
                result = 3L;
            }
        }

        m_dwSpeedOfCapture = dwCaptureTime;
        return result;
    }

    /**
     * Dumps two frames, then times one full frame read into frameBuffer in milliseconds. The fake
     * detector's line check runs on that frame, but its result is not used here. A null array
     * returns 3.
     */
    private long getTimeOfCapture(long[] dwTimeOfCapture) {
        long dwTimeTemp;
        long dwTimeTemp2;

        if (dwTimeOfCapture == null) {
            return 3L;
        }

        dumpFrame();
        dumpFrame();
        dwTimeTemp = System.currentTimeMillis();
        long result = vxdReadData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, false);
        dwTimeTemp2 = System.currentTimeMillis();
        dwTimeTemp = dwTimeTemp2 - dwTimeTemp;
        if (m_pFakeDetector != null) {
            m_pFakeDetector.IsLinedImage(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight,
                    m_imageInfo.frameBuffer);
        }

        dwTimeOfCapture[0] = dwTimeTemp;
        return result;
    }

    /**
     * Initializes USB, refuses any product id other than 8707 with 61, records the firmware
     * version and ids, then runs initDevice. After init it waits one second and dumps a frame
     * before checking the init status; on failure it closes the device and returns the init error.
     * On success, a second dump that fails triggers resetCMOSImager. The argument is not used.
     */
    @Override
    public long openDevice(long ignored) {
        if (getSGUsbInterface() == null) {
            m_ErrorCode = 2L;
            return 2L;
        } else {
            m_ErrorCode = getSGUsbInterface().fduUSBInitialize();
            if (m_ErrorCode != 0L) {
                long nError = m_ErrorCode;
                closeDevice();
                // closeDevice resets m_ErrorCode to 0, so the saved error is put back.
                return m_ErrorCode = nError;
            } else if (getSGUsbInterface().getDevice().getProductId() != 8707) {
                getSGUsbInterface().fduUSBCloseValdaTor();
                m_ErrorCode = 61L;
                return 61L;
            } else {
                m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
                m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
                m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();
                m_ErrorCode = initDevice();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // dump frame to make sure
                dumpFrame();
                if (m_ErrorCode != 0L) {
                    long nError = m_ErrorCode;
                    closeDevice();
                    return m_ErrorCode = nError;
                }
            }
        }

        // Only an opened and initialized device gets here. A failed dump triggers a full imager
        // reset.
        if (dumpFrame() != 0L) {
            resetCMOSImager();
        }
        SGLog.d(TAG, "Exit openDevice()");
        return m_ErrorCode;
    }

    /**
     * Turns the LED off before closing USB; returns 2 when there is no USB interface, otherwise 0.
     */
    @Override
    public long closeDevice() {
        SGLog.d(TAG, "Enter closeDevice()");

        if (getSGUsbInterface() == null) {
            m_ErrorCode = 2L;
            return 2L;
        } else {
            setLedOnEx(false);
            getSGUsbInterface().fduUSBCloseValdaTor();
            SGLog.d(TAG, "Exit closeDevice()");
            m_ErrorCode = 0L;
            return 0L;
        }
    }

    /**
     * Fills the settings from m_imageInfo, the firmware version from the USB descriptor's
     * bcdDevice, and the serial number from the device; only the status of the serial read is
     * returned. comPort and deviceID are fixed values.
     */
    @Override
    public long getDeviceInfo(DeviceInfoParam deviceInfo) {
        USBDeviceDescriptor usbd = new USBDeviceDescriptor();
        deviceInfo.comPort = 957;
        deviceInfo.comSpeed = 0;
        deviceInfo.imageWidth = m_imageInfo.dwImageWidth;
        deviceInfo.imageHeight = m_imageInfo.dwImageHeight;
        deviceInfo.contrast = m_imageInfo.dwContrast;
        deviceInfo.brightness = m_imageInfo.dwBrightness;
        deviceInfo.gain = m_imageInfo.dwGain;
        deviceInfo.imageDPI = (int) m_imageInfo.dwDPI;
        getDeviceDescriptor(usbd);
        deviceInfo.FWVersion = usbd.bcdDevice;
        long result = vxdReadSerialNum(deviceInfo.deviceSN);
        deviceInfo.deviceID = 0;
        return result;
    }

    /**
     * Uses the stored smart capture flag and records the result in m_ErrorCode.
     */
    @Override
    public long getImage(byte[] bufData) {
        SGLog.d(TAG, "getImage(buffer)");
        m_ErrorCode = getImage(bufData, m_bUseSmartCapture);
        return m_ErrorCode;
    }

    /**
     * One smart capture pass, bracketed by Start and End, using the current level, brightness and
     * exposure. m_pSmartCapture3 exists only after a successful initDevice.
     */
    public long getImage(byte[] buffer, boolean bUseSmartCapture) {
        long result;
        SGLog.d(TAG, "Enter getImage(buffer, bSmartCapture)");
        m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
        result = m_pSmartCapture3.GetImage(buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness,
                m_imageInfo.dwExposure, true, m_bModifyImage, bUseSmartCapture);
        m_pSmartCapture3.End();
        SGLog.d(TAG, "Exit getImage()");
        return result;
    }

    @Override
    public long getImageEx(byte[] buffer, long nTimeout, long ignored, long nQuality) {
        return getImageEx(buffer, nTimeout, ignored, nQuality, m_bUseSmartCapture);
    }


    /**
     * Retries smart capture until the native quality score reaches nQuality, clamped to 0 to 100,
     * or until nTimeOut milliseconds pass. The timeout is checked after each attempt, so at least
     * one attempt runs even with a timeout of 0. Quality is scored at image size, or at frame size
     * when modify is off. On timeout, 54 replaces whatever the last attempt returned.
     */
    private long getImageEx(byte[] buffer, long nTimeOut, long ignored, long nQuality,
                            boolean bUseSmartCapture) {
        long result;
        long nImageQuality;
        DeviceInfoParam deviceInfo = new DeviceInfoParam();
        int nWidth;
        int nHeight;
        long startTime;
        boolean bTimeout = false;

        SGLog.d(TAG, "Enter getImageEx()");
        if (nQuality > 100) {
            nQuality = 100;
        }
        if (nQuality < 0) {
            nQuality = 0;
        }
        result = getDeviceInfo(deviceInfo);
        nWidth = deviceInfo.imageWidth;
        nHeight = deviceInfo.imageHeight;
        if (!m_bModifyImage) {
            nWidth = m_imageInfo.dwFrameWidth;
            nHeight = m_imageInfo.dwFrameHeight;
        }
        m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
        startTime = System.currentTimeMillis(); // msec
        while (!bTimeout) {
            result = m_pSmartCapture3.GetImage(buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness,
                    m_imageInfo.dwExposure, false, m_bModifyImage, bUseSmartCapture);
            if (result == 0L) {
                nImageQuality = IprocUtilCheckImageQuality2(nWidth, nHeight, buffer);
                if (nImageQuality >= nQuality) {
                    result = 0L;
                    break;
                }
            }
            bTimeout = (System.currentTimeMillis() - startTime) >= nTimeOut;
        }

        m_pSmartCapture3.End();
        if (bTimeout) {
            result = 54L;
        }
        return result;
    }


    /**
     * Mirrors each row through a full copy, so a row a b c d becomes d c b a. Returns -1 for a
     * null image and 0 otherwise; bImage must hold iWidth*iHeight bytes.
     */
    int SwitchLeftRight(int iWidth, int iHeight, byte[] bImage) {
        int error_code = -1;
        int i = 0, j = 0, k = 0;
        if (bImage != null) {
            byte[] bTemp = new byte[iWidth * iHeight];
            for (k = 0; k < (iWidth * iHeight); k++) bTemp[k] = bImage[k];

            for (i = 0; i < iHeight; i++) {
                for (j = 0; j < iWidth; j++) {
                    bImage[i * iWidth + j] = bTemp[i * iWidth + iWidth - j - 1];
                }
            }
            error_code = 0;
        }
        return (error_code);
    }


    /**
     * Reads and converts a frame into frameBuffer and mirrors it left to right, matching the
     * mirrored window position that SetFrameWindowPos programs. It then copies the frame to
     * imageData or processes it natively. bNoFrameSave selects the start request in
     * vxdStartSendingImage.
     */
    private long ReadImage(byte[] imageData, boolean bNoFrameSave, boolean bModify) {
        long result;

        SGLog.d(TAG, "ReadImage() dump=" + bNoFrameSave);

        result = ReadImageData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, bNoFrameSave);
        if (result == 0L) {
            SwitchLeftRight(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight,
                    m_imageInfo.frameBuffer);
            if (!bModify) {
                for (int i = 0; i < m_imageInfo.dwFrameSize; i++) {
                    imageData[i] = m_imageInfo.frameBuffer[i];
                }
            } else {
                jniDoModify(m_imageInfo.frameBuffer, imageData);
            }
        }
        return result;
    }

    /**
     * The front LED is on only during the USB read. On success the native routine converts the
     * Bayer data to gray in place, using the frame dimensions whatever nLength is.
     */
    private long ReadImageData(byte[] imageData, long nLength, boolean bNoFrameSave) {
        long result;
        setLedOn(true); // Set ON Front Light
        result = vxdReadData(imageData, nLength, bNoFrameSave);
        setLedOn(false); // set Off Front Light


        if (result == 0L) {
            Bayer2GrayConvertGreen(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight,
                    imageData);
        }

        return result;
    }

    /**
     * Mirrors x about the 1280-pixel sensor width: x=100 with width=800 is programmed at 1280 -
     * 900 = 380, and a full-width window stays at 0. A frame dump follows the register writes.
     */
    public void SetFrameWindowPos(int x, int y, int width, int height) {
        int mirroredX;
        // The sensor window is mirrored horizontally
        mirroredX = GC1034_MAX_IMAGE_WIDTH - (x + width);
        SetWindowRegister(mirroredX, y, width, height);
        dumpFrame();
    }

    /**
     * Writes the window as high and low bytes on three register pages. Page 0 gets the start y and
     * x and end values of height+4 and width+8; page 1 gets height+1 and width; page 3 gets width
     * at 0x43 (high) and 0x42 (low). For 1280x480 the x end is 1288 = 0x0508 and the y end 484 =
     * 0x01E4. Write results are ignored.
     */
    void SetWindowRegister(int x, int y, int width, int height) {
        int xSTart;
        int xEnd;
        int ySTart;
        int yEnd;
        int nAddr;

        SGLog.d(TAG, "SetWindowRegister() x=" + x + ",y=" + y + ",width=" + width + ",height=" + height);
        xSTart = x;
        xEnd = width + 8;
        ySTart = y;
        yEnd = height + 4;
        vxdSetSensorRegister(0xfe, 0x00);
        vxdSetSensorRegister(0x09, (byte) (ySTart >> 8));
        vxdSetSensorRegister(0x0a, (byte) (ySTart & 0xff));
        vxdSetSensorRegister(0x0b, (byte) (xSTart >> 8));
        vxdSetSensorRegister(0x0c, (byte) (xSTart & 0xff));
        vxdSetSensorRegister(0x0d, (byte) (yEnd >> 8));
        vxdSetSensorRegister(0x0e, (byte) (yEnd & 0xff));
        vxdSetSensorRegister(0x0f, (byte) (xEnd >> 8));
        vxdSetSensorRegister(0x10, (byte) (xEnd & 0xff));
        vxdSetSensorRegister(0xfe, 0x01);
        vxdSetSensorRegister(0x95, (byte) ((height + 1) >> 8));
        vxdSetSensorRegister(0x96, (byte) ((height + 1) & 0xff));
        vxdSetSensorRegister(0x97, (byte) (width >> 8));
        vxdSetSensorRegister(0x98, (byte) (width & 0xff));
        vxdSetSensorRegister(0xfe, 0x03);
        nAddr = 0x42;
        vxdSetSensorRegister(nAddr + 1, (byte) (width >> 8));
        vxdSetSensorRegister(nAddr, (byte) (width & 0xff));
    }

    /**
     * Any nonzero USB status becomes 2; fingerOn is set only for the two recognized status bytes.
     */
    @Override
    public long getStatusOfTouchChip(boolean[] fingerOn) {
        long result;

        result = vxdCheckLiveFinger(fingerOn);
        if (result != 0L) {
            result = 2L;
        } else {
            result = 0L;
        }

        return result;
    }

    /**
     * Sends one register value as vendor OUT request 34 with the sensor device id and register
     * address; only the first byte of the 4-byte buffer is sent. The USB status is stored in
     * m_ErrorCode and returned.
     */
    private long vxdSetSensorRegister(int regAddress, int nRegValue) {
        m_ErrorCode = 2L;
        byte[] bufData = new byte[4];
        bufData[0] = (byte) nRegValue;
        m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(64, 34, m_i2cParams.nDeviceId, regAddress, bufData, 1);
        return m_ErrorCode;
    }

    private long doModify(byte[] srcImage, byte[] dstImage) {
        return jniDoModify(srcImage, dstImage);
    }

    private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

    private native void BlcPixelCompensation(byte[] srcImage, int width, int height, long alpha);

    private native void Bayer2GrayConvertGreen(int nWidth, int nHeight, byte[] byImage);

    private native void IprocUtilUnsharpMask(int nWidth, int nHeight, byte[] bFrameImage);

    /**
     * Receives the firmware buffer followed by the FP_IMAGE_INFO scalars in field order.
     */
    private native long jniInitDevice(byte[] fwData, int yFix, long dpi, int contrast,
                                      int brightness, long exposure, int gain, long frameX, long frameY,
                                      int frameSize, int frameWidth, int frameHeight, int imageSize,
                                      int imageWidth, int imageHeight, int bkGroundMean, int expSaturated);

    private native int IprocUtilCheckImageQuality2(int nWidth, int nHeight, byte[] byImage);

    /**
     * Called with a 101-entry array; a false return becomes status 3 in SetBrightnessTable.
     */
    private native boolean jniBrightnessUtilGetBrightnessRange(int deviceModel, int cmosType,
                                                               int tOfCap, int exposure, int[] nPreivew);

    private native long jniBrightnessUtilGetDefaultExposure(int nDeviceModel, int nCmosType);

    protected native boolean jniIsFingerprintImage(int nWidth, int nHeight, byte[] byImage, int r);

    private native long jniDoModify(byte[] byFrameImage, byte[] byImage);

}
