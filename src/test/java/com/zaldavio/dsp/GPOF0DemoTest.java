/*
 * Opens the GPOF demo once for the class, then each test picks a case index in its combo box,
 * presses Show and reads the plotted series by name. Cases 0, 2, 3 and 4 are checked against the
 * demo's own exact series; the other cases read the files that DemoData.writeAll writes, and each
 * test that uses them writes them first, so that the tests run in any order.
 */
package com.zaldavio.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zaldavio.testutil.Gui;

public class GPOF0DemoTest
{
    /**
     * The frame titled "GPOF Demo", found once and shared by all tests; it stays null if no window
     * has that title.
     */
    private static JFrame demo;

    @BeforeClass
    public static void start() throws Exception
    {
        // Waits for main on the event thread so that its windows exist before they are scanned; if
        // several match, the last one wins.
        SwingUtilities.invokeAndWait(() -> GPOF0_Demo.main(new String[0]));
        for (Window w : Window.getWindows())
            if (w instanceof JFrame && "GPOF Demo".equals(((JFrame)w).getTitle()))
                demo = (JFrame)w;
    }

    /** Chooses the case in the combo box and presses Show; the plots it opens, by name. */
    static Map<String, XYSeries> show(int demoCase) throws Exception
    {
        return Gui.plots(() -> {
            // The selection finishes on the event thread before Show is pressed.
            SwingUtilities.invokeAndWait(() -> Gui.find(demo, JComboBox.class, null).setSelectedIndex(demoCase));
            Gui.click(demo, "Show");
        });
    }

    private static void assertSame(XYSeries expected, XYSeries actual, double tolerance)
    {
        // Points are matched by x through indexOf, so actual may hold more points; an x missing
        // from actual gives a negative index, and the lookup then fails.
        for (int i = 0; i < expected.getItemCount(); i++)
            assertEquals(actual.getKey() + " at " + expected.getX(i), expected.getY(i).doubleValue(),
                actual.getY(actual.indexOf(expected.getX(i))).doubleValue(), tolerance);
    }

    @Test
    public void fitsOfRealAndComplexSignalsReproduceThem() throws Exception
    {
        Map<String, XYSeries> real = show(0);
        // A fit at the sample points must give them back to 1e-6.
        assertSame(real.get("Original Sequence"), real.get("Approx-real"), 1e-6);
        Map<String, XYSeries> complex = show(2);
        assertSame(complex.get("Original Sequence - Real"), complex.get("Approx - Real"), 1e-6);
        assertSame(complex.get("Original Sequence - Imag"), complex.get("Approx - Imag"), 1e-6);
    }

    @Test
    public void forwardFourierOfATimeFitMatchesTheAnalyticSpectrum() throws Exception
    {
        Map<String, XYSeries> plots = show(3);
        assertSame(plots.get("Analytical - Real"), plots.get("Semi-Analytical - Real"), 0.02);
        assertSame(plots.get("Analytical - Imag"), plots.get("Semi-Analytical - Imag"), 0.02);
    }

    @Test
    public void inverseFourierOfASpectrumFitFollowsTheTimeFunction() throws Exception
    {
        Map<String, XYSeries> plots = show(4);
        // at most two poles fit this spectrum only roughly
        XYSeries exact = plots.get("Analytical (Time) - Real"), fit = plots.get("Semi-Analytical - Real");
        // Each x of the fit is looked up in the exact series, to within 0.3.
        for (int i = 0; i < fit.getItemCount(); i++)
            assertEquals("t " + fit.getX(i), exact.getY(exact.indexOf(fit.getX(i))).doubleValue(),
                fit.getY(i).doubleValue(), 0.3);
    }

    /** The value at the abscissa nearest x. */
    private static double at(XYSeries s, double x)
    {
        // A linear scan for the nearest x; on a tie the earlier point stays, as the test is
        // strict.
        int best = 0;
        for (int i = 1; i < s.getItemCount(); i++)
            if (Math.abs(s.getX(i).doubleValue() - x) < Math.abs(s.getX(best).doubleValue() - x))
                best = i;
        return s.getY(best).doubleValue();
    }

    @Test
    public void measuredDataCasesShowTheirPlots() throws Exception
    {
        DemoData.writeAll();
        // Every case that reads measured files must give at least two series, with no NaN or
        // infinite y.
        for (int demoCase : new int[] {1, 5, 6, 7, 8, 9, 10, 11, 12, 13})
        {
            Map<String, XYSeries> plots = show(demoCase);
            assertTrue("case " + demoCase, plots.size() >= 2);
            for (XYSeries s : plots.values())
                for (int i = 0; i < s.getItemCount(); i++)
                    assertTrue("case " + demoCase + " " + s.getKey(), Double.isFinite(s.getY(i).doubleValue()));
        }
    }

    @Test
    public void resamplingKeepsTheDataAndTakesTheDcValue() throws Exception
    {
        DemoData.writeAll();
        Map<String, XYSeries> plots = show(1);
        XYSeries resampled = plots.get("GPOF resampled-real");
        // The first resampled point must be exactly 0.07.
        assertEquals(0.07, resampled.getY(0).doubleValue(), 0);
        // the axis runs in GHz up to the file's last frequency
        assertTrue(resampled.getMaxX() == 5.0 && plots.get("Original Sequence (Real)").getMaxX() == 5.0);
        // the grid is 0.025 GHz, so every 2nd point is a measured frequency
        for (int i = 2; i < resampled.getItemCount(); i++)
        {
            double f = resampled.getX(i).doubleValue() * 1e9;
            // Only grid points on the 0.05 GHz steps are checked: x = 0.1 gives f / 0.05e9 = 2 and
            // is compared with the real part of S11 at 0.1 GHz.
            if (f >= 0.05e9 && Math.abs(f / 0.05e9 - Math.round(f / 0.05e9)) < 1e-6)
                assertEquals("f " + f, DemoData.line(f)[0].real(), resampled.getY(i).doubleValue(), 1e-4);
        }
    }

    @Test
    public void stepResponseOfTheLineReadsItsImpedance() throws Exception
    {
        DemoData.writeAll();
        XYSeries z = show(7).get("TDR waveform (GPOF)");
        // 55 ohm until the wave returns from the far end after 2 x 0.5 ns, 50 ohm after that
        assertEquals(55.0, at(z, 0.5e-9), 1.0);
        assertEquals(50.0, at(z, 2.0e-9), 1.0);
    }

    @Test
    public void tdrAndHspiceFilesAreRead() throws Exception
    {
        DemoData.writeAll();
        XYSeries tdr = show(5).get("TDR measured");
        // 0.2 (1 + rho) V gives 50 (1 + rho) / (1 - rho) = 55 ohm; the trace is shifted by 1.11 ns
        assertEquals(55.0, at(tdr, 1.5e-9 - 1.11e-9), 1e-3);
        XYSeries spice = show(9).get("HSPICE");
        // The 200 rows of the file; the 1e30 at the end must not be read as a point.
        assertEquals(200, spice.getItemCount());
        // The pulse is 0.5 V from 0.55 to 1.05 ns, so 0.8 is inside it and 1.5 is after it.
        assertEquals(0.5, at(spice, 0.8), 1e-6);
        assertEquals(0.0, at(spice, 1.5), 1e-6);
    }
}
