/*
 * Draws a stackup cross-section. Dielectrics appear as blue boxes across the full drawing width,
 * and layers as red boxes, either full width or a centred half width, each labelled with its
 * thickness and unit. Callers set layers, dielectrics and unit, then call computeLayout. That
 * method orders the pieces by group, gives each a top and bottom in thickness units and marks the
 * panel as laid out. paint scales those positions by totalThickness into the drawing height, and
 * it draws nothing until computeLayout has run with both arrays non-empty.
 */
package com.zaldavio.pcbdata;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;

public final class StackupPanel extends JComponent
{

    StackLayer layers[];
    StackLayer dielectrics[];
    /**
     * Top and bottom positions, measured down from the top of the stack in thickness units,
     * index-matched to layers and dielectrics.
     */
    private double layerTops[];
    private double layerBottoms[];
    private double dielectricTops[];
    private double dielectricBottoms[];
    private double totalThickness;
    private int layerCount;
    private int dielectricCount;
    String unit;
    /**
     * Static, so setFilled switches between filled and outlined layers for every panel.
     */
    private static boolean fillBoxes = false;
    private static Color layerColor;
    private boolean dirty;
    private boolean laidOut;

    public StackupPanel()
    {
        dirty = false;
        laidOut = false;
    }

    public final void paint(Graphics g)
    {
        Dimension dim = getSize();
        // The drawing area is 60% of the width and 90% of the height, centred: for a width of 501,
        // boxWidth is 300 and leftGap is 100.
        int boxWidth = (int)((dim.width - 1) * 0.6);
        int boxHeight = (int)((dim.height - 1) * 0.9);
        int leftGap = (int)(0.5 * (dim.width - 1) * 0.4);
        int topGap = (int)(0.5 * (dim.height - 1) * (1.0 - 0.9));
        if(dielectrics == null || dielectrics.length == 0 || layers == null || layers.length == 0 || layerTops == null || layerBottoms == null || dielectricTops == null || dielectricBottoms == null)
            return;
        layerCount = layers.length;
        dielectricCount = dielectrics.length;
        if(laidOut)
        {
            for(int i = 0; i < layerCount; i++)
            {
                int targetX = 0;
                int targetWidth = 0;
                StackLayer layer;
                // With boxWidth 300, a full-width layer spans 301 pixels from leftGap, and a
                // partial one 150 pixels starting 75 pixels in.
                if((layer = layers[i]).fullWidth)
                {
                    targetX = leftGap;
                    targetWidth = boxWidth + 1;
                } else
                {
                    targetX = leftGap + (boxWidth + 1) / 4;
                    targetWidth = (boxWidth + 1) / 2;
                }
                // Example: with boxHeight 360, a top of 2.5 and a total of 10 place the layer 90
                // pixels below topGap. Heights add 0.5 before truncation so they round to the
                // nearest pixel.
                int layerTop = topGap + (int)(boxHeight * layerTops[i] / totalThickness);
                int layerHeight = (int)(0.5 + boxHeight * (layerBottoms[i] - layerTops[i]) / totalThickness);
                g.setColor(layerColor);
                if(fillBoxes)
                    g.fillRect(targetX, layerTop, targetWidth, layerHeight);
                else
                    g.drawRect(targetX, layerTop, targetWidth, layerHeight);
                g.setFont(new Font("Dialog", Font.BOLD, 10));
                g.setColor(Color.black);
                // Layers are numbered from 1 in array order; the label starts at the box's
                // horizontal centre, 5 pixels below its middle.
                g.drawString("Layer " + (i + 1) + ", " + layers[i].thickness + " " + unit, leftGap + boxWidth / 2, layerTop + 5 + layerHeight / 2);
            }

            // Dielectrics are drawn after layers, so their outlines land on top of any layer they
            // overlap.
            for(int i = 0; i < dielectricCount; i++)
            {
                int dielectricTop = topGap + (int)(boxHeight * dielectricTops[i] / totalThickness);
                int dielectricHeight = (int)(0.5 + boxHeight * (dielectricBottoms[i] - dielectricTops[i]) / totalThickness);
                g.setColor(Color.blue);
                g.drawRect(leftGap, dielectricTop, boxWidth, dielectricHeight);
                g.setColor(Color.black);
                g.setFont(new Font("Dialog", Font.BOLD, 10));
                g.drawString("D" + (i + 1) + ": " + dielectrics[i].name + ", " + dielectrics[i].thickness + " " + unit, leftGap, dielectricTop + 5 + dielectricHeight / 2);
            }

        }
    }

    /**
     * Takes effect at each panel's next paint; it does not repaint by itself.
     */
    public static void setFilled(boolean flag)
    {
        fillBoxes = flag;
    }

    // Interleaves layers into the dielectric stack by group, then accumulates top and bottom positions
    public final void computeLayout()
    {
        StackupPanel stackuppanel = this;
        if(stackuppanel.layers != null && stackuppanel.dielectrics != null)
        {
            stackuppanel.layerCount = layers.length;
            stackuppanel.dielectricCount = dielectrics.length;
            // The stack is a run of slots from top to bottom. isLayerSlot says whether a slot
            // holds a layer, and slotIndex which element of layers or dielectrics it holds. The
            // dielectrics start in the first slots.
            boolean isLayerSlot[] = new boolean[stackuppanel.dielectricCount + stackuppanel.layerCount];
            int slotIndex[] = new int[stackuppanel.dielectricCount + stackuppanel.layerCount];
            int dielectricSlot[] = new int[stackuppanel.dielectricCount];
            int layerSlot[] = new int[stackuppanel.layerCount];
            for(int i = 0; i < stackuppanel.dielectricCount + stackuppanel.layerCount; i++)
            {
                isLayerSlot[i] = false;
                slotIndex[i] = i;
                if(i < stackuppanel.dielectricCount)
                    dielectricSlot[i] = i;
            }

            // Each layer goes just after its group's dielectric, or just after the previous layer
            // of the same group, and every later dielectric moves down one slot. Example: three
            // dielectrics and layer groups 0, 0, 1 end as D0, L0, L1, D1, L2, D2. groupIndex must
            // be below dielectricCount and must not decrease along the array for every slot to
            // stay distinct.
            for(int i = 0; i < stackuppanel.layerCount; i++)
            {
                int group = stackuppanel.layers[i].groupIndex;
                int slot;
                if(i > 0 && stackuppanel.layers[i - 1].groupIndex == stackuppanel.layers[i].groupIndex)
                    slot = layerSlot[i - 1] + 1;
                else
                    slot = dielectricSlot[group] + 1;
                layerSlot[i] = slot;
                isLayerSlot[slot] = true;
                slotIndex[slot] = i;
                for(int j = stackuppanel.dielectricCount - 1; j >= group + 1; j--)
                {
                    dielectricSlot[j]++;
                    isLayerSlot[dielectricSlot[j]] = false;
                    slotIndex[dielectricSlot[j]] = j;
                }

            }

            double offset = 0.0D;
            stackuppanel.totalThickness = 0.0D;
            if(stackuppanel.layers != null && stackuppanel.dielectrics != null)
            {
                stackuppanel.dielectricTops = new double[stackuppanel.dielectricCount];
                stackuppanel.dielectricBottoms = new double[stackuppanel.dielectricCount];
                stackuppanel.layerTops = new double[stackuppanel.layerCount];
                stackuppanel.layerBottoms = new double[stackuppanel.layerCount];
                // Only dielectrics and full-width layers advance the running offset, so
                // totalThickness is their thickness sum.
                for(int i = 0; i < stackuppanel.dielectricCount + stackuppanel.layerCount; i++)
                {
                    int index = slotIndex[i];
                    if(isLayerSlot[i])
                    {
                        double thickness = stackuppanel.layers[index].thickness;
                        if(stackuppanel.layers[index].fullWidth == true)
                        {
                            stackuppanel.layerTops[index] = offset;
                            stackuppanel.layerBottoms[index] = stackuppanel.layerTops[index] + thickness;
                            offset += thickness;
                        } else
                        {
                            // With the offset at 10 and a thickness of 2, a bottom-aligned layer
                            // spans 8 to 10; otherwise it spans 10 to 12.
                            if(stackuppanel.layers[index].bottomAligned == true)
                            {
                                stackuppanel.layerTops[index] = offset - thickness;
                                stackuppanel.layerBottoms[index] = offset;
                            } else
                            {
                                stackuppanel.layerTops[index] = offset;
                                stackuppanel.layerBottoms[index] = stackuppanel.layerTops[index] + thickness;
                            }
                        }
                        stackuppanel.layerTops[index] += stackuppanel.layers[index].spacing;
                        stackuppanel.layerBottoms[index] += stackuppanel.layers[index].spacing;
                    } else
                    {
                        double thickness = stackuppanel.dielectrics[index].thickness;
                        stackuppanel.dielectricTops[index] = offset;
                        stackuppanel.dielectricBottoms[index] = stackuppanel.dielectricTops[index] + thickness;
                        offset += thickness;
                    }
                }

                stackuppanel.totalThickness = offset;
            }
        }
        // Set even when either array is null; paint's guard still draws nothing then.
        laidOut = true;
        repaint();
    }

    static 
    {
        layerColor = Color.RED;
    }
}
