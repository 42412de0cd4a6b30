package com.zaldavio.apps;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * This class makes a particular item state change on TraceAnalyzer object
 * based on the ItemEvent source, there are four source available for
 *  listening, which are the following: <br>
 * 1. dielectricIndexCombo<br>
 * 2. metalIndexCombo<br>
 * 3. resultsTypeCombo<br>
 * 4. isPlaneCombo <br>
 * 
 *
 */
final class AnalyzerItemListener implements ItemListener
{
    private TraceAnalyzer   analyzer;

    /**
     * The contructor, need a TraceAnalyzer object to fire up the class.
     * 
     * @param object the TraceAnalyzer object who call this class
     */
    AnalyzerItemListener(TraceAnalyzer object)
    {
        analyzer = object;
    }


    /**
     * implement the ItemListener interface, listen to the item state change of source
     * @param evt the ItemEvent
     */
    public final void itemStateChanged(ItemEvent evt)
    {
        Object source;
        source = evt.getSource();
        // Only the dielectric combo is handled inline. The other sources hand off to analyzer
        // methods.
        if (source == analyzer.dielectricIndexCombo)
        {
            // While updating is true, selection changes leave the form and log untouched.
            if (analyzer.updating == false)
            {
                // A null or non-numeric selection, such as while the combo is being emptied or
                // refilled, ends the handler quietly without logging.
                try
                {
                    analyzer.fieldText = (String) analyzer.dielectricIndexCombo
                            .getSelectedItem();
                    analyzer.selectedLayer = Integer
                            .valueOf(analyzer.fieldText).intValue();
                }
                catch (Exception e)
                {
                    return;
                }
                // This is the same load as the edit button. An unassigned layer goes to the log
                // here rather than to a dialog.
                if (analyzer.selectedLayer <= analyzer.dielectricLayerCount)
                {
                    analyzer.materialName = TraceAnalyzer.dielectricLayers[analyzer.selectedLayer
                            - 1].getName();
                    analyzer.dielectricMaterialCombo
                            .setSelectedItem(analyzer.materialName);
                    analyzer.loadedThickness = TraceAnalyzer.dielectricLayers[analyzer.selectedLayer
                            - 1].getThickness();
                    analyzer.dielectricThicknessField.setText(String
                            .valueOf(analyzer.loadedThickness));
                    analyzer.log("dielectric Layer "
                            + analyzer.selectedLayer + " is loaded");
                    analyzer.log(
                            "--------------------------------------");
                }
                else
                {
                    analyzer.log(
                            "WARNING: layer not assigned yet");
                }
            }
        }
        else if (source == analyzer.metalIndexCombo)
        {
            analyzer.onMetalLayerSelected();
        } // end if chose metal index
        else if (source == analyzer.resultChoiceCombo)
        {
            analyzer.showRlgcResult();
        }
        else if (source == analyzer.planeChoiceCombo)
        {
            // Changing the plane setting re-checks the traces on that layer.
            analyzer.checkPlaneChoice();
        }
    }// end item state changed
}
