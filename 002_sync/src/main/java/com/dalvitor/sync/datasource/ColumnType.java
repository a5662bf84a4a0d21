/*
 * Column kinds a reader reports; UNKNOWN marks an out-of-range column.
 */
package com.dalvitor.sync.datasource;

public enum ColumnType {
    BLOB,
    DATE,
    INTEGER,
    LONG,
    REAL,
    STRING,
    BOOLEAN,
    UNKNOWN,
    ;

}
