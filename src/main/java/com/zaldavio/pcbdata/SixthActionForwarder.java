package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events unchanged to the owning StackupEditor's access$600 handler.
 */
final class SixthActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    SixthActionForwarder(StackupEditor det)
    {
        owner = det;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        StackupEditor.access$600(owner, actionevent);
    }
}
