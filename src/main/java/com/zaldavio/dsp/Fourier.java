package com.zaldavio.dsp;

import com.zaldavio.fft.JavaFFT;
import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.math.Arithmetic;

import org.jfree.data.xy.XYSeries;

// This class contains only one-dimension Fourier-transforms
public class Fourier {
	private double[] time;
	private double[] values;
	private double timeStep; // input data sampling step size
	double inverseTimeStep;	// Fourier transformed data sampling step
	private double[] freq;
	private Complex[] spectrum;
	double inputFreqStep;	// input data sampling step size (or Fourier structure sampling step size)
	private double freqSpacing;	// Fourier tranformed data sampling step

	private static double decayRate = 2.5, angularFreq = 5.6;
	
	public Fourier() { }
	private Fourier(double[] time, double[] values) {
		this.time = time.clone();
		// Takes the step from the first two samples. This assumes a uniform grid with at least two
		// points.
		timeStep = this.time[1] - this.time[0];
		this.values = values.clone();
	}
	
	/**
	 * Returns the Nfreq/2+1 bins from 0 up. Each bin is scaled by the time step, so the sum
	 * approximates the continuous integral. As a side effect it sets freqSpacing.
	 */
	private Complex[] forwardTransform(double freqSpan) {
		// "freqSpan" is the min. freq span enclosed by the spectra data; e.g., 50 MHz.
		// A uniform data set is the result
		// Assume the time values are in a uniform grid
		this.inverseTimeStep = 0.0025;
		
		int NT = this.time.length;
		double[] timeSeries;
		
		int Nfreq;
		
		// A finer target step means the samples are linearly resampled at inverseTimeStep over
		// Nfreq points.
		if ( inverseTimeStep < timeStep ) { // if need to interpolate SinC for finer resolution
			// In main, NT=1024 and timeStep=0.005 give an argument of 1+2*1023*200*0.005 = 2047.
			Nfreq = Arithmetic.getPowerOf2( 1.0+2.0*(NT-1)*200.0*timeStep );	// define a larger Nfreq
			// to do the interpolation
			Interpolate linInterpol = new Interpolate(time, values);
			
			// The buffer is interleaved: element 2k holds the real part and 2k+1 the imaginary
			// part, which is zero for real input.
			timeSeries = new double[2*Nfreq];
			for (int k=0; k<Nfreq; k++) {
				timeSeries[2*k] = linInterpol.valueAt(k*inverseTimeStep);
				timeSeries[2*k+1] = 0.0;
			}
		}
		else {
			Nfreq = Arithmetic.getPowerOf2(NT);
			this.inverseTimeStep = this.timeStep;
			timeSeries = new double[2*Nfreq];
		
			for (int k=0; k<Nfreq; k++) { // pad with zero in (NT, NT'] to twice the range as the original data
				timeSeries[2*k] = (k<NT? values[k]: 0.0);
				timeSeries[2*k+1] = 0.0;
			}
		}
		
		// Now that the frequency range is defined, we need to determine the Nyquist sampling rate?
		this.freqSpacing = 1.0/Nfreq/inverseTimeStep;
		
		JavaFFT.complexFourierTransform(timeSeries, -1);
		
		// For real input the bins above N/2 are conjugates of the lower ones, so only 0..N/2 are
		// returned.
		Complex[] results = new Complex[Nfreq/2 + 1];
		for (int k=0; k<=Nfreq/2; k++)
			results[k] = new Complex(inverseTimeStep*timeSeries[2*k], inverseTimeStep*timeSeries[2*k+1]);
		
		return results;
	}
	
	
	public Fourier(double[] freq, Complex[] sp) {
		// sp_k = inputFreqStep * sum_{n=0}^{N-1} values_n * WN^{-kn} }
		this.freq = freq.clone();
		inputFreqStep = this.freq[1] - this.freq[0];
		spectrum = sp.clone();
	}
	
	
	/**
	 * Sets freqSpacing and inverseTimeStep as side effects and returns only the real part, scaled
	 * by freqSpacing.
	 */
	public final double[] inverseTransform(double targetTimeRange) {
		// given a time duration "limit"; return the range of inverse-transform with dt smaller than this duration
		freqSpacing = 1/targetTimeRange;
		
		int Nfreq = freq.length;
		Complex[] spectrumComplex;
		
		int NT;

		// A finer requested spacing means the spectrum is linearly resampled at freqSpacing for
		// bins 0..NT/2.
		if (freqSpacing < inputFreqStep) { // we have to interpolate spectrum and pad with zeros to obtain finer spacing in the time domain
			NT = Arithmetic.getPowerOf2( 2.0*(Nfreq-1)*inputFreqStep*targetTimeRange );
			
			double[] refRE = new double[Nfreq],
					 refIM = new double[Nfreq];
			for (int a=0; a<Nfreq; a++) {
				refRE[a] = this.spectrum[a].real();
				refIM[a] = this.spectrum[a].imag();
			}
			// to do the interpolation					
			Interpolate linInterpolRE = new Interpolate(this.freq, refRE);
			Interpolate linInterpolIM = new Interpolate(this.freq, refIM);
			
			spectrumComplex = new Complex[NT];

			double a,b;
			
			// Only bins 0..NT/2 are filled here; the upper half is mirrored below.
			for (int k=0; k<=NT/2; k++) {
				
				a = linInterpolRE.valueAt(k*freqSpacing);
				b = linInterpolIM.valueAt(k*freqSpacing);
				spectrumComplex[k] = new Complex(a,b);
			}
		}
		else {	// freqSpacing >= inputFreqStep  // if need to interpolate SinC for coarser resolution
			NT = Arithmetic.getPowerOf2(2.0*(Nfreq-1));
			this.freqSpacing = this.inputFreqStep;		
			spectrumComplex = new Complex[NT];
		
			// Bins at or past Nfreq are zero.
			for (int k=0; k<=NT/2; k++) { // pad with zero in (Nfreq, NT'] to twice the range as the original data
				spectrumComplex[k] = (k<Nfreq? new Complex(this.spectrum[k]): new Complex(0.0));
			}
		}

		//Re-generate the second half
		for (int a=NT/2 + 1; a<NT; a++) 
			spectrumComplex[a] = spectrumComplex[NT-a].conjugate();
		
		
		// Now that the frequency range is defined, we need to determine the Nyquist sampling rate?
		inverseTimeStep = 1.0/NT/freqSpacing;
			
		double[] freqSeries = new double[2*NT];
		// Same interleaved real/imag layout as the forward buffer.
		for (int a=0; a<NT; a++) {
			freqSeries[2*a] = spectrumComplex[a].real();
			freqSeries[2*a + 1] = spectrumComplex[a].imag();
		}
		JavaFFT.complexFourierTransform(freqSeries, 1);
		
		double[] results = new double[NT];	//return real part only
		for (int k=0; k<NT; k++)
			results[k] = freqSpacing*freqSeries[2*k];
		
		return results;		
	}
	
	public static void main(String[] args) {
		final int Nsamps = 1024;

		XYSeries[] data = new XYSeries[2];
		data[0] = new XYSeries("Time Sequence (Original)");

		double[] timeSeries = new double[Nsamps];
		double[] testSeries = new double[Nsamps];
		for (int k=0; k<Nsamps; k++) {
			timeSeries[k] = k*0.005;
			testSeries[k] = Math.exp(-decayRate*timeSeries[k])*Math.sin(angularFreq*timeSeries[k]);
			data[0].add(timeSeries[k], testSeries[k]);
		}

		// get spectrum of the data
		Fourier transformer = new Fourier(timeSeries, testSeries);
		Complex[] spectrum = transformer.forwardTransform(200);
		System.out.println("Forward transform: dt0="+transformer.timeStep+", df="+transformer.freqSpacing);

		double interval = transformer.freqSpacing;
		XYSeries[] spectrumND = new XYSeries[2];
		double[] freqSeries = new double[spectrum.length];
		spectrumND[0] = new XYSeries("Freq Sequence (Real)");
		spectrumND[1] = new XYSeries("Freq Sequence (Imag)");
		for (int k=0; k<spectrum.length; k++) {
			freqSeries[k] = k*interval;
			spectrumND[0].add(freqSeries[k], spectrum[k].real());
			spectrumND[1].add(freqSeries[k], spectrum[k].imag());
		}
		JfPlotFrame.setNextTitle("X'formed Sequence");
		JfPlotFrame.setXTitle("Frequency");
		JfPlotFrame.setYTitle("Spectrum");
		JfPlotFrame spFrame = new JfPlotFrame(spectrumND);
		spFrame.setVisible(true);

		// now get the time data back
		double freqInterval = 5.12;
		Fourier inverter = new Fourier(freqSeries, spectrum);
		double[] restored = inverter.inverseTransform( freqInterval );
		double timeInterval = inverter.inverseTimeStep;
		System.out.println("Inverse transform: df0="+inverter.inputFreqStep+", dt="+inverter.inverseTimeStep);

		data[1] = new XYSeries("Time Sequence (Derived)");
		for (int k=0; k < restored.length; k++)
			data[ 1 ].add(k*timeInterval, restored[k]);

		JfPlotFrame.setNextTitle("Time Sequnces");
		JfPlotFrame.setXTitle("Time");
		JfPlotFrame.setYTitle("x(t)");
		JfPlotFrame FrP = new JfPlotFrame(data);
		FrP.setVisible(true);
	}
}
