package com.zaldavio.dsp;

import Jampack.Z;

import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.hifreq.DataItem;
import com.zaldavio.math.ArrayUtil;

import java.util.Vector;

import org.jfree.data.xy.XYSeries;

/**
 * Resamples complex samples onto a uniform grid that starts at zero. Below freq[0] it uses one
 * fitted oscillation; from freq[0] on it interpolates the samples linearly.
 */
public class ExtrapolateComplexToZero {
	private double[] freq;
	private Complex[] sParams;
	
	private double sampleStep;	// must be the same as that for data in "extrapolatedFreq[]"
	private double[] extrapolatedFreq;
	private Complex[] extrapolatedParams;
	
	private int startIndex;		// where to start extrapolation; w.r.s. the above array index
	
	
	/**
	 * Extrapolates the sampled parameters down to zero frequency on a grid of the given step.
	 */
	private void extrapolate(double sampleStep) {
		//e.g., it can be 1/(span of extrapolatedFreq);
		
		// perform GPOF to get total time delay of the sinc output
		Vector samples = new Vector();
		GPOF0.verbose(2);
		// dt and t0 assume freq is evenly spaced and has at least two points.
		double dt = freq[1]-freq[0], t0 = freq[0];
		
		// cut any data beyond the zero crossing, where it blows up
		int nZero = ArrayUtil.getIdxZeroCrossing(sParams);
		// A negative index means no zero crossing was found, so every sample goes into the fit.
		if (nZero<0)
			nZero = sParams.length;
		
		GPOF0 gpof = new GPOF0();
		for (int k=0; k<nZero; k++)
			samples.addElement(new Z(sParams[k].real(), sParams[k].imag()));
		gpof = new GPOF0(samples, -1, dt, 1);
		gpof.compute();
		gpof.setStart(t0);
		
		System.out.println("GPOF terms:\n"+gpof.summary);
		ExponentialTerm term = gpof.theTerms[gpof.theDominant];
		System.out.println("The dominant term is:\n");
		System.out.println(term.toString());
		
		// Only the imaginary part of the dominant rate is kept, with its sign flipped, as the
		// angular frequency. The decay part is dropped.
		double omega = -1.0*term.getExponent().im;
		
		// amplitudes matching the first sample
		double alpha = sParams[0].real()/Math.cos(omega*t0);
		double beta = sParams[0].imag()/Math.sin(omega*t0);
		
		// extrapolate
		int nFreqs = freq.length; 
		// The grid runs from 0 to at most the last frequency. E.g., a last frequency of 10 and a
		// step of 0.9 give floor(11.11)+1 = 12 points, ending at 9.9.
		int nFreqsNew = (int)Math.floor(freq[nFreqs-1]/sampleStep)+1;
		
		// define extrapolated X data
		this.sampleStep = sampleStep;
		this.extrapolatedFreq = new double[nFreqsNew];
		this.startIndex = -1;
		boolean found = false;
		for (int i=0; i<nFreqsNew; i++) {
			this.extrapolatedFreq[i] = i*sampleStep;
			// startIndex stays -1 if no grid point reaches freq[0]. Then j<startIndex never holds
			// and every point is interpolated.
			if ( !found && this.extrapolatedFreq[i]>=freq[0] ) {
				startIndex = i;
				found = true;
			}
		}
		
		
		// Interpolate the data for (sampleStep*idx >= freq[0]) and use the GPOF term
		// (twiddle: anti-phase) for data before freq[0]
		Interpolate linReal = new Interpolate(freq, ArrayUtil.getRealPart(sParams));
		Interpolate linImag = new Interpolate(freq, ArrayUtil.getImagPart(sParams));
		
		this.extrapolatedParams = new Complex[nFreqsNew];
		for (int j=0; j<nFreqsNew; j++) {
			// Grid points below startIndex lie before the first sample, so the fitted term
			// supplies them.
			if (j<startIndex)
				this.extrapolatedParams[j] = new Complex(alpha*Math.cos(omega*this.extrapolatedFreq[j]), beta*Math.sin(omega*this.extrapolatedFreq[j]));
			else
				this.extrapolatedParams[j] = new Complex( linReal.valueAt(this.extrapolatedFreq[j]), linImag.valueAt(this.extrapolatedFreq[j]) );
		}
		
	}
	
	public static void main(String[] args) {
		ExtrapolateComplexToZero paramExtr = new ExtrapolateComplexToZero();

		// select some normalized Sij from an N-port Touchstone file
		int fromPort = 0, toPort = 1;
		double muteRatio = 0.9;

		String filePath = "S:\\temp\\D_temp\\LC_Ladder_750M.s2p";
		DataItem dataItem = new DataItem();
		
		dataItem.parseTouchstone(filePath); dataItem.reScaleFreq();
		
		dataItem.getFreqScale(); 
		double[] freq = dataItem.getFreqSeries();
		double freqStep = freq[1]-freq[0];
		Complex[] sParams = dataItem.getS(1);
		
		paramExtr.freq = ArrayUtil.subArray(freq, 0); 
		paramExtr.sParams = ArrayUtil.subArray(sParams, 0);
		
		// A step of 0.9 times the input spacing makes the grid slightly finer than the data.
		paramExtr.extrapolate(freqStep*muteRatio);
		
		XYSeries[] data = new XYSeries[4];
		data[0] = new XYSeries("Real function (base)");
		data[1] = new XYSeries("Imag function (base)");
		data[2] = new XYSeries("Real function extrapolated");
		data[3] = new XYSeries("Imag function extrapolated");
		for (int k=0; k<paramExtr.freq.length; k++) {
			data[0].add(paramExtr.freq[k], paramExtr.sParams[k].real() );
			data[1].add(paramExtr.freq[k], paramExtr.sParams[k].imag() );
		}
		for (int k=0; k<paramExtr.extrapolatedFreq.length; k++) {
			data[2].add(paramExtr.extrapolatedFreq[k], paramExtr.extrapolatedParams[k].real() );
			data[3].add(paramExtr.extrapolatedFreq[k], paramExtr.extrapolatedParams[k].imag() );
		}
		
		JfPlotFrame.setXTitle("x");
		JfPlotFrame.setYTitle("y");
		JfPlotFrame FrP = new JfPlotFrame(data);
		FrP.setTitle("Extrapolation Test");
		FrP.setVisible(true);
	}	
}
