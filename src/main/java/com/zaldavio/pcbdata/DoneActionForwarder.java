package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's done() handler. The ActionEvent itself is not passed on.
 */
final class DoneActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    DoneActionForwarder(LayerStackupDialog owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.done();
    }
}
