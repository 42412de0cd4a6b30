/*
 * Test frame showing a LayerMaterialTable over a fixed stackup of alternating dielectric and metal
 * rows. The table gets a color map built by pairing MaterialEditorPanel's material names with its
 * default entries, index by index.
 */
package com.zaldavio.pcbdata;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

public class Test_ComboTable extends javax.swing.JFrame {
    
    private Object[][] data;
    private String[] columnNames;
    private int pairCount = 6;

    private Test_ComboTable(int nPairs) {

	columnNames    = new String[4];
	columnNames[0] = "Layer name";
	columnNames[1] = "Material";
	columnNames[2] = "thickness";
	columnNames[3] = "isPlane?";

        fillData();

	javax.swing.table.DefaultTableModel model = new javax.swing.table.DefaultTableModel
	    (data, columnNames);
	// a hashtable for the colors
	int i, len;
	java.util.Hashtable colorTable = new java.util.Hashtable();
	// Assumes materialDefaults has at least as many entries as materialNames.
	len = MaterialEditorPanel.materialNames.length;
	for (i=0; i<len; i++) 
	    colorTable.put(MaterialEditorPanel.materialNames[i],
			   MaterialEditorPanel.materialDefaults[i]);
	// build the special combo table
	LayerMaterialTable table = new LayerMaterialTable(model,colorTable);

	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(new JScrollPane( table ), BorderLayout.CENTER );
	pack();
    }

    private void fillData() {
	// 2*pairCount+1 rows give a stackup that starts and ends with dielectric; with pairCount 6
	// that is 13 rows.
	data = new Object[2*pairCount+1][4];
	int i;

	for (i = 0; i < 2*pairCount+1; i++) {
	    // Even rows are dielectrics and odd rows are metals: i=0 gives D1, i=1 gives M1, i=2 gives
	    // D2, and so on up to i=12, which gives D7.
	    if (i%2 == 0) {
		data[i][0] = "D"+(i/2+1);
		data[i][1] = "FR4";
		data[i][2] = "100";
		data[i][3] = "N/A";
	    } else {
		data[i][0] = "M"+((i+1)/2);
		data[i][1] = "Copper";
		data[i][2] = "20";
		data[i][3] = "No";
	    }
	}
    }
    
    public static void main(String args[]) {
        final int nPairs = 6;
	Test_ComboTable table = new Test_ComboTable(nPairs);
	table.setVisible(true);
    }
}
