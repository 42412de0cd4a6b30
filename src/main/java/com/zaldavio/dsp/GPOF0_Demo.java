/*
 * Swing launcher for fourteen numbered GPOF demonstrations. main fills a combo box with the demo
 * names and adds a Show button, and runSelectedDemo switches on the selected index. Each case
 * builds a signal or loads measurement files, fits it with GPOF0 (directly or through
 * DataItem.causalGPOFresample), and plots original against fitted results in JfPlotFrame windows.
 * Cases 0, 2, 3 and 4 use synthetic data with known closed forms; cases 1 and 5 to 13 turn VNA,
 * TDR and HSPICE files into resampled spectra or time-domain waveforms. The combo box lives in a
 * static field written by main and read by runSelectedDemo, and reflectionToOhms is the shared
 * helper that turns reflection values into impedance for the TDR plots.
 */
package com.zaldavio.dsp;

import Jampack.Z;

import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.hifreq.DataItem;
import com.zaldavio.hifreq.Excitation;
import com.zaldavio.hifreq.ExtrapolateCausal0;
import com.zaldavio.spicedata.HSimData;
import com.zaldavio.td.TDRdata;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jfree.data.xy.XYSeries;

/**
 * GPOF demo program. Pick a case from the combo box and press "Show" to run it.
 */

public class GPOF0_Demo {
	/**
	 * Target number of plotted fitted points; dividing a series length by it gives plotStep, e.g.
	 * 101 / 50 = 2 by integer division.
	 */
	private static int maxPlotPoints = 50;
	/**
	 * Stride for thinning fitted series: a point is plotted when its index is a multiple of
	 * plotStep, and the first and last index are added regardless. Every case that reads it
	 * assigns it first, so a value left by an earlier demo is never the one used.
	 */
	private static int plotStep = 4;
	/**
	 * Static so that runSelectedDemo can read the selection; main assigns it before the Show
	 * button is created, so it is set before any listener is attached.
	 */
	private static JComboBox demoSelector;

	public static void main(String[] Args) {
		// The order of these names is the case numbering: combo item i runs case i of the switch
		// in runSelectedDemo, so inserting a name means renumbering the cases.
		String[] demoNames = {"0: GPOF on real signal",
		    "1: freq-domain extrapolation",
		    "2: GPOF on complex signal",
		    "3: forward Fourier X'form",
		    "4: inverse Fourier X'form",
		    "5: VNA vs. TDR",
		    "6: VNA => pulse response",
				"7: S-LINPAR => TDR",
				"8: several VNA/TDR data",
			    "9: HSPICE/GPOF pulse (Board1)",
				"10: HSPICE/GPOF pulse (LC-ladder)",
				"11: VNA/TDR from long channel",
			    "12: VNA/TDR from BP/LC channel",
			    "13: VNA/TDR from sample test package"
		    };

		// Make "builder" panel:
		JPanel demoMenu = new JPanel(new BorderLayout());
		JButton Show;
		demoSelector = new JComboBox();
		// The bound 13 must stay equal to demoNames.length - 1; a larger bound throws
		// ArrayIndexOutOfBoundsException and a smaller one hides the last demos.
		for (int iDemo = 0; iDemo <= 13; iDemo++) {
			demoSelector.addItem(demoNames[iDemo]);
		}
		// The combo box takes the CENTER of the BorderLayout and the button the EAST edge, so the
		// selector stretches while the button keeps its size.
		demoMenu.add(demoSelector, BorderLayout.CENTER);
		Show = new JButton("Show");
		// The listener is attached here, but the selection itself is read later through the static
		// demoSelector rather than passed along.
		Show.addActionListener(new ShowButtonListener());
		demoMenu.add(Show, BorderLayout.EAST);

		JFrame TheJFrame = new JFrame();
		TheJFrame.getContentPane().add(demoMenu);
		TheJFrame.setTitle("GPOF Demo");
		// EXIT_ON_CLOSE ends the whole JVM when this selector window closes, taking any open plot
		// windows with it.
		TheJFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// pack sizes the frame to its combo box and button before it is made visible.
		TheJFrame.pack();
		TheJFrame.setVisible(true);
	}

	/** Runs the demo selected in the combo box */
	static void runSelectedDemo() {
		// plots, fPlot, fPlot0 and filename are the only locals shared across cases; each case
		// that uses them assigns them before use, so no case depends on another's leftovers.
		XYSeries plots[];
		JfPlotFrame fPlot;
		JfPlotFrame fPlot0;
		String filename;
		GPOF0.verbose(1);
		// getSelectedIndex returns -1 when nothing is selected, which matches no case and falls to
		// the default branch that does nothing.
		int thisDemo = demoSelector.getSelectedIndex();
		switch (thisDemo) {

		case 0: // Test GPOF on arbitrary specified real-valued signal
			{
				// Hard-coded real samples; the loop below reads the first 100 of them, so the
				// array must hold at least that many values.
				double[] origSignal = new double[]
				    {-1.0, -0.9039239022952824, -0.8170784211407314, -0.7385767149187981,
					-0.6676171462938303, -0.6034750961171595, -0.5454955638202436, -0.4930864787331598,
					-0.44571265402551763, -0.402890321529133, -0.3641821916336149, -0.32919298780790557,
					-0.29756541014756543, -0.2689764867286835, -0.24313427550946684, -0.2197748831002536,
					-0.19865976995847076, -0.179573314489944, -0.16232061118184818, -0.14672548028245147,
					-0.13262866870306303, -0.11988622377030095, -0.10836802322189587, -0.09795644643476187,
					-0.08854517331628882, -0.08003809859347188, -0.07234835041290566, -0.06539740322986021,
					-0.05911427592751333, -0.05343480697775792, -0.04830099924173013, -0.043660427719346195,
					-0.03946570419995252, -0.035673993347252395, -0.03224657527690433, -0.029148450159957952,
					-0.026347980814448738, -0.02381656963539773, -0.021528366564116053, -0.01946000511467906,
					-0.01759036376194685, -0.015900350254492532, -0.014372706649902672, -0.012991833081525378,
					-0.01174362845702136, -0.010615346461976682, -0.009595465398126373, -0.008673570527013752,
					-0.007840247717611626, -0.007086987311865175, -0.006406097226458327, -0.005790624403423195,
					-0.005234283807468586, -0.004731394244968012, -0.00427682034920893, -0.0038659201394728076,
					-0.003494497618434182, -0.003158759923816599, -0.0028552785967502457, -0.002580954571314682,
					-0.002332986527749615, -0.0021088422861657526, -0.0019062329486362532,
					-0.001723089525615123, -0.00155754180799815, -0.0014078992690737383, -0.0012726338013398079,
					-0.0011503641118999592, -0.001039841617089058, -0.0009399376922881779,
					-0.0008496321467275528, -0.0007680028055854866, -0.0006942160929985586,
					-0.0006275185198194417, -0.0005672289891977492, -0.0005127318414106384,
					-0.00046347056691895005, -0.0004189421234483841, -0.00037869179906333526,
					-0.0003423085687765512, -0.0003094208972776129, -0.00027969294491888777,
					-0.0002528211382155407, -0.00022853106983852626, -0.00020657469644415653,
					-0.00018672780572526516, -0.00016878772681821718, -0.00015257126068507308,
					-0.00013791280933656192, -0.0001246626847920104, -0.00011268558050780087,
					-0.00010185918966502047, -9.20729562066405e-05, -8.322694587016918e-05,
					-7.523082568708162e-05, -6.800294152796305e-05, -6.14694842735143e-05,
					-5.556373609659349e-05, -5.0225389158537976e-05, -4.539992976248485e-05};

				plots = new XYSeries[3];
				plots[0] = new XYSeries("Original Sequence");
				Vector<Z> signalOriginal = new Vector<Z> ();
				// Each sample is wrapped in a Z for the GPOF0 input and also plotted at its
				// integer index, giving the reference series.
				for (int i = 0; i < 100; i++) {
					signalOriginal.addElement(new Z(origSignal[i]));
					plots[0].add(i, origSignal[i]);
				}

				// The spacing argument 1.0 is the same step as the integer index used for the
				// samples, so evaluate(iT) below lands on the input points. Every direct GPOF0
				// construction in this method is followed by compute before summary or evaluate is
				// used.
				GPOF0 gpofFilter = new GPOF0(signalOriginal, -1, 1.0, 1);
				gpofFilter.compute();
				System.out.println(gpofFilter.summary);

				Complex freqValue = new Complex(0.0);
				plots[1] = new XYSeries("Approx-real");
				plots[2] = new XYSeries("Approx-imag");
				// Real and imaginary parts of the fit are plotted as separate series; for this
				// real input the imaginary series shows how far the fit strays from a real result.
				for (int iT = 0; iT < 100; iT++) {
					Complex thisValue = gpofFilter.evaluate((double) iT);
					plots[1].add(iT, thisValue.real());
					plots[2].add(iT, thisValue.imag());
				}

				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Function value");
				fPlot = new JfPlotFrame(plots);
				fPlot.setTitle("Testing GPOF routine");
				fPlot.setVisible(true);
			}
			break;

		case 3: // Test GPOF0.forwardFourier routine

			{
				plots = new XYSeries[4];
				plots[0] = new XYSeries("Analytical (Time) - Real");
				plots[1] = new XYSeries("Analytical (Time) - Imag");
				Vector<Z> signalOriginal = new Vector<Z> ();
				Z sx = new Z();
				// 201 samples at a step of 0.1 cover t = 0 to 20.
				int numFreqPoint = 201;
				double freqInterval = 0.1;
				for (int ii = 0; ii < numFreqPoint; ii++) {
					double tt = freqInterval * ii;
					// The time signal is exp(-t)(t + sin 0.6t); exp(-t) sin 0.6t transforms to 0.6
					// / (1.36 - om^2 + 2j om) and t exp(-t) to 1 / (1 - om^2 + 2j om), which is
					// the closed form used for the second plot.
					sx = new Z(Math.exp(-1.0 * tt) * (tt + Math.sin(0.6 * tt)));
					signalOriginal.addElement(sx);

					plots[0].add(tt, sx.re);
					plots[1].add(tt, sx.im);
				}
				// setPoleCount is a static call on GPOF0 and is made before the filter is
				// constructed, as in every case here that sets a count.
				GPOF0.setPoleCount(6);
				GPOF0 gpofFilter = new GPOF0(signalOriginal, -1, freqInterval, 1);

				gpofFilter.compute();
				System.out.println(gpofFilter.summary);
				plots[2] = new XYSeries("GPOF (Time) - Real");
				plots[3] = new XYSeries("GPOF (Time) - Image");
				// Evaluating at the same tt values as the input compares the fit sample by sample;
				// evaluate is called once for each part of every point.
				for (int ii = 0; ii < numFreqPoint; ii++) {
					double tt = freqInterval * ii;
					plots[2].add(tt, gpofFilter.evaluate(tt).real());
					plots[3].add(tt, gpofFilter.evaluate(tt).imag());

				}
				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Y value");
				fPlot = new JfPlotFrame(plots);
				fPlot.setTitle("Testing GPOF routine");
				fPlot.setVisible(true);

				plots = new XYSeries[4];
				plots[0] = new XYSeries("Analytical - Real");
				plots[1] = new XYSeries("Analytical - Imag");
				plots[2] = new XYSeries("Semi-Analytical - Real");
				plots[3] = new XYSeries("Semi-Analytical - Imag");
				Complex s1 = new Complex(), s2 = new Complex(), s3 = new Complex();
				Complex cs = new Complex(1.0);

				// Analytical spectrum: 0.6 / (1.36 - om^2 + j*2*om) + 1 / (1 - om^2 + j*2*om)
				double om;
				// The same 201-point count is reused for the frequency sweep, so both plots have
				// matching lengths.
				for (int iT = 0; iT < numFreqPoint; iT++) {
					// 0.004975124378109453 is 1/201, so the 201 points span frequencies from 0 up
					// to 200/201, just under 1.
					double thisFreq = iT * 0.004975124378109453;
					// The closed form uses angular frequency om = 2 pi f while forwardFourier is
					// given thisFreq directly; e.g. f = 0.5 gives om of about 3.1416.
					om = 2.0 * Math.PI * thisFreq;
					s1 = new Complex(1.3599999999999999 - om * om, om * 2.0);
					s2 = new Complex(1.0 - om * om, om * 2.0);
					// s3 = 0.6/s1 + 1/s2; at f = 0 this is 0.6/1.36 + 1, about 1.441, which the
					// forwardFourier curve should match at its first point.
					s3 = new Complex(0.6).divide(s1).add(cs.divide(s2));
					plots[0].add(thisFreq, s3.real());
					plots[1].add(thisFreq, s3.imag());

					// forwardFourier is evaluated twice per frequency, once for the real and once
					// for the imaginary series.
					plots[2].add(thisFreq, gpofFilter.forwardFourier(thisFreq).real());
					plots[3].add(thisFreq, gpofFilter.forwardFourier(thisFreq).imag());
				}
				JfPlotFrame.setXTitle("Frequency");
				JfPlotFrame.setYTitle("Function value");
				fPlot = new JfPlotFrame(plots);
				fPlot.setTitle("Testing GPOF-Fourier routine");
				fPlot.setVisible(true);
			}
			break;

		case 4: // Test GPOF0.inverseFourier routine

			{
				// A separate local array plot is used here rather than plots, so this case never
				// touches the shared variable until the time-domain figure.
				XYSeries plot[] = new XYSeries[4];
				Complex cs1 = new Complex();
				Complex cs2 = new Complex();
				Complex cs3 = new Complex();
				// beta0 appears both in the spectrum (as beta) and in the closed-form time signal
				// below, so the two must change together to stay comparable.
				double beta0 = 0.3;
				Complex beta = new Complex(beta0);

				plot[0] = new XYSeries("Analytical (Freq) - Real");
				plot[1] = new XYSeries("Analytical (Freq) - Imag");
				Vector<Z> freqFunction = new Vector<Z> ();

				// 101 samples at a step of 0.02 cover frequencies 0 to 2.
				int numFreqPoint = 101;
				double freqInterval = 0.02;

				// s0 and s1 set the two denominators: 2 / (5 - om^2 + 2j om) is the transform of
				// exp(-t) sin 2t and beta / (1 - om^2 + 2j om) that of beta t exp(-t), which
				// together give the time closed form plotted later.
				double s0 = 5.0;
				double s1 = 1.0;

				for (int ii = 0; ii < numFreqPoint; ii++) {
					double freq = freqInterval * ii;
					double om = 2 * Math.PI * freq;
					cs1 = new Complex(s0 - om * om, om * 2.0);
					cs2 = new Complex(s1 - om * om, om * 2.0);
					// At freq = 0 this gives 2/5 + 0.3/1 = 0.7, the value the first sample carries
					// into the fit.
					cs3 = new Complex(2.0).divide(cs1).add(beta.divide(cs2));
					Z sz = new Z(cs3.real(), cs3.imag());
					freqFunction.addElement(sz);

					plot[0].add(freq, cs3.real());
					plot[1].add(freq, cs3.imag());
				}

				GPOF0.setPoleCount(2);
				GPOF0 gpofFilter = new GPOF0(freqFunction, -1, freqInterval, 1);

				gpofFilter.compute();
				System.out.println(gpofFilter.summary);

				// 101 / 50 = 2 by integer division, so every second frequency point is plotted
				// plus both ends; the same stride later thins the time plot.
				plotStep = numFreqPoint / maxPlotPoints;
				plot[2] = new XYSeries("GPOF (Freq) - Real");
				plot[3] = new XYSeries("GPOF (Freq) - Image");
				for (int iFreq_ = 0; iFreq_ < numFreqPoint; iFreq_++) {
					double freq = freqInterval * iFreq_;
					// The first and last index are kept even when the stride would skip them; here
					// 100 is even, so it is kept either way.
					if (iFreq_ == 0 || iFreq_ == numFreqPoint - 1 || iFreq_ % plotStep == 0) {
						plot[2].add(freq, gpofFilter.evaluate(freq).real());
						plot[3].add(freq, gpofFilter.evaluate(freq).imag());
					}
				}
				JfPlotFrame.setXTitle("Frequency");
				JfPlotFrame.setYTitle("Y value");
				fPlot = new JfPlotFrame(plot);
				fPlot.setTitle("Testing GPOF routine");
				fPlot.setVisible(true);

				// Plot the time-domain analytical soln. against sampled soln.
				XYSeries timePlot[] = new XYSeries[4];
				// The closed-form and inverseFourier series share one figure so the
				// frequency-domain fit can be judged in the time domain.
				timePlot[0] = new XYSeries("Analytical (Time) - Real");
				timePlot[1] = new XYSeries("Analytical (Time) - Imag");

				timePlot[2] = new XYSeries("Semi-Analytical - Real");
				timePlot[3] = new XYSeries("Semi-Analytical - Imag");

				Z sy = new Z();
				for (int i = 0; i < 101; i++) {
					// 101 points at 0.1 span t = 0 to 10; the closed form exp(-t)(0.3t + sin 2t)
					// is 0 at t = 0.
					double t = i * 0.1;
					sy = new Z(Math.exp(-1.0 * t) * (t * beta0 + 1.0 * Math.sin(t * 2)));
					timePlot[0].add(t, sy.re);
					timePlot[1].add(t, sy.im);
					if (i == 0 || i == 101 - 1 || i % plotStep == 0) {
						// inverseFourier returns a plain double, so the imaginary series is filled
						// with zeros to keep four series with matching x values.
						timePlot[2].add(t, gpofFilter.inverseFourier(t));
						timePlot[3].add(t, 0);
					}
				}
				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Function value");
				fPlot = new JfPlotFrame(timePlot);
				fPlot.setTitle("Testing GPOF-InverseFourier routine");
				fPlot.setVisible(true);
			}
			break;
		case 1: // test playing with frequency-sampled signal
			{
				// The extension picks the parser below; this path ends in .S1, so the Touchstone
				// branch is taken.
				filename = "S:\\temp\\D_temp\\2P2N.S1";
				DataItem dataItem = new DataItem();
				// Takes the character after the last dot: s, S, t or T selects Touchstone and
				// anything else CITI. Without a dot lastIndexOf gives -1 and the first character
				// of the path is tested; a trailing dot makes charAt throw
				// StringIndexOutOfBoundsException. Every file case repeats this rule.
				int lpos = filename.lastIndexOf('.');
				char ch = filename.charAt(lpos + 1);
				if (ch == 's' || ch == 'S' || ch == 't' || ch == 'T')
					dataItem.parseTouchstone(filename);
				else
					dataItem.parseCiti(filename);
				// reScaleFreq runs right after parsing, before the frequency series is read; the
				// factor later returned by getFreqScale is what the time-domain cases multiply
				// their times by.
				dataItem.reScaleFreq();
				double[] fX = dataItem.getFreqSeries();
				double[] fY1 = dataItem.getDataSeries(0, "Real");
				double[] fY2 = dataItem.getDataSeries(0, "Imag");

				GPOF0.setDebug(false);
				GPOF0.setPoleCount(3);
				// 2N - 1 points with a step of fmax / (2N - 2) make (count - 1) steps span exactly
				// fmax at about twice the original density; e.g. N = 101 gives 201 points spaced
				// fmax / 200.
				int comput_num_F = 2 * fX.length - 1;

				double frequencyIncrement = fX[fX.length - 1] / (comput_num_F - 1);
				// setDC is called before causalGPOFresample, so the value given for index 0 is in
				// place when resampling runs.
				dataItem.setDC(0, 0.07);
				dataItem.causalGPOFresample(comput_num_F, frequencyIncrement);

				// The unit and series are re-read after causalGPOFresample, while fX, fY1 and fY2
				// keep the earlier reads and feed the Original series.
				String unit_freq = dataItem.getFreqUnit();
				double[] resampledFreq = dataItem.getFreqSeries();
				double[] resampledRe = dataItem.getDataSeries(0, "Real");
				double[] resampledIm = dataItem.getDataSeries(0, "Imag");

				XYSeries originalData[] = new XYSeries[4];
				originalData[0] = new XYSeries("Original Sequence (Real)");
				originalData[1] = new XYSeries("Original Sequence (Imag)");

				for (int i = 0; i < fX.length; i++) {
					originalData[0].add(fX[i], fY1[i]);
					originalData[1].add(fX[i], fY2[i]);
				}

				// Integer division: fewer than 50 resampled points would give plotStep 0, and i %
				// 0 throws ArithmeticException, so this case needs at least 50 resampled points.
				plotStep = resampledFreq.length / maxPlotPoints;
				originalData[2] = new XYSeries("GPOF resampled-real");
				originalData[3] = new XYSeries("GPOF resampled-imag");

				for (int i = 0; i < resampledFreq.length; i++) {
					if (i == 0 || i == resampledFreq.length - 1 || i % plotStep == 0) {
						originalData[2].add(resampledFreq[i], resampledRe[i]);
						originalData[3].add(resampledFreq[i], resampledIm[i]);
					}
				}

				JfPlotFrame.setXTitle("Frequency (" + unit_freq + ")");
				JfPlotFrame.setYTitle("Function value");
				fPlot = new JfPlotFrame(originalData);
				fPlot.setTitle("Testing GPOF routine");
				fPlot.setVisible(true);
			}
			break;

		case 5: // example of playing with VNA_TDR data
			{
				plots = new XYSeries[3];
				// Two inputs: a one-port VNA file that is fitted and a TDR text file that supplies
				// the measured reference curve.
				filename = "S:\\temp\\D_temp\\VNA021204_TSB\\Chip21_biased\\DQ0P_0N.S1";
				String tdrFilename = "S:\\temp\\D_temp\\TDR021604_TSB\\Single_ended\\Chip02_biased\\0P_R1.TXT";
				TDRdata VNA_TDR = new TDRdata();
				// findTimeSeq and findYseq both read the TDR file before the get_ calls below
				// return its sequences.
				VNA_TDR.findTimeSeq(tdrFilename);
				VNA_TDR.findYseq(tdrFilename);
				double tdr_rawTime[] = VNA_TDR.get_timeSeq();
				double tdr_rawZ[] = VNA_TDR.get_zSeq();

				plots[0] = new XYSeries("TDR measured");
				for (int i = 0; i < tdr_rawTime.length; i++) {
					// Measured TDR times are shifted by a fixed 1.11e-9 before being plotted on
					// the same axis as the GPOF curves.
					plots[0].add(tdr_rawTime[i] - 1.11e-9, tdr_rawZ[i]);
				}

				DataItem dataItem = new DataItem();
				int lpos = filename.lastIndexOf('.');
				char ch = filename.charAt(lpos + 1);
				if (ch == 's' || ch == 'S' || ch == 't' || ch == 'T')
					dataItem.parseTouchstone(filename);
				else
					dataItem.parseCiti(filename);
				dataItem.reScaleFreq();
				double[] freq = dataItem.getFreqSeries();
				// Same 2N - 1 resampling rule as case 1, with the step written inline.
				int comput_num_F = 2 * freq.length - 1;
				dataItem.causalGPOFresample(comput_num_F, freq[freq.length - 1] / (comput_num_F - 1));
				// Entries 0 and 3 of the returned fits are plotted below as the P and N curves.
				GPOF0[] gpof0 = dataItem.getGPOF0();
				double freqScale = dataItem.getFreqScale();

				plots[1] = new XYSeries("TDR waveform (GPOF-P)");
				plots[2] = new XYSeries("TDR waveform (GPOF-N)");
				// 1250 steps of 2 ps cover 0 to just under 2.5 ns; both the time and the 1.8e-10
				// second argument are multiplied by freqScale so they are in the same scaled
				// units.
				for (int i = 0; i < 1250; i++) {
					double smuTime = i * 2e-12;
					// stepResponse yields a reflection value that reflectionToOhms maps to ohms,
					// e.g. 0 gives 50 and 0.2 gives 75.
					double rawZP = reflectionToOhms(gpof0[0].stepResponse(smuTime * freqScale, freqScale * 1.8e-10), 50.0);
					double rawZN = reflectionToOhms(gpof0[3].stepResponse(smuTime * freqScale, freqScale * 1.8e-10), 50.0);
					plots[1].add(smuTime, rawZP);
					plots[2].add(smuTime, rawZN);
				}
				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Z (ohm)");
				fPlot0 = new JfPlotFrame(plots);
				fPlot0.setTitle("TDR using GPOF");
				fPlot0.setVisible(true);

			} break;
			case 6: // S21 pulse response
			{
				// A four-port file; entries 2 and 7 of the resulting fits are the ones plotted.
				filename = "S:\\temp\\D_temp\\sbsx_diff.s4p";
				DataItem dataItemV = new DataItem();
				int lpos = filename.lastIndexOf('.');
				char ch = filename.charAt(lpos + 1);
				if (ch == 's' || ch == 'S' || ch == 't' || ch == 'T')
					dataItemV.parseTouchstone(filename);
				else
					dataItemV.parseCiti(filename);
				dataItemV.reScaleFreq();

				double[] fX = dataItemV.getFreqSeries();
				int comput_num_F = 2 * fX.length - 1;
				double frequencyIncrement = fX[fX.length - 1] / (comput_num_F - 1);
				dataItemV.causalGPOFresample(comput_num_F, frequencyIncrement);
				GPOF0[] gpof0 = dataItemV.getGPOF0();

				double freqScale = dataItemV.getFreqScale();
				plots = new XYSeries[2];
				plots[0] = new XYSeries("pluse response (P-rail)");
				plots[1] = new XYSeries("pulse response (N-rail)");
				// 200 steps of 5 ps cover 0 to 0.995 ns; the three pulseResponse parameters
				// (6e-12, 6e-11 and 2e-10 seconds) are scaled by freqScale like the time itself.
				for (int i = 0; i < 200; i++) {
					double smuTime = i * 5e-12;
					double smT = smuTime * freqScale;
					plots[0].add(smuTime, gpof0[2].pulseResponse(smT, freqScale * 6e-11 * 0.1, freqScale * 6e-11, freqScale * 2e-10));
					plots[1].add(smuTime, gpof0[7].pulseResponse(smT, freqScale * 6e-11 * 0.1, freqScale * 6e-11, freqScale * 2e-10));
				}
				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("V (volt)");
				fPlot0 = new JfPlotFrame(plots);
				fPlot0.setTitle("Time-domain response using GPOF");
				fPlot0.setVisible(true);

			} break;

		case 7: // S-LINPAR => TDR
			{
				plots = new XYSeries[1];
				filename = "S:\\workArea\\LINPAR\\Sample\\Sample_L1.s2p";
				DataItem dataItemV = new DataItem();
				int lpos = filename.lastIndexOf('.');
				char ch = filename.charAt(lpos + 1);
				if (ch == 's' || ch == 'S' || ch == 't' || ch == 'T')
					dataItemV.parseTouchstone(filename);
				else
					dataItemV.parseCiti(filename);
				dataItemV.reScaleFreq();

				double[] fX = dataItemV.getFreqSeries();
				int comput_num_F = 2 * fX.length - 1;
				double frequencyIncrement = fX[fX.length - 1] / (comput_num_F - 1);
				dataItemV.causalGPOFresample(comput_num_F, frequencyIncrement);
				GPOF0[] gpof0 = dataItemV.getGPOF0();

				double freqScale = dataItemV.getFreqScale();
				plots[0] = new XYSeries("TDR waveform (GPOF)");

				// The same 1250 steps of 2 ps as case 5; gamma_ is recomputed each pass but always
				// equals freqScale times 5e-11.
				for (int i = 0; i < 1250; i++) {
					double smT = i * 2e-12 * freqScale;
					double gamma_ = freqScale * 0.5e-10;

					// Only entry 0 of the fits is turned into an impedance curve here.
					double rawZ = reflectionToOhms(gpof0[0].stepResponse(smT, gamma_), 50.0);

					plots[0].add(i * 2e-12, rawZ);
				}

				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Z (ohm)");
				fPlot0 = new JfPlotFrame(plots);
				fPlot0.setTitle("TDR using GPOF");
				fPlot0.setVisible(true);
			} break;

		case 8: // several VNA data sets => TDR
			{
				plots = new XYSeries[4];
				String[] filenames = {
				    "S:\\temp\\D_temp\\DQ2P_2N_OPEN.S1",
				    "S:\\temp\\D_temp\\DQ2P_2N_SHORT.S1",
				    "S:\\temp\\D_temp\\DQ2P_2N_BIASED.S1",
				    "S:\\temp\\D_temp\\DQ2P_2N_UNBIASED.S1"};
				DataItem[] dataItems = new DataItem[4];
				for (int i = 0; i < 4; i++) {
					dataItems[i] = new DataItem();
				}
				// Each of the four files is parsed with the same extension rule as the single-file
				// cases.
				for (int i = 0; i < 4; i++) {
					int lpos = filenames[i].lastIndexOf('.');
					char ch = filenames[i].charAt(lpos + 1);
					if (ch == 's' || ch == 'S' || ch == 't' || ch == 'T')
						dataItems[i].parseTouchstone(filenames[i]);
					else
						dataItems[i].parseCiti(filenames[i]);
				}

				dataItems[0].reScaleFreq();
				dataItems[1].reScaleFreq();
				dataItems[2].reScaleFreq();
				dataItems[3].reScaleFreq();

				double[] fX0freq = dataItems[0].getFreqSeries(); // OPEN
				double[] fX0freq1 = dataItems[1].getFreqSeries(); // SHORT
				double[] fX0freq2 = dataItems[2].getFreqSeries();// BIASED
				double[] fX0freq3 = dataItems[3].getFreqSeries(); // UNBIASED

				// Each item is resampled on its own grid, 2N - 1 points up to its own highest
				// frequency, so the four files may differ in point count and range.
				int comput_num_F = 2 * fX0freq.length - 1;
				double frequencyIncrement = fX0freq[fX0freq.length - 1] / (comput_num_F - 1);
				dataItems[0].causalGPOFresample(comput_num_F, frequencyIncrement);
				comput_num_F = 2 * fX0freq1.length - 1;
				frequencyIncrement = fX0freq1[fX0freq1.length - 1] / (comput_num_F - 1);
				dataItems[1].causalGPOFresample(comput_num_F, frequencyIncrement);
				comput_num_F = 2 * fX0freq2.length - 1;
				frequencyIncrement = fX0freq2[fX0freq2.length - 1] / (comput_num_F - 1);
				dataItems[2].causalGPOFresample(comput_num_F, frequencyIncrement);
				comput_num_F = 2 * fX0freq3.length - 1;
				frequencyIncrement = fX0freq3[fX0freq3.length - 1] / (comput_num_F - 1);
				dataItems[3].causalGPOFresample(comput_num_F, frequencyIncrement);
				GPOF0[] GpofFilter0 = dataItems[0].getGPOF0();

				GPOF0[] GpofFilter1 = dataItems[1].getGPOF0();
				GPOF0[] GpofFilter2 = dataItems[2].getGPOF0();
				GPOF0[] GpofFilter3 = dataItems[3].getGPOF0();
				// Each item keeps its own freqScale, and each curve below scales its times by its
				// own factor, so all four share the plotted seconds axis.
				double freqScale0 = dataItems[0].getFreqScale();
				double freqScale1 = dataItems[1].getFreqScale();
				double freqScale2 = dataItems[2].getFreqScale();
				double freqScale3 = dataItems[3].getFreqScale();

				plots[0] = new XYSeries("TDR waveform (OPEN)");
				plots[1] = new XYSeries("TDR waveform (SORT)");
				plots[2] = new XYSeries("TDR waveform (Biased)");
				plots[3] = new XYSeries("TDR waveform (Un-biased)");

				for (int i = 0; i < 1250; i++) {
					// windowedStepResponse gets the time, 5e-11 and 1e-9, each multiplied by the
					// freqScale of that curve's file.
					double smuT = i * 2e-12;
					// OPEN
					double rawZ0 = reflectionToOhms(GpofFilter0[0].windowedStepResponse(smuT * freqScale0, freqScale0 * 5.0e-11, freqScale0 * 1.0e-9), 50.0);
					// SORT
					double rawZ1 = reflectionToOhms(GpofFilter1[0].windowedStepResponse(smuT * freqScale1, freqScale1 * 5.0e-11, freqScale1 * 1.0e-9), 50.0);
					// BIASED
					double rawZ2 = reflectionToOhms(GpofFilter2[0].windowedStepResponse(smuT * freqScale2, freqScale2 * 5.0e-11, freqScale2 * 1.0e-9), 50.0);
					// UNBIASED
					double rawZ3 = reflectionToOhms(GpofFilter3[0].windowedStepResponse(smuT * freqScale3, freqScale3 * 5.0e-11, freqScale3 * 1.0e-9), 50.0);

					plots[0].add(smuT, rawZ0); // OPEN
					plots[1].add(smuT, rawZ1); // SORT
					plots[2].add(smuT, rawZ2); // Biased
					plots[3].add(smuT, rawZ3);// un-Biased
				}
				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Z (ohm)");
				fPlot0 = new JfPlotFrame(plots);
				fPlot0.setTitle("TDR using GPOF");
				fPlot0.setVisible(true);
			} break;

		case 2: // Test GPOF on arbitrary specified complex-valued signal

			{
				// Each sample is formed from these four constants and two Zop.exp calls at t = 0.1
				// i, giving a complex signal with non-zero real and imaginary parts.
				Z y1 = new Z(1, 2);
				Z y2 = new Z( -1, 1);
				Z y3 = new Z(2, -1);
				Z y4 = new Z( -2, 3);
				plots = new XYSeries[4];
				plots[0] = new XYSeries("Original Sequence - Real");
				plots[1] = new XYSeries("Original Sequence - Imag");
				Vector signalOriginal1 = new Vector();
				Z y_re = new Z();
				Z y_im = new Z();
				Z ySum = new Z();
				Z ySum12 = new Z();
				Z tY = new Z();
				for (int i = 0; i < 101; i++) {
					// tY is a new object on each pass because it is the one stored in the vector;
					// y_re, y_im, ySum and ySum12 are reused scratch values, and reusing tY would
					// leave every entry referring to the last sample.
					tY = new Z();
					y_re.Times(0.1*i, y2);
					y_im.Times(Zop.exp(y_re), y1);
					ySum.Times(0.1*i, y4);
					ySum12.Times(Zop.exp(ySum), y3);
					tY.Plus(y_im, ySum12);
					signalOriginal1.addElement(tY);
					plots[0].add(0.1 * i, tY.re);
					plots[1].add(0.1 * i, tY.im);
				}

				// The spacing 0.1 matches the t step, so evaluate(0.1 iT) below hits the sample
				// times.
				GPOF0 gpofFilter1 = new GPOF0(signalOriginal1, -1, 0.1, 1);
				gpofFilter1.compute();
				System.out.println(gpofFilter1.summary);

				Complex freqValue = new Complex(0.0);
				plots[2] = new XYSeries("Approx - Real");
				plots[3] = new XYSeries("Approx - Imag");
				for (int iT1 = 0; iT1 < 101; iT1++) {
					Complex thisValue = gpofFilter1.evaluate(0.1 * iT1);
					plots[2].add(0.1 * iT1, thisValue.real());
					plots[3].add(0.1 * iT1, thisValue.imag());
				}

				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Function value");
				fPlot = new JfPlotFrame(plots);
				fPlot.setTitle("Testing GPOF routine");
				fPlot.setVisible(true);
			}
			break;

		case 9: // HSPICE vs. GPOF pulse response (Board1)

			{
				plots = new XYSeries[2];
				// HSPICE transient output supplies the reference waveform; node_name is passed
				// unchanged to getComplexFilteredSequence.
				String d_name = "S:\\temp\\D_temp\\pulseVResp_Board1.tr0";
				String node_name = "v(receiver";
				HSimData hspice_output = new HSimData(d_name);
				float osc_time[] = hspice_output.getIndVarSequence(0);
				float vp_r[] = hspice_output.getComplexFilteredSequence(node_name, 0, "Real");
				plots[0] = new XYSeries("HSPICE");
				// HSPICE times are divided by 1e-9 so the axis is in nanoseconds, matching the
				// GPOF series.
				for (int i = 0; i < osc_time.length; i++)
					plots[0].add(osc_time[i] / 1e-9, vp_r[i]);

				filename = "D:\\temp\\Board1.s2p";
				DataItem DataItem_00 = new DataItem();
				int lpos_00 = filename.lastIndexOf('.');
				char ch_00 = filename.charAt(lpos_00 + 1);
				if (ch_00 == 's' || ch_00 == 'S' || ch_00 == 't' || ch_00 == 'T')
					DataItem_00.parseTouchstone(filename);
				else
					DataItem_00.parseCiti(filename);
				DataItem_00.reScaleFreq();
				double[] fX = DataItem_00.getFreqSeries();
				// Unlike cases 1 and 5 to 8, the grid keeps the original point count N with a step
				// of fmax / (N - 1), so no extra density is added.
				int comput_num_F_00 = fX.length;
				double frequencyIncrement_00 = fX[fX.length - 1] / (comput_num_F_00 - 1);

				GPOF0.setPoleCount(2);
				// Only index 1 is requested, and only gpofFilter_00[1] is used below; the request
				// is set before causalGPOFresample runs.
				int neededGpofIndex[] = new int[]{1};
				DataItem_00.setNeededGpofIndices(neededGpofIndex);
				DataItem_00.causalGPOFresample(comput_num_F_00, frequencyIncrement_00);

				GPOF0[] gpofFilter_00 = DataItem_00.getGPOF0();
				double freqScale_00 = DataItem_00.getFreqScale();

				plots[1] = new XYSeries("GPOF_Sim");
				// Fixed stride 10: of the 2000 points, indices 0, 10, ..., 1990 and the last index
				// 1999 are plotted.
				plotStep = 10;
				// The trapezoid parameters 5e-11, 0.05e-9, 0.5e-9 and 1e-9 seconds are scaled by
				// freqScale_00 like the time.
				double freq0 = freqScale_00 * 5e-11;
				double delT = freqScale_00 * 0.05e-9;
				double s1max = freqScale_00 * 0.5e-9;
				double s3min = freqScale_00 * 1.00e-9;
				// 2000 steps of 5 ps span 0 to 9.995 ns, plotted in nanoseconds.
				for (int i = 0; i < 2000; i++) {
					double smuTime = i * 5e-12;
					double smT = smuTime * freqScale_00;
					double s1 = gpofFilter_00[1].trapezoidResponse(smT, freq0, delT, s1max, s3min);
					// The response is halved before it is plotted beside the HSPICE curve.
					if (i == 0 || i == 1999 || i % plotStep == 0)
						plots[1].add(smuTime / 1e-9, s1 / 2.0);
				}

				JfPlotFrame.setXTitle("Time (ns)");
				JfPlotFrame.setYTitle("V (volt)");
				fPlot = new JfPlotFrame(plots);
				fPlot.setTitle("Time-domain response using GPOF");
				fPlot.setVisible(true);

				// A separate window plots the same fitted entry with the same freqScale, using
				// fixed show arguments.
				GPOF0_Plot fPlotO = new GPOF0_Plot(gpofFilter_00[1], freqScale_00, "S21 Impulse response");
				fPlotO.show(0.1, 500);
			} break;

		case 10: // case of LC_ladder - compare HSPICE and GPOF results

			{
				plots = new XYSeries[2];
				String d_name = "S:\\temp\\D_temp\\pulseVResp_LC_Ladder.tr0";
				String node_name = "v(receiver";
				HSimData hspice_output = new HSimData(d_name);
				float osc_time[] = hspice_output.getIndVarSequence(0);
				float vp_r[] = hspice_output.getComplexFilteredSequence(node_name, 0, "Real");
				plots[0] = new XYSeries("HSPICE");
				for (int i = 0; i < osc_time.length; i++)
					plots[0].add(osc_time[i] / 1e-9, vp_r[i]);

				filename = "D:\\temp\\LC_Ladder.s2p";
				DataItem DataItem_00 = new DataItem();
				int lpos_00 = filename.lastIndexOf('.');
				char ch_00 = filename.charAt(lpos_00 + 1);
				if (ch_00 == 's' || ch_00 == 'S' || ch_00 == 't' || ch_00 == 'T')
					DataItem_00.parseTouchstone(filename);
				else
					DataItem_00.parseCiti(filename);
				DataItem_00.reScaleFreq();

				double[] fX = DataItem_00.getFreqSeries();
				int comput_num_F_00 = fX.length;
				double frequencyIncrement_00 = fX[fX.length - 1] / (comput_num_F_00 - 1);
				// Same flow as case 9 on a different file pair, with three poles instead of two
				// and no extra impulse-response window.
				GPOF0.setPoleCount(3);
				int neededGpofIndex[] = new int[]{1};
				DataItem_00.setNeededGpofIndices(neededGpofIndex);
				DataItem_00.causalGPOFresample(comput_num_F_00, frequencyIncrement_00);
				GPOF0[] gpofFilter_00 = DataItem_00.getGPOF0();
				double freqScale_00 = DataItem_00.getFreqScale();

				plots[1] = new XYSeries("GPOF_Sim");
				plotStep = 10;
				double freq0 = freqScale_00 * 5e-11;
				double delT = freqScale_00 * 0.05e-9;
				double s1max = freqScale_00 * 0.5e-9;
				double s3min = freqScale_00 * 1.00e-9;
				for (int i = 0; i < 2000; i++) {
					double smuTime = i * 5e-12;
					double smT = smuTime * freqScale_00;
					double s1 = gpofFilter_00[1].trapezoidResponse(smT, freq0, delT, s1max, s3min);

					if (i == 0 || i == 1999 || i % plotStep == 0)
						plots[1].add(smuTime / 1e-9, s1 / 2.0);
				}

				JfPlotFrame.setXTitle("Time (ns)");
				JfPlotFrame.setYTitle("V (volt)");
				fPlot = new JfPlotFrame(plots);
				fPlot.setTitle("Time-domain response using GPOF");
				fPlot.setVisible(true);
			} break;

		case 11:
			{
				plots = new XYSeries[2];
				// plots holds impedance and plotsT voltage; index 0 of each is the measured TDR
				// and index 1 the GPOF result.
				XYSeries [] plotsT = new XYSeries[2];
				String tdrFilename;

				filename = "S:\\temp\\D_temp\\VNA_TDR\\DATA00.S1";
				tdrFilename = "S:\\temp\\D_temp\\VNA_TDR\\BP_F6.TXT";
				TDRdata VNA_TDR = new TDRdata();
				VNA_TDR.findTimeSeq(tdrFilename);
				VNA_TDR.findYseq(tdrFilename);
				double tdr_rawTime[] = VNA_TDR.get_timeSeq();
				double tdr_rawZ[] = VNA_TDR.get_zSeq();
				double tdr_rawZv[] = VNA_TDR.get_vSeq();
				plots[0] = new XYSeries("TDR measured impedance");
				plotsT[0] = new XYSeries("TDR measured voltage");
				for (int i = 0; i < tdr_rawTime.length; i++) {
					// Measured TDR times are shifted by a fixed 2.9315e-9 for both the impedance
					// and the voltage series.
					plots[0].add(tdr_rawTime[i] - 2.9315e-9, tdr_rawZ[i]);
					plotsT[0].add(tdr_rawTime[i] - 2.9315e-9, tdr_rawZv[i]);
				}

				int lpos = filename.lastIndexOf('.');
				char ch = filename.charAt(lpos + 1);
				DataItem dataItem0 = new DataItem();
				if (ch == 's' || ch == 'S' || ch == 't' || ch == 'T')
					dataItem0.parseTouchstone(filename);
				else
					dataItem0.parseCiti(filename);
				dataItem0.reScaleFreq();

				double[] freq1p = dataItem0.getFreqSeries();
				GPOF0.setPoleCount(2);
				// 2 x 200 + 1 = 401 points at fmax / 400, so the 400 steps span exactly fmax.
				int nSample = 200;
				double deltaFreq0 = (freq1p[freq1p.length - 1] / (2.0 * nSample));
				dataItem0.setDC(0, 0.0);
				// new int[1] holds a single 0, so only the first fit is requested, matching
				// getS()[0] and gpofFilt0[0] below.
				dataItem0.setNeededGpofIndices(new int[1]);
				dataItem0.causalGPOFresample(2 * nSample + 1, deltaFreq0);
				// sff and freq1p are read after resampling so they cover the 401-point grid used
				// in the product below.
				Complex[] sff = dataItem0.getS()[0];
				freq1p = dataItem0.getFreqSeries();

				// Multiply S11 by the ramped-step spectrum before fitting
				Vector<Z> vp = new Vector<Z>();
				// v_k holds the excitation spectrum and v_k1 its product with S11 for each grid
				// point.
				Complex v_k1 = new Complex();
				Complex v_k = new Complex();
				for (int i = 0; i < freq1p.length; i++) {
					// Index 0 uses 1% of the second grid frequency instead of the first; if the
					// grid starts at 0, spectrumRampedStep is never called with a zero frequency.
					if (i == 0)
						v_k = Excitation.spectrumRampedStep(1.1e-10, freq1p[1] * 0.01);
					else
						v_k = Excitation.spectrumRampedStep(1.1e-10, freq1p[i]);
					// Each S11 sample is multiplied by the excitation spectrum, so the GPOF fit
					// below models the product rather than S11 alone.
					v_k1 = (sff[i].multiply(v_k));
					vp.addElement(new Z(v_k1.real(), v_k1.imag()));
				}
				// The step passed is freq1p[1] - freq1p[0], which takes the resampled grid to be
				// uniform.
				GPOF0 gpofFilter0 = new GPOF0(vp, -1, freq1p[1] - freq1p[0], 1);
				gpofFilter0.compute();
				// gpofFilt0 is the fit held by dataItem0 from resampling and feeds only the
				// impulse-response window at the end, while gpofFilter0 drives the TDR curves.
				GPOF0[] gpofFilt0 = dataItem0.getGPOF0();
				double freqScale0 = dataItem0.getFreqScale();

				// rawZ0Delta and VTh are fixed offsets subtracted from each point: with a
				// reflection of 0 the impedance point is 50 - (-0.5) = 50.5 and the voltage point
				// 0.2 x 1 - (-0.002) = 0.202.
				double rawZ0Delta = -0.5;
				double VTh = -0.002;
				plots[1] = new XYSeries("TDR impedance (GPOF)");
				plotsT[1] = new XYSeries("TDR voltage (GPOF)");
				// 3500 steps of 2 ps cover 0 to just under 7 ns; inverseFourier is called twice
				// per step with the same argument.
				for (int i = 0; i < 3500; i++) {
					double smuTime = i * 2e-12;
					double rawZ = reflectionToOhms(gpofFilter0.inverseFourier(smuTime * freqScale0), 50.0);
					plots[1].add(smuTime, rawZ - rawZ0Delta);
					plotsT[1].add(smuTime, 0.2 * (1.0 + gpofFilter0.inverseFourier(smuTime * freqScale0)) - VTh);
				}

				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Z (ohm)");
				fPlot = new JfPlotFrame(plots);
				fPlot.setTitle("TDR using GPOF");
				fPlot.setVisible(true);

				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Voltage (volt)");
				JfPlotFrame fPlotT = new JfPlotFrame(plotsT);
				fPlotT.setTitle("TDR using GPOF");
				fPlotT.setVisible(true);

				GPOF0_Plot fPlotO = new GPOF0_Plot(gpofFilt0[0], freqScale0, "Impulse response");
				fPlotO.show(0.1, 500);
			}
			break;

		case 12: // VNA/TDR from BP/LC channel
			{
				plots = new XYSeries[2];
				XYSeries[] plotsT = new XYSeries[2];
				XYSeries[] plotsS11 = new XYSeries[3];
				XYSeries[] plotsStep = new XYSeries[1];
				// A four-port file is fitted here, while the TDR reference is read with readXYdata
				// instead of the findTimeSeq and findYseq pair.
				filename = "S:\\temp\\D_temp\\TycoHMZD\\VNA\\TycoHMZD_J201C2out_J216C2in_MXMD.s4p";
				TDRdata VNA_TDR = new TDRdata();
				VNA_TDR.readXYdata("S:\\temp\\D_temp\\TycoHMZD\\TDR\\wave1.txt");
				double tdr_rawTime[] = VNA_TDR.get_timeSeq();
				double tdr_rawZ[] = VNA_TDR.get_zSeq();
				double tdr_rawZv[] = VNA_TDR.get_vSeq();
				double timeOffset = -2.17315e-11;
				plots[0] = new XYSeries("TDR measured impedance");
				plotsT[0] = new XYSeries("TDR measured voltage");
				for (int i = 0; i < tdr_rawTime.length; i++) {
					// Measured values are converted as z / (0.4 - z) x 50, e.g. 0.2 gives 50 and
					// 0.1 about 16.7; timeOffset is negative, so subtracting it moves the times
					// later.
					plots[0].add(tdr_rawTime[i] - timeOffset, tdr_rawZ[i] / (0.4 - tdr_rawZ[i]) * 50.0);
					plotsT[0].add(tdr_rawTime[i] - timeOffset, tdr_rawZv[i]);
				}

				DataItem dataItem0 = new DataItem();
				int lpos = filename.lastIndexOf('.');
				char ch = filename.charAt(lpos + 1);
				if (ch == 's' || ch == 'S' || ch == 't' || ch == 'T')
					dataItem0.parseTouchstone(filename);
				else
					dataItem0.parseCiti(filename);

				// No reScaleFreq call precedes these reads in this case, unlike the other file
				// cases.
				double[] freq = dataItem0.getFreqSeries();
				Complex[] sff = dataItem0.getS()[0];
				plotsS11[0] = new XYSeries("S11 original");
				for (int i = 0; i < freq.length; i++) {
					plotsS11[0].add(freq[i], sff[i].abs());
				}

				// Extrapolate the measured S11 down to DC
				double df = freq[1] - freq[0];
				// df, the spacing of the first two measured points, is the step the extrapolator
				// uses to extend S11 down to 0 after its DC value is set to 0.029.
				ExtrapolateCausal0 extrapolator = new ExtrapolateCausal0(freq, sff);
				extrapolator.setDC(0.029);
				extrapolator.extrapolate(df, 0.0, 5);
				Complex[] uplusjV = extrapolator.getUplusjV();
				double[] freqExt = extrapolator.getFreq();
				plotsS11[1] = new XYSeries("S11 extrapolate to 0");
				for (int i = 0; i < freqExt.length; i++) {
					plotsS11[1].add(freqExt[i], uplusjV[i].abs());
				}

				// The window is applied with fixed arguments 0.2 and 7, and its result is plotted
				// at i x f0Ext, the spacing of the first two extended frequencies.
				Complex[] windowed = Windowing.applyWindow(uplusjV, 0.2, 7);
				double f0Ext = freqExt[1] - freqExt[0];
				System.out.println("f0Ext=" + f0Ext);
				plotsS11[2] = new XYSeries("Extrapolate to high frequency");
				for (int i = 0; i < windowed.length; i++) {
					plotsS11[2].add(i * f0Ext, windowed[i].abs());
				}

				int numFreq = windowed.length;
				Complex[] stepSpectrum = new Complex[numFreq];
				double[] stepFreq = new double[numFreq];
				Complex v_k = new Complex();
				for (int i = 0; i < numFreq; i++) {
					// The frequency axis is rebuilt from the index and f0Ext rather than taken
					// from freqExt.
					stepFreq[i] = i * f0Ext;
					// Index 0 uses 0.1 x f0Ext instead of 0, so spectrumRampedStep never receives
					// zero frequency here.
					if (i == 0)
						v_k = Excitation.spectrumRampedStep(1e-10, f0Ext * 0.1);
					else
						v_k = Excitation.spectrumRampedStep(1e-10, stepFreq[i]);
					// The product is scaled by 1e9 and the inverse-transform output is divided by
					// 1e9 below, so the two factors cancel in the plotted values.
					stepSpectrum[i] = windowed[i].multiply(v_k).scale(1E09);
				}
				plotsStep[0] = new XYSeries("Multiplied by F(step)");
				for (int i = 0; i < stepSpectrum.length; i++) {
					plotsStep[0].add(stepFreq[i], stepSpectrum[i].abs());
				}

				Fourier fourier = new Fourier(stepFreq, stepSpectrum);
				// inverseTransform is called with a fixed 2.333...e-9 argument; inverseTimeStep is
				// read after the call and used as the spacing of timeResponse.
				double[] timeResponse = fourier.inverseTransform(2.333333333333333e-09);
				double dt = fourier.inverseTimeStep;
				System.out.println("dt=" + dt);

				double rawZ0Delta = -0.5;
				double VTh = -0.002;
				plots[1] = new XYSeries("TDR impedance (GPOF)");
				plotsT[1] = new XYSeries("TDR voltage (GPOF)");
				// Impedance and voltage use the same conversions and offsets as cases 11 and 13,
				// but the time axis comes from i x dt.
				for (int i = 0; i < timeResponse.length; i++) {
					double smuTime = i * dt;
					double rawZ = reflectionToOhms(timeResponse[i] / 1E09, 50.0);
					plots[1].add(smuTime, rawZ - rawZ0Delta);
					plotsT[1].add(smuTime, 0.2 * (1.0 + timeResponse[i] / 1E09) - VTh);
				}

				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Z (ohm)");
				fPlot = new JfPlotFrame(plots);
				fPlot.setTitle("TDR using GPOF");
				fPlot.setVisible(true);

				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Voltage (volt)");
				JfPlotFrame fPlotT = new JfPlotFrame(plotsT);
				fPlotT.setTitle("TDR using GPOF");
				fPlotT.setVisible(true);

				JfPlotFrame.setXTitle("Frequency");
				JfPlotFrame.setYTitle("|S11|");
				JfPlotFrame fPlotS11 = new JfPlotFrame(plotsS11);
				fPlotS11.setTitle("|S11| comparison");
				fPlotS11.setVisible(true);

				JfPlotFrame.setXTitle("Frequency");
				JfPlotFrame.setYTitle("|S11*F(step)|");
				JfPlotFrame fPlotStep = new JfPlotFrame(plotsStep);
				fPlotStep.setTitle("|S11*F(step)|");
				fPlotStep.setVisible(true);
			}
			break;

		case 13: // VNA/TDR from test package
			{
				plots = new XYSeries[2];
				XYSeries [] plotsT = new XYSeries[2];
				String tdrFilename;

				// Same flow as case 11 with a different file pair, no time shift on the measured
				// TDR, and 8e-11 in place of 1.1e-10 for the ramped-step spectrum.
				filename = "S:\\workArea\\meas2model\\XDR_method\\VNA_SEC5_041504_20G\\Power\\0p0n_mx.S1";
				tdrFilename = "S:\\workArea\\meas2model\\XDR_method\\TDR_SEC5_042604\\0PN_R1.TXT";
				TDRdata VNA_TDR = new TDRdata();
				VNA_TDR.findTimeSeq(tdrFilename);
				VNA_TDR.findYseq(tdrFilename);
				double tdr_rawTime[] = VNA_TDR.get_timeSeq();
				double tdr_rawZ[] = VNA_TDR.get_zSeq();
				double tdr_rawZv[] = VNA_TDR.get_vSeq();
				plots[0] = new XYSeries("TDR measured impedance");
				plotsT[0] = new XYSeries("TDR measured voltage");
				for (int i = 0; i < tdr_rawTime.length; i++) {
					plots[0].add(tdr_rawTime[i], tdr_rawZ[i]);
					plotsT[0].add(tdr_rawTime[i], tdr_rawZv[i]);
				}

				int lpos = filename.lastIndexOf('.');
				char ch = filename.charAt(lpos + 1);
				DataItem dataItem0 = new DataItem();
				if (ch == 's' || ch == 'S' || ch == 't' || ch == 'T')
					dataItem0.parseTouchstone(filename);
				else
					dataItem0.parseCiti(filename);
				dataItem0.reScaleFreq();

				double[] freq1p = dataItem0.getFreqSeries();
				GPOF0.setPoleCount(2);
				int nSample = 200;
				// 401 points at fmax / 400, as in case 11, so the grid spans exactly fmax.
				double deltaFreq0 = (freq1p[freq1p.length - 1] / (2.0 * nSample));
				dataItem0.setDC(0, 0.0);
				dataItem0.setNeededGpofIndices(new int[1]);
				dataItem0.causalGPOFresample(2 * nSample + 1, deltaFreq0);
				Complex[] sff = dataItem0.getS()[0];
				freq1p = dataItem0.getFreqSeries();

				// Multiply S11 by the ramped-step spectrum before fitting
				Vector<Z> vp = new Vector<Z>();
				Complex v_k1 = new Complex();
				Complex v_k = new Complex();
				for (int i = 0; i < freq1p.length; i++) {
					// Index 0 uses 1% of the second grid frequency, keeping a zero-frequency first
					// point away from spectrumRampedStep.
					if (i == 0)
						v_k = Excitation.spectrumRampedStep(8e-11, freq1p[1] * 0.01);
					else
						v_k = Excitation.spectrumRampedStep(8e-11, freq1p[i]);
					v_k1 = (sff[i].multiply(v_k));
					vp.addElement(new Z(v_k1.real(), v_k1.imag()));
				}
				// The fit spacing is again the first grid step, taking the resampled grid to be
				// uniform.
				GPOF0 gpofFilter0 = new GPOF0(vp, -1, freq1p[1] - freq1p[0], 1);
				gpofFilter0.compute();
				GPOF0[] gpofFilt0 = dataItem0.getGPOF0();
				double freqScale0 = dataItem0.getFreqScale();

				double rawZ0Delta = -0.5;
				double VTh = -0.002;
				plots[1] = new XYSeries("TDR impedance (GPOF)");
				plotsT[1] = new XYSeries("TDR voltage (GPOF)");
				for (int i = 0; i < 3500; i++) {
					double smuTime = i * 2e-12;
					double rawZ = reflectionToOhms(gpofFilter0.inverseFourier(smuTime * freqScale0), 50.0);
					plots[1].add(smuTime, rawZ - rawZ0Delta);
					plotsT[1].add(smuTime, 0.2 * (1.0 + gpofFilter0.inverseFourier(smuTime * freqScale0)) - VTh);
				}

				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Z (ohm)");
				fPlot = new JfPlotFrame(plots);
				fPlot.setTitle("TDR using GPOF");
				fPlot.setVisible(true);

				JfPlotFrame.setXTitle("Time");
				JfPlotFrame.setYTitle("Voltage (volt)");
				JfPlotFrame fPlotT = new JfPlotFrame(plotsT);
				fPlotT.setTitle("TDR using GPOF");
				fPlotT.setVisible(true);

				GPOF0_Plot fPlotO = new GPOF0_Plot(gpofFilt0[0], freqScale0, "Impulse response");
				fPlotO.show(0.1, 500);
			}
			break;

		// Reached for index -1 or any index without a case; nothing is shown.
		default :
	  break;
}
}

/** Converts a reflection coefficient to impedance; the reference is always 50 ohm. */
private static double reflectionToOhms(double s11, double z0) {
	// Returns (1 + s)/(1 - s) x 50: s = 0 gives 50, s = 0.2 gives 75, s = -0.5 gives about 16.7,
	// and s = 1 divides by zero and yields Infinity.
	return (1 + s11) / (1 - s11) * 50.0;
}

}
