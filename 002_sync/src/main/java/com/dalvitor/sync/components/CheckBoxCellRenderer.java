/*
 * Paints each list entry as a check box, reusing one instance for every row. It copies the list's
 * font, colors and orientation, and reads the tick from the list's model, which must be a
 * CheckableListModel or the cast fails.
 */
package com.dalvitor.sync.components;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

/**
 * Renderizador de celdas personalizado para un JCheckBox en un JList.
 */
@SuppressWarnings("serial")
class CheckBoxCellRenderer extends JCheckBox implements ListCellRenderer<Object> {

	private static final EmptyBorder EMPTY_BORDER = new EmptyBorder(6, 6, 6, 6);

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		setBorder(EMPTY_BORDER);
		setComponentOrientation(list.getComponentOrientation());
		setFont(list.getFont());
		setBackground(list.getBackground());
		setForeground(list.getForeground());
		CheckableListModel<?> lst = (CheckableListModel<?>) list.getModel();
		setSelected(lst.isChecked(index));
		setText(value == null ? "" : value.toString());
		return this;
	}
}
