package com.zaldavio.dsp;

import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.hifreq.DataItem;

import org.jfree.data.xy.XYSeries;

/**
 * Test Voltage Convergence
 * 
 * Plots the relative change of the imaginary data between neighbouring
 * samples against the relative frequency step, over the upper half of the samples.
 */
public class Test_Vconverge {

    /**
     * Reads the imaginary series despite the variable name. Dividing by V_k gives infinity or NaN
     * when a sample is zero.
     */
    private static void plotConvergence(String filename, int portID){
        DataItem di=new DataItem();
        di.parseTouchstone(filename);

        double[] x=di.getFreqSeries();
        double freqScale=di.getFreqScale();
        double[] re=di.getDataSeries(portID, "Imag");

  
        XYSeries s[]=new XYSeries[2];//make the array
        s[0]=new XYSeries("|dV/V|");//create a series. 
        s[1]=new XYSeries("|df/f|");//create a series. 
        // Covers the upper half of the samples. For 11 samples, k runs from 5 to 9.
        for (int k=x.length/2; k<(x.length-1);k++){
            double f_kP1=x[k+1];
            double f_k=x[k];
            double V_kP1=re[k+1];
            double V_k=re[k];
            double ordinate=(V_kP1-V_k)/V_k;
            s[0].add(k,Math.abs(ordinate));
            // The frequency ratio uses f_{k+1} as its denominator and is multiplied by 20 before
            // plotting.
            s[1].add(k,20*Math.abs((f_kP1-f_k)/f_kP1));
        }

        
       JfPlotFrame.setNextTitle(filename+": "+portID);
       JfPlotFrame.setXTitle("k: "+(x.length/2)+" to "+(x.length-1));
       JfPlotFrame.setYTitle("|dV/V| vs. df/f");
       
       JfPlotFrame f=new JfPlotFrame(s);
       f.setVisible(true);

    }
    public static void main(String[] args){
        String[] file=new String[4];
       file[0]="D:\\Temp\\2P2N.S1";
       file[1]="D:\\Temp\\Board1.s2p";
       file[2]="D:\\Temp\\LC_Ladder.s2p";
       file[3]="D:\\workArea\\CTD\\pkg\\pkg323_2.s4p";
        for (int i=0;i<file.length;i++){
            plotConvergence(file[i],0);
            plotConvergence(file[i],1);
        }
    }

}
