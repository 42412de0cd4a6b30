/*
 * Asks the user for a target file, gives its path the "teq" extension through
 * ExtensionFileFilter.withExtension and writes the layer panel's stackup there. Like loading, it
 * shares the frame's chooser and remembered folder.
 */
package com.zaldavio.pcbdata;

final class SaveStackupAction implements 
	    java.awt.event.ActionListener {
    private Test_BoardLayerEditorPanel panel;

    SaveStackupAction(Test_BoardLayerEditorPanel blep) {
	this.panel = blep;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent ae) {
        int returnVal;
	String name;
	java.io.File file;

	// The chooser is replaced only once a folder has been remembered; until then the frame's first
	// chooser is reused.
	if (!panel.lastDirectory.equals("."))
	    panel.fileChooser = new 
		javax.swing.JFileChooser(panel.lastDirectory);
	panel.fileChooser.addChoosableFileFilter(
	    new com.zaldavio.util.ExtensionFileFilter("teq"));
	
	returnVal = panel.fileChooser.showSaveDialog(null);
	if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
	    file = panel.fileChooser.getSelectedFile();
	    name = file.getPath();
	    name = com.zaldavio.util.ExtensionFileFilter.withExtension(
	        name ,"teq");
	    // Taken from the selected file, so the next dialog opens in the folder the user chose.
	    panel.lastDirectory = file.getParent();
	    System.out.println("Saving "+name);
	    panel.layerPanel.saveStackup(name);
	    System.out.println("...Done.");
	}
    }
}
