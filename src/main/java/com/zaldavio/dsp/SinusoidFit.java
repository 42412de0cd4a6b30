package com.zaldavio.dsp;

import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.hifreq.DataItem;
import com.zaldavio.math.ArrayUtil;

import org.jfree.data.xy.XYSeries;

/**
 * Fits one sinusoid about a fixed offset to sampled data and uses it only for x below the first
 * sample. Every other x goes to the interpolator.
 */
public class SinusoidFit {

    private boolean verbose = true;
    private double magnitude;
    private double span;
    double offset = 0.0;
    private Interpolate interpolator;
    private double spanRatio=0.2; // search window size
    private int gridSize=201; // grid size in searching
    private double[] xValues;
    private double[] yValues;
    private double altMagnitude;
    private boolean altMode=false; // use alternate magnitude
    private boolean sineFitted=false; // trigger for extrapolateSin()
    private boolean cosineFitted=false; // trigger for extrapolateCos()
    
    
    public SinusoidFit() {
    }
    /**
     * Both arrays are cloned, so later changes to the caller's arrays do not affect the fit. The
     * interpolator is built on the copies.
     */
    public SinusoidFit(double[] xValues, double[] yValues) {
       this.xValues=xValues.clone();
       this.yValues=yValues.clone();
       interpolator=new Interpolate(this.xValues,this.yValues);
    }

    /**
     * The fit runs on the first call only and is then cached through sineFitted. It overwrites the
     * magnitude and span fields, which extrapolateCos also writes, so each clears the other's flag.
     */
    public final double extrapolateSin( double a0 )
    {
       // Extrapolates for sin(a0) if it's outside the x range. This is done independently
       // of the regular interpolation scheme.
       //
       //Calculate the sin coefficient
       if (!sineFitted){
          double xc1, xc2;
          int Nc;
          double S;
          int crossings=0;
          xc1 = xc2 = 0;
          S = 0;
          // If no later sample deviates more from offset than the first one, Nc keeps this default
          // of 10, or the last index of fewer samples.
          Nc = Math.min(10, yValues.length-1);
          // This scan finds the largest deviation from offset (S at index Nc) and the first two
          // sign changes of y-offset. It stops at the second crossing, so Nc only covers samples
          // up to there.
          for(int i=0; i<yValues.length; i++) {
              if(i == 0){
                  S = Math.abs(yValues[i]-offset);
              } else {
                 if (S < Math.abs(yValues[i]-offset)) {
                     S = Math.abs(yValues[i]-offset);
                     Nc = i;
                 }
                 // The product is negative only when the samples lie on opposite sides of offset.
                 // A sample exactly at offset is never counted as a crossing.
                 if((yValues[i]-offset)*(yValues[i-1]-offset)<0) {
                     crossings++;
                     double root=secantRoot(xValues[i-1], (yValues[i-1]-offset), 
                           xValues[i],  (yValues[i]-offset));
                     if (crossings==1) {
                         xc1 = root;
                     }
                     else if (crossings==2) {
                         xc2 = root;
                         break;
                     }
                 }
             }
          }
          if (verbose) {
              System.out.println("Crossings of"+offset
                    +": xc1="+xc1+", xc2="+xc2+", magnitude="+S);
              System.out.println("Nc="+Nc+", x="+xValues[Nc]);
          }
          //
          // Fine tune the period (2*length) and magnidute
          double dx=xc2-xc1;
          double xp=0, Sp=0;
          
          if (Nc<5) Nc=Math.min(5, yValues.length); // Force a minimum window of 5 data samples
          
          // Brutal force searching; can improve later.
          for (int i=0;i<gridSize;i++){
             // Trial spans run from dx*(1-spanRatio) to dx*(1+spanRatio) in gridSize even steps.
             // With 0.2 and 201, dx=10 gives 8.0 to 12.0 in steps of 0.02.
             double spanP=dx*(1-spanRatio)+i*2.0*dx*spanRatio/(gridSize-1);
             // Each trial span gets its own least-squares magnitude over the first Nc samples and
             // is scored by the sum of absolute residuals.
             double mag=sinCoefficient(Nc,spanP);
             double err=sinError(Nc,mag,spanP);
             if (i==0){
                 Sp=err;
                 xp=spanP;
                 magnitude=mag;
             }
             else {
                // Strict less-than keeps the earliest span when errors tie.
                if (err<Sp){
                   Sp=err;
                   xp=spanP;
                   magnitude=mag;
                }
             }
          }
          span=xp;
          sineFitted=true;
          cosineFitted=false;
          if (verbose) System.out.println("Refined span="+span+", magnitude="+magnitude);
       }
       //
       // Now we can do the extrapolation & interpolation
       if (a0<xValues[0]) {
          return magnitude*Math.sin(a0*Math.PI/span)+offset;
       }
       else {
          return interpolator.valueAt(a0);
       }
    }

    /**
     * Same procedure as extrapolateSin, with the result cached through cosineFitted.
     */
    public final double extrapolateCos( double a0 )
    {
       // Extrapolates for cos(a0) if it's outside the x range. This is done independently
       // of the regular interpolation scheme.
       //
       //Calculate the cos coefficient
       if (!cosineFitted){
          double xc1, xc2;
          int Nc;
          double V;
          int crossings=0;
          xc1 = xc2 = 0;
          V = 0;
          Nc = Math.min(10, yValues.length-1);
          for(int i=0; i<yValues.length; i++) {
              if(i == 0){
                  V = Math.abs(yValues[i]-offset);
              } else {
                 if (V < Math.abs(yValues[i]-offset)) {
                     V = Math.abs(yValues[i]-offset);
                     Nc = i;
                 }
                 if((yValues[i]-offset)*(yValues[i-1]-offset)<0) {
                     crossings++;
                     double root=secantRoot(xValues[i-1], (yValues[i-1]-offset),
                           xValues[i],  (yValues[i]-offset));
                     if (crossings==1) {
                         xc1 = root;
                     }
                     else if (crossings==2) {
                         xc2 = root;
                         break;
                     }
                 }
             }
          }
          if (verbose) {
              System.out.println("Estimated xc1="+xc1+", xc2="+xc2
                    +", magnitude="+V);
              System.out.println("Nc="+Nc+", x="+xValues[Nc]);
          }
          //
          // Fine tune the period (2*length) and magnidute
          double dx=xc2-xc1;
          double xp=0, Sp=0;
          
          if (Nc<5) Nc=Math.min(5, yValues.length); // Force a minimum window of 5 data samples
          
          // Brutal force searching; can improve later.
          for (int i=0;i<gridSize;i++){
             double spanP=dx*(1-spanRatio)+i*2.0*dx*spanRatio/(gridSize-1);
             double mag=cosCoefficient(Nc,spanP);
             double err=cosError(Nc,mag,spanP);
             if (i==0){
                 Sp=err;
                 xp=spanP;
                 magnitude=mag;
             }
             else {
                if (err<Sp){
                   Sp=err;
                   xp=spanP;
                   magnitude=mag;
                }
             }
          }
          span=xp;
          cosineFitted=true;
          sineFitted=false;
          if (verbose) System.out.println("Refined span="+span+", magnitude="+magnitude);
       }
       //
       // Now we can do the extrapolation & interpolation
       if (a0<xValues[0]) {
        // In altMode the fixed altMagnitude replaces the fitted magnitude.
        if (altMode){
    	   return altMagnitude*Math.cos(Math.PI*a0/span)+offset;
        }
        else {
    	   return magnitude*Math.cos(Math.PI*a0/span)+offset;
        }   
       }
       else {
          return interpolator.valueAt(a0);
       }
    }

    
    /**
     * Returns the least-squares coefficient of cos(pi*x/span) over the first count samples,
     * sum((y-offset)*cos)/sum(cos^2). In altMode the data is not used.
     */
    private double cosCoefficient(int count, double span){
       if (altMode){
    	   return altMagnitude-offset;
       }
       else {
    	  double sigmaCY=0, sigmaCC=0;
          for (int j=0;j<count;j++){
              double cos=Math.cos(Math.PI*xValues[j]/span);
              sigmaCY+=(yValues[j]-offset)*cos;
              sigmaCC+=(cos*cos);
          }
          return sigmaCY/sigmaCC; 
       }
    }
    /**
     * L1 error of the cosine model over the first count samples.
     */
    private double cosError(int count, double mag, double span){
       double err=0;
       for (int j=0;j<count;j++){
          double V1=mag*Math.cos(Math.PI*xValues[j]/span);
          err+=Math.abs(yValues[j]-offset-V1);
       }
       return err;
    }

    /**
     * L1 error of the sine model over the first count samples.
     */
    private double sinError(int count, double mag, double span){
       double err=0;
       for (int j=0;j<count;j++){
          double V1=mag*Math.sin(Math.PI*xValues[j]/span);
          err+=Math.abs(yValues[j]-offset-V1);
       }
       return err;
    }
    /**
     * Returns the least-squares sine coefficient, sum((y-offset)*sin)/sum(sin^2), over the first
     * count samples.
     */
    private double sinCoefficient(int count, double span){
       double sigmaSY=0,sigmaSS=0;
       for (int j=0;j<count;j++){
           double sin=Math.sin(Math.PI*xValues[j]/span);
           sigmaSY+=(yValues[j]-offset)*sin;
           sigmaSS+=(sin*sin);
       }
       return sigmaSY/sigmaSS;
    }

    
    private static double secantRoot(double x1, double y1, double x2, double y2) {
        // Finds a better estimate for root using two points pairs (x1, y1) and
        // (x2, y2) using the secant root method. Geometrically this finds
        // the point at which the secant line connecting (x1, y1) and (x2, y2) cross
        // the zero value axis.
        return x1-y1*(x2-x1)/(y2-y1);
    }
    
    
    /**
     * Demo: the real part is extrapolated with the cosine model and the imaginary part with the
     * sine model.
     */
    public static void main(String[] args) {
        SinusoidFit realFit = new SinusoidFit();
                
        /*** test code using Sparameters ***/
        DataItem di=new DataItem();
        di.parseTouchstone("D:\\temp\\LC_Ladder.s2p");

        di.reScaleFreq();
        double scale=di.getFreqScale();
        double[] x=di.getFreqSeries();
        Complex[] s2=di.getS(1);
        realFit = new SinusoidFit(ArrayUtil.subArray(x,4), ArrayUtil.subArray(ArrayUtil.getRealPart(s2),4));
        SinusoidFit imagFit = new SinusoidFit(ArrayUtil.subArray(x,4), ArrayUtil.subArray(ArrayUtil.getImagPart(s2),4));
        /*** test code using Sparameters ***/
        
        
        int plotCount=4;
        XYSeries[] series=new XYSeries[plotCount];
        series[0]=new XYSeries("Real function (base)");
        series[1]=new XYSeries("Imag function (base)");
        series[2]=new XYSeries("Real function extrapolated");
        series[3]=new XYSeries("Imag function extrapolated");

       // Both fits were built on the same x subset, so one abscissa array serves both series.
       double[] xs=realFit.xValues;
       for (int i=0;i<xs.length;i++){
        series[0].add(xs[i],realFit.yValues[i]);
        series[1].add(xs[i],imagFit.yValues[i]);
       }
       
       // sample from 0 up to the last x at half the input spacing
       double dx=(xs[1]-xs[0])*0.5;
       // Sampling starts at 0, so points below xs[0] exercise the fitted model. Example: spacing 2
       // and last x 10 give dx=1 and N=11. At least two samples are needed.
       int N=(int)Math.floor(xs[xs.length-1]/dx)+1;
       for (int i=0;i<N;i++){
           double a=i*dx;
           series[2].add(a,realFit.extrapolateCos(a));
           series[3].add(a,imagFit.extrapolateSin(a));
       }
       
       JfPlotFrame.setXTitle("x");
       JfPlotFrame.setYTitle("y");
       
       JfPlotFrame f=new JfPlotFrame(series);
       f.setTitle("Extrapolation Test");
       f.setVisible(true);
    }
}
