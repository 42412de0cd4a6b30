/*
 * Minimal frame whose single Show button opens a new LayerStackupDialog through
 * ShowLayerTableAction, for trying that dialog on its own.
 */
package com.zaldavio.pcbdata;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;

public class Test_LayerTableDialog extends JFrame {
    private JButton showButton;

    public Test_LayerTableDialog() {
	setSize(200,200);
	getContentPane().setLayout(new FlowLayout());
	showButton = new JButton("Show");
	showButton.addActionListener(new ShowLayerTableAction(this));
	getContentPane().add(showButton);
    }

    public static void main(String argv[]) {
	Test_LayerTableDialog frame = new Test_LayerTableDialog();
	frame.setVisible(true);
    }

}
