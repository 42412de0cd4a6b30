package com.zaldavio.emtools.mom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import Jampack.Z;

public class GreenFunctionTableTest
{
    /**
     * A layer of relative permittivity 1 on a ground plane, 10 thick, observed at depth 8 for a
     * source at depth 5: the fitted image table must give the direct line charge less its image,
     * ln((rho^2 + 7^2) / (rho^2 + 3^2)).
     */
    @Test
    public void imageTableMatchesDirectTermLessImage()
    {
        LayeredGreenFunction layer = new LayeredGreenFunction("mil", new double[] {10},
            new double[] {1.0}, new double[] {0.0}, new double[] {1.0}, 0.0, -1.0, false, true);
        layer.computeResults(8.0, 5.0);
        GpofTable table = layer.getPolynomial();
        table.normalizeTerms(0.005);
        table.setImageEnabled(true);
        table.setSpacing(1.0);
        table.setLengthScale(1.0);
        table.computeTables(50.0, 5.0, 0.05, 0.05);
        for (double rho : new double[] {0.5, 2.0, 7.5, 30.0})
        {
            double exact = Math.log((rho * rho + 49.0) / (rho * rho + 9.0));
            Z value = table.valueAt(rho, true);
            assertEquals("rho " + rho, exact, value.re, 0.01 * exact);
            assertEquals(0.0, value.im, 1e-9);
        }
        double cell = Math.log(49.0 / 9.0);
        assertEquals(cell, table.valueAt(0.0, false).re, 0.01 * cell);
    }
}
