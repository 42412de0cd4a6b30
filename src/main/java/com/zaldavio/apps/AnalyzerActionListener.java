package com.zaldavio.apps;

import com.zaldavio.pcbdata.Trace;
import com.zaldavio.pcbdata.StackLayer;
import com.zaldavio.pcbdata.Material;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * This class makes a particular action for TraceAnalyzer based on the source
 * which sends out an ActionEvent. The handled sources are the buttons for:
 * setting the metal layer count, setting the dielectric layer count, saving
 * and loading dielectric layers, saving and loading metal layers, adding,
 * removing and clearing layer names, adding default materials, reviewing
 * materials, clearing material information, adding/updating, loading and
 * deleting materials, redrawing the stack up, adding a trace, undoing the
 * last added trace, removing all traces and redrawing traces
 * 
 */
final class AnalyzerActionListener implements ActionListener
{
    private TraceAnalyzer   analyzer;

    /**
     * The constructor of this class, stores the TraceAnalyzer object in
     * this class
     * @param object, the TraceAnalyzer object
     */
    AnalyzerActionListener(TraceAnalyzer object)
    {
        analyzer = object;
    }

    /**
     * take the action on ActionEvent object
     * @param evt, ActionEvent object
     */
    public final void actionPerformed(ActionEvent evt)
    {
        Object source;

        source = evt.getSource();

        // This test stands alone, outside the else-if chain below, so the chain is still checked
        // afterwards. No branch there matches this button, so only one action runs per event.
        if (source == analyzer.setMetalCountButton)
        {
            analyzer.editText = analyzer.metalCountField.getText();
            int count = Integer.valueOf(analyzer.editText).intValue();

            // A count below one is refused here. Any other value rebuilds the whole metal stack.
            if (count > 0)
            {
                analyzer.metalLayerCount = count;
                // Both index models are emptied and refilled in the loop, so their entries stay
                // one-to-one with the new metalLayers array.
                analyzer.metalIndexModel.removeAllElements();
                analyzer.traceLayerModel.removeAllElements();

                analyzer.log(
                        "--------------------------------------");
                analyzer.log(
                        "There are " + analyzer.editText + " metal layers");
                analyzer.log(
                        "--------------------------------------");

                // Replacing the shared array discards every metal layer saved before. Each slot is
                // reset to a copper default in the loop.
                TraceAnalyzer.metalLayers = new StackLayer[analyzer.metalLayerCount];
                analyzer.metalReady = new boolean[analyzer.metalLayerCount];

                // the first half of the metal layers is marked as above the boundary
                for (analyzer.layerIndex = 0; analyzer.layerIndex < analyzer.metalLayerCount; analyzer.layerIndex++)
                {
                    // Integer division puts the extra layer below the boundary when the count is
                    // odd. With 5 layers, indices 0 and 1 are above and 2 to 4 are below.
                    if (analyzer.layerIndex < analyzer.metalLayerCount / 2)
                    {

                        TraceAnalyzer.metalLayers[analyzer.layerIndex] = new StackLayer(
                                "Copper", "", 20, 0, true, analyzer.layerIndex,
                                false, 0);
                    }
                    else
                    {
                        TraceAnalyzer.metalLayers[analyzer.layerIndex] = new StackLayer(
                                "Copper", "", 20, 0, false, analyzer.layerIndex,
                                false, 0);
                    }

                    analyzer.metalReady[analyzer.layerIndex] = true;
                    // Combo entries are 1-based labels, so index 0 shows as "1". Handlers subtract
                    // 1 when they turn a label back into an array slot.
                    analyzer.metalIndexModel
                            .addElement(String.valueOf(analyzer.layerIndex + 1));
                    analyzer.traceLayerModel
                            .addElement(String.valueOf(analyzer.layerIndex + 1));
                } // end for

                // The stack always gets one more dielectric than metal layers, so 4 metal layers
                // give 5 dielectrics. The field is set before setDielectricLayerCount runs, so the
                // displayed count matches dielectricLayerCount.
                analyzer.dielectricLayerCount = analyzer.metalLayerCount + 1;
                analyzer.dielectricCountField.setText(
                        String.valueOf(analyzer.dielectricLayerCount));
                analyzer.setDielectricLayerCount();
                // enable redraw stack button
                analyzer.redrawStackupButton.setEnabled(true);
                analyzer.setTraceButtonsEnabled(true);
                analyzer.updateStackup();
            }
            else
            {
                analyzer.log("WARNING: invalid choice");
                // After a refused count only the field is reset to 4. The existing layers and index
                // models are left as they were.
                analyzer.metalCountField.setText("4");
            } // end if valid count
        } // end if choice

        if (source == analyzer.setDielectricCountButton)
        {

            analyzer.setDielectricLayerCount();
        }
        else
        if (source == analyzer.saveDielectricButton)
        {
            // Saving does nothing until dielectric layers have been allocated.
            if ((TraceAnalyzer.dielectricLayers != null)
                    && (TraceAnalyzer.dielectricLayers.length != 0))
            {

                analyzer.fieldText = (String) analyzer.dielectricIndexCombo
                        .getSelectedItem();
                // The selected label is 1-based, so label "3" writes dielectricLayers[2] and
                // dielectricReady[2].
                analyzer.layerIndex = Integer.valueOf(analyzer.fieldText)
                        .intValue();
                analyzer.materialName = (String) analyzer.dielectricMaterialCombo
                        .getSelectedItem();
                // names not used for dielectric
                analyzer.traceNames = "none";
                // The thickness typed for a dielectric travels through metalThickness, which
                // becomes this layer's thickness.
                analyzer.selectedText = analyzer.dielectricThicknessField.getText();
                analyzer.thickness = Double.valueOf(analyzer.selectedText)
                        .doubleValue();
                // defaults for the remaining fields
                analyzer.undercut = 0;
                analyzer.traceOverBoundary = false;
                // Dielectric layers get boundaryIndex -1, while each default metal layer gets its
                // own array index.
                analyzer.boundaryIndex = -1;
                analyzer.entirePlane = false;
                analyzer.zOffset = 0.0;

                TraceAnalyzer.dielectricLayers[analyzer.layerIndex - 1] = new StackLayer(
                        analyzer.materialName, analyzer.traceNames,
                        analyzer.thickness, analyzer.undercut,
                        analyzer.traceOverBoundary, analyzer.boundaryIndex,
                        analyzer.entirePlane, analyzer.zOffset);

                analyzer.dielectricReady[analyzer.layerIndex - 1] = true;
                analyzer.log("dielectric Layer " + analyzer.layerIndex
                        + " has:");
                analyzer.log("material = "
                        + TraceAnalyzer.dielectricLayers[analyzer.layerIndex - 1].getName());
                analyzer.log("names = "
                        + TraceAnalyzer.dielectricLayers[analyzer.layerIndex - 1]
                                .getMaterial());
                analyzer.log("thickness = "
                        + TraceAnalyzer.dielectricLayers[analyzer.layerIndex - 1]
                                .getThickness());
                analyzer.log(
                        "--------------------------------------");

                analyzer.updateStackup();
                // enable redraw stack button
                analyzer.redrawStackupButton.setEnabled(true);
                analyzer.setTraceButtonsEnabled(true);
            } // end if dielectric layers exist
        }
        else
        if (source == analyzer.saveMetalButton)
        {
            analyzer.saveMetalLayer();
        }
        else
        if (source == analyzer.addNamesButton)
        {
            analyzer.addNamesFromField();
        }
        else
        if (source == analyzer.deleteNameButton)
        {

            // With nothing selected the list is left alone. With several names selected, only the
            // lowest selected index is removed.
            if ((analyzer.namesList.getSelectedIndices() != null)
                    && (analyzer.namesList.getSelectedIndices().length > 0))
            {

                analyzer.selectedLayer = analyzer.namesList
                        .getSelectedIndex();

                analyzer.namesListModel.removeElementAt(analyzer.selectedLayer);
            }

        }
        else
        if (source == analyzer.deleteAllNamesButton)
        {
            analyzer.namesListModel.removeAllElements();
        }
        else
        if (source == analyzer.editDielectricButton)
        {

            analyzer.fieldText = (String) analyzer.dielectricIndexCombo
                    .getSelectedItem();
            analyzer.selectedLayer = Integer.valueOf(analyzer.fieldText)
                    .intValue();
            // A label above the current dielectric count is reported in a dialog instead of being
            // used as an array index.
            if (analyzer.selectedLayer <= analyzer.dielectricLayerCount)
            {
                analyzer.materialName = TraceAnalyzer.dielectricLayers[analyzer.selectedLayer
                        - 1].getName();
                analyzer.dielectricMaterialCombo
                        .setSelectedItem(analyzer.materialName);
                analyzer.loadedThickness = TraceAnalyzer.dielectricLayers[analyzer.selectedLayer
                        - 1].getThickness();
                analyzer.dielectricThicknessField.setText(
                        String.valueOf(analyzer.loadedThickness));
                analyzer.log("dielectric Layer " + analyzer.selectedLayer
                        + " is loaded");
                analyzer.log(
                        "--------------------------------------");

            }
            else
            {
                JOptionPane.showMessageDialog(analyzer,
                        "layer not assigned yet");
            }
        }
        else
        if (source == analyzer.editMetalButton)
        {
            analyzer.loadMetalLayer();
        }
        else
        if (source == analyzer.addDefaultsButton)
        {
            analyzer.addDefaultMaterials();
        }
        else
        if (source == analyzer.reviewMaterialsButton)
        {
            analyzer.reviewMaterials();
        }
        else
        if (source == analyzer.clearMaterialButton)
        {
            analyzer.logArea.setText("");
        }
        else
        if (source == analyzer.addUpdateMaterialButton)
        {
            // A blank or whitespace-only name skips the update, but the material lists are still
            // refreshed below.
            analyzer.materialName = analyzer.materialNameField.getText().trim();
            if (analyzer.materialName.length() > 0)
            {
                analyzer.materialType = (String) analyzer.materialTypeCombo
                        .getSelectedItem();
                // No check for float/isNaN. Be careful.
                analyzer.fieldText = analyzer.epsRField.getText();
                analyzer.epsR = Double.valueOf(analyzer.fieldText)
                        .doubleValue();
                analyzer.fieldText = analyzer.lossTangentField.getText();
                analyzer.lossTangent = Double.valueOf(analyzer.fieldText)
                        .doubleValue();
                analyzer.fieldText = analyzer.muRField.getText();
                analyzer.muR = Double.valueOf(analyzer.fieldText)
                        .doubleValue();
                analyzer.fieldText = analyzer.sigmaField.getText();
                analyzer.sigma = Double.valueOf(analyzer.fieldText)
                        .doubleValue();

                // A dielectric whose conductivity is above Material.conductivityLimit is refused.
                // The return also skips the list refresh, so the form keeps the entered values.
                if ((analyzer.sigma > Material.conductivityLimit) && (analyzer.materialType == Material.dielectricLabel))
                {
                    analyzer.log(
                            "Conductivity is too high for a dielectric.");
                    analyzer.log("Please adjust before update.");
                    return;
                }
                else
                {

                    // The fifth constructor argument is always 0 for materials entered through
                    // this form.
                    analyzer.material = new Material(
                            analyzer.materialType, analyzer.epsR,
                            analyzer.lossTangent, analyzer.muR, 0, analyzer.sigma);
                    analyzer.log("Material \"" + analyzer.materialName
                            + "\" is added or modified");

                    // Putting a value under an existing name replaces that entry, which is how one
                    // button both adds and updates.
                    analyzer.materials.put(analyzer.materialName,
                            analyzer.material);
                }
            } // end if
              // ignore empty material

            analyzer.refreshMaterialLists();
        }
        else
        if (source == analyzer.editMaterialButton)
        {
            if ((analyzer.materialList.getSelectedIndices() != null)
                    && (analyzer.materialList.getSelectedIndices().length > 0))
            {

                analyzer.fieldText = (String) analyzer.materialList
                        .getSelectedValue();
                Material material = (Material) analyzer.materials
                        .get(analyzer.fieldText);
                analyzer.reviewType = material.getType();
                analyzer.reviewEpsR = material.getDielectricConstant();
                analyzer.reviewLossTangent = material.getLossTangent();
                analyzer.reviewMuR = material.getPermeability();
                analyzer.reviewSigma = material
                        .getConductivity();

                analyzer.materialNameField.setText(analyzer.fieldText);
                analyzer.materialTypeCombo.setSelectedItem(analyzer.reviewType);
                analyzer.epsRField.setText(String.valueOf(analyzer.reviewEpsR));
                analyzer.lossTangentField.setText(String.valueOf(analyzer.reviewLossTangent));
                analyzer.muRField.setText(String.valueOf(analyzer.reviewMuR));
                analyzer.sigmaField
                        .setText(String.valueOf(analyzer.reviewSigma));
            } // end if a material is selected
        }
        else
        if (source == analyzer.deleteMaterialButton)
        {
            if ((analyzer.materialList.getSelectedIndices() != null)
                    && (analyzer.materialList.getSelectedIndices().length > 0))
            { // be sure to test for empty materialList first

                analyzer.fieldText = (String) analyzer.materialList
                        .getSelectedValue();
                // Name and index are both read before anything is removed, because removing the
                // row changes the list's selection.
                analyzer.selectedLayer = analyzer.materialList
                        .getSelectedIndex();
                analyzer.log(
                        "Material " + analyzer.fieldText + " is selected");

                // and remove it from the materials table
                analyzer.materials.remove(analyzer.fieldText);

                // and from the list model
                analyzer.materialListModel.removeElementAt(
                        analyzer.selectedLayer);
                analyzer.log(" and removed");
                analyzer.refreshMaterialLists();
            } // end if a material is selected
        }
        else
        if (source == analyzer.redrawStackupButton)
        {
            analyzer.updateStackup();
        } // end if chose refresh stackup
        else if (source == analyzer.addTraceButton)
        {
            // a trace cannot be added to a plane layer
            int indexCombo = analyzer.traceLayerCombo
                    .getSelectedIndex();
            double traceWidth = Double
                    .valueOf(analyzer.widthField.getText())
                    .doubleValue();
            double yEdge = Double.valueOf(analyzer.leftEdgeField.getText())
                    .doubleValue();
            boolean isXRef = analyzer.relativeButton.isSelected();
            // These checks guard the metalLayers lookup when nothing is selected (-1) or the array
            // is shorter than the combo. In those cases addTrace still runs.
            if ((indexCombo >= 0) && (TraceAnalyzer.metalLayers != null)
                    && (TraceAnalyzer.metalLayers.length > indexCombo)
                    && (TraceAnalyzer.metalLayers[indexCombo].isFullWidth() == true))
            {
                analyzer.log("Please change the isPlane setting for Layer "
                        + (indexCombo + 1) + analyzer.newline);
                analyzer.log("then click the Add button again");
            }
            else
            { // no need to check for isPlane change
                analyzer.addTrace(indexCombo, yEdge,
                        traceWidth, isXRef, false);
            }
        } // end if chose add trace
        else if (source == analyzer.undoAddButton)
        {
            // Undo on an empty trace list only repaints.
            if (analyzer.traces.size() > 0)
            {
                // xRef takes the getTop value of the trace that will be last after
                // removal. With three traces that is the second one. Removing the only trace sets
                // it to 0.
                if (analyzer.traces.size() > 1)
                { // still have some traces
                    // to restore
                    analyzer.xRef = ((Trace) analyzer.traces
                            .elementAt(analyzer.traces.size() - 2)).getTop();
                }
                else
                { // remove last trace on stack
                    analyzer.xRef = 0;
                }
                analyzer.traces
                        .removeElementAt(analyzer.traces.size() - 1);
            }
            analyzer.traceCanvas.requestRepaint();
        }
        else if (source == analyzer.removeAllTracesButton)
        {
            // An empty list skips the repaint entirely. xRef is not changed here.
            if (analyzer.traces.size() > 0)
            {
                analyzer.traces.removeAllElements();
                analyzer.traceCanvas.repaint();
            }
        }
        else if (source == analyzer.redrawTracesButton)
        {
            analyzer.traceCanvas.requestRepaint();
        } // end if chose redraw traces

    } // end action performed
}
