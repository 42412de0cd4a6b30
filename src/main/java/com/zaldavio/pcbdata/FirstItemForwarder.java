package com.zaldavio.pcbdata;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener. It fires on both select and deselect, and each ItemEvent goes to dielectricIndexItemStateChanged.
 */
final class FirstItemForwarder
    implements ItemListener
{

    private StackupEditor owner;

    FirstItemForwarder(StackupEditor det)
    {
        owner = det;
    }

    public final void itemStateChanged(ItemEvent itemevent)
    {
        owner.dielectricIndexItemStateChanged(itemevent);
    }
}
