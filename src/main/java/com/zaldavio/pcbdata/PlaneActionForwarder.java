package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events unchanged to the owning StackupEditor's planeBoxActionPerformed handler.
 */
final class PlaneActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    PlaneActionForwarder(StackupEditor owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.planeBoxActionPerformed(actionevent);
    }
}
