package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events unchanged to the owning StackupEditor's access$400 handler.
 */
final class FifthActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    FifthActionForwarder(StackupEditor det)
    {
        owner = det;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        StackupEditor.access$400(owner, actionevent);
    }
}
