/*
 * Swing frame whose Open File button lets the user pick a file, which is then scanned line by line
 * for layer records inside a crossSection block. The frame is its own button listener:
 * actionPerformed shows the chooser and hands the chosen path to parseTechFile. Parsing matches
 * each trimmed line by its leading tag rather than parsing XML, and keeps state across lines
 * within one call: a name counter, the field selected by the last name line, and the collected
 * strings. Each finished layer is printed to standard output and its numeric properties are turned
 * into a Material.
 */
package com.zaldavio.pcbdata;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;

public class AllegroTechParser extends JFrame implements ActionListener
{
    private JFileChooser fileChooser;
    private JButton openButton;
    private JTextArea outputArea;

    /**
     * Codes for currentField: a name line selects one of these, and the next value line is stored
     * in the variable for that code; UNKNOWN_FIELD means the value is dropped.
     */
    private static int UNKNOWN_FIELD          = -1;
    private static int TYPE_FIELD             =  1;
    private static int MATERIAL_FIELD         =  2;
    private static int DIELECTRIC_FIELD       =  3;
    private static int LOSS_TANGENT_FIELD     =  4;
    private static int CONDUCTIVITY_FIELD     =  5;
    private static int THICKNESS_FIELD        =  6;
    private static int NEG_PLANE_FIELD        =  7; 

    /**
     * Controls only the "Open" and "Done." messages; layer reports are printed either way.
     */
    private boolean verbose = true;

    public AllegroTechParser()
    {
	fileChooser = new JFileChooser();
	setSize(500, 500);
	
	Container contentPane = getContentPane();
	contentPane.setLayout(new BorderLayout());

	openButton = new JButton("Open File");
	openButton.addActionListener(this);
	contentPane.add(openButton, BorderLayout.NORTH);

	outputArea = new JTextArea();
	contentPane.add(outputArea,BorderLayout.CENTER);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
	// Blocks until the dialog closes; cancel or error leaves the file unparsed.
	int returnVal = fileChooser.showOpenDialog(AllegroTechParser.this);
	
	if(returnVal==JFileChooser.APPROVE_OPTION)
	{
	    String fName = fileChooser.getSelectedFile().getPath();
	    parseTechFile(fName);
	}
    }

    private void parseTechFile(String fName)
    {
	if (verbose)
	    System.out.println("Open "+fName+" for parsing ...");

	// These are not reset at each layer tag, so a layer without some property reports the value
	// left by an earlier layer.
	String layName="", layType="", matName="";
	String matDKPR="", matTANG="", matSIGM="";
	String layThick="", negPlane="";

	// The reluctant (.*?) stops each match at the first closing tag; the while (m.find()) loops
	// below keep the last match found on the line.
	Pattern pname = Pattern.compile("<name>(.*?)</name>");
	Pattern pvalu = Pattern.compile("<value>(.*?)</value>");
	Matcher m = null;

	String found = "";
	String value = "";
	int namecnt = 0;
	// Set at the first crossSection line and left true; every line before it is ignored.
	boolean crosssection = false;
	boolean complete = false;
	int currentField = UNKNOWN_FIELD;

	try (BufferedReader reader =
		new BufferedReader(new FileReader(fName)))
        {
	    String inLine;
	    
	    while ((inLine = reader.readLine()) != null)
	    {
		// Trimming lets indented tags pass the startsWith and equals checks.
		inLine = inLine.trim();

		// Enter this section when encounter <crossSection> tag,
		// and exit when </crossSection>
		if (inLine.startsWith("<crossSection>"))
		    crosssection = true;
		if (crosssection)
		{
		    // Start collecting data when encounter <layer> tag
		    if (inLine.equals("<layer>"))
		    {
			// Resetting the counter makes the first name line after a layer tag count as the layer
			// name.
			namecnt = 0;
			complete = false;
		    } 
		    else
			// Encounter tag <name>xxx</name>:
			// For first layer name, it is layer name 
			// For the rests, it shows the contents listed
			// in the following <value>yyy</value>
			if (inLine.startsWith("<name>"))
			{
			    try
			    {
				// The first name in a layer is its name; later names pick which field the
				// following value fills.
				if (namecnt == 0)
				{
				    m = pname.matcher(inLine);
				    while (m.find()) layName = m.group(1);
				} else
				{
				    m = pname.matcher(inLine);
				    while (m.find()) found = m.group(1);

				    // Example: "<name>CDS_LAYER_THICKNESS</name>" sets THICKNESS_FIELD, so a
				    // following "<value>1.2</value>" lands in layThick; any unlisted name gives
				    // UNKNOWN_FIELD and its value is discarded.
				    if (found.equals("CDS_LAYER_TYPE"))
					currentField = TYPE_FIELD;
				    else
				    if (found.equals("CDS_LAYER_MATERIAL"))
					currentField = MATERIAL_FIELD;
				    else
				    if (found.equals("CDS_LAYER_NEGATIVE_ARTWORK"))
					currentField = NEG_PLANE_FIELD;
				    else
				    if (found.equals("CDS_LAYER_THICKNESS"))
					currentField = THICKNESS_FIELD;
				    else
				    if (found.equals("CDS_LAYER_ELECTRICAL_CONDUCTIVITY"))
					currentField = CONDUCTIVITY_FIELD;
				    else
				    if (found.equals("CDS_LAYER_DIELECTRIC_CONSTANT"))
					currentField = DIELECTRIC_FIELD;
				    else
				    if (found.equals("CDS_LAYER_LOSS_TANGENT"))
					currentField = LOSS_TANGENT_FIELD;
				    else
					currentField = UNKNOWN_FIELD;
				}
			    } catch (IllegalStateException ex)
			    {
				// Skips the rest of this line, so a failed name is not counted in namecnt.
				continue;
			    }
			    namecnt++;
			} 
		    else
			// Found tag: <value>zzz</value>
			if (inLine.startsWith("<value>"))
			{
			    try
			    {
				// A line with no complete value pair leaves value holding the previous one.
				m = pvalu.matcher(inLine);
				while (m.find()) value = m.group(1);
				
				// currentField is not cleared here, so further value lines before the next name
				// overwrite the same field.
				if (currentField == TYPE_FIELD)
				    layType = value;
				else
				if (currentField == MATERIAL_FIELD)
				    matName = value;
				else
				if (currentField == NEG_PLANE_FIELD)
				    negPlane= value;
				else
				if (currentField == THICKNESS_FIELD)
				    layThick = value;
				else
				if (currentField == CONDUCTIVITY_FIELD)
				    matSIGM = value;
				else
				if (currentField == LOSS_TANGENT_FIELD)
				    matTANG = value;
				else
				if (currentField == DIELECTRIC_FIELD)
				    matDKPR = value;
			    } catch (IllegalStateException ex)
			    {
				continue;
			    }
			}
		    else
			// Encounter </layer> tag
			if (inLine.equals("</layer>"))
			    complete = true;
		    else
			if (inLine.startsWith("</crossSection>"))
			    break;

		    // complete is set only by a closing layer tag, so each layer is reported once and the
		    // flag is cleared after the report.
		    if (complete)
		    {
			System.out.println("\n++++++++++ LAYER "+layName+" ++++++++++");
			System.out.println("    type: "+layType);
			System.out.println("    material name: "+matName);
			System.out.println("    material K: "+matDKPR);
			System.out.println("    material tanD: "+matTANG);
			System.out.println("    material sigma: "+matSIGM);
			System.out.println("    thickness: "+layThick);
			System.out.println("    negPlane: "+negPlane);
			
			// The three numeric strings go through new Double; an empty or non-numeric one throws
			// NumberFormatException, which the outer catch prints, ending the parse of the whole
			// file.
			Material newMaterial = new Material(
						       layType,
						       new Double(matDKPR).doubleValue(), 
						       new Double(matTANG).doubleValue(),
						       1.0,
						       0.,
						       new Double(matSIGM).doubleValue());
			System.out.println("  "+matName+" is "+newMaterial.type);

			complete = false;
		    }
		}
	    }

	    reader.close();
	    if (verbose)
		System.out.println("Done.");
        } catch (Exception ex)
        {
	    // Any failure, including a missing file, is printed here and no later layers are read.
	    System.out.println("Exception: "+ex.toString());
        }
    }

    /**
     * Only builds and shows the frame; parsing starts from the button.
     */
    public static void main(String argv[])
    {
	AllegroTechParser frame = new AllegroTechParser();
	frame.setVisible(true);
    }
}
