/*
 * Holds per-unit-length matrices for a set of coupled signal conductors, with inductance and
 * capacitance stored relative to mu0 and eps0. The values come from setters or from parseRlgcFile.
 * computeZc derives an impedance matrix, modal coefficients, coupling terms and, for two
 * conductors, asymmetry and symmetry data. Three export methods write text files that need
 * loAvailable and coAvailable, and two of them convert back to absolute units with the constants.
 * The order field is shared state: every setter resets it to the size of the matrix passed last,
 * so all matrices should match before computeZc runs. Failures are printed to standard output, not
 * thrown.
 */
package com.zaldavio.rlgc;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.EigenvalueDecomposition;

import com.horstmann.format.Format;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

// RLGC data and functionality
public final class RlgcModel {
    // physics constants
    private static double permittivity = 8.85e-12;
    /**
     * This is 4*pi*1e-7. Exports multiply relative Lo by it and parseRlgcFile divides by it, so a
     * round trip keeps a value only to the printed precision.
     */
    private static double permeability = 1.2566370614359173E-6;


    // export setting
    private String numberFormat = "%10.3e";

    /**
     * Stays empty until an exportWElement or parseRlgcFile call finishes without an exception.
     */
    private String sourceFile = "";
    public final String getSourceFile() {
        // return the file name of the last exported or parsed W-element RLGC file
        return sourceFile;
    }

    /**
     * Entry i is i*(i+1)/2, the number of entries in the lower triangle of an i-by-i matrix,
     * diagonal included. Entry 3 is 6, and the largest entry, at index 99, is 4950, far inside int
     * range.
     */
    public RlgcModel() {
        int maxN = 100;
        triangularNumbers = new int[maxN];
        for (int i=0;i<maxN;i++) {
            triangularNumbers[i] = i*(i+1)/2;
        }
    }
    // lookup table of triangular numbers
    private int[] triangularNumbers;

    /**
     * The setters set this through copyMatrix, and parseRlgcFile sets it from the first data line.
     * computeZc and every export treat it as the side length of each matrix.
     */
    private int order; // number of signal conductors
    // all matrices should have the same size
    private double [][] loMat; // inductance, relative to mu0
    /**
     * parseRlgcFile divides file values by permittivity to fill this. The two HSPICE exports
     * multiply by permittivity again.
     */
    private double [][] coMat; // capacitance, relative to eps0
    /**
     * Kept in file units. exportAdsRlgc multiplies it by sqrt(1e9) when writing Rhf.
     */
    private double [][] rsMat; // skin resistance
    /**
     * Like coMat, parsed values are divided by permittivity, and the W-element and model exports
     * multiply them back.
     */
    private double [][] gdMat;  // dielectric conductance, relative to eps0
    /**
     * Kept in file units with no scaling, both on parse and on export.
     */
    private double [][] roMat; // DC resistance
    /**
     * Only parseRlgcFile allocates and fills this matrix; no setter writes it.
     */
    private double [][] goMat; // Go conductance
    /**
     * Filled by computeZc from Zc.toArray(), so it is a new array on each call.
     */
    private double [][] zcMat; // impedance matrix

    /**
     * Filled by computeZc, which allocates a new array on each call; index s matches the s-th
     * diagonal entry of the decomposition's D matrix. Both arrays are null before the first
     * computeZc.
     */
    private double[] esCoef;
    // square roots of the eigenvalues of CL
    private double[] ecCoef;
    // their inverses

    private double[][] nearEndCoupling;
    /**
     * Both coupling matrices are order-by-order with a zero diagonal. They are computed straight
     * from loMat and coMat entries, not from the eigen decomposition.
     */
    private double[][] farEndCoupling;

    /**
     * Assigned only when order is 2. Otherwise it keeps its previous value, which starts at 0.
     */
    private double asymm;

    /**
     * The setters set a flag true after copying. parseRlgcFile sets a flag only when it reads the
     * last diagonal element of that section, so a section cut short leaves its flag unchanged.
     */
    private boolean loAvailable=false;
    private boolean coAvailable=false;
    private boolean rsAvailable =false;
    private boolean gdAvailable =false;
    private boolean roAvailable=false;
    private boolean goAvailable=false;
    private boolean zcAvailable=false;

    /*
     0 1 .. n cols
     0 0
     1 0 0       V
     2 0 0 0     E
     3 0 0 0 0   C
     4 0 0 0 0 0 T
    0 = Lo 1 = Co 2 = Ro 3 = Go 4 = Rs 5 = Gd
    */

    private boolean parsed=false;

    /**
     * Indices 0 or 1 into esCoef and ecCoef. They are assigned only under the two-conductor
     * symmetry test in computeZc.
     */
    private int min_diff;
    private int max_diff;
    /**
     * Starts false. computeZc is the only place that assigns it, and it assigns only true.
     */
    private boolean symm=false;

    // access to the data

    public final int getOrder() {
        return order;
    }

    /**
     * The getters return the stored arrays themselves, not copies, so a caller writing into one
     * changes the model. Lo, Co and Gd values are relative to mu0 or eps0.
     */
    public final double[][] getLoMat() {
        return loMat;
    }

    public final double[][] getCoMat() {
        return coMat;
    }

    public final double[][] getRsMat() {
        return rsMat;
    }

    public final double[][] getGdMat() {return gdMat; }

    public final double[][] getRoMat() {
        return roMat;
    }

    public final double[][] getZcMat() {
        return zcMat;
    }

    /**
     * Both coefficient getters return null until computeZc has run.
     */
    public final double[] getEsCoef() {return esCoef;}

    public final double[] getEcCoef() {return ecCoef;}

    public final double[][] getNearEndCoupling() {return nearEndCoupling;}

    public final double[][] getFarEndCoupling() {return farEndCoupling;}

    public final double getAsymm() {return asymm;}

    public final boolean isLoAvailable() {
        return loAvailable;
    }

    public final boolean isCoAvailable() {
        return coAvailable;
    }

    public final boolean isRoAvailable() {
        return roAvailable;
    }

    public final boolean isRsAvailable() { return rsAvailable; }

    public final boolean isGdAvailable() {
        return gdAvailable;
    }

    public final boolean isZcAvailable() {
        return zcAvailable;
    }

    public final int getMinDiff() {
        return min_diff;
    }
    public final int getMaxDiff() {
        return max_diff;
    }

    public final boolean isSymm() {return symm;}
    // methods to input data
    public final void setLoMat(double [][] lo) {
        // copyMatrix also resets order to lo.length, so whichever setter runs last decides the
        // size. If the copy throws, for a null argument or a row shorter than lo.length, the flag
        // stays as it was.
        loMat = copyMatrix(lo);
        loAvailable = true;
    }


    public final void setCoMat(double[][] co) {
        coMat = copyMatrix(co);
        coAvailable = true;
    }

    public final void setRsMat(double[][] rs) {
        rsMat = copyMatrix(rs);
        rsAvailable = true;
    }

    public final void setGdMat(double[][] gd) {
        gdMat = copyMatrix(gd);
        gdAvailable = true;
    }

    public final void setRoMat(double [][] ro) {
        roMat = copyMatrix(ro);
        roAvailable = true;
    }

    // compute the zc matrix according to Lo and Co
    public final void computeZc()
    {
        // Checks only that the arrays exist, not the availability flags.
        if (loMat==null || coMat==null)
        {
            System.out.println("Either Lo or Co matrix is not available");
            return;
        }
        // START OF COMPUTATION

        DenseDoubleMatrix2D coMatJA = new DenseDoubleMatrix2D(coMat);
        DenseDoubleMatrix2D loMatJA = new DenseDoubleMatrix2D(loMat);

        DenseDoubleMatrix2D clMatJA = new DenseDoubleMatrix2D(order, order); //=coMatJA*loMatJA;
        // zMult writes coMat times loMat into clMatJA, so the product is C*L in that order.
        coMatJA.zMult(loMatJA,clMatJA);

        // C*L is in general not symmetric, so the eigenvector matrix need not be orthogonal.
        EigenvalueDecomposition clMatEiger = new EigenvalueDecomposition(clMatJA);

        // sqrt(eig(CL)) are the eigenvalues, i.e.(s,k)-th element of the diagonal matrix
        // while the eigenvectors form the columns of E

        DenseDoubleMatrix2D E = (DenseDoubleMatrix2D)clMatEiger.getV();
        // Because E need not be orthogonal, an explicit inverse is taken rather than a transpose.
        DenseDoubleMatrix2D Einv = new DenseDoubleMatrix2D(Algebra.DEFAULT.inverse(E).toArray());

        // D is reused further down as storage for diag(1/sqrt(lambda)), so esCoef and ecCoef must
        // be read from it before the overwriting loop.
        DenseDoubleMatrix2D esquareMat = (DenseDoubleMatrix2D) clMatEiger.getD();
        //diagonal matrix

        System.out.println("Inside computeZc");

        esCoef = new double[order];
        // lambda is the eigenvalue
        ecCoef = new double[order];
        // their inverse

        nearEndCoupling = new double[order][order];
        farEndCoupling = new double[order][order];

        for (int s = 0; s < order; s++)  // row
        {
            // A negative eigenvalue only prints a warning; the absolute value is used next. For
            // example, -4 gives esCoef 2 and ecCoef 0.5.
            if (esquareMat.getQuick(s, s) < 0)
            {
                System.out.println("Warning: " + (s + 1) + "-th eigenvalue of CL<0");
            }

            // With relative L and C, each eigenvalue of CL is c squared over the squared mode
            // velocity, so esCoef[s] is light speed divided by that velocity. A zero eigenvalue
            // gives esCoef 0 and ecCoef Infinity, which then carries into Zc.
            esCoef[s] = Math.sqrt(Math.abs(esquareMat.getQuick(s, s)));
            ecCoef[s] = 1.0/esCoef[s];

            for (int k = 0; k < order; k++)  // column
            {
                if (s == k)
                {
                    nearEndCoupling[s][k] = 0;
                    farEndCoupling[s][k] = 0;
                } else
                {

                    // The near-end term is not symmetric in s and k. Trace L = [[1,0.2],[0.2,1]]
                    // and C = [[2,-0.4],[-0.4,2]] with s=0 and k=1: sqrt(1*(-0.2)*(-0.2)) = 0.2,
                    // plus 0.2/1, gives 0.4. The far-end line gives sqrt(0.5)*0.4 - sqrt(2)*0.2,
                    // which is 0 here because L*C is 1.92 times the identity, so both modes share
                    // one velocity.
                    nearEndCoupling[s][k] = Math.sqrt(Math.abs(loMat[k][k]/loMat[s][s]*coMat[s][k]/coMat[s][s]*coMat[s][k]/coMat[k][k]))+loMat[s][k]/loMat[s][s];
                    farEndCoupling[s][k] = Math.sqrt(Math.abs(loMat[k][k]/coMat[k][k])) * Math.abs(coMat[s][k]) -
                            Math.sqrt(Math.abs(coMat[s][s]/loMat[s][s]))*Math.abs(loMat[s][k]);
                }
            }
        }


        DenseDoubleMatrix2D LP = new DenseDoubleMatrix2D(order, order);
        DenseDoubleMatrix2D esquareEtrs = new DenseDoubleMatrix2D(order, order);
        // fill the diagonal with the inverse square roots of the eigenvalues
        for (int s = 0; s < order; s++)
        {
            // Overwrites every entry of the D matrix: reciprocal square roots on the diagonal and
            // zeros elsewhere. Any off-diagonal values D held are dropped.
            for (int k = 0; k < order; k++)
            {
                if (s == k)
                    esquareMat.setQuick(s, k, ecCoef[s]);
                else
                    esquareMat.setQuick(s, k, 0);
            }
        }


        // Zc = Lo * E * diag(1/sqrt(lambda)) * E^-1. Lo and Co are relative, so zcMat is scaled by
        // sqrt(mu0/eps0): multiply by about 376.7 to get ohms.
        loMatJA.zMult(E,LP);
        // Matrix products do not commute, so the sequence Lo*E, then the diagonal times E inverse,
        // then LP times that result must be kept.
        esquareMat.zMult(Einv, esquareEtrs);

        DenseDoubleMatrix2D Zc = new DenseDoubleMatrix2D(order, order);


        // Zc = LP * (inv_sqrt(esquareMat)*Einv);
        LP.zMult(esquareEtrs,Zc);

        // toArray copies into a fresh Java array, so later computeZc calls do not change arrays
        // already handed out.
        zcMat = Zc.toArray(); ;

        zcAvailable = true;

        // START checking asymmetry

        if (order==2) {

            /*
              Ma :(L11-L22, L12-L21;
              C11-C22, C12-C21)/(L11+L22, L12+L21;
              C11+C22, C12+C21)

              asymm=max{absolute value(R1-R2), absolute value(R1+R2)}/2
            */

            double diff_L_d, sum_L_d, diff_C_d, sum_C_d;
            double diff_L_o, sum_L_o, diff_C_o, sum_C_o;

            // The L difference is L22 minus L11, while the C difference below is C11 minus C22.
            // Both feed the numerators of R1 and R2.
            diff_L_d = loMat[1][1] - loMat[0][0];

            sum_L_d = (loMat[0][0] + loMat[1][1]) / 2;
            diff_C_d = coMat[0][0] - coMat[1][1];
            sum_C_d = (coMat[0][0] + coMat[1][1]) / 2;

            sum_L_o = (loMat[0][1] + loMat[1][0]) / 2;
            // The off-diagonal "diff" values are set equal to the averaged mutual terms, so R2's
            // numerator uses the mean of C12 and C21.
            diff_L_o = sum_L_o;
            sum_C_o = (coMat[0][1] + coMat[1][0]) / 2;
            diff_C_o = sum_C_o;


            double R1 = 0, R2 = 0;

            // For the symmetric example above, both numerators are 0 and the shared denominator is
            // 2*0.2 - 1*(-0.4) = 0.8, so R1, R2 and asymm are 0. With zero mutual terms the
            // denominator is 0, giving NaN, and Math.max then yields NaN.
            R1 = (sum_C_d * diff_L_d - sum_L_d * diff_C_d) / (sum_C_d * sum_L_o - sum_L_d * sum_C_o);

            R2 = (diff_C_o * diff_L_d - sum_L_o * diff_C_d) / (sum_C_d * sum_L_o - sum_L_d * sum_C_o);
            // max(|R1-R2|,|R1+R2|)

            asymm = Math.max(Math.abs(R1 - R2), Math.abs(R1 + R2)) / 2;


        }

        // End asymmetry
        // Start checking symmetry if N=2

        if (order==2) {

            // The 1e-5 tolerance applies to the relative values, not to henries or farads.
            // min_diff, the even mode, gets the slower mode: the smaller ecCoef, that is the larger
            // esCoef.
            if (Math.abs(loMat[0][0] - loMat[1][1]) < 1e-5 &&  Math.abs(coMat[0][0] - coMat[1][1]) < 1e-5)
            {
                symm = true;
                // For ecCoef = {0.5, 0.6}, min_diff becomes 0 and max_diff becomes 1.
                if (ecCoef[0] < ecCoef[1])
                {
                    min_diff = 0;
                    max_diff = 1;

                }
                else
                {
                    max_diff = 0;
                    min_diff = 1;
                }

                return;
            }
        }

    }



    /**
     * Writes a header, N, and then six lower-triangle sections in the order Lo, Co, Ro, Go, Rs,
     * Gd, one matrix row per line. Missing Ro, Go, Rs or Gd are written as zeros, so every section
     * has exactly N lines. parseRlgcFile depends on that, because it finds sections by counting
     * lines. The sample usage lines start with "*", so the parser skips them.
     */
    public final void exportWElement(String fname)
    {

        String comment = "*";
        String space = "   ";
        // Lo, Co should be available

        if (loAvailable && coAvailable)
        {
            // A fixed US locale keeps the header's date text independent of the default locale.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, new Locale("en", "US"));

            String dateString = df.format(new Date());

            String fileComment = comment + " RLGC parameters generated by TraceAnalyzer, " + dateString;

            // With "%10.3e", a relative Lo of 0.2 is written as about 2.513e-07 henries per metre,
            // which keeps four significant digits.
            Format AF = new Format(
                    numberFormat);

            // PrintWriter does not throw on write errors, so this catch mainly sees a failure to
            // open the file or a runtime exception raised while reading the matrices.
            try (PrintWriter out = new PrintWriter(new FileWriter(fname)))
            {
                out.println(fileComment);


                out.println(comment + " N (number of signal conductors)");

                out.println(order);

                out.println(comment + " Lo");
                for (int r = 0; r < order; r++)
                {
                    for (int c = 0; c <= r; c++)
                    {
                        // Row r writes columns 0 through r, so N=3 gives lines of 1, 2 and 3
                        // values, six in total.
                        out.print(AF.form(loMat[r][c] * permeability) + space);
                        // double to string, with scientific notation
                    }
                    out.println();
                }

                out.println(comment + " Co");
                for (int r = 0; r < order; r++)
                {
                    for (int c = 0; c <= r; c++)
                    {
                        // double to string, with scientific notation
                        out.print(AF.form(coMat[r][c] * permittivity) + space);
                    }
                    out.println();
                }

                out.println(comment + " Ro");
                for (int r = 0; r < order; r++)
                {
                    for (int c = 0; c <= r; c++)
                    {
                        if (roAvailable)
                            out.print(AF.form(roMat[r][c]) + space);
                        else
                            out.print(AF.form(0.0) + space);
                    }
                    out.println();
                }

                out.println(comment + " Go");
                for (int r = 0; r < order; r++)
                {
                    for (int c = 0; c <= r; c++)
                    {
                        if (goAvailable)
                            out.print(AF.form(goMat[r][c]) + space);
                        else
                            out.print(AF.form(0.0) + space);
                    }
                    out.println();
                }

                out.println(comment + " Rs");
                for (int r = 0; r < order; r++)
                {
                    for (int c = 0; c <= r; c++)
                    {
                        if (rsAvailable)
                            out.print(AF.form(rsMat[r][c]) + space);
                        else
                            out.print(AF.form(0.0) + space);
                    }
                    out.println();
                }

                out.println(comment + " Gd");
                for (int r = 0; r < order; r++)
                {
                    for (int c = 0; c <= r; c++)
                    {
                        // Gd is multiplied by permittivity, undoing the division done in
                        // parseRlgcFile.
                        if (gdAvailable)
                            out.print(AF.form(gdMat[r][c]*permittivity) + space);
                        else
                            out.print(AF.form(0.0) + space);
                    }
                    out.println();
                }

                out.println();out.println();
                // space
                out.println(comment + " Example usage of this RLGC file in HSPICE: ");
                // getFname drops the directory, so the sample line names the bare file.
                out.println(comment + " .inc " + getFname(fname));
                out.print(comment + " W1 N=" + order + " ");
                for (int i = 0; i < order; i++)
                {
                    out.print("in" + (i + 1) + " ");
                }
                out.print("0 ");
                for (int i = 0; i < order; i++)
                {
                    out.print("out" + (i + 1) + " ");
                }
                out.println("0 RLGCfile=" + getFname(fname) + " L=0.02 fgd=0");
                out.println();
                out.close();
            }
            catch (Exception ex)
            {
                System.out.println("Error in exporting W-element RLGC file: " + ex.toString());
                return;
            }
        }
        else
        {
            System.out.println("Either Lo or Co matrix is not ready");
            return;
        }

        // Reached only after a completed write, because both failure branches return first.
        sourceFile = fname;
    }

    /**
     * Splits only on the platform's File.separator. On a system using '/', "/tmp/a/line.rlgc"
     * gives "line.rlgc", and a name with no separator is returned whole.
     */
    private static String getFname(String wholeName)
    {
        String fname = "";
        String sep = File.separator;

        if (wholeName.indexOf(sep) >= 0)
        {
            fname = wholeName.substring(wholeName.lastIndexOf(sep) + 1); // last char of \ can be 92 or 47

        }
        else
        {
            fname = wholeName;
        }
        return fname;
    }

    // read the RLGC matrices from a W-element RLGC file
    public final void parseRlgcFile(String fname)
    {

        System.out.println("Parsing RLGC from " + fname);
        try (BufferedReader in = new BufferedReader(new FileReader(fname)))
        {

            String line;
            int i = 0;

            int r, c;
            while ((line = in.readLine()) != null)
            {
                if ((!line.startsWith("*")) && line.trim().length() != 0)
                {
                    if (i == 0) // first line
                    {
                        // A non-integer here throws NumberFormatException, which is caught and
                        // printed, leaving sourceFile unchanged. If N is 0 or negative, no
                        // matrices are allocated, later lines are ignored, and the file still
                        // counts as parsed.
                        order = Integer.valueOf(line.trim());

                        if (order > 0)
                        {
                            loMat = new double[order][order];
                            coMat = new double[order][order];

                            roMat = new double[order][order];
                            goMat = new double[order][order];

                            rsMat = new double[order][order];
                            gdMat = new double[order][order];

                        }
                    }
                    else if (order > 0)
                    {
                        // r: matrix section, c: row within the section
                        r = (i - 1) / order;
                        c = (i - 1) % order;

                        if (r <= 5)
                        {
                            StringTokenizer st = new StringTokenizer(line);
                            int j;
                            for (j = 0; j <= c; j++)
                            {

                                // Throws NoSuchElementException if the row has fewer than c+1
                                // tokens; extra tokens on a line are ignored.
                                double ele = Double.valueOf(st.nextToken());

                                if (r == 0) // Lo
                                {
                                    // Converts back to relative units, so 2.513e-07 becomes about
                                    // 0.2.
                                    loMat[c][j] = ele / permeability;
                                    loMat[j][c] = ele / permeability;
                                    // The flag is set only when the section's last row, the one
                                    // holding the last diagonal element, is reached.
                                    if (c == (order - 1) && j == (order - 1))
                                        loAvailable = true;

                                }
                                else if (r == 1) // Co
                                {
                                    coMat[c][j] = ele / permittivity;
                                    coMat[j][c] = ele / permittivity;
                                    if (c == (order - 1) && j == (order - 1))
                                        coAvailable = true;
                                }
                                else if (r == 2) // Ro
                                {
                                    roMat[c][j] = ele;
                                    roMat[j][c] = ele;
                                    if (c == (order - 1) && j == (order - 1))
                                        roAvailable = true;

                                }
                                else if (r == 3)
                                {
                                    goMat[c][j] = ele;
                                    goMat[j][c] = ele;
                                    if (c == (order - 1) && j == (order - 1))
                                        goAvailable = true;
                                }

                                else if (r == 4)
                                {
                                    rsMat[c][j] = ele;
                                    rsMat[j][c] = ele;
                                    if (c == (order - 1) && j == (order - 1))
                                        rsAvailable = true;

                                }
                                else if (r == 5)
                                {
                                    gdMat[c][j] = ele/permittivity;
                                    gdMat[j][c] = ele/permittivity;
                                    if (c == (order - 1) && j == (order - 1))
                                        gdAvailable = true;
                                }
                            }
                        }
                        else
                            break;
                    }

                    i++; // go to next line
                }
            }
            // Set after end of file or after the break past the sixth section.
            sourceFile = fname;
        }
        catch (Exception ex)
        {
            System.out.println("Error in parsing RLGC file: " + ex.toString());

            return;
        }

    }

    // returns the part before the last '.'
    private static String stringBeforeLastDot(String str)
    {
        // Only the last dot counts, and a name whose only dot is its first character comes back
        // empty.
        int dotPos = -1;
        // "line.model.txt" gives "line.model", and a name with no '.' comes back unchanged.
        for (int i = str.length() - 1; i >= 0; i--)
        {
            if (str.charAt(i) == '.')
            {
                dotPos = i;
                break;
            }
        }
        if (dotPos == -1)
            return (str);
        else
            return (str.substring(0, dotPos));
    }




    /**
     * Does not update sourceFile, which tracks W-element files only.
     */
    public final void exportRlgcModel(String fname)
    {

        // Writes one .MODEL card whose continuation lines begin with "+ ". Lo and Co are written
        // whenever the method passes its check, but Ro, Go, Rs and Gd appear only when their flags
        // are set, unlike exportWElement, which writes zeros. The model name is the file name
        // without its directory and last extension, so "/x/m3.inc" gives "m3".
        String comment = "*";
        String space = "   ";

        if (loAvailable && coAvailable)
        {

            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, new Locale("en", "US"));
            String dateString = df.format(new Date());
            String fileComment = comment + " RLGC parameters generated by TraceAnalyzer, " + dateString;


            String modelName = stringBeforeLastDot(getFname(fname));

            Format AF = new Format(
                    numberFormat);

            try (PrintWriter out = new PrintWriter(new FileWriter(fname)))
            {
                out.println(fileComment);
                out.println(".MODEL " + modelName + " W MODELTYPE=RLGC N=" + order);
                // sample
                // .MODEL M3_2Z W MODELTYPE=RLGC N=2 + Lo= ...


                out.println("+ Lo=");
                for (int r = 0; r < order; r++)
                {
                    out.print("+ ");
                    for (int c = 0; c <= r; c++)
                    {
                        out.print(AF.form(loMat[r][c] * permeability) + space);
                        // double to string, with scientific notation
                    }
                    out.println();
                }

                out.println("+ Co=");
                for (int r = 0; r < order; r++)
                {
                    out.print("+ ");
                    for (int c = 0; c <= r; c++)
                    {
                        out.print(AF.form(coMat[r][c] * permittivity) + space);
                        // double to string, with scientific notation
                    }
                    out.println();
                }

                // A section whose flag is false is left out entirely rather than written as zeros.
                if (roAvailable)
                {
                    out.println("+ Ro=");
                    for (int r = 0; r < order; r++)
                    {
                        out.print("+ ");
                        for (int c = 0; c <= r; c++)
                        {

                            out.print(AF.form(roMat[r][c]) + space);

                        }
                        out.println();
                    }

                }

                if (goAvailable)
                {
                    out.println("+ Go=");
                    for (int r = 0; r < order; r++)
                    {
                        out.print("+ ");
                        for (int c = 0; c <= r; c++)
                        {

                            out.print(AF.form(goMat[r][c]) + space);
                        }
                        out.println();
                    }
                }

                if (rsAvailable)
                {
                    out.println("+ Rs=");
                    for (int r = 0; r < order; r++)
                    {
                        out.print("+ ");
                        for (int c = 0; c <= r; c++)
                        {

                            out.print(AF.form(rsMat[r][c]) +
                                    space);

                        }
                        out.println();
                    }
                }

                if (gdAvailable)
                {
                    out.println("+ Gd=");
                    for (int r = 0; r < order; r++)
                    {
                        out.print("+ ");
                        for (int c = 0; c <= r; c++)
                        {

                            out.print(AF.form(gdMat[r][c]*permittivity)  + space);

                        }
                        out.println();
                    }
                }

                out.println();out.println();
                // space
                out.println(comment + " Example usage of this RLGC model in HSPICE: ");
                out.println(comment + " .inc " + getFname(fname));
                out.print(comment + " W1 N=" + order + " ");
                for (int i = 0; i < order; i++)
                {
                    out.print("in" + (i + 1) + " ");
                }
                out.print("0 ");
                for (int i = 0; i < order; i++)
                {
                    out.print("out" + (i + 1) + " ");
                }
                out.println("0 RLGCmodel=" + modelName + " L=0.02 fgd=0");
                out.println();
                out.close();
            }
            catch (Exception ex)
            {
                System.out.println("Error in exporting RLGC Model file: " + ex.toString());
            }

        }
        else
        {
            System.out.println("Either Lo or Co matrix is not ready");
            return;
        }

    }


    /**
     * Writes the full N-by-N set, not a triangle, with one line per (row, column) pair in
     * row-major order, so N=2 gives four data lines. L and C stay relative, matching the header,
     * which labels them as divided by mu0 and eps0. The "%.5f" format shows five decimals, so a
     * value of 4e-6 prints as 0.00000.
     */
    public final void exportAdsRlgc(String fname)
    {

        String space = "  ";

        // scale factor of Rhf, which is given per sqrt(f_GHz)
        double scale_f_ghz = 1e9; // f = 1e9*f_GHz;
        // A resistance growing as Rs*sqrt(f) with f in Hz equals Rs*sqrt(1e9)*sqrt(f_GHz), so Rs
        // is multiplied by about 31623 when written.
        double scale_Rhf = Math.sqrt(scale_f_ghz);


        // Lo, Co should be available

        if (loAvailable && coAvailable)
        {


            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, new Locale("en", "US"));
            String dateString = df.format(new Date());

            // format the numbers
            Format AF = new Format("%.5f");

            try (PrintWriter out = new PrintWriter(new FileWriter(fname)))
            {
                out.println("BEGIN DSCR(RLGC)");
                out.println("! C[i][j]/eps0 L[i][j]/mu0 Rdc[i][j] Rhf[i][j]/sqrt(f_GHz) G[i][j]/omega*eps0");
                out.println("% C(real) L(real) Rdc(real) Rhf(real) G(real)");
                for (int r = 0; r < order; r++)
                {
                    for (int c = 0; c < order; c++)
                    {

                        // Ro, Rs and Gd that are not available are written as zeros, as in
                        // exportWElement. Gd relative to eps0 divided by 2*pi gives G/(omega*eps0),
                        // because G = Gd*f and omega = 2*pi*f.
                        out.println(AF.form(coMat[r][c])  + space + AF.form(loMat[r][c]) + space + AF.form(roAvailable ? roMat[r][c] : 0.0) + space + AF.form(rsAvailable ? rsMat[r][c]*scale_Rhf : 0.0)  + space + AF.form(gdAvailable ? gdMat[r][c] / (2*Math.PI) : 0.0));

                    }

                }

                out.println("END");
                out.close();
            }
            catch (Exception ex)
            {
                System.out.println("Error in exporting ADS RLGC file: " + ex.toString());

                return;
            }


        }
        else
        {
            System.out.println("Either Lo or Co matrix is not ready");
            return;
        }
    }


    // private methods

    private double[][] copyMatrix(double[][] m)
    {
        // Sets order to m.length as a side effect and copies only the leading m.length columns of
        // each row. A 3-row input makes order 3 even if the other stored matrices are 2 by 2.
        int eig_num = m.length;
        order = eig_num;

        double[][] res = new double[eig_num][eig_num];

        for (int i = 0; i < eig_num; i++)
        {
            for (int j = 0; j < eig_num; j++)
            {
                res[i][j] = m[i][j];
            }

        }

        return res;

    }
}
