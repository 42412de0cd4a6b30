package com.zaldavio.hifreq;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zaldavio.dsp.Complex;
import com.zaldavio.dsp.GPOF0;
import com.zaldavio.dsp.Interpolate;
import com.zaldavio.math.ArrayUtil;

import Jampack.Z;

/**
 * A set of network parameters against frequency, read from a Touchstone (version 1) file or a
 * CITIfile. Parameters are numbered in the order the file gives them: S11 S21 S12 S22 for two
 * ports, row by row (S11 S12 ... S21 ...) for more. Frequencies are kept in Hz until reScaleFreq.
 */
public class DataItem {
    private double[] freq = new double[0];
    /** [parameter][frequency] */
    private Complex[][] s = new Complex[0][0];
    private double freqScale = 1.0;
    private String freqUnit = "Hz";
    /** Values at 0 Hz by parameter, set for the resampling; null where none is set. */
    private Double[] dcValues = new Double[0];
    /** The parameters that the resampling fits; null means all. */
    private int[] neededGpof;
    private GPOF0[] gpof = new GPOF0[0];

    public DataItem() {
    }

    private static double unitScale(String unit) {
        unit = unit.toUpperCase(Locale.ROOT);
        if (unit.equals("HZ"))
            return 1.0;
        if (unit.equals("KHZ"))
            return 1.0e3;
        if (unit.equals("MHZ"))
            return 1.0e6;
        return 1.0e9;
    }

    /** A value of the format RI (real, imaginary), MA (magnitude, degrees) or DB (dB, degrees). */
    private static Complex value(String format, double a, double b) {
        if (format.equals("RI"))
            return new Complex(a, b);
        double mag = format.equals("DB") ? Math.pow(10.0, a / 20.0) : a;
        return new Complex(mag * Math.cos(Math.toRadians(b)), mag * Math.sin(Math.toRadians(b)));
    }

    /**
     * Reads a Touchstone file: "!" starts a comment, the option line "# unit S format R z0"
     * defaults to GHz S MA R 50. The port count comes from a ".sNp" extension, else from the
     * first data line. A record may span lines; a frequency below the one before ends the
     * network data (a noise block follows).
     */
    public void parseTouchstone(String fileName) {
        double scale = 1.0e9;
        String format = "MA";
        int ports = 0;
        Matcher ext = Pattern.compile("\\.[sS](\\d+)[pP]$").matcher(fileName);
        if (ext.find())
            ports = Integer.parseInt(ext.group(1));
        Vector numbers = new Vector();
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            for (String line; (line = in.readLine()) != null;) {
                int bang = line.indexOf('!');
                if (bang >= 0)
                    line = line.substring(0, bang);
                line = line.trim();
                if (line.isEmpty())
                    continue;
                String[] tokens = line.split("\\s+");
                if (tokens[0].startsWith("#")) {
                    for (int i = 0; i < tokens.length; i++) {
                        String t = tokens[i].replace("#", "").toUpperCase(Locale.ROOT);
                        if (t.endsWith("HZ"))
                            scale = unitScale(t);
                        else if (t.equals("RI") || t.equals("MA") || t.equals("DB"))
                            format = t;
                    }
                    continue;
                }
                if (ports == 0)
                    ports = (int)Math.round(Math.sqrt((tokens.length - 1) / 2));
                for (int i = 0; i < tokens.length; i++)
                    numbers.addElement(Double.valueOf(tokens[i]));
            }
            in.close();
        } catch (IOException e) {
            System.out.println("Cannot read " + fileName + ": " + e);
            return;
        }
        int params = ports * ports, record = 1 + 2 * params;
        Vector records = new Vector();
        for (int i = 0; i + record <= numbers.size(); i += record) {
            if (!records.isEmpty() && ((Double)numbers.elementAt(i)).doubleValue() < ((double[])records.lastElement())[0] / scale)
                break;
            double[] r = new double[record];
            for (int k = 0; k < record; k++)
                r[k] = ((Double)numbers.elementAt(i + k)).doubleValue();
            r[0] *= scale;
            records.addElement(r);
        }
        freq = new double[records.size()];
        s = new Complex[params][records.size()];
        for (int f = 0; f < records.size(); f++) {
            double[] r = (double[])records.elementAt(f);
            freq[f] = r[0];
            for (int p = 0; p < params; p++)
                s[p][f] = value(format, r[1 + 2 * p], r[2 + 2 * p]);
        }
        freqScale = 1.0;
        freqUnit = "Hz";
    }

    /**
     * Reads a CITIfile: "VAR name MAG n" with its VAR_LIST_BEGIN ... VAR_LIST_END values (or one
     * SEG_LIST_BEGIN "SEG start stop n" line), then one "DATA name format" and one BEGIN ... END
     * block of "a,b" pairs for each parameter, in that order.
     */
    public void parseCiti(String fileName) {
        Vector freqs = new Vector();
        Vector formats = new Vector();
        Vector blocks = new Vector();
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            String mode = "";
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                String[] tokens = line.split("[\\s,]+");
                if (line.startsWith("DATA")) {
                    String[] words = line.split("\\s+");
                    formats.addElement(words.length > 2 ? words[2].toUpperCase(Locale.ROOT) : "RI");
                } else if (line.startsWith("VAR_LIST_BEGIN") || line.startsWith("SEG_LIST_BEGIN"))
                    mode = "var";
                else if (line.startsWith("BEGIN")) {
                    mode = "data";
                    blocks.addElement(new Vector());
                } else if (line.startsWith("VAR_LIST_END") || line.startsWith("SEG_LIST_END") || line.startsWith("END"))
                    mode = "";
                else if (mode.equals("var") && tokens[0].equals("SEG")) {
                    double start = Double.parseDouble(tokens[1]), stop = Double.parseDouble(tokens[2]);
                    int n = Integer.parseInt(tokens[3]);
                    for (int k = 0; k < n; k++)
                        freqs.addElement(Double.valueOf(n == 1 ? start : start + k * (stop - start) / (n - 1)));
                } else if (mode.equals("var") && !line.isEmpty())
                    freqs.addElement(Double.valueOf(tokens[0]));
                else if (mode.equals("data") && !line.isEmpty()) {
                    String format = (String)formats.elementAt(Math.min(blocks.size(), formats.size()) - 1);
                    ((Vector)blocks.lastElement()).addElement(value(format, Double.parseDouble(tokens[0]),
                        tokens.length > 1 ? Double.parseDouble(tokens[1]) : 0.0));
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println("Cannot read " + fileName + ": " + e);
            return;
        }
        freq = new double[freqs.size()];
        for (int f = 0; f < freq.length; f++)
            freq[f] = ((Double)freqs.elementAt(f)).doubleValue();
        s = new Complex[blocks.size()][];
        for (int p = 0; p < s.length; p++) {
            Vector block = (Vector)blocks.elementAt(p);
            s[p] = new Complex[block.size()];
            block.copyInto(s[p]);
        }
        freqScale = 1.0;
        freqUnit = "Hz";
    }

    /** The value that parameter param takes at 0 Hz when resampled. */
    public void setDC(int param, double value) {
        if (dcValues.length <= param)
            dcValues = Arrays.copyOf(dcValues, param + 1);
        dcValues[param] = value;
    }

    /** The parameters that causalGPOFresample fits; by default all. */
    public void setNeededGpofIndices(int[] params) {
        neededGpof = params.clone();
    }

    /**
     * Puts n frequencies k df, from 0 on, in place of the measured ones. Each needed parameter is
     * fitted with GPOF0 over the measured samples, taken as evenly spaced from the first one on,
     * and evaluated there; the others are interpolated linearly. A value set by setDC replaces
     * the one at 0 Hz.
     */
    public void causalGPOFresample(int n, double df) {
        boolean[] needed = new boolean[s.length];
        for (int p = 0; p < s.length; p++)
            needed[p] = neededGpof == null;
        if (neededGpof != null)
            for (int i = 0; i < neededGpof.length; i++)
                needed[neededGpof[i]] = true;
        gpof = new GPOF0[s.length];
        Complex[][] resampled = new Complex[s.length][n];
        for (int p = 0; p < s.length; p++) {
            if (needed[p]) {
                Vector samples = new Vector();
                for (int f = 0; f < s[p].length; f++)
                    samples.addElement(new Z(s[p][f].real(), s[p][f].imag()));
                gpof[p] = new GPOF0(samples, -1, freq[1] - freq[0], 1);
                gpof[p].compute();
                gpof[p].setStart(freq[0]);
                for (int k = 0; k < n; k++)
                    resampled[p][k] = gpof[p].evaluate(k * df);
            } else {
                Interpolate re = new Interpolate(freq, ArrayUtil.getRealPart(s[p]));
                Interpolate im = new Interpolate(freq, ArrayUtil.getImagPart(s[p]));
                for (int k = 0; k < n; k++)
                    resampled[p][k] = new Complex(re.valueAt(k * df), im.valueAt(k * df));
            }
            if (p < dcValues.length && dcValues[p] != null)
                resampled[p][0] = new Complex(dcValues[p].doubleValue());
        }
        freq = new double[n];
        for (int k = 0; k < n; k++)
            freq[k] = k * df;
        s = resampled;
    }

    /** The fits of the last resampling by parameter; null where a parameter was not fitted. */
    public GPOF0[] getGPOF0() {
        return gpof.clone();
    }

    /** Divides the frequencies by the unit their largest value fits: GHz, MHz, kHz or Hz. */
    public void reScaleFreq() {
        double max = freq.length == 0 ? 0.0 : freq[freq.length - 1] * freqScale;
        double scale = max >= 1.0e9 ? 1.0e9 : max >= 1.0e6 ? 1.0e6 : max >= 1.0e3 ? 1.0e3 : 1.0;
        for (int f = 0; f < freq.length; f++)
            freq[f] = freq[f] * freqScale / scale;
        freqScale = scale;
        freqUnit = scale == 1.0e9 ? "GHz" : scale == 1.0e6 ? "MHz" : scale == 1.0e3 ? "kHz" : "Hz";
    }

    /** The factor that gives Hz from the stored frequencies; 1 before reScaleFreq. */
    public double getFreqScale() {
        return freqScale;
    }

    public String getFreqUnit() {
        return freqUnit;
    }

    public double[] getFreqSeries() {
        return freq.clone();
    }

    /** The "Real" or "Imag" part of one parameter. */
    public double[] getDataSeries(int param, String part) {
        double[] r = new double[freq.length];
        for (int f = 0; f < r.length; f++)
            r[f] = part.equals("Real") ? s[param][f].real() : s[param][f].imag();
        return r;
    }

    public Complex[] getS(int param) {
        return s[param].clone();
    }

    /** Every parameter: [parameter][frequency]. */
    public Complex[][] getS() {
        Complex[][] r = new Complex[s.length][];
        for (int p = 0; p < s.length; p++)
            r[p] = s[p].clone();
        return r;
    }
}
