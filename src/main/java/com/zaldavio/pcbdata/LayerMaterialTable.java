/*
 * A table that chooses a combo-box editor per cell. In column 1, even rows list dielectric
 * material names and odd rows list metal names. In column 3, odd rows offer Yes or No, and other
 * columns use the standard editor. The name lists are filled once, at construction, from the keys
 * of the supplied material map.
 */
package com.zaldavio.pcbdata;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

public final class LayerMaterialTable extends JTable
{

    private Hashtable valueMap;
    private DefaultComboBoxModel dielectricModel;
    private DefaultComboBoxModel metalModel;
    private DefaultComboBoxModel yesNoModel;
    private DefaultCellEditor dielectricEditor;
    private DefaultCellEditor metalEditor;
    private DefaultCellEditor yesNoEditor;

    public LayerMaterialTable(TableModel model, Hashtable materials)
    {
        super(model);
        // The map is kept by reference; its keys are material names and its values Material
        // objects.
        valueMap = materials;
        dielectricModel = new DefaultComboBoxModel();
        metalModel = new DefaultComboBoxModel();
        yesNoModel = new DefaultComboBoxModel();
        yesNoModel.addElement("Yes");
        yesNoModel.addElement("No");
        // Each editor wraps a combo box over one of the models, so the names placed in the models
        // afterwards are what the editors offer.
        dielectricEditor = new DefaultCellEditor(new JComboBox(dielectricModel));
        metalEditor = new DefaultCellEditor(new JComboBox(metalModel));
        yesNoEditor = new DefaultCellEditor(new JComboBox(yesNoModel));
        populateModels();
    }

    private void populateModels()
    {
        dielectricModel.removeAllElements();
        metalModel.removeAllElements();
        for(Enumeration enumeration = valueMap.keys(); enumeration.hasMoreElements();)
        {
            String key = (String)enumeration.nextElement();
            Material material = (Material)valueMap.get(key);
            // A reference comparison: it matches because the Material constructor stores the
            // dielectricLabel object itself. Any other type goes to the metal list, in the map's
            // enumeration order.
            if(material.type == Material.dielectricLabel)
                dielectricModel.addElement(key);
            else
                metalModel.addElement(key);
        }

    }

    public final TableCellEditor getCellEditor(int i, int j)
    {
        TableCellEditor editor = null;
        // Example: cell (4,1) gets the dielectric editor, (5,1) the metal editor, and (4,3) gets
        // null, so no editor is offered there.
        if(j == 1)
        {
            if(i % 2 == 0)
                editor = dielectricEditor;
            else
                editor = metalEditor;
        } else
        if(j == 3)
        {
            if(i % 2 == 1)
                editor = yesNoEditor;
        } else
        {
            editor = super.getCellEditor(i, j);
        }
        return editor;
    }
}
