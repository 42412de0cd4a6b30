package com.zaldavio.pcbdata;

/**
 * ColorListCellRenderer is a renderer that colors the list
 * background based upon a value's correlation to their color.
 * The material panel has a Hashtable of colors, with the material name as key.
 */
final class ColorListCellRenderer extends javax.swing.JLabel implements
		javax.swing.ListCellRenderer {
	private MaterialEditorPanel owner;

	public ColorListCellRenderer(MaterialEditorPanel owner) {
		super();
		this.owner = owner;
		// Opaque is needed, otherwise a JLabel does not paint the background color.
		setOpaque(true);
	}

	@Override
	public final java.awt.Component getListCellRendererComponent(
			javax.swing.JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		java.awt.Color pairColor;

		setText((String) value);
	
		// When colors is null, foreground and background stay as the previous cell left them.
		if (owner.colors != null) {
			if ((pairColor = (java.awt.Color) owner.colors.get(value)) != null)
			{
				setBackground(pairColor);
				// white text on a black background for contrast
				if (pairColor == java.awt.Color.BLACK)
					setForeground(java.awt.Color.WHITE);
				else
					setForeground(java.awt.Color.BLACK);
			} else {
				// Names with no color entry get plain black on white.
				setBackground(java.awt.Color.WHITE);
				setForeground(java.awt.Color.BLACK);
			}
		}
		// Unselected cells get a border of the same width in the list color, so cell size does not
		// change on selection.
		if (isSelected)
			setBorder(javax.swing.BorderFactory.createLineBorder(
					java.awt.Color.blue, 2));
		else
			setBorder(javax.swing.BorderFactory.createLineBorder(
					list.getBackground(), 2));

		return this;
	}
}
