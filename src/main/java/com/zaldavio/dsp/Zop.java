package com.zaldavio.dsp;

import Jampack.Z;

/**
 * Functions of Jampack complex values that return new values.
 */
public final class Zop {
    private Zop() {
    }

    /** e^z */
    public static Z exp(Z z) {
        double m = Math.exp(z.re);
        return new Z(m * Math.cos(z.im), m * Math.sin(z.im));
    }
}
