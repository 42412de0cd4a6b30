package com.zaldavio.testutil;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import com.zaldavio.gui.JfPlotFrame;

/**
 * Drives the windows as a user does: clicks buttons found by their text and answers the file
 * choosers and option dialogs that the clicks open.
 */
public final class Gui
{
    private Gui()
    {
    }

    public static <T extends Component> T find(Container root, Class<T> type, String text)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c) && (text == null
                || (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))))
                return type.cast(c);
            if (c instanceof Container)
            {
                T found = find((Container)c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the button with this text on the event thread and waits until its handler is done. */
    public static void click(Container root, String text) throws Exception
    {
        AbstractButton b = find(root, AbstractButton.class, text);
        if (b == null)
            throw new AssertionError("no button " + text);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /**
     * Answers the next file chooser with this file (null cancels it), and each option or input
     * dialog shown meanwhile with the given option index.
     */
    public static Thread answer(File file, int option)
    {
        return answer(option, file);
    }

    /** Answers the next file choosers with these files in turn, as answer(File, int) does. */
    public static Thread answer(int option, File... files)
    {
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            int next = 0;
            while (System.currentTimeMillis() < end && next < files.length)
            {
                for (Window w : Window.getWindows())
                {
                    if (!w.isShowing())
                        continue;
                    JFileChooser fc = find(w, JFileChooser.class, null);
                    if (fc != null)
                    {
                        File file = files[next++];
                        SwingUtilities.invokeLater(() -> {
                            if (file == null)
                                fc.cancelSelection();
                            else
                            {
                                fc.setSelectedFile(file);
                                fc.approveSelection();
                            }
                        });
                        while (w.isShowing() && System.currentTimeMillis() < end)
                            pause(20);
                        break;
                    }
                    JOptionPane op = find(w, JOptionPane.class, null);
                    if (op != null)
                    {
                        Object[] options = op.getOptions(), inputs = op.getSelectionValues();
                        SwingUtilities.invokeLater(() -> {
                            if (inputs != null)
                                op.setInputValue(inputs[option]);
                            op.setValue(options != null ? options[option] : Integer.valueOf(inputs != null ? 0 : option));
                        });
                    }
                }
                if (!pause(50))
                    return;
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static boolean pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
            return true;
        }
        catch (InterruptedException e)
        {
            return false;
        }
    }

    /** What the action prints to standard output. */
    public static String output(ThrowingRunnable action) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try
        {
            action.run();
        }
        finally
        {
            System.setOut(old);
        }
        return bytes.toString();
    }

    /**
     * Runs the program and returns the series of the plot windows it opened, by name (the first
     * window's where two share a name) and by window title and name, "title/name"; the windows
     * are closed.
     */
    public static Map<String, XYSeries> plots(ThrowingRunnable program) throws Exception
    {
        Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
        program.run();
        Map<String, XYSeries> series = new LinkedHashMap<>();
        for (Window w : Window.getWindows())
            if (!before.contains(w) && w instanceof JfPlotFrame)
            {
                ChartPanel panel = find((Container)w, ChartPanel.class, null);
                XYPlot plot = panel.getChart().getXYPlot();
                // the time or frequency axis spans its data, however short, with its margins alone
                Range data = DatasetUtils.findDomainBounds(plot.getDataset(), false);
                if (data != null && data.getLength() > 0)
                    assertTrue(((JfPlotFrame)w).getTitle() + " " + plot.getDomainAxis().getRange(),
                        plot.getDomainAxis().getRange().getLength() <= 1.11 * data.getLength());
                for (Object s : ((XYSeriesCollection)plot.getDataset()).getSeries())
                {
                    series.putIfAbsent((String)((XYSeries)s).getKey(), (XYSeries)s);
                    series.put(((JfPlotFrame)w).getTitle() + "/" + ((XYSeries)s).getKey(), (XYSeries)s);
                }
                w.dispose();
            }
        return series;
    }

    public interface ThrowingRunnable
    {
        void run() throws Exception;
    }

}
