package com.zaldavio.pcbdata;

final class UpdateStackupAction implements java.awt.event.ActionListener {

    private Test_BoardLayerEditorPanel panel;

    UpdateStackupAction(Test_BoardLayerEditorPanel blep) {
	this.panel = blep;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent ae) {
        StackupPanel
	    target = panel.stackupTable;
        // Copy the layer data into the table before computeLayout, which draws from these fields.
        target.layers      = panel.layerPanel.metals;
        target.dielectrics = panel.layerPanel.dielectrics;
        target.unit        = panel.layerPanel.getUnit();
        // Called on the class, so the filled setting applies to every StackupPanel.
        StackupPanel.setFilled(panel.metalFilledBox.isSelected());
        panel.stackupTable.computeLayout();
    }
}
