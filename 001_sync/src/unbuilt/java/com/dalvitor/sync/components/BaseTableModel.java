/*
 * Holds a Swing table's column names and row objects in two vectors and leaves subclasses to say
 * how a row object yields a cell through getValueAt. Every mutator changes a vector and then fires
 * the matching AbstractTableModel event so attached tables refresh. Column edits fire a structure
 * change, single-row edits fire a one-row insert, update or delete, and bulk edits fire a data
 * change. getColumns, getRows and iterator hand out copies, so callers cannot alter the backing
 * vectors through them. Two nested models handle rows stored as Object[] or List and add lookups
 * by column name, and a static helper sizes a JTable's columns to their content.
 */
package com.dalvitor.sync.components;

import java.awt.Component;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public abstract class BaseTableModel<T> extends AbstractTableModel implements Iterable<T> {

    private static final long serialVersionUID = -3559749545223591549L;

    private final Vector<String> columns;
    /**
     * The vector index equals the table row index, which is the index passed in every row event
     * below.
     */
    private final Vector<T> rows = new Vector<>();

    public BaseTableModel(String... columns) {
        this.columns = convertVector(columns);
    }

    /**
     * A null array gives an empty vector, as does a call with no arguments; null elements are
     * kept.
     */
    public static <V> Vector<V> convertVector(V... array) {
        if (array == null) {
            return new Vector<>();
        }

        Vector<V> v = new Vector<>(array.length);
        for (V o : array) {
            v.addElement(o);
        }

        return v;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An index outside 0 to getColumnCount()-1 throws from Vector.get.
        return columns.get(columnIndex);
    }

    public void addColumn(String columnName) {
        columns.addElement(columnName);
        // A structure event is needed because the column count changed; row events alone would not
        // make a JTable rebuild its columns.
        this.fireTableStructureChanged();
    }

    public void setColumnIdentifiers(String... columnsName) {
        columns.clear();
        columns.addAll(convertVector(columnsName));
        this.fireTableStructureChanged();
    }

    public void setColumnIdentifiers(List<String> columnsName) {
        // A null array passed to the varargs form counts as no columns, but a null list here
        // throws from addAll.
        columns.clear();
        columns.addAll(columnsName);
        this.fireTableStructureChanged();
    }

    /**
     * Rows are kept, so a table shows them with no columns until columns are added again.
     */
    public void clearColumns() {
        columns.clear();
        this.fireTableStructureChanged();
    }

    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public int getRowCount() {
        return rows.size();
    }

    public T getRow(int rowIndex) {
        return rows.get(rowIndex);
    }

    public void setRow(int rowIndex, T item) {
        rows.set(rowIndex, item);
        rows.setSize(getRowCount());
        this.fireTableRowsUpdated(rowIndex, rowIndex); // Notifica a la tabla que la fila ha sido actualizada
    }

    public final void addRow(T item) {
        // Appends at the current size: with 3 rows the item goes to index 3 and the insert event
        // covers row 3 only.
        addRow(getRowCount(), item);
    }

    public void addRow(int rowIndex, T item) {
        // Later rows shift down by one. The index must be 0 to getRowCount(), else insertElementAt
        // throws before any event fires.
        rows.insertElementAt(item, rowIndex);
        rows.setSize(getRowCount());
        this.fireTableRowsInserted(rowIndex, rowIndex);
    }

    public boolean containsRow(T item) {
        return rows.contains(item);
    }

    public T removeRow(int rowIndex) {
        try {
            return rows.remove(rowIndex);
        } finally {
            // The delete event fires in finally, after the row is gone from the vector, so a
            // listener asking getRowCount already sees the new size.
            this.fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    /**
     * Only the first row equal to the item is removed, and null comes back when none matches.
     * Object[] rows compare by identity, so in TArray only the same array instance matches. For a
     * model whose row type is Integer, removeRow(5) picks the int overload by Java's overload
     * rules, not this one.
     */
    public final T removeRow(T item) {
        var index = rows.indexOf(item);
        if (index != -1) {
            return removeRow(index);
        }
        return null;
    }

    /**
     * Removes every row equal to any element of the collection and returns whether anything
     * changed; the data-changed event fires either way.
     */
    public boolean removeAllRows(Collection<T> toRemove) {
        try {
            return rows.removeAll(toRemove);
        } finally {
            this.fireTableDataChanged();
        }
    }

    public void clearRows() {
        rows.clear(); // Similar a setItems con una lista vacía, pero más explícito
        this.fireTableDataChanged();
    }

    public ArrayList<T> getRows() {
        return new ArrayList<>(rows);
    }

    /**
     * The old rows are dropped and the new ones added before a single data-changed event, so a
     * table redraws once.
     */
    public void setItems(Collection<T> items) {
        rows.clear();
        rows.addAll(items); // Reemplaza todos los ítems en 'rows' con los de la nueva lista
        this.fireTableDataChanged(); // Notifica a la JTable que los datos han cambiado
    }

    /**
     * A null array clears the rows, since convertVector turns it into an empty vector.
     */
    public void setItems(T... array) {
        rows.clear();
        rows.addAll(convertVector(array)); // Reemplaza todos los ítems en 'rows' con los de la nueva lista
        this.fireTableDataChanged(); // Notifica a la JTable que los datos han cambiado
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public abstract Object getValueAt(int rowIndex, int columnIndex);

    @Override
    public Class<?> getColumnClass(int col) {
        if (getRowCount() > 0) {
            Object cell = getValueAt(0, col);
            if (cell != null) {
                return cell.getClass();
            }
        }
        return super.getColumnClass(col);
    }

    public T[] rowsToArray(Class<T> clazz) {
        // Crear un array genérico y devolver como un array de T
        T[] genericArray = (T[]) Array.newInstance(clazz, rows.size());
        return rows.toArray(genericArray);
    }

    @Override
    public Iterator<T> iterator() {
        // Iteration runs over a snapshot, so rows can be added to or removed from the model inside
        // the loop without breaking it, and the loop does not see those changes.
        return getRows().iterator();
    }

    /**
     * Each row is an Object[] whose slot i is column i; a column index past the array length
     * throws.
     */
    public static class TArray extends BaseTableModel<Object[]> {

        public TArray(String... columns) {
            super(columns);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Object[] row = getRow(rowIndex); // Usar el método de BaseTableModel
            return row[columnIndex];
        }

        public Object getValueAt(int row, String columnName) {
            // findColumn compares column names in order and gives -1 when none matches, which here
            // yields null instead of an exception.
            int index = findColumn(columnName);
            return index != -1 ? getValueAt(row, index) : null;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            var row = getRow(rowIndex); // Usar el método de BaseTableModel
            // The write lands in the array stored in the model, which is the same array the caller
            // added, so the caller's reference sees it too.
            row[columnIndex] = value; // Actualizar solo el valor en el índice especificado

            // Notificar el cambio solo para la celda específica
            this.fireTableCellUpdated(rowIndex, columnIndex);
        }

        /**
         * An unknown column name is ignored and no event fires.
         */
        public void setValueAt(Object value, int row, String columnName) {
            var index = findColumn(columnName);
            if (index != -1) {
                setValueAt(value, row, index);
            }

        }

    }

    /**
     * Rows are lists; a list shorter than the column count reads as null in the missing columns
     * rather than throwing.
     */
    public static class TList<T> extends BaseTableModel<List<T>> {

        public TList(String... columns) {
            super(columns);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            var row = getRow(rowIndex); // Usar el método de BaseTableModel
            return (columnIndex < row.size()) ? row.get(columnIndex) : null;
        }

        public Object getValueAt(int row, String columnName) {
            int index = findColumn(columnName);
            return index != -1 ? getValueAt(row, index) : null;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            var row = getRow(rowIndex); // Usar el método de BaseTableModel
            // List.set only replaces an existing slot, so writing past a short row's size throws.
            // The cast to T is unchecked and is not verified at runtime here.
            row.set(columnIndex, (T) value); // Actualiza el valor en el índice especificado dentro de la fila

            // Notificar el cambio solo para la celda específica
            this.fireTableCellUpdated(rowIndex, columnIndex);
        }

        public void setValueAt(Object value, int row, String columnName) {
            int index = findColumn(columnName);
            if (index != -1) {
                setValueAt(value, row, index);
            }
        }

    }

    /**
     * For each column, takes the widest preferred size among the rendered cells of every row and
     * the rendered header, then adds 10 pixels. For example, cells 40 and 65 wide under an 80
     * pixel header give 90. Work grows with rows times columns, since every cell goes through its
     * renderer once.
     */
    public static void adjustColumnPreferredWidths(JTable table) {

        TableColumnModel columnModel = table.getColumnModel();

        for (int column = 0; column < table.getColumnCount(); column++) {
            int maxwidth = 0;
            for (int row = 0; row < table.getRowCount(); row++) {
                TableCellRenderer rend = table.getCellRenderer(row, column);
                Object value = table.getValueAt(row, column);
                Component comp = rend.getTableCellRendererComponent(table, value, false, false, row, column);

                maxwidth = Math.max(comp.getPreferredSize().width, maxwidth);
            }
            TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
            Object headerValue = columnModel.getColumn(column).getHeaderValue();
            Component headerComp = headerRenderer.getTableCellRendererComponent(table, headerValue, false, false, 0, column);
            maxwidth = Math.max(headerComp.getPreferredSize().width, maxwidth);

            TableColumn tableColumn = columnModel.getColumn(column);
            tableColumn.setPreferredWidth(maxwidth + 10);
        }
    }
}
