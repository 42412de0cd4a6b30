package com.zaldavio.dsp;

import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.hifreq.DataItem;
import com.zaldavio.math.ArrayUtil;

import org.jfree.data.xy.XYSeries;

/**
 * Title:        Even symmetric function fit and extrapolate
 * Description:  Extrapolate the function y(x) to the zero frequency value
 *               of y. The function is assumed to be symmetric about the
 *               origin, i.e., it has either the form Ax + Bx**3 or
 *               A + Bx**2. A least squares fit over the first points gives
 *               the values below the first data point; above it the data
 *               is interpolated.
 */
public class EvenOddFit {
    private double[] xs;
    private double[] ys;
    private Interpolate interp;
    private int order = 5;
    private double coefA = 0.;
    private double coefB = 0.;
    private boolean evenFitted = false;
    private boolean oddFitted = false;

    public EvenOddFit() {
    }
    
    public EvenOddFit(double[] x, double[] y) {
        xs = x.clone();
        ys = y.clone();
        // The interpolator is built on the copies, so changing the caller's arrays later does not
        // affect it.
        interp = new Interpolate(xs, ys);
    }    
    
    /**
     * Do least squares fit of only the given part of the function assumming
     * the function is an even symmetric function, then do the linear
     * interpolation on the given data.
     */
    public final double evenFit(double x) {
        // The fit is computed once and kept in coefA and coefB until oddFit overwrites them. It reads
        // the first order (5) points, so at least that many samples are needed.
        if (!evenFitted) {
            double numA = 0.;
            double denominator = 0.;
            double sumX2 = 0.;
            double sumX4 = 0.;
            double sumX2Y = 0.;

            // Do even fit using only first part of the data.
            for (int i = 0; i < order; i++) {
                numA += ys[i];
                sumX2 += xs[i]*xs[i];
                sumX2Y += xs[i]*xs[i]*ys[i];
                sumX4 += Math.pow(xs[i], 4.);
            }
            // Cramer's rule solves the normal equations for y = A + B*x^2 over the first order
            // points. The denominator is zero when every x^2 in that range is equal.
            denominator = order*sumX4 - sumX2*sumX2;
            coefA = (numA*sumX4 - sumX2*sumX2Y)/denominator;
            coefB = (sumX2Y*order - numA*sumX2)/denominator;
            evenFitted = true;
            oddFitted = false;
        }

        // Once done, Evaluate if below first data point, use even fit, else
        // use interpolation.
        if (x < xs[0])
            return coefA + coefB*x*x;
        else
            return interp.valueAt(x);
    }

    /**
     * Do least squares fit of only the given part of the function assuming
     * the function is an odd symmetric function, then do the linear
     * interpolation on the given data.
     */
    public final double oddFit(double x) {
        if (!oddFitted) {
            // Two terms used in fitting.  Assuming the form f(x) = A*x + B*x^3
            double denominator = 0;
            double sumX = 0.;
            double sumX3 = 0.;
            double sumXY = 0.;
            double sumXY3 = 0.;
            double sumX6 = 0.;

            // Do odd fit using only first part of the data.
            for (int i = 0; i < order; i++) {
                sumXY += xs[i]*ys[i];
                // sumX collects the sum of x^2 and sumX3 the sum of x^4, which are the
                // normal-equation terms for A*x + B*x^3.
                sumX += xs[i]*xs[i];
                sumX3 += Math.pow(xs[i], 4.);
                sumXY3 += Math.pow(xs[i], 3)*ys[i];
                sumX6 += Math.pow(xs[i], 6.);
            }
            // Cramer's rule is applied to [sum x^2, sum x^4; sum x^4, sum x^6][A; B] = [sum xy,
            // sum x^3y].
            denominator = sumX*sumX6 - sumX3*sumX3;
            coefA = (sumXY*sumX6 - sumX3*sumXY3)/denominator;
            coefB = (sumX*sumXY3 - sumXY*sumX3)/denominator;
            oddFitted = true;
            evenFitted = false;
        }

        // Once done, Evaluate if below first data point, use odd fit, else
        // use interpolation.
        if (x < xs[0]) {
            return coefA*x + coefB*x*x*x;
        }
        else {
            return interp.valueAt(x);
        }
    }
    
    // Does test by trying to rebuild a data set.
    public static void main(String[] argv) {
        String fileName = 
            "D:\\temp\\2P2N.S1";
        EvenOddFit fitFunction = new EvenOddFit();

        double testGamma = 0.5;
        int testPoints = 4;
        int testOrder = 1;
        
        // Read in a Touchstone file to test interpolation and extrapolation.
        DataItem item = new DataItem();
        item.parseTouchstone(fileName);
        item.reScaleFreq();
        double freqScale = item.getFreqScale();
        double[] xValues = item.getFreqSeries();

        Complex[] yValues = item.getS(1);
        double[] testX = ArrayUtil.subArray(xValues, testPoints);
        double[] realY = ArrayUtil.subArray(ArrayUtil.getRealPart(yValues), testPoints);
        // Separate instances are used for the real and imaginary parts, each with its own cached
        // fit.
        EvenOddFit realFunction = new EvenOddFit(testX, realY);
        double[] imagY = ArrayUtil.subArray(ArrayUtil.getImagPart(yValues), testPoints);
        EvenOddFit imagFunction = new EvenOddFit(testX, imagY);

        XYSeries interpTest[] = new XYSeries[4];
        interpTest[0] = new XYSeries("Real function (base)");
        interpTest[1] = new XYSeries("Imag function (base)");
        interpTest[2] = new XYSeries("Real function extrapolated");
        interpTest[3] = new XYSeries("Imag function extrapolated");

        double[] fitX = realFunction.xs;
        for (int i = 0; i < fitX.length; i++) {
            interpTest[0].add(fitX[i], realFunction.ys[i]);
            interpTest[1].add(fitX[i], imagFunction.ys[i]);
        } 

        // Sample at half the data spacing from zero up to the last point.
        double additionalOctaves = 0.5;
        // The step is half of the first spacing. For fitX = {1, 2, 3, 4}, step is 0.5 and steps is
        // 9, covering x = 0 to 4.
        double step = (fitX[1] - fitX[0])*additionalOctaves;
        int steps = (int)Math.floor(fitX[fitX.length - 1]/step) + 1;

        for (int i = 0; i < steps; i++) {
            double x = i*step;
            interpTest[2].add(x, realFunction.evenFit(x));
            interpTest[3].add(x, imagFunction.oddFit(x));
        } 

        JfPlotFrame.setXTitle("x");
        JfPlotFrame.setYTitle("y");
        JfPlotFrame frame = new JfPlotFrame(interpTest);
        frame.setTitle("Extrapolation Test");
        frame.setVisible(true);
    }
}
