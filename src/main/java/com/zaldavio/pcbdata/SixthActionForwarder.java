package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events unchanged to the owning StackupEditor's saveMetalButtonActionPerformed handler.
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
        owner.saveMetalButtonActionPerformed(actionevent);
    }
}
