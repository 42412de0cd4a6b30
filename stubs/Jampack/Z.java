/*
 * Stand-in for the Jampack complex number class, which no package registry serves. It holds the
 * members that this project calls, written from those calls. Every operation writes its result
 * into this object and returns it; each one reads its arguments first, so an argument may be this
 * object itself.
 */
package Jampack;

public class Z
{
    public double re;
    public double im;

    public Z()
    {
    }

    public Z(double re)
    {
        this.re = re;
    }

    public Z(double re, double im)
    {
        this.re = re;
        this.im = im;
    }

    public Z(Z z)
    {
        re = z.re;
        im = z.im;
    }

    private Z set(double r, double i)
    {
        re = r;
        im = i;
        return this;
    }

    public Z Eq(Z a)
    {
        return set(a.re, a.im);
    }

    public Z Plus(Z a, Z b)
    {
        return set(a.re + b.re, a.im + b.im);
    }

    public Z Minus(Z a, Z b)
    {
        return set(a.re - b.re, a.im - b.im);
    }

    public Z Times(Z a, Z b)
    {
        return set(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
    }

    public Z Times(double a, Z b)
    {
        return set(a * b.re, a * b.im);
    }

    public Z Div(Z a, Z b) throws JampackException
    {
        double d = b.re * b.re + b.im * b.im;
        if (d == 0.0)
            throw new JampackException("Divide by zero.");
        return set((a.re * b.re + a.im * b.im) / d, (a.im * b.re - a.re * b.im) / d);
    }

    public Z Div(Z a, double b) throws JampackException
    {
        if (b == 0.0)
            throw new JampackException("Divide by zero.");
        return set(a.re / b, a.im / b);
    }

    /** The principal square root: its real part is not negative. */
    public Z Sqrt(Z a)
    {
        double m = abs(a);
        double r = Math.sqrt((m + Math.abs(a.re)) / 2.0);
        if (r == 0.0)
            return set(0.0, 0.0);
        if (a.re >= 0.0)
            return set(r, a.im / (2.0 * r));
        return set(Math.abs(a.im) / (2.0 * r), a.im >= 0.0 ? r : -r);
    }

    public static double abs(Z z)
    {
        return Math.hypot(z.re, z.im);
    }
}
