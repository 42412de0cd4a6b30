package com.zaldavio.pcbdata;

/** 
 * function:        GaussQuadrature.java 
 * description:     Compute the quadrature nodes & weights
 *                  along a line segment.
 */

public final class GaussQuadrature
{
    //
    // holds the end points of the line
    private double x0, y0, x1, y1;
    //
    // holds the number of points 
    private int count;
    //
    // holds the nodes/points
    private Point[] nodes;
    //
    // holds the weights
    private double weights[];
    //
    // selects the integration rule
    private int rule = 0;

    private static int 
	GAUSS_CHEBYSHEV = 0, 
	MIDPOINT        = 1;

    public GaussQuadrature()
    {
	x0 = 0.0;
	y0 = 0.0;
	x1 = 0.0;
	y1 = 0.0;
        count = 0;
	nodes = null;
	weights = null;
    }

    public GaussQuadrature(double xa, double ya, double xb, double yb, int gaussCount)
    {
	x0 = xa;
	y0 = ya;
	x1 = xb;
	y1 = yb;
	count = gaussCount;

	computeNodes();	
    }

    /**
     * Fills count nodes and weights; count 0 gives empty arrays, and the default constructor
     * leaves both null.
     */
    private void computeNodes()
    {
	double theta[] = new double[count];
	double x, y;
	double len;

	nodes   = new Point[count];
	weights = new double[count];
	//
	// Compute the length of the line
	//
	Point start = new Point(x0, y0);
	Point end = new Point(x1, y1);
	len = java.lang.Math.sqrt((start.x-end.x)*(start.x-end.x)
				  + (start.y-end.y)*(start.y-end.y));
	
	//
	// Gaussian integration 
	// 
	if (rule == GAUSS_CHEBYSHEV)
	{
	    for (int i = 0; i < count; i++)
	    {
		//
		// Chebyshev nodes on [-1, 1]
		theta[i] = java.lang.Math.cos((2.0*i+1.0)*Math.PI/2.0/count);
		//
		// points on the line
		x = 0.5*(x1-x0)*theta[i] + 0.5*(x1+x0);
		y = 0.5*(y1-y0)*theta[i] + 0.5*(y1+y0); 

		nodes[i] = new Point(x, y);
	    }
	    for (int i = 0; i < count; i++)
	    {
		double fx = 1.0;
		for (int j = 0; j < count; j++)
		    if (j != i)
			fx *= 2.0*java.lang.Math.abs(theta[i]-theta[j]);
		// For count 2 the product is 2 * 1.414, about 2.83, so each weight is about 0.088 * len.
		weights[i] = (len/4.0/fx);
	    }      
	    return;
	}
	if (rule == MIDPOINT)
	{
	    for (int i = 0; i < count; i++)
	    {
		// For count 4 the points sit at 0.125, 0.375, 0.625 and 0.875 of the way along.
		x = x0 +  (x1-x0)*(((double)i)+0.5)/((double) count);
		y = y0 +  (y1-y0)*(((double)i)+0.5)/((double) count);
		nodes[i] = new Point(x, y);
		// Each weight is half the length of one of the count sub-segments.
		weights[i] = len/((double)count)/2.0;
	    }
	}
    }
    
    public final Point[] getNodes()
    {
	return nodes;
    }

    public final double[] getWeights() 
    {
	return weights;
    }
}
