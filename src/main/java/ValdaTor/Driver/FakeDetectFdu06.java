/*
 * Wraps a native fake-detection library, loaded once with the class, around an ISensor supplied
 * later through initialize. The constructor creates native state. initialize stores the sensor,
 * allocates a width*height capture buffer and passes the configuration to native code. IsFake then
 * has GetImage capture a frame at the brightness the native side suggests, and asks the native
 * side to judge that frame. close drops the buffer and terminates native state.
 */
package ValdaTor.Driver;

public class FakeDetectFdu06 {
   private static final int FAKE_ERROR_NONE = 0;
   private static final int FAKE_ERROR_NOT_INITIALIZED = 31;
   public static final int FAKE_DETECTION_LEVEL_0 = 0;
   public static final int FAKE_DETECTION_LEVEL_1 = 1;
   public static final int FAKE_DETECTION_LEVEL_2 = 2;
   public static final int FAKE_DETECTION_LEVEL_3 = 3;
   public static final int FAKE_DETECTION_LEVEL_4 = 4;
   public static final int FAKE_DETECTION_LEVEL_5 = 5;
   public static final int FAKE_DETECTION_LEVEL_6 = 6;
   public static final int FAKE_DETECTION_LEVEL_7 = 7;
   public static final int FAKE_DETECTION_LEVEL_8 = 8;
   public static final int FAKE_DETECTION_LEVEL_9 = 9;
   public static final int MAX_FAKE_DETECTION_LEVEL = 9;
   private static final int MIN_FAKE_LEVEL = 2;
   private ISensor m_pFDU = null;
   private byte[] m_pImgCapture;

   static {
      // Runs when the class is first loaded; if the library cannot be loaded, class initialization
      // fails and no instance can be built.
      System.loadLibrary("jnisgfdetectfdu06");
   }

   public FakeDetectFdu06() {
      this.Open();
   }

   public void Open() {
      this.jniFakeDetect_Create();
   }

   public void close() {
      // With the buffer cleared, IsFake returns true without using the sensor until initialize
      // allocates a new buffer.
      this.m_pImgCapture = null;
      this.jniFakeDetect_Terminate();
   }

   public ISensor GetFDU() {
      return this.m_pFDU;
   }

   // Reports a fake whenever detection cannot run (not initialized or level too low).
   public boolean IsFake(int level, int brightness, int[] result1, int[] result2, int[] result3) {
      // Starts true, so only a capture returning 0 that native code then judges genuine can yield
      // false; a capture returning -1 leaves it true.
      boolean isFake = true;
      if (this.m_pImgCapture == null) {
         isFake = true;
      } else if (level < MIN_FAKE_LEVEL) {
         isFake = true;
      } else {
         int fakeBrightness = this.FakeAlgoGetFakeBrightness();
         // The value 31 matches FAKE_ERROR_NOT_INITIALIZED and is treated as an error rather than
         // as a brightness.
         if (fakeBrightness == FAKE_ERROR_NOT_INITIALIZED) {
            isFake = true;
         } else {
            if (this.GetImage(this.m_pImgCapture, fakeBrightness) == 0L) {
               isFake = this.FakeAlgoIsFakeDetected(this.m_pImgCapture, result1, result2, result3);
            }

            // A fake result restores the caller's brightness, while a genuine result leaves the
            // sensor at fakeBrightness.
            if (isFake) {
               this.m_pFDU.setBrightnessEx(brightness, false);
            }
         }
      }

      return isFake;
   }

   public long GetImage(byte[] buffer, int brightness) {
      long result = -1L;
      int[] width = new int[1];
      int[] height = new int[1];
      boolean[] flags = new boolean[1];
      // m_pFDU must already be set by initialize, or this throws NullPointerException; the width,
      // height and flags outputs are discarded.
      this.m_pFDU.setBrightnessEx(brightness, false);
      this.m_pFDU.setIRLedOnEx(true);
      this.m_pFDU.dumpFrame();
      result = this.m_pFDU.captureImage(buffer, true, width, height, flags);
      this.m_pFDU.setIRLedOn();
      return result;
   }

   public long initialize(ISensor sensor, int deviceModel, int cmosType, int width, int height, int fakeDetectionLevel, byte[] data, boolean flag) {
      this.m_pFDU = sensor;
      if (this.m_pImgCapture == null) {
         // Allocated only when no buffer exists, so a later initialize with other dimensions keeps
         // the first size; 260 by 300 gives 78000 bytes.
         this.m_pImgCapture = new byte[width * height];
      }

      return this.Initialize(deviceModel, cmosType, width, height, fakeDetectionLevel, data, flag);
   }

   private native int FakeAlgoGetFakeBrightness();

   private native boolean FakeAlgoIsFakeDetected(byte[] image, int[] result1, int[] result2, int[] result3);

   private native long Initialize(int deviceModel, int cmosType, int width, int height, int fakeDetectionLevel, byte[] data, boolean flag);

   private native void jniFakeDetect_Create();

   private native void jniFakeDetect_Terminate();

   public native int GetDeviceId();

   public native int GetFakeBrightness();

   public native int GetGrayQuality(int width, int height, byte[] image, boolean flag);

   public native int GetSmartBrightness(int grayQuality, int brightness, int initBrightness, boolean irLed);

   public native boolean IsLinedImage(int width, int height, byte[] image);

   public native boolean IsLinedImage(int width, int height, byte[] image, int threshold, int[] maxLineDiff);
}
