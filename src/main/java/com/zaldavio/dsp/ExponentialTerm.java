package com.zaldavio.dsp;

import Jampack.Z;

/**
 * One term c exp(s x) of an exponential sum: a complex coefficient c and exponent s. It keeps
 * copies of the values it is given.
 */
public final class ExponentialTerm {
    private final Z coefficient;
    private final Z exponent;

    public ExponentialTerm() {
        this(new Z(), new Z());
    }

    public ExponentialTerm(Z coefficient, Z exponent) {
        this.coefficient = new Z(coefficient);
        this.exponent = new Z(exponent);
    }

    public ExponentialTerm(ExponentialTerm t) {
        this(t.coefficient, t.exponent);
    }

    public Z getCoefficient() {
        return coefficient;
    }

    public Z getExponent() {
        return exponent;
    }

    public String toString() {
        return "(" + coefficient.re + ", " + coefficient.im + ") exp[(" + exponent.re + ", " + exponent.im + ") x]";
    }
}
