/*
 * Prints the self integral of n*dG2 on one segment for h, 2h, … up to 10h, followed by the self
 * integral of n*dG1, for five fixed segments. The segments are the Path1 cases from
 * Test_Gintegrals. The integral object is created in printResults, and its g2DgMethod is set to 2
 * before any integral is taken.
 */
package com.zaldavio.emtools.mom;

public class Test_NDG2_vs_NDG1 {

    private double pathStartX;
    private double pathStartY;

    private double pathEndX;
    private double pathEndY;

    private double hStep;

    private SelfPathIntegrals integrals;

    private Test_NDG2_vs_NDG1(double pathStartX, double pathStartY, double pathEndX,double pathEndY, double h){

        //Init
        this.pathStartX = pathStartX;
        this.pathStartY = pathStartY;
        this.pathEndX = pathEndX;
        this.pathEndY = pathEndY;
        this.hStep = h;

    }

    private void printResults(){

        System.out.println("*****************************************************");

        System.out.println("Path1: ("+this.pathStartX+","+this.pathStartY+") => "+"("+this.pathEndX+","+this.pathEndY+")");

        // The object is rebuilt on each call, so the g2DgMethod setting just after it applies to
        // this run only.
        this.integrals = new SelfPathIntegrals(this.pathStartX, this.pathStartY, this.pathEndX, this.pathEndY);
        this.integrals.g2DgMethod = 2;
        System.out.println("METHOD"+this.integrals.g2DgMethod);

        System.out.println("h: "+this.hStep);

        System.out.println("Double self integral of n*dG2 on Path1 with h multiplied:");
        for(int i = 1; i <= 10; i++){
            // Multiplies hStep by 1 through 10, so the printed values show how n*dG2 changes as h
            // grows, next to the n*dG1 result printed after the loop.
            System.out.println(i+"xh: "+this.integrals.integrateNdG2(i*hStep));
        }

        System.out.println("Double self integral of n*dG1 on Path1: "+this.integrals.integrateNdG1());

    }

    public static void main(String[] args){

        Test_NDG2_vs_NDG1 integralTest;
        System.out.println("Case1");
        integralTest = new Test_NDG2_vs_NDG1(-4, 4, -4, 5, 8);
        integralTest.printResults();

        System.out.println("\nCase2");
        integralTest = new Test_NDG2_vs_NDG1(1, 2, 2, 3, 8);
        integralTest.printResults();

        System.out.println("\nCase3");
        integralTest = new Test_NDG2_vs_NDG1(-3, 2, -6, 3, 8);
        integralTest.printResults();

        System.out.println("\nCase4");
        integralTest = new Test_NDG2_vs_NDG1(-4, 2, -2, 2, 10);
        integralTest.printResults();

        System.out.println("\nCase5");
        integralTest = new Test_NDG2_vs_NDG1(5, 4, 5, 5, 10);
        integralTest.printResults();

    }

}
