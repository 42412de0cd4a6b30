package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Targets the same metalCountActionPerformed handler as FirstActionForwarder, so both controls share one handler.
 */
final class SecondActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    SecondActionForwarder(StackupEditor det)
    {
        owner = det;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.metalCountActionPerformed(actionevent);
    }
}
