package com.zaldavio.hifreq;

import com.zaldavio.dsp.Complex;

/**
 * Spectra of source waveforms.
 */
public final class Excitation {
    private Excitation() {
    }

    /**
     * The Fourier transform at f of a unit step that rises linearly over tr:
     * (1 - e^(-j 2 pi f tr)) / ((j 2 pi f)^2 tr). It grows without bound as f goes to 0.
     */
    public static Complex spectrumRampedStep(double tr, double f) {
        double w = 2.0 * Math.PI * f;
        Complex one = new Complex(1.0);
        return one.subtract(new Complex(0.0, -w * tr).exp()).divide(new Complex(-w * w * tr));
    }
}
