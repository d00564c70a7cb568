/*
 * Drives a USB fingerprint sensor through an ISensor base class: it opens the device, programs
 * sensor registers with vendor control messages, reads firmware data, builds brightness and gain
 * tables, and captures frames with bulk reads, handing processing to the native jnisgfdu08
 * library. openDevice must succeed before any capture, because its initDevice chain creates
 * m_pFwData, the tables and m_pSmartCapture3, which getImage and getImageEx use. Shared state
 * lives in m_imageInfo (geometry, buffers, brightness, exposure, gain), the brightness tables and
 * the inherited m_ErrorCode. Results are long status codes, with 0 for success.
 */
package ValdaTor.Driver;

import java.lang.reflect.Array;

public class Fdu08ISensor extends ISensor {

	/**
	 * Log tag; SetWindowRegister passes the same text as a literal instead of this constant.
	 */
	private static final String TAG = "ValdaTor.Driver.Fdu08ISensor";

	/**
	 * Holds what Open() returned, that is the result of jniIsensor_Create, recorded by the
	 * constructor.
	 */
	public long jniLoadStatus;
	/**
	 * Copied into m_i2cParams.nDeviceId and sent as the wValue of every register write in
	 * vxdSetSensorRegister.
	 */
	private static final int I2C_DEVID_SENSOR = 0x37;
	private static final int I2C_ADDRMODE_BYTE = 0x00;
	private static final int I2C_ADDRMODE_WORD = 0x01;
	/**
	 * Besides being the starting brightness, initBrightness uses it as the lowest table index it
	 * reads.
	 */
	private static final int DEFAULT_BRIGHTNESS = 50;
	private static final int DEFAULT_CONTRAST = 0;
	private static final int DEFAULT_GAIN = 64;
	private static final int DEFAULT_GLOBAL_SATURATION = 64;
	/**
	 * Highest brightness index; the tables have 101 entries so that indexes 0 through 100
	 * inclusive are valid.
	 */
	private static final int MAX_BRIGHTNESS = 100;
	private static final int MAX_GAIN = 208;
	private static final int MAX_GLOBAL_SATURATION = 208;
	private static final int GA_VDH_H = 0x47;
	private static final int GA_VDH_L = 0x48;
	private static final int GA_VDS_H = 0x45;
	private static final int GA_VDS_L = 0x46;
	private static final int GA_HDW_H = 0x43;
	private static final int GA_HDW_L = 0x44;
	private static final int GA_HDS_H = 0x41;
	private static final int GA_HDS_L = 0x42;
	private static final int IMAGE_WIDTH_ON_CMOS_DEFAULT = 1500;
	private static final int IMAGE_HEIGHT_ON_CMOS_DEFAULT = 1200;
	private static final int IMAGE_X_ON_CMOS_DEFAULT = 100;
	private static final int IMAGE_Y_ON_CMOS_DEFAULT = 200;
	/**
	 * Base device address added to every firmware-data transfer in vxdWriteFWData.
	 */
	private static final int SEEPROM_ADDR_FIRMWARE_DATA = 0x2000;
	private static final int I2C_EXPO_H = 0x30;
	private static final int I2C_EXPO_L = 0x31;
	/**
	 * Lower bound for SetGainTable; firmware gain_value replaces it only when it is at least this
	 * value.
	 */
	private static final int MIN_GAIN = 64;
	/**
	 * Largest payload of one control transfer; vxdWriteFWData splits longer requests into pieces
	 * of this size.
	 */
	private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 4096;
	private static final int MAX_DEVS = 10;
	private static final int SN_LEN = 15;
	private static final int NUM_INTGTIME = 20;
	private static final int FAP20_ARRAY_SIZE = 76800;
	private static final int FAP20_IMAGE_WIDTH = 300;
	private static final int FAP20_IMAGE_HEIGHT = 400;
	private static final int FAP20_BACKGROUND_IMAGE_WIDTH = 150;
	private static final int FAP20_BACKGROUND_IMAGE_HEIGHT = 100;
	/**
	 * Block size for each bulk read, stored in m_transferParams.dwTransferSize.
	 */
	private static final int GC2145_ARRAY_SIZE = 76800;
	private static final int GC2145_IMAGE_WIDTH = 300;
	private static final int GC2145_IMAGE_HEIGHT = 400;
	private static final int GC2145_MAX_IMAGE_WIDTH = 1600;
	private static final int GC2145_MAX_IMAGE_HEIGHT = 1200;
	private static final int BACKGROUND_IMAGE_WIDTH = 150;
	private static final int BACKGROUND_IMAGE_HEIGHT = 100;
	private static final int GC2145_FRAME_WIDTH = 1400;
	private static final int GC2145_FRAME_HEIGHT = 1000;
	private static final int GC2145_START_X = 0;
	private static final int GC2145_START_Y = 0;
	private static final int SRC_WIDTH = 1400;
	private static final int SRC_HEIGHT = 1000;
	private static final int WIDTH_IMAGE_TUNING = 1400;
	private static final int HEIGHT_IMAGE_TUNING = 1000;
	private static final int MAX_IMAGE_WIDTH = 1600;
	private static final int MAX_IMAGE_HEIGHT = 1200;
	private static final int MAX_GET_IMAGE_EX_WIDTH = 1400;
	private static final int MAX_GET_IMAGE_EX_HEIGHT = 1000;
	/**
	 * Length of m_byGains; SetGainTable divides the gain span into this many steps.
	 */
	private static final int MAX_GAIN_TABLE = 80;
	private static final int MAX_GAIN_8 = 70;
	/**
	 * Upper exposure value. setExposureEx caps to it, and GetExposureTimeGainBase searches for the
	 * first table entry not above it.
	 */
	private static final int MAX_EXPOSURE_TIME = 1200;
	private static final int GC2145_I2C_DEVID_SENSOR = 0x37;
	private int m_nDeviceModel;
	private int m_nCmosType;
	private boolean m_bModifyImage;
	private boolean m_bBlendImage;
	private boolean m_bIsFinger;
	/**
	 * Capture time in milliseconds, either measured by getTimeOfCapture or fixed at 60, stored by
	 * SetBrightnessTable and copied into smart-capture details.
	 */
	private long m_dwSpeedOfCapture;
	/**
	 * Integration time per brightness level 0..100, filled from the native range function in
	 * SetBrightnessTable and read by getIntegrationTime.
	 */
	private int[] m_dwBrightnesses;
	/**
	 * Twice each entry of m_dwBrightnesses; setExposureEx uses it when the current brightness is
	 * 10 or lower.
	 */
	private int[] m_dwBrightnessesEx;
	Fdu08ISensor.TRANSFER_PARAMS m_transferParams;
	private boolean m_bUseSmartCapture;
	/**
	 * Created once by CreateSmartCaptureObj and kept across reopen; it is null before a successful
	 * initDevice and after close, and getImage and getImageEx dereference it without a check.
	 */
	private SmartCapture3Fdu08 m_pSmartCapture3;
	private boolean m_bTurnOnIRLed;
	I2C_PARAMS m_i2cParams;
	private Fdu08ISensor.FP_IMAGE_INFO m_imageInfo;
	private Fdu08ISensor.DEVICE_ID_INFO m_deviceIdInfo;
	/**
	 * Initialized in CreateSmartCaptureObj with the serial number and image size, then passed to
	 * the smart-capture constructor.
	 */
	private FakeDetectFdu08 m_pFakeDetector;
	/**
	 * Starts at 1 and is clamped to at most 9 by SetFakeDetectionLevel; passed to detector init
	 * and to every smart-capture GetImage call.
	 */
	private int m_nFakeDetectionLevel;
	/**
	 * When false, setExposureEx writes nothing to the sensor but still records the requested
	 * exposure.
	 */
	private boolean m_bGainControl;
	private boolean m_bSpoofReject;
	private boolean m_bSharpness;
	/**
	 * Gain bounds that SetGainTable interpolates between.
	 */
	private int m_nMinGain;
	private int m_nMaxGain;
	/**
	 * Replaced on each ReadFirmwareData call; its window, gain_value and exposure_time drive frame
	 * geometry, the gain table and the brightness range.
	 */
	Fdu08FwData m_pFwData;
	/**
	 * Filled by getDeviceInfo during initDevice; its deviceSN keys both the firmware read and the
	 * fake detector.
	 */
	DeviceInfoParam m_deviceInfo2;
	/**
	 * Last value given to setBrightnessEx; setExposureEx reads it to pick the saturation and the
	 * exposure source.
	 */
	int m_curBrightness;
	byte[] m_byGains;
	/**
	 * Four bytes filled by GetBackLedValueEEPROM.
	 */
	byte[] m_byBackLedValues;
	/**
	 * Passed to the SmartCapture3Fdu08 constructor as it stands, so it is null there unless
	 * SetSmartCaptureDetails ran earlier.
	 */
	SmartCapture3Fdu08.SMART_CAPTURE3_DETAIL m_pSc3Details;

	static {
		// Runs once at class initialization; if the library cannot be loaded, class initialization
		// fails and no instance can be created.
		System.loadLibrary("jnisgfdu08");
	}

	/**
	 * Fills brightnesses with 101 entries and returns false on failure, which SetBrightnessTable
	 * turns into status 3.
	 */
	private native boolean jniBrightnessUtilGetBrightnessRange(int deviceModel, int cmosType, int captureSpeed, int exposureTime, int[] brightnesses);

	/**
	 * Its result is written to the sensor before the capture is timed in SetBrightnessTable.
	 */
	private native long jniBrightnessUtilGetDefaultExposure(int deviceModel, int cmosType);

	/**
	 * Converts a raw frame into the output image; called when captureImage or ReadImage is asked
	 * for bColor output.
	 */
	private native long jniDoModify(byte[] rawImage, byte[] image);

	private native void Bayer2GrayConvertGreen(int width, int height, byte[] image);

	private native void BlcPixelCompensation(byte[] image, int width, int height, long value);

	/**
	 * Flips the frame in place; ReadImage applies it after every successful read.
	 */
	private native int IprocUtilUpsideDown(int width, int height, byte[] image);

	private native void IprocUtilUnsharpMask(int width, int height, byte[] image);

	/**
	 * Returns a score that getImageEx compares against the clamped minimum quality.
	 */
	private native int IprocUtilCheckImageQuality2(int width, int height, byte[] image);

	/**
	 * Receives the firmware buffer and every m_imageInfo field as they stand at the time of the
	 * call; initDevice treats 0 as success.
	 */
	private native long jniInitDevice(byte[] fwData, int nYFix, long dwDPI, int dwContrast, int dwBrightness, long dwExposure, int dwGain, long dwFrameX, long dwFrameY, int dwFrameSize, int dwFrameWidth, int dwFrameHeight, int dwImageSize, int dwImageWidth, int dwImageHeight, int nBackgroundImageMean, int nExposureSaturated);

	private native long jniIsensor_Create();

	private native long jniIsensor_Terminate();

	/**
	 * Creates the native instance, resets members and installs default geometry, but does not open
	 * the device; openDevice does that.
	 */
	public Fdu08ISensor() {
		this.jniLoadStatus = this.Open();
		this.initMembers();
		this.m_nDeviceModel = 10;
		// Replaces the 0 that initMembers sets; this type value goes to the native brightness
		// functions and the fake detector.
		this.m_nCmosType = 6;
		this.m_i2cParams = new I2C_PARAMS();
		this.m_i2cParams.nDeviceId = I2C_DEVID_SENSOR;
		// Replaces the transfer parameters initMembers already made, with the same block size.
		this.m_transferParams = new TRANSFER_PARAMS();
		this.m_transferParams.dwTransferSize = GC2145_ARRAY_SIZE;
		FP_IMAGE_INFO info = new FP_IMAGE_INFO();
		info.dwBrightness = DEFAULT_BRIGHTNESS;
		info.dwContrast = DEFAULT_CONTRAST;
		info.dwGain = DEFAULT_GAIN;
		info.dwDPI = 500L;
		info.frameBuffer = null;
		info.imageBuffer = null;
		info.dwFrameWidth = GC2145_FRAME_WIDTH;
		info.dwFrameHeight = GC2145_FRAME_HEIGHT;
		info.dwImageWidth = GC2145_IMAGE_WIDTH;
		info.dwImageHeight = GC2145_IMAGE_HEIGHT;
		// setImageInfo recomputes sizes from the dimensions: 300*400 gives 120000 bytes for the
		// image and background buffers, and 1400*1000 gives a 1,400,000-byte frame buffer. nYFix,
		// exposure and frame x/y stay 0.
		this.setImageInfo(info);
		// Inherited flag from ISensor.
		this.m_UseSensor_LED = true;
	}

	public long Open() {
		return this.jniIsensor_Create();
	}

	/**
	 * Closes USB first, which turns the LED off, then drops buffers and helpers, then terminates
	 * the native side. Afterwards most fields are null, so later calls on this object fail.
	 */
	public long close() {
		this.closeDevice();
		this.clearImageInfo();
		this.releaseMembers();
		this.m_i2cParams = null;
		this.m_transferParams = null;
		return this.jniIsensor_Terminate();
	}

	/**
	 * Only delegates to the superclass; native termination happens only through close.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Resets every per-device field to defaults; the constructor calls it right after Open and
	 * then overrides the model, type and geometry.
	 */
	private void initMembers() {
		this.m_deviceIdInfo = new Fdu08ISensor.DEVICE_ID_INFO();
		this.m_deviceIdInfo.nInstance = -1;
		this.m_imageInfo = new Fdu08ISensor.FP_IMAGE_INFO();
		this.m_deviceInfo2 = new DeviceInfoParam();
		this.m_byBackLedValues = new byte[4];

		for (int i = 0; i < 4; ++i) {
			this.m_byBackLedValues[i] = 0;
		}

		// 101 slots so that brightness values 0..100 index directly.
		this.m_dwBrightnesses = new int[101];

		for (int i = 0; i < 101; ++i) {
			this.m_dwBrightnesses[i] = 0;
		}

		this.m_dwBrightnessesEx = new int[101];

		for (int i = 0; i < 101; ++i) {
			this.m_dwBrightnessesEx[i] = 0;
		}

		this.m_byGains = new byte[MAX_GAIN_TABLE];
		this.m_bModifyImage = true;
		this.m_bBlendImage = true;
		this.m_bIsFinger = false;
		this.m_nDeviceModel = 10;
		this.m_nCmosType = 0;
		this.m_dwSpeedOfCapture = 0L;
		this.m_pFakeDetector = new FakeDetectFdu08();
		this.m_pSmartCapture3 = null;
		this.m_nFakeDetectionLevel = 1;
		this.m_bTurnOnIRLed = false;
		// Default for the auto-LED argument that getImage(byte[]) and getImageEx pass on;
		// writeData index 5 changes it.
		this.m_bUseSmartCapture = true;
		this.m_ErrorCode = 0L;
		this.m_pFwData = null;
		this.m_bGainControl = true;
		this.m_nMinGain = MIN_GAIN;
		this.m_nMaxGain = MAX_GAIN;
		this.m_bSharpness = true;
		this.m_pSc3Details = null;
		this.m_bSpoofReject = false;
		this.m_transferParams = new TRANSFER_PARAMS();
		this.m_transferParams.dwTransferSize = GC2145_ARRAY_SIZE;
	}

	/**
	 * Closes the smart-capture and fake-detector helpers before dropping them so their own
	 * resources are released; System.gc is only a request to the runtime.
	 */
	private void releaseMembers() {
		this.m_deviceIdInfo = null;
		this.m_imageInfo = null;
		this.m_deviceInfo2 = null;
		this.m_byBackLedValues = null;
		this.m_dwBrightnesses = null;
		this.m_byGains = null;
		if (this.m_pSmartCapture3 != null) {
			this.m_pSmartCapture3.close();
		}

		this.m_pSmartCapture3 = null;
		if (this.m_pFakeDetector != null) {
			this.m_pFakeDetector.close();
		}

		this.m_pFakeDetector = null;
		this.m_transferParams = null;
		System.gc();
	}

	/**
	 * Returns 3 on null. Otherwise it copies every field, then ignores the incoming sizes,
	 * recomputes them as width*height and allocates fresh buffers of those sizes, so the sizes and
	 * buffer lengths match when it returns.
	 */
	private long setImageInfo(Fdu08ISensor.FP_IMAGE_INFO pImageInfo) {
		if (pImageInfo == null) {
			return 3L;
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
			this.m_imageInfo.dwImageSize = this.m_imageInfo.dwImageWidth * this.m_imageInfo.dwImageHeight;
			this.m_imageInfo.imageBuffer = new byte[this.m_imageInfo.dwImageSize];
			this.m_imageInfo.backgroundImage = new byte[this.m_imageInfo.dwImageSize];
			this.m_imageInfo.dwFrameSize = this.m_imageInfo.dwFrameWidth * this.m_imageInfo.dwFrameHeight;
			this.m_imageInfo.frameBuffer = new byte[this.m_imageInfo.dwFrameSize];
			return 0L;
		}
	}

	/**
	 * Drops only the buffers; the dimensions stay in m_imageInfo.
	 */
	private void clearImageInfo() {
		if (this.m_imageInfo != null) {
			this.m_imageInfo.backgroundImage = null;
			this.m_imageInfo.imageBuffer = null;
			this.m_imageInfo.frameBuffer = null;
		}

		System.gc();
	}

	/**
	 * 61 is also the code openDevice returns for an unsupported product id.
	 */
	private long NotSupported() {
		return this.m_ErrorCode = 61L;
	}

	/**
	 * Order matters. Sensor registers go first, then device info (which supplies the serial used
	 * to read firmware data), then native init with the image info, then frame window and features
	 * from firmware, then smart capture and brightness. Each later step runs only if the earlier
	 * ones returned 0. The version-dependent register writes do not affect status.
	 */
	private long initDevice() {
		long status = 0L;
		// vxdInitSensorReg returns 0 whatever its writes report, so this step does not stop the
		// chain.
		status = this.InitSensorReg();
		// Five register/value pairs: firmware version 4096 gets the first two, 4097 and above get
		// all five, and lower versions get none. The results of these writes are ignored.
		byte[][] regs = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{5, 2});
		regs[0][0] = -2;
		regs[0][1] = 0;
		regs[1][0] = 8;
		regs[1][1] = 32;
		regs[2][0] = -9;
		regs[2][1] = 29;
		regs[3][0] = -8;
		regs[3][1] = -126;
		regs[4][0] = -6;
		regs[4][1] = 48;
		// dwFwVersion was set by openDevice just before this call.
		if (this.m_deviceIdInfo.dwFwVersion == 4096L) {
			this.vxdSetSensorRegister(regs[0][0], regs[0][1]);
			this.vxdSetSensorRegister(regs[1][0], regs[1][1]);
		} else if (this.m_deviceIdInfo.dwFwVersion >= 4097L) {
			for (int i = 0; i < regs.length; ++i) {
				this.vxdSetSensorRegister(regs[i][0], regs[i][1]);
			}
		}

		if (status == 0L) {
			// Its status is ignored, but it fills deviceSN, which ReadFirmwareData needs next.
			this.getDeviceInfo(this.m_deviceInfo2);
		}

		if (status == 0L) {
			status = this.ReadFirmwareData();
		}

		if (status == 0L) {
			// m_pFwData is non-null here because ReadFirmwareData returned 0; native init still
			// sees the constructor's frame geometry.
			status = this.jniInitDevice(this.m_pFwData.GetFwDataInternalBuffer(), this.m_imageInfo.nYFix, this.m_imageInfo.dwDPI, this.m_imageInfo.dwContrast, this.m_imageInfo.dwBrightness, this.m_imageInfo.dwExposure, this.m_imageInfo.dwGain, this.m_imageInfo.dwFrameX, this.m_imageInfo.dwFrameY, this.m_imageInfo.dwFrameSize, this.m_imageInfo.dwFrameWidth, this.m_imageInfo.dwFrameHeight, this.m_imageInfo.dwImageSize, this.m_imageInfo.dwImageWidth, this.m_imageInfo.dwImageHeight, this.m_imageInfo.nBackgroundImageMean, this.m_imageInfo.nExposureSaturated);
			if (status == 0L) {
				// Replaces the frame geometry and buffer with the firmware window after native
				// init.
				this.SetFrameWindow(this.m_pFwData.GetFwData());
				this.SetFeatures(this.m_pFwData.GetFwData());
			}
		}

		if (status == 0L) {
			// Must follow the firmware read, since it uses the firmware gain_value and
			// exposure_time.
			status = this.CreateSmartCaptureObj();
		}

		if (status == 0L) {
			// Pushes the firmware frame window to the sensor registers.
			status = this.InitDeviceEx();
		}

		if (status == 0L) {
			this.RetrieveConfig();
		}

		if (status == 0L) {
			// Relies on the brightness tables filled by CreateSmartCaptureObj.
			status = this.initBrightness();
		}

		return status;
	}

	/**
	 * Uses table index max(brightness, 50); for brightness 30 it reads entry 50. setBrightnessEx
	 * first sets exposure from the brightness itself, then the direct exposure and gain writes
	 * override it. It returns 0 whatever the writes report, and brightness above 100 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private long initBrightness() {
		int brightness = this.m_imageInfo.dwBrightness;
		long integrationTime = this.m_dwBrightnesses[brightness < DEFAULT_BRIGHTNESS ? DEFAULT_BRIGHTNESS : brightness];
		int gain = this.m_imageInfo.dwGain;
		this.setBrightnessEx(brightness, false);
		this.setGainValueEx(gain);
		this.vxdSetExposure(integrationTime, true);
		this.vxdSetGainValue(gain, true);
		return 0L;
	}

	private long ReadFirmwareData() {
		// Returns 2 when Read reports false; the serial number comes from getDeviceInfo earlier in
		// initDevice.
		this.m_pFwData = new Fdu08FwData(this, this.m_deviceInfo2.deviceSN);
		return this.m_pFwData.Read(new boolean[]{false}) ? 0L : 2L;
	}

	private void SetFeatures(Fdu08FwData.FW_DATA fwData) {
	}

	/**
	 * Returns width + imageX; for width 100 and imageX 200 that is 300.
	 */
	private int XPOS_ON_CMOS(int width, int imageWidth, int imageX) {
		return width + imageX;
	}

	/**
	 * For height 100, imageHeight 400 and imageY 200: 1000 - 100 - 400 + 200 = 700.
	 */
	private int YPOS_ON_CMOS(int height, int imageHeight, int imageY) {
		return 1000 - height - imageHeight + imageY;
	}

	/**
	 * A firmware gain_value below 64 leaves the defaults. With 80, dwGain and m_nMinGain become 80
	 * and the gain table spans 80..208. The smart-capture object is built only when the table and
	 * detector steps succeed and none exists yet.
	 */
	private long CreateSmartCaptureObj() {
		long status = 0L;
		if (this.m_pFwData.GetFwData().gain_value >= MIN_GAIN) {
			this.m_imageInfo.dwGain = this.m_pFwData.GetFwData().gain_value;
			this.m_nMinGain = this.m_pFwData.GetFwData().gain_value;
		}

		this.SetGainTable();
		status = this.SetBrightnessTable(this.m_nDeviceModel, this.m_nCmosType);
		if (status == 0L) {
			status = this.m_pFakeDetector.initialize(this, this.m_nDeviceModel, this.m_nCmosType, this.m_imageInfo.dwImageWidth, this.m_imageInfo.dwImageHeight, this.m_nFakeDetectionLevel, this.m_deviceInfo2.deviceSN, false);
		}


		if (status == 0L && this.m_pSmartCapture3 == null) {
			this.m_pSmartCapture3 = new SmartCapture3Fdu08(this.m_pFakeDetector, this.m_pSc3Details);
		}

		return status;
	}

	private long SetSmartCaptureDetails() {
		// For imageSize 120000 this is length() plus 359999, with room for three images.
		int dataSize = SmartCapture3Fdu08.SMART_CAPTURE3_DETAIL.length() + this.m_imageInfo.dwImageSize * 3 - 1;
		this.m_pSc3Details = new SmartCapture3Fdu08.SMART_CAPTURE3_DETAIL();
		this.m_pSc3Details.images = new byte[this.m_imageInfo.dwImageSize * 3];
		this.m_pSc3Details.size = dataSize;
		this.m_pSc3Details.version = 2;
		this.m_pSc3Details.capture_speed = this.m_dwSpeedOfCapture;
		this.m_pSc3Details.num_of_brightnesses = 11;

		// Samples every tenth table entry, indexes 0, 10, ..., 100, which gives the 11 values.
		for (int i = 0; i < this.m_pSc3Details.num_of_brightnesses; ++i) {
			this.m_pSc3Details.brightnesses[i] = this.m_dwBrightnesses[i * 10];
		}

		this.m_pSc3Details.image_height = this.m_imageInfo.dwImageHeight;
		this.m_pSc3Details.image_width = this.m_imageInfo.dwImageWidth;
		this.m_pSc3Details.image_size = this.m_imageInfo.dwImageSize;
		this.m_pSc3Details.num_of_images = 3;
		return 0L;
	}

	/**
	 * The firmware window sets frame position and size; InitDeviceEx later sends x and y to the
	 * sensor after casting them to int.
	 */
	private void SetFrameWindow(Fdu08FwData.FW_DATA fwData) {
		this.m_imageInfo.dwFrameX = fwData.window.x;
		this.m_imageInfo.dwFrameY = fwData.window.y;
		this.m_imageInfo.dwFrameWidth = fwData.window.width;
		this.m_imageInfo.dwFrameHeight = fwData.window.height;
		// For a 1400x1000 window the size is 1,400,000, and the buffer becomes 2735*512 =
		// 1,400,320 bytes, which matches the rounded length vxdReadData reads.
		this.m_imageInfo.dwFrameSize = this.m_imageInfo.dwFrameWidth * this.m_imageInfo.dwFrameHeight;
		// The frame buffer takes the window's frame as read: rounded up to 512 bytes.
		this.m_imageInfo.frameBuffer = new byte[(this.m_imageInfo.dwFrameSize + 511) / 512 * 512];
	}

	private long InitDeviceEx() {
		this.SetFrameWindowPos((int) this.m_imageInfo.dwFrameX, (int) this.m_imageInfo.dwFrameY, this.m_imageInfo.dwFrameWidth, this.m_imageInfo.dwFrameHeight);
		return 0L;
	}

	/**
	 * Fills pInfo from m_imageInfo and the USB descriptor, whose bcdDevice becomes FWVersion. Only
	 * the serial-number read's status is returned.
	 */
	public long getDeviceInfo(DeviceInfoParam pInfo) {
		long status = 0L;
		pInfo.comPort = 957;
		pInfo.comSpeed = 0;
		pInfo.imageWidth = this.m_imageInfo.dwImageWidth;
		pInfo.imageHeight = this.m_imageInfo.dwImageHeight;
		pInfo.contrast = this.m_imageInfo.dwContrast;
		pInfo.brightness = this.m_imageInfo.dwBrightness;
		pInfo.gain = this.m_imageInfo.dwGain;
		pInfo.imageDPI = (int) this.m_imageInfo.dwDPI;
		USBDeviceDescriptor ddesc = new USBDeviceDescriptor();
		this.getDeviceDescriptor(ddesc);
		pInfo.FWVersion = ddesc.bcdDevice;
		status = this.vxdReadSerialNum(pInfo.deviceSN);
		pInfo.deviceID = 0;
		return status;
	}

	/**
	 * Reads the four LED bytes into m_byBackLedValues.
	 */
	private long InitBackLedValue() {
		return this.GetBackLedValueEEPROM(this.m_byBackLedValues);
	}

	private long setIntegrationTime(long usecs) {
		return this.setIntegrationTimeEx(usecs);
	}

	/**
	 * Both exposure wrappers end in vxdSetExposure with the pass flag true.
	 */
	private long setIntegrationTimeEx(long usecs) {
		return this.vxdSetExposure(usecs);
	}

	/**
	 * The step is (max - min) / 80, and entry i is min + step*(i+1), truncated. For 64..208 the
	 * step is 1.8, entry 0 is 65 and entry 79 is 208. Values above 127 read back negative as
	 * signed bytes, for example 208 as -48.
	 */
	private void SetGainTable() {
		float adder = ((float) this.m_nMaxGain - (float) this.m_nMinGain) / MAX_GAIN_TABLE;
		int i = 0;

		for (int k = 1; i < MAX_GAIN_TABLE; ++k) {
			this.m_byGains[i] = (byte) ((int) (this.m_nMinGain + adder * k));
			++i;
		}

	}

	/**
	 * Writes the default exposure first so that the timed capture runs at it. If the native range
	 * fails, the tables stay unchanged and 3 is returned. m_dwSpeedOfCapture is stored even on
	 * failure.
	 */
	private long SetBrightnessTable(int deviceModel, int cmosType) {
		long ret = 0L;
		long[] dwSpeedOfCapture = new long[]{0L};
		int[] dwBrightnesses = new int[101];
		ret = this.setIntegrationTimeEx(this.jniBrightnessUtilGetDefaultExposure(deviceModel, cmosType));
		if (ret == 0L) {
			// Masks bits 12-15 of the firmware version. For example 0x3012 & 0xF000 = 0x3000, so a
			// fixed 60 ms is used instead of timing a read.
			if ((this.m_deviceIdInfo.dwFwVersion & 61440L) == 12288L) {
				dwSpeedOfCapture[0] = 60L;
			} else {
				ret = this.getTimeOfCapture(dwSpeedOfCapture);
			}
		}

		if (ret == 0L) {
			// Each entry is copied, and the Ex table gets it doubled.
			if (this.jniBrightnessUtilGetBrightnessRange(deviceModel, cmosType, (int) dwSpeedOfCapture[0], this.m_pFwData.GetFwData().exposure_time, dwBrightnesses)) {
				for (int i = 0; i <= MAX_BRIGHTNESS; ++i) {
					this.m_dwBrightnesses[i] = dwBrightnesses[i];
					this.m_dwBrightnessesEx[i] = dwBrightnesses[i] * 2;
				}
			} else {
				ret = 3L;
			}
		}

		this.m_dwSpeedOfCapture = dwSpeedOfCapture[0];
		return ret;
	}

	/**
	 * Returns 3 on null. Two dumpFrame calls run before the clock starts, so only the single read
	 * of dwFrameSize bytes is timed, in milliseconds from currentTimeMillis. The read's status is
	 * returned.
	 */
	private long getTimeOfCapture(long[] timeOfCapture) {
		long status = 0L;
		if (timeOfCapture == null) {
			return 3L;
		} else {
			long startTime = 0L;
			long endTime = 0L;
			long Duration = 0L;
			this.dumpFrame();
			this.dumpFrame();
			startTime = System.currentTimeMillis();
			status = this.vxdReadData(this.m_imageInfo.frameBuffer, this.m_imageInfo.dwFrameSize, false);
			endTime = System.currentTimeMillis();
			Duration += endTime - startTime;
			timeOfCapture[0] = Duration / 1L;
			return status;
		}
	}

	/**
	 * The requested value is clipped to the base exposure time and saturation is adjusted from the
	 * current brightness. At brightness 10 or below, the exposure is taken from the doubled table
	 * and saturation is reset to 64; otherwise it is capped at 1200. dwExposure records the
	 * requested value, not the one written.
	 */
	public long setExposureEx(long usecs, long millisecs) {
		long status = 0L;
		long requestedUsecs = usecs;
		if (this.m_bGainControl) {
			int[] baseExposureIndex = new int[1];
			long baseExposureTime = this.GetExposureTimeGainBase(baseExposureIndex);
			if (usecs > baseExposureTime) {
				usecs = baseExposureTime;
			}

			this.AdjustGlobalSaturation(this.m_curBrightness, baseExposureIndex);
			if (this.m_curBrightness <= 10) {
				usecs = this.m_dwBrightnessesEx[this.m_curBrightness];
				this.SetGlobalSaturation();
			} else if (usecs > MAX_EXPOSURE_TIME) {
				usecs = MAX_EXPOSURE_TIME;
			}

			status = this.setIntegrationTime(usecs);
		}

		if (status == 0L) {
			this.m_imageInfo.dwExposure = requestedUsecs;
		}

		return status;
	}

	/**
	 * Scans from index 0 upward for the first entry not above 1200. With none, the index stays -1
	 * and the time falls back to entry 50; AdjustGlobalSaturation then takes its default branch
	 * for any non-negative brightness.
	 */
	private long GetExposureTimeGainBase(int[] baseExposureIndex) {
		long baseExposureTime = this.m_dwBrightnesses[50];
		baseExposureIndex[0] = -1;

		for (int i = 0; i <= MAX_BRIGHTNESS; ++i) {
			if (MAX_EXPOSURE_TIME >= this.m_dwBrightnesses[i]) {
				baseExposureTime = this.m_dwBrightnesses[i];
				baseExposureIndex[0] = i;
				break;
			}
		}

		return baseExposureTime;
	}

	/**
	 * Below the base index, saturation rises linearly from 64 toward 208 at brightness 0. With
	 * base 20 and brightness 10: 64 + 10*144/20 = 136, stored as byte -120, whose bits reach the
	 * register unchanged. The division runs only when curBrightness is below the base index.
	 */
	void AdjustGlobalSaturation(int curBrightness, int[] baseExposureIndex) {
		if (curBrightness >= baseExposureIndex[0]) {
			this.SetGlobalSaturation();
		} else {
			byte newValue = (byte) (DEFAULT_GLOBAL_SATURATION + (baseExposureIndex[0] - curBrightness) * 144 / baseExposureIndex[0]);
			this.SetGlobalSaturation(newValue);
		}

	}

	/**
	 * Returns 3 for a null array; otherwise reports the stored IR-LED flag.
	 */
	public long getStatusOfIRLed(boolean[] on) {
		long lStatus = 0L;
		if (on == null) {
			lStatus = 3L;
		}

		if (lStatus == 0L) {
			on[0] = this.m_bTurnOnIRLed;
		}

		return lStatus;
	}

	/**
	 * Sets m_curBrightness before setExposureEx because that method reads it. A frame is dumped
	 * only after a successful exposure change, and updateInfo stores the value even on failure.
	 * Values outside 0..100 throw in getIntegrationTime.
	 */
	public long setBrightnessEx(int value, boolean updateInfo) {
		long integrationTime = this.getIntegrationTime(value);
		this.m_curBrightness = value;
		long status = this.setExposureEx(integrationTime, -1L);
		if (status == 0L) {
			this.dumpFrame();
		}

		if (updateInfo) {
			this.m_imageInfo.dwBrightness = value;
		}

		return status;
	}

	private long getIntegrationTime(int value) {
		return this.m_dwBrightnesses[value];
	}

	/**
	 * Returns 3 for a null buffer and 52 for any read failure. frameOnly reaches
	 * vxdStartSendingImage as its auto-LED flag, selecting request 3 instead of 1. Grey output
	 * copies at most the buffer length and reports frame dimensions. Modified output reports image
	 * dimensions, and pIsFinger receives the bColor flag.
	 */
	public long captureImage(byte[] pImageBuf, boolean bColor, boolean frameOnly, int[] pFrameWidth, int[] pFrameHeight, boolean[] pIsFinger) {
		int frameWidth = 0;
		int frameHeight = 0;
		if (pImageBuf == null) {
			return 3L;
		} else {
			long lStatus = this.ReadImage(this.m_imageInfo.frameBuffer, frameOnly, false);
			if (lStatus != 0L) {
				return 52L;
			} else {
				if (!bColor) {
					frameWidth = this.m_imageInfo.dwFrameWidth;
					frameHeight = this.m_imageInfo.dwFrameHeight;
					int numPixels = this.m_imageInfo.dwFrameSize;
					if (pImageBuf.length < this.m_imageInfo.dwFrameSize) {
						numPixels = pImageBuf.length;
					}

					for (int i = 0; i < numPixels; ++i) {
						pImageBuf[i] = this.m_imageInfo.frameBuffer[i];
					}
				} else {
					frameWidth = this.m_imageInfo.dwImageWidth;
					frameHeight = this.m_imageInfo.dwImageHeight;
					this.doModify(this.m_imageInfo.frameBuffer, pImageBuf);
				}

				if (pFrameWidth != null) {
					pFrameWidth[0] = frameWidth;
				}

				if (pFrameHeight != null) {
					pFrameHeight[0] = frameHeight;
				}

				if (pIsFinger != null) {
					pIsFinger[0] = bColor;
				}

				return 0L;
			}
		}
	}

	public long captureImage(byte[] pImageBuf, boolean bColor, int[] pFrameWidth, int[] pFrameHeight, boolean[] pIsFinger) {
		// Passes frameOnly false, so the read starts with request 1.
		return this.captureImage(pImageBuf, bColor, false, pFrameWidth, pFrameHeight, pIsFinger);
	}

	/**
	 * Clamps only from above; the new level takes effect at the next GetImage call.
	 */
	public long SetFakeDetectionLevel(int nLevel) {
		this.m_nFakeDetectionLevel = nLevel > 9 ? 9 : nLevel;
		return 0L;
	}

	private long ReadSerialNumber(byte[] pBuffer) {
		return this.vxdReadSerialNum(pBuffer);
	}

	public long SetGetData(int dwIndex, byte[] pData) {
		// Returns 4 for every index.
		return 4L;
	}

	/**
	 * vxdWriteLedData with bWrite false issues the read request (9), filling four bytes of
	 * readValue. pValues is updated only on success and must hold at least four bytes.
	 */
	private long GetBackLedValueEEPROM(byte[] pValues) {
		byte[] readValue = new byte[5];
		long status = this.vxdWriteLedData(readValue, false);
		if (status == 0L) {
			for (int i = 0; i < 4; ++i) {
				pValues[i] = readValue[i];
			}
		}

		return status;
	}

	/**
	 * m_imageInfo.dwGain changes only when the register write succeeds.
	 */
	private long setGainValueEx(int gainValue) {
		long status = this.vxdSetGainValue(gainValue, true);
		if (status == 0L) {
			this.m_imageInfo.dwGain = gainValue;
			status = 0L;
		}

		return status;
	}

	private long SetGlobalSaturation() {
		return this.SetGlobalSaturation((byte) DEFAULT_GLOBAL_SATURATION);
	}

	private long SetGlobalSaturation(byte saturation) {
		return this.vxdSetGlobalSaturation(saturation);
	}

	/**
	 * Only product ids 8768 and 8736 are accepted; others close the device again and return 61. A
	 * failed initDevice closes the device again but returns the init error.
	 */
	public long openDevice(long index) {
		// Without a USB interface, 2 is returned and nothing else happens.
		if (this.getSGUsbInterface() == null) {
			this.m_ErrorCode = 2L;
			return 2L;
		} else {
			// A failed USB initialization returns its own code unchanged.
			this.m_ErrorCode = this.getSGUsbInterface().fduUSBInitialize();
			if (this.m_ErrorCode == 0L) {
				int pid = this.getSGUsbInterface().getDevice().getProductId();
				if (pid != 8768 && pid != 8736) {
					this.closeDevice();
					this.m_ErrorCode = 61L;
					return 61L;
				} else {
					// Version, vendor and product are recorded before initDevice, because the
					// version selects register writes and the capture-speed path.
					this.m_deviceIdInfo.dwFwVersion = this.getFirmwareVersion();
					this.m_deviceIdInfo.dwVid = this.getSGUsbInterface().getDevice().getVendorId();
					this.m_deviceIdInfo.dwPid = this.getSGUsbInterface().getDevice().getProductId();
					this.m_ErrorCode = this.initDevice();
					if (this.m_ErrorCode != 0L) {
						// closeDevice resets m_ErrorCode to 0, so the init error is saved and
						// restored afterwards.
						long status = this.m_ErrorCode;
						this.closeDevice();
						this.m_ErrorCode = status;
					}

					return this.m_ErrorCode;
				}
			} else {
				return this.m_ErrorCode;
			}
		}
	}

	/**
	 * Turns the LED off before closing USB. Without an interface it returns 2 and leaves
	 * m_ErrorCode as it was.
	 */
	public long closeDevice() {
		if (this.getSGUsbInterface() == null) {
			return 2L;
		} else {
			this.setLedOnEx(false);
			this.getSGUsbInterface().fduUSBCloseValdaTor();
			this.m_ErrorCode = 0L;
			return 0L;
		}
	}

	public long dumpFrame() {
		return this.vxdDumpFrame();
	}

	private void DumpFile(String path, byte[] pBuffer) {
	}

	public long getImage(byte[] pImage) {
		// The result is also kept in m_ErrorCode; m_bUseSmartCapture acts as the auto-LED
		// argument.
		this.m_ErrorCode = this.getImage(pImage, this.m_bUseSmartCapture);
		return this.m_ErrorCode;
	}

	public long getImage(byte[] pImage, boolean bAutoLed) {
		// Start and End bracket a single GetImage call, which uses brightness and exposure from
		// m_imageInfo.
		this.m_pSmartCapture3.Start(this.m_nFakeDetectionLevel, false);
		long status = this.m_pSmartCapture3.GetImage(pImage, this.m_nFakeDetectionLevel, this.m_imageInfo.dwBrightness, this.m_imageInfo.dwExposure, true, this.m_bModifyImage, bAutoLed);
		this.m_pSmartCapture3.End();
		return status;
	}

	/**
	 * Only index 5 changes state. Indexes 0, 1, 6, 7, 8 and 20 set 0 without any effect, 2-4 set
	 * 4, and any other index sets 3; the position of default in the switch does not change which
	 * case matches.
	 */
	public void writeData(byte index, byte value) {
		switch (index) {
			case 0:
			case 1:
				this.m_ErrorCode = 0L;
				break;
			case 2:
			case 3:
			case 4:
				this.m_ErrorCode = 4L;
				break;
			default:
				this.m_ErrorCode = 3L;
				break;
			case 5:
				this.m_bUseSmartCapture = value != 0;
				this.m_ErrorCode = 0L;
				break;
			case 6:
			case 7:
			case 8:
				this.m_ErrorCode = 0L;
				break;
			case 20:
				this.m_ErrorCode = 0L;
		}

	}

	/**
	 * Index 1 reports m_bModifyImage even though writeData does not change it; unknown indexes
	 * give -1.
	 */
	public byte readData(byte index) {
		switch (index) {
			case 1:
				return (byte) (this.m_bModifyImage ? 1 : 0);
			case 5:
				return (byte) (this.m_bUseSmartCapture ? 1 : 0);
			case 6:
				return (byte) (this.m_bTurnOnIRLed ? 1 : 0);
			default:
				return -1;
		}
	}

	public long setExposure(long dwExposure, long dwMillis) {
		return this.setExposureEx(dwExposure, dwMillis);
	}

	private long setGainValue(int gainValue) {
		// Records the result in m_ErrorCode as well as returning it.
		this.m_ErrorCode = this.setGainValueEx(gainValue);
		return this.m_ErrorCode;
	}

	public long getImageEx(byte[] pBuf, long dwTimeout, long dwWakeupSignal, long dwQuality) {
		return this.getImageEx(pBuf, dwTimeout, dwWakeupSignal, dwQuality, this.m_bUseSmartCapture);
	}

	/**
	 * Quality is clamped to 0..100. Capture repeats until a frame both succeeds and meets the
	 * quality, or until the elapsed milliseconds reach dwTimeout; a timeout returns 54. The
	 * frame size is used for the quality check when image modification is off.
	 */
	private long getImageEx(byte[] pBuf, long dwTimeout, long dwWakeupSignal, long dwQuality, boolean bAutoLed) {
		long scStatus = 0L;
		DeviceInfoParam deviceInfo = new DeviceInfoParam();
		// For example 150 becomes 100 and -5 becomes 0.
		long quality = dwQuality > 100L ? 100L : dwQuality;
		int minQuality = (int) (quality < 0L ? 0L : quality);
		// Gives the image dimensions from m_imageInfo; it also reads the serial number on each
		// call.
		this.getDeviceInfo(deviceInfo);
		long width = deviceInfo.imageWidth;
		long height = deviceInfo.imageHeight;
		// With modification off, the quality check measures the frame dimensions instead.
		if (!this.m_bModifyImage) {
			width = this.m_imageInfo.dwFrameWidth;
			height = this.m_imageInfo.dwFrameHeight;
		}

		this.m_pSmartCapture3.Start(this.m_nFakeDetectionLevel, false);
		long startTime = System.currentTimeMillis();

		boolean hasTimeoutOccurred;
		do {
			scStatus = this.m_pSmartCapture3.GetImage(pBuf, this.m_nFakeDetectionLevel, this.m_imageInfo.dwBrightness, this.m_imageInfo.dwExposure, false, this.m_bModifyImage, bAutoLed);
			// Quality is checked only after a successful capture, and the loop ends on the first
			// frame that passes.
			if (scStatus == 0L && this.IprocUtilCheckImageQuality2((int) width, (int) height, pBuf) >= minQuality) {
				hasTimeoutOccurred = false;
				break;
			}

			// Elapsed time is checked after each failed attempt, so at least one attempt runs even
			// with dwTimeout 0.
			long elapsedTime = System.currentTimeMillis() - startTime;
			hasTimeoutOccurred = elapsedTime >= dwTimeout;
		} while (!hasTimeoutOccurred);

		this.m_pSmartCapture3.End();
		// A timeout returns 54 even when the last attempt failed with another status.
		return hasTimeoutOccurred ? 54L : scStatus;
	}

	private long InitSensorReg() {
		return this.vxdInitSensorReg();
	}

	private long doModify(byte[] pRawImage, byte[] pImage) {
		return this.jniDoModify(pRawImage, pImage);
	}

	/**
	 * Reads and converts a frame, flips it in place, then copies dwFrameSize bytes or runs
	 * jniDoModify into pImageData; a copy target must hold dwFrameSize bytes.
	 */
	private long ReadImage(byte[] pImageData, boolean bAutoLed, boolean bColor) {
		long status = 0L;
		status = this.ReadImageData(this.m_imageInfo.frameBuffer, this.m_imageInfo.dwFrameSize, bAutoLed);
		if (status == 0L) {
			this.IprocUtilUpsideDown(this.m_imageInfo.dwFrameWidth, this.m_imageInfo.dwFrameHeight, this.m_imageInfo.frameBuffer);
			if (pImageData != null) {
				if (!bColor) {
					for (int i = 0; i < this.m_imageInfo.dwFrameSize; ++i) {
						pImageData[i] = this.m_imageInfo.frameBuffer[i];
					}
				} else {
					this.jniDoModify(this.m_imageInfo.frameBuffer, pImageData);
				}
			}
		}

		return status;
	}

	/**
	 * The LED is on only for the read and is switched off whatever the result; the green-channel
	 * conversion runs only on success.
	 */
	private long ReadImageData(byte[] pFrame, long dwLength, boolean bAutoLed) {
		long status = 0L;
		this.setLedOnEx(true);
		status = this.vxdReadData(pFrame, dwLength, bAutoLed);
		this.setLedOnEx(false);
		if (status == 0L) {
			this.Bayer2GrayConvertGreen(this.m_imageInfo.dwFrameWidth, this.m_imageInfo.dwFrameHeight, pFrame);
		}

		return status;
	}

	/**
	 * Writes the window registers, then dumps one frame.
	 */
	public void SetFrameWindowPos(int x, int y, int width, int height) {
		this.SetWindowRegister(x, y, width, height);
		this.dumpFrame();
	}

	void RetrieveConfig() {
	}

	/**
	 * Splits values into high and low bytes: the window gets width+8 and height+4, the output
	 * registers get height+1 and width. For 1400x1000: 1408 gives 5/128, 1004 gives 3/236, 1001
	 * gives 3/233 and 1400 gives 5/120. Register 254 is written before each group and is left at
	 * 3, so vxdSetExposure rewrites it to 0 first.
	 */
	void SetWindowRegister(int x, int y, int width, int height) {
		SGLog.d("ValdaTor.Driver.Fdu08ISensor", "SetWindowRegister() x=" + x + ",y=" + y + ",width=" + width + ",height=" + height);
		byte width_high = (byte) ((width + 8) >> 8);
		byte width_low = (byte) (width + 8 & 255);
		byte height_high = (byte) ((height + 4) >> 8);
		byte height_low = (byte) (height + 4 & 255);
		byte y_high = (byte) (y >> 8);
		byte y_low = (byte) (y & 255);
		byte x_high = (byte) (x >> 8);
		byte x_low = (byte) (x & 255);
		byte out_width_frame_active_high = (byte) ((1 + height) >> 8);
		byte out_width_frame_active_low = (byte) ((1 + height) & 255);
		byte out_width_line_active_high = (byte) (width >> 8);
		byte out_width_line_active_low = (byte) (width & 255);
		this.vxdSetSensorRegister(254, 0);
		this.vxdSetSensorRegister(9, y_high);
		this.vxdSetSensorRegister(10, y_low);
		this.vxdSetSensorRegister(11, x_high);
		this.vxdSetSensorRegister(12, x_low);
		this.vxdSetSensorRegister(13, height_high);
		this.vxdSetSensorRegister(14, height_low);
		this.vxdSetSensorRegister(15, width_high);
		this.vxdSetSensorRegister(16, width_low);
		this.vxdSetSensorRegister(149, out_width_frame_active_high);
		this.vxdSetSensorRegister(150, out_width_frame_active_low);
		this.vxdSetSensorRegister(151, out_width_line_active_high);
		this.vxdSetSensorRegister(152, out_width_line_active_low);
		this.vxdSetSensorRegister(254, 3);
		this.vxdSetSensorRegister(67, out_width_line_active_high);
		this.vxdSetSensorRegister(66, out_width_line_active_low);
	}


	/**
	 * Any control-message failure returns 2, success returns 0; pFlag is set only when the first
	 * byte is 0 or 1.
	 */
	public long getStatusOfTouchChip(boolean[] pFlag) {
		return this.vxdCheckLiveFinger(pFlag) != 0L ? 2L : 0L;
	}

	/**
	 * Offset 0 overload; the offset shifts only the device address, not the index into pData.
	 */
	public long WriteFWData(byte[] pData, int dwSize, boolean bWrite) {
		return this.vxdWriteFWData(0, pData, dwSize, bWrite);
	}

	public long WriteFWData(int dwOffset, byte[] pData, int dwSize, boolean bWrite) {
		return this.vxdWriteFWData(dwOffset, pData, dwSize, bWrite);
	}

	/**
	 * Writes a fixed register sequence in order, with register 254 written before each group and
	 * set back to 0 at the end. Individual write results are ignored and the method returns 0.
	 */
	private long vxdInitSensorReg() {
		this.vxdSetSensorRegister(254, 240);
		this.vxdSetSensorRegister(254, 240);
		this.vxdSetSensorRegister(254, 240);
		this.vxdSetSensorRegister(252, 6);
		this.vxdSetSensorRegister(247, 31);
		this.vxdSetSensorRegister(248, 137);
		this.vxdSetSensorRegister(250, 64);
		this.vxdSetSensorRegister(249, 254);
		this.vxdSetSensorRegister(254, 0);
		this.vxdSetSensorRegister(3, 4);
		this.vxdSetSensorRegister(4, 0);
		this.vxdSetSensorRegister(9, 1);
		this.vxdSetSensorRegister(10, 24);
		this.vxdSetSensorRegister(11, 0);
		this.vxdSetSensorRegister(12, 130);
		this.vxdSetSensorRegister(13, 3);
		this.vxdSetSensorRegister(14, 148);
		this.vxdSetSensorRegister(15, 5);
		this.vxdSetSensorRegister(16, 38);
		this.vxdSetSensorRegister(176, 64);
		this.vxdSetSensorRegister(18, 46);
		this.vxdSetSensorRegister(23, 20);
		this.vxdSetSensorRegister(24, 34);
		this.vxdSetSensorRegister(25, 14);
		this.vxdSetSensorRegister(26, 1);
		this.vxdSetSensorRegister(27, 75);
		this.vxdSetSensorRegister(28, 7);
		this.vxdSetSensorRegister(29, 16);
		this.vxdSetSensorRegister(30, 136);
		this.vxdSetSensorRegister(31, 120);
		this.vxdSetSensorRegister(32, 3);
		this.vxdSetSensorRegister(33, 64);
		this.vxdSetSensorRegister(34, 160);
		this.vxdSetSensorRegister(36, 0);
		this.vxdSetSensorRegister(45, 96);
		this.vxdSetSensorRegister(48, 1);
		this.vxdSetSensorRegister(49, 144);
		this.vxdSetSensorRegister(51, 6);
		this.vxdSetSensorRegister(52, 1);
		this.vxdSetSensorRegister(128, 23);
		this.vxdSetSensorRegister(132, 23);
		this.vxdSetSensorRegister(134, 2);
		this.vxdSetSensorRegister(137, 3);
		this.vxdSetSensorRegister(144, 1);
		this.vxdSetSensorRegister(149, 3);
		this.vxdSetSensorRegister(150, 132);
		this.vxdSetSensorRegister(151, 5);
		this.vxdSetSensorRegister(152, 20);
		this.vxdSetSensorRegister(254, 3);
		this.vxdSetSensorRegister(67, 5);
		this.vxdSetSensorRegister(66, 20);
		this.vxdSetSensorRegister(254, 2);
		this.vxdSetSensorRegister(144, 108);
		this.vxdSetSensorRegister(145, 3);
		this.vxdSetSensorRegister(146, 203);
		this.vxdSetSensorRegister(148, 51);
		this.vxdSetSensorRegister(149, 132);
		this.vxdSetSensorRegister(151, 101);
		this.vxdSetSensorRegister(162, 17);
		this.vxdSetSensorRegister(254, 0);
		this.vxdSetSensorRegister(254, 0);
		this.vxdSetSensorRegister(198, 32);
		this.vxdSetSensorRegister(199, 43);
		this.vxdSetSensorRegister(254, 2);
		this.vxdSetSensorRegister(208, 64);
		this.vxdSetSensorRegister(209, 80);
		this.vxdSetSensorRegister(210, 80);
		this.vxdSetSensorRegister(211, 63);
		this.vxdSetSensorRegister(254, 1);
		this.vxdSetSensorRegister(194, 20);
		this.vxdSetSensorRegister(195, 13);
		this.vxdSetSensorRegister(196, 12);
		this.vxdSetSensorRegister(200, 21);
		this.vxdSetSensorRegister(201, 13);
		this.vxdSetSensorRegister(202, 10);
		this.vxdSetSensorRegister(188, 36);
		this.vxdSetSensorRegister(189, 16);
		this.vxdSetSensorRegister(190, 11);
		this.vxdSetSensorRegister(182, 37);
		this.vxdSetSensorRegister(183, 22);
		this.vxdSetSensorRegister(184, 21);
		this.vxdSetSensorRegister(197, 0);
		this.vxdSetSensorRegister(198, 0);
		this.vxdSetSensorRegister(199, 0);
		this.vxdSetSensorRegister(203, 0);
		this.vxdSetSensorRegister(204, 0);
		this.vxdSetSensorRegister(205, 0);
		this.vxdSetSensorRegister(191, 7);
		this.vxdSetSensorRegister(192, 0);
		this.vxdSetSensorRegister(193, 0);
		this.vxdSetSensorRegister(185, 0);
		this.vxdSetSensorRegister(186, 0);
		this.vxdSetSensorRegister(187, 0);
		this.vxdSetSensorRegister(170, 1);
		this.vxdSetSensorRegister(171, 1);
		this.vxdSetSensorRegister(172, 0);
		this.vxdSetSensorRegister(173, 5);
		this.vxdSetSensorRegister(174, 6);
		this.vxdSetSensorRegister(175, 14);
		this.vxdSetSensorRegister(176, 11);
		this.vxdSetSensorRegister(177, 7);
		this.vxdSetSensorRegister(178, 6);
		this.vxdSetSensorRegister(179, 23);
		this.vxdSetSensorRegister(180, 14);
		this.vxdSetSensorRegister(181, 14);
		this.vxdSetSensorRegister(208, 9);
		this.vxdSetSensorRegister(209, 0);
		this.vxdSetSensorRegister(210, 0);
		this.vxdSetSensorRegister(214, 8);
		this.vxdSetSensorRegister(215, 0);
		this.vxdSetSensorRegister(216, 0);
		this.vxdSetSensorRegister(217, 0);
		this.vxdSetSensorRegister(218, 0);
		this.vxdSetSensorRegister(219, 0);
		this.vxdSetSensorRegister(211, 10);
		this.vxdSetSensorRegister(212, 0);
		this.vxdSetSensorRegister(213, 0);
		this.vxdSetSensorRegister(164, 0);
		this.vxdSetSensorRegister(165, 0);
		this.vxdSetSensorRegister(166, 119);
		this.vxdSetSensorRegister(167, 119);
		this.vxdSetSensorRegister(168, 119);
		this.vxdSetSensorRegister(169, 119);
		this.vxdSetSensorRegister(161, 128);
		this.vxdSetSensorRegister(162, 128);
		this.vxdSetSensorRegister(254, 1);
		this.vxdSetSensorRegister(223, 13);
		this.vxdSetSensorRegister(220, 37);
		this.vxdSetSensorRegister(221, 48);
		this.vxdSetSensorRegister(224, 119);
		this.vxdSetSensorRegister(225, 128);
		this.vxdSetSensorRegister(226, 119);
		this.vxdSetSensorRegister(227, 144);
		this.vxdSetSensorRegister(230, 144);
		this.vxdSetSensorRegister(231, 160);
		this.vxdSetSensorRegister(232, 144);
		this.vxdSetSensorRegister(233, 160);
		this.vxdSetSensorRegister(254, 0);
		this.vxdSetSensorRegister(242, 15);
		this.vxdSetSensorRegister(254, 0);
		this.vxdSetSensorRegister(5, 1);
		this.vxdSetSensorRegister(6, 24);
		return 0L;
	}

	/**
	 * Sends one byte as a vendor OUT request 34, with wValue as the device id and wIndex as the
	 * register. Only the low 8 bits of nRegVal reach the device, and each write overwrites
	 * m_ErrorCode.
	 */
	private long vxdSetSensorRegister(int nRegNum, int nRegVal) {
		this.m_ErrorCode = 2L;
		byte[] bufferOut = new byte[4];
		bufferOut[0] = (byte) nRegVal;
		this.m_ErrorCode = this.getSGUsbInterface().fduUSBControlMessage(64, 34, this.m_i2cParams.nDeviceId, nRegNum, bufferOut, 1);
		return this.m_ErrorCode;
	}

	/**
	 * Write uses type 0x40 with request 8, read uses 0xC0 with request 9, both at index 7204; the
	 * buffer is filled or sent as given.
	 */
	private long vxdWriteIntgTime(byte[] buf, int len, boolean bWrite) {
		int request_type;
		int request;
		if (bWrite) {
			request_type = 64;
			request = 8;
		} else {
			request_type = 192;
			request = 9;
		}

		this.m_ErrorCode = this.getSGUsbInterface().fduUSBControlMessage(request_type, request, 0, 7204, buf, len);
		return this.m_ErrorCode;
	}

	private long vxdReadIntgTime(byte[] buf, int len) {
		return this.vxdWriteIntgTime(buf, len, false);
	}

	/**
	 * Returns 3 for null and returns a start failure directly. Stop is sent after every started
	 * read, and its error takes precedence over the read's. For 1,400,000 bytes the read length is
	 * 1,400,320, so pImage must hold that rounded size.
	 */
	private long vxdReadData(byte[] pImage, long dwLength, boolean bAutoLed) {
		long status = 0L;
		long llLen = dwLength + 511L;
		long nMax = this.m_transferParams.dwTransferSize;
		if (pImage == null) {
			return 3L;
		} else {
			status = this.vxdStartSendingImage(bAutoLed);
			if (status != 0L) {
				return status;
			} else {
				// read length is rounded up to a multiple of 512 bytes
				status = this.vxdReadStream(pImage, (int) (llLen - llLen % 512L), this.m_transferParams.dwTransferSize);
				long status2 = this.vxdStopSendingImage();
				return status2 != 0L ? status2 : status;
			}
		}
	}

	/**
	 * Any non-zero control status is reported as 2.
	 */
	protected long vxdStartSendingImage(boolean bAutoLed) {
		int request;
		if (bAutoLed) {
			request = 3;
		} else {
			request = 1;
		}

		long status = this.getSGUsbInterface().fduUSBControlMessage(64, request, 0, 0, null, 0);
		if (status != 0L) {
			return 2L;
		} else {
			return 0L;
		}
	}

	/**
	 * Reads blocks of at most blockSize, shrinking the last one to what remains. With 1,400,320
	 * bytes and 76,800-byte blocks that is 18 full blocks and one of 17,920. A negative count
	 * stops with 53.
	 */
	private long vxdReadStream(byte[] pImage, int size, int blockSize) {
		byte[] in = new byte[blockSize];
		long status = 0L;
		int nLen = size;
		int nMax = blockSize;
		int nCount = 0;

		while (nLen > 0) {
			if (nLen < nMax) {
				nMax = nLen;
			}

			int nRead = this.getSGUsbInterface().fduUSBBulkRead(nMax, in);
			if (nRead < 0) {
				status = 53L;
				break;
			}

			for (int i = 0; i < nRead; ++i) {
				pImage[nCount + i] = in[i];
			}

			nCount += nRead;
			nLen -= nRead;
		}

		return status;
	}

	/**
	 * Reads four bytes with vendor IN request 22; pFlag is left untouched when the first byte is
	 * neither 0 nor 1.
	 */
	private long vxdCheckLiveFinger(boolean[] pFlag) {
		byte[] data = new byte[4];
		this.m_ErrorCode = this.getSGUsbInterface().fduUSBControlMessage(192, 22, 0, 0, data, 4);
		if (data[0] == 0) {
			pFlag[0] = true;
		} else if (data[0] == 1) {
			pFlag[0] = false;
		}

		return this.m_ErrorCode;
	}

	/**
	 * Writes the saturation to register 0xD0 on page 2: the page-select pair, then the register.
	 */
	private long vxdSetGlobalSaturation(byte saturation) {
		byte[][] regs = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{2, 2});
		regs[0][0] = -2;
		regs[0][1] = 2;
		regs[1][0] = -48;
		regs[1][1] = saturation;
		long status = 0L;
		int len = regs.length;

		// Stops at the first failing write and returns its status.
		for (int i = 0; i < len; ++i) {
			status = this.vxdSetSensorRegister(regs[i][0], regs[i][1]);
			if (status != 0L) {
				break;
			}
		}

		return status;
	}

	private long vxdSetGainValue(int value, boolean bGainPass) {
		return this.vxdSetGainValue(value);
	}

	/**
	 * Register 50 receives only the low 8 bits, so 256 would write 0.
	 */
	private long vxdSetGainValue(int value) {
		return this.vxdSetSensorRegister(50, value & 255);
	}

	private long vxdSetExposure(long exposureTime) {
		return this.vxdSetExposure(exposureTime, true);
	}

	/**
	 * Writes 0 to register 254, then bits 8-12 to register 3 and the low byte to register 4,
	 * stopping at the first failure. 1200 gives 4 and 176, and values above 8191 lose their upper
	 * bits.
	 */
	private long vxdSetExposure(long exposureTime_usec, boolean bExpPass) {
		int exposure = (int) exposureTime_usec;
		long status = this.vxdSetSensorRegister(254, 0);
		if (status != 0L) {
			return status;
		} else {
			status = this.vxdSetSensorRegister(3, exposure >> 8 & 31);
			if (status != 0L) {
				return status;
			} else {
				status = this.vxdSetSensorRegister(4, exposure & 255);
				return status;
			}
		}
	}

	/**
	 * Sends the low 16 bits high byte first in a 4-byte payload with request 64; 1200 becomes
	 * 0x04, 0xB0. Failure returns 51.
	 */
	protected long vxdSetExposureByCommand(long exposureTime_usec) {
		byte[] data = new byte[4];
		data[0] = (byte) ((int) ((65535L & exposureTime_usec) >> 8));
		data[1] = (byte) ((int) (exposureTime_usec & 255L));
		long fduStatus = this.getSGUsbInterface().fduUSBControlMessage(64, 64, 0, 0, data, 4);
		return fduStatus != 0L ? 51L : 0L;
	}

	/**
	 * Request 5 with wValue 1; a failure returns 51.
	 */
	public long vxdDumpFrame() {
		long status = this.getSGUsbInterface().fduUSBControlMessage(64, 5, 1, 0, null, 0);
		return status != 0L ? 51L : status;
	}

	/**
	 * Each chunk's device address is 0x2000 + dwOffset + bytes already done. For 10000 bytes at
	 * offset 0: 4096 at 0x2000, 4096 at 0x3000 and 1808 at 0x4000. Chunk data is copied back into
	 * pValues in both directions. A failure returns 51, with the raw status left in m_ErrorCode.
	 */
	public long vxdWriteFWData(int dwOffset, byte[] pValues, int dwSize, boolean bWrite) {
		int nOffset = 0;
		int nLen = dwSize;
		boolean bLast = false;
		int nAddr = 0;

		// transfers are split into chunks of at most MAX_ONETIME_CONTROL_DATA_LENGTH bytes
		while (!bLast) {
			short nRequestType;
			if (bWrite) {
				nRequestType = 64;
			} else {
				nRequestType = 192;
			}

			int nAddress = nAddr + dwOffset + SEEPROM_ADDR_FIRMWARE_DATA;
			int nRemaining;
			if (nLen > MAX_ONETIME_CONTROL_DATA_LENGTH) {
				nAddr += MAX_ONETIME_CONTROL_DATA_LENGTH;
				nRemaining = nLen - MAX_ONETIME_CONTROL_DATA_LENGTH;
				nLen = MAX_ONETIME_CONTROL_DATA_LENGTH;
			} else {
				nRemaining = nLen;
				nAddr += nLen;
				bLast = true;
			}

			byte[] data = new byte[nLen];
			if (bWrite) {
				for (int i = 0; i < nLen; ++i) {
					data[i] = pValues[nOffset + i];
				}
			}

			this.m_ErrorCode = this.getSGUsbInterface().fduUSBControlMessage(nRequestType, 8, 0, nAddress, data, nLen);
			if (this.m_ErrorCode != 0L) {
				return 51L;
			}

			for (int i = 0; i < nLen; ++i) {
				pValues[nOffset + i] = data[i];
			}

			nOffset += nLen;
			nLen = nRemaining;
		}

		this.m_ErrorCode = 0L;
		return this.m_ErrorCode;
	}

	/**
	 * Four bytes at index 7168, with request 8 to write and 9 to read; a failure returns 51.
	 */
	public long vxdWriteLedData(byte[] bBuf, boolean bWrite) {
		int nRequestType;
		int nRequest;
		if (bWrite) {
			nRequestType = 64;
			nRequest = 8;
		} else {
			nRequestType = 192;
			nRequest = 9;
		}

		long lRet = this.getSGUsbInterface().fduUSBControlMessage(nRequestType, nRequest, 0, 7168, bBuf, 4);
		return lRet != 0L ? 51L : lRet;
	}

	/**
	 * Frame fields describe the raw sensor window and image fields the processed output;
	 * setImageInfo and SetFrameWindow keep each size equal to width*height.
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
		byte[] backgroundImage;
		int nBackgroundImageMean;
		int nExposureSaturated;

		private FP_IMAGE_INFO() {
		}
	}

	/**
	 * nInstance starts at -1; vendor, product and firmware version are filled by openDevice.
	 */
	private class DEVICE_ID_INFO {
		int nInstance;
		long dwVid;
		long dwPid;
		long dwFwVersion;
		byte[] szSerialNum;

		private DEVICE_ID_INFO() {
			this.szSerialNum = new byte[16];
		}
	}

	private class I2C_PARAMS {
		/**
		 * Sent as wValue for every sensor-register write.
		 */
		int nDeviceId;

		private I2C_PARAMS() {
		}
	}

	private class TRANSFER_PARAMS {
		/**
		 * Block size that vxdReadData hands to vxdReadStream for bulk reads.
		 */
		int dwTransferSize;

		private TRANSFER_PARAMS() {
		}
	}
}
