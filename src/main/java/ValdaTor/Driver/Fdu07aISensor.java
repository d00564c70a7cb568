/*
 * Drives a USB fingerprint sensor over vendor control requests and bulk reads, with native helpers
 * for the brightness tables, image modification and quality scoring. The constructor creates the
 * native handle and sizes the frame and image buffers; openDevice then opens USB, checks the
 * product id and runs initDevice, which programs the sensor registers, reads firmware data, sets
 * the frame window and builds the gain table, brightness table, fake detector and smart-capture
 * object. Captures go either through the smart-capture object (getImage, getImageEx) or directly
 * through captureImage, ReadImage and vxdReadData. Many calls overwrite the shared m_ErrorCode.
 */
package ValdaTor.Driver;

import com.alcorlink.alcorlinkfingerprint.CameraFinder;
import com.alcorlink.alcorlinkfingerprint.CameraHelper;
import com.alcorlink.camera.AlCameraDevice;
import com.alcorlink.camera.AlFrame;

import java.io.File;
import java.io.FileOutputStream;

/**
 * sensor driver for GC1034
 *
 */
public class Fdu07aISensor extends ISensor {

  private static final String TAG = "ValdaTor.Driver.Fdu07ISensor";
  private static final int DEFAULT_BRIGHTNESS = 50;
  private static final int DEFAULT_CONTRAST = 0;
  private static final int DEFAULT_GAIN = 0;
  private static final int I2C_ADDRMODE_BYTE = 0;
  private static final int I2C_ADDRMODE_WORD = 1;
  private static final int SEEPROM_ADDR_FIRMWARE_DATA = 0x2000;

  private static final int NUM_INTGTIME = 20;
  private static final int MAX_GET_IMAGE_EX_WIDTH = 1280;
  private static final int MAX_GET_IMAGE_EX_HEIGHT = 1024;
  private final static int FU10_BACKGROUND_IMAGE_WIDTH = 110;
  private final static int U10_BACKGROUND_IMAGE_HEIGHT = 126;
  private final static int MAX_BRIGHTNESS = 100;
  private final static int MIN_GAIN = 0;
  private final static int MAX_GAIN = 60;
  private final static int SN_LEN = 15;
  private static final int MAX_GAIN_TABLE = 50;
  private static final int MAX_GAIN_8 = 70;
  private static final int U10_IMAGE_WIDTH = 252;
  private static final int U10_IMAGE_HEIGHT = 330;
  private static final int SRC_WIDTH = 1280;
  private static final int SRC_HEIGHT = 720;
  private static final int MAX_DEVS = 10;
  private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 0x1000;
  /**
   * Passed with m_nCmosType to the native brightness helpers and to the fake detector; both
   * initMembers and the constructor set it to 8.
   */
  private int m_nDeviceModel;
  /**
   * initMembers sets 0 and the constructor then overrides it with 6, so the later value is the one
   * passed to SetBrightnessTable and the fake detector.
   */
  private int m_nCmosType;
  private boolean m_bIsFinger;
  private FakeDetectFdu07 m_pFakeDetector;
  private AlCameraDevice mDev;
  private CameraFinder mFinder;
  private CameraHelper mCameraH;
  private int m_nFakeDetectionLevel;
  private SmartCapture3Fdu07 m_pSmartCapture3;
  private boolean m_bTurnOnIRLed;
  private boolean m_bUseSmartCapture;
  public long jniLoadStatus;
  /**
   * Exposure value for each brightness 0..100, filled by SetBrightnessTable. initBrightness and
   * getIntegrationTime index it by brightness, setExposureEx scans entries 0..49, and
   * SetSmartCaptureDetails samples every tenth entry.
   */
  private int[] m_dwBrightnesses;
  /**
   * Lower and upper bounds that SetGainTable spreads across m_byGains; they start at 0 and 60.
   */
  private byte m_nMinGain;
  private byte m_nMaxGain;
  private AlFrame mImageBuffer;
  SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL m_pSc3Details;

  private static final int GA_HDS_H = 0x41;
  private static final int GA_HDS_L = 0x42;
  private static final int GA_HDW_H = 0x43;
  private static final int GA_HDW_L = 0x44;
  private static final int GA_VDS_H = 0x45;
  private static final int GA_VDS_L = 0x46;
  private static final int GA_VDH_H = 0x47;
  private static final int GA_VDH_L = 0x48;
  private boolean m_bGainControl;
  private long m_dwSpeedOfCapture;
  /**
   * Gain per index 0..49, built by SetGainTable in descending order and read by setExposureEx at
   * the same index as m_dwBrightnesses.
   */
  byte[] m_byGains;
  /**
   * Holds the chunk size for bulk reads (GC1034_ARRAY_SIZE, 76800 bytes), which vxdReadData hands
   * to vxdReadStream.
   */
  TRANSFER_PARAMS m_transferParams;

  /**
   * nDeviceId is sent as the control-request value in every vxdSetSensorRegister call.
   */
  I2C_PARAMS m_i2cParams;
  byte[] m_byBackLedValues;

  private class TRANSFER_PARAMS {
    int dwTransferSize;
  }

  private class I2C_PARAMS {
    int nDeviceId;
  }

  /**
   * Frame fields describe the raw sensor window read over USB, and image fields describe the
   * modified output produced by doModify. Sizes are kept equal to width times height by
   * setImageInfo and SetFrameWindow.
   */
  private class FP_IMAGE_INFO {
    byte[] frameBuffer;
    byte[] imageBuffer;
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
    byte[] backgroundImage;
    int nBackgroundImageMean;
    int nExposureSaturated;
    int nYFix;
  }

  private FP_IMAGE_INFO m_imageInfo;
  private DEVICE_ID_INFO m_deviceIdInfo;

  /**
   * dwFwVersion, dwVid and dwPid are filled in openDevice. dwFwVersion is later tested by
   * SetBrightnessTable and vxdSetExposure.
   */
  private class DEVICE_ID_INFO {
    int nInstance;
    long dwFwVersion;
    long dwVid;
    long dwPid;
    byte[] szSerialNum;
    DEVICE_ID_INFO() {
      szSerialNum = new byte[16];
    }
  }

  private boolean m_bModifyImage;
  private boolean m_bBlendImage;
  private boolean m_bSharpness;
  DeviceInfoParam m_deviceInfo2;
  private static final int GC1034_I2C_DEVID_SENSOR = 0x37;

  private static final int GC1034_START_X = 0;
  private static final int GC1034_START_Y = 0;
  private static final int GC1034_IMAGE_WIDTH = 252;
  private static final int GC1034_IMAGE_HEIGHT = 330;
  private static final int GC1034_FRAME_WIDTH = 1280;
  private static final int GC1034_FRAME_HEIGHT = 480;
  private static final int GC1034_MAX_IMAGE_WIDTH = 1280;
  private static final int GC1034_MAX_IMAGE_HEIGHT = 480;

  private static final int GC1034_ARRAY_SIZE = 76800;

  private static final int I2C_DEVID_SENSOR = 0x37;
  private static final int I2C_EXPO_H = 0x30;
  private static final int I2C_EXPO_L = 0x31;

  Fdu07FwData m_pFwData;
  /**
   * Receives the firmware data and every scalar field of m_imageInfo; a nonzero result stops
   * initDevice before the frame window is taken from firmware.
   */
  private native long jniInitDevice(byte[] fwData, int nYFix, long dwDPI, int nContrast, int nBrightness, long dwExposure, int dwGain, long dwFrameX,
                             long dwFrameY, int dwFrameSize, int dwFrameWidth, int dwFrameHeight, int dwImageSize, int dwImageWidth, int dwImageHeight, int nBackgroundImageMean, int nExposureSaturated);
  private native long jniBrightnessUtilGetDefaultExposure(int nDeviceModel, int nCmosType);
  private native boolean jniBrightnessUtilGetBrightnessRange(int nDeviceModel, int nCmosType, int lTimeOfCapture, int exposureTime, int[] pnBrightnessArray);

  /**
   * Open must run first to create the native handle, and initMembers must run before setImageInfo
   * because setImageInfo writes into the m_imageInfo that initMembers allocates.
   */
  public Fdu07aISensor() {
    jniLoadStatus = Open();
    initMembers();
    m_nDeviceModel = 8;
    m_nCmosType = 6;

    m_i2cParams = new I2C_PARAMS();
    m_i2cParams.nDeviceId = I2C_DEVID_SENSOR;

    m_transferParams = new TRANSFER_PARAMS();
    m_transferParams.dwTransferSize = GC1034_ARRAY_SIZE;

    // With these values setImageInfo allocates a 252x330 image (83160 bytes) and a 1280x480 frame
    // (614400 bytes).
    FP_IMAGE_INFO imageInfo = new FP_IMAGE_INFO();
    imageInfo.dwBrightness = DEFAULT_BRIGHTNESS;
    imageInfo.dwContrast = DEFAULT_CONTRAST;
    imageInfo.dwGain = DEFAULT_GAIN;
    imageInfo.dwDPI = 500;
    imageInfo.frameBuffer = null;
    imageInfo.imageBuffer = null;
    imageInfo.dwFrameWidth = GC1034_FRAME_WIDTH;
    imageInfo.dwFrameHeight = GC1034_FRAME_HEIGHT;
    imageInfo.dwImageWidth = GC1034_IMAGE_WIDTH;
    imageInfo.dwImageHeight = GC1034_IMAGE_HEIGHT;
    setImageInfo(imageInfo);

    m_UseSensor_LED = true;
	}
  public long Open() {
    return  jniIsensor_Create();
  }
  @Override
  public long close() {
    closeDevice();
    clearImageInfo();
    releaseMembers();
    m_i2cParams = null;
    m_transferParams = null;
    return jniIsensor_Terminate();
  }
  private native long jniIsensor_Terminate();

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

  /**
   * Sets the defaults used until openDevice: fake detection level 1, smart capture on, IR LED flag
   * off, gain control on with gains 0..60.
   */
  private void initMembers() {
    m_deviceIdInfo = new DEVICE_ID_INFO();
    m_deviceIdInfo.nInstance = -1;
    m_imageInfo = new FP_IMAGE_INFO();
    m_deviceInfo2 = new DeviceInfoParam();
    m_byBackLedValues = new byte[4];
    for (int i = 0; i < 4; i++) {
      m_byBackLedValues[i] = 0;
    }

    // One slot more than MAX_BRIGHTNESS, so brightness 100 is a valid index.
    m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
    for (int i = 0; i < MAX_BRIGHTNESS + 1; i++) {
      m_dwBrightnesses[i] = 0;
    }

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
    // Gain Control Init
    m_bGainControl = true;
    m_nMinGain = MIN_GAIN;
    m_nMaxGain = MAX_GAIN;

    m_bSharpness = true;

    m_pSc3Details = null;
    m_transferParams = new TRANSFER_PARAMS();
    m_transferParams.dwTransferSize = GC1034_ARRAY_SIZE;
  }

  /**
   * Closes the smart-capture object and the fake detector before dropping the references.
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
   * Returns 3 on null input. The size fields passed in are overwritten: both sizes are recomputed
   * from width times height and fresh buffers are allocated, replacing any earlier ones.
   */
  private long setImageInfo(FP_IMAGE_INFO pImageInfo) {
    long ret = 0;
    if (pImageInfo == null)
      return 3L;

    m_imageInfo.nYFix = pImageInfo.nYFix;
    m_imageInfo.dwDPI = pImageInfo.dwDPI;
    m_imageInfo.dwContrast = pImageInfo.dwContrast;
    m_imageInfo.dwBrightness = pImageInfo.dwBrightness;
    m_imageInfo.dwExposure = pImageInfo.dwExposure;
    m_imageInfo.dwGain = pImageInfo.dwGain;
    m_imageInfo.dwFrameX = pImageInfo.dwFrameX;
    m_imageInfo.dwFrameY = pImageInfo.dwFrameY;
    m_imageInfo.dwFrameSize = pImageInfo.dwFrameSize;
    m_imageInfo.dwFrameWidth = pImageInfo.dwFrameWidth;
    m_imageInfo.dwFrameHeight = pImageInfo.dwFrameHeight;
    m_imageInfo.dwImageSize = pImageInfo.dwImageSize;
    m_imageInfo.dwImageWidth = pImageInfo.dwImageWidth;
    m_imageInfo.dwImageHeight = pImageInfo.dwImageHeight;
    m_imageInfo.nBackgroundImageMean = pImageInfo.nBackgroundImageMean;
    m_imageInfo.nExposureSaturated = pImageInfo.nExposureSaturated;

    m_imageInfo.dwImageSize = m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight;
    m_imageInfo.imageBuffer = new byte[m_imageInfo.dwImageSize];
    m_imageInfo.backgroundImage = new byte[m_imageInfo.dwImageSize];
    m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
    m_imageInfo.frameBuffer = new byte[m_imageInfo.dwFrameSize];
    return ret;
  }

  private void clearImageInfo() {
    if (m_imageInfo != null) {
      m_imageInfo.backgroundImage = null;
      m_imageInfo.imageBuffer = null;
      m_imageInfo.frameBuffer = null;
    }
    System.gc();
  }

  /**
   * Records error 61 in m_ErrorCode and returns the same code.
   */
  private long notSupported() {
    m_ErrorCode = 61L;
    return 61L;
  }

  /**
   * Each step runs only while ret is still 0, so the first failing step decides the result. The
   * getDeviceInfo result is not checked, but its serial number feeds ReadFirmwareData.
   * jniInitDevice receives the frame geometry before SetFrameWindow replaces it with the firmware
   * window, and InitDeviceEx then programs that firmware window into the sensor.
   */
  private long initDevice() {
    long ret = InitSensorReg();

    if (ret == 0L)
      getDeviceInfo(m_deviceInfo2);

    if (ret == 0L)
      ret = ReadFirmwareData();

    if (ret == 0L) {
      ret = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(), m_imageInfo.nYFix, m_imageInfo.dwDPI, m_imageInfo.dwContrast, m_imageInfo.dwBrightness,
              m_imageInfo.dwExposure, m_imageInfo.dwGain, m_imageInfo.dwFrameX, m_imageInfo.dwFrameY, m_imageInfo.dwFrameSize, m_imageInfo.dwFrameWidth,
              m_imageInfo.dwFrameHeight, m_imageInfo.dwImageSize, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, m_imageInfo.nBackgroundImageMean,
              m_imageInfo.nExposureSaturated);

      if (ret == 0L) {
        SetFrameWindow(m_pFwData.GetFwData());
        SetFeatures(m_pFwData.GetFwData());
      }
    }
    if (ret == 0L)
      ret = InitDeviceEx();

    if (ret == 0L)
      ret = CreateSmartCaptureObj();

    if (ret == 0L)
      RetrieveConfig();

    if (ret == 0L)
      initBrightness();
    return ret;
  }

  /**
   * Brightness must be 0..100 because it indexes m_dwBrightnesses. Example: at brightness 30,
   * setBrightnessEx applies entry 30 through the command path, but vxdSetExposure then writes
   * entry 50 to the registers last, so values below 50 end at entry 50's exposure.
   */
  private long initBrightness() {
    int dwBrightness = m_imageInfo.dwBrightness;
    long dwExposure;
    if (dwBrightness < DEFAULT_BRIGHTNESS)
      dwExposure = m_dwBrightnesses[DEFAULT_BRIGHTNESS];
    else
      dwExposure = m_dwBrightnesses[dwBrightness];

    int dwGain = m_imageInfo.dwGain;

    // false keeps m_imageInfo.dwBrightness unchanged.
    setBrightnessEx(dwBrightness, false);

    setGainValueEx(dwGain);

    vxdSetExposure(dwExposure, true);
    vxdSetGainValue(dwGain, true);

    return 0L;
  }

  /**
   * Builds the firmware data object from the serial number read by getDeviceInfo and returns 2 if
   * reading fails. Whether defaults were loaded is reported in the array but not checked here.
   */
  private long ReadFirmwareData() {
    long ret = 0L;

    m_pFwData = new Fdu07FwData(this, m_deviceInfo2.deviceSN);
    boolean[] pbLoadDefaultFwData = new boolean[] { false };
    if (!m_pFwData.Read(pbLoadDefaultFwData))
      ret = 2L;

    return ret;
  }

  /**
   * The gain table and brightness table must exist before the fake detector and smart-capture
   * details, because SetSmartCaptureDetails samples m_dwBrightnesses. The smart-capture object is
   * created only once and reused on later calls.
   */
  private long CreateSmartCaptureObj() {
    long ret = 0L;

    SetGainTable();
    ret = this.SetBrightnessTable(m_nDeviceModel, m_nCmosType);

    if (ret == 0L) {
      ret = m_pFakeDetector.initialize(this, m_nDeviceModel, m_nCmosType, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, m_nFakeDetectionLevel, m_deviceInfo2.deviceSN, false);
    }

    if (ret == 0L)
      ret = SetSmartCaptureDetails();

    if (ret == 0L) {
      if (m_pSmartCapture3 == null)
        m_pSmartCapture3 = new SmartCapture3Fdu07(m_pFakeDetector, m_pSc3Details);
    }
    return ret;
  }

  /**
   * Example for a 252x330 image: the buffer holds three images, 3 * 83160 = 249480 bytes, and size
   * adds the detail structure length minus 1. Brightness samples are taken at indices 0, 10, ...,
   * 100, which is 11 entries.
   */
  private long SetSmartCaptureDetails() {
    long ret = 0L;

    int size = m_imageInfo.dwImageSize * 3
        + SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL.length() - 1;
    m_pSc3Details = new SmartCapture3Fdu07.SMART_CAPTURE3_DETAIL();
    m_pSc3Details.images = new byte[m_imageInfo.dwImageSize * 3];
    m_pSc3Details.size = size;
    m_pSc3Details.version = 2;
    m_pSc3Details.capture_speed = m_dwSpeedOfCapture;
    m_pSc3Details.num_of_brightnesses = 11;
    for (int i = 0; i < m_pSc3Details.num_of_brightnesses; i++)
      m_pSc3Details.brightnesses[i] = this.m_dwBrightnesses[i * 10];
    m_pSc3Details.image_height = this.m_imageInfo.dwImageHeight;
    m_pSc3Details.image_width = this.m_imageInfo.dwImageWidth;
    m_pSc3Details.image_size = this.m_imageInfo.dwImageSize;
    m_pSc3Details.num_of_images = 3;
    return ret;
  }

  /**
   * dwFrameSize is recomputed from the firmware window, but frameBuffer is not reallocated here;
   * it keeps the size set in setImageInfo.
   */
  private void SetFrameWindow(Fdu07FwData.FW_DATA FwData) {
    m_imageInfo.dwFrameX = FwData.window.x;
    m_imageInfo.dwFrameY = FwData.window.y;
    m_imageInfo.dwFrameWidth = FwData.window.width;
    m_imageInfo.dwFrameHeight = FwData.window.height;
    m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
  }

  private void SetFeatures(Fdu07FwData.FW_DATA FwData) {

  }

  /**
   * Programs the sensor window from the current frame fields, which SetFrameWindow filled from
   * firmware; always reports 0.
   */
  private long InitDeviceEx() {
    /* GC1034 */
    SetFrameWindowPos((int) m_imageInfo.dwFrameX,
        (int) m_imageInfo.dwFrameY,
            m_imageInfo.dwFrameWidth,
            m_imageInfo.dwFrameHeight);

    return 0L;
  }

  @Override
  public long getDeviceInfo(DeviceInfoParam deviceInfo) {
    deviceInfo.comPort = 0x3BD;
    deviceInfo.comSpeed = 0;
    deviceInfo.imageWidth = m_imageInfo.dwImageWidth;
    deviceInfo.imageHeight = m_imageInfo.dwImageHeight;
    deviceInfo.contrast = m_imageInfo.dwContrast;
    deviceInfo.brightness = m_imageInfo.dwBrightness;
    deviceInfo.gain = m_imageInfo.dwGain;
    deviceInfo.imageDPI = (int) m_imageInfo.dwDPI;
    USBDeviceDescriptor deviceDescriptor = new USBDeviceDescriptor();
    getDeviceDescriptor(deviceDescriptor);
    deviceInfo.FWVersion = deviceDescriptor.bcdDevice;
    long result = vxdReadSerialNum(deviceInfo.deviceSN);
    deviceInfo.deviceID = 0;
    return result;
  }

  /**
   * Uses the read direction of vxdWriteLedData and copies the first four bytes only when the
   * request succeeds.
   */
  private long GetBackLedValueEEPROM(byte[] pbyBackLedValues) {
    byte[] pData = new byte[5];
    long ret = vxdWriteLedData(pData, false);
    if (ret == 0L) {
      for (int i = 0; i < 4; i++)
        pbyBackLedValues[i] = pData[i];
    }
    return ret;
  }

  private long InitBackLedValue() {
    return GetBackLedValueEEPROM(m_byBackLedValues);
  }

  /**
   * Both steps end in vxdSetExposureByCommand, which writes the two exposure registers.
   */
  private long setIntegrationTime(long dwExposureTime) {
    return setIntegrationTimeEx(dwExposureTime);
  }

  private long setIntegrationTimeEx(long dwExposureTime) {
    return vxdSetExposureByCommand(dwExposureTime);
  }

  /**
   * The interval is (60 - 0) / 50 = 1.2, and entry i gets min + (50 - i) * 1.2, truncated by the
   * byte cast. So index 0 gets 60, index 48 gets 2 (2.4) and index 49 gets 1 (1.2); gain falls as
   * the index rises.
   */
  private void SetGainTable() {
    float fInterval = (((float) m_nMaxGain) - m_nMinGain) / MAX_GAIN_TABLE;
    float val = 0;
    for (int i = MAX_GAIN_TABLE - 1; i >= 0; i--) {
      val = m_nMinGain + (MAX_GAIN_TABLE - i) * fInterval;
      m_byGains[i] = (byte) val;
    }
  }

  /**
   * Writes the native default exposure first, then obtains the capture time. Firmware versions
   * whose 0xf000 bits equal 0x3000 use a fixed 60 (for example 0x3105 gives 0x3000); other
   * versions measure it. A firmware exposure above 2500 is replaced by 500. The native call fills
   * 101 brightness entries or the method returns 3. m_dwSpeedOfCapture is set even when a step
   * fails.
   */
  private long SetBrightnessTable(int nDeviceModel, int nCmosType) {
    long ret = 0L;

    long dwExposureDefault = jniBrightnessUtilGetDefaultExposure(nDeviceModel,
        nCmosType);

    long[] dwTimeOfCapture = new long[] { 0 };
    int[] dwBrightnessRange = new int[MAX_BRIGHTNESS + 1];

    ret = setIntegrationTimeEx(dwExposureDefault);

    if (ret == 0L) {
      if (((m_deviceIdInfo.dwFwVersion & 0xf000)) == 0x3000)
        dwTimeOfCapture[0] = 60L;
      else
        ret = getTimeOfCapture(dwTimeOfCapture);
    }
    if (ret == 0L) {
      int nExposureTime = m_pFwData.GetFwData().exposure_time;
      if (nExposureTime > 2500)
        nExposureTime = 500;

      if (jniBrightnessUtilGetBrightnessRange(nDeviceModel, nCmosType,
          (int) dwTimeOfCapture[0], nExposureTime, dwBrightnessRange)) {
        for (int i = 0; i <= MAX_BRIGHTNESS; i++) {
          m_dwBrightnesses[i] = dwBrightnessRange[i];
        }
      } else {
        ret = 3L;
      }
    }
    m_dwSpeedOfCapture = dwTimeOfCapture[0];
    return ret;
  }

  /**
   * Returns 3 on null. Otherwise it times a full frame read in milliseconds and reads again at
   * most once, only when the fake detector flags the frame as lined. The last timing and the last
   * read status are the results.
   */
  private long getTimeOfCapture(long[] dwTimeOfCapture) {
    if (dwTimeOfCapture == null)
      return 3L;

    long t;
    long ret = 0L;
    int nTryNum = 0;

    dumpFrame();
    do {
      nTryNum++;
      t = System.currentTimeMillis();
      ret = vxdReadData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, false);
      t = System.currentTimeMillis() - t;

      // measure again only when the frame came out lined
      if (m_pFakeDetector == null || !m_pFakeDetector.IsLinedImage(m_imageInfo.dwFrameWidth,
          m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer))
        break;
    } while (nTryNum < 2);
    dwTimeOfCapture[0] = t;
    return ret;
  }

  @Override
  public long setExposureEx(long dwValue, long dwMaxLimit) {
    long ret = 0L;
    long dwExposureTime = dwValue;
    if (m_bGainControl) {
      byte nGainValue = m_nMinGain;

      long dwMaxExposureTimeLimit = m_pFwData.GetFwData().exposure_time;
      if (dwValue > dwMaxExposureTimeLimit)
      {
        dwExposureTime = dwMaxExposureTimeLimit;

        boolean fExposureIsOK = false;
        for (int i = 0; !fExposureIsOK && i < MAX_GAIN_TABLE; i++) {
          if (dwValue >= m_dwBrightnesses[i]) {
            fExposureIsOK = true;
            nGainValue = m_byGains[i];
          }
        }
      }
      ret = setGainValueEx(nGainValue);
    }

    if (ret == 0L) {
      ret = setIntegrationTime(dwExposureTime);
    }

    if (ret == 0L) {
      // Stores the requested value, not the clamped one, so dwExposure can exceed what the
      // registers hold.
      m_imageInfo.dwExposure = dwValue;
    }
    return ret;
  }

  @Override
  public long getStatusOfIRLed(boolean[] pbLedOn) {
    long ret = 0L;

    if (pbLedOn == null)
      ret = 3L;

    if (ret == 0L) {
      pbLedOn[0] = m_bTurnOnIRLed;
    }

    return ret;
  }

  @Override
  public long setBrightnessEx(int dwValue, boolean bChangeCurrentBrightness) {
    long dwIntegrationTime = getIntegrationTime(dwValue);

    long ret = setExposureEx(dwIntegrationTime, -1);
    if (ret == 0L && bChangeCurrentBrightness)
      m_imageInfo.dwBrightness = dwValue;

    return ret;
  }

  private long getIntegrationTime(int nBrightness) {
    return m_dwBrightnesses[nBrightness];
  }

  @Override
  public long captureImage(byte[] pbyBuffer, boolean bModified, boolean bCleared, int[] pnWidth, int[] pnHeight, boolean[] pbModified) {
    int nWidth = 0, nHeight = 0;

    if (pbyBuffer == null)
      return 3L;

    long err = ReadImage(m_imageInfo.frameBuffer, bCleared, false);
    if (err != 0L)
      return 52L;

    if (!bModified) {
      nWidth = m_imageInfo.dwFrameWidth;
      nHeight = m_imageInfo.dwFrameHeight;
      int nSize = m_imageInfo.dwFrameSize;

      if (pbyBuffer.length < m_imageInfo.dwFrameSize)
        nSize = pbyBuffer.length;

      for (int i = 0; i < nSize; i++)
        pbyBuffer[i] = m_imageInfo.frameBuffer[i];
    } else {
      nWidth = m_imageInfo.dwImageWidth;
      nHeight = m_imageInfo.dwImageHeight;

      doModify(m_imageInfo.frameBuffer, pbyBuffer);
    }
    if (pnWidth != null)
      pnWidth[0] = nWidth;
    if (pnHeight != null)
      pnHeight[0] = nHeight;
    if (pbModified != null)
      pbModified[0] = bModified;
    return 0L;
  }

  @Override
  public long captureImage(byte[] pbyBuffer, boolean bModified, int[] pnWidth, int[] pnHeight, boolean[] pbModified) {
    return captureImage(pbyBuffer, bModified, false, pnWidth, pnHeight,
        pbModified);
  }

  /**
   * Values above 9 become 9; lower values, including negatives, are kept as given.
   */
  public long SetFakeDetectionLevel(int nLevel) {
    m_nFakeDetectionLevel = nLevel > 9 ? 9
        : nLevel;
    return 0L;
  }

  /**
   * The register write status only decides whether dwGain is updated; callers such as
   * setExposureEx always receive 0.
   */
  public long setGainValueEx(int dwValue) {
    long ret = vxdSetGainValue(dwValue);
    if (ret == 0L) {
      m_imageInfo.dwGain = dwValue;
    }
    return 0L;
  }

  @Override
  public long openDevice(long dwParam) {

    if (getSGUsbInterface() == null){
      m_ErrorCode = 2L;
      return 2L;
    }

    m_ErrorCode = getSGUsbInterface().fduUSBInitialize();
    if (m_ErrorCode == 0L) {
      if(getSGUsbInterface().getDevice().getProductId() != 8707){
        // Ensure Product ID matches to FDU07A
        getSGUsbInterface().fduUSBCloseValdaTor();
        m_ErrorCode = 61L;
        return 61L;
      }
      m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
      m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
      m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();
      m_ErrorCode = initDevice();

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      this.dumpFrame();
      if (m_ErrorCode != 0L) {
        // Saved first because closeDevice resets m_ErrorCode to 0.
        long nError = m_ErrorCode;
        closeDevice();
        return m_ErrorCode = nError;
      }
    }
    else{
      long nError = m_ErrorCode;
      closeDevice();
      return m_ErrorCode = nError;
    }

    // reset the CMOS imager when dumping a frame fails
    if (this.dumpFrame() != 0L) {
      resetCMOSImager();
    }
    return m_ErrorCode;
  }

  @Override
  public long closeDevice() {
    if (getSGUsbInterface() == null){
      m_ErrorCode = 2L;
      return 2L;
    }
    setLedOnEx(false);
    getSGUsbInterface().fduUSBCloseValdaTor();

    m_ErrorCode = 0L;

    return 0L;
  }

  @Override
  public long dumpFrame() {
    return vxdDumpFrame();
  }

  @Override
  public long resetCMOSImager() {
    vxdResetCMOSImager();
    InitSensorReg();
    return InitDeviceEx();
  }

  @Override
  public long getImage(byte[] buffer) {
    SGLog.d(TAG, "getImage(buffer)");
    // Uses the smart-capture flag last set through writeData type 5.
    m_ErrorCode = getImage(buffer, m_bUseSmartCapture);
    return m_ErrorCode;
  }

  public long getImage(byte[] buffer, boolean bSmartCapture) {
    SGLog.d(TAG, "Enter getImage(buffer, bSmartCapture)");
    // m_pSmartCapture3 is created only by a successful openDevice, so capture requires an open
    // device. Start and End bracket every capture.
    m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
    long ret = m_pSmartCapture3.GetImage(buffer, m_nFakeDetectionLevel,
        m_imageInfo.dwBrightness, m_imageInfo.dwExposure, true,
        m_bModifyImage, bSmartCapture);
    m_pSmartCapture3.End();
    SGLog.d(TAG, "Exit getImage()");
    return ret;
  }

  @Override
	public void writeData(byte type, byte value) {
		boolean isON;
		switch (type) {
		case 0: // fake detection level
			SetFakeDetectionLevel(value);
			break;
		case 6: // IR LED
			isON = (value != 0 ? true : false);
			m_bTurnOnIRLed = isON;
			break;
		case 5: // smart capture
			isON = (value != 0 ? true : false);
			m_bUseSmartCapture = isON;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Type 1 can be read but not written here, type 6 cannot be read back, and unknown types
	 * return -1.
	 */
	public byte readData(byte type){
		byte val;
		switch (type) {
		case 0: // fake detection level
			val = (byte) m_nFakeDetectionLevel;
			break;
		case 1: // modify image
			val = (byte)(m_bModifyImage ? 0x01 : 0x00);
			break;
		case 5: // smart capture
			val = (byte)(m_bUseSmartCapture ? 0x01 : 0x00);
			break;
		default:
			val = -1;
			break;
		}
		return val;
	}
	
	public long setExposure(long dwValue, long dwMaxLimit) {
		return setExposureEx(dwValue,dwMaxLimit);
	}
	
	@Override
	public long WriteFWData(byte[] pbyBuffer, int nSize, boolean fromFDx) {
		return vxdWriteFWData(0, pbyBuffer, nSize, fromFDx);
	}

	@Override
	public long WriteFWData(int dwOffset, byte[] pbyBuffer, int nSize,
			boolean fromFDx) {
		return vxdWriteFWData(dwOffset, pbyBuffer, nSize, fromFDx);
	}

  @Override
  public long getImageEx(byte[] buffer, long dwTimeout, long nBgColor, long nQualityThreshold)
  {
	  return  getImageEx(buffer, dwTimeout, nBgColor, nQualityThreshold, m_bUseSmartCapture);  
  }
  
  /**
   * The quality threshold is clamped to 0..100. Scoring uses the image size, or the frame size
   * when modification is off. Capture repeats until quality reaches the threshold or the timeout
   * passes, and at least one attempt is made: with a timeout of 0, a first attempt below threshold
   * sets fExpired and returns 54.
   */
  private long getImageEx(byte[] pbyBuffer, long dwTimeOutTime, long nBgColor, long nQualityThreshold, boolean bSmartCapture) {
    SGLog.d(TAG, "Enter getImageEx()");
    long ret = 0L;
    DeviceInfoParam deviceInfo = new DeviceInfoParam();
    if (nQualityThreshold > 100)
      nQualityThreshold = 100;
    if (nQualityThreshold < 0)
      nQualityThreshold = 0;

    getDeviceInfo(deviceInfo);

    long nWidth = deviceInfo.imageWidth;
    long nHeight = deviceInfo.imageHeight;

    if (!m_bModifyImage) {
      nWidth = m_imageInfo.dwFrameWidth;
      nHeight = m_imageInfo.dwFrameHeight;
    }
    m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);

    int nQuality;
    boolean fExpired = false;
    long t = System.currentTimeMillis();
    do {
      ret = m_pSmartCapture3.GetImage(pbyBuffer, m_nFakeDetectionLevel,
          m_imageInfo.dwBrightness, m_imageInfo.dwExposure, false,
          m_bModifyImage, bSmartCapture);
      if (ret == 0L) {
        nQuality = IprocUtilCheckImageQuality2((int) nWidth, (int) nHeight,
            pbyBuffer);
        if (nQuality >= nQualityThreshold)
          break;
      }
      // A quality break leaves fExpired false from the previous pass, so a success returns the
      // GetImage status.
      fExpired = (System.currentTimeMillis() - t) >= dwTimeOutTime;
    } while (!fExpired);

    m_pSmartCapture3.End();

    if (fExpired)
      ret = 54L;
    return ret;
  }

  private long InitSensorReg() {
    return vxdInitSensorReg();
  }

  private long doModify(byte[] pbyInputImage, byte[] pbyOutputImage) {
    return jniDoModify(pbyInputImage, pbyOutputImage);
  }

  /**
   * Mirrors each row in place through a full copy and returns -1 for null input. In a 1280-wide
   * row, pixel 0 takes the value from pixel 1279.
   */
  int SwitchLeftRight(int nWidth, int nHeight, byte[] pbyInputImage) {
    if (pbyInputImage == null)
      return -1;

    int x, y, i;
    int nSize = nWidth * nHeight;
    byte[] pbyTempBuffer = new byte[nSize];

    for (i = 0; i < nSize; i++)
      pbyTempBuffer[i] = pbyInputImage[i];

    for (y = 0; y < nHeight; y++) {
      for (x = 0; x < nWidth; x++) {
        pbyInputImage[y * nWidth + x] = pbyTempBuffer[y * nWidth + nWidth - x
            - 1];
      }
    }

    return 0;
  }
  /**
   * Reads into frameBuffer, mirrors it, then either copies frameSize bytes into pbyByte or runs
   * doModify into it. bDump selects frame mode in vxdReadData.
   */
  private long ReadImage(byte[] pbyByte, boolean bDump, boolean bModify) {
    SGLog.d(TAG, "ReadImage() dump=" + bDump);

    long ret = ReadImageData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize,bDump);
    if (ret == 0L){
      SwitchLeftRight(m_imageInfo.dwFrameWidth,
          m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer);
      if (!bModify){
        for (int i = 0; i < m_imageInfo.dwFrameSize; i++)
          pbyByte[i] = m_imageInfo.frameBuffer[i];
      }else{
        doModify(m_imageInfo.frameBuffer, pbyByte);
      }
    }
    return ret;
  }

  private long ReadImageData(byte[] pbyImageByte, long dwSize, boolean bDump) {
    return vxdReadData(pbyImageByte, dwSize, bDump);
  }

  /**
   * Example: nX 100 and width 1000 give nReverseX = 1280 - 1100 = 180; a full-width window at 0
   * stays at 0.
   */
  public void SetFrameWindowPos(int nX, int nY, int nWidth, int nHeight) {
    // the window is mirrored horizontally on the sensor
    int nReverseX = GC1034_FRAME_WIDTH - (nX + nWidth);
    SetWindowRegister(nReverseX, nY, nWidth, nHeight);

    dumpFrame();
  }

  /**
   * As in vxdInitSensorReg, writing 0xFE switches the register page for the writes that follow.
   * Values wider than a byte are split into high and low bytes: for 1280x480, max_x_end 1288 is
   * sent as 0x05 and 0x08, and max_y_end 484 as 0x01 and 0xE4. Write results are not checked.
   */
  void SetWindowRegister(int nX, int nY, int nWidth, int nHeight) {
    SGLog.d(TAG, "SetWindowRegister() x=" + nX + ","+ "y=" + nY + ","
            + "width=" + nWidth + "," + "height=" + nHeight);
    int max_x_end = nWidth + 8;
    int max_y_end = nHeight + 4;
    int y_end = nHeight + 1;

    vxdSetSensorRegister(0xFE, 0x00);
    // ---- Frame Start Setting ----
    // Vertical Start High
    vxdSetSensorRegister(0x09, (byte) (nY >> 8));
    // Vertical Start Low
    vxdSetSensorRegister(0x0A, (byte) (nY & 0xFF));
    // Horizontal Start High
    vxdSetSensorRegister(0x0B, (byte) (nX >> 8));
    // Horizontal Start Low
    vxdSetSensorRegister(0x0C, (byte) (nX & 0xFF));
    // ---- Frame Margin Setting ----
    vxdSetSensorRegister(0x95, (byte) (max_y_end >> 8));
    vxdSetSensorRegister(0x96, (byte) (max_y_end & 0xFF));
    vxdSetSensorRegister(0x97, (byte) (max_x_end >> 8));
    vxdSetSensorRegister(0x98, (byte) (max_x_end & 0xFF));

    vxdSetSensorRegister(0xFE, 0x01);
    // ---- Frame Margin Setting ----
    vxdSetSensorRegister(0x95, (byte) (y_end >> 8));
    vxdSetSensorRegister(0x96, (byte) (y_end & 0xFF));
    vxdSetSensorRegister(0x97, (byte) (nWidth >> 8));
    vxdSetSensorRegister(0x98, (byte) (nWidth & 0xFF));

    vxdSetSensorRegister(0xFE, 0x03);
    vxdSetSensorRegister(0x43, (byte) (nWidth >> 8));
    vxdSetSensorRegister(0x42, (byte) (nWidth & 0xFF));
  }

  @Override
  public long getStatusOfTouchChip(boolean pbTouched[]) {
    return (vxdCheckLiveFinger(pbTouched) == 0L ? 0L
        : 2L);
  }

  /**
   * Writes a fixed register sequence page by page, then sets the default 1280x480 window at 0,0.
   * Individual write results are not checked, and 0 is always returned.
   */
  private long vxdInitSensorReg() {
    SGLog.d(TAG, "vxdInitSensorReg()");
    // sram interface
    vxdSetSensorRegister(0xF2, 0x00);
    vxdSetSensorRegister(0xF6, 0x00);
    vxdSetSensorRegister(0xFC, 0x04);
    vxdSetSensorRegister(0xF7, 0x01);
    vxdSetSensorRegister(0xF8, 0x05);
    vxdSetSensorRegister(0xF9, 0x00);
    vxdSetSensorRegister(0xFA, 0x80);
    vxdSetSensorRegister(0xFC, 0x0e);
    vxdSetSensorRegister(0xFE, 0x00);

    // register page0

    vxdSetSensorRegister(0x03, 0x05);
    vxdSetSensorRegister(0x04, 0x34);

    vxdSetSensorRegister(0x0d, 0x02);
    vxdSetSensorRegister(0x0e, 0xd4);
    vxdSetSensorRegister(0x0f, 0x05);
    vxdSetSensorRegister(0x10, 0x08);
    vxdSetSensorRegister(0x18, 0x02);
    vxdSetSensorRegister(0x19, 0x08);
    vxdSetSensorRegister(0x1e, 0x50);
    vxdSetSensorRegister(0x1f, 0x80);
    vxdSetSensorRegister(0x21, 0x30);
    vxdSetSensorRegister(0x23, 0xf8);
    vxdSetSensorRegister(0x25, 0x10);
    vxdSetSensorRegister(0x28, 0x20);
    vxdSetSensorRegister(0x3c, 0x10);
    vxdSetSensorRegister(0x3d, 0x0e);
    vxdSetSensorRegister(0xcc, 0x8e);
    vxdSetSensorRegister(0xcd, 0x98);
    vxdSetSensorRegister(0xcf, 0x70);
    vxdSetSensorRegister(0xd0, 0xab);
    vxdSetSensorRegister(0xd1, 0xc5);
    vxdSetSensorRegister(0xd8, 0x3c);
    vxdSetSensorRegister(0xd9, 0x7a);
    vxdSetSensorRegister(0xda, 0x12);
    vxdSetSensorRegister(0xdb, 0x50);
    vxdSetSensorRegister(0xe3, 0x60);
    vxdSetSensorRegister(0xe4, 0x78);

    // AWB
    vxdSetSensorRegister(0xFE, 0x01);
    vxdSetSensorRegister(0xE3, 0x01);
    vxdSetSensorRegister(0xE6, 0x10);

    vxdSetSensorRegister(0x80, 0x50);

    vxdSetSensorRegister(0x88, 0x23);
    vxdSetSensorRegister(0x92, 0x02);
    vxdSetSensorRegister(0x94, 0x03);
    vxdSetSensorRegister(0x95, 0x02);
    vxdSetSensorRegister(0x96, 0xd0);
    vxdSetSensorRegister(0x97, 0x05);
    vxdSetSensorRegister(0x98, 0x00);
    vxdSetSensorRegister(0x40, 0x22);
    vxdSetSensorRegister(0x43, 0x03);
    vxdSetSensorRegister(0x4f, 0x00);
    vxdSetSensorRegister(0x60, 0x00);
    vxdSetSensorRegister(0x61, 0x80);
    vxdSetSensorRegister(0xb0, 0x48);
    vxdSetSensorRegister(0xb6, 0x00);

    vxdSetSensorRegister(0xFE, 0x02);
    // Gamma values: 0~87
    vxdSetSensorRegister(0x01, 0x00);
    vxdSetSensorRegister(0x02, 0x01);
    vxdSetSensorRegister(0x03, 0x02);
    vxdSetSensorRegister(0x04, 0x03);
    vxdSetSensorRegister(0x05, 0x04);
    vxdSetSensorRegister(0x06, 0x05);
    vxdSetSensorRegister(0x07, 0x06);

    vxdSetSensorRegister(0x08, 0x0e);
    vxdSetSensorRegister(0x09, 0x16);
    vxdSetSensorRegister(0x0a, 0x1e);
    vxdSetSensorRegister(0x0b, 0x36);
    vxdSetSensorRegister(0x0c, 0x3e);
    vxdSetSensorRegister(0x0d, 0x56);

    // Gamma values: 88~175

    vxdSetSensorRegister(0xb3, 0x11);
    vxdSetSensorRegister(0xb4, 0x22);
    vxdSetSensorRegister(0xb5, 0x54);
    vxdSetSensorRegister(0xb6, 0xb8);
    vxdSetSensorRegister(0xb7, 0x60);
    vxdSetSensorRegister(0xba, 0xC0);
    vxdSetSensorRegister(0xc0, 0x20);
    vxdSetSensorRegister(0xc1, 0x2d);
    vxdSetSensorRegister(0xc2, 0x40);
    vxdSetSensorRegister(0xc3, 0x5b);
    vxdSetSensorRegister(0xc4, 0x80);
    vxdSetSensorRegister(0xc5, 0xb5);

    // Gamma values: 176~255
    vxdSetSensorRegister(0xc6, 0x00);
    vxdSetSensorRegister(0xc7, 0x6a);
    vxdSetSensorRegister(0xc9, 0xd4);
    vxdSetSensorRegister(0xcb, 0xa8);
    vxdSetSensorRegister(0xcd, 0x50);
    vxdSetSensorRegister(0xcf, 0xa1);

    // Color: Y Offset & Gain
    vxdSetSensorRegister(0x58, 0x00);
    vxdSetSensorRegister(0x5a, 0x04);
    vxdSetSensorRegister(0xfe, 0x04);
    vxdSetSensorRegister(0x81, 0x8a);

    vxdSetSensorRegister(0xfe, 0x03);
    vxdSetSensorRegister(0x10, 0x11);
    vxdSetSensorRegister(0x15, 0x00);
    vxdSetSensorRegister(0x40, 0x01);

    vxdSetSensorRegister(0xf2, 0x0f);
    SGLog.d(TAG, "vxdInitSensorReg() before SetFrameWindowPos");
    SetFrameWindowPos(GC1034_START_X, GC1034_START_Y, GC1034_FRAME_WIDTH, GC1034_FRAME_HEIGHT);
    return 0L;
  }

  /**
   * bmRequestType 64 is a vendor request from host to device. Request 34 carries the I2C device id
   * as value, the register as index, and one data byte holding the low 8 bits of nSetData.
   */
  private long vxdSetSensorRegister(int dwReg, int nSetData) {
    m_ErrorCode = 2L;

    byte[] pReg = new byte[4];
    pReg[0] = (byte) nSetData;
    m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
            64, 34,
            m_i2cParams.nDeviceId, dwReg, pReg, 1);

    return m_ErrorCode;
  }

  /**
   * Sends request 0x14 with no data; any nonzero status becomes 2.
   */
  private long vxdResetCMOSImager() {
    long nResult = getSGUsbInterface().fduUSBControlMessage(
            64,
        0x14,
        0,
        0,
        null,
        0);
    if (nResult != 0L)
      return 2L;
    else
      return 0L;
  }

  /**
   * true sends request 8 from host to device (64); false reads with request 9 from device to host
   * (192). Both use the fixed address 0x1C24.
   */
  private long vxdWriteIntgTime(byte[] pBuf, int dwSize, boolean bDirection) {
    int dwDirectionType;
    int nRequest;

    if (bDirection == true) {
      nRequest = 8;
      dwDirectionType = 64;
    } else {
      nRequest = 9;
      dwDirectionType = 192;
    }
    m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
            dwDirectionType, nRequest, 0,
            0x1C24, pBuf, dwSize);

    return m_ErrorCode;
  }

  private long vxdReadIntgTime(byte[] pBuf, int dwSize) {
    return vxdWriteIntgTime(pBuf, dwSize, false);
  }

  /**
   * Writes the whole array under the download directory; any exception is swallowed, so the caller
   * gets no indication of failure.
   */
  private void DumpFile2(String szFilename, byte[] aData) {
    try {
      File file = new File("/sdcard/Download/" + szFilename);
      file.createNewFile();
      FileOutputStream fos = new FileOutputStream(file);
      fos.write(aData, 0, aData.length);
      fos.close();
    } catch (Exception e) {

    }
  }

  private long vxdReadData(byte[] pbyImageData, long dwSize, boolean bFrameMode) {

    // Rounds the byte count up to a whole number of 512-byte blocks before the transfer; the read
    // below subtracts the remainder. Example: a 1280x480 frame is 614400 bytes, already a
    // multiple of 512, so it stays 614400; 614401 would become 615424.
    dwSize = dwSize + 0x200 - 1;
    int dwTransferSize = m_transferParams.dwTransferSize;
    if (pbyImageData == null)
      return 3L;

    // A failed start returns at once without the stop request. After a read, a stop failure
    // replaces the read status.
    long ret = vxdStartSendingImage(bFrameMode);
    if (ret != 0L)
      return ret;

    ret = vxdReadStream(pbyImageData, (int) (dwSize - dwSize % 0x200),
        dwTransferSize);

    long stopRet = vxdStopSendingImage();
    if (stopRet != 0L)
      return stopRet;

    return ret;
  }

  /**
   * The request code itself selects the mode: 3 for frame data, 1 for continuous image.
   */
  protected long vxdStartSendingImage(boolean bFrameMode){
    int MODE_GET_IMAGE_CONTINUE = 0x01;
    int MODE_GET_FRAME_DATA = 0x03;

    int nMode;
    if (bFrameMode == true)
      nMode = MODE_GET_FRAME_DATA;
    else
      nMode = MODE_GET_IMAGE_CONTINUE;
    if (getSGUsbInterface().fduUSBControlMessage(
            64,
            nMode, 0,
            0, null, 0) != 0L)
      return 2L;
    else
      return 0L;
  }

  /**
   * Reads in chunks of dwTransferSize and shrinks the last chunk to what remains. A 614400-byte
   * frame takes eight 76800-byte reads. Short reads advance by the count actually read, and a
   * negative count returns 53.
   */
  private long vxdReadStream(byte[] pbyImageData, int dwSize, int dwTransferSize) {
    byte[] byBuffer = new byte[dwTransferSize];
    int dwOffset = 0;
    int nReadSize,i;

    while (dwSize > 0) {
      if (dwSize < dwTransferSize)
        dwTransferSize = dwSize;

      nReadSize = getSGUsbInterface().fduUSBBulkRead(dwTransferSize, byBuffer);
      if (nReadSize < 0) {
        return 53L;
      }
      for (i = 0; i < nReadSize; i++)
        pbyImageData[dwOffset + i] = byBuffer[i];

      dwOffset += nReadSize;
      dwSize -= nReadSize;
    }

    return 0L;
  }

  /**
   * Status byte 0 means touched and 1 means not touched; other values leave pbTouched unchanged.
   * The control status is stored in m_ErrorCode.
   */
  private long vxdCheckLiveFinger(boolean[] pbTouched) {
    byte[] pData = new byte[4];
    m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
            192,
        22, 0, 0, pData, 4);
    if (pData[0] == 0)
      pbTouched[0] = true;
    else if (pData[0] == 1)
      pbTouched[0] = false;
    return m_ErrorCode;
  }

  /**
   * bMsb has no effect; both overloads write the same register.
   */
  private long vxdSetGainValue(int nGain, boolean bMsb) {
    return vxdSetGainValue(nGain);
  }

  /**
   * Only the low 8 bits reach register 0x32, so a gain of 300 is written as 44.
   */
  private long vxdSetGainValue(int nGain) {
    byte byGain = (byte) (nGain & 0xff);

    return vxdSetSensorRegister(0x32, byGain);
  }

  private long vxdSetExposure(long dwData, boolean bByRegister) {
    // A firmware version of 8707 or above selects the command path when bByRegister is false. Both
    // paths write the same two exposure registers here.
    if ((bByRegister == false) && (m_deviceIdInfo.dwFwVersion >= 8707L))
      return vxdSetExposureByCommand(dwData);

    // Example: 0x1234 sends 0x12 to I2C_EXPO_H and then 0x34 to I2C_EXPO_L. The low byte is
    // written only if the high write succeeded.
    long dwDataSend = 0xFFFF & dwData;
    byte byData = (byte) (dwDataSend >> 8);

    long ret = vxdSetSensorRegister(I2C_EXPO_H,
        byData);
    if (ret == 0L) {
      byData = (byte) (dwDataSend & 0xFF);
      ret = vxdSetSensorRegister(I2C_EXPO_L, byData);
    }

    return ret;
  }

  @Override
  protected long vxdSetExposureByCommand(long dwData) {

    long dwDataSend = 0xFFFF & dwData;
    byte byData = (byte) (dwDataSend >> 8);

    long ret = vxdSetSensorRegister(I2C_EXPO_H,
        byData);
    if (ret == 0L) {
      byData = (byte) (dwDataSend & 0xFF);
      ret = vxdSetSensorRegister(I2C_EXPO_L, byData);
    }
    return ret;
  }

  /**
   * Sends request 5 with value 1 and no data; any nonzero status becomes 51.
   */
  public long vxdDumpFrame() {

  int BSP_JUMP_TO_SDRAM_IO = 5 ;
    long dwControlResult = getSGUsbInterface().fduUSBControlMessage(
            64, BSP_JUMP_TO_SDRAM_IO,
        1, 0, null, 0);
    if (dwControlResult != 0L)
      return 51L;
    else
      return 0L;
  }

  /**
   * Transfers at most 0x1000 bytes per request, starting at 0x2000 plus nOffset. Example: 10000
   * bytes at offset 0 go as 4096 bytes at 0x2000, 4096 at 0x3000 and 1808 at 0x4000. After each
   * request pBuf is copied back into pbyBuffer, which is how read data reaches the caller. The
   * first failed chunk returns 51.
   */
  public long vxdWriteFWData(int nOffset, byte[] pbyBuffer, int dwSize, boolean bSet) {
    boolean bFinished = false;

    int dwTransferSize;
    int dwInternalBufferIndex = 0;
    int dwOffset = nOffset + SEEPROM_ADDR_FIRMWARE_DATA;

    while (!bFinished) {
      int dwDirectionType = (bSet ? 64 : 192);
      int dwCommand = 8;
      int dwAddress = dwOffset;

      if (dwSize > MAX_ONETIME_CONTROL_DATA_LENGTH) {
        dwTransferSize = MAX_ONETIME_CONTROL_DATA_LENGTH;
        dwSize -= MAX_ONETIME_CONTROL_DATA_LENGTH;
        dwOffset += MAX_ONETIME_CONTROL_DATA_LENGTH;
      } else {
        dwTransferSize = dwSize;

        dwOffset += dwSize;
        dwSize = 0;

        bFinished = true;
      }
      byte[] pBuf = new byte[dwTransferSize];
      if (bSet)
        System.arraycopy(pbyBuffer, dwInternalBufferIndex, pBuf, 0, dwTransferSize);
      int nMsg = 0;

      m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(
              dwDirectionType, dwCommand,
          nMsg, dwAddress, pBuf, dwTransferSize);
      if (m_ErrorCode != 0L)
        return 51L;

      for (int i = 0; i < dwTransferSize; i++) {
        pbyBuffer[i + dwInternalBufferIndex] = pBuf[i];
      }
      dwInternalBufferIndex += dwTransferSize;
    }
    return 0L;
  }

  /**
   * Moves four bytes at device address 0x1C00, using request 8 to write or 9 to read; returns 51
   * on failure and 0 otherwise.
   */
  public long vxdWriteLedData(byte[] byLEDValue, boolean bSet) {
	    int nEPROMOffset = 0x1C00;
	    int aHstCmdWriteLedData = 8;
	    int aHstCmdReadLedData = 9;

	    int dwDirectionType = (bSet ? 64 : 192);

	    int dwCommand = (bSet ? aHstCmdWriteLedData : aHstCmdReadLedData);
	    int nMsg = 0;
	    long dwControlResult = getSGUsbInterface().fduUSBControlMessage(
            dwDirectionType, 
            dwCommand,
	        nMsg, 
	        nEPROMOffset, 
	        byLEDValue, 
	        4);
	    if (dwControlResult != 0L)
	      return 51L;
	    else
	      return dwControlResult;

	  }
  static {
    // Loads the native library when the class initializes, before the constructor's call to
    // jniIsensor_Create.
    System.loadLibrary("jnisgfdu07");
  }

  private native long jniIsensor_Create();

  private native void BlcPixelCompensation(byte[] pbyImage, int nWidth,
      int nHeight, long dwBlockSize);

  private native void IprocUtilUnsharpMask(int nWidth, int nHeight,
      byte[] byImage);

  /**
   * Its score is compared with getImageEx's threshold, which is clamped to 0..100.
   */
  private native int IprocUtilCheckImageQuality2(int nWidth, int nHeight,
      byte[] pbyPreviewImage);

  private native long jniDoModify(byte[] pbyImage, byte[] pbyModifiedImage);

  /*
   * This method is not supported in FDU07A
   */
  @Override
  public long SetGetData(int type, byte[] pbyBuffer) {
    return 4L;
  }


  void RetrieveConfig() {

  }
}
