/*
 * Passes each action event unchanged to MaterialEditorPanel.libButtonActionPerformed on the panel
 * given at construction.
 */
package com.zaldavio.pcbdata;

final class LibraryActionForwarder implements java.awt.event.ActionListener {
	private MaterialEditorPanel owner;

	LibraryActionForwarder(MaterialEditorPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(java.awt.event.ActionEvent ae) {
		owner.libButtonActionPerformed(ae);
	}
}
