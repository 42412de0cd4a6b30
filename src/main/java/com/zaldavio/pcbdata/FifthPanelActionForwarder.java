package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's access$400 handler. The ActionEvent itself is not passed on.
 */
final class FifthPanelActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    FifthPanelActionForwarder(LayerStackupDialog lay)
    {
        owner = lay;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        LayerStackupDialog.access$400(owner);
    }
}
