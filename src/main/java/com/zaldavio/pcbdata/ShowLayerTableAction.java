/*
 * Each click builds a new LayerStackupDialog owned by the test frame, with its other two arguments
 * null, and shows it; nothing is read back.
 */
package com.zaldavio.pcbdata;

final class ShowLayerTableAction implements java.awt.event.ActionListener {
    private Test_LayerTableDialog dialog;

    ShowLayerTableAction(Test_LayerTableDialog dialog) {
	this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent ae) {
	LayerStackupDialog newDialog = new LayerStackupDialog(dialog,null,null);

	newDialog.setVisible(true);
    }
}
