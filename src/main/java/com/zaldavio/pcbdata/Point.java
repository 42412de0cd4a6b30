package com.zaldavio.pcbdata;

/**
 * A point of the cross-section plane; the fields are read directly.
 */
public final class Point
{
    public double x;
    public double y;

    public Point(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
