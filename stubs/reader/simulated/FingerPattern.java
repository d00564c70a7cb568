// Stand-in for a real finger on a real sensor: the simulated reader's finger drawing.
package simulated;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * A finger as an optical 500 dpi reader sees it: dark ridges on light valleys in an elliptic contact area. Each id
 * gets an orientation field (loop, whorl or arch plus smooth terms); Gabor filtering noise along it, again and
 * again, grows ridges (period ~9.5 px) with endings and bifurcations. The pattern is kept per id in finger space.
 */
public final class FingerPattern {
    private static final int FW = 288, FH = 384;     // finger-space grid, the finger centred on it
    private static final int R = 6, P = FW + 2 * R;  // Gabor kernel radius; row pitch of the padded grid
    private static final double A = 136, B = 182;    // contact ellipse semi-axes at full pressure
    private static final double PERIOD = 9.5;        // ridge period in pixels
    private static final int BINS = 16;              // orientation steps of the kernels
    private static final float[][] KERNELS = new float[BINS][];
    private static final Map<Integer, float[]> CACHE = new LinkedHashMap<Integer, float[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, float[]> eldest) {
            return size() > 12;
        }
    };

    static {
        // Zero-mean Gabor kernels: a cosine across the ridges under a Gaussian longer along them,
        // scaled so that an ideal ridge wave of the right period comes back with amplitude 1.
        int n = 2 * R + 1;
        for (int b = 0; b < BINS; b++) {
            double t = Math.PI * b / BINS, c = Math.cos(t), s = Math.sin(t), mean = 0, gain = 0;
            double[] k = new double[n * n], wave = new double[n * n];
            for (int y = -R; y <= R; y++) {
                for (int x = -R; x <= R; x++) {
                    int i = (y + R) * n + x + R;
                    double along = x * c + y * s, across = y * c - x * s;
                    wave[i] = Math.cos(2 * Math.PI * across / PERIOD);
                    k[i] = Math.exp(-along * along / 32 - across * across / 18) * wave[i];
                    mean += k[i] / (n * n);
                }
            }
            for (int i = 0; i < n * n; i++) {
                k[i] -= mean;
                gain += k[i] * wave[i];
            }
            KERNELS[b] = new float[n * n];
            for (int i = 0; i < n * n; i++) {
                KERNELS[b][i] = (float) (k[i] / gain);
            }
        }
    }

    /** Draws finger `fingerId` into out[0..width*height) (row-major, one grey byte per pixel, 0 = black),
     *  shifted by (dx, dy) pixels, with the given pressure 0..100. */
    public static void draw(byte[] out, int width, int height, int fingerId, int dx, int dy, int pressure) {
        float[] ridges = pattern(fingerId);
        // Pressure sets the contrast and, a little, the size of the contact area.
        double p = pressure / 100.0, a = A * (0.8 + 0.2 * p), b = B * (0.8 + 0.2 * p);
        int ox = width / 2 + dx, oy = height / 2 + dy;  // finger centre in the image
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int fx = x - ox, fy = y - oy;
                // Contact: full inside the ellipse, fading out over its last ~8 % towards the edge.
                double m = Math.min(1, (1 - Math.hypot(fx / a, fy / b)) * 12);
                double grey = 255;
                if (m > 0 && p > 0) {
                    double ridge = ridges[(fy + FH / 2 + R) * P + fx + FW / 2 + R];  // -1 valley .. 1 ridge
                    grey -= m * p * (30 + 95 * (1 + ridge));
                }
                out[y * width + x] = (byte) (int) grey;
            }
        }
    }

    private static synchronized float[] pattern(int id) {
        float[] v = CACHE.get(id);
        if (v == null) {
            v = grow(id);
            CACHE.put(id, v);
        }
        return v;
    }

    /** Ridge angle a core {x, y, leg direction} adds at (x, y): half the angle around it, as in the classic
     *  core/delta model, but bent near the core into a hairpin whose legs run parallel instead of fanning out. */
    private static double core(double x, double y, double[] c) {
        double f = Math.IEEEremainder(Math.atan2(y - c[1], x - c[0]) - c[2], 2 * Math.PI);
        double near = Math.exp(-((x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1])) / 20000);
        double bend = Math.signum(f) * Math.pow(Math.abs(f) / Math.PI, 2.5) - f / Math.PI;
        return (c[2] + f) / 2 + near * bend * Math.PI / 2;
    }

    /** Half width of the grid row y that is grown: the largest contact ellipse plus a kernel radius. */
    private static int span(int y) {
        return (int) ((A + R) * Math.sqrt(Math.max(0, 1 - y * y / ((B + R) * (B + R)))));
    }

    /** Grows the ridges of finger `id` on the padded finger-space grid, values -1 (valley) .. 1 (ridge). */
    private static float[] grow(int id) {
        Random rnd = new Random(id * 0x9E3779B97F4A7C15L + 3);
        // Singular points in finger coordinates (y down): cores turn the ridges by +180°, deltas by -180°.
        int type = rnd.nextInt(8);
        double cx = rnd.nextGaussian() * 15, cy = -25 + rnd.nextGaussian() * 18;
        double[][] cores, deltas;
        if (type < 5) {         // loop: a core, its delta below on one side
            cores = new double[][] {{cx, cy, 0}};
            double side = rnd.nextBoolean() ? 1 : -1;
            deltas = new double[][] {{cx + side * (80 + rnd.nextInt(50)), cy + 40 + rnd.nextInt(50)}};
        } else if (type < 7) {  // whorl: two cores around a centre, a delta on each side
            double h = 6 + rnd.nextInt(30), t = rnd.nextDouble() * Math.PI;
            double hx = h * Math.cos(t), hy = h * Math.sin(t);
            cores = new double[][] {{cx - hx, cy - hy, 0}, {cx + hx, cy + hy, 0}};
            deltas = new double[][] {{cx - 70 - rnd.nextInt(50), cy + 50 + rnd.nextInt(60)},
                {cx + 70 + rnd.nextInt(50), cy + 50 + rnd.nextInt(60)}};
        } else {                // arch: no singular point, a raised centre in the smooth terms below
            cores = deltas = new double[0][];
        }
        // A core's legs follow the field the other singular points make at it.
        for (double[] c : cores) {
            for (double[] o : cores) {
                c[2] += o == c ? 0 : Math.atan2(c[1] - o[1], c[0] - o[0]);
            }
            for (double[] d : deltas) {
                c[2] -= Math.atan2(c[1] - d[1], c[0] - d[0]);
            }
        }
        // Smooth terms: an overall tilt, three gentle waves, and for arches the raised centre.
        double tilt = (rnd.nextDouble() * 2 - 1) * 0.15, arch = type == 7 ? 0.6 + rnd.nextDouble() * 0.5 : 0;
        double[] w = new double[9];
        for (int i = 0; i < w.length; i++) {
            w[i] = (rnd.nextDouble() * 2 - 1) * (i % 3 == 0 ? 0.2 : 1 / 80.0);  // amplitude, x and y frequency
        }
        int n = P * (FH + 2 * R);
        byte[] bin = new byte[n];
        float[] v = new float[n], next = new float[n];
        for (int y = -FH / 2; y < FH / 2; y++) {
            for (int x = -span(y), end = -x; x <= end; x++) {
                double t = tilt + arch * Math.atan(x / 70.0) * Math.exp(-(y + 40.0) * (y + 40.0) / 9000);
                for (int i = 0; i < w.length; i += 3) {
                    t += w[i] * Math.sin(w[i + 1] * x + w[i + 2] * y + i);
                }
                for (double[] c : cores) {
                    t += core(x, y, c);
                }
                for (double[] d : deltas) {
                    t -= 0.5 * Math.atan2(y - d[1], x - d[0]);
                }
                int i = (y + FH / 2 + R) * P + x + FW / 2 + R;
                bin[i] = (byte) Math.floorMod((int) Math.round(t / Math.PI * BINS), BINS);
                v[i] = (float) (rnd.nextDouble() * 2 - 1);
            }
        }
        // Filter the noise along the field a few times, clipping each time: it settles into ridges.
        // The last pass is not amplified, so ridges keep a soft grey profile.
        for (int iter = 0; iter < 4; iter++) {
            float gain = iter < 3 ? 4 : 1;
            for (int y = -FH / 2; y < FH / 2; y++) {
                for (int x = -span(y), end = -x; x <= end; x++) {
                    int i = (y + FH / 2 + R) * P + x + FW / 2 + R;
                    float[] k = KERNELS[bin[i]];
                    float s = 0;
                    for (int ky = 0, j = 0; ky <= 2 * R; ky++) {
                        for (int kx = 0, o = i + (ky - R) * P - R; kx <= 2 * R; kx++) {
                            s += k[j++] * v[o + kx];
                        }
                    }
                    next[i] = Math.max(-1, Math.min(1, s * gain));
                }
            }
            float[] swap = v;
            v = next;
            next = swap;
        }
        return v;
    }
}
