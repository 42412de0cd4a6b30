package com.zaldavio.emtools.mom;

import Jampack.Z;

import com.zaldavio.dsp.Complex;
import com.zaldavio.dsp.ExponentialTerm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Table of a sum of terms coeff * f(x, exponent), sampled on a global grid and a cell grid and
 * read back by linear interpolation. Expected call order: add terms, normalizeTerms,
 * computeTables, then valueAt.
 */
public final class GpofTable {


    // For image table only
    boolean imageEnabled;

    private double tolerance;

    ExponentialTerm[] terms;

    /**
     * The default 0.0000254 equals one mil in metres. lengthScale and spacing are used only when
     * imageEnabled is set.
     */
    double lengthScale;  // Here, length unit is mil, that is, 10^-3 INCH

    double spacing;

    private boolean hasZeroTerm;

    Z constantTerm;

    double[] sampleAbscissas;

    private Z[] cellValues;

    private double[] cellAbscissas;

    /**
     * Samples are stored as strings, so equal doubles collapse to one entry.
     */
    private HashSet sampleSet;

    Z[] globalValues;

    private boolean initialized;


    /**
     * Returns -log(z) using the principal complex log; no conjugate is taken.
     */
    private static Z negateConjugate(Z paramZ) {

        Z localZ = new Z();

        Complex localComplex = new Complex(paramZ.re, paramZ.im).log();

        localZ = new Z(-localComplex.real(), -localComplex.imag());

        return localZ;

    }

    public final void setImageEnabled(boolean paramBoolean)
    {
        this.imageEnabled = paramBoolean;
    }

    public final void setLengthScale(double paramDouble)
    {
        this.lengthScale = paramDouble;
    }

    public final void setSpacing(double paramDouble)
    {
        this.spacing = paramDouble;
    }

    public final void addSample(double paramDouble)
    {
        this.sampleSet.add(String.valueOf(paramDouble));
    }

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

    public GpofTable(ExponentialTerm[] paramArrayOfExponentialTerm)
    {
        this.imageEnabled = false;
        this.tolerance = 1.0E-09;
        this.lengthScale = 0.0000254;
        this.spacing = 0.0000254;
        this.hasZeroTerm = false;
        this.constantTerm = new Z(0.0D);
        this.initialized = false;
        this.terms = new ExponentialTerm[paramArrayOfExponentialTerm.length];
        this.sampleSet = new HashSet();
        for (int i = 0; i < paramArrayOfExponentialTerm.length; i++)
            this.terms[i] = new ExponentialTerm(paramArrayOfExponentialTerm[i]);
    }

    /**
     * The new term is placed at index 0 and existing terms shift up. The order only matters until
     * normalizeTerms sorts them.
     */
    public final void addTerm(Z paramZ1, Z paramZ2)
    {
        if ((this.terms != null) && (this.terms.length > 0)) {
            ExponentialTerm[] arrayOfExponentialTerm = new ExponentialTerm[this.terms.length];
            for (int i = 0; i < this.terms.length; i++) {
                arrayOfExponentialTerm[i] = new ExponentialTerm(this.terms[i]);
            }
            this.terms = new ExponentialTerm[arrayOfExponentialTerm.length + 1];
            this.terms[0] = new ExponentialTerm(paramZ1, paramZ2);
            for (int i = 0; i < arrayOfExponentialTerm.length; i++)
                this.terms[(i + 1)] = new ExponentialTerm(arrayOfExponentialTerm[i]);
        }
        else {
            this.terms = new ExponentialTerm[1];
            this.terms[0] = new ExponentialTerm(paramZ1, paramZ2);
        }
    }

    /**
     * Exponent components below 0.005 in magnitude are snapped to zero; coefficients stay as
     * fitted. Zero-coefficient terms are dropped and terms with matching exponents are merged.
     * The rest are sorted by |exponent|. At least one term must survive, since terms[0] is read
     * at the end.
     */
    public final void normalizeTerms(double paramDouble)
    {
        Z localZ1 = new Z();
        Z localZ2 = new Z();
        Z localZ3 = new Z();
        Z localZ4 = new Z();

        ExponentialTerm[] arrayOfExponentialTerm = new ExponentialTerm[this.terms.length];
        boolean[] arrayOfBoolean = new boolean[this.terms.length];

        int j = 0;
        for (int i = 0; i < this.terms.length; i++) {
            localZ1 = this.terms[i].getCoefficient();
            double d1 = localZ1.re;
            double d3 = localZ1.im;
            localZ2 = this.terms[i].getExponent();
            double d2;
            if (Math.abs(d2 = localZ2.re) < 0.005D)
                d2 = 0.0D;
            double d4;
            if (Math.abs(d4 = localZ2.im) < 0.005D)
                d4 = 0.0D;
            this.terms[i] = new ExponentialTerm(new Z(d1, d3), new Z(d2, d4));
            arrayOfBoolean[i] = true;
            if ((d1 == 0.0D) && (d3 == 0.0D)) {
                arrayOfBoolean[i] = false;
                j++;
            }

            arrayOfExponentialTerm[i] = new ExponentialTerm(this.terms[i]);
        }

        // A later kept term whose exponent lies within 0.005 of term i in both parts is marked
        // dropped, and its coefficient is added to slot i's running sum. j counts every drop, so
        // the result size is length - j.
        for (int i = 0; i < this.terms.length; i++) {
            localZ1 = this.terms[i].getCoefficient();
            double d5 = localZ1.re;
            double d7 = localZ1.im;
            localZ2 = this.terms[i].getExponent();
            double d6 = localZ2.re;
            double d8 = localZ2.im;
            if (arrayOfBoolean[i]) {
                for (int k = i + 1; k < this.terms.length; k++)
                    if (arrayOfBoolean[k]) {
                        localZ3 = arrayOfExponentialTerm[k].getCoefficient();
                        double d9 = localZ3.re;
                        double d11 = localZ3.im;
                        localZ4 = arrayOfExponentialTerm[k].getExponent();
                        double d10 = localZ4.re;
                        double d12 = localZ4.im;
                        if ((Math.abs(d10 - d6) < 0.005D) && (Math.abs(d12 - d8) < 0.005D)) {
                            d5 += d9;
                            d7 += d11;
                            arrayOfExponentialTerm[i] = new ExponentialTerm(new Z(d5, d7), new Z(d10, d12));
                            arrayOfBoolean[k] = false;
                            j++;
                        }
                    }
            }
        }

        this.terms = new ExponentialTerm[arrayOfExponentialTerm.length - j];
        int n = 0;
        for (int i = 0; i < arrayOfExponentialTerm.length; i++) {
            if (arrayOfBoolean[i]) {
                this.terms[n] = new ExponentialTerm(arrayOfExponentialTerm[i]);

                n++;
            }
        }

        // Sort ascending by |exponent| so that any near-zero exponent ends up at index 0 for the
        // check below.
        ExponentialTerm localExponentialTerm = new ExponentialTerm();
        for (int i = 0; i < this.terms.length; i++)
            for (int m = i + 1; m < this.terms.length; m++)
                if (Z.abs(this.terms[i].getExponent()) > Z.abs(this.terms[m].getExponent())) {
                    localExponentialTerm = new ExponentialTerm(this.terms[i]);
                    this.terms[i] = new ExponentialTerm(this.terms[m]);
                    this.terms[m] = new ExponentialTerm(localExponentialTerm);
                }
        // The zero-exponent term is separated out as constantTerm, and the cell tables skip it.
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
     * Arguments are the global range, cell range, global step and cell step. Any exception is
     * printed and swallowed, which can leave the tables partly built.
     */
    public final void computeTables(double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4)
    {
        Z localZ1 = new Z(0.0D);
        Z localZ2 = new Z(0.0D);

        Z localZ3 = new Z(0.0D);

        Z localZ4 = new Z(0.0D);
        Z localZ5 = new Z(0.0D);
        Z localZ6 = new Z(0.0D, 0.0D);

        Z localZ7 = new Z(0.0D);

        Z localZ8 = new Z();
        Z localZ9 = new Z();
        Z localZ10 = new Z();
        try
        {
            int i;
            if (this.sampleSet.size() > 0) {
                i = this.sampleSet.size();

                this.sampleAbscissas = new double[i];
                Iterator iterator = this.sampleSet.iterator();

                int j = 0;
                while (iterator.hasNext()) {
                    this.sampleAbscissas[j] = Double.valueOf((String)iterator.next()).doubleValue();

                    j++;
                }
                // Explicit samples take priority over the evenly spaced grid and are sorted
                // ascending, as the interpolation search requires.
                Arrays.sort(this.sampleAbscissas);
            } else {
                // At least 10 points, spaced from 0 to the range inclusive. For example, range 100
                // and step 5 give 20 points with spacing 100/19, about 5.263.
                i = (int)(paramDouble1 / paramDouble3);
                if (i < 10)
                    i = 10;
                double d4 = paramDouble1 / (i - 1);
                this.sampleAbscissas = new double[i];
                for (int k = 0; k < i; k++)
                    this.sampleAbscissas[k] = (k * d4);
            }
            this.globalValues = new Z[i];
            // The cell grid has at least its two ends.
            int m = (int)(paramDouble2 / paramDouble4);
            if (m < 2)
                m = 2;
            double d5 = paramDouble2 / (m - 1);

            this.cellAbscissas = new double[m];
            this.cellValues = new Z[m];

            Object localObject = new Z(0.0D, 0.0D);
            int n;
            int i1;
            if (this.imageEnabled) {
                for (n = 0; n < i; n++)
                    if ((n == 0) && (Z.abs(this.terms[0].getExponent()) < this.tolerance) && (this.hasZeroTerm)) {
                        this.globalValues[n] = new Z(0.0D);
                    }
                    else {
                        localObject = new Z(0.0D, 0.0D);
                        for (i1 = 0; i1 < this.terms.length; i1++) {
                            Z localZ11 = this.terms[i1].getCoefficient();
                            Z localZ14 = this.terms[i1].getExponent();

                            // Per term: coeff * -log(x^2 * spacing^2 + (lengthScale *
                            // exponent)^2).
                            localZ4.Times(this.lengthScale, localZ14);
                            localZ5.Times(localZ4, localZ4);

                            localZ6.Plus(new Z(this.sampleAbscissas[n] * this.sampleAbscissas[n] * this.spacing * this.spacing, 0.0D), localZ5);

                            localZ7.Times(localZ11, negateConjugate(localZ6));
                            ((Z)localObject).Plus((Z)localObject, localZ7);
                        }

                        this.globalValues[n] = new Z((Z)localObject);
                    }

                double d2;
                if ((this.hasZeroTerm) && (this.sampleAbscissas.length > 2)) {
                    double d1 = this.sampleAbscissas[0];
                    double d6 = this.sampleAbscissas[1];
                    d2 = this.sampleAbscissas[2];

                    // Linear extrapolation to abscissa[0] from entries 1 and 2.
                    localZ8.Minus(this.globalValues[2], this.globalValues[1]);
                    localZ9.Times((d1 - d6) / (d2 - d6), localZ8);
                    localZ10.Plus(localZ9, this.globalValues[1]);

                    this.globalValues[0] = new Z(localZ10);
                }

                int i2 = 0;
                if (this.hasZeroTerm)
                    i2 = 1;
                for (i1 = 0; i1 < m; i1++) {
                    this.cellAbscissas[i1] = (i1 * d5);

                    localObject = new Z(0.0D, 0.0D);
                    for (int i3 = i2; i3 < this.terms.length; i3++) {
                        Z localZ12 = this.terms[i3].getCoefficient();
                        Z localZ15 = this.terms[i3].getExponent();

                        localZ4.Times(this.lengthScale, localZ15);
                        localZ5.Times(localZ4, localZ4);

                        localZ6.Plus(new Z(this.cellAbscissas[i1] * this.cellAbscissas[i1] * this.spacing * this.spacing, 0.0D), localZ5);

                        localZ7.Times(localZ12, negateConjugate(localZ6));

                        ((Z)localObject).Plus((Z)localObject, localZ7);
                    }
                    this.cellValues[i1] = new Z((Z)localObject);
                }

            }
            else
            {
                for (n = 0; n < i; n++)
                    if ((n == 0) && (Z.abs(this.terms[0].getExponent()) < this.tolerance) && (this.hasZeroTerm)) {
                        this.globalValues[n] = new Z(0.0D);
                    } else {
                        localObject = new Z(0.0D, 0.0D);
                        for (i1 = 0; i1 < this.terms.length; i1++) {
                            Z localZ13 = this.terms[i1].getCoefficient();
                            Z localZ16 = this.terms[i1].getExponent();
                            // Per term: coeff / sqrt(x^2 + exponent^2), using the complex square
                            // root.
                            localZ5.Times(localZ16, localZ16);
                            localZ6.Plus(new Z(this.sampleAbscissas[n] * this.sampleAbscissas[n], 0.0D), localZ5);
                            localZ1.Sqrt(localZ6);
                            localZ7.Div(localZ13, localZ1);

                            ((Z)localObject).Plus((Z)localObject, localZ7);
                        }
                        this.globalValues[n] = new Z((Z)localObject);
                    }

                double d3 = this.sampleAbscissas[0];
                double d2 = this.sampleAbscissas[1];

                if ((this.hasZeroTerm) && (this.sampleAbscissas.length > 2)) {
                    localZ8.Minus(this.globalValues[2], this.globalValues[1]);
                    localZ9.Times((d3 - d2) / (this.sampleAbscissas[2] - d2), localZ8);
                    localZ10.Plus(localZ9, this.globalValues[1]);

                    this.globalValues[0] = new Z(localZ10);
                }

                int i2;
                if (this.hasZeroTerm)
                    i2 = 1;
                else
                    i2 = 0;
                for (i1 = 0; i1 < m; i1++) {
                    this.cellAbscissas[i1] = (i1 * d5);

                    localObject = new Z(0.0D, 0.0D);
                    for (int i4 = i2; i4 < this.terms.length; i4++) {
                        Z localZ17 = this.terms[i4].getCoefficient();
                        Z localZ18 = this.terms[i4].getExponent();

                        localZ5.Times(localZ18, localZ18);

                        localZ6.Plus(new Z(this.cellAbscissas[i1] * this.cellAbscissas[i1], 0.0D), localZ5);

                        localZ1.Sqrt(localZ6);

                        localZ7.Div(localZ17, localZ1);

                        ((Z)localObject).Plus((Z)localObject, localZ7);
                    }

                    this.cellValues[i1] = new Z((Z)localObject);
                }
            }
        }
        catch (Exception localException)
        {
            System.out.println("Error: " + localException.toString());
        }
    }

    public final Z valueAt(double paramDouble, boolean paramBoolean)
    {
        Z localZ = new Z(0.0D);
        if (paramBoolean)
            localZ = interpolateTable(paramDouble, this.sampleAbscissas, this.globalValues, true);
        else {
            localZ = interpolateTable(paramDouble, this.cellAbscissas, this.cellValues, false);
        }
        return localZ;
    }

    public final Z getConstantTerm()
    {
        return this.constantTerm;
    }

    /**
     * Abscissas must be ascending. The global table (flag true) extrapolates below tolerance and
     * above the last point. The cell table returns its first entry below tolerance.
     */
    private Z interpolateTable(double paramDouble, double[] paramArrayOfDouble, Z[] paramArrayOfZ, boolean paramBoolean)
    {
        int k = paramArrayOfDouble.length;
        Z localZ1 = new Z();
        Z localZ2 = new Z();
        Z localZ3 = new Z();

        int i = 0;
        int j = k - 1;
        if ((paramBoolean) || !(paramDouble < this.tolerance)) {
            if ((paramBoolean) && (paramDouble < this.tolerance)) {
                // Entry 0 may hold a patched value, so near zero the result comes from entries 1
                // and 2. With two or fewer entries the result is zero.
                if (paramArrayOfDouble.length > 2)
                {
                    localZ1.Minus(paramArrayOfZ[2], paramArrayOfZ[1]);
                    localZ2.Times((paramDouble - paramArrayOfDouble[1]) / (paramArrayOfDouble[2] - paramArrayOfDouble[1]), localZ1);
                    localZ3.Plus(localZ2, paramArrayOfZ[1]);
                    return localZ3;
                }
                return new Z(0.0D);
            }
            // Past the end, a warning is printed and the last two points are used for linear
            // extrapolation.
            if (paramDouble > paramArrayOfDouble[j]) {
                System.out.print("Over upper limit! ");

                System.out.println("x=" + paramDouble + ", xx_max=" + paramArrayOfDouble[j]);

                localZ1.Minus(paramArrayOfZ[(k - 2)], paramArrayOfZ[j]);
                localZ2.Times((paramDouble - paramArrayOfDouble[j]) / (paramArrayOfDouble[(k - 2)] - paramArrayOfDouble[j]), localZ1);
                localZ3.Plus(localZ2, paramArrayOfZ[j]);
                return localZ3;
            }

            // Bisection with golden-ratio split
            while (j - i > 1) {
                int m = (int)(0.618D * j + 0.382D * i);

                if (paramDouble >= paramArrayOfDouble[m])
                    i = m;
                else {
                    j = m;
                }
            }
        }
        else {
            return paramArrayOfZ[0];
        }

        // Exact endpoint hits return the stored value without interpolating.
        if (paramDouble == paramArrayOfDouble[0])
            return paramArrayOfZ[0];
        if (paramDouble == paramArrayOfDouble[(k - 1)]) {
            return paramArrayOfZ[(k - 1)];
        }

        localZ1.Minus(paramArrayOfZ[(i + 1)], paramArrayOfZ[i]);
        localZ2.Times((paramDouble - paramArrayOfDouble[i]) / (paramArrayOfDouble[(i + 1)] - paramArrayOfDouble[i]), localZ1);
        localZ3.Plus(localZ2, paramArrayOfZ[i]);
        return localZ3;
    }

    public final void printTerms() {
        System.out.println("The GPOF terms are:");
        for (int i = 0; i < this.terms.length; i++)
            System.out.println(i + ": coeff = (" + this.terms[i].getCoefficient().re + "," + this.terms[i].getCoefficient().im + "), exponent = (" + this.terms[i].getExponent().re + "," + this.terms[i].getExponent().im + ")");
    }

    public final void printGlobalTable()
    {
        System.out.println("G_global table:");
        for (int i = 0; i < this.globalValues.length; i++)
            System.out.println(i + ": " + this.sampleAbscissas[i] + "=> (" + this.globalValues[i].re + ", " + this.globalValues[i].im + ")");
    }

    public final void printCellTable()
    {
        System.out.println("G_cell table:");
        for (int i = 0; i < this.cellValues.length; i++)
            System.out.println(i + ": " + this.cellAbscissas[i] + "=> (" + this.cellValues[i].re + ", " + this.cellValues[i].im + ")");
    }
}
