package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's writeCsv() handler. The ActionEvent itself is not passed on.
 */
final class WriteCsvActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    WriteCsvActionForwarder(LayerStackupDialog owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.writeCsv();
    }
}
