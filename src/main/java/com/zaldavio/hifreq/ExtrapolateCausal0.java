package com.zaldavio.hifreq;

import com.zaldavio.dsp.Complex;
import com.zaldavio.dsp.Interpolate;
import com.zaldavio.math.ArrayUtil;

/**
 * Extends a measured response down to 0 Hz with the symmetry of a causal real response: an even
 * real part, dc + B f^2, and an odd imaginary part, A f + B f^3, each fitted by least squares to
 * the first samples. Above the first sample the data is interpolated linearly.
 */
public class ExtrapolateCausal0 {
    private double[] freq;
    private Complex[] values;
    private double dc;
    private double[] gridFreq = new double[0];
    private Complex[] gridValues = new Complex[0];

    public ExtrapolateCausal0(double[] f, Complex[] s) {
        freq = f.clone();
        values = s.clone();
    }

    public void setDC(double value) {
        dc = value;
    }

    /** Fills the grid f0 + k df up to the last sample, fitting the first nFit samples. */
    public void extrapolate(double df, double f0, int nFit) {
        double[] re = ArrayUtil.getRealPart(values), im = ArrayUtil.getImagPart(values);
        double[] even = {dc, fitB(re, nFit, dc)};
        double[] odd = fitOdd(im, nFit);
        Interpolate reAbove = new Interpolate(freq, re), imAbove = new Interpolate(freq, im);
        int n = (int)Math.floor((freq[freq.length - 1] - f0) / df + 1e-9) + 1;
        gridFreq = new double[n];
        gridValues = new Complex[n];
        for (int k = 0; k < n; k++) {
            double f = f0 + k * df;
            gridFreq[k] = f;
            if (f < freq[0])
                gridValues[k] = new Complex(even[0] + even[1] * f * f, f * (odd[0] + odd[1] * f * f));
            else
                gridValues[k] = new Complex(reAbove.valueAt(f), imAbove.valueAt(f));
        }
    }

    /** A and B of y = A f + B f^3 by least squares over the first n samples. */
    private double[] fitOdd(double[] y, int n) {
        double s00 = 0, s01 = 0, s11 = 0, r0 = 0, r1 = 0;
        for (int i = 0; i < n; i++) {
            double f = freq[i], u = f, v = u * f * f;
            s00 += u * u;
            s01 += u * v;
            s11 += v * v;
            r0 += u * y[i];
            r1 += v * y[i];
        }
        double det = s00 * s11 - s01 * s01;
        return new double[] {(r0 * s11 - s01 * r1) / det, (s00 * r1 - s01 * r0) / det};
    }

    /** B of y = dc + B f^2 by least squares over the first n samples. */
    private double fitB(double[] y, int n, double dc) {
        double num = 0, den = 0;
        for (int i = 0; i < n; i++) {
            double f2 = freq[i] * freq[i];
            num += (y[i] - dc) * f2;
            den += f2 * f2;
        }
        return num / den;
    }

    public Complex[] getUplusjV() {
        return gridValues.clone();
    }

    public double[] getFreq() {
        return gridFreq.clone();
    }
}
