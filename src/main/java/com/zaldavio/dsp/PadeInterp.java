package com.zaldavio.dsp;

/**
 * Rational (Pade) interpolation of real samples y(x), x ascending: the diagonal rational function
 * through the samples nearest to x (Bulirsch-Stoer), so it passes exactly through every sample.
 */
public class PadeInterp {
    /** How many of the nearest samples each value is built from. */
    private static final int POINTS = 6;
    private static final double TINY = 1.0e-25;

    private double[] xs;
    private double[] ys;

    public PadeInterp(double[] x, double[] y) {
        xs = x.clone();
        ys = y.clone();
    }

    public double interpolate(double x) {
        int m = Math.min(POINTS, xs.length);
        int nearest = 0;
        for (int i = 1; i < xs.length; i++)
            if (Math.abs(x - xs[i]) < Math.abs(x - xs[nearest]))
                nearest = i;
        if (x == xs[nearest])
            return ys[nearest];
        int first = Math.max(0, Math.min(xs.length - m, nearest - m / 2));
        double[] c = new double[m], d = new double[m];
        for (int i = 0; i < m; i++) {
            c[i] = ys[first + i];
            d[i] = ys[first + i] + TINY;
        }
        int ns = nearest - first;
        double y = ys[nearest];
        ns--;
        for (int k = 1; k < m; k++) {
            for (int i = 0; i < m - k; i++) {
                double w = c[i + 1] - d[i];
                double h = xs[first + i + k] - x;
                double t = (xs[first + i] - x) * d[i] / h;
                double dd = t - c[i + 1];
                if (dd == 0.0)
                    dd = TINY;
                dd = w / dd;
                d[i] = c[i + 1] * dd;
                c[i] = t * dd;
            }
            y += (2 * (ns + 1) < (m - k)) ? c[ns + 1] : d[ns--];
        }
        return y;
    }
}
