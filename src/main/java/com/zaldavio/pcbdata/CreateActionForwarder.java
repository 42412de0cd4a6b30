package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's createLayers() handler. The ActionEvent itself is not passed on.
 */
final class CreateActionForwarder
    implements ActionListener
{

    private LayerStackupDialog owner;

    CreateActionForwarder(LayerStackupDialog owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.createLayers();
    }
}
