package com.dalvitor.sync.components;

import com.dalvitor.sync.ui.UI;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.UIResource;

/**
 * Default list renderer (UI.init puts it as "List.cellRenderer"): the value's text with padding,
 * rows alternating like PrinterListCell. As a UIResource it never replaces a list's own renderer.
 */
public class LabelListCell<T> extends JLabel implements ListCellRenderer<T>, UIResource {

    public LabelListCell() {
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
            boolean isSelected, boolean cellHasFocus) {
        setComponentOrientation(list.getComponentOrientation());
        setFont(list.getFont());
        setBackground(isSelected ? UI.ITEM_ENTERED_COLOR
                : index % 2 == 0 ? UI.ITEM_DEFAULT_COLOR_1 : UI.ITEM_DEFAULT_COLOR_2);
        setForeground(list.getForeground());
        setEnabled(list.isEnabled());
        setText(String.valueOf(value));
        return this;
    }
}
