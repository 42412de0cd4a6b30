/*
 * Test frame pairing a MaterialEditorPanel with an Update button and two combo boxes. The editor
 * and RefreshMaterialsAction share the materials table created here, so clicking Update sorts the
 * current material names into planeCombo and signalCombo.
 */
package com.zaldavio.pcbdata;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Test_MaterialPanel extends JFrame {

    // materials keyed by name
    Hashtable materials;
    private Hashtable thicknesses;
    private Hashtable colors;

    private javax.swing.JButton
	updateButton;

    /**
     * Package-visible so RefreshMaterialsAction can clear and refill them.
     */
    JComboBox
	planeCombo, 
	signalCombo;
    
    // default constructor
    Test_MaterialPanel()
    {
	Container myContainer = getContentPane();
        myContainer.setLayout(new GridLayout(1,2));
	//
	// Initialize some global variables
	materials = new Hashtable();
	thicknesses = new Hashtable();
	colors = new Hashtable();

	myContainer.add(new MaterialEditorPanel(materials, thicknesses, colors));

	JPanel fillPanel = new JPanel(new FlowLayout());

	updateButton = new JButton("Update");
	updateButton.addActionListener(new RefreshMaterialsAction(this));

	fillPanel.add(updateButton);

	planeCombo = new JComboBox();
	fillPanel.add(planeCombo);
	signalCombo = new JComboBox();
	fillPanel.add(signalCombo);

	myContainer.add(fillPanel);

        pack();
    }
   
    public static void main(String argv[]) {
        final Test_MaterialPanel frame = new Test_MaterialPanel();
	frame.setVisible(true);
    }
}
