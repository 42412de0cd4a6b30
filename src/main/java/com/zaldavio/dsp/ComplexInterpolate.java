package com.zaldavio.dsp;

import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.math.Arithmetic;

import org.jfree.data.xy.XYSeries;

/**
 * Title:        Complex Interpolation.
 * Description:  Interpolates complex data for a single point.
 */
public class ComplexInterpolate {
    // Use an interpolation of either linear, sinc, Pade or trigonometric
    private double[] xs; // independent variable
    private Complex[] ys;
    private PadeInterp realPade = null;
    private PadeInterp imagPade = null;
    private int count;
    private int cachedIndex = -1;
    private int searchWindow = 3;
    private double lastX = 0.;

    public ComplexInterpolate() {}
    
    /**
     * The arrays are copied. If the lengths differ, count stays 0 and only a message is printed.
     * The cache is reset so no search reuses an index from other data.
     */
    private ComplexInterpolate(double[] x, Complex[] y) {
        xs = x.clone();
        ys = y.clone();
        if (xs.length != ys.length) {
            System.out.println(
                "x and y arrays have unequal length!");
        }
        else {
            count = Math.min(xs.length, ys.length);
        }
        cachedIndex = -1;  // Needed to reset caches
        lastX = 0.;
    }

    /**
     * Does interpolation of y-value for given x-value.  Performes various
     * types of interpolation in the routine: 0 linear, 1 and 3 sinc,
     * 2 Pade, 4 trigonometric.  Any other type gives zero.
     */
    private Complex interpolateAt(double x, int INTERP_TYPE) {
        Complex answer = new Complex(0.);
        switch (INTERP_TYPE) {
        case 0:
            answer = linearInterpolation(x);
            break;
        case 1:
            answer = sincInterpolate(x);
            break;
        case 2:
            answer = padeInterpolate(x);
            break;
        case 3:
            answer = sincInterpolate(x);
            break;
        case 4:
            answer = trigInterp(x);
            break;
        default:
            break;
        }
        return answer;
    }
    
    /**
     * Does linear interpolation of the complex value at x.  The index found
     * on the previous call is used to narrow the search.
     */
    private Complex linearInterpolation(double x) {
        // The search direction follows the order of the end points, so descending x data is also
        // handled.
        boolean ascend = false;
        if (xs[count - 1] >= xs[0])
            ascend = true;

        // Values of x outside the sample range are clamped to the first or last y rather than
        // extrapolated.
        if (ascend ? x <= xs[0] : x >= xs[0]) {
            return ys[0];
        }
        if (ascend ? x >= xs[count - 1] : x <= xs[count - 1]) {
            return ys[count - 1];
        }

        int lo = -1;
        int hi = count;

        // The index is scaled by (x - xs[0])/(lastX - xs[0]), which assumes roughly even spacing,
        // and then bisection runs in a window of 2*searchWindow. For example, with cachedIndex 10
        // and x twice as far from xs[0] as lastX, lo is 17 and hi is 23. A window that leaves the
        // samples or misses x gives way to the whole range.
        if (cachedIndex>=0) {
            lo = (int)(cachedIndex*
                       (1.+(x-lastX)/(lastX-xs[0]))) - searchWindow;
            hi = lo + 2*searchWindow;
            if (lo < 0 || hi < 0 || hi > count - 1 || (x >= xs[lo]) != ascend || (x >= xs[hi]) == ascend) {
                lo = -1;
                hi = count;
            }
        }    

        int i, index;
        // For ascending data the loop keeps xs[lo] <= x < xs[hi] and stops when the two indices
        // are adjacent.
        while (hi - lo > 1) {
            i = (hi + lo)/2;
            if ((x >= xs[i]) && ascend || (x < xs[i]) && !ascend)
                lo = i;
            else
                hi = i;
        }
        index = lo;
        lastX = x;
        cachedIndex = index;

        // This evaluates ys[lo] + (ys[lo+1] - ys[lo])*t, where t is x's fraction of the interval.
        // Halfway between two samples it gives their average.
        return ys[index + 1].subtract(ys[index]).scale(
            (x - xs[index])/(xs[index + 1] - xs[index])).add(
             ys[index]);
    }

    /**
     * Does a direct sinc interpolation of the function using the spacing of
     * the first two samples.
     */
    private Complex sincInterpolate(double x) {
        // This is a Whittaker-Shannon sum. It assumes uniform spacing taken from the first two
        // samples, and every sample contributes, so each call costs O(n).
        Complex answer = new Complex(0.);

        double sampleSpacing = xs[1] - xs[0];
        for (int i = 0; i < xs.length; i++) {
            answer = ys[i].scale(Arithmetic.sinc(
                (x - xs[i])/sampleSpacing)).add(answer);
        }
        return answer;
    }
    
    /**
     * Does Pade interpolation on the real and imaginary parts separately to
     * exactly interpolate the points.
     */
    private Complex padeInterpolate(double x) {
        // Create a pade object on the fly.  If this object has been created,
        // use the old object.
        if (realPade == null || imagPade == null) {
            double[] realYs = new double[count];
            double[] imagYs = new double[count];
            for (int i = 0; i < count; i++) {
                realYs[i] = ys[i].real();
                imagYs[i] = ys[i].imag();
            }
            realPade = new PadeInterp(xs, realYs);
            imagPade = new PadeInterp(xs, imagYs);
        }

        double realPart = realPade.interpolate(x);
        double imagPart = imagPade.interpolate(x);
        return new Complex(realPart, imagPart);
    }

    /**
     * Does trigonometric interpolation to interpolate the data points.  Requires
     * the data to be sampled finely enough to catch the shape of the function.
     */
    private Complex trigInterp(double x) {
        // Each sinc term is also multiplied by the phase exp(-i*pi*(x - xs[i])/h), where h is the
        // spacing of the first two samples.
        double sampleSpacing = xs[1] - xs[0];
        Complex complexExp = new Complex(1.);
        
        Complex answer = new Complex(0.);
        for (int i = 0; i < xs.length; i++) {
            Complex realPart = new Complex(
                Math.cos(Math.PI*(x - xs[i])/sampleSpacing),
                -Math.sin(Math.PI*(x - xs[i])/sampleSpacing)) ;
            answer = ys[i].multiply(realPart).scale(Arithmetic.sinc(
                (x - xs[i])/sampleSpacing)).add(answer);
        }
        return answer;
    }
    
    public static void main(String[] args) {
        ComplexInterpolate test = new ComplexInterpolate();

        int orders = 3;
        double testF = 1.;
        double a0 = Arithmetic.factorial(2);
        Complex K0 = new Complex(0.);
        Complex K1 = new Complex(0.);
        Complex K2 = new Complex(0.);
        Complex K3 = new Complex(0.);
        Complex K = new Complex(a0);
        
        XYSeries realTestFunc[], imagTestFunc[];

        // Select the test function indices for display.
        int outerTestFunc = 0;
        int innerTestFunc = 1;
        int linearInter = 2;
        int splineInter = 3;
        int padeInter = 4;
        realTestFunc = new XYSeries[5];
        realTestFunc[0] = new XYSeries("Original Data (Real)");
        realTestFunc[1] = new XYSeries("Sinc Interpolate (Real)");
        realTestFunc[2] = new XYSeries("Linear interpolated (Real)");
        realTestFunc[3] = new XYSeries("Spline interpolated (Real)");
        realTestFunc[4] = new XYSeries("Pade interpolated (Real)");
        imagTestFunc = new XYSeries[5];
        imagTestFunc[0] = new XYSeries("Original Data (Imag)");
        imagTestFunc[1] = new XYSeries("Sinc Interpolate (Imag)");
        imagTestFunc[2] = new XYSeries("Linear interpolated (Imag)");
        imagTestFunc[3] = new XYSeries("Spline interpolated (Imag)");
        imagTestFunc[4] = new XYSeries("Pade interpolated (Imag)");

        // Generate test function data.
        double[] x = new double[256];
        Complex[] y = new Complex[256];
        for (int i = 0; i < 256; i++) {
            x[i] = i/256.;
            Complex s = new Complex(1., 2.*Math.PI*x[i]);
            // The test data is 2/(1 + j*2*pi*x)^3 on 256 points in [0, 1).
            y[i] = K.divide(Complex.pow(s, 3.));
            realTestFunc[outerTestFunc].add(x[i], y[i].real());
            imagTestFunc[outerTestFunc].add(x[i], y[i].imag());
        }

        // Set up the interpolation routine to use.
        test = new ComplexInterpolate(x, y);

        int points = 800;
        double[] xInterp = new double[points + 1];
        Complex[] sinc = new Complex[points + 1];
        Complex[] linInterp = new Complex[points + 1];
        Complex[] spline = new Complex[points + 1];
        Complex[] pade = new Complex[points + 1];

        // There are 801 evaluation points, from 0 up to the last sample x (255/256).
        double dx = x[x.length - 1]/points;
        for (int i = 0; i < points + 1; i++) {
            xInterp[i] = i*dx;

            sinc[i] = test.interpolateAt(xInterp[i], 3);
            linInterp[i] = test.interpolateAt(xInterp[i], 0);
            spline[i] = test.interpolateAt(xInterp[i], 1);
            pade[i] = test.interpolateAt(xInterp[i], 2);
        }

        for (int i = 0; i < xInterp.length; i++) {
            realTestFunc[innerTestFunc].add(
                xInterp[i], sinc[i].real());
            imagTestFunc[innerTestFunc].add(
                xInterp[i], sinc[i].imag());

            realTestFunc[linearInter].add (
                xInterp[i], linInterp[i].real());
            imagTestFunc[linearInter].add (
                xInterp[i], linInterp[i].imag());

            realTestFunc[splineInter].add (
                xInterp[i], spline[i].real());
            imagTestFunc[splineInter].add (
                xInterp[i], spline[i].imag());

            realTestFunc[padeInter].add (
                xInterp[i], pade[i].real());
            imagTestFunc[padeInter].add (
                xInterp[i], pade[i].imag());
        }

        JfPlotFrame.setXTitle("X value");
        JfPlotFrame.setYTitle("Y value");
        JfPlotFrame frame = new JfPlotFrame(realTestFunc);
        frame.setTitle("Test interpolation routine (Real)");
        frame.setVisible(true);

        frame = new JfPlotFrame(imagTestFunc);
        frame.setTitle("Test interpolation routine (Imag)");
        frame.setVisible(true);
    }
}
