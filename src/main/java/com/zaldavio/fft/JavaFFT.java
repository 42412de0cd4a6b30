package com.zaldavio.fft;

/**
 * Fast Fourier transform of complex data.
 */
public final class JavaFFT {
    private JavaFFT() {
    }

    /**
     * In-place radix-2 transform of N complex values stored as re, im pairs in data (length 2N,
     * N a power of 2): X_k = sum_n x_n exp(isign j 2 pi k n / N), with no 1/N factor.
     */
    public static void complexFourierTransform(double[] data, int isign) {
        int n = data.length / 2;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = data[2 * i]; data[2 * i] = data[2 * j]; data[2 * j] = t;
                t = data[2 * i + 1]; data[2 * i + 1] = data[2 * j + 1]; data[2 * j + 1] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = isign * 2.0 * Math.PI / len;
            double wr = Math.cos(angle), wi = Math.sin(angle);
            for (int start = 0; start < n; start += len) {
                double ur = 1.0, ui = 0.0;
                for (int k = 0; k < len / 2; k++) {
                    int a = 2 * (start + k), b = 2 * (start + k + len / 2);
                    double tr = ur * data[b] - ui * data[b + 1];
                    double ti = ur * data[b + 1] + ui * data[b];
                    data[b] = data[a] - tr;
                    data[b + 1] = data[a + 1] - ti;
                    data[a] += tr;
                    data[a + 1] += ti;
                    double next = ur * wr - ui * wi;
                    ui = ur * wi + ui * wr;
                    ur = next;
                }
            }
        }
    }
}
