/*
 * Lets the user pick a stackup file, loads it into the editor frame's layer panel and then
 * refreshes the material list, so that the list shows what the load placed in the shared tables.
 */
package com.zaldavio.pcbdata;

final class LoadStackupAction implements 
	    java.awt.event.ActionListener {
    private Test_BoardLayerEditorPanel panel;

    LoadStackupAction(Test_BoardLayerEditorPanel blep) {
	this.panel = blep;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent ae) {
	int returnVal;
	String name;
	java.io.File file;

	// While lastDirectory is still ".", no file has been chosen and the frame's first chooser is
	// reused; after that a new chooser opens in the remembered folder.
	if (!panel.lastDirectory.equals("."))
	    panel.fileChooser = new 
		javax.swing.JFileChooser(panel.lastDirectory);
	panel.fileChooser.addChoosableFileFilter(
	    new com.zaldavio.util.ExtensionFileFilter("teq"));
	
	returnVal = panel.fileChooser.showOpenDialog(null);
	if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
	    file = panel.fileChooser.getSelectedFile();
	    name = file.getPath();
	    // Shared with SaveStackupAction through the frame, so the next load or save dialog starts
	    // in this folder.
	    panel.lastDirectory = file.getParent();
	    System.out.println("Opening "+name);
	    //
	    // Fill the panel's data structures
	    panel.layerPanel.loadStackup(name);
	    //
	    // Fill the table's data
	    panel.materialPanel.refreshList();
	    System.out.println("...Done.");
	}
            
    }
}
