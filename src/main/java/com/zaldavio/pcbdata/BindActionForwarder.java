/*
 * Passes each action event unchanged to MaterialEditorPanel.bindButtonActionPerformed on the panel
 * given at construction.
 */
package com.zaldavio.pcbdata;

final class BindActionForwarder implements java.awt.event.ActionListener {
	private MaterialEditorPanel owner;

	BindActionForwarder(MaterialEditorPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(java.awt.event.ActionEvent ae) {
		owner.bindButtonActionPerformed(ae);
	}
}
