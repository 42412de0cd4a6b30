/*
 * Stand-in for the Jampack inverse (see Z): Gauss-Jordan elimination with partial pivoting.
 */
package Jampack;

/**
 * Each row swap, scaling and elimination on the copied matrix is applied alike to an identity
 * matrix, which thereby becomes the inverse; a zero pivot throws.
 */
public class Inv
{
    public static Zmat o(Zmat a) throws JampackException
    {
        int n = a.re.length;
        if (n != a.re[0].length)
            throw new JampackException("Matrix is not square.");
        Z[][] m = a.getZ();
        Z[][] inv = new Z[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                inv[i][j] = new Z(i == j ? 1.0 : 0.0);
        Z f = new Z();
        Z t = new Z();
        for (int c = 0; c < n; c++)
        {
            int p = c;
            for (int r = c + 1; r < n; r++)
                if (Z.abs(m[r][c]) > Z.abs(m[p][c]))
                    p = r;
            if (Z.abs(m[p][c]) == 0.0)
                throw new JampackException("Matrix is singular.");
            Z[] s = m[p]; m[p] = m[c]; m[c] = s;
            s = inv[p]; inv[p] = inv[c]; inv[c] = s;
            Z pivot = new Z(m[c][c]);
            for (int j = 0; j < n; j++)
            {
                m[c][j].Div(m[c][j], pivot);
                inv[c][j].Div(inv[c][j], pivot);
            }
            for (int r = 0; r < n; r++)
            {
                if (r == c)
                    continue;
                f.Eq(m[r][c]);
                for (int j = 0; j < n; j++)
                {
                    m[r][j].Minus(m[r][j], t.Times(f, m[c][j]));
                    inv[r][j].Minus(inv[r][j], t.Times(f, inv[c][j]));
                }
            }
        }
        return new Zmat(inv);
    }
}
