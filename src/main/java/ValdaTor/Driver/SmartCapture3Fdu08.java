/*
 * Runs fingerprint capture sessions on a sensor obtained from a FakeDetect: Start reads the touch
 * chip and sets the LED, GetImage checks for a finger and then takes a normal or a
 * brightness-adjusted smart capture, and End turns the LED off. How strict the finger check is
 * depends on the detection level: level 0 assumes a finger, level 1 and above need the touch chip
 * to report one, and level 2 and above also ask the fake detector. Both capture paths go through
 * CaptureImage and take the image again when the detector reports it as lined. When a
 * SMART_CAPTURE3_DETAIL is attached, they record brightness, gray quality, capture times and the
 * final error code in it. Calls share the cached LED state, the last touch-chip reading and
 * whether the initial brightness still has to be set.
 */
package ValdaTor.Driver;

public class SmartCapture3Fdu08 {
	
	/**
	 * Per-capture record filled in by CaptureNormalImage and CaptureSmartImage when one is
	 * attached; capture_times holds one duration per counted capture, indexed by
	 * number_of_captures.
	 */
	public static class SMART_CAPTURE3_DETAIL {
		public int version;
		public int num_of_brightnesses;
		public int[] brightnesses = new int[SC3_DETAIL_MAX_BRIGHTNESS];
	    public int num_of_images;
	    public int image_width;
	    public int image_height;
	    public int image_size;
	    public byte[] images;
	    public int size;
	    public int init_brightness;
	    public int gray_quality;
	    public int smart_brightness;
	    public int number_of_captures;
	    public long[] capture_times = new long[SC3_DETAIL_MAX_IMAGES];
	    public long capture_speed;
	    public int line_diff_max;
	    public long error_code;
	    
	    public static int length()
		{
			// Counts 8 + 11 + 4 + 1 = 24 int-sized slots and 1 + 3 = 4 long-sized slots, scaled by
			// DataConversion's sizes; the images byte array is not part of the total.
			return 	DataConversion.intLength*8 + 
					DataConversion.intLength * SC3_DETAIL_MAX_BRIGHTNESS + 
					DataConversion.intLength * 4 + 
					DataConversion.longLength + 
					DataConversion.intLength + 
					DataConversion.longLength * SC3_DETAIL_MAX_IMAGES;
		}
	}

	/**
	 * Levels are mostly compared with >= and <=, so any value above 2 takes the level 2 paths, and
	 * a negative value fails the finger check.
	 */
	private static final int FAKE_DETECTION_LEVEL_0 =		0;
	private static final int FAKE_DETECTION_LEVEL_1 =		1;
	private static final int FAKE_DETECTION_LEVEL_2 =		2;
	
	/**
	 * CaptureSmartImage counts at most three captures (first, smart-brightness and lined retake),
	 * which matches this capacity of capture_times.
	 */
	public static final int SC3_DETAIL_MAX_IMAGES = 3;
	public static final int SC3_DETAIL_MAX_BRIGHTNESS = 11;
    public static final int SC3_DETAIL_VERSION = 2;

    @SuppressWarnings("unused")
    private static final String TAG = "ValdaTor.Driver.SmartCapture3Fdu05";
	
	private ISensor m_pFDU;
	private FakeDetect m_pFakeDetector;
	private long m_nDeviceId;
	
	private SMART_CAPTURE3_DETAIL m_pSCDetail;
	private int m_iInitBrightness;
	/**
	 * True while the initial brightness or exposure still has to be written before a capture;
	 * InitMembers and Start set it, and the capture methods clear or reset it.
	 */
	private boolean m_bSetInitBrightnessForCapture;
	/**
	 * Cached LED state, so SetLedOn only talks to the device when the requested state differs.
	 */
	private boolean m_bLedOn;
	/**
	 * Last touch-chip reading; IsLiveFinger compares the new reading with it to notice a finger
	 * that was just placed.
	 */
	private boolean m_bIsLiveFinger;
    private boolean m_bUseDCaptureCommand;

	public SmartCapture3Fdu08(FakeDetect pFakeDetector){
        InitMembers(pFakeDetector, null);
	}
	
	public SmartCapture3Fdu08(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail){
        InitMembers(pFakeDetector, pSCDetail);
	}
	
	/**
	 * Later captures skip every detail write, since each write checks for null.
	 */
	public void close(){
		m_pSCDetail = null;
	}


    /**
     * The detector must be stored before GetFDU, brightness and device id are read from it, so a
     * null detector fails here with a NullPointerException.
     */
    public void InitMembers(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail) {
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

    /**
     * Seeds m_bIsLiveFinger with the current touch-chip reading so the first IsLiveFinger call can
     * tell whether a finger arrived after Start; the touch-chip status is ignored and 0 is always
     * returned.
     */
    public long Start(int level, boolean bUseDCaptureCommand) {
        m_bUseDCaptureCommand = bUseDCaptureCommand;
        m_bSetInitBrightnessForCapture = true;
        long result = 0;

        boolean[] is_live_finger = new boolean[1];
        m_pFDU.getStatusOfTouchChip(is_live_finger);
        m_bIsLiveFinger = is_live_finger[0];

        // At level 0 the LED stays on for the whole session, because GetImage only turns it off at
        // level 1 and above.
        if (level == FAKE_DETECTION_LEVEL_0) {
            SetLedOn(true);
        } else {
            SetLedOn(false);
        }

        return result;
    }

    /**
     * Ends the session by turning the LED off; SetLedOn's result is ignored and 0 is returned.
     */
    public long End() {
        long result = 0;
        SetLedOn(false);
        return result;
    }

    /**
     * Returns setLedOnEx's status when the state changes, and 0 when the request matches the
     * cached state.
     */
    public long SetLedOn(boolean bLedOn) {
        long result = 0;

        if (bLedOn != m_bLedOn) {
            result = m_pFDU.setLedOnEx(bLedOn);
            m_bLedOn = bLedOn;
        }

        return result;
    }

    /**
     * Returns whether capture may go ahead; live_finger receives the "check hand-held" flag rather
     * than the liveness result, scene_index receives the fake detector's best scene (or -1), and
     * error_code receives the status.
     */
    private boolean IsLiveFinger(int level, int init_brightness, boolean check_hheld,
            boolean[] live_finger, int[] scene_index, long[] error_code) {
        boolean is_live = false;
        int[] score = new int[1];
        int[] number_of_scene = new int[1];
        int[] most_matched_scene_index = new int[1];
        boolean do_check_hheld = false;
        score[0] = number_of_scene[0] = 0;
        most_matched_scene_index[0] = -1;
        long status = 0;

        if (level == FAKE_DETECTION_LEVEL_0) {
            is_live = true;
            do_check_hheld = check_hheld;
        } else if (level >= FAKE_DETECTION_LEVEL_1) {

            boolean[] button1_pressed = new boolean[1];
            status = m_pFDU.getStatusOfTouchChip(button1_pressed);
            is_live = button1_pressed[0];

            if (status == 0) {
                if (is_live) {
                    // Hand-held checking is requested either by the caller or when the finger has
                    // just appeared, for example false at Start and true now.
                    if (check_hheld || (is_live != m_bIsLiveFinger)) {
                        status = 0;
                        do_check_hheld = true;
                    } else {
                        status = 0;
                        do_check_hheld = false;
                    }
                } else {
                    // no finger on the touch chip
                    status = 57L;
                    do_check_hheld = false;
                }
            } else {
                do_check_hheld = false;
            }

            // Stored even when the touch-chip read failed, so the next call compares against this
            // reading.
            m_bIsLiveFinger = is_live;

            if (status == 0) {
                // At level 1 and above the LED is switched on only after the touch chip confirms a
                // finger.
                SetLedOn(true);

                // IsFake sees the LED on and receives the caller's init_brightness; a fake result
                // turns the LED off again before returning.
                if (level >= FAKE_DETECTION_LEVEL_2) {
                    is_live = !m_pFakeDetector.IsFake(level, init_brightness, score, number_of_scene, most_matched_scene_index);
                    if (!is_live) {
                        // finger judged as fake
                        status = 62L;
                        SetLedOn(false);
                    } else {
                        do_check_hheld = true;
                    }
                }

            } else {
                do_check_hheld = false; // do not need to check the fakeness
            }

        } else {
            // A negative level returns false with status 0, so GetImage skips capture and still
            // returns 0.
            is_live = false;
            do_check_hheld = false;
        }

        if (live_finger != null) {
            live_finger[0] = do_check_hheld;
        }
        if (scene_index != null) {
            scene_index[0] = most_matched_scene_index[0];
        }
        if (error_code != null) {
            error_code[0] = status;
        }
        return is_live;
    }

    /**
     * Below level 1 the chip is not queried and a finger is reported as present with status 0.
     */
    public long GetStatusOfTouchChip(int level, boolean[] is_live_finger) {
        boolean[] is_pressed = new boolean[1];
        is_pressed[0] = false;

        long status = 0;

        if (level >= FAKE_DETECTION_LEVEL_1) {
            status = m_pFDU.getStatusOfTouchChip(is_pressed);
        } else {
            is_pressed[0] = true;
        }

        if (is_live_finger != null) {
            is_live_finger[0] = is_pressed[0];
        }

        return status;
    }
	
	/**
	 * Returns 0 only when the capture succeeded and a finger is present; a touch-chip error status
	 * passes through, and a missing finger overrides any status with 57.
	 */
	public long CaptureImage(int level, byte[] image, boolean bCheckWhite, boolean bDumpCapture, 
			int[] image_width, int[] image_height, boolean[] white_result){
		long status = 0;
		
		// A failed frame dump resets the imager, and its status is then replaced by captureImage's
		// result.
		status = m_pFDU.dumpFrame();
		if (status != 0){
			m_pFDU.resetCMOSImager();
		}

		status = m_pFDU.captureImage(image, bCheckWhite, bDumpCapture, image_width, image_height, white_result);
		
		if (status == 0) {
			
			long finger_detect_mode = m_pFDU.HowToDetectFinger();
	
			boolean[] is_live_finger = {true};

			// mode 2: the finger is detected from the image itself
			if (finger_detect_mode == 2L) {
				is_live_finger[0] = true;
			} else {
				// Touch-chip errors are returned, and an unpressed chip becomes 57 below.
				status = GetStatusOfTouchChip(level, is_live_finger);
			}
			
			if (!is_live_finger[0]){
				status = 57L;
			}
		}

        return status;
	}

    /**
     * Sets the initial brightness (device id 6) or exposure, dumps a stale frame when needed,
     * captures, and takes the image again if it is lined; only that second capture's duration is
     * stored in capture_times.
     */
    public long CaptureNormalImage(
            int level, 
            byte[] raw_image_buffer,
            int init_brightness, 
            long init_exposure,
            boolean dump_capture,
            boolean bCheckWhiteOnBlack)
    {
        long error_code = 0;
        long duration = 0;

        int[] image_width = {0};
        int[] image_height = {0};
        boolean[] white_result = {true};

        image_width[0] = 0;
        image_height[0] = 0;
        white_result[0] = true;

        // Clears the fields this method writes, so values left by an earlier capture do not
        // survive a failed one.
        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = 0;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }

        // setting the brightness/exposure does not guarantee that the
        // next image is captured with it, so the current frame data is
        // dumped after setting it.

        if (level >= FAKE_DETECTION_LEVEL_2) {
            if (m_nDeviceId == 6L) {
                m_pFDU.setBrightnessEx(init_brightness, false);
            } else {
                m_pFDU.setExposureEx(init_exposure, 0);
            }
            // At level 2 the brightness or exposure is applied on every call, not just the first,
            // and a dump is always forced.
            dump_capture = true;

        } else if (m_bSetInitBrightnessForCapture) {
            if (m_nDeviceId == 6L) {
                m_pFDU.setBrightnessEx(init_brightness, false);
            } else {
                m_pFDU.setExposureEx(init_exposure, 0);
            }

            // At levels below 2, later captures in the same session keep the device setting until
            // Start sets the flag again.
            m_bSetInitBrightnessForCapture = false;

            dump_capture = true;
        }

        m_pFDU.setIRLedOn();
        
        // With the D-capture command no separate dump is done; m_bUseDCaptureCommand is passed to
        // CaptureImage as its dump flag.
        if (!m_bUseDCaptureCommand) {
        	if (dump_capture) {
        		DumpFrame();
        		dump_capture = false;
        	} 
        }


        // capture image
        duration = System.currentTimeMillis();
        error_code = CaptureImage(level, raw_image_buffer,
                bCheckWhiteOnBlack, m_bUseDCaptureCommand, image_width, image_height,
                white_result);
        duration = System.currentTimeMillis() - duration;

        if (error_code == 0) {
            int[] max_line_diff = { 0 };
            // 20 is passed as the detector's threshold, and the detector's maximum line difference
            // is reported through max_line_diff.
            boolean is_lined_image = m_pFakeDetector.IsLinedImage(
                    image_width[0], image_height[0], raw_image_buffer,
                    20, max_line_diff);

            if (m_pSCDetail != null) {
                m_pSCDetail.line_diff_max = max_line_diff[0];
            }

            // The retake reuses the same buffer, so a failed retake leaves its error code as the
            // result.
            if (is_lined_image) {
                duration = System.currentTimeMillis();
                error_code = CaptureImage(level, raw_image_buffer,
                        bCheckWhiteOnBlack, m_bUseDCaptureCommand, image_width,
                        image_height, white_result);
                duration = System.currentTimeMillis() - duration;

                if (error_code == 0) {
                    if (m_pSCDetail != null) {
                        m_pSCDetail.capture_times[m_pSCDetail.number_of_captures] = duration;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }

        if (m_pSCDetail != null) {
            m_pSCDetail.error_code = error_code;
        }

        return error_code;
    }

    /**
     * At level 1 and below the first capture only measures gray quality at the fake brightness;
     * above level 1 that capture is skipped and the quality argument is used as the gray quality
     * directly.
     */
    public long CaptureSmartImage(int level, byte[] image_buffer, int init_brightness,
            int quality, boolean bCheckWhiteOnBlack) {
        long error_code = 0;
        long duration = 0;

        int[] image_width = { 0 };
        int[] image_height = { 0 };
        boolean[] white_result = { true };
        int gray_quality = quality;
        int init_brightness_fake = m_iInitBrightness;
        int smart_brightness = 0;
        boolean[] is_ir_led_on = { true };
        boolean do_check_and_capture = false;
        boolean bUseCaptureCommand = m_bUseDCaptureCommand;
        
        image_width[0] = 0;
        image_height[0] = 0;
        white_result[0] = true;

        // init_brightness is recorded as the member value from the detector, not the argument.
        if (m_pSCDetail != null) {
            m_pSCDetail.gray_quality = 0;
            m_pSCDetail.init_brightness = m_iInitBrightness;
            m_pSCDetail.smart_brightness = 0;
            m_pSCDetail.number_of_captures = 0;
            m_pSCDetail.error_code = 0;
            m_pSCDetail.line_diff_max = 0;
        }

        if (level <= FAKE_DETECTION_LEVEL_1) {
            if (m_bSetInitBrightnessForCapture) {
                // A failed brightness write skips the first capture and falls through with its
                // error code, so no smart brightness is computed.
                error_code = m_pFDU.setBrightnessEx(m_iInitBrightness, false);

                if (error_code == 0) {
                    DumpFrame();
                }

            } else {
                error_code = 0;
            }

            if (error_code == 0) {

            	//get ir status
            	m_pFDU.getStatusOfIRLed(is_ir_led_on);

                // capture image
                duration = System.currentTimeMillis();
                error_code = CaptureImage(level, image_buffer,
                        bCheckWhiteOnBlack, bUseCaptureCommand, image_width, image_height,
                        white_result);
                duration = System.currentTimeMillis() - duration;

            } else {
                duration = 0;
            }

            if (error_code == 0) {
                gray_quality = m_pFakeDetector.GetGrayQuality(image_width[0],
                        image_height[0], image_buffer, white_result[0]);

                if (error_code == 0) {
                    if (m_pSCDetail != null) {
                        m_pSCDetail.gray_quality = gray_quality;
                        m_pSCDetail.capture_times[m_pSCDetail.number_of_captures] = duration;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }

        // calculate smart brightness
        if (error_code == 0) {

            // Also receives the member initial brightness twice, once as the fake brightness
            // copied at entry.
            smart_brightness = m_pFakeDetector.GetSmartBrightness(gray_quality,
                    init_brightness_fake, m_iInitBrightness, is_ir_led_on[0]);
            m_pFDU.setIRLedOn();

            if (m_pSCDetail != null) {
                m_pSCDetail.smart_brightness = smart_brightness;
            }

            // A non-negative result becomes the new brightness, and a dump and recapture follow; a
            // negative result keeps the current brightness and skips the next initial-brightness
            // write.
            if (smart_brightness >= 0) {
                m_bSetInitBrightnessForCapture = true;
                error_code = m_pFDU.setBrightnessEx(smart_brightness, false);
                do_check_and_capture = true;
            } else {
                m_bSetInitBrightnessForCapture = false;

                // With a negative smart brightness, level 1 and below keeps the image from the
                // first capture, while higher levels still capture once here.
                if (level > FAKE_DETECTION_LEVEL_1) {
                	do_check_and_capture = true;
                } else {
                	do_check_and_capture = false;
                }
            }

            if (do_check_and_capture) {

                if (error_code == 0) {

                	DumpFrame();

	            	//capture image
                    duration = System.currentTimeMillis();
			        error_code = CaptureImage(level, image_buffer,
			                bCheckWhiteOnBlack, bUseCaptureCommand, image_width,
			                image_height, white_result);
			        duration = System.currentTimeMillis() - duration;


			        if (error_code == 0) {
			            if (m_pSCDetail != null) {
			                m_pSCDetail.capture_times[m_pSCDetail.number_of_captures] = duration;
			                m_pSCDetail.number_of_captures++;
			            }
			        }

                } else {
                    duration = 0;
                }
            }
        }

        // Same lined-image check and retake as in CaptureNormalImage, applied to whichever image
        // is in the buffer at this point.
        if (error_code == 0) {
            int[] max_line_diff = { 0 };
            boolean is_lined_image = m_pFakeDetector.IsLinedImage(
                    image_width[0], image_height[0], image_buffer,
                    20, max_line_diff);

            if (m_pSCDetail != null) {
                m_pSCDetail.line_diff_max = max_line_diff[0];
            }

            if (is_lined_image) {
            	//capture image
                duration = System.currentTimeMillis();
		        error_code = CaptureImage(level, image_buffer,
		                bCheckWhiteOnBlack, bUseCaptureCommand, image_width,
		                image_height, white_result);
		        duration = System.currentTimeMillis() - duration;

                if (error_code == 0) {
                    if (m_pSCDetail != null) {
                        m_pSCDetail.capture_times[m_pSCDetail.number_of_captures] = duration;
                        m_pSCDetail.number_of_captures++;
                    }
                }
            }
        }

        if (m_pSCDetail != null) {
            m_pSCDetail.error_code = error_code;
        }

        return error_code;
    }
    
    /**
     * With the D-capture command the dump is left to captureImage's dump flag, so this does
     * nothing.
     */
    public void DumpFrame() {
    	if (!m_bUseDCaptureCommand){
    		m_pFDU.dumpFrame();
    	}
    }


    /**
     * smart capture ignores init_exposure, and normal capture receives the hand-held flag from
     * IsLiveFinger as its dump_capture request.
     */
    public long GetImage(byte[] raw_image_buffer, 
    					int level, 
    					int init_brightness,
            			long init_exposure, 
            			boolean check_hheld, 
            			boolean bCheckWhiteOnBlack,
            			boolean bSmartCapture) {
        int[] scene_index = {-1};
        long[] error_code = {0};
        boolean[] live_finger = {false};

        error_code[0] = 0;
        scene_index[0] = -1;
        
        // The init_brightness argument is passed on to IsLiveFinger, and scene_index then feeds
        // CaptureSmartImage as the starting gray quality. A false result skips capture
        // entirely and returns the status IsLiveFinger set, such as 57 for no finger or 62 for a
        // fake.
        if (IsLiveFinger(level, init_brightness, check_hheld, live_finger, scene_index, error_code)) {
        	
            if (bSmartCapture) {
            	error_code[0] = CaptureSmartImage(level, raw_image_buffer, init_brightness, scene_index[0], bCheckWhiteOnBlack);
            } else {
            	error_code[0] = CaptureNormalImage(level, raw_image_buffer, init_brightness, init_exposure, live_finger[0], bCheckWhiteOnBlack);
            }
            
            // Switches off the LED that IsLiveFinger turned on; at level 0 it stays on until End.
            if (level >= FAKE_DETECTION_LEVEL_1) {
                SetLedOn(false);
            }
        }

        // Either the finger-check status or the capture status, whichever ran last.
        return error_code[0];
	}
}
