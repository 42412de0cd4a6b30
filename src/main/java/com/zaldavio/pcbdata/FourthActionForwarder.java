package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events unchanged to the owning StackupEditor's saveDielectricButtonActionPerformed handler.
 */
final class FourthActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    FourthActionForwarder(StackupEditor det)
    {
        owner = det;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.saveDielectricButtonActionPerformed(actionevent);
    }
}
