/*
 * Runs the same live-finger check and normal-or-smart capture sequence as SmartCapture3, with two
 * additions: captures can optionally use a DCapture command, and diagnostics can be recorded.
 * GetImage calls IsLiveFinger and then CaptureNormalImage or CaptureSmartImage, and those reach
 * the sensor through CaptureImage. When a SMART_CAPTURE3_DETAIL is supplied, each capture method
 * resets its counters on entry. It then fills in the brightness values, gray quality, capture
 * timings, line difference and final error code. Start stores the DCapture choice and re-arms the
 * starting setting, and End switches the LED off.
 */
package ValdaTor.Driver;

public class SmartCapture3Fdu05
{
    private static final String TAG = "ValdaTor.Driver.SmartCapture3Fdu05";

    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;

    public static final int SC3_DETAIL_VERSION = 2;
    /**
     * CaptureSmartImage records at most three captures per call, which fills capture_times
     * exactly; CaptureNormalImage records at most one.
     */
    public static final int SC3_DETAIL_MAX_IMAGES = 3;
    public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;

    private FakeDetect m_pFakeDetector ;
    /**
     * Optional diagnostics record; while it is null nothing is recorded, and close sets it back to
     * null.
     */
    private SMART_CAPTURE3_DETAIL m_pSCDetail;
    private ISensor m_pFDU;
    private int m_iInitBrightness;
    private boolean m_bLedOn;
    private boolean m_bIsLiveFinger;
    private boolean m_bSetInitBrightnessForCapture;
    /**
     * When true, DumpFrame does nothing and the capture methods pass the DCapture command to the
     * sensor; only Start and InitMembers change it.
     */
    private boolean m_bUseDCaptureCommand = false;
    /**
     * Device id 6 makes CaptureNormalImage write a brightness instead of an exposure time.
     */
    private long m_nDeviceId ;


    public SmartCapture3Fdu05(FakeDetect pFakeDetector)
    {
        InitMembers(pFakeDetector, null);
    }

    public SmartCapture3Fdu05(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
    {
        InitMembers(pFakeDetector, pSCDetail);
    }

    /**
     * Both constructors share this setup. pFakeDetector must be non-null, because the sensor,
     * starting brightness and device id are all read from it here.
     */
    public void InitMembers(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
    {
        m_pFakeDetector = pFakeDetector;
        m_pSCDetail = pSCDetail;
        m_iInitBrightness = 0;
        m_bLedOn = false;
        m_bIsLiveFinger = false;
        m_bUseDCaptureCommand = false;
        m_pFDU = pFakeDetector.GetFDU();
        m_iInitBrightness = pFakeDetector.GetFakeBrightness();
        m_bSetInitBrightnessForCapture = true;
        m_nDeviceId = m_pFakeDetector.GetDeviceId();
    }

    public void close()
    {
        m_pSCDetail = null;
    }

    public long Start(int detectionLevel, boolean bUseDCaptureCommand)
    {
        // The DCapture choice holds for the whole session until the next Start.
        m_bUseDCaptureCommand = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;

        boolean[] lpbTouched = new boolean[1];
        // Records whether a finger is already down, so the first GetImage does not treat it as
        // newly placed.
        m_pFDU.getStatusOfTouchChip(lpbTouched);
        m_bIsLiveFinger = lpbTouched[0];

        if (detectionLevel == FAKE_DETECTION_LEVEL_0 )
            SetLedOn(true);
        else
            SetLedOn(false);
        return 0;
    }

    public long End()
    {
        SetLedOn(false);
        return 0;
    }

    public long SetLedOn(boolean bLedOn)
    {
        long dwError = 0;

        // The sensor is called only on a change of state; the cache is updated even if that call
        // returns an error.
        if (bLedOn != m_bLedOn)
        {
            dwError = m_pFDU.setLedOnEx(bLedOn);
            m_bLedOn = bLedOn;
        }

        return dwError;
    }

    /**
     * Level 0 returns true without reading the sensor and sets the prepare flag only when prepare
     * is set. From level 1 up the touch chip decides: no touch gives error 57, and a touch sets
     * the prepare flag when prepare is set or the finger was absent on the last reading. At level
     * 2 and up IsFake can still reject the finger with error 62.
     */
    private boolean IsLiveFinger(int detectionLevel, int initBrightness, boolean prepare, boolean[] lpbPrevOn, int[] lpdwFakeEngineScore, long[] lpdwError)
    {
        long dwError = 0;

        boolean bPrevOn = true;
        int[] lpdwIsFake = new int[1];
        int[] lpdwFakeEngineVer = new int[1];
        int[] lpdwFakeEngineScoreTemp = new int[1];
        lpdwIsFake[0] = 0;
        lpdwFakeEngineVer[0] = 0;
        // The score stays -1 unless IsFake writes one at level 2 and up.
        lpdwFakeEngineScoreTemp[0] = -1;

        boolean bIsLiveFinger;

        if (detectionLevel == FAKE_DETECTION_LEVEL_0)
        {
            bIsLiveFinger = true;
            if (!prepare)
                bPrevOn = false;
        }
        else if (detectionLevel >= FAKE_DETECTION_LEVEL_1)
        {
            boolean[] lpbTouched = new boolean[1];
            dwError = m_pFDU.getStatusOfTouchChip(lpbTouched);
            bIsLiveFinger = lpbTouched[0];

            if (dwError == 0)
            {
                if (bIsLiveFinger)
                {
                    // Example: the last reading had no finger and now one is down with prepare
                    // false, so true != false gives bPrevOn true; the next call with the same
                    // finger gives false.
                    if (prepare || bIsLiveFinger != m_bIsLiveFinger)
                    {
                        dwError = 0;
                        bPrevOn = true;
                    }
                    else
                    {
                        dwError = 0;
                        bPrevOn = false;
                    }
                }
                else
                {
                    dwError = 57;
                    bPrevOn = false;
                }
            }
            else
            {
                bPrevOn = false;
            }

            // Kept even on a read error or no touch, so the next call compares against this
            // reading.
            m_bIsLiveFinger = bIsLiveFinger;

            if (dwError == 0)
            {
                SetLedOn(true);

                if (detectionLevel >= FAKE_DETECTION_LEVEL_2)
                {
                    // This score is passed on as the gray quality CaptureSmartImage uses at level
                    // 2 and up.
                    bIsLiveFinger = !m_pFakeDetector.IsFake(detectionLevel, initBrightness, lpdwIsFake, lpdwFakeEngineVer, lpdwFakeEngineScoreTemp);
                    if (!bIsLiveFinger)
                    {
                        dwError = 62;
                        SetLedOn(false);
                    }
                    else
                        bPrevOn = true;
                }
            }
            else
            {
                bPrevOn = false;
            }
        }
        else // Illegal parameter
        {
            bIsLiveFinger = false;
            bPrevOn = false;
        }

        if (lpbPrevOn != null)
            lpbPrevOn[0] = bPrevOn;
        if (lpdwFakeEngineScore != null)
            lpdwFakeEngineScore[0] = lpdwFakeEngineScoreTemp[0];
        if (lpdwError != null)
            lpdwError[0] = dwError;

        return bIsLiveFinger;
    }

    /**
     * Below level 1 the touch chip is not read, and the finger is reported present with error 0.
     */
    public long GetStatusOfTouchChip(int detectionLevel, boolean[] lpbIsTouched)
    {
        long dwError = 0;
        boolean bIsTouched = false;
        boolean[] lpbTouched = new boolean[1];
        lpbTouched[0] = false;

        if (detectionLevel >= FAKE_DETECTION_LEVEL_1)
        {
            dwError = m_pFDU.getStatusOfTouchChip(lpbTouched);
            bIsTouched = lpbTouched[0];
        }
        else
        {
            bIsTouched = true;
            dwError = 0;
        }

        if (lpbIsTouched != null)
            lpbIsTouched[0] = bIsTouched;

        return dwError;
    }

    public long CaptureImage(int detectionLevel, byte[] lpBuffer, boolean modifyImage, boolean useDCaptureCommand, int[] lpdwImageWidth, int[] lpdwImageHeight, boolean[] lpbIsModified)
    {
        // One frame is always dumped here, whatever the DCapture setting, since DumpFrame is not
        // used; a non-zero result resets the CMOS imager before capturing.
        if (m_pFDU.dumpFrame() != 0)
            m_pFDU.resetCMOSImager();

        long dwError = m_pFDU.captureImage(lpBuffer, modifyImage, useDCaptureCommand, lpdwImageWidth, lpdwImageHeight, lpbIsModified);

        if (dwError == 0)
        {
            boolean bIsTouchedTmp;
            long dwHowToDetect = m_pFDU.HowToDetectFinger();
            // When HowToDetectFinger returns 2 the finger is taken as present without a second
            // touch read.
            if (dwHowToDetect == 2)
                bIsTouchedTmp = true;
            else
            {
                boolean[] lpbTouched = new boolean[1];
                dwError = GetStatusOfTouchChip(detectionLevel, lpbTouched);
                bIsTouchedTmp = lpbTouched[0];
            }

            // A finger lifted during capture turns a successful capture into error 57.
            if (!bIsTouchedTmp)
                dwError = 57;
        }

        return dwError;
    }

    /**
     * The iInitBrightness argument is what GetImage passes as initBrightness. It is used only on
     * device 6, in place of the exposure time.
     */
    public long CaptureNormalImage(int detectionLevel, byte[] lpBuffer, int iInitBrightness, long dwExposureTime, boolean prepare, boolean modifyImage)
    {
        long dwError;
        boolean bSetInitBrightness = prepare;
        int[] lpdwImageWidth = new int[1];
        int[] lpdwImageHeight = new int[1];
        boolean[] lpbIsModified= new boolean[1];

        lpdwImageWidth[0] = 0;
        lpdwImageHeight[0] = 0;
        lpbIsModified[0] = true;

        boolean useDCaptureCommand = m_bUseDCaptureCommand;

        // Reset on entry; unlike CaptureSmartImage, init_brightness is recorded as 0 here.
        if (m_pSCDetail != null)
        {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = 0;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }

        // Level 2 and up write the starting setting on every call without touching
        // m_bSetInitBrightnessForCapture. Below that it is written only when the flag is set, and
        // the flag is then cleared.
        if (detectionLevel >= FAKE_DETECTION_LEVEL_2)
        {
            if (m_nDeviceId == 6)
                m_pFDU.setBrightnessEx(iInitBrightness, false);
            else
                m_pFDU.setExposureEx(dwExposureTime, 0);
            bSetInitBrightness = true;
        }
        else if (m_bSetInitBrightnessForCapture)
        {
            if (m_nDeviceId == 6)
                m_pFDU.setBrightnessEx(iInitBrightness, false);
            else
                m_pFDU.setExposureEx(dwExposureTime, 0);
            m_bSetInitBrightnessForCapture = false;
            bSetInitBrightness = true;

        }

        m_pFDU.setIRLedOn();

        // Both branches leave the local flag false, so the capture uses the DCapture command
        // exactly when Start enabled it. The block only adds one DumpFrame when prepare is set or
        // the setting was just written.
        if (!useDCaptureCommand)
        {
            if (bSetInitBrightness)
            {
                DumpFrame();
                useDCaptureCommand = false;
            }
            else
                useDCaptureCommand = bSetInitBrightness;
      }

        // Only the first capture is timed; this duration is what capture_times receives below.
        long capture_start_time = System.currentTimeMillis();
        dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, useDCaptureCommand, lpdwImageWidth, lpdwImageHeight, lpbIsModified);
        long capture_end_time = System.currentTimeMillis();
        long capture_time = capture_end_time - capture_start_time;

        if (dwError == 0)
        {
            int[] lpdwLineDiffMax = new int[1];
            lpdwLineDiffMax[0] = 0;
            // IsLinedImage also reports the largest line difference, and that value is stored in
            // the detail whether or not the image counts as lined.
            boolean bImagelined = m_pFakeDetector.IsLinedImage(lpdwImageWidth[0], lpdwImageHeight[0], lpBuffer, 20, lpdwLineDiffMax);
            if (m_pSCDetail != null)
            {
                m_pSCDetail.line_diff_max = lpdwLineDiffMax[0];
            }
            // Only a lined image produces a detail entry: one capture is counted, and the first
            // capture's duration is stored in slot 0.
            if (bImagelined)
            {
                dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, useDCaptureCommand, lpdwImageWidth, lpdwImageHeight, lpbIsModified);
                if (dwError == 0 && m_pSCDetail != null)
                {
                    int nIdx = m_pSCDetail.number_of_captures;
                    m_pSCDetail.capture_times[nIdx] = capture_time;
                    ++m_pSCDetail.number_of_captures;
                }
            }
        }

        // error_code receives the final result, including the error from a failed recapture.
        if (m_pSCDetail != null)
        {
            m_pSCDetail.error_code = dwError;
        }

        return dwError;
    }

    /**
     * Follows the same brightness search as SmartCapture3.CaptureSmartImage, with no device-id
     * case and one DumpFrame after each brightness change. Each successful capture is timed into
     * the detail: the first image, the smart-brightness image and the lined-image recapture, for
     * at most three entries.
     */
    public long CaptureSmartImage(int detectionLevel, byte[] lpBuffer, int initBrightness, int dwCurFakeEngineScore, boolean modifyImage)
    {
        long dwError;
        int[] lpdwImageWidth = new int[1];
        int[] lpdwImageHeight = new int[1];
        boolean[] lpbIsModified= new boolean[1];
        boolean[] lpbIsIRLED= new boolean[1];
        int iGrayQuality;
        int iInitBrightness = m_iInitBrightness;
        lpbIsIRLED[0]=true;

        lpdwImageWidth[0] = 0;
        lpdwImageHeight[0] = 0;
        lpbIsModified[0] = true;

        iGrayQuality = dwCurFakeEngineScore;
        dwError = 0;

        if (m_pSCDetail != null)
        {
            m_pSCDetail.gray_quality = 0;
            // init_brightness records the stored starting brightness, not the initBrightness
            // argument.
            m_pSCDetail.init_brightness = m_iInitBrightness;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }

        if (detectionLevel <= FAKE_DETECTION_LEVEL_1)
        {
			// Only the flag decides whether the starting brightness is rewritten here.
			if (m_bSetInitBrightnessForCapture )
			{
				dwError = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
				if (dwError == 0)
				{
					DumpFrame();
                }
			}
			if (dwError == 0)
            {
                // The IR LED state is read before the LED is forced on below; at level 2 and up it
                // stays true.
                m_pFDU.getStatusOfIRLed(lpbIsIRLED);
                long capture_start_time = System.currentTimeMillis();
                dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, m_bUseDCaptureCommand, lpdwImageWidth, lpdwImageHeight, lpbIsModified);
                long capture_end_time = System.currentTimeMillis();
                long capture_time = capture_end_time - capture_start_time;
				if (dwError == 0)
                {
                    // At levels 0 and 1 the quality comes from this first image and replaces the
                    // score passed in.
                    iGrayQuality = m_pFakeDetector.GetGrayQuality(lpdwImageWidth[0], lpdwImageHeight[0], lpBuffer, lpbIsModified[0]);
                    if (dwError == 0 && m_pSCDetail != null)
                    {
                        int nIdx = m_pSCDetail.number_of_captures;
                        m_pSCDetail.gray_quality = iGrayQuality;
                        m_pSCDetail.capture_times[nIdx] = capture_time;
                        ++m_pSCDetail.number_of_captures;
                    }
                }
            }

        }

        if (dwError == 0)
        {
            int iSmartBrightness = m_pFakeDetector.GetSmartBrightness(iGrayQuality, iInitBrightness, m_iInitBrightness, lpbIsIRLED[0]);

            m_pFDU.setIRLedOn();

            if (m_pSCDetail != null)
            {
                // Recorded even when negative, so a negative smart_brightness in the detail shows
                // the current brightness was kept.
                m_pSCDetail.smart_brightness = iSmartBrightness;
            }

            boolean bSetSmartBrightness;
            if (iSmartBrightness >= 0)
            {
                // A non-negative result is applied and re-arms the flag, so the next capture below
                // level 2 starts from the starting brightness again.
                m_bSetInitBrightnessForCapture = true;
                bSetSmartBrightness = true;
                dwError = m_pFDU.setBrightnessEx(iSmartBrightness, false); // Reset LED SMART SETTING
            }
            else
            {
                // At level 2 and up no image has been taken yet, so a capture still follows at the
                // current brightness.
                m_bSetInitBrightnessForCapture = false;
                bSetSmartBrightness = detectionLevel >= FAKE_DETECTION_LEVEL_2;
            }

            if (bSetSmartBrightness && dwError == 0)
            {
                DumpFrame();
                long capture_start_time = System.currentTimeMillis();
                dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, m_bUseDCaptureCommand, lpdwImageWidth, lpdwImageHeight, lpbIsModified);
                long capture_end_time = System.currentTimeMillis();
                long capture_time = capture_end_time - capture_start_time;
                if (dwError == 0 && m_pSCDetail != null)
                {
                    int nIdx = m_pSCDetail.number_of_captures;
                    m_pSCDetail.capture_times[nIdx] = capture_time;
                    ++m_pSCDetail.number_of_captures;
                }
            }

            if (dwError == 0)
            {
                int[] lpdwLineDiffMax = new int[1];
                lpdwLineDiffMax[0] = 0;
                // The largest line difference is stored whether or not the image counts as lined;
                // a lined image is recaptured once and not checked again.
                boolean bImagelined = m_pFakeDetector.IsLinedImage(lpdwImageWidth[0], lpdwImageHeight[0], lpBuffer, 20, lpdwLineDiffMax);
                if (m_pSCDetail != null)
                {
                    m_pSCDetail.line_diff_max = lpdwLineDiffMax[0];
                }
                if (bImagelined)
                {
                    long capture_start_time = System.currentTimeMillis();
                    dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, m_bUseDCaptureCommand, lpdwImageWidth, lpdwImageHeight, lpbIsModified);
                    long capture_end_time = System.currentTimeMillis();
                    long capture_time = capture_end_time - capture_start_time;
                    if (dwError == 0 && m_pSCDetail != null)
                    {
                        int nIdx = m_pSCDetail.number_of_captures;
                        m_pSCDetail.capture_times[nIdx] = capture_time;
                        ++m_pSCDetail.number_of_captures;
                    }
                }
            }
        }

        if (m_pSCDetail != null)
        {
            m_pSCDetail.error_code = dwError;
        }

        return dwError;
    }

    /**
     * Discards one frame unless the session uses the DCapture command.
     */
    public void DumpFrame()
    {
        if (!m_bUseDCaptureCommand)
            m_pFDU.dumpFrame();
    }


    /**
     * Unlike in SmartCapture3, initBrightness also reaches CaptureNormalImage, where it is used as
     * the brightness on device 6. From level 1 up the LED is switched off after the capture
     * attempt.
     */
    public long GetImage(byte[] lpBuffer, int detectionLevel, int initBrightness, long dwExposureTime, boolean prepare, boolean modifyImage, boolean smartCapture)
    {
        int[] lpdwFakeEngineScore3 = new int[1];
        long[] lpdwError = new long[1];
        boolean[] lpbPrevOn = new boolean[1];
        lpbPrevOn[0] = false;
        lpdwError[0] = 0;
        lpdwFakeEngineScore3[0] = -1;

        // Gets an image from Sensor.
        boolean bLiveFinger = IsLiveFinger(detectionLevel, initBrightness, prepare, lpbPrevOn, lpdwFakeEngineScore3, lpdwError);
        if (bLiveFinger)
        {
            if (smartCapture)
                lpdwError[0] = CaptureSmartImage(detectionLevel, lpBuffer, initBrightness, lpdwFakeEngineScore3[0], modifyImage);
            else
                lpdwError[0] = CaptureNormalImage(detectionLevel, lpBuffer, initBrightness, dwExposureTime, lpbPrevOn[0], modifyImage);

            if (detectionLevel >= FAKE_DETECTION_LEVEL_1)
                SetLedOn(false);
        }

        return lpdwError[0];
    }


    /**
     * Diagnostics record. The capture methods here write gray_quality, init_brightness,
     * smart_brightness, number_of_captures, capture_times, error_code and line_diff_max, and no
     * other field.
     */
    public static class SMART_CAPTURE3_DETAIL
    {
        public int version;
        public int size;
        public int image_width;
        public int image_height;
        public int image_size;
        public int num_of_images;
        public byte[] images = null;
        public int gray_quality;
        public int init_brightness;
        public int smart_brightness;
        public int num_of_brightnesses;
        public int[] brightnesses;
        /**
         * Index of the next free capture_times slot; each capture method resets it to 0, so it
         * never carries over between calls.
         */
        public int number_of_captures;
        public long[] capture_times;
        public long capture_speed;
        public long error_code;
        public int line_diff_max;

        /**
         * Both arrays get their full fixed capacities at construction, so the capture methods
         * index capture_times without allocating.
         */
        public SMART_CAPTURE3_DETAIL()
        {
            brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
            capture_times = new long[SC3_DETAIL_MAX_IMAGES];
        }

        /**
         * Computed statically from DataConversion's int and long lengths, with the brightness and
         * capture-time arrays counted at full capacity; it does not depend on any instance or on
         * the images array.
         */
        public static int length()
        {
            return DataConversion.intLength + DataConversion.intLength + DataConversion.intLength + DataConversion.intLength + DataConversion.intLength +
                    DataConversion.intLength + DataConversion.intLength + DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS + DataConversion.intLength +
                    DataConversion.intLength + DataConversion.intLength + DataConversion.intLength + DataConversion.intLength + DataConversion.longLength + DataConversion.intLength +
                    DataConversion.longLength * SC3_DETAIL_MAX_IMAGES;
        }
    }
}
