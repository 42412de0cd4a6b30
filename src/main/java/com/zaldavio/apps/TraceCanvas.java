/*
 * Paints a cross-section of the stackup: trace wedges on their metal layers, full-width metal
 * planes, an x reference line and labelled dielectric outlines, with one shared scale fitted into
 * 90% of the component. Nothing is drawn until requestRepaint has set repaintPending, and each
 * drawing pass rewrites the analyzer's xMin and xMax from the traces, so those extents are shared
 * state set here. Trace x values are converted into the stackup's z unit before scaling.
 */
package com.zaldavio.apps;

import com.zaldavio.pcbdata.Trace;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.JComponent;

/**
 * Reads all layer geometry from the analyzer and the static TraceAnalyzer layer arrays; it holds
 * no geometry of its own.
 */
final class TraceCanvas extends JComponent {
	private TraceAnalyzer analyzer;
	
	/**
	 * Set by {@link #requestRepaint()}; nothing is drawn before that.
	 */
	private boolean repaintPending = false;

	TraceCanvas(TraceAnalyzer analyzer){
		super();
		this.analyzer = analyzer;
	}

	/**
	 * Draws the stackup layers and the traces placed on them.
	 * @param graphicsContext the graphics context to draw into
	 */
	@Override
	public final void paint( Graphics graphicsContext )    {
		// Without both layer arrays nothing is drawn, even after requestRepaint.
		if (TraceAnalyzer.metalLayers==null || TraceAnalyzer.dielectricLayers==null)
			return;
		
		// Ratio of the meter factors of xUnit and zUnit; it converts each trace x value and width
		// into the stackup unit so both axes share one scale, and equal units give 1.
		double unitScale = TraceAnalyzer.unitToMeters(analyzer.xUnit)/TraceAnalyzer.unitToMeters(analyzer.zUnit);
		int totalLayerCount = TraceAnalyzer.metalLayers.length;
		final Dimension plottingRegion;
		plottingRegion = getSize();
    	int verticalLineAxisX, maxWidth, ticVerticalLengthRight;
    	// For a component 801 pixels wide, maxWidth is 720 and dwell 90, so traces span rightBound
    	// - leftBound = 540 pixels, three quarters of the plot width.
    	ticVerticalLengthRight = (int)((plottingRegion.height-1)*0.90);
    	maxWidth = (int)((plottingRegion.width-1)*0.90);
    	verticalLineAxisX = (int)( 0.5*(plottingRegion.width-1)*(1-0.90) );
		int dwell = maxWidth/4/2;
		int leftBound = verticalLineAxisX + dwell;
		int rightBound = verticalLineAxisX + maxWidth - dwell;		

    	if ( !repaintPending) return; // nothing to draw until requestRepaint has been called
        analyzer.updateStackup();
		// The first trace seeds the extents; with no traces they start from 0.
		if (analyzer.traces.size() == 0) {
			analyzer.xMin = 0.0;
			analyzer.xMax = 0.0;
		}
		for(int i=0; i< analyzer.traces.size(); i++) {
			Trace thisTrace = (Trace)analyzer.traces.elementAt(i);
			if (i==0) {
				analyzer.xMin = thisTrace.getBase()*unitScale;
				analyzer.xMax =  thisTrace.getTop()*unitScale;
			} else{
				if (thisTrace.getBase()*unitScale<analyzer.xMin)
					analyzer.xMin = thisTrace.getBase()*unitScale;
				if (thisTrace.getTop()*unitScale>analyzer.xMax)
					analyzer.xMax = thisTrace.getTop()*unitScale;
			}
		}	
		
		// For traces spanning 0 to 60 with 2 metal layers, dExpansion is 60 / 6 = 10 and the range
		// widens to -10 to 70.
		double dExpansion = (analyzer.xMax - analyzer.xMin)/(totalLayerCount+4); //margin on both sides
		analyzer.xMin = analyzer.xMin - dExpansion;
		analyzer.xMax = analyzer.xMax + dExpansion;
		
		double xResolution = (rightBound - leftBound)/(analyzer.xMax - analyzer.xMin);
		double yResolution = ticVerticalLengthRight/analyzer.totalHeight;

		// Both axes take the smaller pixels-per-unit value so the cross-section keeps its aspect
		// ratio and fits both ways.
		if (xResolution<yResolution) yResolution = xResolution; else xResolution = yResolution;
		
		int zPlaneBottom, xPlaneBottom;		
		// Centres the stack vertically in the usable 90% height.
		zPlaneBottom = (ticVerticalLengthRight-(int)(yResolution*analyzer.totalHeight))/2;
		
		xPlaneBottom = maxWidth/2 - leftBound - (int) (0.5+(analyzer.xMax - analyzer.xMin) *0.5* xResolution);

		for(int i=0; i< analyzer.traces.size(); i++) {
			Trace thisTrace = (Trace)analyzer.traces.elementAt(i);	//important, use this trace's layer index to deal with information 		
			int thisLayer = thisTrace.getIndex(); 
			// depth acts as horizontal pixels of inset per pixel of height; for a 10 pixel thick
			// trace with depth 0.5 each slanted side is inset 5 pixels.
			double sloping =  TraceAnalyzer.metalLayers[thisLayer].getDepth();
			boolean invertedWedge = TraceAnalyzer.metalLayers[thisLayer].isBottomAligned();
			double thisCummulatedBottomThickness = TraceAnalyzer.metalLayers[thisLayer].getSpacing();
			int xLoc, yLoc, width;
			xLoc = xPlaneBottom + leftBound + (int) (0.5+(thisTrace.getBase()*unitScale - analyzer.xMin) * xResolution);
			width = (int) (0.5+xResolution*thisTrace.getThickness()*unitScale);
			// A trace is placed at its layer's metalBottom less that layer's spacing, then turned
			// into pixels.
			yLoc = zPlaneBottom + (int) (0.5 + (analyzer.metalBottom[thisLayer] - thisCummulatedBottomThickness)*yResolution);		
			int height = (int) (0.5+ (analyzer.metalTop[thisLayer] - analyzer.metalBottom[thisLayer])*yResolution); //metal thickness
			// Grounded traces are filled green and all others red.
			if ( thisTrace.isGrounded() ) {
				graphicsContext.setColor(Color.green);
			}else{
				graphicsContext.setColor(Color.red);
			}	
			
			// When the layer is bottom-aligned the full width is at yLoc and the insets at yLoc +
			// height; otherwise the insets are at yLoc and the full width below.
			if (invertedWedge) {//draw inverted wedge
				int xPoints[] = {xLoc, xLoc+width, (int)(xLoc+width-height*sloping), (int)(xLoc+height*sloping)};
				int yPoints[] = {yLoc, yLoc, yLoc+height, yLoc+height};
				graphicsContext.fillPolygon(new Polygon(xPoints, yPoints, 4) );
			}else {		  //draw non-inverted wedge
				int xPoints[] = {(int)(xLoc+height*sloping), (int)(xLoc+width-height*sloping), xLoc+width, xLoc };  
				int yPoints[] = {yLoc, yLoc, yLoc+height, yLoc+height};
				graphicsContext.fillPolygon(new Polygon(xPoints, yPoints, 4) );		
			}
			
			graphicsContext.setColor(Color.black);
			graphicsContext.setFont(new Font("Dialog",Font.BOLD,10));  //specify font size 		
			// Labels use the trace's 1-based position in the list and its unscaled width and base
			// in xUnit, placed at the centre, above and below the shape.
			graphicsContext.drawString(String.valueOf(i+1), xLoc + width/2, yLoc+5 + height/2);	
			graphicsContext.drawString("w"+String.valueOf(i+1)+"="+String.valueOf(thisTrace.getThickness())+" "+analyzer.xUnit, xLoc, yLoc - 4);	
			graphicsContext.drawString("x"+String.valueOf(i+1)+"="+String.valueOf(thisTrace.getBase())+" "+analyzer.xUnit, xLoc, yLoc + height+14);			
		}
		for(int i=0; i< totalLayerCount; i++) {
			// Full-width metal planes ignore the trace extents and are filled green across the
			// fixed plot width starting at dwell.
			if ( TraceAnalyzer.metalLayers[i].isFullWidth() ){
				int fixedWidth = maxWidth+1-2*dwell;
				int yLoc, height;
				yLoc = zPlaneBottom + (int) (0.5 + yResolution*(analyzer.metalBottom[i]));
				height = (int) (0.5 + yResolution*(analyzer.metalTop[i] - analyzer.metalBottom[i]));			
				graphicsContext.setColor(Color.green);	
				graphicsContext.fillRect(dwell, yLoc, fixedWidth+5, height);
			}
		}
		
		// The x_ref line at xRef runs from the bottom of the first dielectric to the top
		// of the last one. Both arrays must hold dielectricLayerCount entries.
		if (analyzer.dielectricBottom!=null && analyzer.dielectricTop!=null && analyzer.dielectricLayerCount>0) {
			//display X_ref line
			graphicsContext.setColor(Color.orange);
			int xLoc, yLoc, height;
			// xRef goes through the same unit scale and x offset as the traces, so the line lines
			// up with them.
			xLoc = xPlaneBottom + leftBound + (int) (0.5+(analyzer.xRef*unitScale - analyzer.xMin) * xResolution);
			yLoc = zPlaneBottom + (int) (0.5 + yResolution*(analyzer.dielectricBottom[0]));
			height = (int) (0.5 + yResolution*(analyzer.dielectricTop[analyzer.dielectricLayerCount-1] - analyzer.dielectricBottom[0]));						
			graphicsContext.drawLine(xLoc, yLoc, xLoc, yLoc+height);
			
			graphicsContext.setColor(Color.magenta);
			graphicsContext.setFont(new Font("Dialog",Font.BOLD,10));  //specify font size 
			graphicsContext.drawString("x_ref="+String.valueOf(analyzer.xRef), xLoc, yLoc+12 +height);
			
			//display z0 bottom 0 value
			graphicsContext.drawString("z="+String.valueOf(analyzer.dielectricBottom[0]), maxWidth-dwell+8, yLoc+10);
			int yZtopLoc = zPlaneBottom + (int)(0.5+ yResolution*(analyzer.dielectricTop[analyzer.dielectricLayerCount-1]));		  
			graphicsContext.drawString("z="+String.valueOf(analyzer.dielectricTop[analyzer.dielectricLayerCount-1])+analyzer.zUnit, maxWidth-dwell+8, yZtopLoc+5);				
		}
				
		// Dielectric layers are outlined in blue and labelled with their 1-based number, name and
		// thickness in zUnit.
		for(int i=0; i< analyzer.dielectricLayerCount; i++) {
				int fixedWidth = maxWidth-2*dwell;
			int yLoc, height;
			yLoc = zPlaneBottom + (int) (0.5 + yResolution*(analyzer.dielectricBottom[i]));
			height = (int) (0.5 + yResolution*(analyzer.dielectricTop[i] - analyzer.dielectricBottom[i]));			
			graphicsContext.setColor(Color.blue);	
			graphicsContext.drawRect(dwell, yLoc, fixedWidth+5, height);
			
			graphicsContext.setColor(Color.black);
			graphicsContext.setFont(new Font("Dialog",Font.BOLD,10));  //specify font size			
			graphicsContext.drawString(String.valueOf(i+1)+": "+TraceAnalyzer.dielectricLayers[i].getName()+", "+TraceAnalyzer.dielectricLayers[i].getThickness()+" "+analyzer.zUnit, dwell, yLoc+5+height/2);				
		}
  } // paint method

  /**
   * Does nothing while traces is null; otherwise sets repaintPending, which nothing here clears
   * again, and asks Swing to schedule paint.
   */
  public final void requestRepaint(){
	  if (analyzer.traces==null) return;
	  repaintPending = true;
	  repaint();
  }

}
