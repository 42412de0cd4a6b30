package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's readAllegroTech() handler. The ActionEvent itself is not passed on.
 */
final class FourthPanelActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    FourthPanelActionForwarder(LayerStackupDialog lay)
    {
        owner = lay;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.readAllegroTech();
    }
}
