package com.zaldavio.pcbdata;

final class EditLayersAction implements java.awt.event.ActionListener {
    private Test_BoardLayerEditorPanel panel;

    EditLayersAction(Test_BoardLayerEditorPanel blep) {
	this.panel = blep;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent ae) {
	Test_BoardLayerEditorPanel source = this.panel;
        // A new dialog is built on every use, so it starts from the current materials, colors and
        // layer panel.
        source.layerTableDialog = new LayerStackupDialog(source, source.materials, source.colors, source.layerPanel);
	int value;

        // Only OK applies the stackup; any other result leaves the layer panel unchanged.
        if ((value = source.layerTableDialog.showModal(50, 50))
                == javax.swing.JOptionPane.OK_OPTION) {
	    source.layerPanel.applyStackup(source.layerTableDialog);
	    source.materialPanel.refreshList();
        }
    }
}
