package com.zaldavio.pcbdata;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener. Select and deselect events both reach the editor's metalIndexItemStateChanged handler.
 */
final class SecondItemForwarder
    implements ItemListener
{

    private StackupEditor owner;

    SecondItemForwarder(StackupEditor det)
    {
        owner = det;
    }

    public final void itemStateChanged(ItemEvent itemevent)
    {
        owner.metalIndexItemStateChanged(itemevent);
    }
}
