/*
 * Tests a discrete causality relation on a known function: it samples 2!/(50+j2πf)^3 at f=0..127,
 * rebuilds the real part from the imaginary part and the imaginary part from the real part with
 * odd-only reciprocal kernels, then plots originals with rebuilt curves in one frame and their
 * differences in a second.
 */
package com.zaldavio.dsp;

import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.math.Arithmetic;

import org.jfree.data.xy.XYSeries;

public class TestCausality {
    
    /**
     * Kernel 1/(m+n), kept only when m+n is odd; an odd sum is never zero, so no division by zero
     * occurs, e.g. n=2, m=5 gives 1/7 while n=2, m=4 gives 0.
     */
    private static double causalSumTerm(int m, int n){
        double term=0;
        if ((m+n)%2!=0) term=1./(double)(m+n);
        return term;
    }
    
    /**
     * Same odd rule for 1/(m-n), which also excludes m==n; Java's % keeps the sign, so n=5, m=2
     * gives -1 != 0 and a term of -1/3.
     */
    private static double causalDiffTerm(int m, int n){
        double term=0;
        if ((m-n)%2!=0) term=1./(double)(m-n);
        return term;
    }
    
    public static void main(String[] args){
        TestCausality test=new TestCausality();
        Complex fe1, fe2, fe3;
        int N=128;
        double[] fn=new double[N];
        double scale=50;
        int k=3;
        double fact=Arithmetic.factorial(2);
        Complex ek=new Complex(0);
        ek=new Complex(0);
        ek=new Complex(0);
        // Numerator 2! = 2 as a real value; with k=3 and scale 50 the f=0 sample is 2/50^3 =
        // 1.6e-5, purely real.
        ek=new Complex(fact);
        
        // sample 2!/(scale+j*2*pi*f)^k
        double[] un=new double[N];
        double[] vn=new double[N];
        for (int i=0;i<N;i++){
            fn[i]=i;
            fe1=new Complex(scale,2.*Math.PI*fn[i]);
            fe2=Complex.pow(fe1,k+0);
            fe3=fe2;
            Complex value=ek.divide(fe3);
            un[i]=value.real();
            vn[i]=value.imag();
        }
        double[] u=un;
        double[] v1=vn;
        
        // real part derived from the imaginary part
        double[] uDerived=new double[N];
        for (int n=0;n<N;n++){
            double sum=0.0;
            // Starting at m=1 skips the f=0 imaginary sample, which is zero here because the
            // denominator is real at f=0.
            for (int m=1;m<N;m++){
                sum+=v1[m]*(causalSumTerm(n,m)-causalDiffTerm(n,m));
            }
            uDerived[n]=-2.0*sum/Math.PI;
        }
        
        // imaginary part derived from the real part
        double[] u1=un;
        double[] vDerived=new double[N];
        for (int n=0;n<N;n++){
            double sum=0.0;
            for (int m=1;m<N;m++){
                sum+=u1[m]*(causalSumTerm(n,m)+causalDiffTerm(n,m));
            }
            // The f=0 real sample gets only the sum kernel: 1/n for odd n, 0 for even n.
            sum+=u1[0]*causalSumTerm(n,0);
            vDerived[n]=-2.0*sum/Math.PI;
        }
        
        
        
        XYSeries[] s=new XYSeries[4];//make the array
        s[0]=new XYSeries("U(original)");//create a series. This is the original (input) data.
        s[1]=new XYSeries("V(original)");//create a series. This is the original (input) data.
        s[2]=new XYSeries("U(derived)");//create a series. This is the 
                                     //generated output data.
        s[3]=new XYSeries("V(derived)");//create a series. This is the 
                                     //generated output data.
        XYSeries[] s1=new XYSeries[2];//make the array
        s1[0]=new XYSeries("U(derived)-U(original)");
        s1[1]=new XYSeries("V(derived)-V(original)");
            
            
           
        for (int i=0;i<N;i++){
            s[0].add(fn[i],u[i]);
            s[1].add(fn[i],v1[i]);
            s[2].add(fn[i],uDerived[i]);
            s[3].add(fn[i],vDerived[i]);
            s1[0].add(fn[i],uDerived[i]-u[i]);
            s1[1].add(fn[i],vDerived[i]-v1[i]);
        }//for
    
        JfPlotFrame.setXTitle("Frequency(xHz)");
        JfPlotFrame.setYTitle("X(f)(real|imag)");

       JfPlotFrame f=new JfPlotFrame(s);
        f.setTitle("Testing Causality Algorithm");
        f.setVisible(true);

        JfPlotFrame.setYTitle("difference in X(real|imag)");
        JfPlotFrame f1=new JfPlotFrame(s1);
        f1.setTitle("Testing Causality Algorithm");
        f1.setVisible(true);
    }//main
}//TestCausality
