/*
 * Passes each action event unchanged to MaterialEditorPanel.resetButtonActionPerformed on the
 * panel given at construction.
 */
package com.zaldavio.pcbdata;

final class ResetActionForwarder implements java.awt.event.ActionListener {
	private MaterialEditorPanel owner;

	ResetActionForwarder(MaterialEditorPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(java.awt.event.ActionEvent ae) {
		owner.resetButtonActionPerformed(ae);
	}
}
