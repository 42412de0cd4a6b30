/*
 * Passes each list selection event unchanged to MaterialEditorPanel.materialListValueChanged on
 * the panel given at construction.
 */
package com.zaldavio.pcbdata;

final class SelectionForwarder implements
		javax.swing.event.ListSelectionListener {
	private MaterialEditorPanel owner;

	SelectionForwarder(MaterialEditorPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void valueChanged(javax.swing.event.ListSelectionEvent le) {
		owner.materialListValueChanged(le);
	}
}
