package com.zaldavio.dsp;

import com.zaldavio.math.Arithmetic;

/**
 * Interpolation of real samples y(x), x ascending. The arrays are copied.
 */
public class Interpolate {
    private double[] xs;
    private double[] ys;

    public Interpolate(double[] x, double[] y) {
        xs = x.clone();
        ys = y.clone();
    }

    /** Linear interpolation; outside the samples the first or last value. */
    public double valueAt(double x) {
        int n = xs.length;
        if (x <= xs[0])
            return ys[0];
        if (x >= xs[n - 1])
            return ys[n - 1];
        int lo = 0, hi = n - 1;
        while (hi - lo > 1) {
            int i = (hi + lo) / 2;
            if (x >= xs[i])
                lo = i;
            else
                hi = i;
        }
        return ys[lo] + (ys[hi] - ys[lo]) * (x - xs[lo]) / (xs[hi] - xs[lo]);
    }

    /**
     * Windowed-sinc (Lanczos) interpolation over the win samples on each side of x, for samples
     * evenly spaced; the weights are normalized, so it stays finite past the ends.
     */
    public double interpolateWindowed(double x, int win) {
        double h = xs[1] - xs[0];
        int centre = (int)Math.floor((x - xs[0]) / h);
        double sum = 0.0, weights = 0.0;
        for (int i = Math.max(0, centre - win + 1); i <= Math.min(xs.length - 1, centre + win); i++) {
            double u = (x - xs[i]) / h;
            double w = Arithmetic.sinc(u) * Arithmetic.sinc(u / win);
            sum += w * ys[i];
            weights += w;
        }
        return weights == 0.0 ? valueAt(x) : sum / weights;
    }
}
