/*
 * Same logic as DielectricListener, registered on the metal button. After a click it reads which
 * type is selected and overwrites the four value fields with the dielectric or metal presets, so
 * the result depends on the current selection, not on which button fired.
 */
package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MetalListener implements ActionListener
{
	private MaterialEditorPanel owner;

	MetalListener(MaterialEditorPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		if(owner.dielectricButton.isSelected())
		{
			owner.permittivityField.setText("4.2");
			owner.lossTangentField.setText("0.015");
			owner.permeabilityField.setText("1.0");
			owner.conductivityField.setText("0.0");
		}
		else
		{
			owner.permittivityField.setText("1.0");
			owner.lossTangentField.setText("0.0");
			owner.permeabilityField.setText("1.0");
			owner.conductivityField.setText("5.8e7");
		}
	}

}
