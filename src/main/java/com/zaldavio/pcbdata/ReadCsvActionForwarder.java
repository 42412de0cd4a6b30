package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's readCsv() handler. The ActionEvent itself is not passed on.
 */
final class ReadCsvActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    ReadCsvActionForwarder(LayerStackupDialog owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.readCsv();
    }
}
