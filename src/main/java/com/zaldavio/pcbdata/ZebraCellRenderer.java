/*
 * Renders every cell as left-aligned 12-point plain text with a one-pixel border, blue when
 * selected and the table's background colour otherwise. Even rows use the dialog's light colour
 * and odd rows its accent colour. The exception is columns 0 and 3 of an odd row whose plane flag
 * is off, which also use the light colour.
 */
package com.zaldavio.pcbdata;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

final class ZebraCellRenderer extends DefaultTableCellRenderer
{

    private LayerStackupDialog owner;

    ZebraCellRenderer(LayerStackupDialog owner)
    {
        this.owner = owner;
    }

    public final Component getTableCellRendererComponent(JTable jtable, Object obj, boolean isSelected, boolean hasFocus, int i, int j)
    {
        setHorizontalAlignment(SwingConstants.LEFT);
        setFont(new Font(null, Font.PLAIN, 12));
        if(i % 2 == 0)
            setBackground(owner.lightColor);
        else
        if(!owner.planeFlags[(i - 1) / 2] && (j == 0 || j == 3))
            setBackground(owner.lightColor);
        else
            setBackground(owner.accentColor);
        if(isSelected)
            setBorder(BorderFactory.createLineBorder(Color.blue, 1));
        else
            setBorder(BorderFactory.createLineBorder(jtable.getBackground(), 1));
        // String.valueOf prints a null cell as the text null.
        setText(String.valueOf(obj));
        return this;
    }
}
