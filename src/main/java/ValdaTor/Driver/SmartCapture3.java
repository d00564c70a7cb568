/*
 * Checks for a live finger on the sensor and then takes an image at a tuned exposure or
 * brightness. GetImage runs IsLiveFinger, which reads the touch chip and, from level 2 up, asks
 * the FakeDetect whether the finger is fake. It then hands off to CaptureNormalImage or
 * CaptureSmartImage, and both of those end in CaptureImage. Three fields carry state between
 * calls: the cached LED state, the last touch reading, and a flag that asks for the starting
 * setting to be reapplied before the next capture. Start seeds this state before the first
 * GetImage, and End turns the LED off.
 */
package ValdaTor.Driver;

public class SmartCapture3
{
    /**
     * Levels are compared by order: 0 skips the touch check, 1 and up read the touch chip, and 2
     * and up also run the fake detector; a negative level falls through to no capture.
     */
    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;

    private FakeDetect m_pFakeDetector;
    /**
     * Sensor taken from the fake detector at construction; every sensor command in this class goes
     * through it.
     */
    private ISensor m_pFDU;

    /**
     * Starting brightness from the fake detector; CaptureSmartImage restores it at levels 0 and 1
     * and passes it to GetSmartBrightness.
     */
    private int m_iInitBrightness;
    /**
     * Last LED state sent to the sensor; it starts false, so an early SetLedOn(false) sends
     * nothing.
     */
    private boolean m_bLedOn;
    /**
     * Touch reading from Start or the previous IsLiveFinger, compared with a fresh reading to tell
     * a newly placed finger from one that stayed down.
     */
    private boolean m_bIsLiveFinger;
    /**
     * When true, the next capture below level 2 reapplies the starting exposure or brightness
     * first; Start and a non-negative smart brightness set it, and CaptureNormalImage or a
     * negative smart brightness clears it.
     */
    private boolean m_bSetInitBrightnessForCapture;
    /**
     * Device id 4 forces the starting setting to be reapplied on every capture below level 2,
     * whatever the flag says.
     */
    private long m_nDeviceId;

    public SmartCapture3(FakeDetect pFakeDetector)
    {
        m_pFakeDetector = pFakeDetector;
        m_pFDU = pFakeDetector.GetFDU();
        m_iInitBrightness = pFakeDetector.GetFakeBrightness();
        m_bSetInitBrightnessForCapture = true;
        m_nDeviceId = m_pFakeDetector.GetDeviceId();
    }

    public void close()
    {
    }

    public long Start(int detectionLevel)
    {
        // Makes the first capture of each session reapply the starting setting.
        m_bSetInitBrightnessForCapture = true;

        boolean[] lpbTouched = new boolean[1];
        // A finger already resting at Start is recorded here, so the first GetImage does not count
        // it as newly placed.
        m_pFDU.getStatusOfTouchChip(lpbTouched);
        m_bIsLiveFinger = lpbTouched[0];

        // Level 0 turns the LED on for the whole session; any other value leaves it off until a
        // capture turns it on.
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

    /**
     * The sensor is called only when the requested state differs from the cache; otherwise 0 is
     * returned at once. The cache is updated even when the sensor returns an error.
     */
    public long SetLedOn(boolean bLedOn)
    {
        long dwError = 0;

        if (bLedOn != m_bLedOn)
        {
            dwError = m_pFDU.setLedOnEx(bLedOn);
            m_bLedOn = bLedOn;
        }

        return dwError;
    }

    /**
     * Returns whether capture may go ahead, and reports three values through the one-element
     * arrays: the prepare flag later given to CaptureNormalImage, the fake engine score, and an
     * error code. Each array is written only when it is non-null.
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
        // -1 stays as the score unless IsFake writes one, so below level 2 CaptureSmartImage
        // receives -1 and replaces it with its own gray quality.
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
                    // Example: Start saw no finger and the first GetImage with prepare false finds
                    // one, so true != false gives bPrevOn true; a later call with the finger still
                    // down gives false.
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

            // Stored even when the read failed or no finger was found, so the next call compares
            // against this reading.
            m_bIsLiveFinger = bIsLiveFinger;

            if (dwError == 0)
            {
                // The LED goes on before the fake check. It is turned off again only if IsFake
                // reports a fake, which also returns false with error 62.
                SetLedOn(true);

                if (detectionLevel >= FAKE_DETECTION_LEVEL_2)
                {
                    // The score IsFake writes here becomes the gray quality for CaptureSmartImage
                    // at level 2 and up, because that path takes no image before choosing a
                    // brightness.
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
        else
        {
            // Negative levels return false with error 0, so GetImage returns 0 without capturing.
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

        }

        if (lpbIsTouched != null)
            lpbIsTouched[0] = bIsTouched;

        return dwError;
    }

    /**
     * After a successful capture the finger is checked again, and a finger lifted meanwhile yields
     * error 57. When HowToDetectFinger returns 2 the check is skipped. Below level 1
     * GetStatusOfTouchChip always reports a touch, so only the capture's own error can fail.
     */
    public long CaptureImage(int detectionLevel, byte[] lpBuffer, boolean modifyImage, int[] lpdwImageWidth, int[] lpdwImageHeight, boolean[] lpbIsModified)
    {
        long dwError = m_pFDU.captureImage(lpBuffer, modifyImage, lpdwImageWidth, lpdwImageHeight, lpbIsModified);

        if (dwError == 0)
        {
            boolean bIsTouchedTmp;
            long dwHowToDetect = m_pFDU.HowToDetectFinger();

            if (dwHowToDetect == 2)
            {
                bIsTouchedTmp = true;
            }
            else
            {
                boolean[] lpbTouched = new boolean[1];
                dwError = GetStatusOfTouchChip(detectionLevel, lpbTouched);
                bIsTouchedTmp = lpbTouched[0];
            }

            if (!bIsTouchedTmp)
                dwError = 57;
        }

        return dwError;
    }

    /**
     * Two frames are dumped before the capture whenever prepare is set or the exposure has just
     * been written.
     */
    public long CaptureNormalImage(int detectionLevel, byte[] lpBuffer, long dwExposureTime, boolean prepare, boolean modifyImage)
    {
        long dwError;
        boolean bSetInitBrightness = prepare;
        int[] lpdwImageWidth = new int[1];
        int[] lpdwImageHeight = new int[1];
        boolean[] lpbIsModified = new boolean[1];
        lpdwImageWidth[0] = 0;
        lpdwImageHeight[0] = 0;
        lpbIsModified[0] = true;

        // Level 2 and up write the exposure on every call and leave m_bSetInitBrightnessForCapture
        // unchanged.
        if (detectionLevel >= FAKE_DETECTION_LEVEL_2)
        {
            m_pFDU.setExposureEx(dwExposureTime, 0);
            bSetInitBrightness = true;
        }
        else if (m_bSetInitBrightnessForCapture || m_nDeviceId == 4)
        {
            m_pFDU.setExposureEx(dwExposureTime, 0);
            bSetInitBrightness = true;
            m_bSetInitBrightnessForCapture = false;

            // For device id 4 an extra capture runs right after the exposure is written; the
            // capture below alone decides the return value.
            if (m_nDeviceId == 4)
                dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, lpdwImageWidth, lpdwImageHeight, lpbIsModified);
        }

        m_pFDU.setIRLedOn();

        if (bSetInitBrightness)
        {
            m_pFDU.dumpFrame();
            m_pFDU.dumpFrame();
        }

        dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, lpdwImageWidth, lpdwImageHeight, lpbIsModified);

        return dwError;
    }

    /**
     * Chooses a brightness with GetSmartBrightness from a gray quality, then captures at that
     * brightness. At levels 0 and 1 the quality comes from a first image taken at the starting
     * brightness; from level 2 up it is dwCurFakeEngineScore.
     */
    public long CaptureSmartImage(int detectionLevel, byte[] lpBuffer, int initBrightness, int dwCurFakeEngineScore, boolean modifyImage)
    {
        long dwError;
        int[] lpdwImageWidth = new int[1];
        int[] lpdwImageHeight = new int[1];
        boolean[] lpbIsModified = new boolean[1];
        boolean[] lpbIsIRLED = new boolean[1];
        int iGrayQuality;
        int iInitBrightness = m_iInitBrightness;
        lpbIsIRLED[0]=true;

        lpdwImageWidth[0] = 0;
        lpdwImageHeight[0] = 0;
        lpbIsModified[0] = true;

        iGrayQuality = dwCurFakeEngineScore;
        dwError = 0;

		if (detectionLevel <= FAKE_DETECTION_LEVEL_1)
		{
			if (m_bSetInitBrightnessForCapture || m_nDeviceId == 4)
			{
				dwError = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
				if (dwError == 0)
				{
					m_pFDU.dumpFrame();
					m_pFDU.dumpFrame();
				}
			}
			if (dwError == 0)
            {
                // The IR LED state is read before the LED is forced on below and is passed to
                // GetSmartBrightness; at level 2 and up it stays true.
                m_pFDU.getStatusOfIRLed(lpbIsIRLED);
				dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, lpdwImageWidth, lpdwImageHeight, lpbIsModified);
            }
			if (dwError == 0) {
                iGrayQuality = m_pFakeDetector.GetGrayQuality(lpdwImageWidth[0], lpdwImageHeight[0], lpBuffer, lpbIsModified[0]);
            }
				
		}

        if (dwError == 0)
        {
            int iSmartBrightness = m_pFakeDetector.GetSmartBrightness(iGrayQuality, iInitBrightness, m_iInitBrightness, lpbIsIRLED[0]);

            m_pFDU.setIRLedOn();

            boolean bSetSmartBrightness;
            // A non-negative result is applied and re-arms m_bSetInitBrightnessForCapture, so the
            // next capture at level 0 or 1 starts again from the starting brightness.
            if (iSmartBrightness >= 0)
            {
                m_bSetInitBrightnessForCapture = true;
                bSetSmartBrightness = true;
                dwError = m_pFDU.setBrightnessEx(iSmartBrightness, false);
            }
            else
            {
                // A negative result keeps the current setting. At levels 0 and 1 the first image
                // stands, but at level 2 and up no image exists yet, so one is still captured.
                m_bSetInitBrightnessForCapture = false;
                bSetSmartBrightness = detectionLevel >= FAKE_DETECTION_LEVEL_2;
            }

            if (bSetSmartBrightness && dwError == 0)
            {
                m_pFDU.dumpFrame();
                m_pFDU.dumpFrame();
                dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, lpdwImageWidth, lpdwImageHeight, lpbIsModified);
            }

            // An image that IsLinedImage flags is replaced by exactly one more capture, which is
            // not checked again.
            if (dwError == 0 && m_pFakeDetector.IsLinedImage(lpdwImageWidth[0], lpdwImageHeight[0], lpBuffer))
                dwError = CaptureImage(detectionLevel, lpBuffer, modifyImage, lpdwImageWidth, lpdwImageHeight, lpbIsModified);
        }

        return dwError;
    }

    /**
     * Returns IsLiveFinger's error when it rejects the finger, and otherwise the capture's error.
     * From level 1 up the LED is switched off after the capture attempt; at level 0 it stays on
     * until End.
     */
    public long GetImage(byte[] lpBuffer, int detectionLevel, int initBrightness, long dwExposureTime, boolean prepare, boolean modifyImage, boolean smartCapture)
    {
        int[] lpdwFakeEngineScore3 = new int[1];
        long[] lpdwError = new long[1];
        boolean[] lpbPrevOn = new boolean[1];
        lpbPrevOn[0] = false;
        lpdwError[0] = 0;
        lpdwFakeEngineScore3[0] = -1;

        boolean bLiveFinger = IsLiveFinger(detectionLevel, initBrightness, prepare, lpbPrevOn, lpdwFakeEngineScore3, lpdwError);
        if (bLiveFinger)
        {
            if (smartCapture)
                lpdwError[0] = CaptureSmartImage(detectionLevel, lpBuffer, initBrightness, lpdwFakeEngineScore3[0], modifyImage);
            else
                lpdwError[0] = CaptureNormalImage(detectionLevel, lpBuffer, dwExposureTime, lpbPrevOn[0], modifyImage);

            if (detectionLevel >= FAKE_DETECTION_LEVEL_1)
                SetLedOn(false);
        }

        return lpdwError[0];
    }
}
