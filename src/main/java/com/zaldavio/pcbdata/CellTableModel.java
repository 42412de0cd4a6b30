/*
 * Holds a private copy of a two-dimensional cell array and its column names for a Swing table, and
 * pushes each edit back into the owning dialog. Every cell write also goes to the dialog's
 * tableData. Column 1 writes record the material in materialSelected, and column 3 writes on odd
 * rows set the matching planeFlags entry.
 */
package com.zaldavio.pcbdata;

import javax.swing.table.AbstractTableModel;

final class CellTableModel extends AbstractTableModel
{

    private String columnNames[];
    private Object cells[][];
    private LayerStackupDialog owner;

    public CellTableModel(LayerStackupDialog owner, Object data[][], String names[])
    {
        this.owner = owner;
        // The column count comes from the first row, so data needs at least one row, and each row
        // needs at least as many cells as the first.
        cells = new Object[data.length][data[0].length];
        for(int i = 0; i < data.length; i++)
        {
            for(int j = 0; j < data[0].length; j++)
                cells[i][j] = data[i][j];

        }

        columnNames = new String[names.length];
        for(int k = 0; k < names.length; k++)
            columnNames[k] = names[k];

    }

    public final int getColumnCount()
    {
        return columnNames.length;
    }

    public final int getRowCount()
    {
        return cells.length;
    }

    public final String getColumnName(int i)
    {
        return columnNames[i];
    }

    public final Object getValueAt(int i, int j)
    {
        return cells[i][j];
    }

    public final Class getColumnClass(int i)
    {
        // The class comes from row 0's value, so that cell must not be null.
        return getValueAt(0, i).getClass();
    }

    public final boolean isCellEditable(int i, int j)
    {
        if(j <= 0)
            return false;
        else
            return true;
    }

    public final void setValueAt(Object value, int i, int j)
    {
        // The chosen material name becomes a key in the dialog's map, mapped to true.
        if(j == 1 && owner.materialSelected != null && value != null)
            owner.materialSelected.put(value, true);
        // Only odd rows carry a plane flag: row 3 sets planeFlags[1], and any value other than
        // "No" sets it true.
        if(j == 3 && i % 2 == 1)
            if(value.equals("No"))
                owner.planeFlags[(i - 1) / 2] = false;
            else
                owner.planeFlags[(i - 1) / 2] = true;
        owner.tableData[i][j] = value;
        cells[i][j] = value;
        fireTableCellUpdated(i, j);
    }

    public final void setData(Object data[][], String names[])
    {
        cells = new Object[data.length][data[0].length];
        for(int i = 0; i < data.length; i++)
        {
            for(int j = 0; j < data[0].length; j++)
                cells[i][j] = data[i][j];

        }

        columnNames = new String[names.length];
        for(int k = 0; k < names.length; k++)
            columnNames[k] = names[k];

        // One notice tells the table that every row may have changed.
        fireTableDataChanged();
    }
}
