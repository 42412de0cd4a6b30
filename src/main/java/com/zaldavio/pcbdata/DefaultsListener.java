/*
 * Button listener that reloads the three preset materials into the owning editor panel on every
 * click.
 */
package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DefaultsListener implements ActionListener
{
	private MaterialEditorPanel owner;

	DefaultsListener(MaterialEditorPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.loadDefaults();
	}

}
