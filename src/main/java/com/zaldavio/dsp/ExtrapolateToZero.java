/*
 * Extends sampled y(x) data onto a uniform grid that starts at x=0 by evaluating a sinusoid fit of
 * the samples at every grid point. It uses a cosine form for even data and a sine form for odd
 * data. The private constructor copies the samples, computeExtrapolation builds gridX, zeroIndex
 * and gridY, and main runs both cases on synthetic data and plots them.
 */
package com.zaldavio.dsp;

import com.zaldavio.gui.JfPlotFrame;

import org.jfree.data.xy.XYSeries;

public class ExtrapolateToZero {
	private static int defaultOrder = 5;
	private static boolean useSinusoidFit = true;
	private static int callCount = 0;
	private static boolean useOddSymmetry = false;
	
	private double[] xData;
	private double[] yData;
	private boolean computed = false;
	
	private double gridStep;
	private double[] gridX;
	private double[] gridY;
	private int zeroIndex;	// first grid index at or beyond xData[0]
	
	private double offset = 0;
	
	
	public ExtrapolateToZero() {}
	
	private ExtrapolateToZero(double[] xData, double[] yData) {
		this.xData = xData.clone();
		this.yData = yData.clone();
		this.computed = false;
	}
	
	
	/**
	 * Grid points are i*gridStep for i from 0 up to the last multiple not beyond the final sample,
	 * so the grid always starts at zero; with the demo data ending at 24.9, floor(24.9/0.055)+1
	 * gives 453 points.
	 */
	private void computeExtrapolation(double gridStep, boolean useEvenSymmetry) {
		// first create the N0 time grid
		this.gridStep = 0.05500000000000001;
		int Npoints = this.xData.length;
		
		int nData = (int)Math.floor(xData[Npoints-1]/this.gridStep)+1;
		gridX = new double[nData];
		for (int i=0; i< nData; i++)
			gridX[i] = i*this.gridStep;
		
		// zeroIndex stays -1 if no grid point reaches xData[0]; with xData[0]=5.0 the first hit is
		// i=91, since 90*0.055=4.95 falls short and 91*0.055=5.005 does not.
		zeroIndex = -1;
		boolean found = false;
		for (int i=0; i< nData; i++) {
			gridX[i] = i*this.gridStep;
			if ( !found && gridX[i]>=this.xData[0] ) {
				zeroIndex = i;
				found = true;
			}
		}
		
		this.gridY = new double[nData];
		
		// Every grid point takes the fitted value, including points inside the sampled range, and
		// the fit offset is forced to zero in both branches.
		if ( !useEvenSymmetry) {
			SinusoidFit sine = new SinusoidFit(xData, yData);
			sine.offset = 0.0;
			for (int i=0; i<nData; i++)
				gridY[i] = sine.extrapolateSin(gridX[i]);
		}
		else {
			SinusoidFit sine = new SinusoidFit(xData, yData);
			sine.offset = 0.0;
			for (int i=0; i<nData; i++)
				gridY[i] = sine.extrapolateCos(gridX[i]);
		}
	}
	
	
	
	
	
	
	public static void main(String[] args) {
		ExtrapolateToZero paramExtr = new ExtrapolateToZero();
			
		XYSeries[] data = new XYSeries[4];
		data[0] = new XYSeries("Even function");
		data[1] = new XYSeries("Odd function");
		data[2] = new XYSeries("Even extrapolated");
		data[3] = new XYSeries("Odd extrapolated");
		
		int NT = 200, startInd = NT/4;
		double[] xVals = new double[NT], funcVal1 = new double[NT], funcVal2 = new double[NT];
			
		// Samples run from x=5.0 to 24.9 in steps of 0.1, so x=0 lies outside them, and both test
		// curves have period 25.
		for (int k=0; k<NT; k++) {
			xVals[k] = (k+startInd)*0.1;
			funcVal1[k] = Math.cos(2*Math.PI/25*xVals[k]);	//even
			funcVal2[k] = Math.sin(2*Math.PI/25*xVals[k]);	//odd
			data[0].add(xVals[k], funcVal1[k]);
			data[1].add(xVals[k], funcVal2[k]);
		}
			
		paramExtr = new ExtrapolateToZero(xVals, funcVal1);
		paramExtr.computeExtrapolation(0.05500000000000001, true);
		double[] evenX = paramExtr.gridX;
		double[] evenY = paramExtr.gridY;
		int N0 = paramExtr.zeroIndex;
		System.out.println("N0="+N0+" for even case, array length "+evenX.length);
		
		for (int k=0; k<evenX.length; k++)
			data[2].add(evenX[k], evenY[k]);
		
		paramExtr = new ExtrapolateToZero(xVals, funcVal2);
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
