package com.zaldavio.pcbdata;

/**
 * Passes every export action event, unchanged, to the owning panel's handler.
 */
final class ExportActionForwarder implements java.awt.event.ActionListener {
	private MaterialEditorPanel owner;

	ExportActionForwarder(MaterialEditorPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(java.awt.event.ActionEvent ae) {
		owner.libButtonActionPerformed(ae);
	}
}
