package com.zaldavio.td;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * A TDR waveform read from a text file of two numeric columns, time in seconds and voltage;
 * other lines are skipped. The impedance follows from a 0.2 V step into 50 ohm:
 * z = 50 v / (0.4 - v).
 */
public class TDRdata {
    private double[] timeSeq = new double[0];
    private double[] zSeq = new double[0];
    private double[] vSeq = new double[0];

    public TDRdata() {
    }

    /** Column c of each line whose first two fields are numbers. */
    private static double[] column(String file, int c) {
        Vector values = new Vector();
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            for (String line; (line = in.readLine()) != null;) {
                String[] t = line.trim().split("[\\s,;]+");
                try {
                    double x = Double.parseDouble(t[0]), y = Double.parseDouble(t[1]);
                    values.addElement(Double.valueOf(c == 0 ? x : y));
                } catch (RuntimeException e) {
                    // not a data line
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println("Cannot read " + file + ": " + e);
        }
        double[] r = new double[values.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = ((Double)values.elementAt(i)).doubleValue();
        return r;
    }

    public void findTimeSeq(String file) {
        timeSeq = column(file, 0);
    }

    /** The voltages, and the impedances they give. */
    public void findYseq(String file) {
        vSeq = column(file, 1);
        zSeq = new double[vSeq.length];
        for (int i = 0; i < vSeq.length; i++)
            zSeq[i] = 50.0 * vSeq[i] / (0.4 - vSeq[i]);
    }

    /** Times and raw values, kept as both the impedance and the voltage sequence. */
    public void readXYdata(String file) {
        timeSeq = column(file, 0);
        vSeq = column(file, 1);
        zSeq = vSeq.clone();
    }

    public double[] get_timeSeq() {
        return timeSeq.clone();
    }

    public double[] get_zSeq() {
        return zSeq.clone();
    }

    public double[] get_vSeq() {
        return vSeq.clone();
    }
}
