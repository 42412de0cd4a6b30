/*
 * Draws a vertical cross-section of a layer stack held by a TraceAnalyzer, with metal layers as
 * filled polygons and dielectric layers as outlined boxes, each labelled with its thickness and
 * unit. Layer geometry comes from the static layer arrays on TraceAnalyzer, while screen positions
 * come from the analyzer instance's per-layer bottom and top heights divided by its total height.
 * Nothing is drawn until showLayers sets the visibility flag, and showLayers and hideLayers each
 * ask for a repaint.
 */
package com.zaldavio.apps;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.JComponent;

/**
 * Title:        Trace Analyzer
 * Description:  Utility to ease 1D EM simulations by taking the nominal
 * 2D cross-sectional information and analyzing it automatically.
 */

final class TraceLayerView extends JComponent {
    private TraceAnalyzer trace;
    /**
     * Starts false, so a new view paints nothing until showLayers is called.
     */
    private boolean layersVisible = false;

    // Make an instance of the trace analyzer easily accessible in the view.
    TraceLayerView(TraceAnalyzer analyzer) {
        super();
        trace = analyzer;
    }

    /**
     * Paint the graph of the structure, placing each layer at its height
     * in the stack, scaled to the component size.
     */
    @Override
    public final void paint(java.awt.Graphics g) {
        // Get the bounding size of the component
        Dimension d = getSize();
        // The plot area is 60% of the width and 90% of the height, leaving 20% side margins and 5%
        // top and bottom; a 501 by 201 component gives useWidth 300, leftBorder 100, useHeight 180
        // and topBorder 10.
        int useWidth = (int)(0.6*(d.width - 1));
        int useHeight = (int)(0.9*(d.height - 1));
        int leftBorder = (int)(0.5*(d.width - 1)*0.4);
        int topBorder = (int)(0.5*(d.height - 1)*(1. - 0.9));

        // Painting stops quietly while the analyzer has no layers or has not yet filled its height
        // arrays.
        if (TraceAnalyzer.dielectricLayers == null ||
            TraceAnalyzer.dielectricLayers.length == 0 ||
            TraceAnalyzer.metalLayers == null ||
            TraceAnalyzer.metalLayers.length == 0 ||
            trace.metalBottom == null || trace.metalTop == null ||
            trace.dielectricBottom == null ||
            trace.dielectricTop == null) {
            return;
        }

        // Since top of screen is zero, things start at top and go down.
        if (layersVisible) {
            // Runs to the analyzer's metalLayerCount, so the static layer array and the height
            // arrays must hold at least that many entries.
            for (int i = 0; i < trace.metalLayerCount; i++) {
                int[] x, y;
                double change = TraceAnalyzer.metalLayers[i].getDepth();
                boolean realRect = TraceAnalyzer.metalLayers[i].isBottomAligned();
                double metalThickness =
                    TraceAnalyzer.metalLayers[i].getThickness();
                int startX, startY, layerWidth;

                // Full-width metal spans the plot and has its depth set to zero, so it draws as a
                // plain rectangle; other metal sits in the middle half and is raised by its
                // spacing.
                if (TraceAnalyzer.metalLayers[i].isFullWidth()) {
                    startX = leftBorder;
                    layerWidth = useWidth + 1;
                    startY = topBorder + (int)(useHeight *
                        trace.metalBottom[i]/trace.totalHeight);
                    change = 0;
                }
                else {
                    startX = leftBorder + (useWidth + 1)/4;
                    layerWidth = (useWidth + 1)/2;
                    startY = topBorder + (int)(useHeight *
                        (trace.metalBottom[i] - TraceAnalyzer.metalLayers[i].getSpacing())/
                        trace.totalHeight);
                }

                // Adding 0.5 rounds to the nearest pixel; with useHeight 180 and a layer taking a
                // tenth of totalHeight, metalHeight is 18.
                int metalHeight = (int)(0.5 + useHeight *
                        (trace.metalTop[i] -
                         trace.metalBottom[i])/trace.totalHeight);

                // The depth pulls each slanted edge in by change*metalHeight pixels; a
                // bottom-aligned layer keeps its full width on the upper screen edge and narrows
                // at the lower one, otherwise the upper edge is the narrow one. With depth 0.5 and
                // metalHeight 18, the narrow edge is inset 9 pixels at each end.
                if (realRect) {
                                x = new int[] { startX,    startX + layerWidth,
                                                (int)(startX + layerWidth -
                                                      change*metalHeight),
                                                (int)(startX +
                                                      change*metalHeight) };
                    y = new int[] { startY,    startY,
                                    startY + metalHeight,
                                    startY + metalHeight };
                }
                else {
                                x = new int[] { (int)(startX +
                                                  change*metalHeight),
                                         (int)(startX + layerWidth -
                                                change*metalHeight),
                                         startX + layerWidth, startX };
                                y = new int[] { startY, startY,
                                                startY + metalHeight,
                                                startY + metalHeight };
                }

                if (TraceAnalyzer.metalLayers[i].isFullWidth()) {
                    g.setColor(Color.green);
                }
                else {
                    g.setColor(Color.red);
                }
                g.fillPolygon(new Polygon(x, y, 4));

                g.setFont(new Font("Dialog", Font.BOLD, 10));
                g.setColor(Color.black);
                g.drawString("Layer " + (i+1) + ", " +
                    TraceAnalyzer.metalLayers[i].getThickness() + " " +
                    trace.zUnit,
                    leftBorder + useWidth/2,
                    startY + 5 + metalHeight/2);
            }

            // Dielectrics are drawn after the metal as outlines only, so the metal fills stay
            // visible, and their labels sit at the left border instead of the centre.
            for (int i = 0; i < trace.dielectricLayerCount; i++) {
                int startX = leftBorder;
                int startY = topBorder + (int)(useHeight *
                    trace.dielectricBottom[i]/trace.totalHeight);
                int dielHeight = (int)(0.5 + useHeight *
                    (trace.dielectricTop[i] - trace.dielectricBottom[i])/
                    trace.totalHeight);

                g.setColor(Color.blue);
                g.drawRect(startX, startY, useWidth, dielHeight);

                g.setColor(Color.black);
                g.setFont(new Font("Dialog", Font.BOLD, 10));
                g.drawString((i+1) + ": " + TraceAnalyzer.dielectricLayers[i].getName() +
                        ", " + TraceAnalyzer.dielectricLayers[i].getThickness() +
                        " " + trace.zUnit,
                        startX, startY + 5 + dielHeight/2);
            }
        }
    }

    public final void hideLayers() {
        layersVisible = false;
        repaint();
    }

    public final void showLayers() {
        layersVisible = true;
        repaint();
    }
}
