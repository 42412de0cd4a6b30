package com.zaldavio.pcbdata;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener. It fires on both select and deselect, and each ItemEvent goes to dielectricIndexItemStateChanged.
 */
final class DielectricIndexItemForwarder
    implements ItemListener
{

    private StackupEditor owner;

    DielectricIndexItemForwarder(StackupEditor owner)
    {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent itemevent)
    {
        owner.dielectricIndexItemStateChanged(itemevent);
    }
}
