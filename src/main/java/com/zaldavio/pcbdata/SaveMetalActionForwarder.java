package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events unchanged to the owning StackupEditor's saveMetalButtonActionPerformed handler.
 */
final class SaveMetalActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    SaveMetalActionForwarder(StackupEditor owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.saveMetalButtonActionPerformed(actionevent);
    }
}
