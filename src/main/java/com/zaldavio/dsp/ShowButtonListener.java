package com.zaldavio.dsp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The "Show" button of GPOF0_Demo: runs the demonstration chosen in its combo box.
 */
final class ShowButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
        GPOF0_Demo.runSelectedDemo();
    }
}
