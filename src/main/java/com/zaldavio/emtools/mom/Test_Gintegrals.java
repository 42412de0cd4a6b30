/*
 * Prints, for five fixed pairs of line segments, the double integrals of G0, G1, G2 and their
 * normal-derivative forms, both between the two segments (PathPairIntegrals) and over the first
 * segment alone (SelfPathIntegrals). The h value given to each case is passed to the G2 and n*dG2
 * integrals. The self integral of G1 is worked out directly from the self object's fields rather
 * than through a method of that object.
 */
package com.zaldavio.emtools.mom;

import com.zaldavio.dsp.Complex;

public class Test_Gintegrals {

    private double path1StartX;
    private double path1StartY;
    private double path1EndX;
    private double path1EndY;
    private double path2StartX;
    private double path2StartY;
    private double path2EndX;
    private double path2EndY;

    private double hStep;

    //Pair integral objects and Self Integral objects
    private PathPairIntegrals mutual;
    /**
     * Built on the first segment only, so every self result refers to Path1.
     */
    private SelfPathIntegrals self;


    private Test_Gintegrals(double path1StartX, double path1StartY, double path1EndX,double path1EndY,
                            double path2StartX, double path2StartY, double path2EndX,double path2EndY,
                            double h){

        //Init
        this.path1StartX = path1StartX;
        this.path1StartY = path1StartY;
        this.path1EndX = path1EndX;
        this.path1EndY = path1EndY;
        this.path2StartX = path2StartX;
        this.path2StartY = path2StartY;
        this.path2EndX = path2EndX;
        this.path2EndY = path2EndY;
        // Both integral objects are built from the coordinates just stored and are reused by every
        // call in printResults.
        mutual = new PathPairIntegrals(this.path1StartX, this.path1StartY, this.path1EndX, this.path1EndY,
                this.path2StartX, this.path2StartY, this.path2EndX, this.path2EndY);
        self = new SelfPathIntegrals(this.path1StartX, this.path1StartY, this.path1EndX, this.path1EndY);
        this.hStep = h;

    }


    private void printResults(){

        System.out.println("*****************************************************");

        System.out.println("Path1: ("+this.path1StartX+","+this.path1StartY+") => "+"("+this.path1EndX+","+this.path1EndY+")");
        System.out.println("Path2: ("+this.path2StartX+","+this.path2StartY+") => "+"("+this.path2EndX+","+this.path2EndY+")");
        System.out.println("h = "+this.hStep);

        System.out.println("Double mutual integral of G0: "+this.mutual.integrateG0());
        System.out.println("Double self integral of G0 on Path1: "+this.self.integrateG0());
        System.out.println("Double mutual integral of G1: "+this.mutual.integrateG1());

        // Self integral of G1 evaluated from the path parameters of the self integral object
        Complex A = new Complex(self.a,self.b);
        Complex B = new Complex(self.c, self.d);
        Complex m1 = A.subtract(B.conjugate());
        Complex m2 = B.subtract(A.conjugate());

        // Despite its name, this is m1² times log(m1), not m1 cubed.
        Complex m1_pow_3 = m1.multiply(m1).multiply(m1.log());
        Complex m2_pow_3 = m2.multiply(m2).multiply(m2.log());

        // Real correction taken from the self object's b, d and e fields. The printed value is
        // 0.25·(Re(m1²·log m1 + m2²·log m2) - extra_1)/π.
        double extra_1 = 2*self.e*self.e*Math.log(self.e) - 4*(self.b*self.b*Math.log(2*self.b)+self.d*self.d*Math.log(2*self.d));

        System.out.println("Double self integral of G1 on Path1: "
                +(0.25*(m1_pow_3.add(m2_pow_3).real()-extra_1)/Math.PI));

        System.out.println("Double mutual integral of G2: "+this.mutual.integrateG2(this.hStep));
        System.out.println("Double self integral of G2 on Path1: "+this.self.integrateG2(this.hStep));

        System.out.println("Double mutual integral of n*dG0: "+this.mutual.integrateNdG0());
        // The self n*dG0 value is printed as a fixed 0.0 rather than computed.
        System.out.println("Double self integral of n*dG0 on Path1: "+0.0);
        System.out.println("Double mutual integral of n*dG1: "+this.mutual.integrateNdG1());
        System.out.println("Double self integral of n*dG1 on Path1: "+this.self.integrateNdG1());
        System.out.println("Double mutual integral of n*dG2: "+this.mutual.integrateNdG2(this.hStep));
        System.out.println("Double self integral of n*dG2 on Path1: "+this.self.integrateNdG2(this.hStep));

    }

    public static void main(String[] args){

        Test_Gintegrals integralTest;
        System.out.println("Case1");
        // Arguments are the start and end points of Path1, then of Path2, then h.
        integralTest = new Test_Gintegrals(-4, 4, -4, 5, -3, 6, 0, 6, 8);
        integralTest.printResults();

        System.out.println("\nCase2");
        integralTest = new Test_Gintegrals(1, 2, 2, 3, -4, 2, -5, 4, 8);
        integralTest.printResults();

        System.out.println("\nCase3");
        integralTest = new Test_Gintegrals(-3, 2, -6, 3, 3, 3, 2, 5, 8);
        integralTest.printResults();

        System.out.println("\nCase4");
        integralTest = new Test_Gintegrals(-4, 2, -2, 2, 3, 4, 4, 4, 10);
        integralTest.printResults();

        System.out.println("\nCase5");
        integralTest = new Test_Gintegrals(5, 4, 5, 5, -5, 3, -5, 4, 10);
        integralTest.printResults();

    }


}
