package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's readAllegroTech() handler. The ActionEvent itself is not passed on.
 */
final class AllegroTechActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    AllegroTechActionForwarder(LayerStackupDialog owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.readAllegroTech();
    }
}
