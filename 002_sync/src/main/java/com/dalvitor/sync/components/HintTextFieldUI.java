package com.dalvitor.sync.components;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.ui.FlatTextFieldUI;

import javax.swing.JComponent;

/**
 * Text field look that shows a gray hint while the field is empty. The hint is painted only; it is
 * never the field's text.
 */
public class HintTextFieldUI extends FlatTextFieldUI {

	private final String hint;

	public HintTextFieldUI(String hint) {
		this.hint = hint;
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		c.putClientProperty(FlatClientProperties.PLACEHOLDER_TEXT, hint);
	}
}
