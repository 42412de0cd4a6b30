/*
 * Swing panel for editing a named library of materials, each with a type, permittivity, loss
 * tangent, permeability and conductivity. Three Hashtables keyed by material name hold the state:
 * materials maps names to Material objects, colors to display colors, and inUse to a Boolean that
 * deleteButtonActionPerformed checks before removing a name. The list model holds the names shown
 * in the JList. Values reach materials from the text fields through the bind button and from files
 * through loadFile, and saveFile writes them back in the layout loadFile reads; selecting a list
 * entry copies its values into the fields. The tables must be set up by reset or a constructor
 * before initComponents builds and wires the widgets.
 */
package com.zaldavio.pcbdata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;

public final class MaterialEditorPanel extends JPanel
{
	/**
	 * Shared static presets used by loadDefaults; every panel's materials table receives these
	 * same instances, not copies.
	 */
	private static Material defaultVacuum = new Material(Material.dielectricLabel,
											1,0,1,0,0);

	private static Material defaultFr4 = new Material(Material.dielectricLabel,
											4,0.018,1,0,0);

	private static Material defaultCopper = new Material(Material.metalLabel,
											1,0,1,0,5.8e7);

	/**
	 * Parallel to materialDefaults: entry i here names entry i there. loadDefaults indexes both
	 * arrays up to materialNames.length, so the two arrays must stay the same length.
	 */
	static String [] materialNames =
	{
		"Vacuum",
		"FR4",
		"Copper"
	};

	static Material [] materialDefaults =
	{
		defaultVacuum,
		defaultFr4,
		defaultCopper
	};



	/**
	 * Static, so the last folder picked in any panel's file chooser is shared by all panels; "."
	 * means nothing has been picked yet.
	 */
	static String lastDirectory = ".";

    /**
     * Line ending written after every line of a saved file.
     */
    private String newline = "\r\n";

	Hashtable materials;
	Hashtable colors;
	Hashtable inUse;

	/**
	 * Names shown in materialList; each add is preceded by a contains check, which keeps the list
	 * free of duplicates.
	 */
	DefaultListModel listModel = new DefaultListModel();


	/**
	 * Puts the three presets back under their names, replacing any edited material of the same
	 * name. Missing names are added to the list, and the in-use flag of each preset is cleared.
	 */
	final void loadDefaults()
	{
		for(int i=0, len=materialNames.length; i<len; i++)
		{
			materials.put(materialNames[i], materialDefaults[i]);
			if(!listModel.contains(materialNames[i]))
			{
				listModel.addElement(materialNames[i]);
			}
			inUse.put(materialNames[i], Boolean.FALSE);
		}
	}

	/**
	 * Adds every key of materials that is not yet listed, so names put into the table from outside
	 * become visible. Names are never removed here, and new ones appear in the Hashtable's
	 * enumeration order.
	 */
	public final void refreshList()
	{
		for(Enumeration e=materials.keys(); e.hasMoreElements();)
		{
			Object o = e.nextElement();
			if(!listModel.contains(o)) // no duplicates
			{
				listModel.addElement(o);
			}
		}
	}

    /**
     * Empties the list and replaces all three tables with new empty ones before reloading the
     * presets. Tables passed to the three-argument constructor are therefore no longer shared
     * after a reset.
     */
    final void reset()
    {
        listModel.removeAllElements();

        materials = new Hashtable();
        colors = new Hashtable();
        inUse = new Hashtable();

        loadDefaults();
    }

	/**
	 * Starts with fresh tables holding only the presets. The model and renderer are set after
	 * initComponents because materialList is created there.
	 */
	public MaterialEditorPanel()
	{
	    reset();

        initComponents();

        materialList.setModel(listModel);
        materialList.setCellRenderer(new ColorListCellRenderer(this));
    }

	/**
	 * Uses the caller's tables directly, so edits made here show up in them, and loadDefaults
	 * writes the presets into mat and inUse. Only preset names enter the list here; other keys
	 * already in mat stay hidden until refreshList is called.
	 */
	public MaterialEditorPanel(Hashtable mat, Hashtable col, Hashtable inUse)
	{
		listModel.removeAllElements();

		materials = mat;
		colors = col;
		this.inUse = inUse;

		loadDefaults();

        initComponents();

        materialList.setModel(listModel);
        materialList.setCellRenderer(new ColorListCellRenderer(this));
    }

	/**
	 * Reads a material library. Tokens are gathered across lines until a standalone ";" token ends
	 * a statement, and a standalone "#" token ends reading of that line. Each statement is split
	 * into keyword, name and repeated param = value triples. For example, "material FR4 type =
	 * insulator er = 4.4 ;" gives name FR4, type Dielectric and permittivity 4.4, with tand, mr
	 * and sigma taken from the defaults below. Only keywords starting with "mat" create a
	 * material.
	 */
	final void loadFile(String fname)
	{

		String keyword="";
		String name="";
		String param = "";
		// Declared outside the loops, so a statement without a type parameter reuses the previous
		// statement's type, or this initial value for the first statement.
		String type = "";

		// Holds the tokens of the statement being built; it survives line ends, so one statement
		// can span several lines.
		StringBuffer sb = new StringBuffer(400);

		try (BufferedReader inFile = new BufferedReader(new FileReader(fname)))
		{

			for(String next; (next = inFile.readLine()) != null; )
			{
				StringTokenizer st = new StringTokenizer(next);

				try
				{
					// Stops at the end of the line or at a "#" token, so the rest of that line is
					// ignored.
					for(String t; (st.hasMoreTokens()) && (!(t = st.nextToken()).equals("#"));)
					{
						if(t.equals(";"))
						{
							// The buffer is reset before parsing, so a statement that throws below
							// is dropped instead of being joined to the next one.
							String nextStat = sb.toString();
							sb = new StringBuffer(400);
							st = new StringTokenizer(nextStat);

							int wc = 0;
							// Values used when a statement omits the matching parameter.
							double permittivityValue = 4.5;
							double tand = 0.0;
							double permeability = 1.0;
							double conductivity = 7.0e7;

							for(String nt; st.hasMoreTokens(); )
							{
								wc++;
								// The token position wc picks the role: 1 is the keyword, 2 the
								// name, and from 3 on (wc-2)%3 cycles 1 for the parameter name, 2
								// for the separator and 0 for the value. For example, wc 5 gives
								// (5-2)%3 = 0, the first value.
								if(wc==1)
								{
									keyword = st.nextToken();
								}
								else if(wc==2)
								{
									name = st.nextToken();
								}
								else if((wc > 2) && ((wc-2)%3 == 1))
								{
									param = st.nextToken();
								}
								else if((wc > 2) && ((wc-2)%3 == 2))
								{
									// This token is skipped without checking that it is "=".
									nt = st.nextToken(); // dummy for "="
								}
								else
								{
									String value = st.nextToken();
									if(keyword.toLowerCase().startsWith("mat"))
									{
										System.out.println("material "+name+": ");
										System.out.println("   "+param+" IS "+value);

										// Parameter names and type values are matched by
										// lower-cased prefix, so "ER", "er" and "eps" would not
										// all match; "ER" and "er" do.
										String lparam = param.toLowerCase();

										// Any value starting with "cond", such as the "conductor"
										// written by saveFile, gives Metal; every other value
										// gives Dielectric.
										if(lparam.startsWith("type"))
										{
											if(value.toLowerCase().startsWith("cond"))
											{
												type = "Metal";
											}
											else
											{
												type = "Dielectric";
											}
										} // end if
										else if(lparam.startsWith("er"))
										{
											// Double.valueOf throws NumberFormatException for
											// non-numeric text; the catch below then drops the
											// whole statement.
											permittivityValue = Double.valueOf(value).doubleValue();
										} // end if
										else if(lparam.startsWith("tand"))
										{
											tand = Double.valueOf(value).doubleValue();
										} // end if
										else if(lparam.startsWith("mr"))
										{
											permeability = Double.valueOf(value).doubleValue();
										} // end if
										else if(lparam.startsWith("sig"))
										{
											conductivity = Double.valueOf(value).doubleValue();
										} // end if
									} // end if
								} // end if
							} // end for

							System.out.println();
							if(keyword.toLowerCase().startsWith("mat"))
							{
								// The new Material replaces any earlier one of the same name, and
								// its in-use flag is set to false.
								Material mat = new Material(type, permittivityValue, tand, permeability, 0.0, conductivity);

								materials.put(name, mat);
								if(!listModel.contains(name))
								{
									listModel.addElement(name);
								}

								inUse.put(name,Boolean.FALSE);
							} // end if
							// Leaves this line's token loop: st now holds the parsed statement,
							// and any tokens after the ";" on the same line are not read.
							break;
						}

						// otherwise
						sb.append(" "+t);
					} // end for
				} // end try
				catch(NoSuchElementException | NumberFormatException e)
				{
					// A bad statement is reported and skipped, and reading continues with the next
					// line.
					e.printStackTrace();
				} // end catch
			}
			inFile.close();
		}
		catch(FileNotFoundException e)
		{
			System.out.println("File not found.");
		}
		catch(IOException e)
		{
			System.out.println("IO Exception.");
		}
	} // end loadFile()


	/**
	 * Writes a header of "#" lines, then one block per material in table order: "material name", a
	 * "param = value" line for each of type, er, tand, mr and sigma, and a closing ";" line, which
	 * is the layout loadFile reads. Colors and in-use flags are not written.
	 */
	final void saveFile(String fname)
	{
		try (PrintStream pstr = new PrintStream(new FileOutputStream(fname)))
		{
			Calendar date = Calendar.getInstance();
			System.out.println("saving Stackup file as " + fname);
			pstr.print("# " + fname + newline);
			pstr.print("# generated by EE Circle Material Editor" + newline);
			// Calendar.MONTH counts from zero, hence the +1; HOUR uses the 12-hour clock and
			// MINUTE is not padded, so 3:05 PM prints as "3:5".
			pstr.print("# on " +
						(date.get(Calendar.MONTH)+1) + "-" +
						(date.get(Calendar.DATE)) + "-" +
						(date.get(Calendar.YEAR)) + " at " +
						(date.get(Calendar.HOUR)) + ":" +
						(date.get(Calendar.MINUTE)) + newline);


			for(Enumeration e=materials.keys(); e.hasMoreElements();)
			{
				String name = (String)e.nextElement();
				pstr.print("# BEGIN material " + name + newline);
				pstr.print("material " + name + newline);
				Material mat = (Material)materials.get(name);
				String type = mat.type;
				double epsR = mat.dielectricConstant;
				double tand = mat.lossTangent;
				double mur = mat.permeability;
				double cond = mat.conductivity;

				// Writes "conductor", which loadFile maps to Metal, or "insulator", which it maps
				// to Dielectric.
				if(type=="Metal" || type == "")
				{
					pstr.print(" type = conductor" + newline);
				}
				else
				{
					pstr.print(" type = insulator" + newline);
				}
				pstr.print(" er = " + epsR+newline);
				pstr.print(" tand = " + tand+newline);
				pstr.print(" mr = " + mur+newline);
				pstr.print(" sigma = " + cond+newline);
				pstr.print(" ;" + newline);
				pstr.print("# END material " + name + newline);

			}
			// PrintStream does not throw on write errors, so failed writes are detected through
			// checkError.
			if (pstr.checkError())
				System.out.println("Error: " + fname + " could not be written");
		}
		catch (Exception e1)
		{
			// Reached when the file cannot be opened, for example when its folder does not exist;
			// nothing is written in that case.
			System.out.println("Error: " + e1.toString());
		}
	} // end saveFile()


	// shows the selected material's parameters in the edit fields
	void materialListValueChanged(ListSelectionEvent e)
	{
		// A negative index means nothing is selected.
		if(materialList.getSelectedIndex() >= 0)
		{
			String name = (String)materialList.getSelectedValue();
			nameField.setText(name);
			Material mat = (Material)materials.get(name);
			// A listed name with no table entry updates only the name field.
			if(mat != null)
			{
				permittivityField.setText(String.valueOf(mat.dielectricConstant));
				lossTangentField.setText(String.valueOf(mat.lossTangent));
				permeabilityField.setText(String.valueOf(mat.permeability));
				conductivityField.setText(String.valueOf(mat.conductivity));
				// The dielectric button is selected only when the type is the same String object
				// as Material.dielectricLabel; any other type selects metal.
				if(mat.type == Material.dielectricLabel)
				{
					dielectricButton.setSelected(true);
				}
				else
				{
					metalButton.setSelected(true);
				}
			}
		}
	}

	/**
	 * Parses all four fields before touching the tables, so one bad number leaves everything
	 * unchanged and only prints the error. The trimmed name replaces any existing entry of that
	 * name, and its in-use flag is set back to false even if it was true. The radio button sets
	 * the type, but all four values, including conductivity for a dielectric, are stored as
	 * entered.
	 */
	void bindButtonActionPerformed(ActionEvent e)
	{
		String name = nameField.getText().trim();
		try
		{
			double epsR = Double.parseDouble(permittivityField.getText().trim());
			double tand = Double.parseDouble(lossTangentField.getText().trim());
			double mur = Double.parseDouble(permeabilityField.getText().trim());
			double cond = Double.parseDouble(conductivityField.getText().trim());

			if(dielectricButton.isSelected())
			{
				materials.put(name, new Material(Material.dielectricLabel, epsR, tand, mur, 0.0, cond));
			}
			else
			{
				materials.put(name, new Material(Material.metalLabel, epsR, tand, mur, 0.0, cond));
			}
			if(!listModel.contains(name))
			{
				listModel.addElement(name);
			}
			inUse.put(name, Boolean.FALSE);
		}
		catch(Exception e1)
		{
			System.out.println("parameter parsing error: " + e1.toString());
		}
	}

	void colorButtonActionPerformed(ActionEvent e)
	{
		if(materialList.getSelectedIndex() >= 0)
		{
			String name = (String)materialList.getSelectedValue();
			// The chooser opens on the current color, which is null if none has been chosen yet.
			// Cancelling returns null, and the color stays as it was.
			Color color = JColorChooser.showDialog(this, "Set Color for " + name, (Color)colors.get(name));
			if(color != null)
			{
				colors.put(name, color);
			}
		}
	}

	void deleteButtonActionPerformed(ActionEvent e)
	{
		if(materialList.getSelectedIndex() >= 0)
		{
			String name = (String)materialList.getSelectedValue();
			// Compares against the Boolean.FALSE instance that every put in this class stores. A
			// name with no flag gets null and is refused the same way as a name in use.
			if(inUse.get(name) == Boolean.FALSE)
			{
				// Only materials and the list lose the name; its colors and inUse entries remain.
				materials.remove(name);
				listModel.removeElement(name);
			}
			else
			{
				JOptionPane.showMessageDialog(this, String.valueOf(name) + " is being used, cannot be deleted.");
			}
		}
	}

	void resetButtonActionPerformed(ActionEvent e)
	{
		Object[] options = {"Yes", "No"};
		// "No", at index 1, is the preselected option, and closing the dialog returns -1, so only
		// an explicit "Yes" (index 0) resets.
		int choice = JOptionPane.showOptionDialog(this, "Really want to reset?",
				"All definitions will be cleared", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[1]);
		System.out.println("option index: " + choice);
		if(choice == 0)
		{
			reset();
		}
	}

	// imports or exports the material library depending on the selected mode
	void libButtonActionPerformed(ActionEvent e)
	{
		// A chooser opens at its own default folder until a file has been picked once; after that
		// it starts in the folder of the last picked file.
		boolean importMode = importButton.isSelected();
		JFileChooser chooser = new JFileChooser();
		if(!lastDirectory.equals("."))
		{
			chooser = new JFileChooser(lastDirectory);
		}
		if(importMode)
		{
			if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
			{
				File file = chooser.getSelectedFile();
				String path = file.getPath();
				// Stored for every later chooser in any panel before the file is read or written.
				lastDirectory = file.getParent();
				loadFile(path);
			}
		}
		else
		{
			if(chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
			{
				File file = chooser.getSelectedFile();
				String path = file.getPath();
				lastDirectory = file.getParent();
				saveFile(path);
			}
		}
	}


	/**
	 * Builds the form on a GridBagLayout: column 0 holds the right-aligned labels and the material
	 * list, column 1 holds the fields and buttons, and rows run from 0 to 15. The list spans rows
	 * 9 to 15 beside the action buttons. The two radio pairs are added to ButtonGroups at the end,
	 * so only one type and one I/O mode can be selected.
	 */
	private void initComponents() {
        topSpacerLabel = new JLabel();
        addDefaultsButton = new JButton();
        nameLabel = new JLabel();
        nameField = new JTextField();
        typeLabel = new JLabel();
        typePanel = new JPanel();
        dielectricButton = new JRadioButton();
        metalButton = new JRadioButton();
        permittivityLabel = new JLabel();
        permittivityField = new JTextField();
        lossTangentLabel = new JLabel();
        lossTangentField = new JTextField();
        permeabilityLabel = new JLabel();
        permeabilityField = new JTextField();
        conductivityLabel = new JLabel();
        conductivityField = new JTextField();
        midSpacerLabel = new JLabel();
        listScrollPane = new JScrollPane();
        materialList = new JList();
        bindButton = new JButton();
        colorButton = new JButton();
        feedbackLabel = new JLabel();
        deleteButton = new JButton();
        resetButton = new JButton();
        bottomSpacerLabel = new JLabel();
        ioPanel = new JPanel();
        ioModePanel = new JPanel();
        importButton = new JRadioButton();
        exportButton = new JRadioButton();
        libButton = new JButton();

        //======== this ========
        setPreferredSize(new Dimension(380, 480));
        // Rows 9 and 11 are at least 36 pixels tall, and columns 0 and 1 share extra width
        // equally.
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 195, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 36, 0, 36, 0, 0, 0, 0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {1.0, 1.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

        //---- topSpacerLabel ----
        topSpacerLabel.setText(" ");
        add(topSpacerLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- addDefaultsButton ----
        addDefaultsButton.setText("Add defaults");
        // Each click reloads the presets through loadDefaults.
        addDefaultsButton.addActionListener(new DefaultsListener(this));
        add(addDefaultsButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- nameLabel ----
        nameLabel.setText("name:");
        nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(nameLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 3), 0, 0));

        //---- nameField ----
        nameField.setText("material_01");
        add(nameField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- typeLabel ----
        typeLabel.setText("type:");
        typeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(typeLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 3), 0, 0));

        //======== typePanel ========
        {
            typePanel.setLayout(new GridLayout(1, 2));

            //---- dielectricButton ----
            dielectricButton.setText("dielectric");
            // Dielectric starts selected, which matches the 4.2 and 0.015 preset below in the
            // permittivity and loss tangent fields.
            dielectricButton.setSelected(true);
            // Each type radio button refills the four value fields with the presets for whichever
            // type is selected after the click.
            dielectricButton.addActionListener(new DielectricListener(this));
            typePanel.add(dielectricButton);

            //---- metalButton ----
            metalButton.setText("metal");
            metalButton.addActionListener(new MetalListener(this));
            typePanel.add(metalButton);
        }
        add(typePanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- permittivityLabel ----
        permittivityLabel.setText("permittivity eps_r:");
        permittivityLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(permittivityLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 3), 0, 0));

        //---- permittivityField ----
        permittivityField.setText("4.2");
        add(permittivityField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- lossTangentLabel ----
        lossTangentLabel.setText("loss tangent tanD:");
        lossTangentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(lossTangentLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 3), 0, 0));

        //---- lossTangentField ----
        lossTangentField.setText("0.015");
        add(lossTangentField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- permeabilityLabel ----
        permeabilityLabel.setText("permeability mu_r:");
        permeabilityLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(permeabilityLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 3), 0, 0));

        //---- permeabilityField ----
        permeabilityField.setText("1");
        add(permeabilityField, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- conductivityLabel ----
        conductivityLabel.setText("conductivity sigma:");
        conductivityLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(conductivityLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 3), 0, 0));

        //---- conductivityField ----
        conductivityField.setText("0");
        add(conductivityField, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- midSpacerLabel ----
        midSpacerLabel.setText(" ");
        add(midSpacerLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- materialList ----
        materialList.addListSelectionListener(new SelectionForwarder(this));
        listScrollPane.setViewportView(materialList);
        // A gridheight of 7 lets the list run from row 9 through row 15 in column 0.
        add(listScrollPane, new GridBagConstraints(0, 9, 1, 7, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 3), 0, 0));

        //---- bindButton ----
        bindButton.setText("Bind name:parameters");
        bindButton.addActionListener(new BindActionForwarder(this));
        add(bindButton, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- colorButton ----
        colorButton.setText("Choose Color");
        colorButton.addActionListener(new ColorActionForwarder(this));
        add(colorButton, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- feedbackLabel ----
        feedbackLabel.setText(" ");
        add(feedbackLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- deleteButton ----
        deleteButton.setText("Delete");
        deleteButton.addActionListener(new DeleteActionForwarder(this));
        add(deleteButton, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- resetButton ----
        resetButton.setText("Reset");
        resetButton.addActionListener(new ResetActionForwarder(this));
        add(resetButton, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //---- bottomSpacerLabel ----
        bottomSpacerLabel.setText(" ");
        add(bottomSpacerLabel, new GridBagConstraints(1, 14, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 3, 0), 0, 0));

        //======== ioPanel ========
        {
            ioPanel.setLayout(new BorderLayout());

            //======== ioModePanel ========
            {
                ioModePanel.setLayout(new GridLayout(1, 2));

                //---- importButton ----
                importButton.setText("import");
                // Import starts selected, so the Lib button loads a file until export is chosen.
                importButton.setSelected(true);
                importButton.setToolTipText("load material definitions from file");
                ioModePanel.add(importButton);

                //---- exportButton ----
                exportButton.setText("export");
                exportButton.setToolTipText("export material library to file");
                ioModePanel.add(exportButton);
            }
            ioPanel.add(ioModePanel, BorderLayout.CENTER);

            //---- libButton ----
            libButton.setText("Lib");
            libButton.addActionListener(new LibraryActionForwarder(this));
            ioPanel.add(libButton, BorderLayout.WEST);
        }
        add(ioPanel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- typeButtonGroup ----
        ButtonGroup typeButtonGroup = new ButtonGroup();
        // Groups make each pair exclusive; without them, both buttons of a pair could be on at
        // once.
        typeButtonGroup.add(dielectricButton);
        typeButtonGroup.add(metalButton);

        //---- ioButtonGroup ----
        ButtonGroup ioButtonGroup = new ButtonGroup();
        ioButtonGroup.add(importButton);
        ioButtonGroup.add(exportButton);
    }


    private JLabel topSpacerLabel;
    private JButton addDefaultsButton;
    private JLabel nameLabel;
    /**
     * Package-private so listener classes in this package can reach it; DielectricListener and
     * MetalListener read dielectricButton and set the four value fields.
     */
    JTextField nameField;
    private JLabel typeLabel;
    private JPanel typePanel;
    JRadioButton dielectricButton;
    JRadioButton metalButton;
    private JLabel permittivityLabel;
    JTextField permittivityField;
    private JLabel lossTangentLabel;
    JTextField lossTangentField;
    private JLabel permeabilityLabel;
    JTextField permeabilityField;
    private JLabel conductivityLabel;
    JTextField conductivityField;
    private JLabel midSpacerLabel;
    private JScrollPane listScrollPane;
    JList materialList;
    private JButton bindButton;
    private JButton colorButton;
    private JLabel feedbackLabel;
    private JButton deleteButton;
    private JButton resetButton;
    private JLabel bottomSpacerLabel;
    private JPanel ioPanel;
    private JPanel ioModePanel;
    JRadioButton importButton;
    private JRadioButton exportButton;
    private JButton libButton;

}
