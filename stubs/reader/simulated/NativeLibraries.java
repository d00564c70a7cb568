// Stand-in for the reader maker's native libraries (jnisgfdu06, jnisgfdu07, jnisgfdu08 and the fake
// detectors jnisgfdetectfdu06/07/08): Robolectric shadows of the driver classes' native methods.
package simulated;

import ValdaTor.Driver.FakeDetect;
import ValdaTor.Driver.FakeDetectFdu06;
import ValdaTor.Driver.FakeDetectFdu07;
import ValdaTor.Driver.Fdu06ISensor;
import ValdaTor.Driver.Fdu07ISensor;
import ValdaTor.Driver.Fdu07aISensor;
import ValdaTor.Driver.Fdu08ISensor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native computes its result from the pixels and values it gets. Robolectric makes one shadow
 * per driver object, so the state a library keeps (frame window, detector set-up) is per sensor
 * and per detector. The natives nothing in the drivers calls (BlcPixelCompensation,
 * IprocUtilUnsharpMask, jniIsFingerprintImage) are left to Robolectric's default.
 */
public class NativeLibraries {
    private static final int BLOCK = 16;            // block side for the quality measures
    private static final double FULL_CONTRAST = 48; // block standard deviation of a clear ridge pattern
    private static final double MIN_TEXTURE = 4;    // block standard deviation where the print begins
    private static final int FULL_AREA = 40000;     // pixels of a full print, about 10 x 10 mm at 500 dpi
    private static final int FAKE_BRIGHTNESS = 50;  // brightness of the detector's capture
    private static final int NOT_INITIALIZED = 31;  // the detector's code for "no set-up"
    private static final int DEFAULT_EXPOSURE = 600;

    /** The mean and standard deviation of each 16 x 16 block: {mean, deviation, mean, deviation, ...}. */
    private static double[] blocks(int width, int height, byte[] image) {
        double[] stats = new double[2 * (width / BLOCK) * (height / BLOCK)];
        int n = 0;
        for (int by = 0; by + BLOCK <= height; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= width; bx += BLOCK) {
                double s = 0, s2 = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        int v = image[y * width + x] & 0xFF;
                        s += v;
                        s2 += v * v;
                    }
                }
                double mean = s / (BLOCK * BLOCK);
                stats[n++] = mean;
                stats[n++] = Math.sqrt(Math.max(0, s2 / (BLOCK * BLOCK) - mean * mean));
            }
        }
        return stats;
    }

    /**
     * Quality 0..100: the ridge contrast of the print, the mean over its blocks of their standard
     * deviation (full at FULL_CONTRAST), times its area (full at FULL_AREA). A clear print scores
     * high, a faint or small one lower, a blank frame 0.
     */
    static int quality(int width, int height, byte[] image) {
        double[] stats = blocks(width, height, image);
        double contrast = 0;
        int blocks = 0;
        for (int i = 1; i < stats.length; i += 2) {
            if (stats[i] >= MIN_TEXTURE) {
                contrast += Math.min(1, stats[i] / FULL_CONTRAST);
                blocks++;
            }
        }
        if (blocks == 0)
            return 0;
        return (int) Math.round(100 * contrast / blocks * Math.min(1, (double) blocks * BLOCK * BLOCK / FULL_AREA));
    }

    /** Gray quality 0..100: how dark the print is on average, 0 with no print; about 50 is well exposed. */
    static int grayQuality(int width, int height, byte[] image) {
        double[] stats = blocks(width, height, image);
        double sum = 0;
        int blocks = 0;
        for (int i = 0; i < stats.length; i += 2) {
            if (stats[i + 1] >= MIN_TEXTURE) {
                sum += stats[i];
                blocks++;
            }
        }
        return blocks == 0 ? 0 : (int) Math.round(100 - sum * 100 / (255.0 * blocks));
    }

    /** A new brightness for a badly exposed image, or -1 to keep the current one. */
    static int smartBrightness(int grayQuality, int brightness) {
        if (grayQuality >= 35 && grayQuality <= 65)
            return -1;
        // Brightness indexes the exposure table, which falls with the index: a light image needs
        // a higher index.
        return Math.max(0, Math.min(100, brightness + (50 - grayQuality) / 2));
    }

    /**
     * How far the row that sticks out most lies from both neighbours, in grey levels of the row
     * means: a lined frame has single rows out of step, while ridges change the row means smoothly.
     */
    static int lineDiff(int width, int height, byte[] image) {
        long[] sums = new long[height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                sums[y] += image[y * width + x] & 0xFF;
        }
        long max = 0;
        for (int y = 1; y < height - 1; y++) {
            long up = sums[y] - sums[y - 1], down = sums[y] - sums[y + 1];
            if (up > 0 == down > 0)
                max = Math.max(max, Math.min(Math.abs(up), Math.abs(down)));
        }
        return width == 0 ? 0 : (int) (max / width);
    }

    /** The 101 exposures for brightness 0..100: from 2.2 times the firmware's exposure down to a fifth of it. */
    static boolean brightnessRange(int exposure, int[] table) {
        if (exposure <= 0)
            return false;
        for (int i = 0; i <= 100; i++)
            table[i] = exposure * (220 - 2 * i) / 100;
        return true;
    }

    /**
     * Green-channel grey from a Bayer mosaic with green where x + y is even: the red and blue sites
     * take the mean of their green neighbours.
     */
    static void bayerToGreen(int width, int height, byte[] image) {
        byte[] mosaic = image.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 1 - y % 2; x < width; x += 2) {
                int i = y * width + x, sum = 0, n = 0;
                if (x > 0) { sum += mosaic[i - 1] & 0xFF; n++; }
                if (x < width - 1) { sum += mosaic[i + 1] & 0xFF; n++; }
                if (y > 0) { sum += mosaic[i - width] & 0xFF; n++; }
                if (y < height - 1) { sum += mosaic[i + width] & 0xFF; n++; }
                image[i] = (byte) (sum / n);
            }
        }
    }

    static void upsideDown(int width, int height, byte[] image) {
        byte[] row = new byte[width];
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(image, top * width, row, 0, width);
            System.arraycopy(image, bottom * width, image, top * width, width);
            System.arraycopy(row, 0, image, bottom * width, width);
        }
    }

    /** The sensor libraries' state: the frame window (from the firmware data) and the image size. */
    abstract static class SensorLibrary {
        private int frameWidth, frameHeight, imageWidth, imageHeight;

        // The window is four little-endian shorts x, y, width, height at windowOffset of the block.
        long initDevice(byte[] fwData, int windowOffset, int width, int height) {
            ByteBuffer fw = ByteBuffer.wrap(fwData).order(ByteOrder.LITTLE_ENDIAN);
            frameWidth = fw.getShort(windowOffset + 4);
            frameHeight = fw.getShort(windowOffset + 6);
            imageWidth = width;
            imageHeight = height;
            return 0;
        }

        // The frame window scaled to the image; a plain copy when the sizes agree.
        long doModify(byte[] frame, byte[] image) {
            for (int y = 0; y < imageHeight; y++) {
                int row = y * frameHeight / imageHeight * frameWidth;
                for (int x = 0; x < imageWidth; x++)
                    image[y * imageWidth + x] = frame[row + x * frameWidth / imageWidth];
            }
            return 0;
        }
    }

    @Implements(Fdu06ISensor.class)
    public static class Fdu06Library extends SensorLibrary {
        @Implementation
        protected long jniIsensor_Create() {
            return 0;
        }

        @Implementation
        protected long jniIsensor_Terminate() {
            return 0;
        }

        @Implementation
        protected long jniInitDevice(byte[] fwData, int yFix, long dpi, int contrast, int brightness, long exposure,
                int gain, long frameX, long frameY, int frameSize, int frameWidth, int frameHeight, int imageSize,
                int imageWidth, int imageHeight, int backgroundMean, int exposureSaturated) {
            return initDevice(fwData, 14, imageWidth, imageHeight);
        }

        @Implementation
        protected long jniDoModify(byte[] frame, byte[] image) {
            return doModify(frame, image);
        }

        @Implementation
        protected long jniBrightnessUtilGetDefaultExposure(int deviceModel, int cmosType) {
            return DEFAULT_EXPOSURE;
        }

        @Implementation
        protected boolean jniBrightnessUtilGetBrightnessRange(int deviceModel, int cmosType, int timeOfCapture,
                int exposure, int[] table) {
            return brightnessRange(exposure, table);
        }

        @Implementation
        protected int IprocUtilCheckImageQuality2(int width, int height, byte[] image) {
            return quality(width, height, image);
        }
    }

    @Implements(Fdu07ISensor.class)
    public static class Fdu07Library extends SensorLibrary {
        @Implementation
        protected long jniIsensor_Create() {
            return 0;
        }

        @Implementation
        protected long jniIsensor_Terminate() {
            return 0;
        }

        @Implementation
        protected long jniInitDevice(byte[] fwData, int yFix, long dpi, int contrast, int brightness, long exposure,
                int gain, long frameX, long frameY, int frameSize, int frameWidth, int frameHeight, int imageSize,
                int imageWidth, int imageHeight, int backgroundMean, int exposureSaturated) {
            return initDevice(fwData, 6, imageWidth, imageHeight);
        }

        @Implementation
        protected long jniDoModify(byte[] frame, byte[] image) {
            return doModify(frame, image);
        }

        @Implementation
        protected long jniBrightnessUtilGetDefaultExposure(int deviceModel, int cmosType) {
            return DEFAULT_EXPOSURE;
        }

        @Implementation
        protected boolean jniBrightnessUtilGetBrightnessRange(int deviceModel, int cmosType, int timeOfCapture,
                int exposure, int[] table) {
            return brightnessRange(exposure, table);
        }

        @Implementation
        protected int IprocUtilCheckImageQuality2(int width, int height, byte[] image) {
            return quality(width, height, image);
        }

        @Implementation
        protected void Bayer2GrayConvertGreen(int width, int height, byte[] image) {
            bayerToGreen(width, height, image);
        }
    }

    @Implements(Fdu07aISensor.class)
    public static class Fdu07aLibrary extends SensorLibrary {
        @Implementation
        protected long jniIsensor_Create() {
            return 0;
        }

        @Implementation
        protected long jniIsensor_Terminate() {
            return 0;
        }

        @Implementation
        protected long jniInitDevice(byte[] fwData, int yFix, long dpi, int contrast, int brightness, long exposure,
                int gain, long frameX, long frameY, int frameSize, int frameWidth, int frameHeight, int imageSize,
                int imageWidth, int imageHeight, int backgroundMean, int exposureSaturated) {
            return initDevice(fwData, 6, imageWidth, imageHeight);
        }

        @Implementation
        protected long jniDoModify(byte[] frame, byte[] image) {
            return doModify(frame, image);
        }

        @Implementation
        protected long jniBrightnessUtilGetDefaultExposure(int deviceModel, int cmosType) {
            return DEFAULT_EXPOSURE;
        }

        @Implementation
        protected boolean jniBrightnessUtilGetBrightnessRange(int deviceModel, int cmosType, int timeOfCapture,
                int exposure, int[] table) {
            return brightnessRange(exposure, table);
        }

        @Implementation
        protected int IprocUtilCheckImageQuality2(int width, int height, byte[] image) {
            return quality(width, height, image);
        }
    }

    @Implements(Fdu08ISensor.class)
    public static class Fdu08Library extends SensorLibrary {
        @Implementation
        protected long jniIsensor_Create() {
            return 0;
        }

        @Implementation
        protected long jniIsensor_Terminate() {
            return 0;
        }

        @Implementation
        protected long jniInitDevice(byte[] fwData, int yFix, long dpi, int contrast, int brightness, long exposure,
                int gain, long frameX, long frameY, int frameSize, int frameWidth, int frameHeight, int imageSize,
                int imageWidth, int imageHeight, int backgroundMean, int exposureSaturated) {
            return initDevice(fwData, 6, imageWidth, imageHeight);
        }

        @Implementation
        protected long jniDoModify(byte[] frame, byte[] image) {
            return doModify(frame, image);
        }

        @Implementation
        protected long jniBrightnessUtilGetDefaultExposure(int deviceModel, int cmosType) {
            return DEFAULT_EXPOSURE;
        }

        @Implementation
        protected boolean jniBrightnessUtilGetBrightnessRange(int deviceModel, int cmosType, int timeOfCapture,
                int exposure, int[] table) {
            return brightnessRange(exposure, table);
        }

        @Implementation
        protected int IprocUtilCheckImageQuality2(int width, int height, byte[] image) {
            return quality(width, height, image);
        }

        @Implementation
        protected void Bayer2GrayConvertGreen(int width, int height, byte[] image) {
            bayerToGreen(width, height, image);
        }

        @Implementation
        protected int IprocUtilUpsideDown(int width, int height, byte[] image) {
            upsideDown(width, height, image);
            return 0;
        }
    }

    /** The fake detectors' state: the set-up from Initialize, cleared by terminate. */
    abstract static class DetectorLibrary {
        private int deviceModel, width, height;
        private boolean initialized;

        long initialize(int deviceModel, int width, int height) {
            this.deviceModel = deviceModel;
            this.width = width;
            this.height = height;
            initialized = true;
            return 0;
        }

        void terminate() {
            initialized = false;
        }

        int deviceId() {
            return deviceModel;
        }

        int fakeBrightness() {
            return initialized ? FAKE_BRIGHTNESS : NOT_INITIALIZED;
        }

        // The image under the IR LED: skin shows its ridges there, a fake shows none. Results:
        // 1 for fake, the ridge quality, and the gray quality that smart capture goes on with.
        boolean isFake(byte[] image, int[] fakeResult, int[] ridgeQuality, int[] grayQuality) {
            int ridges = quality(width, height, image);
            boolean fake = ridges < 20;
            fakeResult[0] = fake ? 1 : 0;
            ridgeQuality[0] = ridges;
            grayQuality[0] = NativeLibraries.grayQuality(width, height, image);
            return fake;
        }

        boolean isLined(int width, int height, byte[] image, int threshold, int[] maxLineDiff) {
            int diff = lineDiff(width, height, image);
            if (maxLineDiff != null)
                maxLineDiff[0] = diff;
            return diff > threshold;
        }
    }

    @Implements(FakeDetectFdu06.class)
    public static class FakeDetectFdu06Library extends DetectorLibrary {
        @Implementation
        protected void jniFakeDetect_Create() {
        }

        @Implementation
        protected void jniFakeDetect_Terminate() {
            terminate();
        }

        @Implementation
        protected long Initialize(int deviceModel, int cmosType, int width, int height, int level, byte[] sn,
                boolean flag) {
            return initialize(deviceModel, width, height);
        }

        @Implementation
        protected int FakeAlgoGetFakeBrightness() {
            return fakeBrightness();
        }

        @Implementation
        protected boolean FakeAlgoIsFakeDetected(byte[] image, int[] result1, int[] result2, int[] result3) {
            return isFake(image, result1, result2, result3);
        }

        @Implementation
        protected int GetDeviceId() {
            return deviceId();
        }

        @Implementation
        protected int GetFakeBrightness() {
            return fakeBrightness();
        }

        @Implementation
        protected int GetGrayQuality(int width, int height, byte[] image, boolean flag) {
            return grayQuality(width, height, image);
        }

        @Implementation
        protected int GetSmartBrightness(int grayQuality, int brightness, int initBrightness, boolean irLed) {
            return smartBrightness(grayQuality, brightness);
        }

        @Implementation
        protected boolean IsLinedImage(int width, int height, byte[] image) {
            return isLined(width, height, image, 20, null);
        }

        @Implementation
        protected boolean IsLinedImage(int width, int height, byte[] image, int threshold, int[] maxLineDiff) {
            return isLined(width, height, image, threshold, maxLineDiff);
        }
    }

    @Implements(FakeDetectFdu07.class)
    public static class FakeDetectFdu07Library extends DetectorLibrary {
        @Implementation
        protected void jniFakeDetect_Create() {
        }

        @Implementation
        protected void jniFakeDetect_Terminate() {
            terminate();
        }

        @Implementation
        protected long Initialize(int deviceModel, int cmosType, int width, int height, int level, byte[] sn,
                boolean flag) {
            return initialize(deviceModel, width, height);
        }

        @Implementation
        protected int FakeAlgoGetFakeBrightness() {
            return fakeBrightness();
        }

        @Implementation
        protected boolean FakeAlgoIsFakeDetected(byte[] image, int[] result1, int[] result2, int[] result3) {
            return isFake(image, result1, result2, result3);
        }

        @Implementation
        protected int GetDeviceId() {
            return deviceId();
        }

        @Implementation
        protected int GetFakeBrightness() {
            return fakeBrightness();
        }

        @Implementation
        protected int GetGrayQuality(int width, int height, byte[] image, boolean flag) {
            return grayQuality(width, height, image);
        }

        @Implementation
        protected int GetSmartBrightness(int grayQuality, int brightness, int initBrightness, boolean irLed) {
            return smartBrightness(grayQuality, brightness);
        }

        @Implementation
        protected boolean IsLinedImage(int width, int height, byte[] image) {
            return isLined(width, height, image, 20, null);
        }

        @Implementation
        protected boolean IsLinedImage(int width, int height, byte[] image, int threshold, int[] maxLineDiff) {
            return isLined(width, height, image, threshold, maxLineDiff);
        }
    }

    /** The library of FakeDetectFdu08, whose natives FakeDetect declares. */
    @Implements(FakeDetect.class)
    public static class FakeDetectLibrary extends DetectorLibrary {
        @Implementation
        protected void jniFakeDetect_Create() {
        }

        @Implementation
        protected void jniFakeDetect_Terminate() {
            terminate();
        }

        @Implementation
        protected long Initialize(int deviceModel, int cmosType, int width, int height, int level, byte[] sn,
                boolean flag) {
            return initialize(deviceModel, width, height);
        }

        @Implementation
        protected int FakeAlgoGetFakeBrightness() {
            return fakeBrightness();
        }

        @Implementation
        protected boolean FakeAlgoIsFakeDetected(byte[] image, int[] result1, int[] result2, int[] result3) {
            return isFake(image, result1, result2, result3);
        }

        @Implementation
        protected int GetDeviceId() {
            return deviceId();
        }

        @Implementation
        protected int GetFakeBrightness() {
            return fakeBrightness();
        }

        @Implementation
        protected int GetGrayQuality(int width, int height, byte[] image, boolean flag) {
            return grayQuality(width, height, image);
        }

        @Implementation
        protected int GetSmartBrightness(int grayQuality, int brightness, int initBrightness, boolean irLed) {
            return smartBrightness(grayQuality, brightness);
        }

        @Implementation
        protected boolean IsLinedImage(int width, int height, byte[] image) {
            return isLined(width, height, image, 20, null);
        }

        @Implementation
        protected boolean IsLinedImage(int width, int height, byte[] image, int threshold, int[] maxLineDiff) {
            return isLined(width, height, image, threshold, maxLineDiff);
        }
    }
}
