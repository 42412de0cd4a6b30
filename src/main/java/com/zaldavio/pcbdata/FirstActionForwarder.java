package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that hands each event unchanged to the StackupEditor it was built with.
 */
final class FirstActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    FirstActionForwarder(StackupEditor det)
    {
        owner = det;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.metalCountActionPerformed(actionevent);
    }
}
