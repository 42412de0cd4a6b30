/*
 * Stand-in for the Jampack complex matrix class (see Z), with the members this project calls.
 * Indices are 0-based, as the callers pass them.
 */
package Jampack;

public class Zmat
{
    double[][] re;
    double[][] im;

    public Zmat(Z[][] a)
    {
        re = new double[a.length][a[0].length];
        im = new double[a.length][a[0].length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[0].length; j++)
            {
                re[i][j] = a[i][j].re;
                im[i][j] = a[i][j].im;
            }
    }

    public Zmat(double[][] a)
    {
        re = new double[a.length][];
        im = new double[a.length][a[0].length];
        for (int i = 0; i < a.length; i++)
            re[i] = a[i].clone();
    }

    public double[][] getRe()
    {
        double[][] r = new double[re.length][];
        for (int i = 0; i < re.length; i++)
            r[i] = re[i].clone();
        return r;
    }

    public Z[][] getZ()
    {
        Z[][] z = new Z[re.length][re[0].length];
        for (int i = 0; i < re.length; i++)
            for (int j = 0; j < re[0].length; j++)
                z[i][j] = new Z(re[i][j], im[i][j]);
        return z;
    }

    /** The submatrix of the given rows and columns. */
    public Zmat get(int[] rows, int[] cols)
    {
        Z[][] z = new Z[rows.length][cols.length];
        for (int i = 0; i < rows.length; i++)
            for (int j = 0; j < cols.length; j++)
                z[i][j] = new Z(re[rows[i]][cols[j]], im[rows[i]][cols[j]]);
        return new Zmat(z);
    }
}
