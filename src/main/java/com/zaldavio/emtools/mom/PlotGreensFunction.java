/*
 * Reads a layer stackup from a design file and trace positions from a trace file. It then lays the
 * metal and dielectric layers out along z and splits the dielectrics into zones at full-width
 * metal planes, each zone getting a LayeredGreenFunction. Finally it samples two Green's function
 * components between quadrature points on the traces and shows each table in a chart window. The
 * steps share state through instance fields and must run in the order main uses: readDesignFile,
 * readTraceFile, buildLayerIndex, printLayerPositions, buildGreensZones, plotGreensFunctions. Each
 * step reads arrays that the one before it fills.
 */
package com.zaldavio.emtools.mom;

import Jampack.Z;

import com.zaldavio.dsp.GPOF0;
import com.zaldavio.gui.JfPlotFrame;
import com.zaldavio.pcbdata.GaussQuadrature;
import com.zaldavio.pcbdata.Material;
import com.zaldavio.pcbdata.Point;
import com.zaldavio.pcbdata.Point3D;
import com.zaldavio.pcbdata.StackLayer;
import com.zaldavio.pcbdata.Trace;
import com.zaldavio.util.ExtensionFileFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jfree.data.xy.XYSeries;

/**
 *  This is a main class that reads in layer stackup and computes
 *  the Green's functions between stripline traces.
 */
public class PlotGreensFunction extends JFrame {

    /**
     * One LayeredGreenFunction per zone built by buildGreensZones; entry i belongs with zoneStarts
     * and zoneEnds at the same index, whose z bounds are kept as strings and parsed back by
     * findZoneIndex and plotGreensFunctions.
     */
    private Vector<LayeredGreenFunction> LGF = null;
    private Vector<String> zoneStarts = null; // the starting z positions
    private Vector<String> zoneEnds = null;  // the ending z positions

    /**
     *  Associated units are: "in", "cm", "mm", "mil", "um", "nm"
     */
    private String unit = "um";

    /**
     * Length unit of the trace coordinates, replaced by a Unit line in the trace file;
     * computeGreens turns it into meters for each table's spacing.
     */
    private String traceUnit = "um";

    private static double ee0 = 8.85e-12, uu0 = 1.2566370614359173e-06;

    private int NpipesZ = 3, NpipesXY = 11;

    /**
     * Maps a material name to its Material and is filled by readDesignFile; layers are later
     * looked up here by StackLayer.getName(), so a layer's material has to be defined before the
     * layer statement that names it.
     */
    private Hashtable materials = new Hashtable();

    /**
     * Counts of dielectric and metal layers; readDesignFile sets them from the parse, and
     * buildLayerIndex and printLayerPositions reset them from the array lengths.
     */
    private int ND, N;
    /**
     * Combined-index tables sized ND+N, N and ND, built by buildLayerIndex and read by
     * printLayerPositions to walk the whole stack in order.
     */
    private boolean[] gLayer;
    private int[] index2GL, GLindexG, GLindexD;

    /**
     * Dielectric and metal layers kept in the order the design file lists them; a metal layer's
     * group index is the last dielectric listed before it, or -1 when none precedes it.
     */
    private StackLayer[] dLayers;
    private StackLayer[] gLayers;
    /**
     * Extents along z of each dielectric and metal layer in the design unit, filled by
     * printLayerPositions; buildGreensZones and plotGreensFunctions read them, so that method has
     * to run first.
     */
    private double[] dBottom;
    private double[] dTop;
    private double[] gBottom;
    private double[] gTop;
    private double new_thickness = 0.0;
    private boolean flag = false;

    /**
     * Trace objects accepted by addTrace, in the order the trace file lists them.
     */
    private Vector traces = new Vector();

    /**
     * Set by addTrace from the newest trace before any check, so it also reflects a trace that is
     * then refused.
     */
    private double lastTraceEnd = 0;
    /**
     * Span of accepted traces; both start at 0, so the range includes 0 even when every trace lies
     * above it.
     */
    private double minZ = 0;
    private double maxZ = 0;

    /**
     * Loop counters shared by buildLayerIndex and printLayerPositions; each method assigns them
     * before use, so no value carries from one call to the next.
     */
    private int iLayer, iLayerG, iLayerP, iLayerD, GLindex1, GLindex2D, iLayerGLi, thisLayer;

    /**
     * Scratch running height and per-layer thickness used only inside printLayerPositions.
     */
    private double runningThickness, layer_thickness;
    private int lastLayer = -1;
    private String newline = "\n";
    /**
     * Gate console output; printDetails only has an effect when verbose is also true.
     */
    private boolean verbose = true;
    private boolean printDetails = true;

    /**
     *  This converts the input string into metric units
     *
     *@param  txtIn  input txtIn to be converted
     *@return        double datatype representing metric value
     */
    private static double unitToMeters(String txtIn) {
        // Names not matched below fall through to this default of one mil, so an unknown or
        // misspelled unit raises no error; for example "mm" gives 1e-3 and "foo" gives 25.4e-6.
        double unitIs = 25.4e-6;
        if (txtIn.equals("in")) {
            unitIs = 25.4e-3;
        } else if (txtIn.equals("mil")) {
            unitIs = 25.4e-6;
        } else if (txtIn.equals("cm")) {
            unitIs = 1e-2;
        } else if (txtIn.equals("mm")) {
            unitIs = 1e-3;
        } else if (txtIn.equals("um")) {
            unitIs = 1e-6;
        } else if (txtIn.equals("nm")) {
            unitIs = 1e-9;
        }

        return unitIs;
    }

    /**
     *  This function attempts to read the design data in the file
     *@param  fName:  data file name.
     */
     private void readDesignFile(String fName) {
        // Collects the tokens of one statement, possibly spread over several lines, until a ";"
        // token closes it.
        StringBuffer strBuf = new StringBuffer(400);

        String parName = "", matName = "", type = "";
        String mName = "";
        String layNames = "", key1 = "";
        // These settings sit outside the statement loop, so thickness, under_c, trace alignment
        // and z_offset carry over from one layer statement to the next unless restated; only
        // layNames is reset after each statement.
        double tmpThick = 20, con = 0;
        boolean fb = false;
        boolean tob = true;
        // Group index for the next StackLayer: nd-1 for a metal layer, so -1 when no dielectric
        // has been counted yet, and -1 for a dielectric.
        int gOff = -1;
        double zOff = 0;

        Vector layers = new Vector();
        int nm = 0, nd = 0;
        //First Parse materials and create layer vector
        try (BufferedReader br1 = new BufferedReader(new FileReader(fName))) {
            String traceLine = "";
            while ((traceLine = br1.readLine()) != null) {

                StringTokenizer st = new StringTokenizer(traceLine);
                try {
                    while (st.hasMoreTokens()) {
                        String tmp = st.nextToken();
                        // A unit token takes the next token as the design unit and drops the rest
                        // of the line.
                        if (tmp.toLowerCase().startsWith("unit")) {
                            String un = st.nextToken();
                            System.out.println("Unit IS " + un);
                            unit = un;
                            break;
                        }

                        // The rest of the line is dropped, but tokens already gathered for an open
                        // statement stay in strBuf.
                        if (tmp.equals("#")) {
                            break;
                        }
                        // A statement reads as a keyword, a name, then repeating triples of
                        // parameter, skipped separator and value; "Material FR4 er = 4.3" gives
                        // counter 3 for er, 4 for "=", and 5 for 4.3.
                        if (tmp.equals(";")) {
                            String task = strBuf.toString();
                            System.out.println(task);
                            StringTokenizer st2 = new StringTokenizer(task);
                            int counter = 0;
                            int traceCount = 0;
                            // These material defaults are reset for each statement; type is not,
                            // so a material with no type entry inherits the type of the one parsed
                            // before it.
                            double er = 4.5, tand = 0.0, mr = 1.0, cond = 7E7;
                            while (st2.hasMoreTokens()) {
                                counter++;
                                if (counter == 1) {
                                    key1 = st2.nextToken();
                                    continue;
                                } // end if
                                if (counter == 2) {
                                    matName = st2.nextToken();
                                    // Layers are counted when their material is named, and that
                                    // material's type decides whether the layer counts as metal or
                                    // dielectric.
                                    if (key1.toLowerCase().startsWith("lay")) {
                                        Material thisM = (Material) materials.get(matName);
                                        if (thisM.getType().startsWith("Met")) {
                                            nm++;
                                            gOff = nd - 1;
                                        } else {
                                            nd++;
                                            gOff = -1;
                                        }
                                    }
                                    continue;
                                } // end if()
                                // (counter-2)%3 cycles through 1, 2, 0: 1 is a parameter name, 2
                                // is the skipped separator, and 0 falls through to read the value.
                                if (counter > 2 && (counter - 2) % 3 == 1) {
                                    parName = st2.nextToken();
                                    continue;
                                } // end if()
                                if (counter > 2 && (counter - 2) % 3 == 2) {
                                    st2.nextToken();
                                    continue;
                                } // end if()
                                String val = st2.nextToken();
                                if (key1.toLowerCase().startsWith("mat")) {
                                    System.out.println("material " + matName + ": ");
                                    System.out.println("   " + parName + " IS " + val);

                                    String str = parName.toLowerCase();
                                    if (str.startsWith("type")) {
                                        if (val.toLowerCase().startsWith("cond")) {
                                            type = "Metal";
                                        } else {
                                            type = "Dielectric";
                                        } // end if()
                                    } else if (str.startsWith("er")) {
                                        er = Double.valueOf(val).doubleValue();
                                    } else if (str.startsWith("tand")) {
                                        tand = Double.valueOf(val).doubleValue();
                                    } else if (str.startsWith("mr")) {
                                        mr = Double.valueOf(val).doubleValue();
                                    } else if (str.startsWith("sig")) {
                                        cond = Double.valueOf(val).doubleValue();
                                    } // end if()
                                    continue;
                                } // end if()
                                if (key1.toLowerCase().startsWith("lay")) {
                                    System.out.println(key1 + " made of " + matName + ": ");
                                    System.out.println("   " + parName + " IS " + val);

                                    String str = parName.toLowerCase();
                                    mName = matName; // material name
                                    // fb is cleared on each parameter and set again after the loop
                                    // when this statement had more than one trace entry.
                                    fb = false;
                                    if (str.startsWith("name")) {
                                        layNames = layNames + val + " ";
                                    } else if (str.startsWith("thick")) {
                                        tmpThick = Double.valueOf(val).doubleValue();
                                    } else if (str.startsWith("under_c")) {
                                        con = Double.valueOf(val).doubleValue();
                                    } else if (str.startsWith("trace")) {
                                        // Each trace entry overwrites tob, so the last entry
                                        // decides the alignment; a second entry in the same
                                        // statement also sets fb.
                                        traceCount++;
                                        if (val.toLowerCase().startsWith("yes")) {
                                            tob = true;
                                        } else {
                                            tob = false;
                                        }
                                        System.out.println("** tob = " + tob);
                                        if (traceCount > 1) {
                                            fb = true;
                                        }
                                    } else if (str.startsWith("z_offset")) {
                                        zOff = Double.valueOf(val).doubleValue();
                                    }
                                }
                            }

                            // Make a New StackLayer for layers vector
                            if (key1.toLowerCase().startsWith("mat")) {
                                Material aMat = new Material(type, er, tand, mr, 0.0, cond);
                                materials.put(matName, aMat);
                            } else if (key1.toLowerCase().startsWith("lay")) {
                                if (traceCount > 1) {
                                    fb = true;
                                } // end if
                                // Uses the settings in force at this statement, including any
                                // carried over from earlier layer statements.
                                StackLayer aLayer = new StackLayer(mName, layNames, tmpThick, con, tob, gOff, fb, zOff);
                                System.out.println("** aLayer:" + aLayer.getName() + "=>" + aLayer.isBottomAligned());
                                layers.addElement(aLayer);
                            } // end if()
                            // Reset for new input
                            strBuf = new StringBuffer(400);
                            layNames = "";
                            // Anything after the ";" on the same line is dropped, so the next
                            // statement has to start on a later line.
                            break;
                        } // end if()
                        // Every other token joins the open statement with a leading space so it
                        // can be split again when the statement closes.
                        strBuf.append(" " + tmp);
                    }
                } // end try
                catch (NoSuchElementException ex) {
                    ex.printStackTrace();
                }
            }
            br1.close();
        }// end try
        catch (FileNotFoundException e) {
            System.out.println("File not found.");
        }
        catch (IOException ex) {
            System.out.println("IO Exception.");
        }
        System.out.println("Large layer vector contains " + layers.size() + " elements");
        // The counts come from statements whose material was named, while layers holds every layer
        // statement; the two differ when a layer statement has only its keyword.
        ND = nd;
        N = nm;

        System.out.println("ND = " + ND + ", N = " + N);

        if (layers.size() != ND + N) {
            System.out.println("WARNING: inconsistency layre numbers!");
            JOptionPane.showMessageDialog(this,
            "WARNING: inconsistency layre numbers!");
        }

        dLayers = new StackLayer[ND];
        gLayers = new StackLayer[N];

        // Extract the dielectric and metalic layers in
        // layers and add them into an array respectively.
        int meni = 0, dori = 0;

        // Splits the layers by material type; order within each array follows the file, which
        // group indices and buildLayerIndex rely on.
        for (int iLayer = 0; iLayer < ND + N; iLayer++) {
            StackLayer aLayer = (StackLayer) layers.elementAt(iLayer);
            String name = aLayer.getName();
            Material aMat = (Material) materials.get(name);
            if (aMat.getType().startsWith("Diele")) {
                dLayers[dori] = new StackLayer(aLayer);
                dori++;
            } else {
                gLayers[meni] = new StackLayer(aLayer);
                meni++;
            } // end if()
        }
    }


    /**
     *  This method reads trace location files
     *@param  fName  Trace location file name
     */
    private void readTraceFile(String fName) {

        this.setTitle("Trace Analyzer: " + fName);
        try (BufferedReader br1 = new BufferedReader(new FileReader(fName))) {
            String traceLine = "";

            while ((traceLine = br1.readLine()) != null) {
                // Keywords are matched against the start of the whole line, so each one has to
                // begin in the first column.
                if (traceLine.startsWith("#")) {
                    continue;
                }

                if (traceLine.startsWith("Unit")) {
                    StringTokenizer st = new StringTokenizer(traceLine);
                    st.nextToken();
                    String txt = st.nextToken();
                    traceUnit = txt;
                } else if (traceLine.startsWith("Num")) {
                    StringTokenizer st = new StringTokenizer(traceLine);
                    st.nextToken();
                    String txt = st.nextToken();
                    int metalLayercount = Integer.valueOf(txt).intValue();
                    if (metalLayercount > gLayers.length) {
                        JOptionPane.showMessageDialog(this,"Incompatible metal layers");
                        return;
                    } else if (metalLayercount < gLayers.length) {
                        System.out.println("Metal layers may be incompatible");
                    }
                } else if (traceLine.startsWith("Tra")) {
                    StringTokenizer st = new StringTokenizer(traceLine);
                    st.nextToken();
                    String txt = st.nextToken();
                    // A trace line holds a 1-based metal layer number, a start, an end and a word;
                    // the layer becomes 0-based, and a word starting with "g" marks the trace
                    // grounded.
                    int thisGP_layer = Integer.valueOf(txt).intValue() - 1;
                    double start = Double.valueOf(st.nextToken()).doubleValue();
                    double end = Double.valueOf(st.nextToken()).doubleValue();
                    String txt3 = st.nextToken();
                    boolean fb;
                    if (txt3.startsWith("g")) {
                        fb = true;
                    } else {
                        fb = false;
                    }
                    addTrace(thisGP_layer, start, end, false, fb);
                } else if (traceLine.startsWith("NZ")) {
					StringTokenizer st = new StringTokenizer(traceLine);
					st.nextToken();
					NpipesZ = Integer.valueOf(st.nextToken()).intValue();
					if(verbose)
					System.out.println("NpipesZ = "+NpipesZ);
				}
                else if (traceLine.startsWith("NXY")) {
					StringTokenizer st = new StringTokenizer(traceLine);
					st.nextToken();
					NpipesXY = Integer.valueOf(st.nextToken()).intValue();
					if(verbose)
					System.out.println("NpipesXY = "+NpipesXY);
				}

            }

            br1.close();

        } // end try
        catch (Exception e) {
            System.out.println("Error: " + e.toString());
        }

    }

    // Create a new trace, check its validity and add to the list.
    // index--metal layer number: t>b=0..N-1
    private void addTrace(int index, double start, double end, boolean center, boolean grounded) {
        int iTrace;
        boolean node = false, anchor = false;
        // Start and end become the trace's base and top, which the checks below compare.
        Trace newTrace = new Trace(index, 0.0, start, end, true);
        lastTraceEnd = newTrace.getTop();
        newTrace.setGrounded(grounded);

        // this is to check the validation of the new trace
        // check if the new trace crosses a plane
        int lastLayer;
        // A trace on a different metal layer from the previous trace is refused if a full-width
        // plane lies strictly between them: last trace on 0, new on 3 and a plane at 2 give
        // (2-0)*(2-3) = -2 < 0, while a plane at 0 or 3 gives 0 and is allowed.
        if (traces.size() > 0) {
            lastLayer = ( (Trace) traces.lastElement()).getIndex();
            if (lastLayer != index) { // going to cross dielectric layer
                for (int i = 0; i < gLayers.length; i++) {
                    if (gLayers[i].isFullWidth() && (i - lastLayer) * (i - index) < 0) {
                        anchor = true;
                        break;
                    }
                }
            }
        }
        if (anchor) {
            JOptionPane.showMessageDialog(this,
                "New traces cannot be added across a plane boundary!");
            return;
        }

        // see if we can draw the new trace without collision
        for (iTrace = 0; iTrace < traces.size(); iTrace++) {
            Trace thisTrace = (Trace) traces.elementAt(iTrace);
            if ( ( (newTrace.getTop() <= thisTrace.getTop() &&
                    newTrace.getTop() > thisTrace.getBase()) ||
                    (newTrace.getBase() >= thisTrace.getBase() &&
                    newTrace.getBase() < thisTrace.getTop()) ||
                    (newTrace.getBase() < thisTrace.getBase() &&
                    newTrace.getTop() > thisTrace.getTop())) &&
                    newTrace.getIndex() == thisTrace.getIndex()) {
                node = true;
                break;
            }
        }
        if (!node) {
            traces.addElement(newTrace);
            // The span widens only for accepted traces.
            if (newTrace.getBase() < minZ) {
                minZ = newTrace.getBase();
            }
            if (newTrace.getTop() > maxZ) {
                maxZ = newTrace.getTop();
            }
        } else
            JOptionPane.showMessageDialog(this,
                "New trace is not allowed since it would \ncollide with an existing trace!");
    }

    // construct indexing scheme for combined metal plane and dielectric layers
    private void buildLayerIndex() {
        // With no layer arrays, or an empty one, the index tables are left as they were.
        if (gLayers == null || dLayers == null) {
            return;
        }
        N = gLayers.length;
        ND = dLayers.length;
        if (ND == 0) {
            JOptionPane.showMessageDialog(this, "Please define dielectric layers");
            return;
        }
        if (N == 0) {
            JOptionPane.showMessageDialog(this, "Please define metal layers");
            return;
        }

        // Indexing scheme:
        // 1. gLayer[i] is a flag indicating if combined index i
        //      is a metal layer.
        // 2. index2GL[i] is the metal or dielectric layer index
        //      for combined index i.
        // 3. GLindexD[d] and GLindexG[g] are the combined indices
        //      of dielectric layer d and metal layer g.

        gLayer = new boolean[ND + N]; // flag for indicating metal layers
        index2GL = new int[ND + N]; // combined index to layer index
        GLindexD = new int[ND]; // dLayer to combined index
        GLindexG = new int[N]; // gLayer to combined index

        for (iLayer = 0; iLayer < ND + N; iLayer++) {
            gLayer[iLayer] = false;
            index2GL[iLayer] = iLayer; // the initial setup
            if (iLayer < ND) {
                GLindexD[iLayer] = iLayer;
            }
        }

        for (iLayerG = 0; iLayerG < N; iLayerG++) {
            // find the position of the metal layer amongst
            // the entire stackup
            iLayerP = gLayers[iLayerG].getGroupIndex(); // next dielectric layer index

            // create the indexing for the traces associated with gLayers[iLayerG].
            if (iLayerG > 0 && gLayers[iLayerG - 1].getGroupIndex() == gLayers[iLayerG].getGroupIndex()) {
                GLindex1 = GLindexG[iLayerG - 1] + 1;
            } else {
                // A metal below every dielectric (group -1) takes combined index 0.
                GLindex1 = (iLayerP < 0 ? -1 : GLindexD[iLayerP]) + 1;
            }

            // Assign a combined index for the metal layer.
            GLindexG[iLayerG] = GLindex1;

            // Mark this layer as a metal layer
            gLayer[GLindex1] = true;

            // Set up the reverse indexing from combined index
            // to layer.
            index2GL[GLindex1] = iLayerG;

            // Shift the indices of the dielectric layers above it.
            for (iLayerD = ND - 1; iLayerD >= iLayerP + 1; iLayerD--) {
                GLindexD[iLayerD] += 1;
                GLindex2D = GLindexD[iLayerD];
                gLayer[GLindex2D] = false;
                index2GL[GLindex2D] = iLayerD;
            }
        }

        System.out.println("The combined indexing scheme: ");
        for (iLayerGLi = 0; iLayerGLi < ND + N; iLayerGLi++) {
            if (gLayer[iLayerGLi]) {
                System.out.println(iLayerGLi + ": metal Layer " + (index2GL[iLayerGLi] + 1));
            } else {
                System.out.println(iLayerGLi + ": dielectric Layer " + index2GL[iLayerGLi]);
            }
        }

    }

    /**
     * Walks the combined index from 0 upward, stacking thicknesses from z=0 so each layer starts
     * where the ones below end; it must run after buildLayerIndex, and it fills the extent arrays
     * that later steps read.
     */
    private void printLayerPositions() {
        if (gLayers == null || dLayers == null) {
            return;
        }
        N = gLayers.length;
        ND = dLayers.length;
        if (ND == 0 || N == 0) {
            return;
        }

        runningThickness = 0.0;
        dBottom = new double[ND];
        dTop = new double[ND];
        gBottom = new double[N];
        gTop = new double[N];

        System.out.println(newline + "----------------------------------");
        for (iLayerGLi = 0; iLayerGLi < ND + N; iLayerGLi++) {
            thisLayer = index2GL[iLayerGLi];
            if (gLayer[iLayerGLi]) { // handle traces and metal planes
                layer_thickness = gLayers[thisLayer].getThickness(); // metal thickness
                // Only full-width planes and dielectrics raise runningThickness, so a trace layer
                // overlaps a neighbouring dielectric: after 10 units of dielectric, a 2-unit
                // bottom-aligned trace layer spans 8..10, otherwise 10..12, and the next
                // dielectric still starts at 10.
                if (gLayers[thisLayer].isFullWidth()) { // full width plane
                    gBottom[thisLayer] = runningThickness;
                    gTop[thisLayer] = gBottom[thisLayer] + layer_thickness;
                    runningThickness += layer_thickness;
                } else if (gLayers[thisLayer].isBottomAligned()) { // trace
                    gBottom[thisLayer] = runningThickness - layer_thickness;
                    gTop[thisLayer] = runningThickness;
                } else {
                    gBottom[thisLayer] = runningThickness;
                    gTop[thisLayer] = gBottom[thisLayer] + layer_thickness;
                }
                System.out.println("metal Layer " + (thisLayer + 1) + ": " +
                    gBottom[thisLayer] + ".." + gTop[thisLayer]);
            } else { // handle dielectric layers
                layer_thickness = dLayers[thisLayer].getThickness();
                dBottom[thisLayer] = runningThickness;
                dTop[thisLayer] = dBottom[thisLayer] + layer_thickness;
                runningThickness += layer_thickness;
                System.out.println("dielectric Layer " + (thisLayer + 1) + ": " +
                    dBottom[thisLayer] + ".." + dTop[thisLayer]);
            }
        }
        System.out.println(newline + "----------------------------------");

    }

    /**
     * Splits the dielectrics into zones at full-width planes; start is the first dielectric not
     * yet placed in a zone.
     */
    private void buildGreensZones() {
        int start = 0;
        boolean planeFound = false;
        LGF = new Vector<LayeredGreenFunction>();
        zoneStarts = new Vector<String>();
        zoneEnds = new Vector<String>();
        LayeredGreenFunction LGFunction = new LayeredGreenFunction();

        // The result vectors are already new and empty here, so an empty stack leaves zero zones
        // rather than those of an earlier run.
        if (gLayers == null || dLayers == null || gLayers.length == 0 || dLayers.length == 0) {
            return; //no layers to examine
        }

        for (int ii = 0; ii < gLayers.length; ii++) {
            if (gLayers[ii].isFullWidth()) { //is a Plane Boundary Condition!!
                System.out.println("Metal layer " + (ii + 1) +
                " between dielectric layers " + (gLayers[ii].getGroupIndex() + 1) +
                " and " + (gLayers[ii].getGroupIndex() + 2));

                int gOff = gLayers[ii].getGroupIndex();
                planeFound = true;

                //If no dielectric layers lie before this plane, no new zone is created
                if (gOff == start) {
                    // When gOff equals start, the dielectric under the plane gets no zone of its
                    // own; a gOff below start, such as -1 for a plane under every dielectric,
                    // changes nothing.
                    start = start + 1;
                } //increment the start position for next one, no plane
                else if (gOff > start) {
                    //start at L[start] and end at L[gOff]
                    int numLy = gOff - start + 1; //+1 include last
                    double h1[] = new double[numLy];
                    double er2[] = new double[numLy];
                    double tand2[] = new double[numLy];
                    double mur2[] = new double[numLy];

                    for (int Li=0; Li < numLy; Li++) {
                    	h1[Li]=dLayers[Li + start].getThickness();
                    	Material aMat = (Material) materials.get(dLayers[Li + start].getName());
                        er2[Li]=aMat.getDielectricConstant();
						tand2[Li]=aMat.getLossTangent();
						mur2[Li]=aMat.getPermeability();
					}
					double zpos = dBottom[start];
					LayeredGreenFunction GFunction;
					// The first zone and later ones differ only in the eighth argument; both pass
					// -1.0 and true in the last two places.
					if(start==0){
						// this is the first LGFunction
                        GFunction = new LayeredGreenFunction(
							unit, h1,er2,tand2,mur2,zpos,-1.0,false,true
						);
					}
					else{
						// this is LGFunction after the first one
                        GFunction = new LayeredGreenFunction(
							unit, h1,er2,tand2,mur2,zpos,-1.0,true,true
						);
					}
					LGF.addElement(GFunction);
                    // use the real thickness in dBottom[] and dTop[]
                    zoneStarts.addElement(String.valueOf(dBottom[start]));
                    zoneEnds.addElement(String.valueOf(dTop[gOff]));
                    start = gOff + 1; // We are going to create a new Layer
                } //end start if
            } //end if so
        } //end ii

        //Create LayeredGreenFunction set for any layers after the last plane boundary

        if (!planeFound) {
	        //Create single Layered Green's function set
	        System.out.println("All dLayers go to one ComplexGreensFunctionSet, no planes");
	        // No plane bounds the stack, so the whole stack forms one zone.
	        double h1[] = new double[dLayers.length];
	        double er2[] = new double[dLayers.length];
	        double tand2[] = new double[dLayers.length];
	        double mur2[] = new double[dLayers.length];
			// start is still 0 here because only planes move it, so the arrays cover every
			// dielectric from the lowest up.
			for (int Li=0; Li < dLayers.length; Li++) {
				h1[Li]=dLayers[Li + start].getThickness();
				Material aMat = (Material) materials.get(dLayers[Li + start].getName());
				er2[Li]=aMat.getDielectricConstant();
				tand2[Li]=aMat.getLossTangent();
				mur2[Li]=aMat.getPermeability();
			}

			double zpos = dBottom[start];

			LayeredGreenFunction GFunction = new LayeredGreenFunction(
					unit, h1,er2,tand2,mur2,zpos,-1.0,false,false
			);

			LGF.addElement(GFunction);
            zoneStarts.addElement(String.valueOf(dBottom[0]));
            zoneEnds.addElement(String.valueOf(dTop[dLayers.length-1]));

        } else if(start<dLayers.length-1) {
            System.out.println("last ComplexGreensFunctionSet formed by dLayers "+ (start+1)+
                " to "+ (dLayers.length-1+1) + " in inverted microstrip");

            // build a working set of arrays about inverted microstrip.
            double h1[] = new double[dLayers.length-start];
            double er2[] = new double[dLayers.length-start];
            double tand2[] = new double[dLayers.length-start];
            double mur2[] = new double[dLayers.length-start];
            // These arrays run from the top dielectric down to dielectric start, with the
            // reference height at the top of the stack and 1.0 in place of -1.0.
            for (int Li=0; Li < h1.length; Li++) {
				h1[Li]=dLayers[dLayers.length-1-Li].getThickness();
				Material aMat = (Material) materials.get(dLayers[dLayers.length-1-Li].getName());
				er2[Li]=aMat.getDielectricConstant();
				tand2[Li]=aMat.getLossTangent();
				mur2[Li]=aMat.getPermeability();
			}

			double zpos = dTop[dLayers.length-1];

			LayeredGreenFunction GFunction = new LayeredGreenFunction(
					unit, h1,er2,tand2,mur2,zpos,1.0,false,true
			);

			LGF.addElement(GFunction);
            // The bounds are still stored low to high, so findZoneIndex treats this zone like the
            // others.
            zoneStarts.addElement(String.valueOf(dBottom[start]));
            zoneEnds.addElement(String.valueOf(dTop[dLayers.length -1]));
        }
        // end if
        System.out.println("Created "+
            LGF.size()+" Green's zone(s)");
        for (int Li=0; Li<zoneStarts.size(); Li++) {
			System.out.println("Zone No."+(Li+1)+": z="+ zoneStarts.elementAt(Li)+
				" to "+zoneEnds.elementAt(Li));
        }
    }

    // end buildGreensZones ========================

    private void plotGreensFunctions(int Nzt,int Nxt, boolean ComputeAll, boolean allLayers) {
		// Builds quadrature points on every trace, picks the zone holding the first trace,
		// computes Green's tables for components 0 and 1 between every pair of required heights,
		// and opens one chart per table.
		if(verbose)
		System.out.println("Nzt="+Nzt+", Nxt="+Nxt);
		// initalize variables
		Point3D[][] trace_points = new Point3D[traces.size()][2*Nxt+2];
		// x is the horizontal axis along which a trace's base and top run; y is the height taken
		// from gBottom and gTop.
		double xMax=0, xMin=0, wMax=0, wMin=0;
		Point[] points;
		double firstZ = 0;
		// Heights are stored as strings so that values equal as doubles, coming from different
		// traces, count once.
		HashSet uniqueZ =new HashSet();
		GaussQuadrature mC=new GaussQuadrature();
		Trace trace=new Trace();

		// created unique set of points to be used for computation, including
		// the height ratio bounds, and traces
	    for (int iTrace = 0; iTrace < traces.size(); iTrace++) {
			// y value for the bottom of the trace based on layer number
			trace = (Trace) traces.elementAt(iTrace);
			int iLayer = trace.getIndex();
			// The vertical extent comes from the trace's metal layer, so all traces on one layer
			// share the same two heights.
			double traceY = gBottom[iLayer];
			double traceYH = gTop[iLayer];
			double zForce = trace.getTop();
			double tracePosZ = trace.getBase();

			uniqueZ.add(String.valueOf(traceY));
			uniqueZ.add(String.valueOf(traceYH));

			// Only the first of the Nzt nodes across the layer thickness is recorded; with Nzt of
			// 1, as main passes, that is the only node.
			mC = new GaussQuadrature(0,traceY,0,traceYH,Nzt);
			points = mC.getNodes();
			for (int i=0; i<=0; i++) {
				uniqueZ.add(String.valueOf(points[i].y));
				if (iTrace == 0 && i == 0) {
					firstZ = points[i].y;
				}
			}


			// xMin and xMax span all traces, while wMin and wMax are the narrowest and widest
			// trace widths; they feed rho_max and computeTables.
			if (iTrace == 0) {
				xMin = tracePosZ;
				xMax = zForce;
				wMin = zForce-tracePosZ;
				wMax = zForce-tracePosZ;
			} else {
				if ( tracePosZ < xMin ) {
					xMin = tracePosZ;
				}
				if ( zForce > xMax) {
					xMax = zForce;
				}
				if (zForce-tracePosZ < wMin) {
					wMin = zForce-tracePosZ;
				}
				if (zForce-tracePosZ > wMax) {
					wMax = zForce-tracePosZ;
				}
			}

			// unique points for computation
			mC = new GaussQuadrature(tracePosZ,traceY,zForce,traceY,Nxt);
			points = mC.getNodes();
			double[] weights = mC.getWeights();
			for (int i=0; i<Nxt; i++) {
				trace_points[iTrace][i]=new Point3D(points[i].x,points[i].y,weights[i]);
			}
			mC = new GaussQuadrature(tracePosZ,traceYH,zForce,traceYH,Nxt);
			points = mC.getNodes();
			weights = mC.getWeights();
			for (int i=0; i<Nxt; i++) {
				trace_points[iTrace][i+Nxt]=new Point3D(points[i].x,points[i].y,weights[i]);
			}
			mC = new GaussQuadrature(tracePosZ,traceY,tracePosZ,traceYH,1);
			points = mC.getNodes();
			weights = mC.getWeights();
			for (int i=0; i<=0; i++) {
				trace_points[iTrace][i+2*Nxt]=new Point3D(points[i].x,points[i].y,weights[i]);
			}
			mC = new GaussQuadrature(zForce,traceY,zForce,traceYH,1);
			points = mC.getNodes();
			weights = mC.getWeights();
			for (int i=0; i<=0; i++) {
				trace_points[iTrace][i+2*Nxt+1]=new Point3D(points[i].x,points[i].y,weights[i]);
			}
	    }

		// The zone holding the first trace supplies the only Green's function used, for all
		// traces.
		int zoneNum = findZoneIndex(firstZ);
		if (zoneNum < 0) {
			JOptionPane.showMessageDialog(this, "The first trace lies in no Green's zone");
			return;
		}

	    LayeredGreenFunction lyr=LGF.elementAt(zoneNum);
	    int order = 2*Nxt+2;

		LayeredGreenFunction lyr1=lyr;
		lyr.simplified=false;

		// The default range is the total trace span plus 1%: traces over 0..100 give 101.
		double rho_max = 1.01*Math.abs(xMax-xMin);

	   // For a lossy zone the range is the trace span widened by twice the zone height at each
	   // end: zone 0..20 and traces over 0..100 give 140 - (-40) = 180; the zone's lower bound
	   // also joins the required heights.
	   if(lyr1.lossy){
			double lowZ; double highZ;
			lowZ = Double.valueOf( zoneStarts.elementAt(zoneNum)).doubleValue();
			highZ = Double.valueOf( zoneEnds.elementAt(zoneNum)).doubleValue();
			double nextZ = highZ;
			uniqueZ.add(String.valueOf(lowZ));
			double pixel = nextZ-lowZ;
			nextZ = xMax+2*pixel;
			lowZ =xMin-2*pixel;
			rho_max = nextZ-lowZ;
		}

		if(verbose)
		System.out.println("xMin = "+xMin+", xMax = "+xMax+", wMin = "+wMin+
			", wMax = "+wMax+", rho_max = "+rho_max);

		// create sorted required dz locations
		double[] dzlocs = new double[uniqueZ.size()];
		Iterator ii = uniqueZ.iterator();
		for (int i=0; i<dzlocs.length; i++) {
			dzlocs[i]=Double.valueOf( (String)ii.next()).doubleValue();
		}
		Arrays.sort(dzlocs);
		if(verbose){
			System.out.println("Required z values are: ");
			for(int inz=0; inz<dzlocs.length; inz++){
				System.out.println(dzlocs[inz]+" inside Zone "+(findZoneIndex(dzlocs[inz])+1));
			}
		}

	    // get greens functions
	    GPOF0.setImageEnabled(false);
	    // Both components use the same inputs, after image handling is switched off on GPOF0.
	    GpofTable zero[] = computeGreens(0, dzlocs, lyr1, ComputeAll, order, trace_points, rho_max, wMin, wMax,Nxt);
	    GpofTable one[] = computeGreens(1, dzlocs, lyr1, ComputeAll, order, trace_points, rho_max, wMin, wMax,Nxt);

	    // Each array has n(n+1)/2 entries for n required heights, and entry i of both is plotted
	    // in one window.
	    int numEntries = zero.length;

	    XYSeries[] data=new XYSeries[4];
	    data[0] = new XYSeries("Real 0");
	    data[1] = new XYSeries("Imag 0");
	    data[2] = new XYSeries("Real 1");
	    data[3] = new XYSeries("Imag 1");

	    // The series are rebuilt for every entry so each window shows only its own pair of tables;
	    // the inner loop runs over x0's length, so both tables of a pair are expected to have the
	    // same number of samples.
	    for (int i=0; i<numEntries; i++) {
			data[0] = new XYSeries("Real 0");
			data[1] = new XYSeries("Imag 0");
			data[2] = new XYSeries("Real 1");
			data[3] = new XYSeries("Imag 1");

			double[] x0 = zero[i].sampleAbscissas;
			Z[] y0 = zero[i].globalValues;
			double[] x1 = one[i].sampleAbscissas;
			Z[] y1 = one[i].globalValues;
			for (int jj=0; jj<x0.length; jj++) {
				data[0].add(x0[jj],y0[jj].re);
				data[1].add(x0[jj],y0[jj].im);
				data[2].add(x1[jj],y1[jj].re);
				data[3].add(x1[jj],y1[jj].im);
			}
			// set up JFreeChart
			JfPlotFrame.setXTitle("rho");
			// Axis titles are set through static setters before each frame is built.
			JfPlotFrame.setYTitle("Gv "+i);
			JfPlotFrame jf= new JfPlotFrame(data);
			jf.setTitle("Green's Function No. " + i);
			jf.setVisible(true);
		}

	}


	/**
	 * This method actually computes the Green's function.
	 */
	private GpofTable[] computeGreens(int component, double[] dzlocs,
		LayeredGreenFunction lyr, boolean completeSet, int order,
		Point3D[][] trace_points, double rho_max,
		double wMin, double wMax, int Nxt) {
			// Stores one table per unordered pair of heights in lower-triangular order; 3 heights
			// give 6 tables, and pair (2,1) sits at 2*3/2+1 = 4.
			int data_length = dzlocs.length;
	    // The component is set on GPOF0 before any computeResults call in this run.
	    GPOF0.setComponent(component);
	    GpofTable[] greens = new GpofTable[ (data_length) * (data_length + 1) / 2];
	    for(int i=0; i<data_length; i++) {
			for(int j=0; j<=i; j++) {
		  		int index = triangularIndex(i,j);
		  		// Only pairs with j <= i are computed. Each table is taken from lyr.greensTable
		  		// right after the call for that pair.
		  		lyr.computeResults(dzlocs[i],dzlocs[j]);
		  		greens[index]=lyr.greensTable;
			}
	    }

	    // Adds one horizontal-distance sample for every ordered pair of distinct quadrature points
	    // across all traces, points on the same trace included; T traces of order points give
	    // (T*order)^2 - T*order calls, which is 552 for one trace with Nxt 11.
	    if (completeSet) {
			// now get all of the images
			for(int ii1=0; ii1<traces.size(); ii1++) {
				for(int kk1=0; kk1<order; kk1++) {
					double x1 = trace_points[ii1][kk1].getX();
					// Both indices come from the same lookup of height 0, so every sample lands in
					// one diagonal table: the first height within 1e-3 of 0, or entry 0 when none
					// is that close.
					int zeroIndex1 = findIndexOfZero(0.0,dzlocs,1e-3);
					for(int ii2=0; ii2<traces.size(); ii2++) {
						for(int kk2=0; kk2<order; kk2++) {
							double x2 = trace_points[ii2][kk2].getX();
							int zeroIndex2 = findIndexOfZero(0.0,dzlocs,1e-3);
							// correct image or not?
							if( (ii1!=ii2) || (kk1!=kk2) ) {
								double rho = Math.abs(x1-x2);
								GpofTable g = greens[triangularIndex(zeroIndex1,zeroIndex2)];
								g.addSample(rho);
							}
						}
					}
				}
			}

		    LayeredGreenFunction lyr1 = lyr;
			if(lyr1.lossy){ // done after adding images
				// After the images are added, the lossy case also adds rho_max to table 0, the
				// lowest height paired with itself.
				greens[0].addSample(rho_max);
			}
	    }
	    // Normalize terms and compute the tables.
		for(int i=0; i<data_length; i++) {
			for(int j=0; j<=i; j++) {
				int index = triangularIndex(i,j);
				// Each table is normalized, given meter scales for the trace and design units, and
				// then tabulated up to rho_max; with wMin 10 and Nxt 11 the last two arguments are
				// 10/44, about 0.227, and 5.
				greens[index].normalizeTerms(0.005);
		  		greens[index].imageEnabled=true;
		  		greens[index].spacing=unitToMeters(traceUnit);
				greens[index].lengthScale = unitToMeters(unit);

				if(verbose && printDetails){
					System.out.println("Gvh["+index+"] computed between z["+i+"]="+dzlocs[i]+" and z["+j+"]="+dzlocs[j]+":");
					greens[index].printTerms();
				}
			greens[index].computeTables(rho_max,wMax,wMin/4.0/Nxt,wMin/2);
			if(verbose && printDetails){
				greens[index].printGlobalTable();
				System.out.println("DirectTerm: ("+greens[index].constantTerm.re+", "+greens[index].constantTerm.im+")");
				greens[index].printCellTable();
			}
	    }
		}
	    return greens;
	}


	// Find the Green's zone that contains z; -1 if none does.
	private int findZoneIndex(double z) {
		// Each bound is widened by 1e-8 on both sides; neighbouring zones share a boundary height,
		// and the lower-indexed zone wins because the loop stops at the first match.
		int zoneNum = -1;
	    for (int i = 0; i < zoneStarts.size(); i++) {
			double lowB = Double.valueOf( zoneStarts.elementAt(i)).doubleValue();
			double highB = Double.valueOf( zoneEnds.elementAt(i)).doubleValue();
			if ( (z < highB + 1e-8) && (z > lowB - 1e-8)) { //boundary conditions sensitive to roundoff errors!
				zoneNum = i;
				break;
			}
	    }
	    return zoneNum;
	}

	// Index of the first array entry within tolerance of z, or 0 if none.
	private static int findIndexOfZero(double z, double[] array, double tolerance) {
	    // A match at index 0 and no match at all return the same value.
	    int zeroIndex = 0;
	    for (int i=0; i<array.length; i++) {
	      if (Math.abs(z-array[i])<tolerance) {
		zeroIndex = i;
		break;
	      }
	    }
	    return zeroIndex;
	}

	/**
	 * Maps an index pair to lower-triangular storage, symmetric in its arguments: (2,1) and (1,2)
	 * both give 4, and (i,i) gives i(i+3)/2.
	 */
	private static int triangularIndex(int i, int j) {
	    int TLI;
	    if (j <= i) {
	      TLI = i * (i + 1) / 2 + j;
	    } else {
	      TLI = j * (j + 1) / 2 + i;
	    }
	    return TLI;
	}








	/**
  	 * Main*/
  	public static void main(String args[]){
	  	// Runs the whole pipeline: a .teq design file, then a .trc trace file, then indexing,
	  	// positions, zones and plots with Nzt 1, Nxt 11 and the image samples included.
	  	String s="";
	  	PlotGreensFunction frame = new PlotGreensFunction();
	  	JFileChooser x = new JFileChooser();
	  	x.addChoosableFileFilter(new ExtensionFileFilter("teq"));
	  	int v = x.showOpenDialog(frame);
	  	if(v == JFileChooser.APPROVE_OPTION){
	    		File out = x.getSelectedFile();
	    		String filename = out.getPath();
	    		s = out.getParent();
	    		System.out.println("Opening "+filename);
	    		frame.readDesignFile(filename);
	  	}

	  	// The trace chooser opens in the design file's folder when one was picked.
	  	x = new JFileChooser(s);
		x.addChoosableFileFilter(new ExtensionFileFilter("trc"));
		v = x.showOpenDialog(frame);
	  if(v == JFileChooser.APPROVE_OPTION){
	    File out = x.getSelectedFile();
	    String filename = out.getPath();
	    s = out.getParent();
	    System.out.println("Opening "+filename);
	    frame.readTraceFile(filename);
	  }

	  // These steps run even if a chooser was cancelled, and each relies on the arrays filled by
	  // the step before it.
	  frame.buildLayerIndex();
	  frame.printLayerPositions();
	  frame.buildGreensZones();
	  frame.plotGreensFunctions(1,11,true,false);
	}
}
