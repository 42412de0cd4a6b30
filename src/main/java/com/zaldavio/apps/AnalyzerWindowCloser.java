package com.zaldavio.apps;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This class handles closing of the main window, this class is final class
 *
 */
final class AnalyzerWindowCloser extends WindowAdapter
{
    private TraceAnalyzer   analyzer;

    /**
     * The constructor
     * 
     * @param analyzer
     *            the TraceAnalyzer whose window is closed
     */
    AnalyzerWindowCloser(TraceAnalyzer analyzer)
    {
        super();
        this.analyzer = analyzer;
    }

    /**
     * handle the window closing by calling exitApplication of TraceAnalyzer
     * 
     * @param E
     *            WindowEvent fired by the User
     */
    public final void windowClosing(WindowEvent E)
    {
        // Closing the window hands all shutdown work to exitApplication, so this listener keeps no
        // state beyond the analyzer reference.
        analyzer.exitApplication();
    }
}
