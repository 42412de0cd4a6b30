package com.zaldavio.dsp;

import com.zaldavio.gui.JfPlotFrame;

import org.jfree.data.xy.XYSeries;

/**
 * Compares a numerical inverse transform of an analytic spectrum with exp(-A0*t^2+F*t).
 */
public class TestFourier {

    public static void main(String[] args){
        Fourier fourierContext;
        int seq_length=500;
        double t=0,F=4,A0=3,dt;
        
        // create the frequency domain array
        double[] t1=new double[seq_length];
        Complex[] a1=new Complex[seq_length];
        for(int i=0; i<seq_length; i++) {
            // 500 points spread evenly over 0..200 inclusive, in steps of 200/499.
            t1[i]=i/(double)(seq_length-1)*200.;
            t=t1[i];
            double w=2*Math.PI*t;
            // The literal 3 matches A0. Change it together with A0.
            double rad=Math.sqrt(Math.PI/3.);
            // analytical transform of exp(-A0*t^2+F*t)
            a1[i]=new Complex(w*-0.25*w/A0+F*F/(4*A0),w*-2.0/A0);
            a1[i]=(a1[i].exp()).scale(rad);
        }

        
        XYSeries s[]=new XYSeries[2];//make the array
        s[0]=new XYSeries("Analytical");//create a series. This is the original (input) data.
        s[1]=new XYSeries("FFT-based");//create a series. This is the 
                                        //generated output data.
        double t_dft=2.49;
        // create the fourier context
        fourierContext = new Fourier(t1,a1);

        // inverse transform data
        Fourier f0=fourierContext;
        double[] converted = f0.inverseTransform(t_dft);

        // Output sample i is plotted at time i*inverseTimeStep.
        dt=f0.inverseTimeStep;
        System.out.println("Inverse transform: "+"df0="+f0.inputFreqStep+
                ", dt="+f0.inverseTimeStep);
        int size3=converted.length;

        for (int i=0;i<size3;i++){
            t=i*dt;
            s[0].add(t,Math.exp(t*-A0*t+t*F));
            s[1].add(t,converted[i]);
        }


        
       JfPlotFrame.setNextTitle("Test Inverse 1");
       JfPlotFrame.setXTitle("Time (s)");
       JfPlotFrame.setYTitle("x(t)");
       
       
       JfPlotFrame f=new JfPlotFrame(s);
       f.setVisible(true);
    }//main
}//TestFourier
