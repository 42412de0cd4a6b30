package com.zaldavio.math;

/**
 * Small numeric helpers.
 */
public final class Arithmetic {
    private Arithmetic() {
    }

    /** The smallest power of 2 not below x (1 for x up to 1). */
    public static int getPowerOf2(double x) {
        int n = 1;
        while (n < x)
            n *= 2;
        return n;
    }

    /** sin(pi x) / (pi x), 1 at 0. */
    public static double sinc(double x) {
        if (x == 0.0)
            return 1.0;
        return Math.sin(Math.PI * x) / (Math.PI * x);
    }

    public static double factorial(int n) {
        double f = 1.0;
        for (int i = 2; i <= n; i++)
            f *= i;
        return f;
    }
}
