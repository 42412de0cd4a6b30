package com.zaldavio.gui;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * A window with the given series as an XY line chart and a legend. The axis titles and the chart
 * title are static: callers set them before building the frame, and they stay for later frames.
 */
public class JfPlotFrame extends JFrame {
    private static String xTitle = "x";
    private static String yTitle = "y";
    private static String nextTitle = "";

    public static void setXTitle(String title) {
        xTitle = title;
    }

    public static void setYTitle(String title) {
        yTitle = title;
    }

    /** The chart title of the next frame built. */
    public static void setNextTitle(String title) {
        nextTitle = title;
    }

    public JfPlotFrame(XYSeries[] series) {
        XYSeriesCollection data = new XYSeriesCollection();
        for (int i = 0; i < series.length; i++)
            data.addSeries(series[i]);
        JFreeChart chart = ChartFactory.createXYLineChart(nextTitle, xTitle, yTitle, data,
            PlotOrientation.VERTICAL, true, true, false);
        // spans below JFreeChart's default minimum of 1e-8 fill their axis too; a far smaller
        // minimum still gives an axis of equal values a range to draw
        chart.getXYPlot().getDomainAxis().setAutoRangeMinimumSize(1.0e-300);
        chart.getXYPlot().getRangeAxis().setAutoRangeMinimumSize(1.0e-300);
        nextTitle = "";
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setContentPane(new ChartPanel(chart));
        setSize(700, 450);
    }
}
