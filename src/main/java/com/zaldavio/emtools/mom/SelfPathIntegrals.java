package com.zaldavio.emtools.mom;

/**
 * Double integrals of the Green's functions of PathPairIntegrals over one straight path with
 * itself. The log singularity of G0 is integrated in closed form, -e^2 (ln e - 3/2) / 2pi; the
 * rest of each kernel is smooth and integrated by quadrature. n.dG0 vanishes on a straight path.
 */
public class SelfPathIntegrals {
    /** The path from (a, b) to (c, d), of length e. */
    public double a, b, c, d, e;
    /** How n.dG2 is found: 2, from the closed-form gradient of G2, the one way there is. */
    public int g2DgMethod = 2;

    private double[] path;

    public SelfPathIntegrals(double x1, double y1, double x2, double y2) {
        a = x1;
        b = y1;
        c = x2;
        d = y2;
        path = new double[] {x1, y1, x2, y2};
        e = PathPairIntegrals.length(path);
    }

    public double integrateG0() {
        return -e * e * (Math.log(e) - 1.5) / (2 * Math.PI);
    }

    public double integrateG2(final double h) {
        return integrateG0() + PathPairIntegrals.integrate(path, path, new PathPairIntegrals.Kernel() {
            public double at(double x, double y, double xs, double ys, double nx, double ny) {
                return PathPairIntegrals.g2LessG0(x, y, xs, ys, h);
            }
        });
    }

    public double integrateNdG1() {
        return -PathPairIntegrals.integrate(path, path, new PathPairIntegrals.Kernel() {
            public double at(double x, double y, double xs, double ys, double nx, double ny) {
                return PathPairIntegrals.ndG0(x, y, xs, -ys, nx, ny);
            }
        });
    }

    public double integrateNdG2(final double h) {
        return PathPairIntegrals.integrate(path, path, new PathPairIntegrals.Kernel() {
            public double at(double x, double y, double xs, double ys, double nx, double ny) {
                return PathPairIntegrals.ndG2(x, y, xs, ys, nx, ny, h);
            }
        });
    }
}
