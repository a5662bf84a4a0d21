/*
 * Attaches error messages to Swing components and shows each one in a popup just below its
 * component, keeping one popup per component in a map. setError creates or updates a component's
 * popup, shows it and moves the focus there. removeError and clear hide popups and forget them.
 * notIsEmail validates a text field against an email pattern and reports through setError.
 */
package com.dalvitor.sync.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class ErrorProvider {

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

	/**
	 * Each component has at most one popup; the map size counts the components that have an error.
	 */
	private final Map<JComponent, FloatingErrorPanel> components = new HashMap<>();

	public int size() {
		return components.size();
	}

	public void clear() {
		for (var entry : components.entrySet()) {
			var error = entry.getValue();
			error.close();
		}
		components.clear();
	}

	public void removeError(JComponent component) {
		var error = components.remove(component);
		if (error != null)
			error.close();
	}

	public String getError(JComponent component) {
		var error = components.get(component);
		return error == null ? null : error.message;
	}

	/**
	 * A null component is ignored. Calling again for the same component reuses its popup and only
	 * swaps the text.
	 */
	public void setError(JComponent component, String error) {
		if (component == null)
			return;

		var errorPanel = components.get(component);
		if (errorPanel == null) {

			errorPanel = new FloatingErrorPanel(component, error);
			components.put(component, errorPanel);

		} else
			errorPanel.setMessage(error);

		errorPanel.show();
		component.requestFocus();
	}

	/**
	 * Trims the field's text in place before matching. It returns true and sets the error when the
	 * text is not an email, so true means invalid.
	 */
	public boolean notIsEmail(JTextComponent txt, String error) {
		// VALIDAR CORREO ELECTRONICO
		txt.setText(txt.getText().trim());
		if (!EMAIL_PATTERN.matcher(txt.getText()).matches()) {
			setError(txt, error);
			return true;
		}
		return false;
	}

	// Clase que maneja el panel de error flotante
	public static class FloatingErrorPanel {
		String message;
		private final JComponent component;

		private final JPopupMenu errorPopup;
		private final JLabel errorLabel;

		public FloatingErrorPanel(JComponent component, String message) {
			this.component = component;
			this.message = message;

			errorLabel = new JLabel();
			errorLabel.setForeground(Color.RED);

			Border margin = new EmptyBorder(5, 10, 5, 10);
			errorLabel.setBorder(margin);

			errorPopup = new JPopupMenu();
			errorPopup.setLayout(new BorderLayout());
			errorPopup.add(errorLabel, BorderLayout.CENTER);
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void show() {
			// The HTML body at 250 pixels wide makes long messages wrap instead of widening the
			// popup.
			errorLabel.setText("<html><body style='width: 250px;'>" + message + "</body></html>");
			// Showing is deferred to the event thread, and the popup is placed at the component's
			// bottom-left corner.
			SwingUtilities.invokeLater(() -> {
				component.getLocationOnScreen();
				errorPopup.show(component, 0, component.getHeight());
			});
		}

		public void close() {
			errorPopup.setVisible(false);
		}

	}

}
