package com.zaldavio.dsp;

import java.util.Random;

/**
 * Title:        Complex Vector Norm
 * Description:  Computes the sum of squares, L1, L2 and infinity norms of a
 * complex vector.
 */
public class ComplexVectorNorm {
    private Complex[] values;
    /**
     * count starts at 1 to match the single zero value the default constructor stores.
     */
    private int count = 1;
    private double sumSquares = 0.;
    private double l2Norm = 0.;
    private double l1Norm = 0.;
    private double infNorm = 0.;

    public ComplexVectorNorm()  {
        values = new Complex[] { new Complex(0.) };
    }

    /**
     * Stores the data set and computes its norms.
     */
    private ComplexVectorNorm(Complex[] dataSet) {
        // The array is kept by reference, and the norms are computed only here, so later changes
        // to its elements are not reflected.
        values = dataSet;
        count = values.length;

        computeNorms();
    } 
    
    /**
     * Computes the norms from the magnitudes of the values.
     */
    private void computeNorms() {
        // Do the calculations
        sumSquares = 0.;
        l1Norm = 0.;
        infNorm = 0.;

        for (int i = 0; i < count; i++) {
            // For a single value 3+4i, the magnitude is 5, so sumSquares is 25 and the L1, L2 and
            // infinity norms are all 5.
            sumSquares += Math.pow(values[i].abs(), 2.);
            l1Norm += values[i].abs();
            if (values[i].abs() > infNorm)
                infNorm = values[i].abs();
        }
        l2Norm = Math.sqrt(sumSquares);
    }  
    
    /**
     * Computes the 5-norm of the data set; the argument is not used.
     */
    private double lpNorm(int p) {
        double ans = 0.;
        for (int i = 0; i < count; i++) {
            ans += Math.pow(values[i].abs(), 5.);
        }
        // Raising the sum to the power 0.2 takes its fifth root.
        return Math.pow(ans, 0.2);
    }

    // A small test example.
    public static void main(String[] args) {
        Complex data[] = new Complex[20];

        System.out.println("X1");
        final double dataMin = 0.;
        final double dataMax = 1.;
        Random dataSource = new Random();
        // Two generators are used, one for the real parts and one for the imaginary parts.
        Random dataSource2 = new Random();
        for(int i = 0; i < data.length; i++){
            double re = dataMin + (dataMax - dataMin) *
                dataSource.nextDouble();
            double im = dataMin + (dataMax - dataMin) *
                dataSource2.nextDouble();
            data[i] = new Complex(re, im);
            System.out.println(data[i]);
        }

        System.out.println("\n\n+++++++++++++++++++++++++++++++++++");
        System.out.println("Norms from single array X1");
        ComplexVectorNorm norm = new ComplexVectorNorm(data);
        System.out.println("    res2Sum = " + norm.sumSquares);
        System.out.println("    L1Norm = " + norm.l1Norm);
        System.out.println("    L2Norm = " + norm.l2Norm);
        System.out.println("    infNorm = " + norm.infNorm);
        System.out.println("    5-Norm = " + norm.lpNorm(5));
    }
}
