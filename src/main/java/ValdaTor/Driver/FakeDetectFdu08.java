package ValdaTor.Driver;

/**
 * The fake detector of the Fdu08 sensor: FakeDetect bound to its own native library.
 */
public class FakeDetectFdu08 extends FakeDetect {
   static {
      // Loads the native library on class load, before the constructor calls into it.
      System.loadLibrary("jnisgfdetectfdu08");
   }
}
