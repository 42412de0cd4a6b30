package com.zaldavio.math;

import java.util.Arrays;

import com.zaldavio.dsp.Complex;

/**
 * Array helpers.
 */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** The elements from start to the end. */
    public static double[] subArray(double[] a, int start) {
        return Arrays.copyOfRange(a, start, a.length);
    }

    /** The elements from start to the end. */
    public static Complex[] subArray(Complex[] a, int start) {
        return Arrays.copyOfRange(a, start, a.length);
    }

    public static double[] getRealPart(Complex[] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = a[i].real();
        return r;
    }

    public static double[] getImagPart(Complex[] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = a[i].imag();
        return r;
    }

    /** The first index whose real part has the other sign than the one before it; -1 if none. */
    public static int getIdxZeroCrossing(Complex[] a) {
        for (int i = 1; i < a.length; i++)
            if (Math.signum(a[i].real()) != Math.signum(a[i - 1].real()))
                return i;
        return -1;
    }
}
