package com.zaldavio.pcbdata;

/**
 * Passes every combo action event, unchanged, to the owning panel's handler.
 */
final class ComboActionForwarder implements java.awt.event.ActionListener {
	private MaterialEditorPanel owner;

	ComboActionForwarder(MaterialEditorPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(java.awt.event.ActionEvent ae) {
		owner.colorButtonActionPerformed(ae);
	}
}
