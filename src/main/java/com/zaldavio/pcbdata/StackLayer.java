/*
 * Holds one piece of a stackup drawing: name, material, thickness, depth and the placement
 * settings that StackupPanel reads to position it. The copy constructor duplicates every field, so
 * the copy's fields can be reassigned without touching the source.
 */
package com.zaldavio.pcbdata;

import java.io.Serializable;

public final class StackLayer
    implements Serializable
{

    String name;
    String material;
    double thickness;
    double depth;
    /**
     * Applies only to layers that are not full width: the layer ends at the current stack offset
     * instead of starting there.
     */
    boolean bottomAligned;
    /**
     * Index of the dielectric the layer follows; layers sharing it are stacked in array order.
     */
    int groupIndex;
    /**
     * Full-width layers add their thickness to the stack height; others overlap neighbouring
     * dielectrics.
     */
    boolean fullWidth;
    /**
     * Added to both top and bottom, so it moves the layer without changing its height.
     */
    double spacing;

    public StackLayer(String name, String material, double thickness, double depth, boolean bottomAligned, int groupIndex, boolean fullWidth, 
            double spacing)
    {
        this.name = name;
        this.material = material;
        this.thickness = thickness;
        this.depth = depth;
        this.bottomAligned = bottomAligned;
        this.groupIndex = groupIndex;
        this.fullWidth = fullWidth;
        this.spacing = spacing;
    }

    public StackLayer(StackLayer stacklayer)
    {
        name = stacklayer.name;
        material = stacklayer.material;
        thickness = stacklayer.thickness;
        depth = stacklayer.depth;
        bottomAligned = stacklayer.bottomAligned;
        groupIndex = stacklayer.groupIndex;
        fullWidth = stacklayer.fullWidth;
        spacing = stacklayer.spacing;
    }

    public final String getName()
    {
        return name;
    }

    public final String getMaterial()
    {
        return material;
    }

    public final double getThickness()
    {
        return thickness;
    }

    public final double getDepth()
    {
        return depth;
    }

    public final boolean isBottomAligned()
    {
        return bottomAligned;
    }

    public final int getGroupIndex()
    {
        return groupIndex;
    }

    public final boolean isFullWidth()
    {
        return fullWidth;
    }

    public final double getSpacing()
    {
        return spacing;
    }
}
