/*
 * Row-cursor contract over tabular data: next() moves to the following row and the getters read
 * that row's values by index or name. The default methods rely only on getValue and
 * getColumnCount. Callers read values only after next() returns true (CsvReader throws otherwise)
 * and close the reader when done.
 */
package com.dalvitor.sync.datasource;

import java.io.Closeable;

public interface DataReaderStrategy extends Closeable {

    int getColumnCount();

    String[] getColumnNames();

    int getColumnIndex(String columnName);
    String getColumnName(int columnIndex);
    ColumnType getColumnType(int column);

    boolean next()throws Exception;//true o false si hay datos

    Object getValue(int index);

    Object getValue(String columnName);

    default  String getString(int index){
        Object value = getValue(index);
        return value == null? null : value.toString();
    }

    default  String getString(String columnName){
        Object value = getValue(columnName);
        return value == null? null : value.toString();
    }

    default Object[] getRow() {
        int len = getColumnCount();
        Object[] array = new Object[len];
        for (int i = 0; i < len; i++) {
            array[i] = getValue(i);
        }
        return array;
    }

    /**
     * Values are trimmed first, so a row holding only spaces counts as empty.
     */
    default boolean isCurrentRowEmpty() {
        for (int i = 0; i < getColumnCount(); i++) {
            Object value = getValue(i);
            if (value != null && !value.toString().trim().isEmpty()) {
                return false; // existe al menos un valor no vacío
            }
        }
        return true; // toda la fila es null o vacía
    }

}
