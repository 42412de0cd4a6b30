package com.zaldavio.emtools.mom;

/**
 * Double integrals over two straight paths, path 1 (the observation path) and path 2 (the
 * source path), of the 2-D Green's functions and of their normal derivatives:
 * G0 = -ln|r - r'| / 2pi in free space; G1 = G0(r, r') - G0(r, r'') with a ground plane at y = 0,
 * r'' = (x', -y'); G2(h) with plates at y = 0 and y = h,
 * (1/4pi) ln[(sinh^2(pi dx/2h) + sin^2(pi (y+y')/2h)) / (sinh^2(pi dx/2h) + sin^2(pi (y-y')/2h))];
 * n.dG = n.grad_r G with n the unit normal of path 1, its direction turned a quarter left.
 * The integrals are over arc length, by Gauss-Legendre quadrature on each path.
 */
public class PathPairIntegrals {
    /** Gauss-Legendre nodes and weights on [0, 1]. */
    static final double[] NODES, WEIGHTS;

    static {
        int n = 48;
        NODES = new double[n];
        WEIGHTS = new double[n];
        for (int i = 0; i < n; i++) {
            double x = Math.cos(Math.PI * (i + 0.75) / (n + 0.5)), dp = 0;
            for (int iter = 0; iter < 100; iter++) {
                double p0 = 1, p1 = x;
                for (int k = 2; k <= n; k++) {
                    double p2 = ((2 * k - 1) * x * p1 - (k - 1) * p0) / k;
                    p0 = p1;
                    p1 = p2;
                }
                dp = n * (x * p1 - p0) / (x * x - 1);
                double dx = p1 / dp;
                x -= dx;
                if (Math.abs(dx) < 1e-16)
                    break;
            }
            NODES[i] = (1 - x) / 2;
            WEIGHTS[i] = 1 / ((1 - x * x) * dp * dp);
        }
    }

    private double[] path1, path2;

    public PathPairIntegrals(double x1, double y1, double x2, double y2,
                             double x3, double y3, double x4, double y4) {
        path1 = new double[] {x1, y1, x2, y2};
        path2 = new double[] {x3, y3, x4, y4};
    }

    /** A kernel k(r, r', n) of observation point r, source point r' and normal n at r. */
    interface Kernel {
        double at(double x, double y, double xs, double ys, double nx, double ny);
    }

    static double length(double[] p) {
        return Math.hypot(p[2] - p[0], p[3] - p[1]);
    }

    /** The double integral of k over the two paths. */
    static double integrate(double[] p, double[] q, Kernel k) {
        double lp = length(p), lq = length(q);
        double nx = -(p[3] - p[1]) / lp, ny = (p[2] - p[0]) / lp;
        double sum = 0;
        for (int i = 0; i < NODES.length; i++) {
            double x = p[0] + NODES[i] * (p[2] - p[0]), y = p[1] + NODES[i] * (p[3] - p[1]);
            for (int j = 0; j < NODES.length; j++)
                sum += WEIGHTS[i] * WEIGHTS[j] * k.at(x, y, q[0] + NODES[j] * (q[2] - q[0]),
                    q[1] + NODES[j] * (q[3] - q[1]), nx, ny);
        }
        return sum * lp * lq;
    }

    static double g0(double x, double y, double xs, double ys, double nx, double ny) {
        return -Math.log(Math.hypot(x - xs, y - ys)) / (2 * Math.PI);
    }

    static double g1(double x, double y, double xs, double ys, double nx, double ny) {
        return g0(x, y, xs, ys, nx, ny) - g0(x, y, xs, -ys, nx, ny);
    }

    static double ndG0(double x, double y, double xs, double ys, double nx, double ny) {
        double dx = x - xs, dy = y - ys;
        return -(nx * dx + ny * dy) / (dx * dx + dy * dy) / (2 * Math.PI);
    }

    static double ndG1(double x, double y, double xs, double ys, double nx, double ny) {
        return ndG0(x, y, xs, ys, nx, ny) - ndG0(x, y, xs, -ys, nx, ny);
    }

    /**
     * G2(h) less G0, which is smooth: (1/4pi) [ln N - ln(D / rho^2)], with D / rho^2 taken at its
     * limit (pi/2h)^2 where the points meet.
     */
    static double g2LessG0(double x, double y, double xs, double ys, double h) {
        double a = Math.PI / (2 * h), dx = x - xs, dy = y - ys, rho2 = dx * dx + dy * dy;
        double sh = Math.sinh(a * dx), sp = Math.sin(a * (y + ys)), sm = Math.sin(a * dy);
        double ratio = rho2 < 1e-24 ? a * a : (sh * sh + sm * sm) / rho2;
        return (Math.log(sh * sh + sp * sp) - Math.log(ratio)) / (4 * Math.PI);
    }

    static double g2(double x, double y, double xs, double ys, double h) {
        return g0(x, y, xs, ys, 0, 0) + g2LessG0(x, y, xs, ys, h);
    }

    /** n.grad G2(h), where the points meet only its smooth part. */
    static double ndG2(double x, double y, double xs, double ys, double nx, double ny, double h) {
        double a = Math.PI / (2 * h), dx = x - xs;
        double sh = Math.sinh(a * dx), sp = Math.sin(a * (y + ys)), sm = Math.sin(a * (y - ys));
        double n = sh * sh + sp * sp, d = sh * sh + sm * sm;
        double gn = a * (nx * Math.sinh(2 * a * dx) + ny * Math.sin(2 * a * (y + ys))) / n;
        double gd = d == 0 ? 0 : a * (nx * Math.sinh(2 * a * dx) + ny * Math.sin(2 * a * (y - ys))) / d;
        return (gn - gd) / (4 * Math.PI);
    }

    public double integrateG0() {
        return integrate(path1, path2, new Kernel() {
            public double at(double x, double y, double xs, double ys, double nx, double ny) {
                return g0(x, y, xs, ys, nx, ny);
            }
        });
    }

    public double integrateG1() {
        return integrate(path1, path2, new Kernel() {
            public double at(double x, double y, double xs, double ys, double nx, double ny) {
                return g1(x, y, xs, ys, nx, ny);
            }
        });
    }

    public double integrateG2(final double h) {
        return integrate(path1, path2, new Kernel() {
            public double at(double x, double y, double xs, double ys, double nx, double ny) {
                return g2(x, y, xs, ys, h);
            }
        });
    }

    public double integrateNdG0() {
        return integrate(path1, path2, new Kernel() {
            public double at(double x, double y, double xs, double ys, double nx, double ny) {
                return ndG0(x, y, xs, ys, nx, ny);
            }
        });
    }

    public double integrateNdG1() {
        return integrate(path1, path2, new Kernel() {
            public double at(double x, double y, double xs, double ys, double nx, double ny) {
                return ndG1(x, y, xs, ys, nx, ny);
            }
        });
    }

    public double integrateNdG2(final double h) {
        return integrate(path1, path2, new Kernel() {
            public double at(double x, double y, double xs, double ys, double nx, double ny) {
                return ndG2(x, y, xs, ys, nx, ny, h);
            }
        });
    }
}
