package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events to the editor's unitFieldActionPerformed handler, separate from the first two forwarders.
 */
final class UnitActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    UnitActionForwarder(StackupEditor owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.unitFieldActionPerformed(actionevent);
    }
}
