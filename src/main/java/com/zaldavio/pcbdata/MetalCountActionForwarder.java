/*
 * Hands each action event, unchanged, to the owning StackupEditor's metalCountActionPerformed
 * handler, keeping no state other than that editor.
 */
package com.zaldavio.pcbdata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MetalCountActionForwarder
    implements ActionListener
{

    private StackupEditor owner;

    MetalCountActionForwarder(StackupEditor owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        owner.metalCountActionPerformed(actionevent);
    }
}
