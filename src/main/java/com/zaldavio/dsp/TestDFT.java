/*
 * Checks a direct DFT round trip on the ramp 0..9: each spectrum bin sums data[n]·exp(-j2πkn/N) in
 * O(N²) steps, then each restored sample sums the bins with the opposite-sign exponent and scales
 * by 1/N, printing all three sequences so the restored values can be compared with the input.
 */
package com.zaldavio.dsp;

public class TestDFT {
    
    public static void main(String[] args){
        int N=10;
        Complex[] data=new Complex[N];
        System.out.println("\nInitial sequence: " );
        for (int i=0;i<N;i++) {
            data[i]=new Complex((double)i) ;
            System.out.println(i+": "+data[i]);
        }
        
        
        Complex[] spectrum=new Complex[N];
        Complex X_k=new Complex();
        Complex kernel=new Complex(0);
        System.out.println("\nForward transform sequence: ");
        for (int k=0;k<N;k++) {
            X_k=new Complex(0);
            for (int n=0;n<N;n++) {
                // Builds the purely imaginary exponent first; exp() then turns it into the
                // unit-magnitude kernel.
                kernel=new Complex(0,-2*Math.PI*k*n/(double)N);
                kernel=kernel.exp();
                X_k=X_k.add(data[n].multiply(kernel));
            }//for
            spectrum[k]=new Complex(X_k);
            System.out.println(k+": "+spectrum[k]);

        }//for
        
        
        Complex[] restored=new Complex[N];
        System.out.println("\nBackward transform sequence: ");
        for (int n=0;n<N;n++) {
            Complex y_k=new Complex(0);
            for (int m=0;m<N;m++) {
                Complex inverseKernel=new Complex(0,+2*Math.PI*n*m/(double)N);
                inverseKernel=inverseKernel.exp();
                y_k=y_k.add(spectrum[m].multiply(inverseKernel));
            }//for
            // Only the inverse is scaled by 1/N; the forward bins are raw sums, e.g. spectrum[0] =
            // 0+1+...+9 = 45.
            restored[n]=new Complex(y_k.scale(1/(double)N));
            System.out.println(n+": "+restored[n]);
        }//for
    }//main
}//TestDFT
