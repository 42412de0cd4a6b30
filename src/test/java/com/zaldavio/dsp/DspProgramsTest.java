/*
 * Runs the package's demo programs through Gui and checks their numbers against closed forms
 * worked out in each test. Two kinds of result are read: the printed text, where PAIR picks out
 * complex pairs and printed picks out "name = value" lines, and the plotted series, keyed by name,
 * which are compared point by point by index, either through assertClose or at chosen samples.
 */
package com.zaldavio.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jfree.data.xy.XYSeries;
import org.junit.Test;

import com.zaldavio.testutil.Gui;

public class DspProgramsTest
{
    /**
     * Matches a pair such as "(1.5, -2.0)": group 1 is the real part and group 2 the imaginary
     * part, each a run of non-space characters that must parse as a double.
     */
    private static final Pattern PAIR = Pattern.compile("\\((\\S+), (\\S+)\\)");

    @Test
    public void dftAndItsInverseGiveTheInputBack() throws Exception
    {
        String out = Gui.output(() -> TestDFT.main(new String[0]));
        // Only text from this heading on is searched, so no pair printed before it can be read.
        String back = out.substring(out.indexOf("Backward transform sequence"));
        Matcher m = PAIR.matcher(back);
        // The n-th pair after the heading must be n + 0j, to within 1e-9; fewer than ten pairs
        // fail at the find.
        for (int n = 0; n < 10; n++)
        {
            assertTrue(m.find());
            assertEquals(n, Double.parseDouble(m.group(1)), 1e-9);
            assertEquals(0.0, Double.parseDouble(m.group(2)), 1e-9);
        }
    }

    @Test
    public void vectorNormsMatchTheirDefinitions() throws Exception
    {
        String out = Gui.output(() -> ComplexVectorNorm.main(new String[0]));
        Matcher m = PAIR.matcher(out);
        // Every pair adds to three running values: |z|^2, |z| and the largest |z| so far; for (3,
        // 4), |z| is 5, adding 25 and 5.
        double squares = 0, l1 = 0, inf = 0;
        int count = 0;
        while (m.find())
        {
            double abs = Math.hypot(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
            squares += abs * abs;
            l1 += abs;
            inf = Math.max(inf, abs);
            count++;
        }
        // Exactly 20 pairs must be printed, all of them counted as vector elements.
        assertEquals(20, count);
        assertEquals(squares, printed(out, "res2Sum"), 1e-9);
        assertEquals(l1, printed(out, "L1Norm"), 1e-9);
        assertEquals(Math.sqrt(squares), printed(out, "L2Norm"), 1e-9);
        assertEquals(inf, printed(out, "infNorm"), 1e-9);
    }

    /**
     * Reads the number after the first "name = "; a missing name fails with the name as the
     * message.
     */
    private static double printed(String out, String name)
    {
        Matcher m = Pattern.compile(name + " = (\\S+)").matcher(out);
        assertTrue(name, m.find());
        return Double.parseDouble(m.group(1));
    }

    /**
     * Points are matched by index, not by x, so both series need at least count items.
     */
    private static void assertClose(XYSeries expected, XYSeries actual, int count, double tolerance)
    {
        for (int i = 0; i < count; i++)
            assertEquals(actual.getKey() + " at " + i, expected.getY(i).doubleValue(), actual.getY(i).doubleValue(), tolerance);
    }

    @Test
    public void causalityDerivesEachPartFromTheOther() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> TestCausality.main(new String[0]));
        // Both tolerances are 1e-3 of U's first value, so V is also judged on U's scale.
        double scale = plots.get("U(original)").getY(0).doubleValue();
        // the truncated kernel is exact away from the top of the band
        assertClose(plots.get("U(original)"), plots.get("U(derived)"), 100, 1e-3 * scale);
        assertClose(plots.get("V(original)"), plots.get("V(derived)"), 100, 1e-3 * scale);
    }

    @Test
    public void fourierTransformsAKnownSignalAndBack() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> Fourier.main(new String[0]));
        // exp(-2.5 t) sin(5.6 t) has the spectrum 5.6 / ((2.5 + j 2 pi f)^2 + 5.6^2)
        XYSeries re = plots.get("Freq Sequence (Real)"), im = plots.get("Freq Sequence (Imag)");
        for (int k : new int[] {0, 3, 10})
        {
            double f = re.getX(k).doubleValue();
            // At f = 0 this gives 5.6 / (6.25 + 31.36), about 0.1489; each part is held to 1% of
            // |exact|.
            Complex exact = new Complex(5.6).divide(Complex.pow(new Complex(2.5, 2 * Math.PI * f), 2).add(new Complex(5.6 * 5.6)));
            assertEquals(exact.real(), re.getY(k).doubleValue(), 0.01 * exact.abs());
            assertEquals(exact.imag(), im.getY(k).doubleValue(), 0.01 * exact.abs());
        }
        XYSeries original = plots.get("Time Sequence (Original)"), derived = plots.get("Time Sequence (Derived)");
        // the derived sequence has twice the resolution: its sample 2k is the original's sample k
        for (int k = 10; k < 500; k += 37)
            assertEquals(original.getY(k).doubleValue(), derived.getY(2 * k).doubleValue(), 0.01);
    }

    @Test
    public void interpolantsFollowTheFunctionBetweenTheSamples() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> ComplexInterpolate.main(new String[0]));
        String[] names = {"Linear interpolated", "Pade interpolated", "Sinc Interpolate"};
        // One tolerance per name, in order: Pade must be nearly exact, sinc the loosest.
        double[] tolerances = {2e-3, 1e-6, 0.03};
        for (int k = 0; k < names.length; k++)
        {
            XYSeries re = plots.get(names[k] + " (Real)"), im = plots.get(names[k] + " (Imag)");
            // Samples 40 to 757 are checked, every third one.
            for (int i = 40; i < 760; i += 3)
            {
                // the samples are 2 / (1 + j 2 pi x)^3
                Complex exact = new Complex(2).divide(Complex.pow(new Complex(1, 2 * Math.PI * re.getX(i).doubleValue()), 3));
                assertEquals(names[k] + " at " + i, exact.real(), re.getY(i).doubleValue(), tolerances[k]);
                assertEquals(names[k] + " at " + i, exact.imag(), im.getY(i).doubleValue(), tolerances[k]);
            }
        }
    }

    @Test
    public void spectrumOfAGaussianTransformsBackToIt() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> TestFourier.main(new String[0]));
        XYSeries exact = plots.get("Analytical"), fft = plots.get("FFT-based");
        // up to half the window, before the periodic image of the tail comes in
        for (int i = 0; exact.getX(i).doubleValue() < 1.2; i++)
            assertEquals("t " + exact.getX(i), exact.getY(i).doubleValue(), fft.getY(i).doubleValue(), 1e-3);
    }

    @Test
    public void oldExtrapolationReachesCosineAndSineAtZero() throws Exception
    {
        Map<String, XYSeries> plots = Gui.plots(() -> ExtrapolateToZero_old.main(new String[0]));
        assertEquals(0.0, plots.get("Even extrapolated").getX(0).doubleValue(), 0);
        // the even model a + b x^2 through the samples at x = 5 and 5.5 reads a at 0
        double y0 = Math.cos(2 * Math.PI / 25 * 5.0), yA = Math.cos(2 * Math.PI / 25 * 5.5);
        // Subtracting the two equations removes b; with cos(0.4 pi) about 0.309 and cos(0.44 pi)
        // about 0.187, a is (9.35 - 4.68) / 5.25, about 0.888.
        double a = (y0 * 5.5 * 5.5 - yA * 5.0 * 5.0) / (5.5 * 5.5 - 5.0 * 5.0);
        assertEquals(a, plots.get("Even extrapolated").getY(0).doubleValue(), 1e-9);
        // Two far samples only come near cos(0) = 1, hence the loose 0.15.
        assertEquals(1.0, a, 0.15);
        assertEquals(0.0, plots.get("Odd extrapolated").getY(0).doubleValue(), 0.05);
    }
}
