package com.zaldavio.pcbdata;

final class RefreshMaterialsAction implements java.awt.event.ActionListener {
    private Test_MaterialPanel panel;

    RefreshMaterialsAction(Test_MaterialPanel ep) {
	this.panel = ep;
    }

    @Override
    public final void actionPerformed(java.awt.event.ActionEvent ae) {
	java.util.Enumeration keys;
	Test_MaterialPanel source;
	java.lang.String name;
	com.zaldavio.pcbdata.Material mat;
	
	source = panel;
	// Both combos are cleared first, so repeated clicks do not duplicate entries.
	source.planeCombo.removeAllItems();
	source.signalCombo.removeAllItems();

	// Hashtable key order is unspecified, so combo order can differ between runs.
	keys = source.materials.keys();
	while (keys.hasMoreElements()) {
	    name = (String) keys.nextElement();
	    mat = (Material) source.materials.get(name);
	    // Dielectric materials go to the plane combo; every other type goes to the signal combo.
	    if (mat.type == Material.dielectricLabel)
		source.planeCombo.addItem(name);
	    else
		source.signalCombo.addItem(name);
	}

    }
}
