/*
 * Passes each action event unchanged to MaterialEditorPanel.deleteButtonActionPerformed on the
 * panel given at construction.
 */
package com.zaldavio.pcbdata;

final class DeleteActionForwarder implements java.awt.event.ActionListener {
	private MaterialEditorPanel owner;

	DeleteActionForwarder(MaterialEditorPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(java.awt.event.ActionEvent ae) {
		owner.deleteButtonActionPerformed(ae);
	}
}
