package com.zaldavio.pcbdata;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener. Select and deselect events both reach the editor's access$500 handler.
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
        StackupEditor.access$500(owner, itemevent);
    }
}
