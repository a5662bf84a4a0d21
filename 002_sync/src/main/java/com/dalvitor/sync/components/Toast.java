package com.dalvitor.sync.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A short message shown near a component that closes itself after a while.
 */
public class Toast {

	public enum Style {
		SUCCESS
	}

	private final JWindow window;

	private final int duration;

	private Toast(Component parent, String text, int duration, Style style) {
		this.duration = duration;
		window = new JWindow(SwingUtilities.getWindowAncestor(parent));
		window.setFocusableWindowState(false);
		JLabel label = new JLabel(text, SwingConstants.CENTER);
		label.setOpaque(true);
		label.setForeground(Color.WHITE);
		label.setBackground(Color.decode("#18C69C"));
		label.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
		window.add(label);
		window.pack();
		// Centered at the bottom of the parent, or on the screen when the parent is not showing.
		if (parent.isShowing()) {
			Point p = parent.getLocationOnScreen();
			window.setLocation(p.x + (parent.getWidth() - window.getWidth()) / 2,
					p.y + parent.getHeight() - window.getHeight());
		} else {
			window.setLocationRelativeTo(null);
		}
	}

	public static Toast makeToast(Component parent, String text, int duration, Style style) {
		return new Toast(parent, text, duration, style);
	}

	public void show() {
		window.setVisible(true);
		Timer timer = new Timer(duration, e -> window.dispose());
		timer.setRepeats(false);
		timer.start();
	}
}
