package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Targets the same metalCountActionPerformed handler as MetalCountActionForwarder, so both controls share one handler.
 */
final class SetCountActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    SetCountActionForwarder(StackupEditor owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.metalCountActionPerformed(actionevent);
    }
}
