/*
 * Drives one capture cycle for a sensor reached through the fake detector. Start seeds the
 * remembered touch state and the LED. GetImage checks the finger with the touch chip and, from
 * level 2 up, with the fake detector, then takes either a smart capture (GetSmartBrightness picks
 * a brightness, then a recapture) or a normal capture at a fixed brightness or exposure. End
 * switches the LED off. State carries across calls: m_bIsLiveFinger holds the last touch reading,
 * m_bLedOn caches the LED, and m_bSetInitBrightnessForCapture decides whether the next capture
 * first reloads the initial setting.
 */
package ValdaTor.Driver;

public class SmartCapture3Fdu06
{
    private static final String TAG = "ValdaTor.Driver.SmartCapture3Fdu06";
    // Define Fake Detection Level
    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;

    /**
     * The two MAX constants size the brightnesses and capture_times arrays and feed the length()
     * sum, so changing either changes the record layout.
     */
    public static final int SC3_DETAIL_VERSION   = 2;
    public static final int SC3_DETAIL_MAX_BRIGHTNESS  = 11;
    public static final int SC3_DETAIL_MAX_IMAGES  = 3;
    /**
     * Supplies the sensor, device id and initial brightness at construction, and the fake and
     * smart-brightness checks later; InitMembers dereferences it, so it must not be null.
     */
    private FakeDetectFdu06 m_pFakeDetector;
    /**
     * Optional: when null (one-argument constructor, or after close), every detail write below is
     * skipped.
     */
    private SMART_CAPTURE3_DETAIL m_pSCDetail;
    private ISensor m_pFDU;
    /**
     * Read from the detector once at construction; CaptureSmartImage starts from this value, not
     * from its nInitBrightness argument.
     */
    private int m_iInitBrightness;
    /**
     * Set by construction, Start, and any smart capture that applies a new brightness; while set,
     * the next capture at level 1 or below first reloads the initial setting.
     */
    private boolean m_bSetInitBrightnessForCapture;
    /**
     * Cached LED state, so SetLedOn only reaches the sensor when the requested state differs.
     */
    private boolean m_bLedOn;
    private boolean m_bUseDCaptureCommand;
    /**
     * Touch reading from Start or the last level-1-or-above IsLiveFinger call; a touch is accepted
     * only if it differs from this, unless forced.
     */
    private boolean m_bIsLiveFinger;
    /**
     * Compared with 6 to choose brightness over exposure, and with 4 to reload the initial setting
     * before every low-level capture.
     */
    private long m_nDeviceId;

    public SmartCapture3Fdu06(FakeDetectFdu06 pFakeDetector)
    {
        InitMembers(pFakeDetector, null);
    }

    public SmartCapture3Fdu06(FakeDetectFdu06 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
    {
        InitMembers(pFakeDetector, pSCDetail);
    }

    public static class SMART_CAPTURE3_DETAIL
    {
        /**
         * Sums DataConversion sizes for 24 int slots (11 of them for brightnesses) and 4 long
         * slots (3 of them for capture_times); the images array adds no bytes.
         */
        public static int length()
        {
            return DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.intLength
                    + DataConversion.longLength
                    + DataConversion.intLength
                    + DataConversion.longLength * SC3_DETAIL_MAX_IMAGES
                    ;
        }

        public int version;
        public int size;
        public int init_brightness;
        public int gray_quality;
        public int smart_brightness;
        public int[] brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
        public int num_of_brightnesses;
        public int line_diff_max;
        public int number_of_captures;
        /**
         * Filled at index number_of_captures; each smart capture resets that count and records at
         * most two times, so the index stays below SC3_DETAIL_MAX_IMAGES.
         */
        public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];
        public long capture_speed;
        public int image_width;
        public int image_height;
        public int image_size;
        public byte[] images;
        public int num_of_images;
        public long error_code;
    }//struct SMART_CAPTURE3_DETAIL

    /**
     * The detector is stored first because the sensor, fake brightness and device id are all read
     * from it; the GetFakeBrightness read replaces the 0 set a few lines earlier.
     */
    public void InitMembers(FakeDetectFdu06 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
    {
        m_pFakeDetector = pFakeDetector;
        m_pSCDetail = pSCDetail;
        m_iInitBrightness = 0;
        m_bLedOn = false;
        m_bIsLiveFinger = false;
        m_bUseDCaptureCommand = false;
        m_pFDU = m_pFakeDetector.GetFDU();
        m_iInitBrightness = m_pFakeDetector.GetFakeBrightness();
        m_bSetInitBrightnessForCapture = true;
        m_nDeviceId = m_pFakeDetector.GetDeviceId();
    }

    public void close()
    {
        // Only drops the detail record; later captures still run but record nothing.
        m_pSCDetail = null;

    }

    /**
     * Meant to run before GetImage. It seeds m_bIsLiveFinger with the current touch reading, so a
     * finger already resting on the sensor is not a new touch unless the touch check is forced. It
     * also makes the next capture reload the initial setting. The touch-chip error is ignored and
     * 0 is always returned.
     */
    public long Start(int nFakeDetectionLevel, boolean bUseDCaptureCommand)
    {
        m_bUseDCaptureCommand = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;
        // Get the status of touched chip
        boolean[] bTouched = new boolean[1];
        m_pFDU.getStatusOfTouchChip(bTouched);
        m_bIsLiveFinger = bTouched[0];

        // Level 0 has no touch gating, so the LED goes on now; at other levels it stays off until
        // IsLiveFinger lights it.
        if (nFakeDetectionLevel == FAKE_DETECTION_LEVEL_0) {
            SetLedOn(true);
        } else {
            SetLedOn(false);
        }

        return 0L;
    }

    public long End()
    {
        // Turn off LED
        SetLedOn(false);

        return 0L;
    }

    public long SetLedOn(boolean bOn)
    {
        long dwError = 0L;

        // On a change the cache takes the new value whatever setLedOnEx returns; with no change, 0
        // is returned without a sensor call.
        if (bOn != m_bLedOn) {
            // Turn on or off LED
            dwError = m_pFDU.setLedOnEx(bOn);
            m_bLedOn = bOn;
        }
        return dwError;
    }

    /**
     * Returns whether a capture should proceed. bLiveFinger receives the separate "accepted"
     * verdict, pnFakeBrightness the fake brightness (-1 if fake detection did not run), and
     * dwError 0, 57 (no finger), 62 (fake) or the touch-chip error. Negative levels return false.
     */
    private boolean IsLiveFinger(int nFakeDetectionLevel, int nInitBrightness
            , boolean bForceTouchCheck
            // Returns
            , boolean[] bLiveFinger
            // Returns
            , int[] pnFakeBrightness
            , long[] dwError
    )
    {
        int[] nGrayQuality = new int[1];
        int[] nLineDiff = new int[1];
        int[] nFakeBrightness = new int[1];
        nGrayQuality[0] = 0;
        nLineDiff[0] = 0;
        nFakeBrightness[0] = -1;
        long dwResult = 0L;

        boolean bOK = true;
        boolean bFinger;
        // Level 0 skips the touch chip: a finger is assumed, and the accepted flag is true only
        // when bForceTouchCheck is set.
        if (nFakeDetectionLevel == FAKE_DETECTION_LEVEL_0) {
            bFinger = true;

            if (bForceTouchCheck == false) {
                bOK = false;
            }
        } else if (nFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
            // Get the status of touched chip
            boolean[] bTouched = new boolean[1];
            dwResult = m_pFDU.getStatusOfTouchChip(bTouched);
            bFinger = bTouched[0];
            boolean bTouchOK;
            if (dwResult == 0L) {
                // Example: Start saw no finger, so m_bIsLiveFinger is false, and now a finger is
                // present, so the touch is accepted. A second call with the finger still there is
                // not accepted unless forced, yet still returns true.
                if (bFinger) {
                    // touch is accepted if forced or changed since the last time
                    if (bForceTouchCheck || bFinger != m_bIsLiveFinger) {
                        dwResult = 0L;
                        bTouchOK = true;
                    } else {
                        dwResult = 0L;
                        bTouchOK = false;
                    }
                } else {
                    // no finger on the sensor
                    dwResult = 57L;
                    bTouchOK = false;
                }
            } else {
                bTouchOK = false;
            }

            // Stored even after a touch-chip error, so the next change test compares against this
            // reading.
            m_bIsLiveFinger = bFinger;

            // The LED is lit, and the fake check runs, only when the chip read succeeded with a
            // finger present, accepted or not.
            if (dwResult == 0L) {
                SetLedOn(true);

                if (nFakeDetectionLevel >= FAKE_DETECTION_LEVEL_2) {
                    // IsFake also fills the gray quality and line diff arrays, but only the fake
                    // brightness leaves this method.
                    bFinger = !m_pFakeDetector.IsFake(nFakeDetectionLevel, nInitBrightness, nGrayQuality, nLineDiff, nFakeBrightness);

                    if (bFinger == false) {
                        // Fake Detect
                        dwResult = 62L;

                        // Turn off LED
                        SetLedOn(false);
                        // Returning false on a fake makes GetImage skip capturing and return 62.
                        bOK = bTouchOK;
                    }
                } else {
                    bOK = bTouchOK;
                }
            } else {
                bOK = bTouchOK;
            }
        } else {
            // Negative levels report no finger with code 0, so GetImage returns 0 without
            // capturing.
            bFinger = false;
            bOK = false;
        }

        if (bLiveFinger != null) {
            bLiveFinger[0] = bOK;
        }
        if (pnFakeBrightness != null) {
            pnFakeBrightness[0] = nFakeBrightness[0];
        }
        if (dwError != null) {
            dwError[0] = dwResult;
        }

        // The return (finger present and, at level 2 and above, not fake) gates capturing in
        // GetImage; bOK goes on as CaptureNormalImage's bPrepare.
        return bFinger;
    }

    public long GetStatusOfTouchChip(int nFakeDetectionLevel, boolean[] bTouched)
    {
        long dwError = 0L;
        boolean[] bFinger = new boolean[1];
        bFinger[0] = false;
        // Below level 1 the chip is not read and a touch is reported, so captures at those levels
        // never end with 57.
        if (nFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
            dwError = m_pFDU.getStatusOfTouchChip(bFinger);
        } else {
            bFinger[0] = true;
        }

        if (bTouched != null) {
            bTouched[0] = bFinger[0];
        }

        return dwError;
    }

    public long CaptureImage(int nFakeDetectionLevel
            , byte[] pImage1
            , boolean bMedianFiltering
            , boolean bUseDCaptureCommand
            , int[] nImageWidth
            , int[] nImageHeight
            , boolean[] bModified)
    {
        long dwError = m_pFDU.captureImage(pImage1, bMedianFiltering, bUseDCaptureCommand, nImageWidth, nImageHeight, bModified);

        if (dwError == 0L) {
            // A successful capture is followed by a touch recheck, so a finger lifted during
            // capture gives 57. The recheck is skipped when HowToDetectFinger returns 2, and a
            // touch-chip error replaces the capture result.
            long dwTouchStatus = m_pFDU.HowToDetectFinger();
            boolean bFinger = true;
            if (dwTouchStatus != 2L) {
                boolean[] pbTouched = new boolean[1];
                dwError = GetStatusOfTouchChip(nFakeDetectionLevel, pbTouched);
                bFinger = pbTouched[0];
            }
            if (!bFinger) {
                // finger no longer on the sensor
                dwError = 57L;
            }
        }

        return dwError;
    }

    /**
     * bPrepare starts as the force flag, so an accepted touch dumps a frame before capturing.
     */
    public long CaptureNormalImage(int nFakeDetectionLevel
            , byte[] pImage1
            , int nInitBrightness
            , long nInitExposure
            , boolean bPrepare
            , boolean bMedianFiltering
    )
    {
        // Image captuure
        int[] nImageWidth = new int[1];
        int[] nImageHeight = new int[1];
        boolean[] bModified = new boolean[1];
        boolean bCmdDCapture = false;
        nImageWidth[0] = 0;
        nImageHeight[0] = 0;
        bModified[0] = true;

        // Counters are reset but no capture time is recorded here, so number_of_captures stays 0
        // after a normal capture.
        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = 0;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }

        boolean bForceCapture = bPrepare;
        // At level 2 and above the initial setting is reloaded before every capture. Below that it
        // is reloaded only while the flag is set or for device 4. Device 6 takes a brightness;
        // other devices take an exposure with a second argument of 0.
        if (nFakeDetectionLevel >= FAKE_DETECTION_LEVEL_2) {
            if(m_nDeviceId == 6L){
                m_pFDU.setBrightnessEx(nInitBrightness, false);
            }else{
                m_pFDU.setExposureEx(nInitExposure, 0L);
            }
            bForceCapture = true;
        } else {
            if (m_bSetInitBrightnessForCapture || m_nDeviceId == 4L ){
                if(m_nDeviceId == 6L){
                    m_pFDU.setBrightnessEx(nInitBrightness, false);
                }else{
                    m_pFDU.setExposureEx(nInitExposure, 0L);
                }
                bForceCapture = true;

                // Cleared so later low-level captures keep the current setting until Start or a
                // smart capture sets the flag again.
                m_bSetInitBrightnessForCapture = false;
            }
        }
        
        // Turn on IR
        m_pFDU.setIRLedOn();

        // With the D-capture command no frame is dumped and the command flag goes to CaptureImage;
        // otherwise a forced capture first dumps a frame.
        if (m_bUseDCaptureCommand) {
            bCmdDCapture = m_bUseDCaptureCommand;
        } else if (bForceCapture) {
            DumpFrame();
        }

        long dwError = CaptureImage(nFakeDetectionLevel
                , pImage1
                , bMedianFiltering
                , bCmdDCapture
                , nImageWidth
                , nImageHeight
                , bModified);

        if (m_pSCDetail!= null) {
            m_pSCDetail.error_code = dwError;
        }

        return dwError;
    }

    /**
     * Starts from m_iInitBrightness. At level 2 and above no first capture is taken, and
     * nGoodQualityThreshold (GetImage's fake brightness) goes straight to GetSmartBrightness.
     */
    public long CaptureSmartImage(int nFakeDetectionLevel
            , byte[] pImage1
            , int nInitBrightness
            , int nGoodQualityThreshold
            , boolean bMedianFiltering
    )
    {
        int[] nImageWidth = new int[1];
        int[] nImageHeight = new int[1];
        boolean[] bModified = new boolean[1];
        boolean[] bOptimalExposure = new boolean[1];
        bOptimalExposure[0] = true;
        int nSmartBrightness = m_iInitBrightness;
        boolean bForceCapture = false;
        nImageWidth[0] = 0;
        nImageHeight[0] = 0;
        bModified[0] = true;

        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = m_iInitBrightness;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }

        long dwError = 0L;
        // Levels 1 and below take a first timed capture at the initial brightness. The brightness
        // is reloaded, with a frame dump, only while the flag is set or for device 4. A failed
        // brightness write skips the capture.
        if (nFakeDetectionLevel <= FAKE_DETECTION_LEVEL_1) {
            if (m_bSetInitBrightnessForCapture || m_nDeviceId == 4L) {
                dwError = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
                if (dwError == 0L) {
                    DumpFrame();
                }
            }

            long dwCaptureTime;
            if (dwError == 0L) {
                long dwTime1 = System.currentTimeMillis();
                dwError = CaptureImage(nFakeDetectionLevel
                        , pImage1
                        , bMedianFiltering
                        , m_bUseDCaptureCommand
                        , nImageWidth
                        , nImageHeight
                        , bModified
                );
                long dwTime2 = System.currentTimeMillis();
                dwCaptureTime = dwTime2 - dwTime1;
            } else {
                dwCaptureTime = 0L;
            }

            if (dwError == 0L) {
                // At these levels the quality passed to GetSmartBrightness, and stored as
                // gray_quality, is the constant 50.
                nGoodQualityThreshold = 50;
                if (dwError == 0L) {
                    if (m_pSCDetail != null) {
                        int nIndex = m_pSCDetail.number_of_captures;

                        m_pSCDetail.gray_quality = 50;
                        m_pSCDetail.capture_times[nIndex] = dwCaptureTime;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }

        if (dwError == 0L) {
            // Current and initial brightness are both m_iInitBrightness. Example: a result of 120
            // sets brightness 120, recaptures and leaves the flag set, so the next low-level
            // capture reloads the initial brightness. A result of -1 clears the flag and
            // recaptures only above level 1, where no image exists yet.
            nSmartBrightness = m_pFakeDetector.GetSmartBrightness(nGoodQualityThreshold
                    , m_iInitBrightness
                    , m_iInitBrightness
                    , bOptimalExposure[0]);

            if (m_pSCDetail != null) {
                m_pSCDetail.smart_brightness = nSmartBrightness;
            }

            bForceCapture = false;
            if (nSmartBrightness >= 0) {
                bForceCapture = true;
                m_bSetInitBrightnessForCapture = true;

                // recapture with the smart brightness value
                dwError = m_pFDU.setBrightnessEx(nSmartBrightness, false);
            } else {
                m_bSetInitBrightnessForCapture = false;
                bForceCapture = nFakeDetectionLevel > FAKE_DETECTION_LEVEL_1;
            }

            if (bForceCapture && dwError == 0L) {
                long dwTime1 = System.currentTimeMillis();
                // bForceCapture is always true on this path and is passed as CaptureImage's
                // D-capture argument.
                dwError = CaptureImage(nFakeDetectionLevel
                        , pImage1
                        , bMedianFiltering
                        , bForceCapture
                        , nImageWidth
                        , nImageHeight
                        , bModified
                );
                long dwTime2 = System.currentTimeMillis();
                long dwCaptureTime = dwTime2 - dwTime1;

                if (dwError == 0L) {
                    if (m_pSCDetail != null) {
                        int nIndex = m_pSCDetail.number_of_captures;

                        m_pSCDetail.capture_times[nIndex] = dwCaptureTime;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }

        if (m_pSCDetail != null) {
            m_pSCDetail.error_code = dwError;
        }

        return dwError;
    }

    /**
     * Skipped under the D-capture command, so callers can call it unconditionally.
     */
    public void DumpFrame()
    {
        if( !m_bUseDCaptureCommand )
        {
            m_pFDU.dumpFrame();
        }
    }

    /**
     * Runs the liveness check, then the smart or user capture. At level 2 and above the score the
     * fake check returns goes on to smart capture as its gray quality; below that its first
     * capture sets it. At level 1 and above the LED is turned off afterwards. When the finger
     * check fails, the returned code is the one from IsLiveFinger.
     */
    public long GetImage(byte[] pImage1
            , int nFakeDetectionLevel
            , int nInitBrightness
            , long nInitExposure
            , boolean bForceTouchCheck
            , boolean bMedianFiltering
            , boolean bHowToSaveImage)
    {
        boolean[] bLiveFinger = new boolean[1];
        int[] pnFakeBrightness = new int[1];
        long[] dwError = new long[1];
        bLiveFinger[0] = false;
        pnFakeBrightness[0] = -1;
        dwError[0] = 0L;

        // Check if the input finger is live or not
        if (IsLiveFinger(nFakeDetectionLevel
                , nInitBrightness
                , bForceTouchCheck
                , bLiveFinger
                , pnFakeBrightness
                , dwError
        )) {
            // The smart path receives no exposure and no accepted-touch flag; only the normal path
            // uses them.
            if (bHowToSaveImage) {
                // Smart capture
                dwError[0] = CaptureSmartImage(nFakeDetectionLevel
                        , pImage1
                        , nInitBrightness
                        , pnFakeBrightness[0]
                        , bMedianFiltering
                );
            } else {
                // User capture
                dwError[0] = CaptureNormalImage(nFakeDetectionLevel
                        , pImage1
                        , nInitBrightness
                        , nInitExposure
                        , bLiveFinger[0]
                        , bMedianFiltering
                );
            }

            // At level 0 the LED stays on, as Start lit it for the whole session, until End.
            if (nFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
                SetLedOn(false);
            }
        }
        return dwError[0];
    }
}
