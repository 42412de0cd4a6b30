package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's readCsv() handler. The ActionEvent itself is not passed on.
 */
final class SecondPanelActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    SecondPanelActionForwarder(LayerStackupDialog lay)
    {
        owner = lay;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.readCsv();
    }
}
