package com.zaldavio.dsp;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The data files of GPOF0_Demo's measured cases, written at their literal names in the working
 * directory: a 55 ohm line of 0.5 ns with 0.1 dB/GHz of loss in a 50 ohm system (two ports;
 * four ports as two such lines, 1-3 and 2-4), its TDR waveform and a pulse response in
 * HSPICE's ASCII form.
 */
final class DemoData
{
    static final double Z = 55, R = 50, DELAY = 0.5e-9, LOSS = 0.1 / 8.686 / 1e9;

    private DemoData()
    {
    }

    /** S11 and S21 of the line at f: theta = (2 pi tau - j loss) f. */
    static Complex[] line(double f)
    {
        Complex jTheta = new Complex(LOSS * f, 2 * Math.PI * f * DELAY);
        Complex e = jTheta.exp(), ei = jTheta.scale(-1).exp();
        Complex cos = e.add(ei).scale(0.5), jSin = e.subtract(ei).scale(0.5);
        Complex d = cos.scale(2 * Z * R).add(jSin.scale(Z * Z + R * R));
        return new Complex[] {jSin.scale(Z * Z - R * R).divide(d), new Complex(2 * Z * R).divide(d)};
    }

    /** The line as a 2-port file of 100 frequencies in RI, MA or DB form. */
    static String twoPort(String format)
    {
        StringBuilder sb = new StringBuilder("! 55 ohm line\n# GHz S " + format + " R 50\n");
        for (int k = 1; k <= 100; k++)
        {
            Complex[] s = line(k * 0.05e9);
            sb.append(k * 0.05).append(pair(format, s[0])).append(pair(format, s[1])).append(pair(format, s[1]))
                .append(pair(format, s[0])).append('\n');
        }
        return sb.toString();
    }

    static String pair(String format, Complex c)
    {
        double deg = Math.toDegrees(Math.atan2(c.imag(), c.real()));
        double a = format.equals("RI") ? c.real() : format.equals("MA") ? c.abs() : 20 * Math.log10(c.abs());
        return String.format(Locale.ROOT, " %.12g %.12g", a, format.equals("RI") ? c.imag() : deg);
    }

    static String fourPort(int points)
    {
        StringBuilder sb = new StringBuilder("# GHz S RI R 50\n");
        Complex zero = new Complex();
        for (int k = 1; k <= points; k++)
        {
            Complex[] s = line(k * 0.05e9);
            Complex[][] m = {{s[0], zero, s[1], zero}, {zero, s[0], zero, s[1]}, {s[1], zero, s[0], zero}, {zero, s[1], zero, s[0]}};
            sb.append(k * 0.05);
            for (Complex[] row : m)
            {
                for (Complex c : row)
                    sb.append(pair("RI", c));
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /** A TDR step of 0.2 V into the line: 0.2 (1 + rho) after the launch at 1 ns. */
    static String tdr()
    {
        StringBuilder sb = new StringBuilder("time voltage\n");
        double rho = (Z - R) / (Z + R);
        for (int k = 0; k < 500; k++)
        {
            double t = k * 1e-11, v = t < 1e-9 ? 0.2 : t < 2e-9 ? 0.2 * (1 + rho) : 0.2;
            sb.append(String.format(Locale.ROOT, "%.6e %.6f\n", t, v));
        }
        return sb.toString();
    }

    /** A received pulse, in HSPICE's ASCII layout with the numbers run together. */
    static String hspice()
    {
        StringBuilder sb = new StringBuilder("00010001000000009601\n                  01/01/0512:00:00 line\n"
            + "                              0\n    1       1       TIME            v(receiver      $&%#\n");
        for (int k = 0; k < 200; k++)
        {
            double t = k * 5e-11, v = t > 0.55e-9 && t < 1.05e-9 ? 0.5 : 0.0;
            sb.append(e11(t)).append(e11(v));
            if (k % 3 == 2)
                sb.append('\n');
        }
        return sb.append(e11(1e30)).append('\n').toString();
    }

    /** x in the 11-character form 0.12345E-09. */
    static String e11(double x)
    {
        if (x == 0)
            return "0.00000E+00";
        int exp = (int)Math.floor(Math.log10(Math.abs(x))) + 1;
        return String.format(Locale.ROOT, "%s0.%05dE%+03d", x < 0 ? "-" : "", Math.round(Math.abs(x) / Math.pow(10, exp) * 1e5), exp);
    }

    static void write(String name, String text) throws Exception
    {
        Files.writeString(new File(name).toPath(), text);
    }

    static void writeAll() throws Exception
    {
        String two = twoPort("RI"), four = fourPort(100);
        for (String name : new String[] {"S:\\temp\\D_temp\\2P2N.S1", "S:\\temp\\D_temp\\VNA021204_TSB\\Chip21_biased\\DQ0P_0N.S1",
            "S:\\workArea\\LINPAR\\Sample\\Sample_L1.s2p", "S:\\temp\\D_temp\\DQ2P_2N_OPEN.S1", "S:\\temp\\D_temp\\DQ2P_2N_SHORT.S1",
            "S:\\temp\\D_temp\\DQ2P_2N_BIASED.S1", "S:\\temp\\D_temp\\DQ2P_2N_UNBIASED.S1", "D:\\temp\\Board1.s2p",
            "D:\\temp\\LC_Ladder.s2p", "S:\\temp\\D_temp\\VNA_TDR\\DATA00.S1",
            "S:\\workArea\\meas2model\\XDR_method\\VNA_SEC5_041504_20G\\Power\\0p0n_mx.S1"})
            write(name, two);
        write("S:\\temp\\D_temp\\sbsx_diff.s4p", four);
        write("S:\\temp\\D_temp\\TycoHMZD\\VNA\\TycoHMZD_J201C2out_J216C2in_MXMD.s4p", four.replace("# GHz", "# Hz")
            .replaceAll("(?m)^(\\d+\\.\\d+)", "$1e9"));
        for (String name : new String[] {"S:\\temp\\D_temp\\TDR021604_TSB\\Single_ended\\Chip02_biased\\0P_R1.TXT",
            "S:\\temp\\D_temp\\VNA_TDR\\BP_F6.TXT", "S:\\temp\\D_temp\\TycoHMZD\\TDR\\wave1.txt",
            "S:\\workArea\\meas2model\\XDR_method\\TDR_SEC5_042604\\0PN_R1.TXT"})
            write(name, tdr());
        write("S:\\temp\\D_temp\\pulseVResp_Board1.tr0", hspice());
        write("S:\\temp\\D_temp\\pulseVResp_LC_Ladder.tr0", hspice());
    }
}
