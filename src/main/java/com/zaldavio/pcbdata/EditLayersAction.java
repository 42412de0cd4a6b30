/*
 * Opens a LayerStackupDialog built from the editor frame's shared materials, colors and layer
 * panel. Only when the user confirms with OK is the stackup applied to the layer panel and the
 * material list refreshed.
 */
package com.zaldavio.pcbdata;

final class EditLayersAction implements java.awt.event.ActionListener {
    private Test_BoardLayerEditorPanel panel;

    EditLayersAction(Test_BoardLayerEditorPanel blep) {
	this.panel = blep;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent ae) {
        panel.layerTableDialog = new LayerStackupDialog(panel, panel.materials, panel.colors, panel.layerPanel);

        if (panel.layerTableDialog.showModal(50, 50) == javax.swing.JOptionPane.OK_OPTION) {
	    panel.layerPanel.applyStackup(panel.layerTableDialog);
	    panel.materialPanel.refreshList();
        }
    }
}
