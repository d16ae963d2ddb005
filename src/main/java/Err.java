/*
 * Shows a message in a small titled window of 250 by 50 pixels holding one label; callers make it
 * visible, and closing it disposes the window.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;

public class Err extends Frame {
	public Err(String errMsg){
		this.setTitle("Chi-Square Test");
		this.setSize(250, 50);
		this.addWindowListener(new java.awt.event.WindowAdapter() {public void windowClosing(WindowEvent e) {Err.this.dispose();}});

		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
		Image img = kit.getImage("icon.gif");
		this.setIconImage(img);
		int screenHeight = screenSize.height;
		int screenWidth = screenSize.width;
		// Subtracting half of each dimension puts the top-left corner at the screen center.
		this.setLocation(screenWidth - screenWidth/2, screenHeight - screenHeight/2);
		
		JLabel l = new JLabel();
		l.setText(errMsg);
		this.add(l);
	}
}
