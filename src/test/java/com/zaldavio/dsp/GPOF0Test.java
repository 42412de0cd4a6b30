package com.zaldavio.dsp;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import Jampack.Z;

public class GPOF0Test
{
    /** Samples of the sum of b_i exp(s_i k dx), fitted and evaluated back; the terms are compared too. */
    private static void assertRecovered(double[][] terms, double dx) throws Exception
    {
        Vector samples = new Vector();
        for (int k = 0; k < 40; k++)
        {
            Complex sum = new Complex();
            for (double[] t : terms)
                sum = sum.add(new Complex(t[0], t[1]).multiply(new Complex(t[2] * k * dx, t[3] * k * dx).exp()));
            samples.addElement(new Z(sum.real(), sum.imag()));
        }
        GPOF0.setPoleCount(-1);
        GPOF0 fit = new GPOF0(samples, -1, dx, 1);
        fit.compute();
        assertEquals(terms.length, fit.theTerms.length);
        for (double[] t : terms)
        {
            boolean found = false;
            for (ExponentialTerm e : fit.getTerms())
                found |= Math.abs(e.getExponent().re - t[2]) < 1e-6 && Math.abs(e.getExponent().im - t[3]) < 1e-6
                    && Math.abs(e.getCoefficient().re - t[0]) < 1e-6 && Math.abs(e.getCoefficient().im - t[1]) < 1e-6;
            assertEquals("term " + java.util.Arrays.toString(t) + " in\n" + fit.summary, true, found);
        }
        Z first = (Z)samples.elementAt(7);
        assertEquals(first.re, fit.evaluate(7 * dx).real(), 1e-9);
        assertEquals(first.im, fit.evaluate(7 * dx).imag(), 1e-9);
    }

    @Test
    public void recoversTwoRealExponentials() throws Exception
    {
        assertRecovered(new double[][] {{2.0, 0, -0.5, 0}, {-1.5, 0, -2.0, 0}}, 0.1);
    }

    @Test
    public void recoversTwoComplexExponentials() throws Exception
    {
        assertRecovered(new double[][] {{1, 2, -1, 1}, {2, -1, -2, 3}}, 0.1);
    }
}
