/*
 * Kinds of column value a reader reports, with UNKNOWN for invalid column indexes.
 */
package com.dalvitor.sync.lib.data;

public enum ColumnType {
	BLOB,
	DATE,
	INTEGER,
	LONG,
	REAL,
	STRING,
	BOOLEAN,
	UNKNOWN
	;	
}
