/*
 * Builds a layered-medium model from per-layer thickness, permittivity, loss tangent and
 * permeability. It then samples a spectral-domain kernel over a range of real wavenumbers and fits
 * the samples with complex exponentials through GPOF0. The constructor pads every material array
 * with an upper and a lower half-space and records the interface depths. computeResults maps two
 * positions to layers, then repeatedly sets the shared wavenumber field and calls
 * computeCoefficients, whose reflection and coupling arrays calCoeff or the Gaxx case then read.
 * The fitted terms end up in greensTable and as text in componentOutputs[3], while evalLogKernel
 * and evalLogTerm are separate closed-form helpers built on the total thickness and the reference
 * material.
 */
package com.zaldavio.emtools.mom;

import Jampack.Z;

import com.zaldavio.dsp.ExponentialTerm;
import com.zaldavio.dsp.GPOF0;

/**
 * Approximates the spatial-domain Green function for layered media via DCIM.
 */
public final class LayeredGreenFunction {
    // geometry and material data
    private int numLayers;
    /**
     * Count of distinct layer pairs, n(n-1)/2, set in computeCoefficients; the packed coupling
     * arrays get one extra slot because pair() never yields index 0.
     */
    private int numLayerPairs;
    /**
     * Padded to numLayers+2 entries: index 0 and the last index hold 1.0 for the half-spaces, and
     * indices 1..numLayers hold the scaled layer thicknesses.
     */
    private double[] layerThickness;
    private double[] permittivity;
    /**
     * Holds eps(1 - j tan delta) for every padded index, so index 0 and numLayers+1 describe the
     * half-spaces.
     */
    private Z[] complexPermittivity;
    private double[] lossTangent;
    private double[] permeability;
    /**
     * Positions given to computeResults, evalLogKernel and evalLogTerm are shifted by this origin
     * and divided by measureUnit before use.
     */
    private double originLocation;
    private double measureUnit;

    /**
     * When set, computeCoefficients rewrites every permittivity and permeability entry to 1.0 in
     * place, and computeResults emits a direct term plus an optional ground-plane image instead of
     * a fitted expansion.
     */
    boolean simplified = false;
    boolean lossy = false;
    private boolean hasGroundPlane = false;
    /**
     * Stays true unless two adjacent given relative permittivities differ by more than EPSILON.
     */
    public boolean isUniform = false;
    private double referencePermittivity = 1.0;
    private double referenceLoss = 0.0;
    /**
     * Sum of the thicknesses as passed in, without the lengthUnit scale; both log helpers use it
     * as their period.
     */
    private double totalThicknessSingle = 0.0;
    private boolean useTE = true;

    // sampling parameters
    private static double EPSILON = 1e-8;
    private static double MAX_DISTANCE = 5.0;
    /**
     * computeResults divides by numSamplePoints - 1, so this must stay above 1.
     */
    private int numSamplePoints = 100;
    private int excludeFirstPoint = 0;

    private static double PI = Math.PI;
    private static double vac_eps = 8.85e-12;
    private static double vac_mu = 4*PI*1.e-7;
    /**
     * lengthUnit is static, so each constructor call sets it for every instance. buildThicknesses
     * reads it while scaling.
     */
    private static double lengthUnit = 0.0000254;      // length unit scale
    /**
     * Fraction of a step by which selected samples are moved off the grid, so the k = 0 sample is
     * not taken at wavenumber exactly 0.
     */
    private static double micro_offset = 0.00001;
    private static Z ZERO;
    // component names, index [0-4]
    private static String[] COMPONENT_NAMES;

    /**
     * Replaced on each computeResults call and handed out by getGreensTable.
     */
    GpofTable greensTable = new GpofTable();
    private GpofTable workTable = new GpofTable();
    /**
     * One slot per COMPONENT_NAMES entry; computeResults writes only index 3 and leaves the others
     * as empty strings.
     */
    private String[] componentOutputs;

    // set up materials
    private boolean groundPlanesHalfSpace = true;
    /**
     * Indexed like the padded arrays, and only the bottom half-space entry is set from
     * hasGroundPlane. A flagged neighbour forces reflection -1 in the Mu arrays and +1 in the Eps
     * arrays.
     */
    private boolean[] groundPlane;
    /**
     * Interface depths measured downward from 0: entry 0 is the top of layer 1 and entry k the
     * bottom of layer k, so the values never increase.
     */
    private double[] stratLocation;
    /**
     * Single-interface reflection coefficients, taken from the two neighbouring materials only.
     */
    private Z[] reflectMuDown;
    private Z[] reflectMuUp;
    private Z[] reflectEpsUp;
    private Z[] reflectEpsDown;
    /**
     * Generalized reflection coefficients, each folding in every interface on one side through the
     * recursions in computeCoefficients.
     */
    private Z[] tempReflectMuDown;
    private Z[] tempReflectMuUp;
    private Z[] tempReflectEpsUp;
    private Z[] tempReflectEpsDown;
    /**
     * Per-layer transmission factors; the coupling coefficients are their products over
     * intermediate layers, stored at pair() indices.
     */
    private Z[] couplingFactorMu;
    private Z[] couplingFactorEps;
    private Z[] couplingCoeffMu;
    private Z[] couplingCoeffEps;
    private Z[] couplingFactorMuUp;
    private Z[] couplingFactorEpsUp;
    private Z[] couplingCoeffMuUp;
    private Z[] couplingCoeffEpsUp;
    /**
     * Per-layer multiple-reflection factors 1/(1 - e^{-2 d k} R_up R_down).
     */
    private Z[] seriesTermMu;
    private Z[] seriesTermEps;
    /**
     * Shared state: extractPoleResidues writes it before each computeCoefficients call, and
     * calCoeff reads it, so it must match the arrays currently built.
     */
    private double wavenumber;

    /**
     * When false, computeResults leaves every output empty and greensTable unchanged.
     */
    private boolean enableAlg = true;
    private boolean debug = false;
    private static boolean warned;
    private static boolean printed;

    static {
        ZERO = new Z(0.0, 0.0);
        // Indices match the compIndex cases in extractPoleResidues and the slots of
        // componentOutputs.
        COMPONENT_NAMES = new String[]{"Gaxx", "Gazx", "Gazz", "Gvx", "Gvz"};
        warned = false;
        printed = false;
    }

    public final void setSimplified(boolean simplified) {
        this.simplified = simplified;
    }

    public final boolean isLossy() {
        return lossy;
    }

    public LayeredGreenFunction() { }
    
    public LayeredGreenFunction(String unit,double[] layerThickness, double[] permittivity, double[] lossTan,  
                double[] permeability, double eps_location ,  double eps_size ,boolean lossy, boolean hasGroundPlane) {
    	// The arrays hold one entry per layer from top to bottom; on a length mismatch the
    	// constructor prints and returns with every array field still null.
    	if( layerThickness.length != permittivity.length || permittivity.length != lossTan.length ||
        	lossTan.length != permeability.length) {
            System.out.println("d, eps, loss, mu arrays are not all the same length");
        return;
    	}
        // Picks a metres-per-unit scale from the unit string, treating any unrecognized string
        // like "mil".
        if(!unit.equals("mil")) {
            if(unit.equals("in"))
                lengthUnit=0.0254;
            else if(unit.equals("mm"))
                lengthUnit=0.001;
            else if(unit.equals("um"))
                lengthUnit=0.000001;
            else if(unit.equals("nm"))
                lengthUnit=0.000000001;
            else lengthUnit=0.0000254;
        }
        else {lengthUnit=0.0000254;}
        // From here on the static scale is 1, so buildThicknesses and computeResults keep values
        // in the caller's units.
        lengthUnit=1;
        this.lossy = lossy;
        this.hasGroundPlane = hasGroundPlane;
        // Two extra slots for the half-spaces: index 0 above layer 1 and index length+1 below the
        // last layer.
        groundPlane = new boolean[layerThickness.length + 2];
        for(int i=0; i < layerThickness.length; i++ ) {
            groundPlane[i+1] = false;
        }
        if(this.hasGroundPlane) {
            groundPlane[layerThickness.length + 1] = true;
        } else {
            groundPlane[layerThickness.length + 1] = false;
        }
        numLayers = layerThickness.length;
        // buildThicknesses also fills stratLocation, and buildLossTangents must run before the
        // complex permittivity loop below because that loop reads lossTangent.
        buildThicknesses(layerThickness);        
        buildPermittivities(permittivity);
        buildLossTangents(lossTan);
        isUniform = true;
        referencePermittivity = permittivity[0];
        referenceLoss = lossTan[0];
        totalThicknessSingle = 0.0;
        for(int i=0; i < permittivity.length; i++ ) {
            // For example, permittivities 4.4, 4.4, 2.2 clear isUniform at i = 2, while
            // totalThicknessSingle still sums all three thicknesses.
            if(i > 0 && (Math.abs(permittivity[i] - permittivity[i-1]) > EPSILON)) { isUniform = false; }
            totalThicknessSingle += layerThickness[i];
        }
        
        // Runs over the padded array, so the half-spaces get their own values; eps 4 with loss
        // tangent 0.02 gives 4 - 0.08j.
        complexPermittivity = new Z[this.permittivity.length];
        for(int i=0;i<this.permittivity.length; i++ ) { 
            complexPermittivity[i] = new Z ( this.permittivity[i], -this.permittivity[i]*lossTangent[i]);
        }
        buildPermeabilities(permeability);
        originLocation = eps_location ;
        measureUnit = eps_size ;
    }

    // index of the coupling term between layers i and j (i != j) in the packed pair arrays
    private static int pair(int i, int j, int n) {
        // With n = 3 the pairs (2,1), (3,1), (3,2) map to 1, 2, 3. Argument order does not matter,
        // since pair(1,3) and pair(3,1) both give 2. With i == j it prints a message and returns
        // the first formula's value.
        int k=0;
        k = (j-1)*n - j*(j-1)/2 + (i-j); 
        if(i<j) {
            k = (i-1)*n - i*(i-1)/2 + (j-i); 
        } else if (i == j) {
            System.out.println("Error in calculating the coefficients");
        }
        return  k;	
    }

    // Computes the reflection and coupling coefficients for the current wavenumber.
    private void computeCoefficients() {
        // Each Jampack operation writes into its receiver and these scratch values are reused, so
        // every stored entry is a new Z copy that later passes cannot alter.
        Z numer = new Z();
        Z denom = new Z();
        Z term = new Z();
        Z product = new Z();
        Z quotient = new Z();
        Z factor = new Z();
        Z One = new Z(1.0);

        // Rebuilt on every call, with index 0 and numLayers+1 for the half-spaces.
        reflectMuDown = new Z[numLayers+2];
        reflectMuUp = new Z[numLayers+2];
        reflectEpsUp = new Z[numLayers+2];
        reflectEpsDown = new Z[numLayers+2];
        tempReflectMuDown = new Z[numLayers+2];
        tempReflectMuUp = new Z[numLayers+2];
        tempReflectEpsUp = new Z[numLayers+2];
        tempReflectEpsDown = new Z[numLayers+2];
        couplingFactorMu = new Z[numLayers+2];
        couplingFactorEps = new Z[numLayers+2];
        couplingFactorMuUp = new Z[numLayers+2];
        couplingFactorEpsUp = new Z[numLayers+2];
        seriesTermMu = new Z[numLayers+2];
        seriesTermEps = new Z[numLayers+2];

        numLayerPairs = numLayers * (numLayers-1) / 2;

        couplingCoeffMu = new Z[numLayerPairs+1];
        couplingCoeffEps = new Z[numLayerPairs+1]; 
        couplingCoeffMuUp = new Z[numLayerPairs+1];
        couplingCoeffEpsUp = new Z[numLayerPairs+1]; 
        
        // This change is made in place and persists for later calls and for every other reader of
        // these arrays.
        if (simplified) {
            for (int i=0; i<permittivity.length; i++) {
                permittivity[i] = 1.0;
                permeability[i] = 1.0;
            }
        }
        // reflectMuDown[k] is the interface with layer k-1 above and layer k below. A ground plane
        // above gives -1, equal permeabilities give exactly 0, and otherwise the value is
        // (mu_{k-1} - mu_k)/(mu_{k-1} + mu_k); mu 1 over mu 2 gives -1/3.
        for(int k=1; k<=numLayers+1; k++) {
            if(groundPlane[k-1]) { reflectMuDown[k] = new Z(-1.0); } // electric wall
		else {
            if(permeability[k-1] == permeability[k]) {reflectMuDown[k] = new Z(0.0);} 
		else {
            reflectMuDown[k] = new Z( ( permeability[k-1] - permeability[k] )/( permeability[k-1] + permeability[k] ));
		}}
        }
        // reflectMuUp[k] is the interface between layers k and k+1 seen from layer k, using the
        // flag of layer k+1.
        for(int k=0; k<=numLayers; k++) {
            if(groundPlane[k+1]) { reflectMuUp[k] = new Z(-1.0); } 
            else { 
                if(permeability[k+1] == permeability[k]) {
                    reflectMuUp[k] = new Z(0.0);
                } 
                else {
                    reflectMuUp[k] = new Z ((permeability[k+1] - permeability[k])
                                            /(permeability[k+1] + permeability[k]));
                }
            }
        }
        // The Eps arrays follow the same geometry with complex permittivities and +1 at a ground
        // plane. The equality shortcut compares only the real relative permittivities.
        try {
            for (int k=1; k<=numLayers+1; k++) {
                if(groundPlane[k-1]) { reflectEpsUp[k] = new Z(1.0); }
                else if(permittivity[k-1] == permittivity[k]) { reflectEpsUp[k] = new Z(0.0); }
                else {
                    numer.Minus(complexPermittivity[k-1], complexPermittivity[k]);
                    denom.Plus(complexPermittivity[k-1], complexPermittivity[k]);
                    term.Div(numer, denom);
                    reflectEpsUp[k] = new Z(term);
                }
            }
            for (int k=0; k<=numLayers; k++) {
                if(groundPlane[k+1]) { reflectEpsDown[k] = new Z(1.0); } 
                else if(permittivity[k+1] == permittivity[k]) { reflectEpsDown[k] = new Z(0.0); } 
                else {
                    numer.Minus(complexPermittivity[k+1], complexPermittivity[k]);
                    denom.Plus(complexPermittivity[k+1], complexPermittivity[k]);
                    term.Div(numer, denom);
                    reflectEpsDown[k] = new Z(term);
                }
            }

            // cascaded reflections seen from above and below
            tempReflectMuDown[1] = new Z(reflectMuDown[1]);
            // Computes R_k = (r_k + e^{-2 d_{k-1} w} R_{k-1}) / (1 + r_k e^{-2 d_{k-1} w} R_{k-1})
            // from the top interface downward, so each entry needs the one above it. If every r is
            // 0, every R is 0; for large w the exponential vanishes and R_k tends to r_k.
            for(int k=2; k<=numLayers+1; k++) {
                term.Times(Math.exp(-2.0*layerThickness[k-1]*wavenumber), tempReflectMuDown[k-1]);
                numer.Plus(term, reflectMuDown[k]);
                denom.Plus(One, product.Times(term, reflectMuDown[k]));
                tempReflectMuDown[k] = new Z(quotient.Div(numer, denom));
            }
            tempReflectEpsUp[1] = new Z(reflectEpsUp[1]);
            for(int k=2; k<=numLayers+1; k++) {
                term.Times(Math.exp(-2.0*layerThickness[k-1]*wavenumber), tempReflectEpsUp[k-1]);
                numer.Plus(term, reflectEpsUp[k]);
                denom.Plus(One, product.Times(term, reflectEpsUp[k]));
                tempReflectEpsUp[k] = new Z(quotient.Div(numer, denom));
            }
            // Runs the same recursion from the bottom interface upward to index 0, using the
            // thickness of layer k+1.
            tempReflectMuUp[numLayers] = new Z(reflectMuUp[numLayers]);
            for(int k=numLayers-1; k>=0; k--) {
                term.Times(Math.exp(-2.0*layerThickness[k+1]*wavenumber), tempReflectMuUp[k+1]);
                numer.Plus(term, reflectMuUp[k]);
                denom.Plus(One, product.Times(term, reflectMuUp[k]));
                tempReflectMuUp[k] = new Z(quotient.Div(numer, denom));
            }
            tempReflectEpsDown[numLayers] = new Z(reflectEpsDown[numLayers]);
            for(int k=numLayers-1; k>=0; k--) {
                term.Times(Math.exp(-2.0*layerThickness[k+1]*wavenumber), tempReflectEpsDown[k+1]);
                numer.Plus(term, reflectEpsDown[k]);
                denom.Plus(One, product.Times(term, reflectEpsDown[k]));
                tempReflectEpsDown[k] = new Z(quotient.Div(numer, denom));
            }

            // transmission factors across each layer
            couplingFactorMu[0] = new Z(1.0);
            // Layer 1 gets 1 + r_1. Each deeper layer k gets (1 + r_k)/(1 - e^{-2 d_{k-1} w}
            // R_{k-1} r_up[k-1]), so the generalized arrays above must already be filled.
            couplingFactorMu[1] = new Z(denom.Plus(One, reflectMuDown[1]));
            for(int k=2; k<=numLayers; k++) {
                numer.Times(Math.exp(-2.0*layerThickness[k-1]*wavenumber), term.Times(tempReflectMuDown[k-1], reflectMuUp[k-1]));
                couplingFactorMu[k] = new Z(factor.Div(product.Plus(One, reflectMuDown[k]), quotient.Minus(One, numer)));
            }
            couplingFactorMuUp[numLayers+1] = new Z(1.0);
            couplingFactorMuUp[numLayers] = new Z(denom.Plus(One, reflectMuUp[numLayers]));
            for(int k=numLayers-1; k>0; k--) {
                numer.Times(Math.exp(-2.0*layerThickness[k+1]*wavenumber), term.Times(tempReflectMuUp[k+1], reflectMuDown[k+1]));
                couplingFactorMuUp[k] = new Z(factor.Div(product.Plus(One, reflectMuUp[k]), quotient.Minus(One, numer)));
            }
            // useTE is initialised true, so the Eps factors use 1 - r; the other branch mirrors
            // the Mu form with 1 + r.
            if(useTE) {
                couplingFactorEps[1] = new Z(denom.Minus(One, reflectEpsUp[1]));
                for(int k=2; k<=numLayers+1; k++) {
                    numer.Times(Math.exp(-2.0*layerThickness[k-1]*wavenumber), term.Times(tempReflectEpsUp[k-1], reflectEpsDown[k-1]));
                    couplingFactorEps[k] = new Z(factor.Div(product.Minus(One, reflectEpsUp[k]), quotient.Minus(One, numer)));
                }
            } else {
                couplingFactorEps[1] = new Z(denom.Plus(One, reflectEpsUp[1]));
                for(int k=2; k<=numLayers+1; k++) {
                    numer.Times(Math.exp(-2.0*layerThickness[k-1]*wavenumber), term.Times(tempReflectEpsUp[k-1], reflectEpsDown[k-1]));
                    couplingFactorEps[k] = new Z(factor.Div(product.Plus(One, reflectEpsUp[k]), quotient.Minus(One, numer)));
                }
            }
            // Upward Eps factors are built from the bottom; index numLayers+1 is not assigned
            // here.
            couplingFactorEpsUp[numLayers] = new Z(denom.Plus(One, reflectEpsDown[numLayers]));
            for(int k=numLayers-1; k>0; k--) {
                numer.Times(Math.exp(-2.0*layerThickness[k+1]*wavenumber), term.Times(tempReflectEpsDown[k+1], reflectEpsUp[k+1]));
                couplingFactorEpsUp[k] = new Z(factor.Div(product.Plus(One, reflectEpsDown[k]), quotient.Minus(One, numer)));
            }

            // self terms
            for(int k=1; k<=numLayers; k++) {
                // Sums the bounces inside layer k; with R_up = 0.5, R_down = -0.5 and an
                // exponential of 1 this gives 1/1.25 = 0.8.
                numer.Minus(One, term.Times(Math.exp(-2.0*layerThickness[k]*wavenumber), product.Times(tempReflectMuUp[k], tempReflectMuDown[k])));
                seriesTermMu[k] = new Z(quotient.Div(One, numer));
            }
            for(int k=1; k<=numLayers; k++) {
                numer.Minus(One, term.Times(Math.exp(-2.0*layerThickness[k]*wavenumber), product.Times(tempReflectEpsDown[k], tempReflectEpsUp[k])));
                seriesTermEps[k] = new Z(quotient.Div(One, numer));
            }

            // coupling terms between layers
            for(int k=1; k<=numLayers-1; k++) {
                for (int m=k+1; m<=numLayers; m++) {
                    Z chain = new Z(1.0);
                    for (int w=k+1; w<=m-1; w++) {
                        numer.Times(Math.exp(-layerThickness[w]*wavenumber), couplingFactorMu[w]);
                        chain.Eq(term.Times(chain, numer));
                    }
                    int lowerTerm = pair(m,k,numLayers);
                    couplingCoeffMu[lowerTerm] = new Z(product.Times(couplingFactorMu[m], chain));
                }
            }
            // The upward variants end with the factor of the upper layer k instead of layer m.
            for(int k=1; k<=numLayers-1; k++) {
                for (int m=k+1; m<=numLayers; m++) {
                    Z chain = new Z(1.0);
                    for (int w=k+1; w<=m-1; w++) {
                        numer.Times(Math.exp(-layerThickness[w]*wavenumber), couplingFactorMuUp[w]);
                        chain.Eq(term.Times(chain, numer));
                    }
                    int lowerTerm = pair(k,m,numLayers);
                    couplingCoeffMuUp[lowerTerm] = new Z(product.Times(couplingFactorMuUp[k], chain));
                }
            }
            for(int k=1; k<=numLayers-1; k++) {
                for (int m=k+1; m<=numLayers; m++) {
                    Z chain = new Z(1.0);
                    for (int w=k+1; w<=m-1; w++) {
                        numer.Times(Math.exp(-layerThickness[w]*wavenumber), couplingFactorEps[w]);
                        chain.Eq(term.Times(chain, numer));
                    }
                    int lowerTerm = pair(m,k,numLayers);
                    couplingCoeffEps[lowerTerm] = new Z(product.Times(couplingFactorEps[m], chain));
                }
            }
            for(int k=1; k<=numLayers-1; k++) {
                for (int m=k+1; m<=numLayers; m++) {
                    Z chain = new Z(1.0);
                    for (int w=k+1; w<=m-1; w++) {
                        numer.Times(Math.exp(-layerThickness[w]*wavenumber), couplingFactorEpsUp[w]);
                        chain.Eq(term.Times(chain, numer));
                    }
                    int lowerTerm = pair(k,m,numLayers);
                    couplingCoeffEpsUp[lowerTerm] = new Z(product.Times(couplingFactorEpsUp[k], chain));
                }
            }
            return;
        } catch (Exception e) {
            // An exception from any complex division lands here, and the method returns with the
            // later arrays still null or partly filled.
            System.out.println("Error: " + e.toString());
            return;
        }
    }

    /**
     * Figures out the media at a given spatial location (from origin).
     * @param testPt the spatial point we are looking for.
     * @return the stratum number containing the point, or -1 if none
     */ 
    private int findStratum(double testPt) {
        final double epsilon = 1.e-8;
        int temp_p = -1;
        // Scans from the bottom layer upward, so a point within epsilon of an interface goes to
        // the lower layer. With stratLocation [0, -2, -5], -1 gives 1, -2 gives 2, and 0.5 or -6
        // give -1.
        for (int i=stratLocation.length-1; i>0; i--){
            if (testPt < stratLocation[i-1]+epsilon && testPt > stratLocation[i]-epsilon ){  // add tolerence
                temp_p = i;
                break;
            }
        }
        return temp_p;
    }

    /**
     * Computes the exponential expansion for a source/observation pair and stores the text output.
     * @param sourceZ source location
     * @param observationZ observation location
     */
    public final void computeResults(double sourceZ, double observationZ) {
        // Positions are shifted by originLocation and divided by measureUnit before they are
        // compared with stratLocation. For example, origin 2, unit 0.5 and lengthUnit 1 map 1 to -2.
        sourceZ = lengthUnit*(sourceZ - originLocation)/measureUnit;
        observationZ = lengthUnit*(observationZ - originLocation)/measureUnit;
        // Five buffers, one per component, of which only index 3 is written below.
        StringBuffer o[] = new StringBuffer[5];
        componentOutputs = new String[5];
        
        for(int i=0;i<5;i++){o[i] = new StringBuffer("");
                componentOutputs[i]="";}
        // Averages the padded layerThickness, including both 1.0 placeholders: thicknesses 2 and 3
        // give (1+2+3+1)/4 = 1.75.
        double temp_sum = 0.0;
        int temp_count = 0;
        for(int i=0;i<layerThickness.length;i++){ temp_count++;temp_sum+=layerThickness[i];}
        temp_sum = temp_sum/temp_count;
        // -1 here means the position lies outside every layer.
        int observationLayer = findStratum(observationZ);
        int sourceLayer = findStratum(sourceZ);

        // Spreads MAX_DISTANCE divided by the mean thickness over numSamplePoints - 1 intervals; a
        // mean of 1.75 gives 5/1.75/99, about 0.02886.
        double step = MAX_DISTANCE / temp_sum / (numSamplePoints -1);     //wavenumber step

        try { 
            if (enableAlg){
                ExponentialTerm[] terms;
                // Emits a direct term with coefficient 1 at |z - z'|, plus an image term with
                // coefficient -1 at |z + z' - 2 bottom| when there is a ground plane. For z = -1,
                // z' = -2 and bottom -5, the image distance is 7.
                if(simplified){
                    greensTable = new GpofTable();
                    if(hasGroundPlane) greensTable.addTerm(new Z(-1,0),new Z(Math.abs(sourceZ+observationZ-2*stratLocation[numLayers]),0));
                    greensTable.addTerm(new Z(1,0),new Z(Math.abs(sourceZ-observationZ),0));
                    // Converted so both branches feed the same ExponentialTerm array into the text
                    // output.
                    terms = new ExponentialTerm[greensTable.terms.length];
                    for(int j =0; j < greensTable.terms.length; j++ ){
                        terms[j] = new ExponentialTerm(greensTable.terms[j]);
                    }

                } else{ 
                    // Fits component 3, whose samples come from calCoeff.
                    terms = extractPoleResidues(sourceZ, observationZ, sourceLayer, observationLayer, 3, 1.0, step, -1);
                    greensTable = new GpofTable(terms);
                    // For source and observation in the same layer, this adds a direct term with
                    // coefficient 1/eps, computed as conj(eps)/|eps|^2; 4 - 0.08j gives about
                    // 0.2499 + 0.0050j. It goes into greensTable only, not into terms.
                    if(sourceLayer==observationLayer) {
                        Z layerEps = complexPermittivity[observationLayer];
                        double magSquared = Z.abs(layerEps)*Z.abs(layerEps);
                        greensTable.addTerm(new Z(layerEps.re/magSquared, -layerEps.im/magSquared), new Z(Math.abs(sourceZ-observationZ),0));
                    }
                }
                Z[] coeffs = new Z[terms.length];
                Z[] exponents = new Z[terms.length];
                for(int n=0;n<terms.length;n++){
                    coeffs[n] = terms[n].getCoefficient();
                    exponents[n] = terms[n].getExponent();
                }

                // The text holds a positions line, a count line (terms + 1), and a line numbered 1
                // with 1/eps of the observation layer's real permittivity, 0, |z - z'| and 0.
                // After that comes one line per term, numbered from 2, with the coefficient and
                // exponent parts.
                o[3].append( (observationZ) + " " + ( sourceZ) + "\n");
                o[3].append((terms.length+1) + "\n");
                o[3].append("1  " + 1.0/permittivity[observationLayer] + "  0.0" + "  " + Math.abs(sourceZ-observationZ) + " 0.0" + "\n");
                for(int j = 0; j < terms.length; j++){
                    double aRealPart = coeffs[j].re;
                    double aImagPart = coeffs[j].im;
                    double bRealPart = exponents[j].re;
                    double bImagPart = exponents[j].im;
                    o[3].append((j+2) + "  " +  aRealPart + "  " + aImagPart + "  "
                                + bRealPart + "  " + bImagPart  + "\n");
                }
                componentOutputs[3]= o[3].toString();
            } 
        } catch (Exception e) {
            // Any exception, including an index error after findStratum returned -1, is printed
            // and ends the JVM with status 1.
            System.out.println(e.toString());
            System.exit(1);
        }

    }

    /**
     * Evaluates logarithm function.
     * @param tPt 
     * @param obsPt 
     * @param krho 
     * @param obsIz 
     * @param srcIz 
     * @param muCorrect 
     * @return log function value
     */
    public final Z evalLogKernel(double tPt, double obsPt, double krho, double obsIz, double srcIz,
        double muCorrect){
        // fourL holds twice the total thickness, so every denominator below uses 2T.
        double fourL = 2 * totalThicknessSingle;
        // Shifted and scaled like computeResults, but without lengthUnit.
        srcIz = (srcIz - originLocation)/measureUnit;
        obsIz = (obsIz - originLocation)/measureUnit;
        
        // Computes ln((sinh^2(pi a) + sin^2(pi s))/(sinh^2(pi a) + sin^2(pi d))), with a = (tPt -
        // obsPt) krho/(2T muCorrect), s = (src + obs)/(2T) and d = (obs - src)/(2T). With T = 1
        // and src = obs = -0.5, d = 0 and the sin^2(pi s) term is 1, giving 2 ln coth(pi a). Equal
        // tPt and obsPt together with equal src and obs give 0/0, hence NaN.
        double sinhValue = (tPt-obsPt)*krho/(fourL*muCorrect);
        double cosValueDiff = (obsIz-srcIz)/(totalThicknessSingle*2);
        double cosValueSum = (srcIz+obsIz)/(totalThicknessSingle*2);
        double sinhSquared = Math.pow(Math.sinh(sinhValue*Math.PI),2);
        double sinDiffSquared = Math.pow(Math.sin(cosValueDiff*Math.PI),2);
        double logArg = Math.log((sinhSquared+Math.pow(Math.sin(cosValueSum*Math.PI),2))/
                        (sinhSquared+sinDiffSquared));
        
        Z logValue = new Z();
        // Complex reference eps(1 - j tan delta) from the first given layer; dividing by it
        // normalizes the log, and this step is skipped when simplified.
        Z normF = new Z(referencePermittivity,-referencePermittivity*referenceLoss);
        
        // If the division throws, the exception is dropped and the value from new Z() is returned.
        try {
            if (simplified) logValue = new Z(logArg);  
            else logValue = logValue.Div(new Z(logArg), normF);
        } catch (Exception e) {
        }
        return logValue;
    }

    /**
     * Evaluates logarithm term.
     * @param tPt 
     * @param krhoTerm 
     * @param obsPt 
     * @param krho 
     */
    public final Z evalLogTerm(double tPt, double krhoTerm, double obsPt, double krho){
        obsPt = (obsPt - originLocation)/measureUnit;
        // Computes 2 ln(2T krho/(pi tPt krhoTerm) * |sin(pi obs/T)|). With T = 1 and obs = -0.5,
        // |sin| is 1; an obs at a multiple of T gives ln 0, which is negative infinity.
        double expValue = totalThicknessSingle*2*krho/(tPt*Math.PI*krhoTerm);
        expValue *= Math.abs(Math.sin(obsPt*Math.PI/totalThicknessSingle));
        expValue = 2*Math.log(expValue);
        Z logValue = new Z();
        Z normF = new Z(referencePermittivity,-referencePermittivity*referenceLoss);
        try {
            if (simplified) logValue = new Z(expValue);
            else logValue = logValue.Div(new Z(expValue), normF);
        } catch (Exception e) {
        }
        return logValue;
    }

    // spectral-domain sample of the Gvx component
    private Z calCoeff(int srcLayer, int obsLayer, double srcPt, double obsPt) {
        // Reads arrays built for the current wavenumber, so computeCoefficients must have run for
        // that value first.
        Z reflProduct = new Z();
        Z expSum = new Z();
        Z partial = new Z();
        Z diff = new Z();
        Z coupled = new Z();
        Z factorProduct = new Z();
        Z numerator = new Z();
        Z scaledTerm = new Z();
        Z upTerm = new Z();
        Z downTerm = new Z();
        Z crossTerm = new Z();
        Z result = new Z();
        // Swapped so obsLayer is the deeper (higher) index, matching the pair(obs, src) lookup and
        // the up/down arrays used below.
        if (obsLayer < srcLayer) {
            int tempLayer = obsLayer;
            obsLayer = srcLayer;
            srcLayer = tempLayer;
            double tempPt = obsPt;
            obsPt = srcPt;
            srcPt = tempPt;
        }
        double ptSum = srcPt + obsPt;
        double ptDiff = srcPt - obsPt;
        // Same layer: sums the terms reflected at the layer's top and bottom interfaces, subtracts
        // R_up R_down (e^{-(2d+diff)w} + e^{-(2d-diff)w}), multiplies by seriesTermEps and divides
        // by the negated complex permittivity.
        if (obsLayer == srcLayer) {
            upTerm.Times(Math.exp(-(2.0*stratLocation[obsLayer-1] - ptSum)*wavenumber), tempReflectEpsUp[obsLayer]);
            downTerm.Times(Math.exp(-(ptSum - 2.0*stratLocation[obsLayer])*wavenumber), tempReflectEpsDown[obsLayer]);
            Z expPlus = new Z(Math.exp(-(2.0*layerThickness[obsLayer] + ptDiff)*wavenumber));
            Z expMinus = new Z(Math.exp(-(2.0*layerThickness[obsLayer] - ptDiff)*wavenumber));
            reflProduct.Times(tempReflectEpsUp[obsLayer], tempReflectEpsDown[obsLayer]);
            expSum.Plus(expPlus, expMinus);
            crossTerm.Times(reflProduct, expSum);
            partial.Plus(upTerm, downTerm);
            diff.Minus(partial, crossTerm);
            scaledTerm.Times(seriesTermEps[obsLayer], diff);
            try {
                // A failed division prints and returns result as built by new Z().
                result.Div(scaledTerm, new Z(-complexPermittivity[obsLayer].re, -complexPermittivity[obsLayer].im));
            } catch (Exception e) {
                System.out.println("Error: " + e.toString());
            }
        } else {
            // Different layers: multiplies an observation-side factor (direct minus reflected) by
            // a source-side factor, then by couplingCoeffEps and seriesTermEps of the observation
            // layer. The product is divided by the observation layer's complex permittivity, here
            // with a positive sign.
            Z directObs = new Z(Math.exp(-(stratLocation[obsLayer-1] - obsPt)*wavenumber));
            Z reflectedObs = new Z(Math.exp(-(obsPt + stratLocation[obsLayer-1] - 2.0*stratLocation[obsLayer])*wavenumber));
            partial.Times(tempReflectEpsDown[obsLayer], reflectedObs);
            upTerm.Minus(directObs, partial);
            Z directSrc = new Z(Math.exp(-(srcPt - stratLocation[srcLayer])*wavenumber));
            Z reflectedSrc = new Z(Math.exp(-(2.0*stratLocation[srcLayer-1] - stratLocation[srcLayer] - srcPt)*wavenumber));
            diff.Times(tempReflectEpsUp[srcLayer], reflectedSrc);
            downTerm.Minus(directSrc, diff);
            int pairIndex = pair(obsLayer, srcLayer, numLayers);
            coupled.Times(couplingCoeffEps[pairIndex], seriesTermEps[obsLayer]);
            factorProduct.Times(upTerm, downTerm);
            try {
                numerator.Times(coupled, factorProduct);
                result.Div(numerator, complexPermittivity[obsLayer]);
            } catch (Exception e) {
                System.out.println("Error: " + e.toString());
            }
        }
        return result;
    }

    /**
     * Samples the spectral-domain component and fits it with complex exponentials (GPOF).
     * @param sourceZ 
     * @param observationZ 
     * @param sourceLayer 
     * @param observationLayer 
     * @param compIndex 
     * @param fD 
     * @param step wavenumber step
     * @param cT 
     */
    private ExponentialTerm[] extractPoleResidues(double sourceZ, double observationZ, int sourceLayer, int observationLayer,
        int compIndex  ,double fD, double step, int cT) {
        Z product = new Z();
        // holds each sample of the integrand
        Z[] terms = new Z[numSamplePoints];

        // Every sample rebuilds all coefficient arrays for its own wavenumber, so one call costs
        // numSamplePoints passes of computeCoefficients.
        for(int k=0; k<numSamplePoints; k++) {
            // The grid is k step, shifted by micro_offset steps at k = 0 for components 0 and 3
            // and at every k for component 1; with step 0.02886 the first sample sits near
            // 2.886e-7.
            if (compIndex==0 && k==0 || compIndex==3 && k==0 || compIndex==1){   
                wavenumber = step * (k+micro_offset);
            } else
                wavenumber = step * k;

            computeCoefficients();

            switch(compIndex) {
                case 0: // Gaxx
                {
                    double pos1 = observationZ;
                    double pos2 = sourceZ;
                    int layer1 = observationLayer;
                    int layer2 = sourceLayer;
                    Z reflTerm = new Z();
                    Z reflProduct = new Z();
                    Z expSum = new Z();
                    Z total = new Z();
                    Z partial = new Z();
                    Z scaled = new Z();
                    Z upTerm = new Z();
                    Z downTerm = new Z();
                    Z crossTerm = new Z();
                    Z value = new Z();
                    // Swapped so layer1 is the deeper layer, as pair() and the Mu arrays expect.
                    if (layer1 < layer2) {
                        int tempLayer = layer1;
                        layer1 = layer2;
                        layer2 = tempLayer;
                        double tempPos = pos1;
                        pos1 = pos2;
                        pos2 = tempPos;
                    }
                    // The same-layer form mirrors calCoeff with Mu arrays and all three parts
                    // added, then scaled by seriesTermMu and the layer permeability.
                    if (layer1 == layer2) {
                        upTerm.Times(Math.exp(-(2.0*stratLocation[layer1-1] - pos2 - pos1)*wavenumber), tempReflectMuDown[layer1]);
                        downTerm.Times(Math.exp(-(pos2 + pos1 - 2.0*stratLocation[layer1])*wavenumber), tempReflectMuUp[layer1]);
                        Z expPlus = new Z(Math.exp(-(2.0*layerThickness[layer1] + pos2 - pos1)*wavenumber));
                        Z expMinus = new Z(Math.exp(-(2.0*layerThickness[layer1] - pos2 + pos1)*wavenumber));
                        reflProduct.Times(tempReflectMuDown[layer1], tempReflectMuUp[layer1]);
                        expSum.Plus(expPlus, expMinus);
                        crossTerm.Times(reflProduct, expSum);
                        total.Plus(upTerm, partial.Plus(downTerm, crossTerm));
                        value.Times(seriesTermMu[layer1], total);
                        value.Eq(scaled.Times(permeability[layer1], value));
                    } else {
                        // The different-layer form adds the direct and reflected factors at each
                        // end, then multiplies by couplingCoeffMu at pair(layer1, layer2),
                        // seriesTermMu and permeability[layer1].
                        Z directTerm = new Z(Math.exp(-(stratLocation[layer1-1] - pos1)*wavenumber));
                        reflTerm.Times(Math.exp(-(pos1 + stratLocation[layer1-1] - 2.0*stratLocation[layer1])*wavenumber), tempReflectMuUp[layer1]);
                        upTerm.Plus(directTerm, reflTerm);
                        Z directSrc = new Z(Math.exp(-(pos2 - stratLocation[layer2])*wavenumber));
                        expSum.Times(Math.exp(-(2.0*stratLocation[layer2-1] - stratLocation[layer2] - pos2)*wavenumber), tempReflectMuDown[layer2]);
                        downTerm.Plus(directSrc, expSum);
                        int pairIndex = pair(layer1, layer2, numLayers);
                        total.Times(upTerm, downTerm);
                        partial.Times(couplingCoeffMu[pairIndex], seriesTermMu[layer1]);
                        scaled.Times(total, partial);
                        value.Times(permeability[layer1], scaled);
                    }
                    terms[k] = value;
                    break;
                }
                case 3: // Gvx
                    // Passes the original order; calCoeff does its own swap.
                    terms[k]=calCoeff(sourceLayer, observationLayer, sourceZ, observationZ);
                    break;
                // Any other compIndex prints a message and ends the JVM.
                default: System.out.println("No such component: compindex is from 0 to 4");
                         System.exit(1);
                         break;
            }
        }        
        Z terms0[] = new Z[numSamplePoints];
        for(int i=0; i<numSamplePoints; i++){
            terms0[i] = new Z(terms[i]);
            if (terms0[i].im == 0.0) {
                double imagPart = terms0[i].im;
            }
        }
        // build GPOF
        GPOF0 f = new GPOF0();
        // Spacing 1 and start index 1 describe the samples by index; the loop further down
        // rescales the exponents by step.
        f.setSampleInterval(1.0);
        f.setStartIndex(1);
        for(int i=0; i < terms.length; i++ ) {
            f.addSample(terms[i]);
        }
        // setMode is static, so the setting applies across GPOF0 use; it is set here before
        // getTerms.
        GPOF0.setMode(-1);

        ExponentialTerm[] firstTerms = f.getTerms();
        // Build the alpha and eignVal Arrays
        Z[] eignVal = new Z[firstTerms.length];
        Z[] alpha      = new Z[firstTerms.length];
        for(int m=0; m < firstTerms.length; m++){
            eignVal[m] = firstTerms[m].getExponent();
            alpha[m]      = firstTerms[m].getCoefficient();
        }
        Z estTest[] = new Z[firstTerms.length];
        Z AweightTest[] = new Z[firstTerms.length]; 

        // For component 1, each coefficient is multiplied by exp(-micro_offset b), built from the
        // real and imaginary parts as e^{re}(cos im + j sin im).
        for(int m=0; m < firstTerms.length; m++){
            estTest[m] = new Z(alpha[m]);
            Z temp61 = new Z();
            temp61.Times(eignVal[m], new Z(-micro_offset,0.0));
            if (compIndex==1){
                double eignValTemp1 = Math.exp(temp61.re) * Math.cos(temp61.im);
                double eignValTemp2 = Math.exp(temp61.re) * Math.sin(temp61.im);
                estTest[m] = new Z(product.Times(alpha[m], new Z(eignValTemp1, eignValTemp2 )));
            }
            try {
                // Dividing by -step moves the exponent from sample index to wavenumber and flips
                // its sign: with step 0.02886, -0.0577 becomes 2.0. On an exception AweightTest[m]
                // stays null.
                product.Div(eignVal[m], -step);
                AweightTest[m] = new Z(product);
            } catch (Exception e) {
                System.out.println("Error: " + e.toString());
            }
        }
        // build firstArray
        ExponentialTerm[] termTest = new ExponentialTerm[firstTerms.length];
        // Pairs each adjusted coefficient with its rescaled exponent, one entry per fitted term.
        for(int m=0; m < firstTerms.length; m++ ) {
            termTest[m] = new ExponentialTerm(estTest[m],AweightTest[m]);
        }

        return termTest;
    }

    public final GpofTable getGreensTable() {
        return greensTable;
    }

    private void buildThicknesses (double[] thickness) {
        // Padded to length+2 with 1.0 at both ends for the half-spaces; only the real layers are
        // scaled by lengthUnit.
        layerThickness = new double[thickness.length + 2];
        layerThickness[0] = 1.0;
        for (int i=0; i<thickness.length; i++) 
            layerThickness[i+1] =lengthUnit*thickness[i];
        // add imaginary layer to bottom
         layerThickness[thickness.length + 1] = 1.0;        // fake layer placeholders

         // Running depth downward over the padded indices 1..length, so the placeholders stay out:
         // thicknesses 2 and 3 give [0, -2, -5], and layer k spans stratLocation[k] to
         // stratLocation[k-1].
         stratLocation = new double[thickness.length +1];
         stratLocation[0] = 0.0;
         
         for(int i=1; i <= thickness.length; i++)
             stratLocation[i] = stratLocation[i-1] - layerThickness[i];     
    }

    // eps_r is relative permittivity
    private void buildPermittivities (double[] eps) {
        // groundPlanesHalfSpace is initialised true, so the half-spaces take relative permittivity
        // 1.0.
        permittivity = new double[eps.length+2];
        for (int i=0; i<eps.length; i++) 
            permittivity[i+1] =  eps[i];
        // half spaces default to unit permittivity
        if (groundPlanesHalfSpace == true) { 
             permittivity[0] = 1.0;                        
             permittivity[eps.length + 1] = 1.0;
        } else { // both half spaces match eps of first and last layers
             permittivity[0] = permittivity[1];
             permittivity[eps.length + 1] = permittivity[eps.length];
        }
    }

    private void buildLossTangents (double[] tan) {
    	// Half-spaces are lossless in the default branch, and these values feed
    	// complexPermittivity.
    	lossTangent = new double[tan.length+2];
        for (int i=0; i<tan.length; i++) 
            lossTangent[i+1] = tan[i];
        // half spaces default to lossless
	if (groundPlanesHalfSpace == true) { 
	    lossTangent[0] = 0.0;                        
	    lossTangent[tan.length + 1] = 0.0;
        } else { // both half spaces match loss of first and last layers
	    lossTangent[0] = lossTangent[1];
	    lossTangent[tan.length + 1] = lossTangent[tan.length];
	}
    }

    // mu_r is relative permeability
    private void buildPermeabilities (double[] mu) {
        // Same padding pattern; the constructor calls this after complexPermittivity is built,
        // since only the Mu arrays read it.
        permeability = new double[mu.length+2];
        for (int i=0; i<mu.length; i++)
            permeability[i+1] = mu[i];
        // half spaces default to unit permeability
	if (groundPlanesHalfSpace == true) { 
            permeability[0] = 1.0;
            permeability[mu.length + 1] = 1.0;
	} else {                // both half spaces match mu of first and last layers
            permeability[0] = permeability[1];
            permeability[mu.length + 1] = permeability[mu.length];
	}
    }

    public final double getReferencePermittivity() {
        return referencePermittivity;
    }

    /**
     * Thickness sum in the caller's units, without the lengthUnit scale.
     */
    public final double getTotalThickness() {
        return totalThicknessSingle;
    }
}
