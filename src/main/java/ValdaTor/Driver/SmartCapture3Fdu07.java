/*
 * Runs a capture cycle for a sensor reached through the fake detector, with no fake check.
 * GetImage accepts the finger from the touch chip alone, or assumes one at level 0, then takes
 * either a smart capture that measures gray quality and may recapture at a new brightness, or a
 * plain capture. m_nCaptureNo counts successful captures since Start or the last rejected finger;
 * while it is 0, the next capture is sent with the D-capture flag set.
 * m_bSetInitBrightnessForCapture makes the next capture reload a starting brightness first.
 */
package ValdaTor.Driver;

public class SmartCapture3Fdu07
{
    private static final String TAG = "ValdaTor.Driver.SmartCapture3Fdu05";
    // Define Fake Detection Level
    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;

    public static final int SC3_DETAIL_VERSION   = 2;
    public static final int SC3_DETAIL_MAX_BRIGHTNESS  = 11;
    public static final int SC3_DETAIL_MAX_IMAGES  = 3;
    private FakeDetectFdu07 m_pFakeDetector;
    private SMART_CAPTURE3_DETAIL m_pSCDetail;
    private ISensor m_pFDU;
    private int m_iInitBrightness;
    private boolean m_bSetInitBrightnessForCapture;
    private boolean m_bStatusOfLed;
    private boolean m_bStatusOfIr;
    private boolean m_bUseDCaptureCommand;
    private boolean m_bIsLiveFinger;
    private boolean m_bSingleCapture;
    private long m_nDeviceId;
    /**
     * Incremented in CaptureImage on each successful sensor capture, before the touch recheck, so
     * a capture that then ends with 57 still counts.
     */
    private int m_nCaptureNo;

    public SmartCapture3Fdu07(FakeDetectFdu07 pFakeDetector)
    {
        InitMembers(pFakeDetector, null);
    }

    public SmartCapture3Fdu07(FakeDetectFdu07 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
    {
        InitMembers(pFakeDetector, pSCDetail);
    }

    public static class SMART_CAPTURE3_DETAIL
    {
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
        public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];
        public long capture_speed;
        public int image_width;
        public int image_height;
        public int image_size;
        public byte[] images;
        public int num_of_images;
        public long error_code;
    }//struct SMART_CAPTURE3_DETAIL

    public void InitMembers(FakeDetectFdu07 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
    {
        m_pFakeDetector = pFakeDetector;
        m_pSCDetail = pSCDetail;
        m_iInitBrightness = 0;
        m_bStatusOfLed = false;
        m_bStatusOfIr = false;
        m_bIsLiveFinger = false;
        m_bUseDCaptureCommand = false;
        // The detector is stored first because the sensor, fake brightness and device id are all
        // read from it.
        m_pFDU = m_pFakeDetector.GetFDU();
        m_iInitBrightness = m_pFakeDetector.GetFakeBrightness();
        m_bSetInitBrightnessForCapture = true;
        m_nDeviceId = m_pFakeDetector.GetDeviceId();
        m_nCaptureNo = 0;
        m_bSingleCapture = true;

    }

    public void close()
    {
        m_pSCDetail = null;
    }

    /**
     * Meant to run before GetImage: it seeds the touch state, makes the next capture reload a
     * starting brightness, and resets the capture count so that capture goes out with the
     * D-capture flag; the touch-chip error is ignored.
     */
    public long Start(int nFakeDetectionLevel, boolean bUseDCaptureCommand)
    {
        m_bUseDCaptureCommand = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;
        // Get the status of touched chip
        boolean[] bTouched = new boolean[1];
        m_pFDU.getStatusOfTouchChip(bTouched);
        m_bIsLiveFinger = bTouched[0];
        m_nCaptureNo = 0;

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
        // There is no cached state here; every call goes to the sensor.
        return m_pFDU.setLedOnEx(bOn);
    }

    private boolean IsLiveFinger(int nFakeDetectionLevel
            // Returns
            , long[] dwError
    )
    {
        boolean bLiveFinger;
        long dwResult = 0L;

        // Level 0 assumes a finger with code 0. Negative levels return false with code 0, so
        // GetImage returns 0 without capturing. Level 1 and above read the chip, giving 57 with no
        // finger or the chip's own error code.
        if (nFakeDetectionLevel != FAKE_DETECTION_LEVEL_0) {
            if (nFakeDetectionLevel >= FAKE_DETECTION_LEVEL_1) {
                // Get the status of touched chip
                boolean[] bTouched = new boolean[1];
                long dwStatus = m_pFDU.getStatusOfTouchChip(bTouched);
                bLiveFinger = bTouched[0];
                if (dwStatus == 0L) {
                    if (!bLiveFinger) {
                        // no finger on the sensor
                        dwResult = 57L;
                    }
                } else {
                    dwResult = dwStatus;
                }

                m_bIsLiveFinger = bLiveFinger;
            } else {
                bLiveFinger = false;
            }
        } else {
            bLiveFinger = true;
        }

        if (dwError != null) {
            dwError[0] = dwResult;
        }

        return (bLiveFinger);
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
            m_nCaptureNo++;

            // When HowToDetectFinger returns 2 the touch recheck is skipped; otherwise a lifted
            // finger gives 57 and a chip error replaces the capture result.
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

    public long CaptureNormalImage(int nFakeDetectionLevel
            , byte[] pImage1
            , int nInitBrightness
            , boolean bMedianFiltering
    )
    {
        // Image captuure
        int[] nImageWidth = new int[1];
        int[] nImageHeight = new int[1];
        boolean[] bModified = new boolean[1];
        nImageWidth[0] = 0;
        nImageHeight[0] = 0;
        bModified[0] = true;

        // True only for the first capture since Start or a rejected finger, and passed as
        // CaptureImage's D-capture flag.
        boolean bForceCapture = (m_nCaptureNo == 0);

        // The caller's brightness is loaded once; the flag then stays clear until Start or a smart
        // capture that applies a new brightness sets it.
        if (m_bSetInitBrightnessForCapture) {
            m_bSetInitBrightnessForCapture = false;
            m_pFDU.setBrightnessEx(nInitBrightness, false);
        }

        long dwError = CaptureImage(nFakeDetectionLevel
                , pImage1
                , bMedianFiltering
                , bForceCapture
                , nImageWidth
                , nImageHeight
                , bModified
        );

        return dwError;
    }

    public long CaptureSmartImage(int nFakeDetectionLevel
            , byte[] pImage1
            , int nInitBrightness
            , boolean bMedianFiltering
    )
    {
        int[] nImageWidth = new int[1];
        int[] nImageHeight = new int[1];
        boolean[] bModified = new boolean[1];
        boolean[] bOptimalExposure = new boolean[1];
        bOptimalExposure[0] = true;
        int nSmartBrightness = m_iInitBrightness;
        boolean bForceCapture = (m_nCaptureNo == 0);
        nImageWidth[0] = 0;
        nImageHeight[0] = 0;
        bModified[0] = true;

        long dwError = 0L;

        // Reloading m_iInitBrightness also forces the D-capture flag on for this capture.
        if (m_bSetInitBrightnessForCapture) {
            dwError = m_pFDU.setBrightnessEx(nSmartBrightness, false);
            bForceCapture = true;
        }

        if (dwError == 0L) {
            dwError = CaptureImage(nFakeDetectionLevel
                    , pImage1
                    , bMedianFiltering
                    , bForceCapture
                    , nImageWidth
                    , nImageHeight
                    , bModified
            );
        }

        int nQuality = 50;
        if (dwError == 0L) {
            // The measured gray quality of the first image replaces the default 50 whenever that
            // capture succeeded.
            nQuality = m_pFakeDetector.GetGrayQuality(nImageWidth[0], nImageHeight[0], pImage1, bModified[0]);
        }

        if (dwError == 0L) {
            // Current and initial brightness are both m_iInitBrightness here. Example: a result of
            // 150 sets brightness 150, recaptures with the D-capture flag on and leaves the flag
            // set, so the next smart capture starts again from m_iInitBrightness. A negative
            // result keeps the first image and clears the flag, so the next call keeps the
            // sensor's current brightness.
            nSmartBrightness = m_pFakeDetector.GetSmartBrightness(nQuality
                   , nSmartBrightness
                    , m_iInitBrightness
                    , bOptimalExposure[0]);

            bForceCapture = false;
            if (nSmartBrightness >= 0) {
                bForceCapture = true;
                m_bSetInitBrightnessForCapture = true;

                // recapture with the smart brightness value
                dwError = m_pFDU.setBrightnessEx(nSmartBrightness, false);

                if (dwError == 0L) {
                    dwError = CaptureImage(nFakeDetectionLevel
                            , pImage1
                            , bMedianFiltering
                            , bForceCapture
                            , nImageWidth
                            , nImageHeight
                            , bModified
                    );
                }
            } else {
                m_bSetInitBrightnessForCapture = false;
            }
        }

        return dwError;
    }

    public void DumpFrame()
    {
        if( !m_bUseDCaptureCommand )
        {
            m_pFDU.dumpFrame();
        }
    }

    public long GetImage(byte[] pImage1
            , int nFakeDetectionLevel
            , int nInitBrightness
            , long nInitExposure
            , boolean bSingleCapture
            , boolean bMedianFiltering
            , boolean bHowToSaveImage)
    {
        long[] dwError = new long[1];
        dwError[0] = 0L;
        m_bSingleCapture = bSingleCapture;

        // Check if the input finger is live or not
        if (IsLiveFinger(nFakeDetectionLevel, dwError)) {
            if (bHowToSaveImage) {
                // Smart capture
                dwError[0] = CaptureSmartImage(nFakeDetectionLevel
                        , pImage1
                        , nInitBrightness
                        , bMedianFiltering
                );
            } else {
                // User capture
                dwError[0] = CaptureNormalImage(nFakeDetectionLevel
                        , pImage1
                        , nInitBrightness
                        , bMedianFiltering
                );
            }
        } else {
            // A rejected finger or a negative level resets the count, so the next accepted capture
            // again uses the D-capture flag; IsLiveFinger's code is returned.
            m_nCaptureNo = 0;
        }
        return dwError[0];
    }
}
