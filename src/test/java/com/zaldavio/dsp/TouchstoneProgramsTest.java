/*
 * Writes DemoData's line at the fixed names the programs read, then runs each Touchstone program
 * through Gui and checks its plotted extrapolation or steps against numbers computed here from
 * DemoData.line. One test also parses the line's RI, MA and DB forms and a small CITI file
 * straight through DataItem, checking what they read.
 */
package com.zaldavio.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.jfree.data.xy.XYSeries;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zaldavio.hifreq.DataItem;
import com.zaldavio.testutil.Gui;

/**
 * The programs read Touchstone files at fixed Windows paths, files of those literal names in the
 * working directory. They hold DemoData's 55 ohm line at 0.05 to 5 GHz.
 */
public class TouchstoneProgramsTest
{
    @BeforeClass
    public static void writeFiles() throws Exception
    {
        // Each of the six names gets the 100-row RI two-port; names that differ only in "temp" or
        // "Temp" are separate strings.
        for (String name : new String[] {"D:\\temp\\2P2N.S1", "D:\\temp\\LC_Ladder.s2p", "D:\\Temp\\2P2N.S1",
            "D:\\Temp\\Board1.s2p", "D:\\Temp\\LC_Ladder.s2p", "S:\\temp\\D_temp\\LC_Ladder_750M.s2p"})
            Files.writeString(new File(name).toPath(), DemoData.twoPort("RI"));
        // Twenty rows, 0.05 to 1 GHz.
        Files.writeString(new File("D:\\workArea\\CTD\\pkg\\pkg323_2.s4p").toPath(), DemoData.fourPort(20));
    }

    @Test
    public void touchstoneFormsAndCitiParse() throws Exception
    {
        // 2.5 GHz is row k = 50, index 49.
        Complex expected = DemoData.line(2.5e9)[1];
        for (String format : new String[] {"RI", "MA", "DB"})
        {
            File f = new File("line_" + format + ".s2p");
            Files.writeString(f.toPath(), DemoData.twoPort(format));
            DataItem item = new DataItem();
            item.parseTouchstone(f.getPath());
            assertEquals(2.5e9, item.getFreqSeries()[49], 1);
            // All three forms must read back the second pair of the row to 1e-9; the file keeps 12
            // significant digits.
            assertEquals(format, expected.real(), item.getS(1)[49].real(), 1e-9);
            assertEquals(format, expected.imag(), item.getS(1)[49].imag(), 1e-9);
        }

        File citi = new File("line.cti");
        // Two frequencies, with S[1,1] in RI and S[2,1] in MA form, one block each in that order.
        Files.writeString(citi.toPath(), "CITIFILE A.01.00\nNAME DATA\nVAR FREQ MAG 2\nDATA S[1,1] RI\n"
            + "DATA S[2,1] MA\nVAR_LIST_BEGIN\n1E9\n2E9\nVAR_LIST_END\nBEGIN\n0.1,0.2\n0.3,-0.4\nEND\n"
            + "BEGIN\n0.5,90\n1,0\nEND\n");
        DataItem fromCiti = new DataItem();
        fromCiti.parseCiti(citi.getPath());
        assertEquals(2e9, fromCiti.getFreqSeries()[1], 0);
        assertEquals(-0.4, fromCiti.getS(0)[1].imag(), 0);
        // 0.5 at 90 degrees has an imaginary part of 0.5; the small tolerance allows for the
        // rounding of the angle.
        assertEquals(0.5, fromCiti.getS(1)[0].imag(), 1e-12);
    }

    @Test
    public void evenOddFitExtrapolatesByItsLeastSquaresModels() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> EvenOddFit.main(new String[0]));
        // A + B f^2 fitted to the real part of S21 at the first five frequencies after four
        double n = 5, sx2 = 0, sx4 = 0, sy = 0, sx2y = 0;
        for (int k = 5; k < 10; k++)
        {
            double f = k * 0.05, y = DemoData.line(f * 1e9)[1].real();
            sx2 += f * f;
            sx4 += f * f * f * f;
            sy += y;
            sx2y += f * f * y;
        }
        double a = (sy * sx4 - sx2 * sx2y) / (n * sx4 - sx2 * sx2);
        assertEquals(a, plots.get("Real function extrapolated").getY(0).doubleValue(), 1e-9);
        // Near 1 because S21 of the line is close to 1 at low frequency.
        assertEquals(1.0, a, 0.1);
        // An odd part must be exactly 0 at the origin.
        assertEquals(0.0, plots.get("Imag function extrapolated").getY(0).doubleValue(), 0);
    }

    @Test
    public void sinusoidFitReadsCosineAndSineAtZero() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> SinusoidFit.main(new String[0]));
        assertEquals(1.0, plots.get("Real function extrapolated").getY(0).doubleValue(), 0.05);
        assertEquals(0.0, plots.get("Imag function extrapolated").getY(0).doubleValue(), 0.05);
        // ten samples, the first the farthest from the offset
        double[] x = new double[10], y = new double[10];
        for (int i = 0; i < 10; i++)
        {
            // x runs from 1.0 to 2.8, and cos(pi x) at 0 is 1.
            x[i] = 1 + 0.2 * i;
            y[i] = Math.cos(Math.PI * x[i]);
        }
        assertEquals(1.0, new SinusoidFit(x, y).extrapolateCos(0), 0.05);
    }

    @Test
    public void complexExtrapolationFollowsTheDominantTerm() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> ExtrapolateComplexToZero.main(new String[0]));
        // S21 turns as exp(-j 2 pi f 0.5 ns): at 0 Hz the extrapolated value is 1
        assertEquals(1.0, plots.get("Real function extrapolated").getY(0).doubleValue(), 0.02);
        // S21 at 0 Hz must have no imaginary part to 1e-9.
        assertEquals(0.0, plots.get("Imag function extrapolated").getY(0).doubleValue(), 1e-9);
        XYSeries re = plots.get("Real function extrapolated");
        double f = re.getX(20).doubleValue();
        // The x axis is in GHz, so it is scaled to Hz for line.
        assertEquals(DemoData.line(f * 1e9)[1].real(), re.getY(20).doubleValue(), 0.02);
    }

    @Test
    public void windowedInterpolationKeepsTheSamples() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> TestInterpolate.main(new String[0]));
        XYSeries orig = plots.get("Real (orig)"), fine = plots.get("Interp(expanded 4)");
        // Every fourth fine point is an original sample: k = 0, 7, ... 98 against 4k.
        for (int k = 0; k < 100; k += 7)
            assertEquals(orig.getY(k).doubleValue(), fine.getY(4 * k).doubleValue(), 1e-12);
        // halfway between samples it lies within the neighbours' range
        double mid = fine.getY(42).doubleValue(), lo = orig.getY(10).doubleValue(), hi = orig.getY(11).doubleValue();
        assertTrue(mid >= Math.min(lo, hi) - 1e-3 && mid <= Math.max(lo, hi) + 1e-3);
    }

    @Test
    public void convergencePlotsTheRelativeSteps() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> Test_Vconverge.main(new String[0]));
        XYSeries dv = plots.get("|dV/V|");
        // The imaginary part of S11 at rows 61 and 62, 3.05 and 3.1 GHz, which the series plots at
        // x = 60.
        double v60 = DemoData.line(61 * 0.05e9)[0].imag(), v61 = DemoData.line(62 * 0.05e9)[0].imag();
        assertEquals(60.0, dv.getX(10).doubleValue(), 0);
        assertEquals(Math.abs((v61 - v60) / v60), dv.getY(10).doubleValue(), 1e-6);
        // At index 10 the value must be 20 / 62, about 0.3226.
        assertEquals(20.0 / 62, plots.get("|df/f|").getY(10).doubleValue(), 1e-9);
    }

    @Test
    public void extrapolationToZeroReadsCosineOneAndSineZero() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> ExtrapolateToZero.main(new String[0]));
        assertEquals(1.0, plots.get("Even extrapolated").getY(0).doubleValue(), 0.01);
        assertEquals(0.0, plots.get("Odd extrapolated").getY(0).doubleValue(), 0.01);
    }
}
