/*
 * Tests windowed interpolation on Touchstone data: series 0 of the file is split into real and
 * imaginary parts, each is interpolated with a 3-point window onto a grid four times denser, and
 * again from copies thinned to every 2nd and every 5th sample back onto the original frequencies.
 * Two frames, real and imaginary, overlay the original data with the three interpolated curves.
 */
package com.zaldavio.dsp;

import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.hifreq.DataItem;

import org.jfree.data.xy.XYSeries;

public class TestInterpolate {

    private static int sampleCount=0;
    
    /**
     * Keeps data[0], data[nper], data[2·nper], ...; the length is data.length/nper by integer
     * division, so e.g. 11 points with nper=5 give 2 samples, at indexes 0 and 5, and the tail
     * from index 6 on is dropped.
     */
    private static double[] decimate(double[] data, int nper, int offset){
        double[] dec=new double[(int)Math.floor(data.length/nper)];
        for (int i=0;i<dec.length;i++){
            dec[i]=data[0+i*nper];
        }
        return dec;
    }
    
    public static void main(String[] args){
        TestInterpolate test=new TestInterpolate();

        
        DataItem di=new DataItem();
        di.parseTouchstone("D:\\temp\\LC_Ladder.s2p");
        double[] x=di.getFreqSeries();
        double[] re=di.getDataSeries(0, "Real");
        double[] im=di.getDataSeries(0, "Imag");
        Interpolate iptRe=new Interpolate(x,re);
        Interpolate iptIm=new Interpolate(x,im);

        // The dense grid has 4·L points at a quarter of the first spacing, starting at x[0]; with
        // uniform spacing d its last point is x[L-1]+3d/4, so the final three points lie past the
        // last input frequency.
        double[] xx=new double[x.length<<2];
        double[] reCC=new double[x.length<<2];
        double[] imCC=new double[x.length<<2];
        double xstep=(x[1]-x[0])/4.;
        final int win=3;
        for (int i=0;i<xx.length;i++){
            xx[i]=x[0]+i*xstep;
            reCC[i]=iptRe.interpolateWindowed(xx[i],win);
            imCC[i]=iptIm.interpolateWindowed(xx[i],win);
        }

        
        // keep every 2nd point and interpolate back onto the full grid
        double[] xd=decimate(x,2,0);
        double[] red=decimate(re,2,0);
        double[] imd=decimate(im,2,0);
        double[] rep2=new double[x.length];
        double[] imp2=new double[x.length];
        iptRe=new Interpolate(xd,red);
        iptIm=new Interpolate(xd,imd);
        for (int i=0;i<rep2.length;i++){
            rep2[i]=iptRe.interpolateWindowed(x[i],win);
            imp2[i]=iptIm.interpolateWindowed(x[i],win);
        }

        // keep every 5th point and interpolate back onto the full grid
        double[] xd5=decimate(x,5,0);
        double[] red5=decimate(re,5,0);
        double[] imd5=decimate(im,5,0);
        double[] rep5=new double[x.length];
        double[] imp5=new double[x.length];
        iptRe=new Interpolate(xd5,red5);
        iptIm=new Interpolate(xd5,imd5);
        for (int i=0;i<rep5.length;i++){
            rep5[i]=iptRe.interpolateWindowed(x[i],win);
            imp5[i]=iptIm.interpolateWindowed(x[i],win);
        }
        
        
        XYSeries s[]=new XYSeries[4];//make the array
        s[0]=new XYSeries("Real (orig)");//create a series. This is the original (input) data.
        s[1]=new XYSeries("Interp(period=2)");//create a series. 
        s[2]=new XYSeries("Interp(period=5)");//create a series. 
        s[3]=new XYSeries("Interp(expanded 4)");//create a series. 

        // The expanded-grid series has four times as many points, so it is filled in its own loop.
        for (int i=0;i<x.length;i++){
            s[0].add(x[i],re[i]);
            s[1].add(x[i],rep2[i]);
            s[2].add(x[i],rep5[i]);
        }
        for (int i=0;i<xx.length;i++){
            s[3].add(xx[i],reCC[i]);
        }
        
        
       JfPlotFrame.setYTitle("S11(real)");
       JfPlotFrame.setXTitle("frequency (GHz)");

       JfPlotFrame f=new JfPlotFrame(s);
        f.setTitle("Testing Interpolation Algorithm");
        f.setVisible(true);

        
        XYSeries s1[]=new XYSeries[4];//make the array
        s1[0]=new XYSeries("Imag (orig)");//create a series. This is the original (input) data.
        s1[1]=new XYSeries("Interp(period=2)");//create a series. 
        s1[2]=new XYSeries("Interp(period=5)");//create a series. 
        s1[3]=new XYSeries("Interp(expanded 4)");//create a series. 

        for (int i=0;i<x.length;i++){
            s1[0].add(x[i],im[i]);
            s1[1].add(x[i],imp2[i]);
            s1[2].add(x[i],imp5[i]);
        }
        for (int i=0;i<xx.length;i++){
            s1[3].add(xx[i],imCC[i]);
        }
       JfPlotFrame.setYTitle("S11(imag)");
       JfPlotFrame.setXTitle("frequency (GHz)");

       JfPlotFrame f1=new JfPlotFrame(s1);
       f1.setTitle("Testing Interpolation Algorithm");
       f1.setVisible(true);

    }//main
}//TestInterpolate
