package com.dalvitor.sync.lib.data;

import java.io.Closeable;

public interface DataReaderStrategy extends Closeable {
	/**
	 * Get the number of columns
	 * @return The number of columns
	 */
	int getColumnCount();

	/**
	 * Get all column names
	 * @return Array of all column names
	 */
	String[] getColumnNames();

	/**
	 * Get the index of a column by its name
	 * @param columnName The name of the column
	 * @return The index of the column
	 */
	int getColumnIndex(String columnName);

	/**
	 * Get the name of a column by its index
	 * @param columnIndex The index of the column
	 * @return The name of the column
	 */
	String getColumnName(int columnIndex);

	/**
	 * Get the type of a column by its index
	 * @param column The index of the column
	 * @return The type of the column
	 */
	ColumnType getColumnType(int column);

	/**
	 * Move to the next row
	 * @return true if there is a next row, false otherwise
	 */
	boolean next() throws Exception;

	/**
	 * Get the value of a column by its index
	 * @param index The index of the column
	 * @return The value of the column
	 */
	Object getValue(int index);

	/**
	 * Get the value of a column by its name
	 * @param columnName The name of the column
	 * @return The value of the column
	 */
	Object getValue(String columnName);

	/**
	 * Extension to get the value of a column by its index as a string
	 * @param index The index of the column
	 * @return The string value of the column
	 */
	default String getString(int index) {
		// A null value stays null instead of becoming the text "null".
		Object value = getValue(index);
		return value == null ? null : value.toString();
	}

	/**
	 * Extension to get the value of a column by its name as a string
	 * @param columnName The name of the column
	 * @return The string value of the column
	 */
	default String getString(String columnName) {
		Object value = getValue(columnName);
		return value == null ? null : value.toString();
	}

	/**
	 * A snapshot of the current row, one entry per column, in column order.
	 */
	default Object[] toValueArray() {
		int len = getColumnCount();
		Object[] array = new Object[len];
		for (int i = 0; i < len; i++) {
			array[i] = getValue(i);
		}
		return array;
	}

	/**
	 * Check if all values in the current row are null or empty.
	 */
	default boolean isCurrentRowEmpty() {
		// Whitespace-only values count as empty. With zero columns the row counts as empty.
		for (int i = 0; i < getColumnCount(); i++) {
			Object value = getValue(i);
			if (value != null && !value.toString().trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
