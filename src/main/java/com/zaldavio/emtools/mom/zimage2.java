/*
 * Builds exponential-sum expansions of five spectral Green's function components (Gaxx, Gazx,
 * Gazz, Gvx, Gvz) for a layered stack read from the files "stackup" and "vd_settings". main fills
 * static arrays for the layers and interfaces, then calls computeGreensFull or
 * computeGreensReduced. Each of those sets the shared static gamma at 100 evenly spaced points and
 * calls computeCoefficients to refresh the static reflection, recurrence, coupling and denominator
 * arrays for that gamma. It then evaluates one spectral kernel, fits the samples with GPOF0 and
 * rescales the exponents from sample index to gamma. It also prints a check against the samples
 * and returns ExponentialTerm arrays, which main writes to the .image files. Because all state is
 * static, computeCoefficients must run after gamma is set and before any kernel method reads the
 * arrays.
 */
package com.zaldavio.emtools.mom;

import Jampack.Z;

import com.zaldavio.dsp.ExponentialTerm;
import com.zaldavio.dsp.GPOF0;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * All members are static and share gamma and the coefficient arrays, so calls into the sampling
 * methods must not overlap.
 */
public class zimage2 {

/**
 * main divides this by the average layer thickness to get the largest sampled gamma; with an
 * average layer of 1e-4 m the samples span 0 to 5e4.
 */
private static double wavenumberScale = 5.0;
private static int layerCount;//the number of dielectric layers
private static int pecLayerCount; //the number of PEC layers
/**
 * Set in main to layerCount*(layerCount-1)/2, the number of unordered layer pairs; the kernel
 * arrays get one extra slot because triangularIndex never returns 0 for distinct layers.
 */
private static int pairCount; // coupling pair number 
private static double pi = Math.PI;
private static double epsilon0 = 8.85e-12;
private static double mu0 = 4.0*pi*1.0e-7;
private static double milInMeters = 2.54e-5;  //1mil = 1/1000in = 2.54e-5m
private static Z zero = new Z(0.0, 0.0);
private static Z unity = new Z(1.0, 0.0);

/**
 * Indexed by the component argument 0..4 of computeGreensFull and used only in printed labels.
 */
private static String componentNames[] = {"Gaxx", "Gazx", "Gazz", "Gvx", "Gvz"};

/**
 * Sized layerCount+2. Entry k marks interface k, between layer k and layer k+1;
 * computeCoefficients reads entry i-1 for the top of layer i and entry i for its bottom.
 */
private static int pecLayer[]; //marks the interfaces that carry a PEC layer
 
//stackup information
private static double permittivity[];
/**
 * Indices 0 and layerCount+1 are the outer half-spaces, set to 1.0 in main; indices 1..layerCount
 * come from the stackup file.
 */
private static double permeability[];
/**
 * Thickness in meters, converted from the mils given in the stackup file; the two half-space slots
 * are set to 1.0 in main.
 */
private static double thickness[];
/**
 * Entry k is the z of the interface under layer k, so layer k spans interfacePositions[k] (bottom)
 * to interfacePositions[k-1] (top); z decreases downward and the reference interface is at 0.
 */
private static double interfacePositions[];

//coefficients of the layered medium
private static double reflTopTM[];
private static double reflBottomTM[];
private static double reflTopTE[];
private static double reflBottomTE[];
/**
 * Generalized reflections at the top and bottom of each layer, 1-based, recomputed for the current
 * gamma on every computeCoefficients call.
 */
private static double recurTopTM[];
private static double recurBottomTM[];
private static double recurTopTE[];
private static double recurBottomTE[];
/**
 * Transmission factors into each layer, from above (Top) or from below (Bottom), 1-based.
 */
private static double couplingTopTM[];
private static double couplingTopTE[];
/**
 * Products of couplings and one-way decays between two layers, packed by triangularIndex; slot 0
 * is never written.
 */
private static double kernelTopTM[];
private static double kernelTopTE[];
private static double couplingBottomTM[];
private static double couplingBottomTE[];
private static double kernelBottomTM[];
private static double kernelBottomTE[];
/**
 * Per layer, 1/(1 - x) with x the round-trip product of both generalized reflections, i.e. the sum
 * 1 + x + x^2 + ... of repeated bounces.
 */
private static double denomTM[];
private static double denomTE[];
/**
 * Read by every kernel method; written only by computeGreensFull and computeGreensReduced, each
 * time just before computeCoefficients.
 */
private static double gamma; // spectral sampling variable


/**
 * When true, main prints BLOCK markers between its stages.
 */
private static boolean verbose = true;

/**
 * Returns e^re * (cos im + i sin im); (0, pi) gives (-1, about 0). Turns fitted exponents into
 * factors at a given gamma.
 */
private static Z complexExp( /* in */    Z zz)
{
    double re, im;
    re = Math.exp(zz.re)*Math.cos(zz.im);
    im = Math.exp(zz.re)*Math.sin(zz.im);
    return new Z(re, im);
}


/**
 * Maps the layer pair (pIndex, iIndex) into an index of the packed
 * triangular coefficient arrays. N is the number of layers.
 */
private static int triangularIndex( /* in */    int pIndex,
				            /* in */    int iIndex, 
				            /* in */    int N)
{
    int m;

    // For pIndex < iIndex this formula lands on the same slot as the pIndex > iIndex formula with
    // the indices swapped, so a pair has one slot in either order. With N = 3 the pairs (1,2),
    // (1,3), (2,3) map to 1, 2, 3 from both sides. (iIndex-1)*(2N+2-iIndex) is always even, so the
    // integer division is exact.
    m = (iIndex-1) * N - (iIndex-1) * (2*N+2-iIndex) / 2 + pIndex;
    if (pIndex > iIndex) {
	// Counts the pairs whose smaller index is below iIndex, then adds the offset pIndex - iIndex;
	// N = 3, iIndex = 2, pIndex = 3 gives 3 - 1 + 1 = 3.
	m = (iIndex-1) * N - iIndex * (iIndex-1) / 2 + (pIndex - iIndex);
    }
    else if (pIndex == iIndex) {
	// Equal indices have no slot. A message is printed and the value of the first formula is still
	// returned.
	System.out.print("Error in calculating the coefficients\n");
    }
    return m;
}


 
/**
 * Computes the reflection, recurrence and coupling coefficients of the
 * layered structure for the current value of gamma.
 */
 private static void computeCoefficients() {

    int i, k, j;
	double factorTM, factorTE, rectop, recbot;
	double R;
    double RR;

  // reflection coefficients at the upper interface of each layer (permeability)
	for (i = 1; i <= layerCount; i++) {
	    // Interface i-1 is the top of layer i. A PEC sheet there gives -1 in the
	    // permeability-based set, while the permittivity-based set below uses +1.
	    if (pecLayer[i-1] != 0) {
		reflTopTM[i] = -1;
	    }  
	    else if (permeability[i-1] == permeability[i]) {
		reflTopTM[i] = 0;
	    }
	    else {
		// Permeability 1 above and 3 in the layer gives (1-3)/(1+3) = -0.5; equal values take the
		// earlier branch and give exactly 0.
		reflTopTM[i] = (permeability[i-1] - permeability[i])
		    /(permeability[i-1] + permeability[i]);
	    }
	}
   // reflection coefficients at the lower interface of each layer (permeability)
	for (i = 1; i <= layerCount; i++) {
	    // Interface i lies under layer i. For the last layer the neighbour is
	    // permeability[layerCount+1], the lower half-space set to 1.0 in main.
	    if (pecLayer[i] != 0) {
		reflBottomTM[i] = -1;
	    }
	    else if (permeability[i+1] == permeability[i]) { 
		reflBottomTM[i] = 0;
	    }
	    else  {
		reflBottomTM[i] = (permeability[i+1] - permeability[i])
		    /(permeability[i+1] + permeability[i]); 
	    }
	}
  // reflection coefficients at the upper interface of each layer (permittivity)
	for (i = 1; i <= layerCount; i++) { 
	    // The same three cases as above, driven by permittivity, with a PEC sheet forcing +1.
	    if (pecLayer[i-1] != 0) 
		reflTopTE[i] = 1;  
	    else if (permittivity[i-1] == permittivity[i]) 
		reflTopTE[i] = 0;
	    else {
		reflTopTE[i] = (permittivity[i-1] - permittivity[i])
		    /(permittivity[i-1] + permittivity[i]);
	    }
	}
  // reflection coefficients at the lower interface of each layer (permittivity)
	for (i = 1; i <= layerCount; i++) { 
	    if (pecLayer[i] != 0) 
		reflBottomTE[i] = 1;  
	    else if (permittivity[i+1] == permittivity[i]) 
		reflBottomTE[i] = 0;
	    else {
		reflBottomTE[i] = (permittivity[i+1] - permittivity[i])
		    /(permittivity[i+1] + permittivity[i]);
	    }
	}

  // generalized reflection coefficients, recursing downwards
  R = reflTopTM[1];
  // Layer 1 starts the downward recursion with its local coefficient, since only the upper
  // half-space lies above it.
  recurTopTM[1] = R;
	for(i = 2; i <= layerCount; i++) {
	    // Folds the generalized coefficient of the layer above, delayed by a round trip through
	    // that layer, into the local one: R_i = (f + r_i)/(1 + f r_i). At gamma = 0 the
	    // exponential is 1, so with r_i = 0 this gives R_i = R_{i-1}. As gamma grows, f tends to 0
	    // and R_i tends to r_i.
	    factorTM = Math.exp(-2.0*thickness[i-1]*gamma) * recurTopTM[i-1];
	    recurTopTM[i] = (factorTM + reflTopTM[i]) / (factorTM * reflTopTM[i] + 1.0);
	}

	RR = reflTopTE[1];
  recurTopTE[1] = RR;
	for(i = 2; i <= layerCount; i++) { 
	    factorTE = Math.exp(-2.0*thickness[i-1]*gamma) * recurTopTE[i-1];
	    recurTopTE[i] = (factorTE + reflTopTE[i]) / (factorTE * reflTopTE[i] + 1.0);
	}
  // generalized reflection coefficients, recursing upwards
	recurBottomTM[layerCount] = reflBottomTM[layerCount];
	// Mirror recursion starting from the bottom layer's local coefficient. Each layer above folds
	// in the layer below it through thickness[k+1].
	for( k = layerCount - 1; k > 0; k--) {
	    factorTM = Math.exp(-2.0*thickness[k+1]*gamma) * recurBottomTM[k+1];
	    recurBottomTM[k] = (factorTM + reflBottomTM[k]) / (factorTM * reflBottomTM[k] + 1.0);
	}

	recurBottomTE[layerCount] = reflBottomTE[layerCount];
	for( k = layerCount - 1; k > 0; k--) {
	    factorTE = Math.exp(-2.0*thickness[k+1]*gamma) * recurBottomTE[k+1];
	    recurBottomTE[k] = (factorTE + reflBottomTE[k]) / (factorTE * reflBottomTE[k] + 1.0);
	}
  // transmission coefficients (permeability)
  	couplingTopTM[0] = 1.0;
  	// Slot 0 stands for the upper half-space. Layer 1 takes 1 + r with no bounce correction
  	// because no layer lies above it.
  	couplingTopTM[1] = 1.0 + reflTopTM[1];
	   for(i = 2; i <= layerCount; i++) {  
	    // Divides (1 + r_top of layer i) by 1 minus the product of R_top of layer i-1, that
	    // layer's local bottom reflection and its round-trip decay.
	    factorTM = Math.exp(-2.0*thickness[i-1]*gamma) * recurTopTM[i-1]*reflBottomTM[i-1];
	    couplingTopTM[i] = (1.0 + reflTopTM[i]) / (1.0 - factorTM);
	}
	// couplingBottomTM is the only coupling array sized layerCount+2, which gives room for this
	// half-space slot.
	couplingBottomTM[layerCount+1] = 1.0;
	couplingBottomTM[layerCount] = 1.0 + reflBottomTM[layerCount];
        for(i = layerCount - 1; i > 0; i--) {
	    factorTM = Math.exp(-2.0*thickness[i+1]*gamma) * recurBottomTM[i+1]*reflTopTM[i+1];
	    couplingBottomTM[i] = (1.0 + reflBottomTM[i]) / (1.0 - factorTM);
	}
  // transmission coefficients (permittivity)
	couplingTopTE[1] = 1.0 + reflTopTE[1];
	// The permittivity-based couplings are written from layer 1 on, with no half-space entries.
	for(i = 2; i <= layerCount; i++) {
	    factorTE = Math.exp(-2.0*thickness[i-1]*gamma) * recurTopTE[i-1]*reflBottomTE[i-1];
	    couplingTopTE[i] = (1.0 + reflTopTE[i]) / (1.0 - factorTE);
       }
        couplingBottomTE[layerCount] = 1 + reflBottomTE[layerCount];
	for(i = layerCount - 1; i > 0; i--) {
	    factorTE = Math.exp(-2.0*thickness[i+1]*gamma) * recurBottomTE[i+1]*reflTopTE[i+1];
	    couplingBottomTE[i] = (1.0 + reflBottomTE[i]) / (1.0 - factorTE);
	}

   //reflection coefficient denominator
  for (i = 1; i <= layerCount; i++) {
      // rectop and recbot are the same round-trip factor exp(-2*thickness[i]*gamma). With
      // thickness 1e-4 m and gamma 1e4 it is e^-2, so x = e^-2 * Rbot * Rtop.
      rectop = Math.exp(-2.0*thickness[i]*gamma);
      denomTM[i] = 1.0 / (1.0 - rectop * recurBottomTM[i] * recurTopTM[i]);
  }
	for (i = 1; i <= layerCount; i++) {
	    recbot = Math.exp(-2.0*thickness[i]*gamma);
	    denomTE[i] = 1.0 / (1.0 - recbot * recurBottomTE[i] * recurTopTE[i]);
	}
	
	//coupling coefficients between two different layers
	int m;
	// For each pair i < k, the top kernel multiplies the coupling into layer k by the coupling and
	// one-way decay exp(-thickness[j]*gamma) of every layer strictly between them. Adjacent layers
	// have an empty product. For i = 1, k = 3 it is
	// couplingTopTM[3]*exp(-thickness[2]*gamma)*couplingTopTM[2].
	for( i = 1; i <= layerCount-1; i++) {
	    for( k = i+1; k <= layerCount; k++) {

	        factorTM = 1.0;
		for( j = i+1; j <= k-1; j++) {
		    factorTM = factorTM * Math.exp(-thickness[j]*gamma) * couplingTopTM[j];
		}
		// triangularIndex(k, i) and triangularIndex(i, k) return the same slot, so the top and
		// bottom kernels of a pair share one index.
		m = triangularIndex(k, i, layerCount);
		kernelTopTM[m] = couplingTopTM[k]*factorTM;
	    }
	}
	for( i = 1; i <= layerCount-1; i++) {
	    // The bottom kernels use the upward couplings and start from the coupling of the upper
	    // layer i rather than k.
	    for( k = i+1; k <= layerCount; k++) {
	        factorTM = 1.0;
		for( j = i+1; j <= k-1; j++) {
		    factorTM = factorTM * Math.exp(-thickness[j]*gamma) * couplingBottomTM[j];
		}
		m = triangularIndex(i, k, layerCount);
		kernelBottomTM[m] = couplingBottomTM[i]*factorTM;
	    }
	}
	for( i = 1; i <= layerCount-1; i++) {
	    for( k = i+1; k <= layerCount; k++) {
	        factorTE = 1.0;
		for( j = i+1; j <= k-1; j++) {
		    factorTE = factorTE * Math.exp(-thickness[j]*gamma) * couplingTopTE[j];
		}
		m = triangularIndex(k, i, layerCount);
		kernelTopTE[m] = couplingTopTE[k]*factorTE;
	    }
	}
	for( i = 1; i <= layerCount-1; i++) {
	    for( k = i+1; k <= layerCount; k++) {
	        factorTE = 1.0;
		for( j = i+1; j <= k-1; j++) {
		    factorTE = factorTE * Math.exp(-thickness[j]*gamma) * couplingBottomTE[j];
		}
		m = triangularIndex(i, k, layerCount);
		kernelBottomTE[m] = couplingBottomTE[i]*factorTE;
	    }
	}
    }


    
//calculate the diagonal element kernel function for Gazz.
    private static double diagonalKernel(int p, int i, double zf, double zs, 
			    double z, double zprime)
    {
	double retval1, retval2, retval3, retval4, factor = 0.0; 

	// Only same-layer pairs are handled; different layers print a message and end the run with
	// exit code 1.
	if (i == p) {
	    // gamma = 0 needs the separate limit branch because the general expression divides by
	    // gamma twice.
	    if (gamma != 0.0) {
		// Image terms from the top interface (measured from interfacePositions[i-1]), from the
		// bottom interface (from interfacePositions[i]) and two double-bounce paths over
		// 2*thickness[i], all scaled by denomTE[i].
		retval1 = recurTopTE[i]*Math.exp(-(2.0*interfacePositions[i-1]-zf-zs)*gamma)
		    *((zs-zprime-1.0/gamma)*(zf-z-1.0/gamma));
		retval2 = recurBottomTE[i]*Math.exp(-(zf+zs-2.0*interfacePositions[i])*gamma)
		    *((zs-zprime+1.0/gamma)*(zf-z+1.0/gamma));
		retval3 = Math.exp(-(2.0*thickness[i]+zf-zs)*gamma)*(zprime-zs+1.0/gamma)*(zf-z+1.0/gamma)
		    + Math.exp(-(2.0*thickness[i]-zf+zs)*gamma)*(zprime-zs-1.0/gamma)*(zf-z-1.0/gamma);
		retval4 = recurTopTE[i]*recurBottomTE[i]*retval3;
		factor = denomTE[i]*(retval1 + retval2 + retval4)
		    *(permeability[i]/gamma/gamma);
	    }
	    else {
		// The gamma = 0 value is a polynomial in (zf-z) and (zs-zprime), times permeability and 1
		// + denom*(Rtop + Rbot + 2*Rtop*Rbot).
		factor = (zf-z)*(zf-z)*(zs-zprime)*(zs-zprime)/4.0
		    *permeability[i]
		    *(1.0 + denomTE[i]
		      *(recurTopTE[i] + recurBottomTE[i]
			+ 2.0*recurTopTE[i]*recurBottomTE[i]));
	    }
	}
	else {//i and p located at two different layers
	    System.out.print("Sorry. This case cannot be dealt with at this stage\n");
	    System.exit(1);
	}
	return factor;
    }
	    
//kernel function for Gvx in the reduced case
    private static double sourceTermTE(int p, int iprime, double zf, double zs)
    {
	double gvzx, R, R0z, R0zp, Ez, Ep, Ez1, Epm, ee1p; 

	gvzx = 0.0;
        Ez = zf+zs;//Ez and Ep are defined for
        Ep = zf-zs;//convenience of coding
	if(iprime==p) {
	    if  (gamma != 0.0) {    
		// R0zp is the image off the top plane 2*interfacePositions[p-1] and R0z the image off the
		// bottom plane 2*interfacePositions[p]; here they enter with opposite signs.
		R0zp = recurTopTE[p]*Math.exp(-(2.0*interfacePositions[p-1]-Ez)*gamma);
		R0z = recurBottomTE[p]*Math.exp(-(Ez-2.0*interfacePositions[p])*gamma);
		Ez1 = Math.exp(-(2.0*thickness[p]+Ep)*gamma);
		Epm = Math.exp(-(2.0*thickness[p]-Ep)*gamma);
		ee1p = recurTopTE[p]*recurBottomTE[p]*(Ez1-Epm);
		// Has one factor 1/gamma, so gamma = 0 must take the other branch. A source layer
		// different from p ends the run, as in every kernel here.
		gvzx = denomTE[p]*(ee1p+R0zp-R0z)*(-1.0/permittivity[p]/gamma);
	    }
	    else {
		// At gamma = 0 every exponential is 1, leaving the constant R times zf/permittivity[p].
		R = 1.0 - denomTE[p]*(recurTopTE[p]+recurBottomTE[p]
				      -2.0*recurTopTE[p]*recurBottomTE[p]);
		gvzx = R*(zf/permittivity[p]);
	    }
	}
	else {
	    System.out.print("Sorry. This case cannot be dealt with at this stage\n");
	    System.exit(1);
	}
	return gvzx;
    }


//kernel function for Gvz in the full case
    private static double mixedTermTE(int p, int iprime, double zf, double zs) 
    {
	double gvzp, Ez, Ep, R, R0, R0p, Ez1, Epm, ee1p;

	gvzp = 0.0;
        Ez = zf+zs;//Ez and Ep are defined for
        Ep = zf-zs;//convenience of coding
	if(iprime==p) {
	    if  (gamma != 0.0) {
		R0p = recurTopTE[p]*Math.exp(-(2.0*interfacePositions[p-1]-Ez)*gamma);
		R0 = recurBottomTE[p]*Math.exp(-(Ez-2.0*interfacePositions[p])*gamma);
		Ez1 = Math.exp(-(2.0*thickness[p]+Ep)*gamma);
		Epm = Math.exp(-(2.0*thickness[p]-Ep)*gamma); 
		// Unlike sourceTermTE and shiftedTermTE, both double-bounce terms and both single images
		// are added, and the sum is divided by gamma squared.
		ee1p = recurTopTE[p]*recurBottomTE[p]*(Ez1+Epm);
		gvzp = denomTE[p]*(ee1p+R0p+R0)*(-1.0/permittivity[p]/gamma/gamma);
	    }
	    else {
		R = 1.0 - denomTE[p]*(recurTopTE[p]+recurBottomTE[p]
				      -2.0*recurTopTE[p]*recurBottomTE[p]);
		// The gamma = 0 limit is proportional to the product zf*zs.
		gvzp =  R*(zf*zs/permittivity[p]);
	    }
	}
	else {
	    System.out.print("Sorry. This case cannot be dealt with at this stage\n");
	    System.exit(1);
	}
	return gvzp;
    }

//kernel function for Gvz in the reduced case
    private static double shiftedTermTE(int p, int iprime, double z, double zprime)
    {
	double gvzzp, R, Ez, Ep, P0p, P0, Ez1, Epm, ee1p; 

	gvzzp = 0.0;
        Ez = z+zprime;//Ez and Ep are defined for
        Ep = z-zprime;// convenience of coding
	if(iprime==p) {
	    if  (gamma != 0.0) {    
		P0p = recurTopTE[p]*Math.exp(-(2.0*interfacePositions[p-1]-Ez)*gamma);
		P0 = recurBottomTE[p]*Math.exp(-(Ez-2.0*interfacePositions[p])*gamma);
		Ez1 = Math.exp(-(2.0*thickness[p]+Ep)*gamma);
		Epm = Math.exp(-(2.0*thickness[p]-Ep)*gamma);
		ee1p = recurTopTE[p]*recurBottomTE[p]*(Ez1-Epm);
		// The signs are reversed from sourceTermTE (P0 - P0p, and +1/permittivity).
		gvzzp = denomTE[p]*(ee1p+P0-P0p)*(1.0/permittivity[p]/gamma);
	    }
	    else {
		R = 1.0 - denomTE[p]*(recurTopTE[p]+recurBottomTE[p]
				      -2.0*recurTopTE[p]*recurBottomTE[p]);
		// The gamma = 0 value depends on zprime rather than on zf.
		gvzzp =  R*(zprime/permittivity[p]);
	    }
	}
	else {
	    System.out.print("Sorry. This case cannot be dealt with at this stage\n");
	    System.exit(1);
	}
	return gvzzp;
    }

//kernel function for Gazx
    private static double offsetKernelTM(int p, int iprime, double z, double zprime, double k)
    {
	double Ez, Ep, Pz1p, Pz1m, Pz0p, Pz0m;
	double ee1p, ee0p, ee1m, ee0m;
	double funcz, funcx, funcGazzx = 0.0;

        Ez = z+zprime;
        Ep = z-zprime;

	// There is no gamma = 0 branch and every term divides by gamma, so callers must keep gamma
	// nonzero. For component 1, computeGreensFull samples at tmax2*(m+0.01) for this reason.
	if (iprime==p) {
	    // The parameter k enters only as z - k, shifting the field coordinate.
	    Pz1p = recurTopTE[p]*Math.exp(-(2.0*interfacePositions[p-1]-Ez)*gamma)*(1.0/gamma-z+k);
	    Pz1m = recurBottomTE[p]*Math.exp(-(Ez-2.0*interfacePositions[p])*gamma)*(z-k+1.0/gamma);
	    ee0p = Math.exp(-(2.0*thickness[p]+Ep)*gamma)*(z-k+1.0/gamma);
	    ee0m = Math.exp(-(2.0*thickness[p]-Ep)*gamma)*(z-k-1.0/gamma);
	    // funcx uses the permittivity-based coefficients with denomTE, and funcz the
	    // permeability-based ones with denomTM.
	    funcx = denomTE[p]*(Pz1p+recurTopTE[p]*recurBottomTE[p]*(ee0m+ee0p)-Pz1m);
		
	    Pz0p = recurTopTM[p]*Math.exp(-(2.0*interfacePositions[p-1]-Ez)*gamma)*(1.0/gamma-z+k);
	    Pz0m = recurBottomTM[p]*Math.exp(-(Ez-2.0*interfacePositions[p])*gamma)*(z-k+1.0/gamma);
	    ee1p = Math.exp(-(2.0*thickness[p]+Ep)*gamma)*(1.0/gamma+z-k); 
	    ee1m = Math.exp(-(2.0*thickness[p]-Ep)*gamma)*(1.0/gamma-z+k); 
	    funcz = denomTM[p]*(Pz0p+recurTopTM[p]*recurBottomTM[p]*(ee1m-ee1p)-Pz0m);
	    // The sum is scaled by permeability[p]/gamma^2.
	    funcGazzx = (funcx+funcz)*permeability[p]/gamma/gamma;

	}
	else {
	  System.out.print("Sorry. This case cannot be dealt with at this stage\n");
	  System.exit(1);
	}
	return funcGazzx;
    }


    //direct term of Gazz when zs2 > zf2
    private static double freeSpaceKernelMinus(double x, double y, double z, double zprime)
    {
	// Direct term when the source end y lies above the field end x. It decays as exp(-gamma*(y-x))
	// and is undefined at gamma = 0, so callers skip the first sample.
	return (- ((y-zprime)*(x-z)-(y-zprime)/gamma+(x-z)/gamma-1.0/gamma/gamma)
		* Math.exp(-gamma*(y-x))
		/gamma/gamma);
    }
    

    //direct term of Gazz when zs2 < zf2
    private static double freeSpaceKernelPlus(double x, double y, double z, double zprime)
    {
	// For y below x, the exponent gamma*(y-x) is negative, so both variants decay with |y-x|.
	return (-((y-zprime)*(x-z)+(y-zprime)/gamma-(x-z)/gamma-1.0/gamma/gamma)
		*Math.exp(gamma*(y-x))
		/gamma/gamma);
    }
	    
//form G using GPOF technique
    private static ExponentialTerm[] computeGreensFull(double zf1, double zf2, double zs1, 
						double zs2, int p,int  i,
						int component,
						double tmax1, double tmax2, int order,
						double z, double zprime)
    /* component selects one of the five Green's functions
     * 0, 1, 2, 3, 4 = Gaxx, Gazx, Gazz, Gvx, Gvz.
     * The spectrum is sampled at gamma = m*tmax2; tmax1 is not used.
     */
    {
	// One sample per spectral point. main chooses tmax2 so that m = 99 lands on gamma_max.
	Z GKernel[] = new Z[100];
	double factor = 1.0;
	// Only component 1 uses this offset, to keep gamma away from 0 where offsetKernelTM divides by
	// it; its effect is removed from the fitted coefficients after the fit.
	double mu = 0.01;           // sampling offset for Gazx
	Z temp = new Z(zero);

	for(int m = 0; m < 100; m++) {
	    
	    gamma = tmax2*m;

	    if (component == 1) {
		// For Gazx, m = 0 samples at 0.01*tmax2 instead of 0.
		gamma = tmax2*(m+mu);
	    }

	    // Must follow the gamma assignment, because every kernel below reads the arrays it
	    // refreshes.
	    computeCoefficients();

	    switch(component) {
    //Gaxx
	    case 0: {
		double gaxx;
		// Same layer: images off the top and bottom interfaces plus the two double-bounce paths.
		if (i == p) {
		    double topImage = recurTopTM[i]
			*Math.exp(-(2.0*interfacePositions[i-1]-zf1-zs1)*gamma);
		    double bottomImage = recurBottomTM[i]
			*Math.exp(-(zf1+zs1-2.0*interfacePositions[i])*gamma);
		    double multiImage = recurTopTM[i]*recurBottomTM[i]
			*(Math.exp(-(2.0*thickness[i]+zf1-zs1)*gamma)
			  + Math.exp(-(2.0*thickness[i]-zf1+zs1)*gamma));
		    gaxx = denomTM[i]*(topImage + bottomImage + multiImage)*permeability[i];
		}
		else {
		    // Different layers. The source part is the decay from zs1 up to the top of layer i
		    // plus its bottom reflection. The field part is the decay from the bottom of layer p
		    // up to zf1 plus its top reflection. The packed top kernel of the pair links them.
		    double sourceFactor = Math.exp(-(interfacePositions[i-1]-zs1)*gamma) 
			+ recurBottomTM[i]
			*Math.exp(-(zs1+interfacePositions[i-1]-2.0*interfacePositions[i])*gamma);
		    double fieldFactor = Math.exp(-(zf1-interfacePositions[p])*gamma)
			+ recurTopTM[p]
			*Math.exp(-(2.0*interfacePositions[p-1]-interfacePositions[p]-zf1)*gamma);
		    int index = triangularIndex(i, p, layerCount);
		    gaxx = permeability[i]*kernelTopTM[index]*denomTM[i]*sourceFactor*fieldFactor;
		}
		// Components 0 and 3 are not normalised; factor stays 1.0 for them.
		GKernel[m] = new Z(gaxx, 0.0);
	    break;
	    }
    
    //Gazx
	    case 1:
		// Difference of the kernel at the two field ends zf2 and zf1, with the field coordinate z
		// passed as the offset k.
		GKernel[m] = new Z(offsetKernelTM(p, i, zf2, zs1, z) 
				 - offsetKernelTM(p, i, zf1, zs1, z), 0.0); 

		// Normalisation: factor comes from the first nonzero of samples 0 and 1 and is then kept.
		// A first sample of 4.0 gives factor 0.25, so the fitted data start at 1.0, and the
		// coefficients are multiplied back by 4.0 before returning. A zero first sample stays zero
		// under factor 1.0.
		if ((m==0)&&((GKernel[m].re == 0.0))) {
		    factor = 1.0;
		} else if ((m==0)&&((GKernel[m].re != 0.0))) {
		    factor = 1.0/GKernel[m].re;
		} else if ((m ==1)&&(GKernel[0].re == 0.0)) {
		    factor = 1.0/GKernel[m].re;
		}
	
		GKernel[m] = new Z(GKernel[m].re*factor, 0.0);

	    break; 
    
    //Gazz
	    case 2: {
		// Four-corner combination over the field interval [zf1, zf2] and the source interval [zs1,
		// zs2]: matching ends add and mixed ends subtract.
		double g11 = diagonalKernel(p, i, zf1, zs1, z, zprime);
		double g12 = diagonalKernel(p, i, zf1, zs2, z, zprime);
		double g21 = diagonalKernel(p, i, zf2, zs1, z, zprime);
		double g22 = diagonalKernel(p, i, zf2, zs2, z, zprime);
		GKernel[m] = new Z(g11 + g22 - g12 - g21, 0.0); 

		// The direct term divides by gamma, so it is left out of the gamma = 0 sample.
		if (m != 0) {
		    double unitpnt;
		    // The branch follows the order of zs2 and zf2: the source end above, below, or level
		    // with the field end, each with its own closed form.
		    if ( zs2 > zf2) {
			unitpnt = freeSpaceKernelMinus(zf2, zs2, z, zprime) 
			    + freeSpaceKernelMinus(zf1, zs1, z, zprime)
			    - freeSpaceKernelMinus(zf1, zs2, z, zprime)
			    - freeSpaceKernelMinus(zf2, zs1, z, zprime);
		    }
		    else if( zs2 < zf2) {
			unitpnt = freeSpaceKernelPlus(zf2, zs2, z, zprime) 
			    + freeSpaceKernelPlus(zf1, zs1, z, zprime)
			    - freeSpaceKernelPlus(zf1, zs2, z, zprime)
			    - freeSpaceKernelPlus(zf2, zs1, z, zprime);
		    }
		    else {
			// Closed form for zs2 equal to zf2, as when a segment is paired with itself, where
			// neither one-sided exponential covers the whole range.
			unitpnt = ((zf2*zf2*zf2-zf1*zf1*zf1)/3.0 
				   - (z+zprime)*(zf2*zf2-zf1*zf1)/2.0
				   + z*zprime*(zf2-zf1))*2.0/gamma
			    - ((zf2-z)*Math.exp(-gamma*(zs2-zf2))
			       -(zf1-z)*Math.exp(-gamma*(zs2-zf1)))
			    *(zs2-zprime)/gamma/gamma
			    + (Math.exp(-gamma*(zs2-zf2))-Math.exp(-gamma*(zs2-zf1)))
			    *(zs2-zprime)/gamma/gamma/gamma
			    - ((zf2-z)*Math.exp(-gamma*(zs2-zf2))
			       -(zf1-z)*Math.exp(-gamma*(zs2-zf1)))
			    /gamma/gamma/gamma
			    + (Math.exp(-gamma*(zs2-zf2))
			       -Math.exp(gamma*(zs1-zf2))
			       -Math.exp(-gamma*(zs2-zf1))
			       +Math.exp(gamma*(zs1-zf1)))
			    /gamma/gamma/gamma/gamma
			    + ((zf2-z)*Math.exp(gamma*(zs1-zf2))
			       -(zf1-z)*Math.exp(gamma*(zs1-zf1)))
			    *(zs1-zprime)/gamma/gamma
			    + (Math.exp(gamma*(zs1-zf2))
			       -Math.exp(gamma*(zs1-zf1)))
			    *(zs1-zprime)/gamma/gamma/gamma
			    - ((zf2-z)*Math.exp(gamma*(zs1-zf2))
			       -(zf1-z)*Math.exp(gamma*(zs1-zf1)))
			    /gamma/gamma/gamma;
		    }         
		    // Z.Plus(a, b) stores a + b in the receiver, so the direct term, scaled by the source
		    // layer's permeability, is added in place.
		    GKernel[m].Plus(GKernel[m], new Z(unitpnt*permeability[i], 0.0));
		}
			
		if ((m==0)&&(GKernel[m].re == 0.0)) {
		    factor = 1.0;
		} else if ((m==0)&&(GKernel[m].re != 0.0)) {
		    factor = 1.0/GKernel[m].re;
		} else if ((m ==1)&&(GKernel[0].re == 0.0)) {
		    factor = 1.0/GKernel[m].re;
		}
		GKernel[m] = new Z(GKernel[m].re*factor, 0.0);
	    break;     
	    }

    //Gvx
	    case 3: {
		// The same layout as Gaxx, built on the permittivity-based coefficients.
		double Ez = zf1+zs1;
		double Ep = zf1-zs1;
		double gvx;
		if (i == p) {
		    double top = recurTopTE[i]*Math.exp(-(2.0*interfacePositions[i-1]-Ez)*gamma);
		    double bottom = recurBottomTE[i]*Math.exp(-(Ez-2.0*interfacePositions[i])*gamma);
		    double multi = recurTopTE[i]*recurBottomTE[i]
			*(Math.exp(-(2.0*thickness[i]+Ep)*gamma) + Math.exp(-(2.0*thickness[i]-Ep)*gamma));
		    // Here the double-bounce term is subtracted and the result is divided by permittivity
		    // with a minus sign.
		    gvx = -(denomTE[i]*(top + bottom - multi))/permittivity[i];
		}
		else {
		    double sourceFactor = Math.exp(-(interfacePositions[i-1]-zs1)*gamma)
			- recurBottomTE[i]
			*Math.exp(-(zs1+interfacePositions[i-1]-2.0*interfacePositions[i])*gamma);
		    double fieldFactor = Math.exp(-(zf1-interfacePositions[p])*gamma)
			- recurTopTE[p]
			*Math.exp(-(2.0*interfacePositions[p-1]-interfacePositions[p]-zf1)*gamma);
		    int index = triangularIndex(i, p, layerCount);
		    gvx = kernelTopTE[index]*denomTE[i]*sourceFactor*fieldFactor/permittivity[i];
		}
		GKernel[m] = new Z(gvx, 0.0);
	    break;
	    }
	    
    //Gvz
	    case 4:
		// Four-corner combination of mixedTermTE over the field and source intervals.
		GKernel[m] = new Z(mixedTermTE(p, i, zf1, zs1)
				   + mixedTermTE(p, i, zf2, zs2)
				   - mixedTermTE(p, i, zf1, zs2)
				   - mixedTermTE(p, i, zf2, zs1), 0.0); 

		// The direct term added for m != 0 is chosen by the same zs2-versus-zf2 order as in Gazz.
		if (m != 0) {
		    double unitpnt;
		    if ( zs2 > zf2) {
			unitpnt = (Math.exp(-gamma*(zs2-zf2))
				   + Math.exp(-gamma*(zs1-zf1))
				   - Math.exp(-gamma*(zs2-zf1))
				   - Math.exp(-gamma*(zs1-zf2)))
			    *(-1.0/permittivity[i]/gamma/gamma);
		    }
		    else if( zs2 < zf2) {
			unitpnt = (Math.exp(-gamma*(zf2-zs2))
				   + Math.exp(-gamma*(zf1-zs1))
				   - Math.exp(-gamma*(zf2-zs1))
				   - Math.exp(-gamma*(zf1-zs2)))
			    *(-1.0/permittivity[i]/gamma/gamma);
		    }
		    else {
			unitpnt = (2.0*(zf2-zf1)/gamma
				   + (Math.exp(-gamma*(zf2-zs1))-Math.exp(-gamma*(zf1-zs1)))/gamma/gamma
				   - (Math.exp(-gamma*(zs2-zf2))-Math.exp(-gamma*(zs2-zf1)))/gamma/gamma)
			    *(1.0/permittivity[i]);
		    }         
		    GKernel[m].Plus(GKernel[m], new Z(unitpnt, 0.0));
		}

		// Drops any imaginary part before normalising.
		GKernel[m] = new Z(GKernel[m].re, 0.0);

		if ((m==0)&&((GKernel[m].re == 0.0))) {
		    factor = 1.0;
		} else if ((m==0)&&((GKernel[m].re != 0.0))) {
		    factor = 1.0/GKernel[m].re;
		} else if ((m ==1)&&(GKernel[0].re == 0.0)) {
		    factor = 1.0/GKernel[m].re;
		}
		
		GKernel[m] = new Z(GKernel[m].re*factor, 0.0);

	    break;
	    	
 	    // A component outside 0..4 ends the run.
 	    default: System.out.print("No such component: compindex is from 0 to 4!/n");
	    System.exit(1); 
	    break;
	    }
	    
	}

	// Keeps the normalised samples for the error table, apart from the objects handed to GPOF0.
	Z[] beta0 = new Z[100];
    for(int m=0; m< 100; m++) {
      beta0[m] = new Z(GKernel[m]);
    }
    
    // fit the samples with a sum of complex exponentials
    GPOF0 gpof = new GPOF0(); 

    // Samples are spaced 1 in index units, so the fitted exponents are per sample and are
    // converted to per-gamma below.
    gpof.setSampleInterval(1.0);
    GPOF0.setMode(1);
       
    for(int m=0; m< 100; m++) {
      gpof.addSample(GKernel[m]);
    }
    // The pole count comes from the caller; main passes -1 for Gaxx and 6 elsewhere.
    GPOF0.setPoleCount(order);

    // Here each term's exponent goes to beta00 and its coefficient to alpha0; the names swap in
    // the arrays built next.
    ExponentialTerm[]  Exterm1 = gpof.getTerms();
    int M = Exterm1.length;
    Z[] alpha0 = new Z[M];
    Z[] beta00 = new Z[M];
    System.out.print("For " + componentNames[component] + ", zf = " + zf1 + ", zs = " + zs1 + "\n");
    System.out.print("GPOF outputs for " + componentNames[component] + " are:\n");
    for(int k = 0; k< M; k++){
       beta00[k] = Exterm1[k].getExponent();
       alpha0[k] = Exterm1[k].getCoefficient();
       System.out.println("(" + alpha0[k].re + "," + alpha0[k].im + "), (" + beta00[k].re +"," + beta00[k].im +")");
    }

    //Recalculate factors for all components 
    Z[] beta = new Z[M]; 
    Z[] alpha = new Z[M];
    for (int k = 0; k < M; k++) {
	
	beta[k] = new Z(alpha0[k]);

	Z factor2 = new Z();
	// exp(-mu*s) removes the sampling offset. Sample n sat at gamma = tmax2*(n+mu), so c*exp(s*n)
	// = c*exp(-mu*s)*exp(s*gamma/tmax2).
	factor2.Times(beta00[k], new Z(-mu, 0.0));

	if (component == 1) {
	    // undo the sampling offset used for Gazx
	    beta[k].Times(alpha0[k], complexExp(factor2));
	}
	// Turns the per-sample exponent s into a decay rate in gamma. Since gamma = tmax2*m, exp(s*m)
	// = exp(-alpha*gamma) with alpha = -s/tmax2; s = -0.5 and tmax2 = 0.01 give alpha = 50.
	double E = -beta00[k].re/tmax2;
	double Ep = -beta00[k].im/tmax2;
	alpha[k] = new Z(E, Ep);
    }
    System.out.print("gama     Spectrum samples           GPOF approximations         M.S. error\n" );

    Z[] GPOFapproximation = new Z[100];
    // Rebuilds each sample point from the terms and prints gamma, the sample, the approximation
    // and the magnitude of their difference.
    for(int m = 0; m < 100; m++) {
	gamma = tmax2*m;
	Z s0 = new Z(zero);

	for (int k = 0; k < M; k++) {
	    Z factor2 = new Z(-gamma*alpha[k].re, -gamma*alpha[k].im);
	    // temp is reused: Times overwrites it for each term, then Plus adds it into s0.
	    temp.Times(beta[k], complexExp(factor2));
	    s0.Plus(s0, temp);
	}
	GPOFapproximation[m] = new Z(s0);

	double error = (GPOFapproximation[m].re - beta0[m].re)
	    *(GPOFapproximation[m].re - beta0[m].re)
	    + (GPOFapproximation[m].im - beta0[m].im)
	    *(GPOFapproximation[m].im - beta0[m].im);

	System.out.print(gamma +", "+(beta0[m]).re +", "+(beta0[m]).im 
		     + ", " + (GPOFapproximation[m]).re +", "+(GPOFapproximation[m]).im 
		     + ", " + Math.pow(error, 0.5) +"\n");

    }
    ExponentialTerm[] exterm = new ExponentialTerm[M];
    for(int k=0; k< M; k++) {
      // Runs after the error table, which compares on the normalised scale; multiplying by
      // 1/factor restores the true amplitude.
      beta[k].Times(new Z(1.0/factor, 0.0), beta[k]);
      exterm[k] = new ExponentialTerm(beta[k], alpha[k]);
    }
    
    return exterm; 
}  

/*
 * computeGreensReduced -- Gvx (component 3) or Gvz (component 4) over a
 * vertical segment. The spectrum is sampled at gamma = m*tmax2; tmax1 is not used.
 */
private static ExponentialTerm[] computeGreensReduced(double zf1, double zf2, double zs1, 
						double zs2, int p,int  i,
						int component,
						double tmax1, double tmax2)
{
	Z GKernel[] = new Z[100];
    // Takes the value chosen by the normalisation in the loop and is undone on the coefficients at
    // the end.
    double factor = 1.0;
	Z temp = new Z(zero);

	for(int m = 0; m < 100; m++) {
	    	    
	    gamma = tmax2*m;
	     
	    computeCoefficients();

	    switch(component) {

	    case 3:

		// Field interval [zf1, zf2] against the single source point zs1, as the difference of the
		// kernel at the two field ends.
		GKernel[m] = new Z(sourceTermTE(p, i, zf2, zs1)
	      	    		   -sourceTermTE(p, i, zf1, zs1),0.0);
		
	    	if (m != 0) {
	    	    double unitpnt;
	    	    // z falls downward and main passes the segment bottom as zf1. zf1 >= zs1 means the
	    	    // whole interval is at or above the source, and zf2 <= zs1 means at or below.
	    	    // Otherwise the source is inside and the interval splits at zs1, giving the 2 - e
	    	    // - e form; zf1 = -1, zf2 = 1, zs1 = 0 takes the third branch.
	    	    if (zf1>=zs1) {
	    		unitpnt = ( Math.exp(-gamma*(zf2-zs1))
	    			    - Math.exp(-gamma*(zf1-zs1)))
	    		    *(-1.0/permittivity[i]/gamma);

	    	    } else if (zf2<=zs1) {
	    		unitpnt = ( Math.exp(-gamma*(zs1-zf2))
	    			    - Math.exp(-gamma*(zs1-zf1)))
	    		    *(1.0/permittivity[i]/gamma);
		
	    	    } else {
	    		unitpnt = ((2.0 - Math.exp(-gamma*(zs1-zf1)) - Math.exp(-gamma*(zf2-zs1)))
	    			   /gamma)
	    		    *(1.0/permittivity[i]);
	    	    }
	    	    GKernel[m].Plus(GKernel[m], new Z(unitpnt, 0.0));
	    	}
	           
		if ((m==0)&&(GKernel[m].re == 0.0)) {
		    factor = 1.0;
		} else if ((m==0)&&(GKernel[m].re != 0.0)) {
		    factor = 1.0/GKernel[m].re;
		} else if ((m ==1)&&(GKernel[0].re == 0.0)) {
		    factor = 1.0/GKernel[m].re;
		}
		
		GKernel[m] = new Z(GKernel[m].re*factor, 0.0);
	    break;
	    
	    case 4:

		// Component 4 fixes the field point zf1 and takes the difference over the source ends zs2
		// and zs1.
		GKernel[m] = new Z(shiftedTermTE(p, i, zf1, zs2)
	      	    		   -shiftedTermTE(p, i, zf1, zs1),0.0); 
		
	    	if (m != 0) {
	    	    double unitpnt;
	    	    // The same three placements as above, with the roles of the field and source
	    	    // swapped.
	    	    if (zs1>=zf1) {
	    		unitpnt = ( Math.exp(-gamma*(zs2-zf1))
	    			    - Math.exp(-gamma*(zs1-zf1)))
	    		    *(-1.0/permittivity[i]/gamma);

	    	    } else if (zs2<=zf1) {
	    		unitpnt = ( Math.exp(-gamma*(zf1-zs2))
	    			    - Math.exp(-gamma*(zf1-zs1)))
	    		    *(1.0/permittivity[i]/gamma);
		
	    	    } else {
	    		unitpnt = ((2.0 - Math.exp(-gamma*(zf1-zs1)) - Math.exp(-gamma*(zs2-zf1)))
	    			   /gamma)
	    		    *(1.0/permittivity[i]);
	    	    }
	    	    GKernel[m].Plus(GKernel[m], new Z(unitpnt, 0.0));
	    	}

		if ((m==0)&&(GKernel[m].re == 0.0)) {
		    factor = 1.0;
		} else if ((m==0)&&(GKernel[m].re != 0.0)) {
		    factor = 1.0/GKernel[m].re;
		} else if ((m ==1)&&(GKernel[0].re == 0.0)) {
		    factor = 1.0/GKernel[m].re;
		}
		
		GKernel[m] = new Z(GKernel[m].re*factor, 0.0);
	 
	    	break;
	    	
 	    // Only components 3 and 4 set samples.
 	    default: break;
		
	    }


	}
	    Z[] beta0 = new Z[100];
	    for(int m=0; m< 100; m++) {
		beta0[m] = new Z(GKernel[m]);
	    }
    
    // fit the samples with a sum of complex exponentials
    GPOF0 gpof = new GPOF0(); 

    gpof.setSampleInterval(1.0);
    GPOF0.setMode(1);
    // The pole count is fixed at 50 here rather than taken from the caller.
    int order = 50;
    GPOF0.setPoleCount(order);
       
    for(int m=0; m< 100; m++) {
       gpof.addSample(GKernel[m]);
    }
  
    ExponentialTerm[]  Exterm1 = gpof.getTerms();
      
    int M = Exterm1.length;
    Z[] beta00 = new Z[M]; 
    Z[] alpha0 = new Z[M];
    Z[] beta1 = new Z[M]; 
    Z[] alpha1 = new Z[M];
   
    for(int q = 0; q< M; q++){
       // The naming is reversed from computeGreensFull: alpha0 holds exponents and beta00 holds
       // coefficients.
       alpha0[q] = Exterm1[q].getExponent();
       beta00[q] = Exterm1[q].getCoefficient();
    }

    for(int q = 0; q< M; q++)  {
	beta1[q] = new Z(beta00[q]);
	// The same per-sample to per-gamma conversion, alpha = -s/tmax2.
	double E = -alpha0[q].re/tmax2; 
	double Ep = -alpha0[q].im/tmax2;
	alpha1[q] = new Z(E, Ep);
    }

    System.out.print("gama     Spectrum samples           GPOF approximations         M.S. error\n" );

    Z[] GPOFapproximation = new Z[100];
    for(int m = 0; m < 100; m++) {
	gamma = tmax2*m;
	Z s0 = new Z(zero);

	for (int q = 0; q < M; q++) {
	    Z factor2 = new Z(-gamma*alpha1[q].re, -gamma*alpha1[q].im);
	    temp.Times(beta1[q], complexExp(factor2));
	    s0.Plus(s0, temp);
	}
	// s0 is created anew for each m, so storing it directly does not share it between entries.
	GPOFapproximation[m] = s0;

	double error = (GPOFapproximation[m].re - beta0[m].re)
	    *(GPOFapproximation[m].re - beta0[m].re)
	    + (GPOFapproximation[m].im - beta0[m].im)
	    *(GPOFapproximation[m].im - beta0[m].im);

	System.out.print(gamma +"   "+(beta0[m]).re +"+j"+(beta0[m]).im 
		     + "  " + (GPOFapproximation[m]).re +"+j"+(GPOFapproximation[m]).im 
		     + "  " + Math.pow(error, 0.5) +"\n");

    }
    ExponentialTerm[] exterm = new ExponentialTerm[M];
    for(int q=0; q< M; q++) {
       // Restores the amplitude scaled away by the normalisation.
       beta1[q].Times(new Z(1.0/factor, 0.0), beta1[q]);
       exterm[q] = new ExponentialTerm(beta1[q], alpha1[q]);
    }
      
    return exterm;
    
}

public static void main (String[]  argv) {

    int refLayer = 0;      // index of the interface placed at z = 0
    // The via count from vd_settings; zero skips every segment-based component.
    int Num_VD = 0;
    int Nz_ele = 0;
    double avgThickness = 0.0;
    double[] z_vd = null;
    // The segment end passed to the kernels as z and zprime for the Gazz corners and the Gazx
    // ends.
    double zfPoint = 0.0, zsPoint = 0.0;

      System.out.print("************************************************************\n");
      System.out.print("The following print-outs are generated by executing\n");
      System.out.print("java zimage2");
      for (int count = 0; count < argv.length; count++) {
         System.out.print(" " + argv[count]);
      }
      System.out.print("\n");
      System.out.print("************************************************************\n");
      System.out.print("\n");

    // Files are read from and written to the working directory.
    String stackup = "stackup";
    String Gaxx = "Gaxx.image";
    String Gvx = "Gvx.image";
    String Gazx = "Gazx.image";
    String Gazz = "Gazz.image";
    String Gvz = "Gvz.image";
    String vdSettings = "vd_settings";

    try {
	BufferedReader reader = new BufferedReader(new FileReader(stackup));
	// The first line is the number of layers; the arrays get two extra slots for the half-spaces.
	layerCount = Integer.valueOf(reader.readLine().trim());
	permittivity = new double[layerCount+2];
	permeability = new double[layerCount+2];
	thickness = new double[layerCount+2];
	pecLayer = new int[layerCount+2];
	for (int k = 0; k <= layerCount+1; k++) {
	    pecLayer[k] = 0;
	}
	double totalThickness = 0.0;
	for (int k = 1; k <= layerCount; k++) {
	    // Each layer line holds an index, permittivity, permeability and thickness in mils. The
	    // index from the file, not the loop counter, picks the slot.
	    StringTokenizer tokenizer = new StringTokenizer(reader.readLine());
	    int layer = Integer.valueOf(tokenizer.nextToken().trim());
	    double eps = Double.valueOf(tokenizer.nextToken().trim());
	    double mu = Double.valueOf(tokenizer.nextToken().trim());
	    double d = Double.valueOf(tokenizer.nextToken().trim());
	    permittivity[layer] = eps;
	    permeability[layer] = mu;
	    // 10 mil becomes 2.54e-4 m.
	    thickness[layer] = d*milInMeters;
	    totalThickness += thickness[layer];
	}
	// Averaged over layerCount; it sets the sampled gamma range below.
	avgThickness = totalThickness/layerCount;
	System.out.print("The average layer thickness is " + avgThickness + "\n");
	// Next come the number of PEC sheets, one interface index per line for each sheet, then the
	// reference interface index.
	pecLayerCount = Integer.valueOf(reader.readLine().trim());
	for (int k = 1; k <= pecLayerCount; k++) {
	    int layer = Integer.valueOf(reader.readLine().trim());
	    pecLayer[layer] = 1;
	}
	refLayer = Integer.valueOf(reader.readLine().trim());
	reader.close();
    }
    catch (Exception e) {
	// Any read or parse failure, including a missing file, prints the exception and exits with 1.
	System.out.println(e.toString());
	System.exit(1);
    }

    System.out.print("media beyond top/bottom boundaries are (eps0, mu0).\n\n");
    // The half-spaces get relative values 1.0 and thickness 1.0.
    permittivity[0] = 1.0;
    permeability[0] = 1.0;
    permittivity[layerCount+1] = 1.0;
    permeability[layerCount+1] = 1.0;
    thickness[0] = 1.0;
    thickness[layerCount+1] = 1.0;
    System.out.print("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
    System.out.print("There are " + layerCount + "dielectric layers\n");
    System.out.print("the extended stackup information is:\n");
    for (int k = 0; k <= layerCount+1; k++) {
	System.out.print(k + ": eps = " + permittivity[k] + ", mu = " + permeability[k]
			 + ", d = " + thickness[k] + " m");
	if (pecLayer[k] != 0) {
	    System.out.print(", and there's a PEC layer\n");
	}
	else {
	    System.out.print("\n");
	}
    }
    System.out.print("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
    System.out.print("\n");

    // interface positions relative to the reference interface
    interfacePositions = new double[layerCount+1];
    // Positions are built outward from the reference interface: downward by subtracting the
    // thickness of the layer below each interface, upward by adding that of the layer above.
    // refLayer 1 with thicknesses a, b gives h[0] = a, h[1] = 0, h[2] = -b.
    interfacePositions[refLayer] = 0.0;
    for (int k = refLayer+1; k <= layerCount; k++) {
	interfacePositions[k] = interfacePositions[k-1] - thickness[k];
    }
    for (int k = refLayer-1; k >= 0; k--) {
	interfacePositions[k] = interfacePositions[k+1] + thickness[k+1];
    }
    for (int k = 0; k <= layerCount; k++) {
	System.out.print("h[" + k + "] = " + interfacePositions[k] + "\n");
    }
    System.out.print("\n");

    // The coefficient arrays are 1-based, and only couplingTopTM writes slot 0. They must exist
    // before the first computeCoefficients call in BLOCK 3.
    reflTopTM = new double[layerCount+1];
    reflBottomTM = new double[layerCount+1];
    reflTopTE = new double[layerCount+1];
    reflBottomTE = new double[layerCount+1];
    recurTopTM = new double[layerCount+1];
    recurBottomTM = new double[layerCount+1];
    recurTopTE = new double[layerCount+1];
    recurBottomTE = new double[layerCount+1];
    couplingTopTM = new double[layerCount+1];
    couplingTopTE = new double[layerCount+1];
    couplingBottomTM = new double[layerCount+2];
    couplingBottomTE = new double[layerCount+1];
    denomTM = new double[layerCount+1];
    denomTE = new double[layerCount+1];
    // Four layers give 6 pairs, stored at indices 1..6.
    pairCount = layerCount*(layerCount-1)/2;
    kernelTopTM = new double[pairCount+1];
    kernelTopTE = new double[pairCount+1];
    kernelBottomTM = new double[pairCount+1];
    kernelBottomTE = new double[pairCount+1];

    if (verbose) {
	System.out.println("BLOCK 2");
    }

    try {
	BufferedReader reader = new BufferedReader(new FileReader(vdSettings));
	Num_VD = Integer.valueOf(reader.readLine().trim()).intValue();
	if (Num_VD != 0) {
	    // Only one line is read whatever Num_VD is. Its fourth and fifth tokens are z1 and z2 in
	    // mils; the other five are skipped.
	    StringTokenizer tokenizer = new StringTokenizer(reader.readLine());
	    tokenizer.nextToken();
	    tokenizer.nextToken();
	    tokenizer.nextToken();
	    double z1 = Double.valueOf(tokenizer.nextToken().trim());
	    double z2 = Double.valueOf(tokenizer.nextToken().trim());
	    tokenizer.nextToken();
	    tokenizer.nextToken();
	    System.out.print("Num_VD=" + Num_VD + ", z1=" + z1 + ", z2=" + z2 + "\n");
	    // milInMeters*|z1-z2| is the length in meters and the constants multiply it by 600. 100
	    // mil = 2.54e-3 m gives 1.524, and truncating plus one gives Nz_ele = 2.
	    double temp1 = milInMeters*Math.abs(z1-z2)*6E09/1E08*10.0;
	    Nz_ele = (int)temp1 + 1;
	    System.out.print("temp1=" + temp1 + "  Nz_ele=" + Nz_ele + "\n");
	    z_vd = new double[2*Nz_ele];
	    // Equal-length segments; 100 mil in 2 segments gives delta_z = 1.27e-3 m.
	    double delta_z = milInMeters*Math.abs(z1-z2)/Nz_ele;
	    System.out.print("delta_z=" + delta_z + "\n");
	    for (int k = 0; k < Nz_ele; k++) {
		// The even slot is the upper end and the odd slot the lower end, stepping down from z1. z1
		// = 0 gives [0, -1.27e-3], then [-1.27e-3, -2.54e-3].
		z_vd[2*k] = z1*milInMeters - k*delta_z;
		z_vd[2*k+1] = z1*milInMeters - k*delta_z - delta_z;
		System.out.print("z_vd[" + 2*k + "]=" + z_vd[2*k]
				 + ",z_vd[" + (2*k+1) + "]=" + z_vd[2*k+1] + "\n");
	    }
	}
	else {
	    System.out.print("\n----------------------------------------------------\n");
	    System.out.print(" No vertical discontinuity present in the structure\n");
	    Nz_ele = 0;
	}
	reader.close();
    }
    catch (Exception e) {
	System.out.println(e.toString());
	System.exit(1);
    }

    if (verbose) {
	System.out.println("BLOCK 3");
    }

    System.out.print("Computing DC Green's functions: Gaxx and Gvx.\n");
    int i0 = refLayer;
    int p0 = refLayer;
    // 100 samples at m*ki0 reach gamma_max exactly at m = 99; avgThickness 1e-4 m gives gamma_max
    // 5e4 and ki0 about 505.
    double ki0 = wavenumberScale/avgThickness/99.0;
    double gamma_max = wavenumberScale/avgThickness;
    System.out.print("ki0 = " + ki0 + " \n");
    System.out.print("Tmax1 = 0.0" + ", Tmax2 = 99.0" + ".\n");
    System.out.print("gamma_max = " + gamma_max + ".\n");

    try {
	PrintWriter GaxxWriter = new PrintWriter(new FileWriter(Gaxx));
	PrintWriter GvxWriter = new PrintWriter(new FileWriter(Gvx));

	// A reference at interface 0 sits on top of the stack, so layer 1 is used instead of the
	// half-space index.
	if (Math.abs(0.0 - interfacePositions[0]) <= 1e-10 && i0 == 0) {
	    i0 = 1;
	}
	if (Math.abs(0.0 - interfacePositions[0]) <= 1e-10 && p0 == 0) {
	    p0 = 1;
	}
	if (Math.abs(0.0 - interfacePositions[layerCount]) <= 1e-10 && i0 == layerCount+1) {
	    i0 = layerCount;
	}
	if (Math.abs(0.0 - interfacePositions[layerCount]) <= 1e-10 && i0 == layerCount+1) {
	    i0 = layerCount;
	}

	System.out.print("Green's function " + componentNames[0] + " (zf=0.0" + "+,zs=0.0"
			 + ") will be computed using p = " + p0 + ", i0 = " + i0 + "\n");
	ExponentialTerm[] GaxxTerms = computeGreensFull(0.0, 0.0, 0.0, 0.0, p0, i0, 0, 1.0, ki0, -1, 0.0, 0.0);
	int length = GaxxTerms.length;
	Z[] amplitudes = new Z[length];
	Z[] exponents = new Z[length];
	for (int k = 0; k < length; k++) {
	    amplitudes[k] = GaxxTerms[k].getCoefficient();
	    exponents[k] = GaxxTerms[k].getExponent();
	}
	GaxxWriter.print("0.0" + " 0.0" + "\n");
	// The record count includes an extra first row, a constant permeability[i0] with a zero
	// exponent, written ahead of the fitted rows numbered from 2.
	GaxxWriter.print((length+1) + "\n");
	GaxxWriter.print(" 1  " + permeability[i0] + "  0.0" + "  " + Math.abs(0.0) + "  0.0" + "\n");
	for (int k = 0; k < length; k++) {
	    GaxxWriter.print((k+2) + " " + amplitudes[k].re + "    " + amplitudes[k].im + "  "
			     + exponents[k].re + "  " + exponents[k].im + "\n");
	}
	GaxxWriter.close();

	System.out.print("Green's function " + componentNames[3] + " (zf=0.0" + ", zs=0.0"
			 + ") will be computed using p = " + p0 + ", i0 = " + i0 + "\n");
	ExponentialTerm[] GvxTerms = computeGreensFull(0.0, 0.0, 0.0, 0.0, p0, i0, 3, 1.0, ki0, 6, 0.0, 0.0);
	int length1 = GvxTerms.length;
	Z[] amplitudes1 = new Z[length1];
	Z[] exponents1 = new Z[length1];
	for (int k = 0; k < length1; k++) {
	    amplitudes1[k] = GvxTerms[k].getCoefficient();
	    exponents1[k] = GvxTerms[k].getExponent();
	}
	GvxWriter.print("0.0" + " 0.0" + "\n");
	GvxWriter.print((length1+1) + "\n");
	// As for Gaxx, a constant first row, here 1/permittivity[i0], precedes the fitted rows.
	GvxWriter.print("1  " + 1.0/permittivity[i0] + "  0.0" + "  " + Math.abs(0.0) + "  0.0" + "\n");
	for (int k = 0; k < length1; k++) {
	    GvxWriter.print((k+2) + "  " + amplitudes1[k].re + "  " + amplitudes1[k].im + "  "
			    + exponents1[k].re + "  " + exponents1[k].im + "\n");
	}

	if (verbose) {
	    System.out.println("BLOCK 4");
	}

	// Segment components run only when vd_settings listed a via. GvxWriter is still open so the
	// loop below can append per-segment Gvx records.
	if (Num_VD != 0) {
	    PrintWriter GazxWriter = new PrintWriter(new FileWriter(Gazx));
	    PrintWriter GazzWriter = new PrintWriter(new FileWriter(Gazz));
	    PrintWriter GvzWriter = new PrintWriter(new FileWriter(Gvz));

	    // Gvz between each via segment and the reference point
	    for (int seg = 0; seg < Nz_ele; seg++) {
		double zTop = z_vd[2*seg];
		double zBottom = z_vd[2*seg+1];
		int fieldLayer = 0;
		// The segment's layer is the last layer whose interfaces enclose both ends within 1e-10. A
		// segment crossing an interface finds none and ends the run.
		for (int layer = 1; layer <= layerCount; layer++) {
		    if (zTop <= interfacePositions[layer-1] + 1e-10
			&& zBottom >= interfacePositions[layer] - 1e-10) {
			fieldLayer = layer;
		    }
		}
		if (fieldLayer == 0) {
		    System.out.print(" Error in via divide. At this stage the via can only be within one layer.\n");
		    System.exit(1);
		}
		int pRef = refLayer;
		if (Math.abs(0.0 - interfacePositions[0]) <= 1e-10 && pRef == 0) {
		    pRef = 1;
		}
		System.out.print(componentNames[4] + "(zf=0.0" + ",zs=" + zBottom + "~" + zTop
				 + ") will be\n computed using p = " + pRef + ", i0 = " + fieldLayer + "\n");
		System.out.print("Ts=1.0" + ", ki0=" + ki0 + "\n");
		// The field point is fixed at z = 0 and the source interval spans the segment.
		// shiftedTermTE ends the run unless pRef and fieldLayer are the same layer.
		ExponentialTerm[] terms = computeGreensReduced(0.0, 0.0, zBottom, zTop, pRef, fieldLayer, 4, 1.0, ki0);
		int length2 = terms.length;
		Z[] amplitudes2 = new Z[length2];
		Z[] exponents2 = new Z[length2];
		for (int k = 0; k < length2; k++) {
		    amplitudes2[k] = terms[k].getCoefficient();
		    exponents2[k] = terms[k].getExponent();
		}
		// Each record is the segment's bottom and top, the term count, then one numbered row per
		// term.
		GvzWriter.print(zBottom + "  " + zTop + "\n");
		GvzWriter.print(length2 + "\n");
		for (int k = 0; k < length2; k++) {
		    GvzWriter.print((k+1) + "  " + amplitudes2[k].re + "  " + amplitudes2[k].im + "  "
				    + exponents2[k].re + "  " + exponents2[k].im + "\n");
		}
	    }

	    for (int seg = 0; seg < Nz_ele; seg++) {
		double zTop = z_vd[2*seg];
		double zBottom = z_vd[2*seg+1];
		int fieldLayer = 0;
		for (int layer = 1; layer <= layerCount; layer++) {
		    if (zTop <= interfacePositions[layer-1] + 1e-10
			&& zBottom >= interfacePositions[layer] - 1e-10) {
			fieldLayer = layer;
		    }
		}
		if (fieldLayer == 0) {
		    System.out.print(" Error in via divide. At this stage the via can only be within one layer.\n");
		    System.exit(1);
		}

		// couplings between this segment and every other segment
		for (int src = 0; src < Nz_ele; src++) {
		    // For each (seg, src) pair come four Gazz fits, one per pair of ends, then one Gvz
		    // fit, so Nz_ele segments give 5*Nz_ele^2 fits here.
		    double srcTop = z_vd[2*src];
		    double srcBottom = z_vd[2*src+1];
		    int srcLayer = 0;
		    for (int layer = 1; layer <= layerCount; layer++) {
			if (srcTop <= interfacePositions[layer-1] + 1e-10
			    && srcBottom >= interfacePositions[layer] - 1e-10) {
			    srcLayer = layer;
			}
		    }
		    if (srcLayer == 0) {
			System.out.print(" Error in via divide. At this stage the via can only be within one layer.\n");
			System.exit(1);
		    }
		    // The corners are top/top, top/bottom, bottom/top and bottom/bottom; they become z and
		    // zprime in diagonalKernel and in the direct terms.
		    for (int corner = 0; corner < 4; corner++) {
			switch (corner) {
			case 0:
			    zfPoint = zTop;
			    zsPoint = srcTop;
			    break;
			case 1:
			    zfPoint = zTop;
			    zsPoint = srcBottom;
			    break;
			case 2:
			    zfPoint = zBottom;
			    zsPoint = srcTop;
			    break;
			case 3:
			    zfPoint = zBottom;
			    zsPoint = srcBottom;
			    break;
			default:
			    break;
			}
			System.out.print(zBottom + "  " + zTop + "  " + srcBottom + " " + srcTop
					 + "  " + zfPoint + "  " + zsPoint + "\n");
			System.out.print("Ts=1.0" + ", ki0=" + ki0 + "\n");
			// diagonalKernel ends the run unless fieldLayer equals srcLayer.
			ExponentialTerm[] terms = computeGreensFull(zBottom, zTop, srcBottom, srcTop,
								    fieldLayer, srcLayer, 2, 1.0, ki0, 6,
								    zfPoint, zsPoint);
			int length2 = terms.length;
			Z[] amplitudes2 = new Z[length2];
			Z[] exponents2 = new Z[length2];
			for (int k = 0; k < length2; k++) {
			    amplitudes2[k] = terms[k].getCoefficient();
			    exponents2[k] = terms[k].getExponent();
			}
			// The header lists the source segment first, then the field segment and the corner.
			GazzWriter.print(srcBottom + "  " + srcTop + "  " + zBottom + "  " + zTop
					 + "  " + zfPoint + "  " + zsPoint + "\n");
			GazzWriter.print(length2 + "\n");
			for (int k = 0; k < length2; k++) {
			    GazzWriter.print((k+1) + "    " + amplitudes2[k].re + "  " + amplitudes2[k].im + "  "
					     + exponents2[k].re + "  " + exponents2[k].im + "\n");
			}
		    }
		    System.out.print(componentNames[4] + "(zf=" + zBottom + "~" + zTop + ",zs=" + srcBottom
				     + "~" + srcTop + ") will be\n computed using p = " + fieldLayer
				     + ", i0 = " + srcLayer + "\n");
		    System.out.print("Ts=1.0" + ", ki0=" + ki0 + "\n");
		    ExponentialTerm[] terms = computeGreensFull(zBottom, zTop, srcBottom, srcTop,
								fieldLayer, srcLayer, 4, 1.0, ki0, 6, 0.0, 0.0);
		    int length2 = terms.length;
		    Z[] amplitudes2 = new Z[length2];
		    Z[] exponents2 = new Z[length2];
		    for (int k = 0; k < length2; k++) {
			amplitudes2[k] = terms[k].getCoefficient();
			exponents2[k] = terms[k].getExponent();
		    }
		    GvzWriter.print(srcBottom + "  " + srcTop + "  " + zBottom + "  " + zTop + "\n");
		    GvzWriter.print(length2 + "\n");
		    for (int k = 0; k < length2; k++) {
			GvzWriter.print((k+1) + "  " + amplitudes2[k].re + "  " + amplitudes2[k].im + "    "
					+ exponents2[k].re + "  " + exponents2[k].im + "\n");
		    }
		}

		int pRef = refLayer;
		if (Math.abs(0.0 - interfacePositions[0]) <= 1e-10 && pRef == 0) {
		    pRef = 1;
		}
		System.out.print(componentNames[3] + "(zf=" + zBottom + "~" + zTop + ",zs=0.0"
				 + ") will be\n computed using p = " + fieldLayer + ", i0 = " + pRef + "\n");
		System.out.print("Ts=1.0" + ", ki0=" + ki0 + "\n");
		// The field interval spans the segment and the source point is at 0; these records follow
		// the reference Gvx record in the same file.
		ExponentialTerm[] GvxSegment = computeGreensReduced(zBottom, zTop, 0.0, 0.0, fieldLayer, pRef, 3, 1.0, ki0);
		int length2 = GvxSegment.length;
		Z[] amplitudes2 = new Z[length2];
		Z[] exponents2 = new Z[length2];
		for (int k = 0; k < length2; k++) {
		    amplitudes2[k] = GvxSegment[k].getCoefficient();
		    exponents2[k] = GvxSegment[k].getExponent();
		}
		GvxWriter.print(zBottom + "  " + zTop + "\n");
		GvxWriter.print(length2 + "\n");
		for (int k = 0; k < length2; k++) {
		    GvxWriter.print((k+1) + "  " + amplitudes2[k].re + "  " + amplitudes2[k].im + "  "
				    + exponents2[k].re + "  " + exponents2[k].im + "\n");
		}

		// Gazx is fitted once with the top end and once with the bottom end as the offset zfPoint.
		for (int end = 0; end < 2; end++) {
		    switch (end) {
		    case 0:
			zfPoint = zTop;
			break;
		    case 1:
			zfPoint = zBottom;
			break;
		    default:
			break;
		    }
		    System.out.print(componentNames[1] + "(zf=" + zBottom + "~" + zTop + ",zs=0.0"
				     + ") will be\n computed using p = " + fieldLayer + ", i0 = " + pRef + "\n");
		    System.out.print("Ts=1.0" + ", ki0=" + ki0 + "\n");
		    // Component 1 samples at tmax2*(m+0.01), so gamma never reaches 0 in offsetKernelTM.
		    ExponentialTerm[] GazxTerms = computeGreensFull(zBottom, zTop, 0.0, 0.0, fieldLayer, pRef,
								    1, 1.0, ki0, 6, zfPoint, 0.0);
		    int length3 = GazxTerms.length;
		    Z[] amplitudes3 = new Z[length3];
		    Z[] exponents3 = new Z[length3];
		    for (int k = 0; k < length3; k++) {
			amplitudes3[k] = GazxTerms[k].getCoefficient();
			exponents3[k] = GazxTerms[k].getExponent();
		    }
		    GazxWriter.print(zBottom + "  " + zTop + "  " + zfPoint + "\n");
		    GazxWriter.print(length3 + "\n");
		    for (int k = 0; k < length3; k++) {
			GazxWriter.print((k+1) + "  " + amplitudes3[k].re + "  " + amplitudes3[k].im + "  "
					 + exponents3[k].re + "  " + exponents3[k].im + "\n");
		    }
		}
	    }
	    GazxWriter.close();
	    GazzWriter.close();
	    GvzWriter.close();
	}
	// Closed last because both the reference and the per-segment Gvx records go into it.
	GvxWriter.close();
	System.out.println("Image generation succeeded!");
	return;
    }
    catch (Exception e) {
	// Any I/O failure or exception during the computations prints it and exits with 1.
	System.out.println(e.toString());
	System.exit(1);
	return;
    }
  }

}
