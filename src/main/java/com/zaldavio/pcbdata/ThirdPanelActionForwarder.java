package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's access$200 handler. The ActionEvent itself is not passed on.
 */
final class ThirdPanelActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    ThirdPanelActionForwarder(LayerStackupDialog lay)
    {
        owner = lay;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        LayerStackupDialog.access$200(owner);
    }
}
