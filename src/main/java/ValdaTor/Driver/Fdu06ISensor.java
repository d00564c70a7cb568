/*
 * Drives a USB fingerprint sensor with vendor control transfers and bulk reads, and hands device
 * setup, image modification, brightness tables and quality scoring to native helpers. The
 * constructor starts the native session and sizes a 640x480 frame buffer and a 260x300 image
 * buffer. openDevice checks the product id and runs initDevice, which writes the sensor register
 * set, reads the serial number and firmware data, builds a 101-entry brightness-to-exposure table
 * from a timed capture, and creates the fake-detection and smart-capture objects. captureImage
 * reads raw or modified frames directly, while getImage and getImageEx go through the
 * smart-capture object using the shared m_imageInfo settings. close tears everything down in order
 * and ends the native session, leaving the members null.
 */
package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;

import java.io.File;
import java.io.FileOutputStream;

public class Fdu06ISensor extends ISensor {

    private static final String TAG = "ValdaTor.Driver.Fdu06ISensor";

    /**
     * Full sensor frame geometry; at one byte per pixel, as setImageInfo sizes its buffers, a
     * 640x480 frame takes 307200 bytes.
     */
    private static final int ST77A_FRAME_WIDTH = 640;
    private static final int ST77A_FRAME_HEIGHT = 480;
    private static final int ST77A_START_X = 0;
    private static final int ST77A_START_Y = 0;
    /**
     * Image geometry after modification; the constructor actually passes the UPX_ pair, which has
     * the same 260x300 values, giving a 78000-byte image buffer.
     */
    private static final int ST77A_IMAGE_WIDTH = 260;
    private static final int ST77A_IMAGE_HEIGHT = 300;
    private static final int UPX_IMAGE_WIDTH = 260;
    private static final int UPX_IMAGE_HEIGHT = 300;
    /**
     * ST77A_MAX_IMAGE_HEIGHT caps the row count that SetWindowRegister derives from the window
     * height.
     */
    private static final int ST77A_MAX_IMAGE_WIDTH = 640;
    private static final int ST77A_MAX_IMAGE_HEIGHT = 480;
    /**
     * Becomes TRANSFER_PARAMS.dwTransferSize, the bulk read chunk size, so a 307200-byte frame is
     * fetched in four 76800-byte reads.
     */
    private static final int ST77A_ARRAY_SIZE = 76800;
    private static final int ST77A_I2C_DEVID_SENSOR = 0x33;

    /**
     * Brightness is an index from 0 to MAX_BRIGHTNESS into m_dwBrightnesses, and values below
     * DEFAULT_BRIGHTNESS fall back to the default entry in initBrightness.
     */
    private static final int DEFAULT_BRIGHTNESS = 50;
    private static final int MAX_BRIGHTNESS = 100;
    private static final int DEFAULT_EXP_TIME = 600;
    private static final int MIN_EXP_TIME = 100;
    private static final int MAX_EXP_TIME = 1300;

    private static final int DEFAULT_CONTRAST = 0;

    private static final int I2C_ADDRMODE_WORD = 1;
    private static final int I2C_ADDRMODE_BYTE = 0;

    private static final int I2C_DEVID_SEEPROM = 0x51;
    /**
     * Sent as wValue of every register write in vxdSetSensorRegister.
     */
    private static final int I2C_DEVID_SENSOR = 0x33;       // ST77A: 0x33

    /**
     * Largest payload of one control transfer in vxdWriteFWData; longer firmware data is split
     * into chunks of this size.
     */
    private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 4096;

    /**
     * Base wIndex for firmware data transfers; the caller's offset and the bytes already moved are
     * added to it.
     */
    private static final int SEEPROM_ADDR_FIRMWARE_DATA = 0x2000;

    //--- SN length defintition ---//
    private static final int SN_LEN = 15;

    /**
     * A 16-bit exposure count is split across these two registers, high byte first.
     */
    private static final int I2C_EXPO_H = 0x30;               //Exposure time HIGH byte
    private static final int I2C_EXPO_L = 0x31;               //Exposure time LOW byte

    //--- Control ---//
    private static final int MAX_DEVS = 10;


    //---- member variables ----//
    private int m_nDeviceModel;
    private int m_nCmosType;

    /**
     * Shared state for geometry, exposure, brightness, gain and the frame and image buffers; most
     * capture and setup methods read or update it.
     */
    private FP_IMAGE_INFO m_imageInfo;
    DeviceInfoParam m_deviceInfo2;
    /**
     * Exposure table indexed by brightness 0..100, filled by SetBrightnessTable and read by
     * getIntegrationTime, initBrightness and SetSmartCaptureDetails.
     */
    private int m_dwBrightnesses[];

    /**
     * Passed to the smart-capture object to request a modified image; it also decides the width
     * and height getImageEx uses to score quality, and readData code 1 reports it.
     */
    private boolean m_bModifyImage;
    private boolean m_bIsFinger;
    /**
     * Duration in milliseconds of the last timed frame read in getTimeOfCapture, handed to the
     * smart-capture details.
     */
    private long m_dwSpeedOfCapture;

    I2C_PARAMS m_i2cParams;
    TRANSFER_PARAMS m_transferParams;
    private FakeDetectFdu06 m_pFakeDetector;
    private SmartCapture3Fdu06 m_pSmartCapture3;
    /**
     * Passed to the fake detector and to each smart-capture call; SetFakeDetectionLevel caps it at
     * 9.
     */
    private int m_nFakeDetectionLevel;

    /**
     * Default for the smart-capture flag of getImage and getImageEx; writeData command 5 switches
     * it.
     */
    private boolean m_bUseSmartCapture;

    //----  member variables ----//
    private DEVICE_ID_INFO m_deviceIdInfo;

    Fdu06FwData m_pFwData;
    private byte m_nMinGain;
    private byte m_nMaxGain;
    byte [] m_byGains;
    /**
     * Settings block built by SetSmartCaptureDetails and handed to the SmartCapture3Fdu06
     * constructor.
     */
    SmartCapture3Fdu06.SMART_CAPTURE3_DETAIL m_pSc3Details;

    //---- prototypes ----//

    private class I2C_PARAMS {
        int nDeviceId;
    }

    private class TRANSFER_PARAMS {
        int dwTransferSize;
    }

    /**
     * Mirrors the parameter list of jniInitDevice. Frame fields describe the raw sensor window and
     * image fields describe the modified output.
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
        int nBackgroundImageMean;
        int nExposureSaturated;
        byte [] backgroundImage;
        byte [] imageBuffer;
        byte [] frameBuffer;		//The image before softare gain
    }

    private class DEVICE_ID_INFO
    {
        long	dwVid;
        long	dwPid;
        long	dwFwVersion;
        int		nInstance;
        byte []	szSerialNum = new byte[16];
    }

    //--- Load jnisgfdu06 ---//
    static {
        // Loads the native library when the class loads, before any native method such as
        // jniIsensor_Create can be called.
        System.loadLibrary("jnisgfdu06");
    }

    /**
     * Result of jniIsensor_Create from the constructor; it is stored but not checked here.
     */
    public long jniLoadStatus;
    /**
     * Construction order matters: initMembers must run before setImageInfo because it creates the
     * m_imageInfo that setImageInfo fills in.
     */
    public Fdu06ISensor() {
        jniLoadStatus = Open();

        initMembers();
        // Overrides the CMOS type 0 set by initMembers with 6; the pair (7, 6) is later passed to
        // the brightness utilities and the fake detector.
        this.m_nDeviceModel = 7;
        this.m_nCmosType = 6;

        this.m_i2cParams = new I2C_PARAMS();
        this.m_i2cParams.nDeviceId = I2C_DEVID_SENSOR;

        this.m_transferParams = new TRANSFER_PARAMS();
        this.m_transferParams.dwTransferSize = ST77A_ARRAY_SIZE;

        FP_IMAGE_INFO pImageInfo = new FP_IMAGE_INFO();
        pImageInfo.dwBrightness = DEFAULT_BRIGHTNESS;
        pImageInfo.dwContrast = DEFAULT_CONTRAST;
        pImageInfo.dwDPI = 500;
        pImageInfo.frameBuffer = null;
        pImageInfo.imageBuffer = null;
        pImageInfo.dwFrameWidth = ST77A_FRAME_WIDTH;
        pImageInfo.dwFrameHeight = ST77A_FRAME_HEIGHT;
        pImageInfo.dwImageWidth = UPX_IMAGE_WIDTH;
        pImageInfo.dwImageHeight = UPX_IMAGE_HEIGHT;
        // setImageInfo recomputes the sizes from width times height and allocates the 78000-byte
        // image buffer and 307200-byte frame buffer.
        this.setImageInfo(pImageInfo);

        // ISensor flag; closeDevice turns the LED off through setLedOnEx.
        super.m_UseSensor_LED = true;
    }

    private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

    public long Open() {
        return jniIsensor_Create();
    }

    /**
     * Teardown order: closeDevice still needs the USB interface, the buffers and helper objects
     * are dropped next, and the native session ends last, returning its status.
     */
    @Override
    public long close() {
        this.closeDevice();
        this.clearImageInfo();
        this.releaseMembers();

        this.m_i2cParams = null;
        this.m_transferParams = null;

        return jniIsensor_Terminate();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    //---- private methods ----//
    private void initMembers() {
        // Creates fresh member objects and defaults. The instance number -1 marks no opened
        // device, the fake detector is created here but initialized only in CreateSmartCaptureObj,
        // and the smart-capture object is left null until then.
        this.m_deviceIdInfo = new DEVICE_ID_INFO();
        this.m_deviceIdInfo.nInstance = -1;
        this.m_imageInfo = new FP_IMAGE_INFO();
        this.m_deviceInfo2 = new DeviceInfoParam();
        // 101 entries so each brightness 0..100 has an exposure; all stay 0 until
        // SetBrightnessTable fills them.
        this.m_dwBrightnesses = new int [MAX_BRIGHTNESS + 1];
        for (int i = 0; i <= MAX_BRIGHTNESS; i ++) {
            this.m_dwBrightnesses[i] = 0;
        }

        this.m_bModifyImage = true;
        this.m_bIsFinger = false;
        this.m_nDeviceModel = 7;
        this.m_nCmosType = 0;
        this.m_dwSpeedOfCapture = 0;
        this.m_pFakeDetector = new FakeDetectFdu06();
        this.m_pSmartCapture3 = null;
        this.m_nFakeDetectionLevel = 1;

        this.m_bUseSmartCapture = true;

        this.m_ErrorCode = 0;
        this.m_pFwData = null;
        this.m_pSc3Details = null;
    }

    /**
     * Drops member objects and closes the smart-capture and fake-detector helpers before nulling
     * them.
     */
    private void releaseMembers() {
        this.m_deviceIdInfo = null;
        this.m_imageInfo = null;
        this.m_deviceInfo2 = null;
        this.m_dwBrightnesses = null;
        this.m_byGains = null;

        // The smart-capture object is closed before the fake detector it was built with.
        if (this.m_pSmartCapture3 != null)
            this.m_pSmartCapture3.close();
        this.m_pSmartCapture3 = null;

        if (this.m_pFakeDetector != null)
            this.m_pFakeDetector.close();
        this.m_pFakeDetector = null;

        this.m_transferParams = null;

        System.gc();
    }

    //--- Member functions for Image Information ---//
    private long setImageInfo(FP_IMAGE_INFO pImageInfo) {
        // Copies every scalar field of pImageInfo into m_imageInfo, which must already exist; a
        // null argument only returns 3.
        long nError = 0;
        int dwBufferSize;

        if (pImageInfo == null) {
            nError = 3;
        } else {
            this.m_imageInfo.nYFix = pImageInfo.nYFix;
            this.m_imageInfo.dwDPI = pImageInfo.dwDPI;
            this.m_imageInfo.dwContrast = pImageInfo.dwContrast;
            this.m_imageInfo.dwBrightness = pImageInfo.dwBrightness;
            this.m_imageInfo.dwExposure = pImageInfo.dwExposure;
            this.m_imageInfo.dwGain = pImageInfo.dwGain;
            this.m_imageInfo.dwFrameX = pImageInfo.dwFrameX;
            this.m_imageInfo.dwFrameY = pImageInfo.dwFrameY;
            this.m_imageInfo.dwFrameSize = pImageInfo.dwFrameSize;
            this.m_imageInfo.dwFrameWidth = pImageInfo.dwFrameWidth;
            this.m_imageInfo.dwFrameHeight = pImageInfo.dwFrameHeight;
            this.m_imageInfo.dwImageSize = pImageInfo.dwImageSize;
            this.m_imageInfo.dwImageWidth = pImageInfo.dwImageWidth;
            this.m_imageInfo.dwImageHeight = pImageInfo.dwImageHeight;
            this.m_imageInfo.nBackgroundImageMean = pImageInfo.nBackgroundImageMean;
            this.m_imageInfo.nExposureSaturated = pImageInfo.nExposureSaturated;

            //--- set imageBuffer for holding the modified image ---//
            dwBufferSize = this.m_imageInfo.dwImageWidth * this.m_imageInfo.dwImageHeight;
            // The size passed in is ignored and recomputed, so 260x300 gives dwImageSize 78000 and
            // a new buffer of that length replaces any earlier one.
            this.m_imageInfo.dwImageSize = dwBufferSize;
            this.m_imageInfo.imageBuffer = new byte[dwBufferSize];

            //--- set frameBuffer for holding the original image ---//
            dwBufferSize = this.m_imageInfo.dwFrameWidth * this.m_imageInfo.dwFrameHeight;
            // Frame size likewise becomes 640*480 = 307200 with a fresh buffer; later window
            // changes in SetFrameWindow update dwFrameSize but keep this buffer.
            this.m_imageInfo.dwFrameSize = dwBufferSize;
            this.m_imageInfo.frameBuffer = new byte[dwBufferSize];
        }

        return nError;
    }

    /**
     * Drops the background, image and frame buffers but keeps m_imageInfo itself.
     */
    private void clearImageInfo() {
        if (this.m_imageInfo != null) {
            if (this.m_imageInfo.backgroundImage != null) this.m_imageInfo.backgroundImage = null;
            if (this.m_imageInfo.imageBuffer != null) this.m_imageInfo.imageBuffer = null;
            if (this.m_imageInfo.frameBuffer != null) this.m_imageInfo.frameBuffer = null;
        }
        System.gc();
    }

    //--- Member functions ---//
    //--- ISensor compatibility ---//
    private long notSupported() {
        m_ErrorCode = 61;
        return 61;
    }

    /**
     * Runs device setup as a chain in which each step runs only if the ones before returned 0, so
     * the first nonzero code is returned and later steps are skipped.
     */
    private long initDevice() {
        long nError;

        nError = InitSensorReg();  // initial the sensor register
        // The serial number read here is used by ReadFirmwareData and the fake detector; this
        // call's error code is not checked.
        if( nError == 0 ) getDeviceInfo( m_deviceInfo2 );

        if( nError == 0 ) nError = ReadFirmwareData( );
        if( nError == 0 ) {
            // Hands the firmware data and the current image settings to the native side.
            nError = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(), this.m_imageInfo.nYFix, this.m_imageInfo.dwDPI,
                    this.m_imageInfo.dwContrast, this.m_imageInfo.dwBrightness, this.m_imageInfo.dwExposure,
                    this.m_imageInfo.dwGain,
                    this.m_imageInfo.dwFrameX, this.m_imageInfo.dwFrameY, this.m_imageInfo.dwFrameSize,
                    this.m_imageInfo.dwFrameWidth, this.m_imageInfo.dwFrameHeight,
                    this.m_imageInfo.dwImageSize, this.m_imageInfo.dwImageWidth, this.m_imageInfo.dwImageHeight,
                    this.m_imageInfo.nBackgroundImageMean, this.m_imageInfo.nExposureSaturated );
            if( nError == 0 ) {
                // The firmware data sets the frame window; SetFeatures does nothing with it.
                SetFrameWindow( m_pFwData.GetFwData() );
                SetFeatures( m_pFwData.GetFwData() );
            }
        }

        if( nError == 0 ) {
            // Needs the firmware data read above, because SetBrightnessTable uses its
            // exposure_time.
            nError = CreateSmartCaptureObj();
        }

        // Writes the window taken from the firmware data into the sensor registers.
        if( nError == 0 ) nError = InitDeviceEx( );

        if( nError == 0 ) RetrieveConfig();

        if (nError == 0) {
            // Applies the current brightness once the table exists; its return value is not used.
            initBrightness();
        }

        return nError;
    }

    /**
     * Brightness 30 uses the exposure at index 50, while brightness 70 uses index 70.
     */
    private long initBrightness() {
        long nError = 0;
        int dwExpoTime, dwBrightness;

        dwBrightness = this.m_imageInfo.dwBrightness;

        // below the default brightness the default exposure time is used
        if (dwBrightness < DEFAULT_BRIGHTNESS)
            dwExpoTime = this.m_dwBrightnesses[DEFAULT_BRIGHTNESS];
        else
            dwExpoTime = this.m_dwBrightnesses[dwBrightness];

        // Writes the table exposure for dwBrightness by command and records it in dwExposure
        // without changing the stored brightness.
        this.setBrightnessEx(dwBrightness, false);
        // Written second, so this register write decides the final exposure on the sensor.
        vxdSetExposure(dwExpoTime, true);

        return nError;
    }

    /**
     * Builds firmware data for the device serial number at the latest format version; a failed
     * read returns 2.
     */
    private long ReadFirmwareData() {
        long nError = 0;

        this.m_pFwData = new Fdu06FwData( this, this.m_deviceInfo2.deviceSN, Fdu06FwData.FW_DATA_VERSION_LATEST );
        // The one-element array is an output slot for Read; its result is not used here.
        if( this.m_pFwData.Read( new boolean[]{false}, false ) ) {
            nError = 0;
        } else {
            nError = 2;
        }

        return nError;
    }

    /**
     * Order matters: the brightness table must exist before SetSmartCaptureDetails samples it, and
     * the fake detector must be initialized before it is handed to the smart-capture object.
     */
    private long CreateSmartCaptureObj() {
        long nError = 0;

        // Also performs a timed frame read, which sets m_dwSpeedOfCapture.
        nError = SetBrightnessTable (this.m_nDeviceModel, this.m_nCmosType);
        if (nError == 0) {
            nError = this.m_pFakeDetector.initialize(this, this.m_nDeviceModel, this.m_nCmosType, this.m_imageInfo.dwImageWidth,
                    this.m_imageInfo.dwImageHeight, this.m_nFakeDetectionLevel, this.m_deviceInfo2.deviceSN, false);
        }
        if (nError == 0) {
            nError = SetSmartCaptureDetails();
        }
        if (nError == 0) {
            // An existing smart-capture object is kept, so a repeated setup reuses it with its
            // original details.
            if (this.m_pSmartCapture3 == null)
                this.m_pSmartCapture3 = new SmartCapture3Fdu06(this.m_pFakeDetector, this.m_pSc3Details);
        }

        return nError;
    }

    /**
     * Fills m_pSc3Details from the image geometry and the brightness table; it returns 0 in every
     * case.
     */
    private long SetSmartCaptureDetails() {
        long nError = 0;

        //--- set smart capture details ---//
        int dwSize, dwIndex;
        // With a 78000-byte image this is the detail length plus 234000 - 1, matching the three
        // images held in the images buffer.
        dwSize = SmartCapture3Fdu06.SMART_CAPTURE3_DETAIL.length() + this.m_imageInfo.dwImageSize * 3 - 1;
        this.m_pSc3Details = new SmartCapture3Fdu06.SMART_CAPTURE3_DETAIL();
        this.m_pSc3Details.images = new byte[ this.m_imageInfo.dwImageSize * 3 ];

        this.m_pSc3Details.size = dwSize;
        this.m_pSc3Details.version = 2;
        this.m_pSc3Details.capture_speed = this.m_dwSpeedOfCapture;
        // Samples the table every MAX_BRIGHTNESS / 10 = 10 steps, taking entries 0, 10, ... 100
        // into 11 slots.
        this.m_pSc3Details.num_of_brightnesses = 11;
        for (dwIndex = 0; dwIndex < this.m_pSc3Details.num_of_brightnesses; dwIndex ++)
            this.m_pSc3Details.brightnesses[dwIndex] = this.m_dwBrightnesses[dwIndex * (MAX_BRIGHTNESS / 10)];
        this.m_pSc3Details.image_height = this.m_imageInfo.dwImageHeight;
        this.m_pSc3Details.image_width = this.m_imageInfo.dwImageWidth;
        this.m_pSc3Details.image_size = this.m_imageInfo.dwImageSize;
        this.m_pSc3Details.num_of_images = 3;

        return nError;
    }

    /**
     * Copies the firmware window origin and size into m_imageInfo.
     */
    private void SetFrameWindow( Fdu06FwData.FW_DATA pFwData ) {

        //--- set frameX, frameY, frameWidth, frameHeight, frameSize ---//
        this.m_imageInfo.dwFrameX = pFwData.window.x;
        this.m_imageInfo.dwFrameY = pFwData.window.y;
        this.m_imageInfo.dwFrameWidth = pFwData.window.width;
        this.m_imageInfo.dwFrameHeight = pFwData.window.height;
        // For a 260x300 window dwFrameSize becomes 78000, which sets how many bytes later frame
        // reads request.
        this.m_imageInfo.dwFrameSize = this.m_imageInfo.dwFrameWidth * this.m_imageInfo.dwFrameHeight;
    }

    private void SetFeatures( Fdu06FwData.FW_DATA pFwData ) {
    }

    /**
     * Writes the current window to the sensor and dumps a frame; it returns 0 whatever those
     * writes report.
     */
    private long InitDeviceEx() {
        long nError = 0;

        SetFrameWindowPos( (int)this.m_imageInfo.dwFrameX, (int)this.m_imageInfo.dwFrameY, this.m_imageInfo.dwFrameWidth, this.m_imageInfo.dwFrameHeight );
        return nError;
    }

    /**
     * Fills pInfo from m_imageInfo, the USB device descriptor and the serial number read from the
     * device.
     */
    @Override
    public long getDeviceInfo( DeviceInfoParam pInfo) {
        pInfo.comPort = 0x03BD;							//Port
        pInfo.comSpeed = 0;								//Speed
        pInfo.imageWidth = this.m_imageInfo.dwImageWidth;
        pInfo.imageHeight = this.m_imageInfo.dwImageHeight;
        pInfo.contrast = this.m_imageInfo.dwContrast;
        pInfo.brightness = this.m_imageInfo.dwBrightness;
        pInfo.gain = this.m_imageInfo.dwGain;
        pInfo.imageDPI = (int)this.m_imageInfo.dwDPI;
        USBDeviceDescriptor usbDevDes = new USBDeviceDescriptor();
        getDeviceDescriptor( usbDevDes );
        // The firmware version reported is the descriptor's bcdDevice value.
        pInfo.FWVersion = usbDevDes.bcdDevice;

        // Only the serial number read's status is returned; the other fields are set regardless.
        long nError = this.vxdReadSerialNum(pInfo.deviceSN);

        pInfo.deviceID = 0;

        return nError;

    }
    //--- FDU USB Driver ---//
    private long setIntegrationTime(long dwExpoCount) {
        // Both integration time setters end in vxdSetExposureByCommand, which writes the two
        // exposure registers.
        return setIntegrationTimeEx(dwExpoCount);
    }

    private long setIntegrationTimeEx(final long dwExpoCount) {
        return this.vxdSetExposureByCommand(dwExpoCount);
    }

    /**
     * Builds m_dwBrightnesses: applies the model's default exposure, times one frame read, then
     * asks the native helper for a 101-entry table from that time and the firmware exposure_time.
     * A false result from the helper returns 3 and leaves the old table in place.
     */
    private long SetBrightnessTable(final int nDevModel, final int nCmosType) {
        long						nError = 0;
        long						dwDefExpTime, dwSpeedOfCapture[];

        int i;

        dwSpeedOfCapture = new long[1];
        int dwBrightnessTable[] = new int[MAX_BRIGHTNESS + 1];
        for (i = 0; i <= MAX_BRIGHTNESS; i ++)
            dwBrightnessTable[i] = 0;

        // set default exposure time
        dwDefExpTime = jniBrightnessUtilGetDefaultExposure(nDevModel, nCmosType);
        // The default exposure must be on the sensor before timing, since the measured read time
        // feeds the table.
        nError = setIntegrationTimeEx(dwDefExpTime);
        if (nError == 0)
            nError = getTimeOfCapture(dwSpeedOfCapture);

        if (nError == 0) {
            // The capture time is cut from long to int for the native call.
            if (jniBrightnessUtilGetBrightnessRange(nDevModel, nCmosType, (int) dwSpeedOfCapture[0],
                    m_pFwData.GetFwData().exposure_time, dwBrightnessTable)) {
                // The table has MAX_BRIGHTNESS + 1 entries, indices 0 to 100.
                for (i = 0; i <= MAX_BRIGHTNESS; i++) {
                    this.m_dwBrightnesses[i] = dwBrightnessTable[i];
                }
            } else
                nError = 3;
        }

        // Stored even when a step failed, in which case it may still be 0.
        this.m_dwSpeedOfCapture = dwSpeedOfCapture[0];

        return nError;
    }

    /**
     * Reads the frame buffer once, or twice when the fake detector reports the first frame as
     * lined, and returns the duration in milliseconds of the last read. A null output array
     * returns 3.
     */
    private long getTimeOfCapture(long[] dwTimeOfCapture) {
        long	nError = 0;
        int 	nCountOfCapture;
        long	startTime, endTime;            // for time of capture

        if (dwTimeOfCapture == null)
            return 3;

        // A frame is dumped first so the timed read starts on a fresh frame.
        this.dumpFrame();
        nCountOfCapture = 0;
        // With no detector, or an unlined frame, the counter jumps to 2 after one read; a lined
        // frame leaves it at 1 and forces a second read.
        do {
            nCountOfCapture ++;
            startTime = System.currentTimeMillis();
            nError = this.vxdReadData(this.m_imageInfo.frameBuffer, this.m_imageInfo.dwFrameSize, false);
            endTime = System.currentTimeMillis();

            // a lined frame is captured once more
            if (this.m_pFakeDetector == null || !this.m_pFakeDetector.IsLinedImage(this.m_imageInfo.dwFrameWidth, this.m_imageInfo.dwFrameHeight, this.m_imageInfo.frameBuffer))
                nCountOfCapture = 2;
        } while (nCountOfCapture < 2);

        // Only the last read is timed; a 40 ms read stores 40.
        dwTimeOfCapture[0] = endTime - startTime;

        return nError;
    }

    /**
     * dwExtraTime is not used; dwExposure is recorded only after the sensor write succeeds.
     */
    @Override
    public long setExposureEx(long dwExposure, long dwExtraTime) {
        long nError = 0;

        nError = this.setIntegrationTime(dwExposure);
        if (nError == 0)
            this.m_imageInfo.dwExposure = dwExposure;

        return nError;
    }

    /**
     * Looks up the exposure for the brightness and writes it. The stored brightness changes only
     * when bChangeCurrentBrightness is true and the write succeeds.
     */
    @Override
    public long setBrightnessEx(int dwBrightness, boolean bChangeCurrentBrightness) {
        long  dwExpoTime;
        long nError = 0;

        // dwBrightness must be within 0..100, the bounds of the table.
        dwExpoTime = this.getIntegrationTime(dwBrightness);
        nError = this.setExposureEx(dwExpoTime, -1L);

        if (bChangeCurrentBrightness && nError == 0) {
            this.m_imageInfo.dwBrightness = dwBrightness;
        }

        return nError;
    }

    /**
     * Returns the table exposure for brightness 0..100; it is 0 until SetBrightnessTable runs.
     */
    private long getIntegrationTime(int nBrightnessNo) {
        return this.m_dwBrightnesses[nBrightnessNo];
    }

    /**
     * Reads one frame and returns it raw or through the native modifier. A null buffer returns 3,
     * a failed read returns 52, and the width and height outputs report the frame size or the
     * image size to match.
     */
    @Override
    public long captureImage(byte[] pBuffer, boolean bSoftwareGain, boolean bUseVxd, int[] pdwImageWidth, int[] pdwImageHeight, boolean[] pbSoftwareGain) {
        long nError = 0;
        int dwWidth, dwHeight, dwSize;
        byte[] pFrameBuffer;

        if (pBuffer == null) {
            nError = 3;
        } else {
            // ReadImage copies into the same frameBuffer it read into, so the raw data ends up
            // there either way.
            if (this.ReadImage(this.m_imageInfo.frameBuffer, bUseVxd, false) != 0) {
                nError = 52;
            } else {
                if (!bSoftwareGain) {
                    dwWidth = this.m_imageInfo.dwFrameWidth;
                    dwHeight = this.m_imageInfo.dwFrameHeight;
                    pFrameBuffer = this.m_imageInfo.frameBuffer;

                    dwSize = this.m_imageInfo.dwFrameSize;
                    // The copy is cut to the caller's buffer length, so a 78000-byte buffer gets
                    // only the first 78000 bytes of a 307200-byte frame.
                    if (pBuffer.length < this.m_imageInfo.dwFrameSize)
                        dwSize = pBuffer.length;
                    int i;
                    for (i = 0; i < dwSize; i++)
                        pBuffer[i] = pFrameBuffer[i];
                } else {
                    // do modify
                    dwWidth = this.m_imageInfo.dwImageWidth;
                    dwHeight = this.m_imageInfo.dwImageHeight;
                    // The modified output goes straight into pBuffer, which must hold dwImageWidth
                    // * dwImageHeight bytes.
                    this.doModify(this.m_imageInfo.frameBuffer, pBuffer);
                }

                if (pdwImageWidth != null)
                    pdwImageWidth[0] = dwWidth;

                if (pdwImageHeight != null)
                    pdwImageHeight[0] = dwHeight;

                if (pbSoftwareGain != null)
                    pbSoftwareGain[0] = bSoftwareGain;
            }
        }

        return nError;
    }

    /**
     * Reads without the forced frame dump that bUseVxd = true requests.
     */
    @Override
    public long captureImage(byte[] fingerimage, boolean bSoftwareGain, int[] pdwImageWidth, int[] pdwImageHeight, boolean[] pbSoftwareGain) {
        return captureImage(fingerimage, bSoftwareGain, false, pdwImageWidth, pdwImageHeight, pbSoftwareGain);
    }


    /**
     * Levels above 9 become 9, while lower values, negatives included, are kept; the new level
     * reaches the fake detector through later smart-capture calls.
     */
    public long SetFakeDetectionLevel(int nLevel) {
        this.m_nFakeDetectionLevel = nLevel > 9 ? 9 : nLevel;
        return 0;
    }

    /**
     * Writes the gain register and records the gain only when that write succeeds.
     */
    public long setGainValueEx(int dwGain) {
        long nError = 0;

        nError = this.vxdSetGainValue(dwGain);
        if (nError == 0) {
            this.m_imageInfo.dwGain = dwGain;
        }

        return 0;
    }

    //--- ISensor compatibility ---//
    @Override
    public long openDevice(long nInstance) {
        // Opens the USB interface and accepts only product id 0x2201, then records firmware
        // version, vendor and product ids and runs initDevice. A missing interface returns 2, a
        // wrong product id closes and returns 61, and other failures close the device and return
        // their code.
        long nError = 0;

        if (getSGUsbInterface() == null) {
            m_ErrorCode = 2;
            return m_ErrorCode;
        }

        // A failed initialize skips device setup and goes straight to closeDevice.
        nError = getSGUsbInterface().fduUSBInitialize();

        if (nError == 0) {
            // Only product id 0x2201 is accepted; any other device is closed and returns 61.
            if (getSGUsbInterface().getDevice().getProductId() != 0x2201) {
                closeDevice();
                m_ErrorCode = 61;
                return m_ErrorCode;
            }

            // The firmware version recorded here decides in vxdSetExposure whether the register
            // branch is forced.
            this.m_deviceIdInfo.dwFwVersion = this.getFirmwareVersion();
            this.m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
            this.m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();

            // The one-second pause and frame dump run even when initDevice failed, before the
            // device is closed.
            nError = initDevice();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.dumpFrame();

            if (nError != 0)
                closeDevice();
        } else {
            closeDevice();
        }
        // This dump runs on every path that gets past the null check, even after closeDevice; a
        // nonzero result triggers a full sensor reset.
        long nTemp = dumpFrame();
        if( nTemp != 0 ) {
            resetCMOSImager();
        }

        m_ErrorCode = nError;
        return m_ErrorCode;
    }

    /**
     * Turns the LED off and closes the USB interface, returning 0, or 2 when there is no
     * interface.
     */
    @Override
    public long closeDevice() {
        if (getSGUsbInterface() == null) {
            m_ErrorCode = 2;
            return m_ErrorCode;
        }

        // The LED is switched off before the interface closes, while the device can still be
        // reached.
        this.setLedOnEx(false);
        getSGUsbInterface().fduUSBCloseValdaTor();

        m_ErrorCode = 0;
        return 0;
    }

    /**
     * Asks the device to discard its current frame; a failed request returns 51.
     */
    @Override
    public long dumpFrame() {
        return this.vxdDumpFrame();
    }

    /**
     * Resets the imager, then rewrites the sensor register set and the frame window. The reset
     * request's own result is not checked.
     */
    @Override
    public long resetCMOSImager() {
        long nError = 0;

        this.vxdResetCMOSImager();
        nError = this.InitSensorReg();

        if (nError == 0) {
            nError =this.InitDeviceEx();
        }

        return nError;
    }

    /**
     * Uses the smart-capture setting chosen by writeData command 5 and keeps the result in
     * m_ErrorCode.
     */
    @Override
    public long getImage(byte[] pBuffer) {
        m_ErrorCode = this.getImage(pBuffer, this.m_bUseSmartCapture);
        return m_ErrorCode;
    }

    /**
     * m_pSmartCapture3 is set only by CreateSmartCaptureObj, so this needs a completed openDevice.
     */
    public long getImage(byte[] pBuffer, boolean bSmartCapture) {
        long nError = 0;

        // Each capture is bracketed by Start and End, and End runs even when GetImage fails.
        this.m_pSmartCapture3.Start(this.m_nFakeDetectionLevel, false);
        nError = this.m_pSmartCapture3.GetImage(pBuffer, this.m_nFakeDetectionLevel, this.m_imageInfo.dwBrightness,
                this.m_imageInfo.dwExposure, true, this.m_bModifyImage,
                bSmartCapture);
        this.m_pSmartCapture3.End();

        return nError;
    }

    /**
     * Handles numbered commands: 0 sets the fake detection level, 5 switches smart capture, 119
     * resets the imager but still reports 3, 2 to 4 report 4, 1, 7, 8 and 20 are accepted with no
     * effect, and any other code reports 3.
     */
    @Override
    public void writeData(byte nCmdNo, byte nData) {
        long nError = 0;

        switch (nCmdNo) {
            case 0:
                // The level is capped at 9 by SetFakeDetectionLevel.
                nError = this.SetFakeDetectionLevel(nData);
                break;
            case 1:
                break;
            case 2:
            case 3:
            case 4:
                nError = 4;
                break;
            case 5:
                this.m_bUseSmartCapture = (nData == 0? false : true);
                break;
            case 7:
            case 8:
            case 20:
                break;
            case 119:
                this.resetCMOSImager();
                nError = 3;
                break;
            default:
                nError = 3;
                break;
        }

        m_ErrorCode = nError;
    }

    /**
     * Reports settings for codes 0, 1 and 5; any other code returns -1, read as the byte 0xFF.
     */
    public byte readData( byte nCmdNo ) {
        int nResult = -1;

        switch( nCmdNo ) {
            case 0:
                nResult = this.m_nFakeDetectionLevel;
                break;
            case 1:
                nResult = (this.m_bModifyImage == false? 0 : 1);
                break;
            case 5:
                nResult = (this.m_bUseSmartCapture == false? 0 : 1);
                break;
            default:
                break;
        }

        // The cast keeps the low 8 bits, so the fake level 0..9 and the flags 0 or 1 come back
        // unchanged.
        return (byte)nResult;
    }

    /**
     * Same as setExposureEx; dwExtraTime has no effect.
     */
    public long setExposure(long dwExposure, long dwExtraTime) {
        return this.setExposureEx(dwExposure, dwExtraTime);
    }

    /**
     * Uses the smart-capture setting chosen by writeData command 5.
     */
    @Override
    public long getImageEx(byte[] pBuffer, long dwTimeout, long dwTimeoutUSec, long dwQuality)
    {
        return this.getImageEx(pBuffer, dwTimeout, dwTimeoutUSec, dwQuality, this.m_bUseSmartCapture);
    }

    /**
     * Repeats smart captures until the native quality score reaches dwQuality or dwTimeout
     * milliseconds have passed; a timeout returns 54. Each pass runs GetImage before the time
     * check, so a timeout of 0 still makes one capture.
     */
    private long getImageEx(byte[] pBuffer, long dwTimeout, long dwTimeoutUSec, long dwQuality, boolean bSmartCapture)
    {
        long 	 nError = 0;
        long tempTimeMilli;
        boolean bTimeout = false;
        DeviceInfoParam DeviceInfo = new DeviceInfoParam();
        long dwImageWidth, dwImageHeight;

        // Quality is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        if (dwQuality > 100) dwQuality = 100;
        if (dwQuality < 0)   dwQuality = 0;

        this.getDeviceInfo(DeviceInfo);
        dwImageWidth = DeviceInfo.imageWidth;
        dwImageHeight = DeviceInfo.imageHeight;
        // Without modification the buffer holds a raw frame, so it is scored with the frame size
        // instead of the image size.
        if (this.m_bModifyImage == false) {
            dwImageWidth = this.m_imageInfo.dwFrameWidth;
            dwImageHeight = this.m_imageInfo.dwFrameHeight;
        }

        this.m_pSmartCapture3.Start(this.m_nFakeDetectionLevel, false);
        tempTimeMilli = System.currentTimeMillis();

        // capture until the image quality is reached or the timeout (in milliseconds) elapses
        do {
            nError = this.m_pSmartCapture3.GetImage(pBuffer, this.m_nFakeDetectionLevel, this.m_imageInfo.dwBrightness,
                    this.m_imageInfo.dwExposure, false,
                    this.m_bModifyImage, bSmartCapture);
            // A failed capture is not scored and counts as a pass toward the timeout.
            if (nError == 0 && this.IprocUtilCheckImageQuality2((int) dwImageWidth, (int) dwImageHeight, pBuffer) >= (int) dwQuality)
                break;

            // The elapsed time in milliseconds is compared with dwTimeout directly, and
            // dwTimeoutUSec is not used.
            bTimeout = System.currentTimeMillis() - tempTimeMilli >= dwTimeout;
        } while (!bTimeout);
        this.m_pSmartCapture3.End();

        // Only a timeout changes the code; a capture that reached the quality keeps GetImage's
        // result.
        if (bTimeout)
            nError = 54;

        return nError;
    }

    // define member functions of ISensor vxd compatibility
    private long InitSensorReg() {

        // Writes the fixed sensor register set; it reports 0 whatever the writes return.
        return this.vxdInitSensorReg();
    }

    /**
     * The native modifier reads the raw frame and writes the image into pImageBuffer.
     */
    private long doModify(byte[] pFrameBuffer, byte[] pImageBuffer) {
        return jniDoModify (pFrameBuffer, pImageBuffer);
    }

    /**
     * Reads one frame into frameBuffer, then copies dwFrameSize bytes into pFrameBuffer or
     * modifies them into it. A frame dump is requested when the exposure is 500 or less or when
     * bUseVxd is set, so exposure 600 without bUseVxd skips it.
     */
    private long ReadImage(byte[] pFrameBuffer, boolean bUseVxd, boolean bDoModify) {
        long nError = 0;
        boolean bxDumpFrame;
        // An exposure of 500 dumps a frame, while 501 does not.
        bxDumpFrame = (this.m_imageInfo.dwExposure > 500? false : true);
        if( bxDumpFrame || bUseVxd )
            bxDumpFrame = true;

        // The read length comes from dwFrameSize, so a window set by SetFrameWindow shortens reads
        // without resizing the buffer.
        nError = ReadImageData(this.m_imageInfo.frameBuffer, this.m_imageInfo.dwFrameSize, bxDumpFrame);
        if (nError == 0) {
            if (!bDoModify) {
                for (int i = 0; i < this.m_imageInfo.dwFrameSize; i++) {
                    pFrameBuffer[i] = this.m_imageInfo.frameBuffer[i];
                }
            } else {
                //--- Modification Algorithm ---//
                doModify(this.m_imageInfo.frameBuffer, pFrameBuffer);
            }
        }

        return nError;
    }

    /**
     * The frame dump flag reaches vxdStartSendingImage, which picks the start request from it.
     */
    private long ReadImageData(byte[] pBuffer, long dwSize, boolean bXDumpFrame) {
        return vxdReadData(pBuffer, dwSize, bXDumpFrame);
    }

    /**
     * Writes the window registers, then dumps a frame so the next read uses the new window.
     */
    public void SetFrameWindowPos(int nX, int nY, int nWidth, int nHeight) {

        this.SetWindowRegister(nX, nY, nWidth, nHeight);

        this.dumpFrame();
    }

    /**
     * Has no body; initDevice calls it after the window is written.
     */
    void RetrieveConfig() {
    }

    //--- parameter 검증로직 필요 ---//
    void SetWindowRegister(int nX, int nY, int nWidth, int nHeight) {

        // Row count is height plus 2, capped at 480: height 300 gives 302, and height 479 gives
        // 481, which is capped to 480.
        int num= nHeight;
        num = num+2;

        if (num > ST77A_MAX_IMAGE_HEIGHT)
            num = ST77A_MAX_IMAGE_HEIGHT;

        // high bits of x, width, y and height
        byte regValue=(byte) (((nX&0x3ff)>>8)<<6|((nWidth&0x3ff)>>8)<<4 |((nY&0x1ff)>>8)<<3 |(((num&0x1ff)>>8)<<2));
        // For x=0, width=260, y=0, height=300 the bits are (0x104>>8)<<4 = 0x10 and (302>>8)<<2 =
        // 0x04, so register 0xf0 gets 0x14.
        vxdSetSensorRegister(0xf0, regValue);


        regValue=(byte) (nX&0xff);
        vxdSetSensorRegister(0xf1, regValue);

        regValue=(byte) (nWidth&0xff);
        vxdSetSensorRegister(0xf2, regValue);

        regValue=(byte) (nY&0xff);
        vxdSetSensorRegister(0xf3, regValue);

        // The low height byte uses height plus 3 and skips the 480 cap: height 300 gives 303 &
        // 0xff = 0x2F.
        regValue=(byte) ((nHeight+3)&0xff);
        vxdSetSensorRegister(0xf4, regValue);

    }
    //====================================
    // start of implementation for ISensor
    //
    // get state of FPFinger touch chip
    @Override
    public long getStatusOfTouchChip(boolean[] pbFingerDetect) {
        // Any nonzero status from the finger check becomes 2, and success stays 0.
        long nError = 0;

        nError = this.vxdCheckLiveFinger(pbFingerDetect);
        // The detection flag may still have been set before a failure is reported.
        if (nError != 0)
            nError = 2;
        else
            nError = 0;

        return nError;
    }

    //--- Member functions ---//
    //--- FDU register control ---//
    private long vxdInitSensorReg() {
        // Writes a fixed list of register values in order and ignores each write's result, so it
        // always returns 0. Among them the exposure registers I2C_EXPO_H/L get 5 and 20, a count
        // of 5*256+20 = 1300, and the gain register 0x32 used by vxdSetGainValue gets 0; later
        // setup replaces the exposure.
        vxdSetSensorRegister( 0x04, 0x02 );
        vxdSetSensorRegister( 0x05, 0x07 );
        vxdSetSensorRegister( 0x11, 0x04 );
        vxdSetSensorRegister( 0x12, 0x0A );
        vxdSetSensorRegister( 0x13, 0x1F );
        vxdSetSensorRegister( 0x16, 0x89 );
        vxdSetSensorRegister( 0x1B, 0x90 );

        vxdSetSensorRegister( 0x1F, 0x52);

        vxdSetSensorRegister( 0x22, 0 );
        vxdSetSensorRegister( 0x25, 0 );
        vxdSetSensorRegister( 0x30, 5 );
        vxdSetSensorRegister( 0x31, 20 );
        vxdSetSensorRegister( 0x32, 0 );

        vxdSetSensorRegister( 0x40, 0 );
        vxdSetSensorRegister( 0x43, 0xC0 );
        vxdSetSensorRegister( 0x44, 0x48 );

        vxdSetSensorRegister( 0x45, 0x28 );
        vxdSetSensorRegister( 0x46, 0x08 );
        vxdSetSensorRegister( 0x47, 0x15 );
        vxdSetSensorRegister( 0x48, 0x1E );
        vxdSetSensorRegister( 0x49, 0x13 );
        vxdSetSensorRegister( 0x4A, 0x63 );
        vxdSetSensorRegister( 0x4B, 0xc4 );

        vxdSetSensorRegister( 0x4C, 0x3C );
        vxdSetSensorRegister( 0x4E, 0x17 );
        vxdSetSensorRegister( 0x4F, 0x8A );
        vxdSetSensorRegister( 0x50, 0x94 );

        vxdSetSensorRegister( 0x5A, 0x00 );
        vxdSetSensorRegister( 0x60, 0x00 );
        vxdSetSensorRegister( 0x61, 0x08 );
        vxdSetSensorRegister( 0x62, 0x01 );
        vxdSetSensorRegister( 0x63, 0x7F );
        vxdSetSensorRegister( 0x64, 0x80 );
        vxdSetSensorRegister( 0x65, 0xD0 );
        vxdSetSensorRegister( 0x66, 0x8C );
        vxdSetSensorRegister( 0x67, 0xC8 );
        vxdSetSensorRegister( 0x68, 0x8B );
        vxdSetSensorRegister( 0x69, 0x8A );
        vxdSetSensorRegister( 0x6A, 0x73 );
        vxdSetSensorRegister( 0x6B, 0x90 );
        vxdSetSensorRegister( 0x6C, 0x70 );
        vxdSetSensorRegister( 0x6D, 0x88 );
        vxdSetSensorRegister( 0x6E, 0x77 );
        vxdSetSensorRegister( 0x6F, 0x46 );
        vxdSetSensorRegister( 0x70, 0xEA );
        vxdSetSensorRegister( 0x71, 0x60 );
        vxdSetSensorRegister( 0x72, 0x05 );
        vxdSetSensorRegister( 0x73, 0x02 );
        vxdSetSensorRegister( 0x74, 0x0C );
        vxdSetSensorRegister( 0x75, 0x0F );
        vxdSetSensorRegister( 0x76, 0x20 );
        vxdSetSensorRegister( 0x77, 0xB7 );
        vxdSetSensorRegister( 0x78, 0x97 );

        vxdSetSensorRegister( 0x80, 0x8F );
        vxdSetSensorRegister( 0x81, 0x0C );
        vxdSetSensorRegister( 0x82, 0x3A );
        vxdSetSensorRegister( 0x83, 0x00 );

        vxdSetSensorRegister( 0x84, 0x50 );
        vxdSetSensorRegister( 0x86, 0xA1 );
        vxdSetSensorRegister( 0x87, 0x04 );
        vxdSetSensorRegister( 0x88, 0x28 );
        vxdSetSensorRegister( 0x89, 0x0F );

        vxdSetSensorRegister( 0x92, 0x00 );
        vxdSetSensorRegister( 0x93, 0x10 );
        vxdSetSensorRegister( 0x94, 0x1D );
        vxdSetSensorRegister( 0x95, 0x40 );
        vxdSetSensorRegister( 0x96, 0x10 );
        vxdSetSensorRegister( 0x97, 0x1D );
        vxdSetSensorRegister( 0x98, 0x40 );
        vxdSetSensorRegister( 0x99, 0x24 );
        vxdSetSensorRegister( 0x9A, 0x50 );

        vxdSetSensorRegister( 0xA4, 0xDD );
        vxdSetSensorRegister( 0xA5, 0xDD );
        vxdSetSensorRegister( 0xA6, 0xDD );
        vxdSetSensorRegister( 0xA7, 0xDC );
        vxdSetSensorRegister( 0xA8, 0xBA );
        vxdSetSensorRegister( 0xA9, 0x0 );
        vxdSetSensorRegister( 0xAA, 0x0 );
        vxdSetSensorRegister( 0xAB, 0x0 );
        vxdSetSensorRegister( 0xAC, 0x0 );
        vxdSetSensorRegister( 0xAD, 0x0 );
        vxdSetSensorRegister( 0xAE, 0x0 );
        vxdSetSensorRegister( 0xAF, 0x98 );
        vxdSetSensorRegister( 0xB0, 0x90 );
        vxdSetSensorRegister( 0xB1, 0x0 );
        vxdSetSensorRegister( 0xB2, 0x4 );
        vxdSetSensorRegister( 0xB3, 0xC );
        vxdSetSensorRegister( 0xB4, 0x22 );
        vxdSetSensorRegister( 0xB5, 0x42 );
        vxdSetSensorRegister( 0xB6, 0x5D );
        vxdSetSensorRegister( 0xB7, 0x72 );
        vxdSetSensorRegister( 0xB8, 0x86 );
        vxdSetSensorRegister( 0xB9, 0x97 );
        vxdSetSensorRegister( 0xBA, 0xA5 );
        vxdSetSensorRegister( 0xBB, 0xB2 );
        vxdSetSensorRegister( 0xBC, 0xC9 );
        vxdSetSensorRegister( 0xBD, 0xDD );
        vxdSetSensorRegister( 0xBE, 0xF0 );
        vxdSetSensorRegister( 0xBF, 0xF8 );
        vxdSetSensorRegister( 0xC0, 0xFF );
        vxdSetSensorRegister( 0xC1, 0x20 );
        vxdSetSensorRegister( 0xC2, 0xE5 );
        vxdSetSensorRegister( 0xC3, 0xFB );
        vxdSetSensorRegister( 0xC4, 0x13 );
        vxdSetSensorRegister( 0xC5, 0x25 );
        vxdSetSensorRegister( 0xC6, 0x7 );
        vxdSetSensorRegister( 0xC7, 0xF5 );
        vxdSetSensorRegister( 0xC8, 0xEB );
        vxdSetSensorRegister( 0xC9, 0x20 );
        vxdSetSensorRegister( 0xCA, 0xC0 );
        vxdSetSensorRegister( 0xCB, 0x8 );
        vxdSetSensorRegister( 0xCC, 0x8 );
        vxdSetSensorRegister( 0xCD, 0x5 );
        vxdSetSensorRegister( 0xCE, 0x5 );
        vxdSetSensorRegister( 0xCF, 0x18 );
        vxdSetSensorRegister( 0xD0, 0x20 );
        vxdSetSensorRegister( 0xD1, 0x24 );
        vxdSetSensorRegister( 0xD2, 0x66 );
        vxdSetSensorRegister( 0xD3, 0x0 );
        vxdSetSensorRegister( 0xD4, 0x10 );
        vxdSetSensorRegister( 0xD5, 0x10 );
        vxdSetSensorRegister( 0xD6, 0x10 );
        vxdSetSensorRegister( 0xD7, 0x0 );
        vxdSetSensorRegister( 0xD8, 0x0 );
        vxdSetSensorRegister( 0xD9, 0x0 );
        vxdSetSensorRegister( 0xDA, 0x0 );
        vxdSetSensorRegister( 0xDB, 0xFF );
        vxdSetSensorRegister( 0xDC, 0xA );
        vxdSetSensorRegister( 0xDD, 0xFF );
        vxdSetSensorRegister( 0xDE, 0x0 );
        vxdSetSensorRegister( 0xDF, 0xFF );
        vxdSetSensorRegister( 0xE0, 0x0 );
        vxdSetSensorRegister( 0xE1, 0x28 );
        vxdSetSensorRegister( 0xE2, 0x46 );


        // Window registers 0xF0 to 0xF4 get initial values here, and SetWindowRegister overwrites
        // them when InitDeviceEx writes the firmware window.
        vxdSetSensorRegister( 0xF0, 0x24 );
        vxdSetSensorRegister( 0xF1, 0x00 );
        vxdSetSensorRegister( 0xF2, 0x80 );
        vxdSetSensorRegister( 0xF3, 0x00 );

        vxdSetSensorRegister( 0xF4, 0xE0 );



        vxdSetSensorRegister( 0x03, 0x05 );
        vxdSetSensorRegister( 0x7A, 0x90 );
        vxdSetSensorRegister( 0x7B, 0xB0 );
        vxdSetSensorRegister( 0x7C, 0x80 );
        return 0;
    }

    /**
     * Writes one byte to a sensor register with a vendor OUT control request 0x22: wValue carries
     * the I2C device id, wIndex the register address and the buffer one data byte. The result is
     * stored in m_ErrorCode and returned.
     */
    private long vxdSetSensorRegister( int addr_3R, int value_3R ) {
        // This 2 is kept only if the interface call below throws; otherwise the transfer result
        // replaces it.
        m_ErrorCode = 2;

        byte pBuffer[] = new byte[4];
        pBuffer[0] = (byte) value_3R;

        int nDeviceId;
        int requestType;
        int request;
        int value;
        int index;
        byte[] buffer;
        int length;

        nDeviceId =  m_i2cParams.nDeviceId;
        requestType = UsbConstants.USB_DIR_OUT + UsbConstants.USB_TYPE_VENDOR;
        request = 0x22;

        value = nDeviceId;
        index = addr_3R;
        buffer = pBuffer;
        length = 1;

        m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(requestType, request, value, index, buffer, length);

        return m_ErrorCode;
    }

    /**
     * Sends vendor request 0x14 with no data; a nonzero result returns 2.
     */
    private long vxdResetCMOSImager() {
        long nError = 0;

        if (getSGUsbInterface().fduUSBControlMessage(UsbConstants.USB_DIR_OUT + UsbConstants.USB_TYPE_VENDOR,
                0x14, 0, 0, null, 0) != 0) {
            nError = 2;
            return nError;
        }

        return nError;
    }

    /**
     * Moves wLength bytes at wIndex 0x1C24, with OUT request 0x08 to write or IN request 0x09 to
     * read into pBuffer. The defaults set before the if are replaced in both branches.
     */
    private long vxdWriteIntgTime(byte[] pBuffer, int wLength, boolean bWrite) {

        int requestType = UsbConstants.USB_DIR_OUT + UsbConstants.USB_TYPE_VENDOR;
        int request = 0x08;
        int value = 0;
        int index = 0x1C24;
        byte[] buffer = pBuffer;
        int length = wLength;

        if (bWrite == true)
        {
            requestType = UsbConstants.USB_DIR_OUT + UsbConstants.USB_TYPE_VENDOR;
            request = 0x08;
        }
        else
        {
            requestType = UsbConstants.USB_DIR_IN + UsbConstants.USB_TYPE_VENDOR;
            request = 0x09;
        }
        index = 0x1C24;
        buffer = pBuffer;
        length = wLength;

        return m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(requestType, request, value, index, buffer, length);

    }

    /**
     * Reading shares the write path with bWrite = false, which selects the IN request 0x09.
     */
    private long vxdReadIntgTime(byte[] pBuffer, int wLength) {
        return vxdWriteIntgTime(pBuffer, wLength, false);
    }

    /**
     * Writes data to a file of that name under the download folder, creating it if needed; any
     * exception is ignored.
     */
    private void DumpFile2( String path, byte[] data ) {
        try {

            File file = new File("/sdcard/Download/" + path);
            file.createNewFile();

            FileOutputStream fOut = new FileOutputStream(file);
            fOut.write(data, 0, data.length);
            fOut.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads one frame: start request, then a bulk read of dwSize rounded up to 512, then a stop
     * request. A null buffer returns 3 and a failed start returns its code before anything is
     * read.
     */
    private long vxdReadData( byte[] pBuffer, long dwSize, boolean bXDumpFrame ) {
        long nError;
        int dwTransferSize = this.m_transferParams.dwTransferSize;

        if( pBuffer == null ){
            nError = 3;
            return nError;
        }

        {
            // A failed start returns at once, so the stop request runs only after a successful
            // start.
            nError = this.vxdStartSendingImage(bXDumpFrame);
            if (nError != 0) return nError;
        }

        // round the read size up to a multiple of 512
        dwSize += 511;
        // 78000 becomes 78511, minus 78511 % 512 = 175, giving 78336 = 153 * 512, so pBuffer must
        // hold the rounded length.
        nError = this.vxdReadStream( pBuffer, (int)(dwSize - (dwSize % 512)), this.m_transferParams.dwTransferSize );

        // The stop request runs even after a failed read, and a stop failure takes precedence over
        // the read's code.
        long nError2 = this.vxdStopSendingImage();
        if (nError2 != 0) return nError2;

        return nError;
    }

    /**
     * Starts image sending with vendor request 0x03 when a frame dump is wanted and 0x01
     * otherwise; a failed request returns 2.
     */
    protected long vxdStartSendingImage(boolean bXDumpFrame)
    {
        long nError = 0;

        int requestType;
        int request;
        int value;
        int index;
        byte[] buffer = null;
        int length;

        requestType = UsbConstants.USB_DIR_OUT + UsbConstants.USB_TYPE_VENDOR;
        if(bXDumpFrame) request = 0x03;
        else request = 0x01;

        value = 0;
        index = 0;
        length = 0;

        if (getSGUsbInterface().fduUSBControlMessage(requestType, request, value, index, buffer, length) != 0)
        {
            nError = 2;
            return nError;
        }

        return nError;
    }

    // invoke in vxdReadData
    private long vxdReadStream(byte[] pBuffer, int dwSize, int dwTransferSize) {
        // Fills pBuffer with dwSize bytes using bulk reads of at most dwTransferSize bytes. A
        // 307200-byte read with 76800-byte chunks takes four reads, and a negative bulk result
        // stops the loop with 53.
        byte [] usbbuffer = new byte [ dwTransferSize ];
        long nError = 0;
        int dwReadCount = 0;
        int dwBulkReadRet = 0;
        int dwValidReadCount = 0;

        for ( dwReadCount = 0; dwReadCount < dwSize; ) {
            // The last chunk is shortened to the remaining bytes, so 78336 bytes read in chunks of
            // 76800 end with a 1536-byte read.
            if ( (dwReadCount + dwTransferSize) > dwSize )
                dwTransferSize = dwSize - dwReadCount;

            dwBulkReadRet = getSGUsbInterface().fduUSBBulkRead(dwTransferSize, usbbuffer);

            if( dwBulkReadRet < 0 ) {
                nError = 53;
                break;
            }

            // Bytes land right after the data already received, so a short read is followed by
            // another request for the remaining count.
            for( int i = 0; i < dwBulkReadRet; i++ ) {
                pBuffer[ dwValidReadCount + i ] = usbbuffer[i];
            }

            dwReadCount += dwBulkReadRet;
            dwValidReadCount += dwBulkReadRet;
        }

        return nError;
    }

    /**
     * Reads four status bytes with vendor IN request 0x16: a first byte of 0 sets the flag true, 1
     * sets it false, and any other value leaves the caller's flag as it was.
     */
    private long vxdCheckLiveFinger( boolean[] pbFingerDetect ) {

        int requestType;
        int request;
        int value;
        int index;
        byte[] buffer = new byte[4];
        int length;

        requestType = UsbConstants.USB_DIR_IN + UsbConstants.USB_TYPE_VENDOR;
        request = 0x16;
        value = 0;
        index = 0;

        length = 4;

        m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(requestType, request, value, index, buffer, length);

        // The buffer is examined even when the transfer failed, when it still holds the zeros it
        // was created with and reports a finger.
        if (buffer[0] == (byte) 0x0)
        {
            pbFingerDetect[0] = true;
        }
        else if (buffer[0] == (byte) 0x1)
        {
            pbFingerDetect[0] = false;
        }

        return m_ErrorCode;

    }

    /**
     * bApplySoftwareGain is ignored; only the register write happens.
     */
    private long vxdSetGainValue( int gainVal, boolean bApplySoftwareGain ) {
        return vxdSetGainValue(gainVal);
    }
    private long vxdSetGainValue( int gainVal ) {
        // Only the low 8 bits are written, so gain 300 writes 300 & 0xff = 44.
        return vxdSetSensorRegister( 0x32, (byte) (gainVal & 0xff) );
    }

    /**
     * Writes the 16-bit exposure through the two exposure registers, either directly or through
     * vxdSetExposureByCommand, which writes the same registers.
     */
    private long vxdSetExposure( long dwExpoCount, boolean bByRegister ) {
        long nError = 0;

        // The register branch is taken when asked for or when the recorded firmware version is
        // below 0x2203.
        if( (bByRegister) || m_deviceIdInfo.dwFwVersion < 0x2203 ) {
            // An exposure of 600 = 0x258 writes 0x02 to the high register and then 0x58 to the low
            // one; bits above 16 are dropped.
            nError = vxdSetSensorRegister( I2C_EXPO_H, (byte)((dwExpoCount & 0xFFFF) >> 8) );	//3R, 4R, 5R
            if( nError == 0 )
                nError = vxdSetSensorRegister( I2C_EXPO_L, (byte)(dwExpoCount & 0xFF) );
        } else {
            nError = this.vxdSetExposureByCommand( dwExpoCount );
        }

        return nError;
    }

    /**
     * The low byte is written only if the high byte write succeeded, so a failure leaves at most
     * the high byte changed.
     */
    @Override
    protected long vxdSetExposureByCommand(long dwExpoCount) {
        long nError = 0;

        nError = vxdSetSensorRegister( I2C_EXPO_H, (byte)((dwExpoCount & 0xFFFF) >> 8) );	//3R, 4R, 5R
        if( nError == 0 )
            nError = vxdSetSensorRegister( I2C_EXPO_L, (byte)(dwExpoCount & 0xFF) );

        return nError;
    }

    /**
     * Sends vendor request 0x05 with value 1; a nonzero result returns 51.
     */
    public long vxdDumpFrame() {
        long nError = 0;

        if (getSGUsbInterface().fduUSBControlMessage( UsbConstants.USB_DIR_OUT + UsbConstants.USB_TYPE_VENDOR,
                0x05, 1, 0, null, 0 ) != 0)
            nError = 51;

        return nError;
    }

    // method for firmware data

    @Override
    public long WriteFWData(byte[] data, int dwSize, boolean bWrite) {
        // Transfers firmware data from offset 0.
        return vxdWriteFWData(0, data, dwSize, bWrite);
    }

    /**
     * Same transfer with a caller-chosen offset added to the firmware base address.
     */
    @Override
    public long WriteFWData(int offset, byte[] data, int dwSize, boolean bWrite) {
        return vxdWriteFWData( offset, data, dwSize, bWrite );
    }

    // implement prototypes of ISensor vxd compatibility
    public long vxdWriteFWData(int offset, byte[] data, int dwSize, boolean bWrite) {
        // Moves dwSize bytes of firmware data in chunks of at most 4096 bytes, OUT when bWrite is
        // set and IN otherwise, both with request 0x08. The data array must hold dwSize bytes, and
        // a failed chunk returns 51 after the earlier chunks have already moved.
        long nError = 0;
        int bReadEnd, dwLenToBeTransferred;
        int requestType;
        int request;
        int bValue = 0;
        int wIndex;
        byte[] pBuffer;
        int dwSizeTemp = dwSize;
        bReadEnd = 0;
        // From here dwSize counts the bytes already scheduled and dwSizeTemp the bytes still left.
        dwSize = 0;
        dwLenToBeTransferred = 0;
        int nPos = 0;
        do {
            if (bWrite) requestType = UsbConstants.USB_DIR_OUT + UsbConstants.USB_TYPE_VENDOR;
            else requestType = UsbConstants.USB_DIR_IN + UsbConstants.USB_TYPE_VENDOR;
            request = 0x08;  //CMD_MEMORY_WRITE
            // The address advances by the bytes done: with offset 0, chunks start at 0x2000,
            // 0x3000 and 0x4000.
            wIndex = SEEPROM_ADDR_FIRMWARE_DATA + offset + dwSize;
            // 10000 bytes go as 4096, 4096 and a final 1808, and the final chunk ends the loop.
            if (dwSizeTemp > MAX_ONETIME_CONTROL_DATA_LENGTH) {
                dwLenToBeTransferred = MAX_ONETIME_CONTROL_DATA_LENGTH;
                dwSize += dwLenToBeTransferred;
                dwSizeTemp -= dwLenToBeTransferred;
            } else {
                bReadEnd = 1;
                dwLenToBeTransferred = dwSizeTemp;
                dwSize += dwLenToBeTransferred;
            }

            pBuffer = new byte[dwLenToBeTransferred];
            // Only writes fill the chunk from data; reads send an empty buffer for the device to
            // fill.
            if (bWrite) {
                for (int i = 0; i < dwLenToBeTransferred; i++) {
                    pBuffer[i] = data[nPos + i];
                }
            }
            m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(requestType, request, bValue, wIndex,
                    pBuffer, dwLenToBeTransferred);
            // The transfer result stays in m_ErrorCode while the method returns 51.
            if (m_ErrorCode != 0) {
                nError = 51;
                return nError;
            }

            // Each chunk is copied back into data, which stores the bytes read and leaves written
            // bytes unchanged.
            for (int i = 0; i < dwLenToBeTransferred; i++) {
                data[nPos + i] = pBuffer[i];
            }

            nPos += dwLenToBeTransferred;
        } while (bReadEnd == 0);

        return nError;
    }

    /**
     * Reports 4 for every code and leaves data untouched.
     */
    @Override
    public long SetGetData(int code, byte[] data) {
        return 4;
    }


    /**
     * Receives the firmware data buffer and each m_imageInfo field in the order initDevice passes
     * them; a nonzero result stops device setup.
     */
    private native long jniInitDevice(
            byte [] fwData,
            int nYFix,
            long dwDpi,
            int dwContrast,
            int dwBrightness,
            long dwExposure,
            int dwGain,
            long dwFrameX,
            long dwFrameY,
            int dwFrameSize,
            int dwFrameWidth,
            int dwFrameHeight,
            int dwImageSize,
            int dwImageWidth,
            int dwImageHeight,
            int nBackgroundImageMean,
            int nExposureSaturated);

    /**
     * Used by doModify to turn a raw frame in buffer into an image in out.
     */
    private native long jniDoModify(byte[] buffer, byte[] out);

    /**
     * Supplies the exposure SetBrightnessTable applies before timing a frame read.
     */
    private native long jniBrightnessUtilGetDefaultExposure(int nDeviceModel, int nCmosType);
    /**
     * Fills pBrightnessTable with MAX_BRIGHTNESS + 1 exposures; a false result makes
     * SetBrightnessTable return 3.
     */
    private native boolean jniBrightnessUtilGetBrightnessRange(int nDeviceModel, int nCmosType, int nTimeOfCapture,
                                                               int nExposureTimeOfExactBackground, int[] pBrightnessTable);

    /**
     * Gives the score that getImageEx compares with the 0..100 quality.
     */
    private native int IprocUtilCheckImageQuality2( int dwWidth, int dwHeight, byte[] pImageBuffer );
}
