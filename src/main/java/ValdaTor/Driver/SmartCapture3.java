package ValdaTor.Driver;

/**
 * Drives one capture sequence over the sensor taken from a FakeDetect: finger check, optional fake
 * check, then a normal or brightness-tuned capture. Every method returns a device error code, with
 * 0 meaning success.
 */
public class SmartCapture3
{
    private static final int FAKE_DETECTION_LEVEL_0 = 0;
    private static final int FAKE_DETECTION_LEVEL_1 = 1;
    private static final int FAKE_DETECTION_LEVEL_2 = 2;

    private FakeDetect m_pFakeDetector;
    private ISensor m_pFDU;

    private int m_iInitBrightness;
    private boolean m_bLedOn;
    private boolean m_bIsLiveFinger;
    private boolean m_bSetInitBrightnessForCapture;
    private long m_nDeviceId;

    public SmartCapture3(FakeDetect pFakeDetector)
    {
        m_pFakeDetector = pFakeDetector;
        m_pFDU = pFakeDetector.GetFDU();
        m_iInitBrightness = pFakeDetector.GetFakeBrightness();
        // Starts true so the first capture after construction reapplies the initial brightness or
        // exposure.
        m_bSetInitBrightnessForCapture = true;
        m_nDeviceId = m_pFakeDetector.GetDeviceId();
    }

    public void close()
    {
    }

    public long Start(int fakeEngineLedMode)
    {
        // Each new session forces the initial brightness or exposure to be set again on the first
        // capture.
        m_bSetInitBrightnessForCapture = true;

        boolean[] lpbTouched = new boolean[1];
        m_pFDU.getStatusOfTouchChip(lpbTouched);
        // Records the touch state at session start; IsLiveFinger compares against it to tell a
        // fresh touch from a finger that stayed down.
        m_bIsLiveFinger = lpbTouched[0];

        // LED mode 0 turns the LED on for the whole session; any other value leaves it off until a
        // capture turns it on.
        if (fakeEngineLedMode==0 )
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
     * Talks to the device only when the requested state differs from the cached one, so repeated
     * calls cost nothing. The cache is updated even if setLedOnEx reports an error.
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
     * Decides whether a capture may go ahead. Out-parameters, each skipped when null: lpbPrevOn is
     * true when the finger is newly placed or passed the fake check, the fake engine score stays
     * -1 unless IsFake ran, and lpdwError gets 57 for no touch or 62 for fake.
     */
    private boolean IsLiveFinger(int detectionLevel, int fakeEngineScore, boolean prepare, boolean[] lpbPrevOn, int[] lpdwFakeEngineScore, long[] lpdwError)
    {
        long dwError = 0;

        boolean bPrevOn = true;
        int[] lpdwIsFake = new int[1];
        int[] lpdwFakeEngineVer = new int[1];
        int[] lpdwFakeEngineScoreTemp = new int[1];
        lpdwIsFake[0] = 0;
        lpdwFakeEngineVer[0] = 0;
        lpdwFakeEngineScoreTemp[0] = -1;

        boolean bIsLiveFinger;

        // Level 0 always counts the finger as live and does no hardware check; only prepare
        // decides lpbPrevOn.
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
                    // A finger that is still down since the last check counts as not new unless
                    // prepare forces it, so it gives lpbPrevOn false with no error.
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

            // Updated even when the read failed or no finger was present, so the next call
            // compares against the latest reading.
            m_bIsLiveFinger = bIsLiveFinger;

            if (dwError == 0)
            {
                // The LED must be on before IsFake runs at level 2 and above.
                SetLedOn(true);

                if (detectionLevel >= FAKE_DETECTION_LEVEL_2)
                {
                    bIsLiveFinger = !m_pFakeDetector.IsFake(detectionLevel, fakeEngineScore, lpdwIsFake, lpdwFakeEngineVer, lpdwFakeEngineScoreTemp);
                    if (!bIsLiveFinger)
                    {
                        // A fake finger turns the LED off here because GetImage only turns it off
                        // after a capture, and no capture follows a rejection.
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
            // A negative detection level is rejected with no error code, so GetImage returns 0
            // without capturing.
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

        // Below level 1 the touch chip is never read and the finger is reported as touching.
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

    public long CaptureImage(int detectionLevel, byte[] lpBuffer, boolean checkFinger, int[] lpdwQuality, int[] lpdwNFIQ, boolean[] lpbIsTouched)
    {
        long dwError = m_pFDU.captureImage(lpBuffer, checkFinger, lpdwQuality, lpdwNFIQ, lpbIsTouched);

        if (dwError == 0)
        {
            boolean bIsTouchedTmp;
            // A detect mode of 2 skips the touch chip check after capture. Any other mode rereads
            // the chip and turns a successful capture into 57 when no finger is present.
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

    public long CaptureNormalImage(int detectionLevel, byte[] lpBuffer, long dwExposureTime, boolean prepare, boolean checkFinger)
    {
        long dwError;
        // Brightness is reapplied when the finger is new, at level 2 and above, or on the first
        // capture after brightness changed.
        boolean bSetInitBrightness = prepare;
        int[] lpdwQuality = new int[1];
        int[] lpdwNFIQ = new int[1];
        boolean[] lpbIsTouched = new boolean[1];
        lpdwQuality[0] = 0;
        lpdwNFIQ[0] = 0;
        lpbIsTouched[0] = true;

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

            if (m_nDeviceId == 4)
                dwError = CaptureImage(detectionLevel, lpBuffer, checkFinger, lpdwQuality, lpdwNFIQ, lpbIsTouched);
        }

        m_pFDU.setIRLedOn();

        // Two frames are discarded after a brightness change so the kept image uses the new
        // setting.
        if (bSetInitBrightness)
        {
            m_pFDU.dumpFrame();
            m_pFDU.dumpFrame();
        }

        dwError = CaptureImage(detectionLevel, lpBuffer, checkFinger, lpdwQuality, lpdwNFIQ, lpbIsTouched);

        return dwError;
    }

    /**
     * Level 1 and below take a probe capture at the initial brightness to measure gray quality.
     * Level 2 and above reuse the fake engine score as that quality. GetSmartBrightness then
     * chooses a new brightness, and a negative value means keep the current one.
     */
    public long CaptureSmartImage(int detectionLevel, byte[] lpBuffer, int fakeEngineScore, int dwCurFakeEngineScore, boolean checkFinger)
    {
        long dwError;
        int[] lpdwQuality = new int[1];
        int[] lpdwNFIQ = new int[1];
        boolean[] lpbIsTouched = new boolean[1];
        boolean[] lpbIsIRLED = new boolean[1];
        int iGrayQuality;
        int iInitBrightness = m_iInitBrightness;
        lpbIsIRLED[0]=true;

        lpdwQuality[0] = 0;
        lpdwNFIQ[0] = 0;
        lpbIsTouched[0] = true;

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
                m_pFDU.getStatusOfIRLed(lpbIsIRLED);
				dwError = CaptureImage(detectionLevel, lpBuffer, checkFinger, lpdwQuality, lpdwNFIQ, lpbIsTouched);
            }
			if (dwError == 0) {
                iGrayQuality = m_pFakeDetector.GetGrayQuality(lpdwQuality[0], lpdwNFIQ[0], lpBuffer, lpbIsTouched[0]);
            }
				
		}

        if (dwError == 0)
        {
            int iSmartBrightness = m_pFakeDetector.GetSmartBrightness(iGrayQuality, iInitBrightness, m_iInitBrightness, lpbIsIRLED[0]);

            m_pFDU.setIRLedOn();

            boolean bSetSmartBrightness;
            if (iSmartBrightness >= 0)
            {
                // After a smart brightness change, the next call has to restore the initial
                // brightness first.
                m_bSetInitBrightnessForCapture = true;
                bSetSmartBrightness = true;
                dwError = m_pFDU.setBrightnessEx(iSmartBrightness, false);
            }
            else
            {
                m_bSetInitBrightnessForCapture = false;
                // At level 2 and above no probe capture exists, so another capture is always taken
                // even when brightness is kept.
                bSetSmartBrightness = detectionLevel >= FAKE_DETECTION_LEVEL_2;
            }

            if (bSetSmartBrightness && dwError == 0)
            {
                m_pFDU.dumpFrame();
                m_pFDU.dumpFrame();
                dwError = CaptureImage(detectionLevel, lpBuffer, checkFinger, lpdwQuality, lpdwNFIQ, lpbIsTouched);
            }

            // A lined image gets exactly one retake, and the retake is not checked again.
            if (dwError == 0 && m_pFakeDetector.IsLinedImage(lpdwQuality[0], lpdwNFIQ[0], lpBuffer))
                dwError = CaptureImage(detectionLevel, lpBuffer, checkFinger, lpdwQuality, lpdwNFIQ, lpbIsTouched);
        }

        return dwError;
    }

    public long GetImage(byte[] lpBuffer, int detectionLevel, int fakeEngineScore, long dwExposureTime, boolean prepare, boolean checkFinger, boolean smartCapture)
    {
        int[] lpdwFakeEngineScore3 = new int[1];
        long[] lpdwError = new long[1];
        boolean[] lpbIsTouched = new boolean[1];
        lpbIsTouched[0] = false;
        lpdwError[0] = 0;
        lpdwFakeEngineScore3[0] = -1;

        boolean bLiveFinger = IsLiveFinger(detectionLevel, fakeEngineScore, prepare, lpbIsTouched, lpdwFakeEngineScore3, lpdwError);
        if (bLiveFinger)
        {
            if (smartCapture)
                lpdwError[0] = CaptureSmartImage(detectionLevel, lpBuffer, fakeEngineScore, lpdwFakeEngineScore3[0], checkFinger);
            else
                lpdwError[0] = CaptureNormalImage(detectionLevel, lpBuffer, dwExposureTime, lpbIsTouched[0], checkFinger);

            // The LED is turned off only when a capture was attempted at level 1 and above; a
            // rejected finger leaves the LED as IsLiveFinger set it.
            if (detectionLevel >= FAKE_DETECTION_LEVEL_1)
                SetLedOn(false);
        }

        return lpdwError[0];
    }
}
