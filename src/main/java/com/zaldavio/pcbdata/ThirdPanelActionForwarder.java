package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls the dialog's writeCsv() handler. The ActionEvent itself is not passed on.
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
        owner.writeCsv();
    }
}
