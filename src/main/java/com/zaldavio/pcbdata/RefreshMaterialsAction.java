/*
 * Rebuilds the test frame's two combo boxes from its materials table. Each name whose material
 * type is the dielectric label goes to planeCombo, and every other name goes to signalCombo.
 */
package com.zaldavio.pcbdata;

final class RefreshMaterialsAction implements java.awt.event.ActionListener {
    private Test_MaterialPanel panel;

    RefreshMaterialsAction(Test_MaterialPanel ep) {
	this.panel = ep;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent ae) {
	java.util.Enumeration keys;
	java.lang.String name;
	com.zaldavio.pcbdata.Material mat;
	
	// Both boxes are cleared first, so repeated clicks do not duplicate names.
	panel.planeCombo.removeAllItems();
	panel.signalCombo.removeAllItems();

	keys = panel.materials.keys();
	while (keys.hasMoreElements()) {
	    name = (String) keys.nextElement();
	    mat = (Material) panel.materials.get(name);
	    if (mat.type == Material.dielectricLabel)
		panel.planeCombo.addItem(name);
	    else
		panel.signalCombo.addItem(name);
	}

    }
}
