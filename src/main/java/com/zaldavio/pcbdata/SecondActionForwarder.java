package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Targets the same access$000 handler as FirstActionForwarder, so both controls share one handler.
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
        StackupEditor.access$000(owner, actionevent);
    }
}
