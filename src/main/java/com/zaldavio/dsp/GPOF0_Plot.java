package com.zaldavio.dsp;

import org.jfree.data.xy.XYSeries;

import com.zaldavio.gui.JfPlotFrame;

/**
 * A window with the impulse response of a spectrum fit.
 */
public class GPOF0_Plot {
    private GPOF0 fit;
    private double freqScale;
    private String title;

    /** freqScale: the frequency unit of the fit in Hz, so that its times are seconds times it. */
    public GPOF0_Plot(GPOF0 fit, double freqScale, String title) {
        this.fit = fit;
        this.freqScale = freqScale;
        this.title = title;
    }

    /** Plots the impulse response at n times dt apart, dt in the fit's time unit. */
    public void show(double dt, int n) {
        XYSeries series = new XYSeries(title);
        for (int i = 0; i < n; i++)
            series.add(i * dt / freqScale, fit.inverseFourier(i * dt));
        JfPlotFrame.setNextTitle(title);
        JfPlotFrame.setXTitle("Time (s)");
        JfPlotFrame.setYTitle("h(t)");
        JfPlotFrame frame = new JfPlotFrame(new XYSeries[] {series});
        frame.setTitle(title);
        frame.setVisible(true);
    }
}
