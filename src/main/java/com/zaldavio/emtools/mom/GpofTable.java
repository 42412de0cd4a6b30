/*
 * Holds a list of complex exponential terms (coefficient and exponent pairs), cleans them up, and
 * turns their sum into two tabulated functions of distance that are read back by linear
 * interpolation. The terms come from the array constructor or from addTerm. normalizeTerms must
 * run before computeTables, because it sorts the terms and sets hasZeroTerm and constantTerm,
 * which the tabulation reads. Optional addSample calls fix the global grid, and computeTables
 * fills the global and cell tables; only then can valueAt be used. When imageEnabled is true each
 * term contributes coefficient times -log(x²·spacing² + (lengthScale·exponent)²); otherwise each
 * contributes coefficient / sqrt(x² + exponent²).
 */
package com.zaldavio.emtools.mom;

import Jampack.Z;

import com.zaldavio.dsp.Complex;
import com.zaldavio.dsp.ExponentialTerm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public final class GpofTable {


    // For image table only
    boolean imageEnabled;

    /**
     * Zero threshold for exponent magnitudes in computeTables and for the abscissa in
     * interpolateTable.
     */
    private double tolerance;

    /**
     * Terms in the order normalizeTerms leaves them, ascending |exponent|, so a zero-exponent term
     * sits at index 0.
     */
    ExponentialTerm[] terms;

    double lengthScale;  // Here, length unit is mil, that is, 10^-3 INCH

    /**
     * Multiplies the abscissa only in the -log kernel; the inverse-square-root kernel uses the raw
     * abscissa.
     */
    double spacing;

    /**
     * Set by normalizeTerms when terms[0] has a zero exponent; that term is then left out of the
     * cell table and the first global sample is extrapolated.
     */
    private boolean hasZeroTerm;

    /**
     * Coefficient of the zero-exponent term, or zero when there is none.
     */
    Z constantTerm;

    /**
     * Sorted global grid, built either from sampleSet or as an even grid starting at 0.
     */
    double[] sampleAbscissas;

    /**
     * Cell-table sums, which never include the zero-exponent term.
     */
    private Z[] cellValues;

    private double[] cellAbscissas;

    /**
     * Holds samples as their String.valueOf text, so repeated additions of the same double
     * collapse to one entry.
     */
    private HashSet sampleSet;

    /**
     * Global-table sums, parallel to sampleAbscissas.
     */
    Z[] globalValues;

    private boolean initialized;


    /**
     * Returns -log(z) using the principal complex log.
     */
    private static Z negativeLog(Z z) {

        Z result = new Z();

        // The result is the negated real and imaginary parts of Complex.log applied to z.
        Complex log = new Complex(z.re, z.im).log();

        result = new Z(-log.real(), -log.imag());

        return result;

    }

    public final void setImageEnabled(boolean enabled)
    {
        this.imageEnabled = enabled;
    }

    public final void setLengthScale(double scale)
    {
        this.lengthScale = scale;
    }

    public final void setSpacing(double spacing)
    {
        this.spacing = spacing;
    }

    public final void addSample(double sample)
    {
        // The added value becomes a global-grid point only if it is still in the set when
        // computeTables runs.
        this.sampleSet.add(String.valueOf(sample));
    }

    /**
     * Starts with no terms, so terms must be added before normalizeTerms, which reads terms.length
     * and terms[0].
     */
    public GpofTable(){

        this.imageEnabled = false;
        this.tolerance = 1.0E-09;
        this.terms = null;
        this.lengthScale = 0.0000254;
        this.spacing = 0.0000254;
        this.hasZeroTerm = false;
        this.constantTerm = new Z(0.0D);
        this.initialized = false;
        this.sampleSet = new HashSet();
    }

    /**
     * Rebuilds each term through ExponentialTerm's copy constructor so that later edits replace
     * entries of this table's own array.
     */
    public GpofTable(ExponentialTerm[] newTerms)
    {
        this.imageEnabled = false;
        this.tolerance = 1.0E-09;
        this.lengthScale = 0.0000254;
        this.spacing = 0.0000254;
        this.hasZeroTerm = false;
        this.constantTerm = new Z(0.0D);
        this.initialized = false;
        this.terms = new ExponentialTerm[newTerms.length];
        this.sampleSet = new HashSet();
        for (int i = 0; i < newTerms.length; i++)
            this.terms[i] = new ExponentialTerm(newTerms[i]);
    }

    /**
     * Puts the new term at index 0 and shifts the existing terms up by one. For example, with
     * terms [A, B], adding C gives [C, A, B].
     */
    public final void addTerm(Z coefficient, Z exponent)
    {
        // The earlier terms are copied out first because terms is then replaced by an array one
        // slot longer.
        if ((this.terms != null) && (this.terms.length > 0)) {
            ExponentialTerm[] oldTerms = new ExponentialTerm[this.terms.length];
            for (int i = 0; i < this.terms.length; i++) {
                oldTerms[i] = new ExponentialTerm(this.terms[i]);
            }
            this.terms = new ExponentialTerm[oldTerms.length + 1];
            this.terms[0] = new ExponentialTerm(coefficient, exponent);
            for (int i = 0; i < oldTerms.length; i++)
                this.terms[(i + 1)] = new ExponentialTerm(oldTerms[i]);
        }
        else {
            this.terms = new ExponentialTerm[1];
            this.terms[0] = new ExponentialTerm(coefficient, exponent);
        }
    }

    /**
     * Exponent components below 0.005 in magnitude are snapped to zero; coefficients stay as
     * fitted. Zero-coefficient terms are dropped and terms with matching exponents are merged.
     * The rest are sorted by |exponent|. At least one term must survive, since terms[0] is read
     * at the end.
     */
    public final void normalizeTerms(double threshold)
    {
        Z coefficient = new Z();
        Z exponent = new Z();
        Z otherCoefficient = new Z();
        Z otherExponent = new Z();

        ExponentialTerm[] merged = new ExponentialTerm[this.terms.length];
        boolean[] kept = new boolean[this.terms.length];

        int dropped = 0;
        // First pass: snaps each small exponent component to zero and marks zero-coefficient terms
        // as dropped. merged starts as a copy of the snapped terms.
        for (int i = 0; i < this.terms.length; i++) {
            coefficient = this.terms[i].getCoefficient();
            double re = coefficient.re;
            double im = coefficient.im;
            exponent = this.terms[i].getExponent();
            double exponentRe;
            if (Math.abs(exponentRe = exponent.re) < 0.005D)
                exponentRe = 0.0D;
            double exponentIm;
            if (Math.abs(exponentIm = exponent.im) < 0.005D)
                exponentIm = 0.0D;
            this.terms[i] = new ExponentialTerm(new Z(re, im), new Z(exponentRe, exponentIm));
            kept[i] = true;
            // Only an exact 0.0 in both parts counts as zero, so tiny nonzero coefficients are
            // kept.
            if ((re == 0.0D) && (im == 0.0D)) {
                kept[i] = false;
                dropped++;
            }

            merged[i] = new ExponentialTerm(this.terms[i]);
        }

        // A later kept term whose exponent lies within 0.005 of term i in both parts is marked
        // dropped, and its coefficient is added to slot i's running sum. dropped counts every drop,
        // so the result size is length - dropped.
        for (int i = 0; i < this.terms.length; i++) {
            coefficient = this.terms[i].getCoefficient();
            double sumRe = coefficient.re;
            double sumIm = coefficient.im;
            exponent = this.terms[i].getExponent();
            double exponentRe = exponent.re;
            double exponentIm = exponent.im;
            if (kept[i]) {
                for (int k = i + 1; k < this.terms.length; k++)
                    if (kept[k]) {
                        otherCoefficient = merged[k].getCoefficient();
                        double otherRe = otherCoefficient.re;
                        double otherIm = otherCoefficient.im;
                        otherExponent = merged[k].getExponent();
                        double otherExponentRe = otherExponent.re;
                        double otherExponentIm = otherExponent.im;
                        // The match is tested against term i's own exponent, not against the
                        // exponent merged[i] has taken on. For example, exponents 1.000 and 1.003
                        // with coefficients 2 and 3 merge into coefficient 5.
                        if ((Math.abs(otherExponentRe - exponentRe) < 0.005D) && (Math.abs(otherExponentIm - exponentIm) < 0.005D)) {
                            sumRe += otherRe;
                            sumIm += otherIm;
                            // The merged entry takes the later term's exponent, so in that example
                            // the surviving term has exponent 1.003.
                            merged[i] = new ExponentialTerm(new Z(sumRe, sumIm), new Z(otherExponentRe, otherExponentIm));
                            kept[k] = false;
                            dropped++;
                        }
                    }
            }
        }

        // The result keeps only the entries still marked kept, in their original order.
        this.terms = new ExponentialTerm[merged.length - dropped];
        int n = 0;
        for (int i = 0; i < merged.length; i++) {
            if (kept[i]) {
                this.terms[n] = new ExponentialTerm(merged[i]);

                n++;
            }
        }

        // Exchange sort into ascending |exponent|, so a zero-exponent term ends up at index 0,
        // where the check below and computeTables look for it.
        ExponentialTerm swap = new ExponentialTerm();
        for (int i = 0; i < this.terms.length; i++)
            for (int m = i + 1; m < this.terms.length; m++)
                if (Z.abs(this.terms[i].getExponent()) > Z.abs(this.terms[m].getExponent())) {
                    swap = new ExponentialTerm(this.terms[i]);
                    this.terms[i] = new ExponentialTerm(this.terms[m]);
                    this.terms[m] = new ExponentialTerm(swap);
                }
        // Forces the first exponent to an exact zero and records its coefficient as the constant
        // term; otherwise any earlier constant is cleared.
        if (Z.abs(this.terms[0].getExponent()) < 0.005D) {
            this.terms[0] = new ExponentialTerm(this.terms[0].getCoefficient(), new Z(0.0D, 0.0D));
            this.constantTerm = this.terms[0].getCoefficient();
            this.hasZeroTerm = true;
        }
        else {
            this.constantTerm = new Z(0.0D);
            this.hasZeroTerm = false;
        }
    }

    /**
     * Builds the global table over sampleAbscissas and the cell table over an even grid from 0 to
     * cellRange. Both use the kernel chosen by imageEnabled.
     */
    public final void computeTables(double globalRange, double cellRange, double globalStep, double cellStep)
    {
        Z root = new Z(0.0D);

        Z scaledExponent = new Z(0.0D);
        Z exponentSquared = new Z(0.0D);
        Z argument = new Z(0.0D, 0.0D);

        Z termValue = new Z(0.0D);

        Z difference = new Z();
        Z step = new Z();
        Z extrapolated = new Z();
        try
        {
            int sampleCount;
            // Samples added with addSample take priority over globalRange and globalStep.
            if (this.sampleSet.size() > 0) {
                sampleCount = this.sampleSet.size();

                this.sampleAbscissas = new double[sampleCount];
                Iterator iterator = this.sampleSet.iterator();

                int j = 0;
                while (iterator.hasNext()) {
                    // Each entry is parsed back from its stored text. The set's iteration order is
                    // arbitrary, so the array is sorted afterwards.
                    this.sampleAbscissas[j] = Double.valueOf((String)iterator.next()).doubleValue();

                    j++;
                }
                Arrays.sort(this.sampleAbscissas);
            } else {
                // For example, globalRange 100 and globalStep 4 give 25 points 100/24 apart, both
                // ends included. Fewer than 10 points are raised to 10.
                sampleCount = (int)(globalRange / globalStep);
                if (sampleCount < 10)
                    sampleCount = 10;
                double sampleSpacing = globalRange / (sampleCount - 1);
                this.sampleAbscissas = new double[sampleCount];
                for (int k = 0; k < sampleCount; k++)
                    this.sampleAbscissas[k] = (k * sampleSpacing);
            }
            this.globalValues = new Z[sampleCount];
            // The cell grid has at least its two ends.
            int cellCount = (int)(cellRange / cellStep);
            if (cellCount < 2)
                cellCount = 2;
            // For example, cellRange 1 and cellStep 0.3 give (int)3.33 = 3 points: 0, 0.5 and 1.
            double cellSpacing = cellRange / (cellCount - 1);

            this.cellAbscissas = new double[cellCount];
            this.cellValues = new Z[cellCount];

            Z sum = new Z(0.0D, 0.0D);
            int n;
            int t;
            if (this.imageEnabled) {
                for (n = 0; n < sampleCount; n++)
                    if ((n == 0) && (Z.abs(this.terms[0].getExponent()) < this.tolerance) && (this.hasZeroTerm)) {
                        this.globalValues[n] = new Z(0.0D);
                    }
                    else {
                        sum = new Z(0.0D, 0.0D);
                        for (t = 0; t < this.terms.length; t++) {
                            Z coefficient = this.terms[t].getCoefficient();
                            Z exponent = this.terms[t].getExponent();

                            // Jampack's Z methods overwrite their receiver, so scaledExponent,
                            // exponentSquared, argument and termValue are reused as scratch values
                            // for every term.
                            scaledExponent.Times(this.lengthScale, exponent);
                            exponentSquared.Times(scaledExponent, scaledExponent);

                            argument.Plus(new Z(this.sampleAbscissas[n] * this.sampleAbscissas[n] * this.spacing * this.spacing, 0.0D), exponentSquared);

                            termValue.Times(coefficient, negativeLog(argument));
                            sum.Plus(sum, termValue);
                        }

                        this.globalValues[n] = new Z(sum);
                    }

                double x2;
                // Replaces the first global value with a straight line through samples 1 and 2.
                // For example, x0=0, x1=1, x2=2, v1=5, v2=3 gives 5 + (-1)(3-5) = 7.
                if ((this.hasZeroTerm) && (this.sampleAbscissas.length > 2)) {
                    double x0 = this.sampleAbscissas[0];
                    double x1 = this.sampleAbscissas[1];
                    x2 = this.sampleAbscissas[2];

                    difference.Minus(this.globalValues[2], this.globalValues[1]);
                    step.Times((x0 - x1) / (x2 - x1), difference);
                    extrapolated.Plus(step, this.globalValues[1]);

                    this.globalValues[0] = new Z(extrapolated);
                }

                // Starting at 1 leaves the zero-exponent term out of every cell value.
                int firstTerm = 0;
                if (this.hasZeroTerm)
                    firstTerm = 1;
                for (int c = 0; c < cellCount; c++) {
                    this.cellAbscissas[c] = (c * cellSpacing);

                    sum = new Z(0.0D, 0.0D);
                    for (t = firstTerm; t < this.terms.length; t++) {
                        Z coefficient = this.terms[t].getCoefficient();
                        Z exponent = this.terms[t].getExponent();

                        scaledExponent.Times(this.lengthScale, exponent);
                        exponentSquared.Times(scaledExponent, scaledExponent);

                        argument.Plus(new Z(this.cellAbscissas[c] * this.cellAbscissas[c] * this.spacing * this.spacing, 0.0D), exponentSquared);

                        termValue.Times(coefficient, negativeLog(argument));

                        sum.Plus(sum, termValue);
                    }
                    this.cellValues[c] = new Z(sum);
                }

            }
            else
            {
                // Same steps as the image branch, but with the inverse-square-root kernel and no
                // lengthScale or spacing factors.
                for (n = 0; n < sampleCount; n++)
                    if ((n == 0) && (Z.abs(this.terms[0].getExponent()) < this.tolerance) && (this.hasZeroTerm)) {
                        this.globalValues[n] = new Z(0.0D);
                    } else {
                        sum = new Z(0.0D, 0.0D);
                        for (t = 0; t < this.terms.length; t++) {
                            Z coefficient = this.terms[t].getCoefficient();
                            Z exponent = this.terms[t].getExponent();
                            exponentSquared.Times(exponent, exponent);
                            argument.Plus(new Z(this.sampleAbscissas[n] * this.sampleAbscissas[n], 0.0D), exponentSquared);
                            root.Sqrt(argument);
                            termValue.Div(coefficient, root);

                            sum.Plus(sum, termValue);
                        }
                        this.globalValues[n] = new Z(sum);
                    }

                // Index 1 is read here unconditionally, so this branch needs at least two global
                // samples.
                double x0 = this.sampleAbscissas[0];
                double x1 = this.sampleAbscissas[1];

                if ((this.hasZeroTerm) && (this.sampleAbscissas.length > 2)) {
                    difference.Minus(this.globalValues[2], this.globalValues[1]);
                    step.Times((x0 - x1) / (this.sampleAbscissas[2] - x1), difference);
                    extrapolated.Plus(step, this.globalValues[1]);

                    this.globalValues[0] = new Z(extrapolated);
                }

                int firstTerm;
                if (this.hasZeroTerm)
                    firstTerm = 1;
                else
                    firstTerm = 0;
                for (int c = 0; c < cellCount; c++) {
                    this.cellAbscissas[c] = (c * cellSpacing);

                    sum = new Z(0.0D, 0.0D);
                    for (t = firstTerm; t < this.terms.length; t++) {
                        Z coefficient = this.terms[t].getCoefficient();
                        Z exponent = this.terms[t].getExponent();

                        exponentSquared.Times(exponent, exponent);

                        argument.Plus(new Z(this.cellAbscissas[c] * this.cellAbscissas[c], 0.0D), exponentSquared);

                        root.Sqrt(argument);

                        termValue.Div(coefficient, root);

                        sum.Plus(sum, termValue);
                    }

                    this.cellValues[c] = new Z(sum);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is printed and the method returns, keeping whatever table entries were
            // already filled.
            System.out.println("Error: " + e.toString());
        }
    }

    /**
     * Global lookups use the sample table, and other lookups use the cell table.
     */
    public final Z valueAt(double x, boolean global)
    {
        Z value = new Z(0.0D);
        if (global)
            value = interpolateTable(x, this.sampleAbscissas, this.globalValues, true);
        else {
            value = interpolateTable(x, this.cellAbscissas, this.cellValues, false);
        }
        return value;
    }

    public final Z getConstantTerm()
    {
        return this.constantTerm;
    }

    /**
     * Linear interpolation in the given table, with special handling for very small x and for x
     * beyond the last abscissa.
     */
    private Z interpolateTable(double x, double[] abscissas, Z[] values, boolean global)
    {
        int count = abscissas.length;
        Z difference = new Z();
        Z step = new Z();
        Z result = new Z();

        int low = 0;
        int high = count - 1;
        // Cell lookups with x below tolerance skip straight to returning the first cell value.
        if ((global) || !(x < this.tolerance)) {
            // Near-zero global lookups repeat the line through entries 1 and 2 used in
            // computeTables. Tables of two or fewer entries give zero.
            if ((global) && (x < this.tolerance)) {
                if (abscissas.length > 2)
                {
                    difference.Minus(values[2], values[1]);
                    step.Times((x - abscissas[1]) / (abscissas[2] - abscissas[1]), difference);
                    result.Plus(step, values[1]);
                    return result;
                }
                return new Z(0.0D);
            }
            // Past the end, prints a message and extends the line through the last two entries.
            if (x > abscissas[high]) {
                System.out.print("Over upper limit! ");

                System.out.println("x=" + x + ", xx_max=" + abscissas[high]);

                difference.Minus(values[(count - 2)], values[high]);
                step.Times((x - abscissas[high]) / (abscissas[(count - 2)] - abscissas[high]), difference);
                result.Plus(step, values[high]);
                return result;
            }

            // Bisection with golden-ratio split
            while (high - low > 1) {
                // Because high - low is at least 2 here, 0.618 of that gap is at least 1.236, so
                // mid falls strictly between low and high and the loop always narrows. The loop
                // keeps abscissas[low] <= x < abscissas[high].
                int mid = (int)(0.618D * high + 0.382D * low);

                if (x >= abscissas[mid])
                    low = mid;
                else {
                    high = mid;
                }
            }
        }
        else {
            return values[0];
        }

        // Exact matches at either end return the stored value with no arithmetic.
        if (x == abscissas[0])
            return values[0];
        if (x == abscissas[(count - 1)]) {
            return values[(count - 1)];
        }

        // For example, with abscissas 2 and 4, values 10 and 20, and x = 3, the result is 10 +
        // 0.5·10 = 15.
        difference.Minus(values[(low + 1)], values[low]);
        step.Times((x - abscissas[low]) / (abscissas[(low + 1)] - abscissas[low]), difference);
        result.Plus(step, values[low]);
        return result;
    }

    /**
     * Prints each term's coefficient and exponent as real and imaginary pairs.
     */
    public final void printTerms() {
        System.out.println("The GPOF terms are:");
        for (int i = 0; i < this.terms.length; i++)
            System.out.println(i + ": coeff = (" + this.terms[i].getCoefficient().re + "," + this.terms[i].getCoefficient().im + "), exponent = (" + this.terms[i].getExponent().re + "," + this.terms[i].getExponent().im + ")");
    }

    /**
     * Needs computeTables to have run first, because it reads globalValues and sampleAbscissas.
     */
    public final void printGlobalTable()
    {
        System.out.println("G_global table:");
        for (int i = 0; i < this.globalValues.length; i++)
            System.out.println(i + ": " + this.sampleAbscissas[i] + "=> (" + this.globalValues[i].re + ", " + this.globalValues[i].im + ")");
    }

    /**
     * Needs computeTables to have run first, because it reads cellValues and cellAbscissas.
     */
    public final void printCellTable()
    {
        System.out.println("G_cell table:");
        for (int i = 0; i < this.cellValues.length; i++)
            System.out.println(i + ": " + this.cellAbscissas[i] + "=> (" + this.cellValues[i].re + ", " + this.cellValues[i].im + ")");
    }
}
