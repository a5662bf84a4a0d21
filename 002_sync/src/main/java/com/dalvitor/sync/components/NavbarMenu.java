/*
 * Turns a fixed set of components into a navigation bar by listening to their mouse events and
 * recoloring their foreground. Pressing an item makes it the selected one, and all items are
 * repainted in the normal color with the selected one highlighted. Hovering switches to a hover
 * color that depends on whether the item is selected, and leaving restores it. The Builder fills
 * in default colors and an empty item list before constructing.
 */
package com.dalvitor.sync.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class NavbarMenu implements MouseListener {

	private static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);
	private static final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

	final Color foreground;
	final Color selectedForeground;
	final Color hoverForeground;
	final Color hoverSelectedForeground;
	final Component[] items;

	/**
	 * The selected item is null until the first press or setSelectedItem call, and while it is
	 * null every item shows the plain foreground.
	 */
	Component selectedItem;

	public NavbarMenu(Builder builder) {
		this.foreground = builder.foreground;
		this.selectedForeground = builder.selectedForeground;
		this.hoverForeground = builder.hoverForeground;
		this.hoverSelectedForeground = builder.hoverSelectedForeground;
		this.items = builder.items;

		initComponents();
	}

	private void initComponents() {
		for (var item : items) {
			item.addMouseListener(this);
		}
	}

	public void updateComponents() {
		for (int i = 0; i < items.length; i++) {
			Component it = items[i];
			it.setForeground(foreground);
		}

		if (selectedItem != null)
			selectedItem.setForeground(selectedForeground);
	}

	public void setSelectedItem(Component selectedItem) {
		this.selectedItem = selectedItem;
		updateComponents();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		updateComponents();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		setSelectedItem((Component) e.getSource());
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// The source is cast to Component, which holds for the components this listener is
		// registered on in initComponents.
		var component = (Component) e.getSource();
		component.setCursor(HAND_CURSOR);
		if (component != selectedItem)
			component.setForeground(hoverForeground);
		else
			component.setForeground(hoverSelectedForeground);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		var component = (Component) e.getSource();
		component.setCursor(DEFAULT_CURSOR);
		if (component != selectedItem)
			component.setForeground(foreground);
		else
			component.setForeground(selectedForeground);
	}

	public static class Builder {
		Color foreground;
		Color selectedForeground;
		Color hoverForeground;
		Color hoverSelectedForeground;
		Component[] items;

		public Builder foreground(Color foreground) {
			this.foreground = foreground;
			return this;
		}

		public Builder selectedForeground(Color selectedForeground) {
			this.selectedForeground = selectedForeground;
			return this;
		}

		public Builder hoverForeground(Color hoverForeground) {
			this.hoverForeground = hoverForeground;
			return this;
		}

		public Builder hoverSelectedForeground(Color hoverSelectedForeground) {
			this.hoverSelectedForeground = hoverSelectedForeground;
			return this;
		}

		public Builder items(Component... items) {
			this.items = items;
			return this;
		}

		/**
		 * Each unset color gets a default, and the hover colors are derived from whatever normal
		 * colors end up set. With the defaults, black has brightness 0, so 0 × 1.5 leaves the
		 * hover color black. Blue is already at brightness 1, so its hover color stays blue.
		 */
		public NavbarMenu build() {
			if (this.foreground == null) {
				this.foreground = Color.BLACK;
			}
			if (this.selectedForeground == null) {
				this.selectedForeground = Color.BLUE;
			}
			if (this.hoverForeground == null) {
				this.hoverForeground = increaseBrightness(foreground, 1.5f);
			}
			if (this.hoverSelectedForeground == null) {
				this.hoverSelectedForeground = increaseBrightness(selectedForeground, 1.5f);
			}
			if (this.items == null) {
				this.items = new Component[0];
			}
			return new NavbarMenu(this);
		}

		/**
		 * Scales the HSB brightness and caps it at 1.0. For example, a brightness of 0.4 with
		 * factor 1.5 becomes 0.6, while 0.8 becomes 1.0. Hue and saturation are kept.
		 */
		public static Color increaseBrightness(Color color, float factor) {
			float[] hsv = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);

			// Increase brightness
			hsv[2] = Math.min(1.0f, hsv[2] * factor);

			// Convert the HSV components back to RGB
			int rgb = Color.HSBtoRGB(hsv[0], hsv[1], hsv[2]);
			// Create and return the new color
			return new Color(rgb);
		}

	}

}
