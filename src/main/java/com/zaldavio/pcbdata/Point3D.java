/*
 * Holds three coordinates set once by a constructor, the origin when no arguments are given, and
 * returns them unchanged.
 */
package com.zaldavio.pcbdata;

public final class Point3D
{
    private double x, y, z;

    public Point3D()
    // constructor without argument
    {
	x = 0.0;
	y = 0.0;
	z = 0.0;
    }

    public Point3D(double a, double b, double c)
    {
	x = a;
	y = b;
	z = c;
    }

    public final double getX() { return x; }
    public final double getY() { return y; }
    public final double getZ() { return z; }
}
