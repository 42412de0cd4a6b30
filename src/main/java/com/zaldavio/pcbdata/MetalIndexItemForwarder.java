package com.zaldavio.pcbdata;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener. Select and deselect events both reach the editor's metalIndexItemStateChanged handler.
 */
final class MetalIndexItemForwarder
    implements ItemListener
{

    private StackupEditor owner;

    MetalIndexItemForwarder(StackupEditor owner)
    {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent itemevent)
    {
        owner.metalIndexItemStateChanged(itemevent);
    }
}
