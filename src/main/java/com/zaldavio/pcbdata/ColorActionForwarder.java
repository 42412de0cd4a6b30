/*
 * Passes each action event unchanged to MaterialEditorPanel.colorButtonActionPerformed on the
 * panel given at construction.
 */
package com.zaldavio.pcbdata;

final class ColorActionForwarder implements java.awt.event.ActionListener {
	private MaterialEditorPanel owner;

	ColorActionForwarder(MaterialEditorPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(java.awt.event.ActionEvent ae) {
		owner.colorButtonActionPerformed(ae);
	}
}
