/*
 * When the selected tab becomes the layer panel, its material lists are refreshed so that
 * materials edited on the other tab appear there.
 */
package com.zaldavio.pcbdata;

final class TabChangeListener implements javax.swing.event.ChangeListener {

    private Test_BoardLayerEditorPanel panel;

    TabChangeListener(Test_BoardLayerEditorPanel blep) {
	this.panel = blep;
    }

    @Override
    public final void stateChanged(javax.swing.event.ChangeEvent ce) {
        if (panel.tabs.getSelectedComponent() == panel.layerPanel)
	    panel.layerPanel.refreshMaterialLists();
    }
}
