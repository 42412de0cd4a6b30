package com.zaldavio.dsp;

/**
 * Windows for sampled spectra.
 */
public final class Windowing {
    private Windowing() {
    }

    /**
     * The spectrum with its last fraction of bins tapered to zero by cos^order of a quarter
     * period, so that it ends smoothly at the highest frequency.
     */
    public static Complex[] applyWindow(Complex[] spectrum, double fraction, int order) {
        int n = spectrum.length, start = (int)Math.round(n * (1.0 - fraction));
        Complex[] r = new Complex[n];
        for (int i = 0; i < n; i++) {
            double u = i < start ? 0.0 : (i - start + 1.0) / (n - start);
            r[i] = spectrum[i].scale(Math.pow(Math.cos(Math.PI / 2 * u), order));
        }
        return r;
    }
}
