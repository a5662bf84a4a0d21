/*
 * An abstract Swing table model that keeps rows of type T in one vector and column names in
 * another, and leaves subclasses to turn a row into cell values through getValueAt. Each mutator
 * changes a vector first and then fires the matching table event, so an attached JTable repaints
 * or rebuilds itself. Readers get copies from getRows, getColumns and the iterator, so changes to
 * the model made later do not reach them. TArray and TList are ready-made subclasses for array and
 * list rows, and adjustColumnPreferredWidths sizes the columns of any JTable.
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

	/**
	 * Column names in model order; the position of a name is the column index used by
	 * getColumnName and by the inherited findColumn.
	 */
	private final Vector<String> columns;
	private final Vector<T> rows = new Vector<T>();

	@SafeVarargs
	public BaseTableModel(String... columns) {
		this.columns = convertVector(columns);
	}

	/**
	 * A null array gives an empty vector, so a model built with a null column array starts with
	 * zero columns.
	 */
	@SuppressWarnings("unchecked")
	public static <V> Vector<V> convertVector(V... array) {
		if (array == null)
			return new Vector<V>();
		var v = new Vector<V>(array.length);
		for (var o : array) {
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
		return columns.get(columnIndex);
	}

	public void addColumn(String columnName) {
		columns.addElement(columnName);
		// A structure event makes a JTable with auto-created columns rebuild its columns, so
		// earlier preferred widths are lost and must be set again.
		this.fireTableStructureChanged();
	}

	public void setColumnIdentifiers(String... columnsName) {
		columns.clear();
		columns.addAll(convertVector(columnsName));
		this.fireTableStructureChanged();
	}

	public void setColumnIdentifiers(List<String> columnsName) {
		columns.clear();
		columns.addAll(columnsName);
		this.fireTableStructureChanged();
	}

	public void clearColumns() {
		columns.clear();
		this.fireTableStructureChanged();
	}

	/**
	 * Returns a copy, so changes to the list do not touch the model's columns.
	 */
	public List<String> getColumns() {
		return new ArrayList<String>(columns);
	}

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
		this.fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public final void addRow(T item) {
		// Appends by inserting at index getRowCount, the one index past the last row.
		addRow(this.getRowCount(), item);
	}

	public void addRow(int rowIndex, T item) {
		// The index may range from 0 to the row count; an index beyond that throws before any
		// event fires.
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
			this.fireTableRowsDeleted(rowIndex, rowIndex);
		}
	}

	/**
	 * Finds the first row that is equal by equals and removes it; if there is no such row it
	 * returns null and fires no event. Array rows only compare equal when they are the same
	 * instance.
	 */
	public final T removeRow(T item) {
		var index = rows.indexOf(item);
		if (index != -1) {
			return removeRow(index);
		}
		return null;
	}

	/**
	 * Removes every row equal to any element of toRemove, duplicates included, and then fires a
	 * whole-data event whether or not anything changed.
	 */
	public boolean removeAllRows(Collection<T> toRemove) {
		try {
			return rows.removeAll(toRemove);
		} finally {
			this.fireTableDataChanged();
		}
	}

	public void clearRows() {
		rows.clear();
		this.fireTableDataChanged();
	}

	public ArrayList<T> getRows() {
		return new ArrayList<>(rows);
	}

	/**
	 * Replaces all rows and sends a single data-changed event instead of one event per row.
	 */
	public void setItems(Collection<T> items) {
		rows.clear();
		rows.addAll(items);
		this.fireTableDataChanged();
	}

	@SuppressWarnings("unchecked")
	public void setItems(T... array) {
		rows.clear();
		rows.addAll(convertVector(array));
		this.fireTableDataChanged();
	}

	@Override
	public abstract Object getValueAt(int rowIndex, int columnIndex);

	/**
	 * The column class is taken from the first row's value. For example, an Integer in row 0 gives
	 * Integer.class, which lets JTable pick a number renderer. If the table has no rows or that
	 * cell is null, the result is Object.class from the superclass.
	 */
	@Override
	public Class<?> getColumnClass(int col) {
		if (getRowCount() > 0) {
			var cell = getValueAt(0, col);
			if (cell != null)
				return cell.getClass();
		}
		return super.getColumnClass(col);
	}

	/**
	 * The class is passed in because the element type is erased at runtime. The array is sized to
	 * the row count, so toArray fills it and returns that same array.
	 */
	public T[] rowsToArray(Class<T> clazz) {
		@SuppressWarnings("unchecked")
		T[] genericArray = (T[]) Array.newInstance(clazz, rows.size());
		return rows.toArray(genericArray);
	}

	@Override
	public Iterator<T> iterator() {
		// Iterates over a snapshot, so rows can be removed from the model during the loop without
		// a concurrent-modification error.
		return getRows().iterator();
	}

	/**
	 * Each row is an Object array indexed by column; an array shorter than the column count throws
	 * on access to the missing columns.
	 */
	public static class TArray extends BaseTableModel<Object[]> {

		public TArray(String... columns) {
			super(columns);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			var row = getRow(rowIndex);
			return row[columnIndex];
		}

		public Object getValueAt(int row, String columnName) {
			// findColumn searches the column names in order and returns -1 when none matches, and
			// here that becomes a null value.
			var index = findColumn(columnName);
			return index != -1 ? getValueAt(row, index) : null;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			var row = getRow(rowIndex);
			// Writes into the row array itself, so anyone else holding that array sees the new
			// value.
			row[columnIndex] = value;
			this.fireTableCellUpdated(rowIndex, columnIndex);
		}

		public void setValueAt(Object value, int row, String columnName) {
			var index = findColumn(columnName);
			if (index != -1)
				setValueAt(value, row, index);
		}
	}

	public static class TList<T> extends BaseTableModel<List<T>> {

		public TList(String... columns) {
			super(columns);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			var row = getRow(rowIndex);
			// A row list shorter than the column count reads as null in the missing columns. For
			// example, a row of 2 elements gives null at column 3.
			return columnIndex < row.size() ? row.get(columnIndex) : null;
		}

		public Object getValueAt(int row, String columnName) {
			int index = findColumn(columnName);
			return index != -1 ? getValueAt(row, index) : null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			var row = getRow(rowIndex);
			// The cast is unchecked, so a value of the wrong type is stored without an error here.
			row.set(columnIndex, (T) value);
			this.fireTableCellUpdated(rowIndex, columnIndex);
		}

		public void setValueAt(Object value, int row, String columnName) {
			var index = findColumn(columnName);
			if (index != -1)
				setValueAt(value, row, index);
		}
	}

	// Método para ajustar el ancho de las columnas del JTable

	public static void adjustColumnPreferredWidths(JTable table) {
		// Obtener el modelo de columnas
		TableColumnModel columnModel = table.getColumnModel();

		// Each column gets the widest preferred width among its rendered cells and its header,
		// plus 10. For example, cells of 40 and 72 with a header of 55 give 82.
		for (int column = 0; column < table.getColumnCount(); column++) {
			int maxwidth = 0;

			// Ajustar el ancho basado en el contenido de celdas
			for (int row = 0; row < table.getRowCount(); row++) {
				TableCellRenderer rend = table.getCellRenderer(row, column);
				var value = table.getValueAt(row, column);
				// Cells are rendered as unselected and unfocused, so the measured width is that of
				// the plain look.
				Component comp = rend.getTableCellRendererComponent(table, value, false, false, row, column);
				maxwidth = Math.max(comp.getPreferredSize().width, maxwidth);
			}

			// Ajustar el ancho basado en el contenido del encabezado
			TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
			var headerValue = columnModel.getColumn(column).getHeaderValue();
			// The header is rendered with the header's default renderer, and 0 fills the row
			// argument.
			Component headerComp = headerRenderer.getTableCellRendererComponent(table, headerValue, false, false, 0, column);
			maxwidth = Math.max(headerComp.getPreferredSize().width, maxwidth);

			// Establecer el ancho preferido de la columna
			TableColumn tableColumn = columnModel.getColumn(column);
			tableColumn.setPreferredWidth(maxwidth + 10);

		}
	}
}
