package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events unchanged to the owning StackupEditor's access$300 handler.
 */
final class FourthActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    FourthActionForwarder(StackupEditor det)
    {
        owner = det;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        StackupEditor.access$300(owner, actionevent);
    }
}
