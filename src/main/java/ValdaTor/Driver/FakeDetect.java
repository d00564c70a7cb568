package ValdaTor.Driver;

/**
 * The fake-finger detector that SmartCapture3, SmartCapture3Fdu05 and SmartCapture3Fdu08 take: the
 * flow of FakeDetectFdu06/07, with the native library loaded by the subclass; initialize must run
 * before IsFake can return anything but true.
 */
public abstract class FakeDetect {
   private ISensor m_pFDU = null;
   private byte[] m_pImgCapture;

   /**
    * The constructor already calls native code, so the library must be loaded by then; the
    * subclass's static block runs before any constructor.
    */
   public FakeDetect() {
      this.Open();
   }

   public void Open() {
      this.jniFakeDetect_Create();
   }

   public void close() {
      // Dropping the buffer makes IsFake report a fake until initialize runs again and allocates a
      // new one.
      this.m_pImgCapture = null;
      this.jniFakeDetect_Terminate();
   }

   public ISensor GetFDU() {
      return this.m_pFDU;
   }

   // Reports a fake whenever detection cannot run (not initialized or level too low).
   public boolean IsFake(int level, int brightness, int[] result1, int[] result2, int[] result3) {
      boolean isFake = true;
      if (this.m_pImgCapture != null && level >= 2) {
         int fakeBrightness = this.FakeAlgoGetFakeBrightness();
         // The not-initialized code as brightness means the detector is unusable.
         if (fakeBrightness != 31) {
            // Only a capture returning 0 is judged; any other result leaves the verdict fake.
            if (this.GetImage(this.m_pImgCapture, fakeBrightness) == 0L) {
               isFake = this.FakeAlgoIsFakeDetected(this.m_pImgCapture, result1, result2, result3);
            }

            // On a fake verdict, the caller's brightness is put back.
            if (isFake) {
               // This also runs after a failed capture. On a real-finger verdict the sensor keeps
               // the fake-detection brightness.
               this.m_pFDU.setBrightnessEx(brightness, false);
            }
         }
      }

      return isFake;
   }

   // Captures the image for the fake check at the given brightness with the IR LED on.
   public long GetImage(byte[] buffer, int brightness) {
      int[] width = new int[1];
      int[] height = new int[1];
      boolean[] flags = new boolean[1];
      this.m_pFDU.setBrightnessEx(brightness, false);
      this.m_pFDU.setIRLedOnEx(true);
      this.m_pFDU.dumpFrame();
      long result = this.m_pFDU.captureImage(buffer, true, width, height, flags);
      // Runs whatever the capture returned.
      this.m_pFDU.setIRLedOn();
      return result;
   }

   public long initialize(ISensor sensor, int deviceModel, int cmosType, int width, int height, int fakeDetectionLevel, byte[] data, boolean flag) {
      this.m_pFDU = sensor;
      // Allocated only once; a later call with other dimensions keeps the existing buffer.
      if (this.m_pImgCapture == null) {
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
