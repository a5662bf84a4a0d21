package com.dalvitor.sync.components;

import java.awt.Color;
import java.awt.Component;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Paints the cells of the columns picked in the column mapping with a highlight background.
 */
public class HighlightColumnRenderer extends DefaultTableCellRenderer {

    private static final Color HIGHLIGHT = new Color(255, 243, 191);
    private final Set<String> highlightedColumns = new HashSet<>();

    /**
     * Installs this renderer on every current column; call it again after the columns change.
     */
    public void applyCellRenderer(JTable table) {
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(this);
        }
    }

    public void setHighlightedColumns(Collection<String> columnNames) {
        highlightedColumns.clear();
        highlightedColumns.addAll(columnNames);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (!isSelected) {
            c.setBackground(highlightedColumns.contains(table.getColumnName(column)) ? HIGHLIGHT : table.getBackground());
        }
        return c;
    }
}
