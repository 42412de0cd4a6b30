package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's cancel() handler. The ActionEvent itself is not passed on.
 */
final class CancelActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    CancelActionForwarder(LayerStackupDialog owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.cancel();
    }
}
