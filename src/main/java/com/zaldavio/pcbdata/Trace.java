/*
 * Stores one rectangle as a base, a thickness and a top derived from them, along with an index and
 * a grounded flag.
 */
package com.zaldavio.pcbdata;

/** 
 * This is a small class to store a rectangle coordinates.
 */
public final class Trace
{
    /**
     * top always equals base plus thickness; it is computed in each constructor, and no method
     * changes base or thickness afterwards.
     */
    private double base, top, thickness;
    private int index;
    private boolean grounded;

    public Trace()
    {
	base = 0.0;
	thickness = 1.0;
	computeTop();
	index = 0;
	grounded = false;
    }

    public Trace (int i, double pb, double gap, double wd, boolean grounded)
    {
        index = i;
	// The base sits gap above pb: with pb 10, gap 2 and wd 3, base is 12 and top is 15.
	base = pb+gap;
	thickness = wd;
	computeTop();
	this.grounded = grounded;
    }

    public final int getIndex() { return index; }
    public final double getBase() { return base; }
    public final double getTop()  { return top;  }
    public final double getThickness()  { return thickness;  }

    public final boolean isGrounded() { return grounded; }

    public final void setGrounded(boolean grounded) { this.grounded = grounded; }
    
    private void computeTop() { top = base + thickness; }
}
