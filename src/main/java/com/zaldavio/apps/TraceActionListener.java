/*
 * Handles the trace analyzer's menu actions by comparing the event source with the menu items held
 * on the TraceAnalyzer, then reading and writing that analyzer's fields and calling its methods.
 * The file branches share one pattern: reuse or rebuild the analyzer's file chooser in
 * lastDirectory, add an extension filter, and on approval record the chosen path with its
 * extension applied and its parent folder as the new lastDirectory. Open branches raise the
 * analyzer's updating flag while fields are filled. Exports go to the analyzer's RlgcModel, and
 * the about item builds a read-only report from static TraceAnalyzer fields.
 */
package com.zaldavio.apps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import com.zaldavio.rlgc.RlgcModel;
import com.zaldavio.util.ExtensionFileFilter;

/**
 * Keeps no state besides the analyzer it acts on, so one instance can serve all the menu items;
 * each branch finds its item by reference equality with the event source.
 */
final class TraceActionListener implements ActionListener {
	/**
	 * The frame whose menu items, flags, paths and views the branches below read and change; set
	 * once in the constructor.
	 */
	private TraceAnalyzer analyzer;
	
	TraceActionListener(TraceAnalyzer analyzer){
		super();
		this.analyzer = analyzer;
	}
	
	/**
	 * Tests the source against each known item in turn and returns after the matching branch; an
	 * event whose source matches none of them falls through every test and changes nothing.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
        Object        source;
    	int result;
    	File appFile;
    	String label;
        
        // handle the menu stuff we think is an action item
        source = e.getSource();
        
        // An empty projectFilePath is what the Save Project branch treats as having no project
        // path yet.
        if (source == analyzer.newProjectItem){
    		analyzer.projectFilePath = "";
    		analyzer.newStackup();
    		analyzer.newTraces();
    		analyzer.showStackupView();
    		return;
    	}
        
    	// Opening a project loads the stackup first, then the traces, then the RLGC results if the
    	// project names them. updating stays set while the fields are filled, and is cleared
    	// after the load whether or not it succeeded.
    	if (source == analyzer.openProjectItem) {
    		analyzer.updating = true;
    	    // A lastDirectory of "." keeps the current chooser; any other value builds a new
    	    // chooser opened in that folder, so the dialog starts where the last file came from.
    	    if (!analyzer.lastDirectory.equals("."))
    	    	analyzer.fileChooser = new JFileChooser(analyzer.lastDirectory);
    	    analyzer.fileChooser.addChoosableFileFilter(new ExtensionFileFilter("tap"));
    	    result = analyzer.fileChooser.showOpenDialog(analyzer);
    	    if (result == JFileChooser.APPROVE_OPTION) {
    	      appFile        = analyzer.fileChooser.getSelectedFile();
    	      analyzer.projectFilePath = appFile.getPath();
    	      analyzer.projectFilePath = ExtensionFileFilter.withExtension(analyzer.projectFilePath, "tap");
    	      // The project's folder becomes lastDirectory, and the tech, trace and RLGC names
    	      // read below are joined to it, so those names must be relative to the project file.
    	      analyzer.lastDirectory = appFile.getParent();
    	      analyzer.log("Opening " + analyzer.projectFilePath);
      		  analyzer.setTitle("Trace Analyzer: " + analyzer.projectFilePath);	  	
      		  String rlgcFilePath = "";
      		  try (BufferedReader in = new BufferedReader(new FileReader(analyzer.projectFilePath))) {
				// analyzer.line is the analyzer's shared line buffer and holds null once the loop
				// ends.
				while ((analyzer.line = in.readLine())!=null){
					if (!analyzer.line.startsWith("#")){//ignore commented lines
						// Each entry is a keyword and a name; the second whitespace-separated
						// token is taken and its last character dropped. A line holding only the
						// keyword makes nextToken throw, which ends the whole open in the catch
						// below.
						if (analyzer.line.startsWith("TechFile")){
							StringTokenizer st = new StringTokenizer(analyzer.line);
							st.nextToken(); //(0)
							analyzer.techFilePath = st.nextToken(); //(1)
							// For example a token "board.teq;" becomes "board.teq", and with
							// lastDirectory "/work" the path is "/work" + separator + "board.teq".
							analyzer.techFilePath = analyzer.lastDirectory+File.separator+analyzer.techFilePath.substring(0, analyzer.techFilePath.length()-1); //remove the trailing character
						}
						else if (analyzer.line.startsWith("TraceFile")){
							StringTokenizer st = new StringTokenizer(analyzer.line);
							st.nextToken(); //(0)
							analyzer.traceFilePath = st.nextToken(); //(1)
							analyzer.traceFilePath = analyzer.lastDirectory+File.separator+analyzer.traceFilePath.substring(0, analyzer.traceFilePath.length()-1);//remove the trailing character
						}					  		  
						else if (analyzer.line.startsWith("RLGCFile")){
							StringTokenizer st = new StringTokenizer(analyzer.line);
							st.nextToken(); //(0)
							rlgcFilePath = st.nextToken(); //(1)
							rlgcFilePath = analyzer.lastDirectory+File.separator+rlgcFilePath.substring(0, rlgcFilePath.length()-1);//remove the trailing character
						}					  		  				  		  
					}					
				}
			// The stackup is read before the traces because traces refer to metal layers by index.
			System.out.println("TechFile is "+analyzer.techFilePath);
      		analyzer.readStackupFile();   //load the stackup file	
      		analyzer.refreshMaterialLists();  
      		analyzer.updateStackup();
      		// After a stackup load the redraw button is enabled and both layer-count buttons
      		// disabled, the same as in the Open Stackup branch.
      		analyzer.redrawStackupButton.setEnabled(true);
      		analyzer.setDielectricCountButton.setEnabled(false);
            analyzer.setMetalCountButton.setEnabled(false);
      		analyzer.dielectricFormPanel.setBorder ( new TitledBorder("Stackup unit is "+analyzer.zUnit)); 
      		analyzer.metalPanel.setBorder ( new TitledBorder("Stackup unit is "+analyzer.zUnit));
      		analyzer.setTraceButtonsEnabled(true);
      		// Setting stackupSaved and, below, tracesSaved lets Save Project pass its first two
      		// checks without saving those files again.
      		analyzer.stackupSaved = true;
      		
      		System.out.println("TraceFile is "+analyzer.traceFilePath);  
      		// The trace list and extents are reset and the left edge set back to 100 before
      		// openTraces fills the list again.
      		analyzer.traces.removeAllElements();
    		analyzer.leftEdgeField.setText("100");
    		analyzer.xMax = 0.0;
    		analyzer.xMin = 0.0;//reset the trace extents
    		analyzer.showTraceEditor();
    		analyzer.openTraces();
    		analyzer.tracesSaved = true;
    		
    		// rlgc is replaced only when an RLGCFile line was found; otherwise any earlier model
    		// stays in place while the trace view is shown.
    		if (!rlgcFilePath.equals("")){
    			analyzer.rlgc = new RlgcModel();
    			analyzer.rlgc.parseRlgcFile(rlgcFilePath);
    			analyzer.rlgc.computeZc();
    			analyzer.showResultsView();
    		}
    		else
    			analyzer.showTraceView();
    		analyzer.projectSaved = true;
				
   			}
   			catch (Exception e1){
   				// Any failure in reading, tokenizing or loading is only printed to standard
   				// output; fields set before it stay set, including projectFilePath, lastDirectory
   				// and the window title.
   				System.out.println("Error in opening project file: "+e1.toString());
   			}
   			// stackupClean is cleared for every approved open, whether the load succeeded or
   			// threw.
   			analyzer.stackupClean = false;
    		analyzer.updating = false; 
    	    }
    	    return;
        }
        
    	if (source == analyzer.saveProjectItem) {
    		// Saving the project requires the stackup and trace files to be saved first, because
    		// the project file only refers to them. A project that has not been saved yet goes
    		// through showChartCheck.
    		if (!analyzer.stackupSaved)
    			JOptionPane.showMessageDialog(analyzer, "Do Save Stackup first");
    		else if (!analyzer.tracesSaved)
    			JOptionPane.showMessageDialog(analyzer, "Do Save Trace first");    		
    		else if (!analyzer.projectSaved)
    			analyzer.showChartCheck();
    		else {	
    			analyzer.log("Saving the Project file");
    			// With no project path or folder the save stops before showChart is called.
    			if (analyzer.projectFilePath.equals("") || analyzer.lastDirectory.equals("")){
    				JOptionPane.showMessageDialog(analyzer, "Do Save Proj As first");
    				return;
    			}
    			// An already named project is written through showChart with its current path,
    			// while Save Proj As always goes through showChartCheck.
    			analyzer.showChart();
    			analyzer.setTitle("Trace Analyzor: " + analyzer.projectFilePath);
    			analyzer.log("Project file "+analyzer.projectFilePath+" has been saved");
    			analyzer.projectSaved = true;
    		}
    		return;
        }
    	if (source == analyzer.saveProjectAsItem) {
    		analyzer.showChartCheck();
    		return;
    	}
    	
    	if (source == analyzer.exitItem){
    		analyzer.exitApplication();
    		return;
    	}
    	
    	if (source == analyzer.setZUnitItem) {
    		String sel = null;
	    	// The dialog lists analyzer.units with the current zUnit preselected and returns null
	    	// when cancelled.
	    	sel = (String) JOptionPane.showInputDialog(
	    			null,"Choose unit",
	    		     "Stackup unit",  JOptionPane.PLAIN_MESSAGE, null, 
	    		     analyzer.units, analyzer.zUnit);    	
	    		if (sel!=null){
	    			// Only in, mil, cm, mm, um and nm are accepted. Any other value, or a
	    			// cancelled dialog, leaves zUnit unchanged, but the canvas is still
	    			// repainted.
	    			if ( sel.trim().equals("in") || sel.trim().equals("mil") || sel.trim().equals("cm") || sel.trim().equals("mm") || sel.trim().equals("um") || sel.trim().equals("nm")  ){
	    				// The trimmed name is stored, and both stackup panels are retitled so
	    				// their borders show the new unit.
	    				analyzer.zUnit = sel.trim();
	    				analyzer.dielectricFormPanel.setBorder ( new TitledBorder("Stackup unit is "+analyzer.zUnit)); 
	    				analyzer.metalPanel.setBorder ( new TitledBorder("Stackup unit is "+analyzer.zUnit));
	    			}
	    			else{
	    				analyzer.log( "Illegal unit name.");    				
	    			}
	    		}
	    	analyzer.traceCanvas.requestRepaint();
			// The stackup view is shown even after a cancel or a rejected unit.
			analyzer.showStackupView();
	    	return;
    	}
    	
    	if (source == analyzer.newStackupItem) {
    		analyzer.newStackup();   
    		return;
        }
    	
    	if (source == analyzer.openStackupItem) {
    		analyzer.updating = true;
    	    if (!analyzer.lastDirectory.equals("."))
    	    	analyzer.fileChooser = new JFileChooser(analyzer.lastDirectory);
    	    analyzer.fileChooser.addChoosableFileFilter(new ExtensionFileFilter("teq"));
    	    result = analyzer.fileChooser.showOpenDialog(analyzer);
    	    if (result == JFileChooser.APPROVE_OPTION) {
    		  // The stackup is cleared only once a file is chosen, so cancelling keeps it.
    		  analyzer.newStackup(); 
    	      // The rest repeats the Open Project stackup sequence: read the file, refresh
    	      // material lists, rebuild the stackup, then set buttons, unit titles and
    	      // stackupSaved.
    	      appFile        = analyzer.fileChooser.getSelectedFile();
    	      analyzer.techFilePath = appFile.getPath();
    	      analyzer.techFilePath = ExtensionFileFilter.withExtension(analyzer.techFilePath, "teq");
    	      analyzer.lastDirectory = appFile.getParent();
    	      analyzer.log("Opening " + analyzer.techFilePath);
      		  analyzer.setTitle("Stackup file editor: " + analyzer.techFilePath);

      		  // Emptied before readStackupFile so that entries from the previous stackup do not
      		  // remain in the dielectric, metal, trace layer and boundary lists.
      		  analyzer.dielectricIndexModel.removeAllElements();
      		  analyzer.metalIndexModel.removeAllElements();
      		  analyzer.traceLayerModel.removeAllElements();
      		  analyzer.boundaryModel.removeAllElements();
      		  
      		analyzer.readStackupFile();
      		analyzer.refreshMaterialLists();  
      		analyzer.updateStackup();
      		analyzer.redrawStackupButton.setEnabled(true);
      		analyzer.setDielectricCountButton.setEnabled(false);
            analyzer.setMetalCountButton.setEnabled(false);
      		analyzer.dielectricFormPanel.setBorder ( new TitledBorder("Stackup unit is "+analyzer.zUnit)); 
      		analyzer.metalPanel.setBorder ( new TitledBorder("Stackup unit is "+analyzer.zUnit));
      		analyzer.setTraceButtonsEnabled(true);
      		analyzer.stackupSaved = true;
    	    }
    	    // Events are re-enabled only after the stackup is loaded or the dialog cancelled.
    	    analyzer.updating = false; //do after loaded stackup file
    	    return;
        }
    	
    	if (source == analyzer.saveStackupItem) {
    		analyzer.saveStackup();
    	    return;
        }
    	
    	if (source == analyzer.saveStackupAsItem) {
    		analyzer.saveStackupAs();
    	    return;
        }

    	if (source == analyzer.setXUnitItem) {
    		String sel = null;
    		// Same accepted units as the stackup unit, but only the add-trace panel is retitled
    		// and the view is not switched.
    		sel = (String) JOptionPane.showInputDialog(
	    			null,"Choose unit",
	    		     "Trace XY unit",  JOptionPane.PLAIN_MESSAGE, null, 
	    		     analyzer.units, analyzer.xUnit);
    		if (sel!=null){
    			if ( sel.trim().equals("in") || sel.trim().equals("mil") || sel.trim().equals("cm") || sel.trim().equals("mm") || sel.trim().equals("um") || sel.trim().equals("nm") ){
    				analyzer.xUnit = sel.trim();
    				analyzer.addTracePanel.setBorder ( new TitledBorder("Adding a Trace, unit is "+analyzer.xUnit)); 
    			}
    			else{
    				analyzer.log( "Illegal unit name.");
    			}    			
    		}    		
    		
    		analyzer.traceCanvas.requestRepaint();
	    	return;    		
    	}
    	
    	if (source == analyzer.newTracesItem) {
    		analyzer.newTraces();
    	    return;
        }

    	if (source == analyzer.openTracesItem) {
    		analyzer.updating = true;
    	    if (!analyzer.lastDirectory.equals("."))
    	    	analyzer.fileChooser = new JFileChooser(analyzer.lastDirectory);
    	    analyzer.fileChooser.addChoosableFileFilter(new ExtensionFileFilter("trc"));
    	    result = analyzer.fileChooser.showOpenDialog(analyzer);
    	    if (result == JFileChooser.APPROVE_OPTION) {
      	      appFile        = analyzer.fileChooser.getSelectedFile();
      	      analyzer.traceFilePath = appFile.getPath();
      	      analyzer.traceFilePath = ExtensionFileFilter.withExtension(analyzer.traceFilePath, "trc");
      	      // The path and lastDirectory are recorded before the stackup check, so they are kept
      	      // even when the stackup is missing and nothing is loaded.
      	      analyzer.lastDirectory = appFile.getParent();

    	    // Traces need metal and dielectric layers to be placed on, so empty or null layer
    	    // arrays stop the load with a message.
    	    if (TraceAnalyzer.dielectricLayers == null || TraceAnalyzer.dielectricLayers.length == 0 || TraceAnalyzer.metalLayers == null || TraceAnalyzer.metalLayers.length == 0) {
    	    	JOptionPane.showMessageDialog(analyzer, "Please define stackup first");
    	    }else {
    	    	// The traces and their extents are cleared only once a file is chosen and can be
    	    	// placed, so cancelling keeps them.
    	    	analyzer.traces.removeAllElements();
    	    	analyzer.leftEdgeField.setText("100");
    	    	analyzer.xMax = 0.0;
    	    	analyzer.xMin = 0.0;//reset the trace extents
    	    	// Unlike Open Project, this branch also moves the reference line back to 0.
    	    	analyzer.xRef = 0.0;
    	    	analyzer.showTraceEditor();
    	    	analyzer.openTraces();
    	    	analyzer.tracesSaved = true;
    		    analyzer.showTraceView();
    	    }
    	    }
    	    // updating is cleared here whether the dialog was approved or cancelled.
    	    analyzer.updating = false; 
        }

    	else if (source == analyzer.saveTracesItem){
    		// When tracesSaved is true a save dialog chooses the file and saveTraces writes it;
    		// when false the whole save is left to saveTracesAs.
    		if (analyzer.tracesSaved){         
    		  if (!analyzer.lastDirectory.equals("."))
    		    analyzer.fileChooser = new JFileChooser(analyzer.lastDirectory);
    		   analyzer.fileChooser.addChoosableFileFilter(new ExtensionFileFilter("trc"));
    		   result = analyzer.fileChooser.showSaveDialog(analyzer);
    		   if (result == JFileChooser.APPROVE_OPTION) {
    		     appFile        = analyzer.fileChooser.getSelectedFile();
    		     analyzer.traceFilePath = appFile.getPath();
    		     analyzer.traceFilePath = ExtensionFileFilter.withExtension(analyzer.traceFilePath, "trc");
    		     analyzer.lastDirectory = appFile.getParent();
    		     analyzer.saveTraces();
    		     analyzer.setTitle("Trace Analyzor: " + analyzer.traceFilePath);
    		     analyzer.log("Trace file "+analyzer.traceFilePath+" has been saved");
    		     analyzer.tracesSaved = true;
    		   }
    		   return;
        	}else
        		analyzer.saveTracesAs();
        }
    	else if (source == analyzer.saveTracesAsItem) {
    		analyzer.saveTracesAs();
    		return;
        }

    	else if (source == analyzer.setGroundingItem) {
    		analyzer.setGroundingTraces();
    	    return;
        }

    	else if (source == analyzer.noGroundingItem) {
    		analyzer.clearGroundingTraces();
    	    return;
        }

    	else if (source == analyzer.calculateRlgcItem) {
    		analyzer.calculateRlgc();
    	    return;
        }
    	else if (source == analyzer.exportHspiceItem) {
    		// All three exports need rlgc to be non-null. lastDirectory is updated only
    		// after the export call returns.
    		if (!analyzer.lastDirectory.equals("."))
    			analyzer.fileChooser = new JFileChooser(analyzer.lastDirectory);
    		// Each export applies its own suffix: rlc for exportWElement, mod for exportRlgcModel
    		// and ads for exportAdsRlgc.
    		analyzer.fileChooser.addChoosableFileFilter(new ExtensionFileFilter("rlc"));
    		result = analyzer.fileChooser.showSaveDialog(analyzer);
    		if (result == JFileChooser.APPROVE_OPTION) {
    			appFile        = analyzer.fileChooser.getSelectedFile();
    			String fullFileName =  appFile.getPath();
    			fullFileName =  ExtensionFileFilter.withExtension(fullFileName,"rlc");
    			analyzer.rlgc.exportWElement(fullFileName);
    			analyzer.lastDirectory = appFile.getParent();
    		}
    		return;    		
        }    	
	    else if (source == analyzer.exportWModelItem) {
    		if (!analyzer.lastDirectory.equals("."))
    			analyzer.fileChooser = new JFileChooser(analyzer.lastDirectory);
    		analyzer.fileChooser.addChoosableFileFilter(new ExtensionFileFilter("mod"));
    		result = analyzer.fileChooser.showSaveDialog(analyzer);
    		if (result == JFileChooser.APPROVE_OPTION) {
    			appFile        = analyzer.fileChooser.getSelectedFile();
    			String fullFileName =  appFile.getPath();
    			fullFileName =  ExtensionFileFilter.withExtension(fullFileName,"mod");
    			analyzer.rlgc.exportRlgcModel(fullFileName);
    			analyzer.lastDirectory = appFile.getParent();
    		}
    		return;    		
        }      
	    else if (source == analyzer.exportAdsItem) {
    		if (!analyzer.lastDirectory.equals("."))
    			analyzer.fileChooser = new JFileChooser(analyzer.lastDirectory);
    		analyzer.fileChooser.addChoosableFileFilter(new ExtensionFileFilter("ads"));
    		result = analyzer.fileChooser.showSaveDialog(analyzer);
    		if (result == JFileChooser.APPROVE_OPTION) {
    			appFile        = analyzer.fileChooser.getSelectedFile();
    			String fullFileName =  appFile.getPath();
    			fullFileName =  ExtensionFileFilter.withExtension(fullFileName,"ads");
    			analyzer.rlgc.exportAdsRlgc(fullFileName);
    			analyzer.lastDirectory = appFile.getParent();
    		}
    		return;    		
        }         
    	
    	else if (source == analyzer.gotoStackupItem) {
    		analyzer.showStackupEditor();
    	    return;
        }    	
    	else if (source == analyzer.gotoTracesItem) {
    		analyzer.showTraceEditor();
    	    return;
        }
    	
    	else if (source == analyzer.gotoResultsItem) {
    		analyzer.showResultsEditor();
    	    return;
        }

    	else if (source == analyzer.aboutItem) {
    	    // The report is assembled from static TraceAnalyzer fields, one item per line.
    	    label = (TraceAnalyzer.toolName + " " + TraceAnalyzer.majorVersion+"." + TraceAnalyzer.minorVersion + "\n" );
    	    label = label + "released by " +TraceAnalyzer.vendorName + " on "+TraceAnalyzer.releaseDate + "\n";
    	    label = label + "to " + TraceAnalyzer.targetUserName +" as "+TraceAnalyzer.userType+"\n";
    	    label = label + "Current user name: " + TraceAnalyzer.userName+ "\n";
    	    label = label + "license start date: "+TraceAnalyzer.startDate+ "\n";
    	    label = label + "expiration date: "+TraceAnalyzer.expiration+ "\n";
    	    label = label + "User affiliation: "+TraceAnalyzer.affiliation+ "\n";
    	    label = label + "E-mail: "+TraceAnalyzer.email+ "\n";
    	    label = label + "license target IP starting with: "   +TraceAnalyzer.targetIp + "\n";
    	    label = label + "my IP: ";
    	    // localAddresses must have at least one entry.
    	    label = label + TraceAnalyzer.localAddresses[0];
    	    label = label + "\n";
    	    label = label + "license target host name: " +TraceAnalyzer.targetHostName+ ", my host name: "+TraceAnalyzer.hostName + "\n";
    	    label = label + "license target MAC(s): "+TraceAnalyzer.targetMac+ "\n"+"my MAC: "+ TraceAnalyzer.macAddress + "\n";
    	    // A non-editable text area inside a scroll pane lets long values be read and copied
    	    // without the dialog growing past the screen.
    	    JTextArea labelArea = new JTextArea(label);
    	    labelArea.setEditable(false);
    	    JOptionPane.showMessageDialog(analyzer,
    	         new JScrollPane(labelArea),
    	         "Usage Information",
    	         JOptionPane.INFORMATION_MESSAGE);
    	}        
    }    
}
