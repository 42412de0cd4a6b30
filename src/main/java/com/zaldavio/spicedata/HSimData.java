package com.zaldavio.spicedata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HSPICE transient result in its ASCII form (written with .option post=2): the first line
 * gives the counts of automatic and probed variables (columns 0-3 and 4-7), a header gives one
 * type number and then one name per variable, ending with $&%#; the data follows as E-format
 * numbers, possibly run together, one point after another, each table ended by 0.10000E+31.
 */
public class HSimData {
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d*\\.\\d+[Ee][-+]\\d\\d");

    private Vector names = new Vector();
    /** float[variable][point] by table */
    private Vector tables = new Vector();

    public HSimData(String file) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(file)));
            String first = text.substring(0, text.indexOf('\n'));
            int count = Integer.parseInt(first.substring(0, 4).trim()) + Integer.parseInt(first.substring(4, 8).trim());
            int end = text.indexOf("$&%#");
            String[] header = text.substring(0, end).split("\\s+");
            for (int i = header.length - count; i < header.length; i++)
                names.addElement(header[i]);
            Vector values = new Vector();
            Matcher m = NUMBER.matcher(text.substring(end + 4));
            while (m.find()) {
                double v = Double.parseDouble(m.group());
                if (v < 1.0e30) {
                    values.addElement(Float.valueOf((float)v));
                    continue;
                }
                float[][] table = new float[count][values.size() / count];
                for (int k = 0; k < values.size() / count * count; k++)
                    table[k % count][k / count] = ((Float)values.elementAt(k)).floatValue();
                tables.addElement(table);
                values.removeAllElements();
            }
        } catch (IOException e) {
            System.out.println("Cannot read " + file + ": " + e);
        } catch (RuntimeException e) {
            System.out.println("Cannot read " + file + ": " + e);
        }
    }

    /** The independent variable (TIME) of a table. */
    public float[] getIndVarSequence(int table) {
        return ((float[][])tables.elementAt(table))[0].clone();
    }

    /**
     * The values of the first variable whose name starts with the given one; "Imag" gives the
     * imaginary part, zero for transient data.
     */
    public float[] getComplexFilteredSequence(String name, int table, String part) {
        float[][] values = (float[][])tables.elementAt(table);
        for (int i = 1; i < names.size(); i++)
            if (((String)names.elementAt(i)).toLowerCase().startsWith(name.toLowerCase()))
                return part.equals("Imag") ? new float[values[i].length] : values[i].clone();
        return new float[0];
    }
}
