/*
 * Test frame that places a tabbed material editor and stackup editor beside a stackup view. Each
 * button, menu item and tab change is wired to its own listener class, which reaches back into
 * this frame's package-visible fields. The materials and colors tables are created once and the
 * same objects are handed to both editors. Update Stackup copies the layer panel's data into the
 * view. Load and Save share one file chooser and the folder remembered between them.
 */
package com.zaldavio.pcbdata;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * BoardLayerEditorPanel is an overall interface for 
 * selecting material and layer types.
 */
public class Test_BoardLayerEditorPanel extends JFrame {

    // materials keyed by name
    Hashtable materials;
    /**
     * Handed only to the material editor; no other part of this frame reads it.
     */
    private Hashtable thicknesses;
    Hashtable colors;
    //
    // JButtons
    private JButton 
	updateButton,
	loadButton,
	saveButton;
    //
    // JCheckBoxes
    JCheckBox
	metalFilledBox;
    // 
    // "Materials" tab
    MaterialEditorPanel materialPanel;
    // 
    // "Layers" tab
    StackupEditor layerPanel;

    JTabbedPane tabs;

    StackupPanel stackupTable;
    //
    // JMenuItems
    private JMenuItem
	editLayersItem;

    LayerStackupDialog layerTableDialog;

    /**
     * "." marks that no file has been chosen yet; the load and save actions create a chooser in
     * the remembered folder once it changes.
     */
    String lastDirectory = ".";
    JFileChooser fileChooser = new JFileChooser();

    // default constructor
    Test_BoardLayerEditorPanel()
    {
	//
	// create a menu
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(new JMenu("File"));
        JMenu menu = new JMenu("Tool");
	//
	// create a menuitem
	editLayersItem = new JMenuItem("Edit Layers using Table");
	editLayersItem.addActionListener(new EditLayersAction(this));

	menu.add(editLayersItem);
	menuBar.add(menu);
	setJMenuBar(menuBar);

	Container myContainer = getContentPane();
        // GridLayout ignores the constraints passed to add, so the tabs fill the left cell and
        // fillPanel the right one, in the order they are added.
        myContainer.setLayout(new GridLayout(1,2));
	//
	// Initialize some global variables
	materials = new Hashtable();
	thicknesses = new Hashtable();
	colors = new Hashtable();

	tabs = new JTabbedPane();

	materialPanel = new MaterialEditorPanel(materials, thicknesses, colors);
	
	tabs.add(materialPanel,"Materials");

	layerPanel = new StackupEditor(materials, colors);

	tabs.add(layerPanel,"Layers");

	myContainer.add(tabs, BorderLayout.CENTER);
	// Registered after both tabs are added.
	tabs.addChangeListener(new TabChangeListener(this));

	JPanel fillPanel = new JPanel(new BorderLayout());
	//
	// Update button
	updateButton = new JButton("Update Stackup");
	updateButton.addActionListener(new UpdateStackupAction(this));
	JPanel customPanel = new JPanel(new FlowLayout());
	customPanel.add(updateButton);
	//
	// metal flood-fill check box :
	metalFilledBox = new JCheckBox("metal filled");
	customPanel.add(metalFilledBox);
	fillPanel.add(customPanel, BorderLayout.NORTH);

	stackupTable = new StackupPanel();

        myContainer.add(fillPanel);
        fillPanel.add(stackupTable, BorderLayout.CENTER);

	JPanel subPanel = new JPanel(new FlowLayout());
	loadButton = new JButton("Load Stackup");
	loadButton.addActionListener(new LoadStackupAction(this));
	saveButton = new JButton("Save Stackup");
	saveButton.addActionListener(new SaveStackupAction(this));
	subPanel.add(loadButton);
	subPanel.add(saveButton);

	fillPanel.add(subPanel, BorderLayout.SOUTH);
	// fillPanel is already in this container; adding it again moves it rather than copying it, and
	// with the tabs first it stays in the second cell.
	myContainer.add(fillPanel);

        pack();
    }
   
    public static void main(String argv[]) {
        final Test_BoardLayerEditorPanel ble = new Test_BoardLayerEditorPanel();
	ble.setVisible(true);
    }
}
