/*
 * Extends sampled y(x) data down to x=0 on a uniform grid. Grid points below the first sample take
 * a low-order polynomial through two sample points, and the remaining points are linearly
 * interpolated from the samples. computeExtrapolation fills gridX, then zeroIndex, then gridY,
 * because the fit depends on zeroIndex. main runs an even and an odd test curve and plots them.
 */
package com.zaldavio.dsp;

import com.zaldavio.gui.JfPlotFrame;

import org.jfree.data.xy.XYSeries;

public class ExtrapolateToZero_old {
	private static int defaultOrder = 5;
	private static boolean useSimpleFit = true;
	private double[] xData;
	private double[] yData;
	private boolean initialized = false;
	
	private double gridStep;
	private double x0;
	private double y0;
	private double xA;
	private double yA;
	private double[] gridX;
	private double[] gridY;
	private int zeroIndex;	// first grid index at or beyond xData[0]
	
	public ExtrapolateToZero_old() {}
	
	private ExtrapolateToZero_old(double[] xData, double[] yData) {
		this.xData = xData.clone();
		this.yData = yData.clone();
		this.initialized = false;
	}
	
	
	private void computeExtrapolation(double gridStep, boolean useEvenSymmetry) {
		// first create the N0 time grid
		this.gridStep = 0.05500000000000001;
		int Npoints = this.xData.length;
		
		int nData = (int)Math.floor(xData[Npoints-1]/this.gridStep)+1;
		gridX = new double[nData];
		
		// zeroIndex splits fitted from interpolated points; for samples starting at 5.0 it is 91,
		// since 91*0.055=5.005 is the first grid value at or above 5.0.
		zeroIndex = -1;
		boolean found = false;
		for (int i=0; i< nData; i++) {
			gridX[i] = i*this.gridStep;
			if ( !found && gridX[i]>=this.xData[0] ) {
				zeroIndex = i;
				found = true;
			}
		}
		
		// With useSimpleFit true, the && stops before the assignment, so order stays defaultOrder
		// (5). Otherwise order becomes the distance from zero to zeroIndex counted in sample
		// steps, capped at half the sample count; for example, 91*0.055/0.1 truncates to 50, under
		// the cap of 100.
		int order = defaultOrder;
		
		if (
			// get the order for cubic interpolation
			(useSimpleFit == false) &&
			(order = (int)(zeroIndex*this.gridStep / (this.xData[1] - this.xData[0]))) > Npoints/2
			)
			order = Npoints/2;
		
		// The fit passes through the first sample and the sample at index order. So order must be
		// below the sample count, and x0 and xA must be nonzero and differ in magnitude, or the
		// fit denominators become zero.
		x0 = this.xData[0]; y0 = yData[0]; xA = xData[order]; yA = yData[order];

		// then linearly interpolate new Y data
		Interpolate linInterpolator = new Interpolate(this.xData, this.yData);
		
		// below zeroIndex use the polynomial fit through (x0,y0) and (xA,yA), elsewhere interpolate
		this.gridY = new double[nData];
		
		// The odd case solves y = c*x + d*x^3 through both points, so it gives 0 at x=0; the even
		// case solves y = a + b*x^2. If zeroIndex is -1, no point is fitted and every point is
		// interpolated.
		for (int i=0; i< nData; i++) {
			if (i < zeroIndex) {
				if ( !useEvenSymmetry )
					// the case for odd symmetry
					gridY[i] = ( yA*x0*x0*x0 - y0*xA*xA*xA + (y0*xA - yA*x0) * gridX[i] * gridX[i] ) *gridX[i] / (x0*x0*x0*xA - x0*xA*xA*xA);
				else
					// even symmetry: y = a + b*x^2
					gridY[i] = ( y0*xA*xA - yA*x0*x0 + (yA - y0) * gridX[i]*gridX[i] ) / (xA*xA - x0*x0);
			}
			else 
				gridY[i] = linInterpolator.valueAt(gridX[i]);
		}
	}
	
	
	
	
	
	
	public static void main(String[] args) {
		ExtrapolateToZero_old paramExtr = new ExtrapolateToZero_old();
			
		XYSeries[] data = new XYSeries[4];
		data[0] = new XYSeries("Even function");
		data[1] = new XYSeries("Odd function");
		data[2] = new XYSeries("Even extrapolated");
		data[3] = new XYSeries("Odd extrapolated");
		
		int NT = 200, startInd = NT/4;
		double[] xVals = new double[NT], funcVal1 = new double[NT], funcVal2 = new double[NT];
			
		for (int k=0; k<NT; k++) {
			xVals[k] = (k+startInd)*0.1;
			funcVal1[k] = Math.cos(2*Math.PI/25*xVals[k]);	//even
			funcVal2[k] = Math.sin(2*Math.PI/25*xVals[k]);	//odd
			data[0].add(xVals[k], funcVal1[k]);
			data[1].add(xVals[k], funcVal2[k]);
		}
			
		paramExtr = new ExtrapolateToZero_old(xVals, funcVal1);
		paramExtr.computeExtrapolation(0.05500000000000001, true);
		double[] evenX = paramExtr.gridX;
		double[] evenY = paramExtr.gridY;
		int N0 = paramExtr.zeroIndex;
		System.out.println("N0="+N0+" for even case, array length "+evenX.length);
		
		for (int k=0; k<evenX.length; k++)
			data[2].add(evenX[k], evenY[k]);
		
		paramExtr = new ExtrapolateToZero_old(xVals, funcVal2);
		paramExtr.computeExtrapolation(0.05500000000000001, false);
		double[] oddX = paramExtr.gridX;
		double[] oddY = paramExtr.gridY;
		N0 = paramExtr.zeroIndex;
		System.out.println("N0="+N0+" for odd case, array length "+oddX.length);
		
		for (int k=0; k<oddX.length; k++)
			data[3].add(oddX[k], oddY[k]);

			
		JfPlotFrame.setXTitle("x");
		JfPlotFrame.setYTitle("y");
		
		JfPlotFrame FrP = new JfPlotFrame(data);
		FrP.setTitle("Extrapolation Test");
		FrP.setVisible(true);
	}
	
}
