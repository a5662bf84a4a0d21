/*
 * Reads one sheet of an .xls or .xlsx workbook row by row as text, for code that works through
 * DataReaderStrategy. Builder holds the sheet index and the header flag, and its open method
 * creates the read-only workbook. The constructor then uses the first row either as column names
 * or, when there is no header, keeps it in pendingRow and names the columns with AlphabetIndexer.
 * next() advances currentRow, serving pendingRow first, and getValue renders a cell of currentRow
 * through text().
 */
package com.dalvitor.sync.datasource;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * Lector de hojas Excel (.xlsx y .xls) implementando {@link DataReaderStrategy}, el gemelo de {@link CsvReader}.
 * Los valores son el texto formateado de cada celda (como se ve en Excel), así un código de barras numérico no
 * se convierte en "7.50123456789E12" ni 1 en "1.0". Celdas ausentes se leen como "".
 */
public class ExcelReader implements DataReaderStrategy {

    /**
     * Owned by this reader and released only by close().
     */
    private final Workbook workbook;
    private final Iterator<Row> rows;
    private final DataFormatter formatter = new DataFormatter();
    /**
     * Shared by every call to text(), both to evaluate formula cells and to format their results.
     */
    private final FormulaEvaluator evaluator;
    /**
     * Its length is fixed by the first row, and every later row is read against it.
     */
    private final String[] columnNames;
    private Row currentRow;
    /**
     * Headerless sheets keep their first row here until the first next().
     */
    private Row pendingRow;

    public ExcelReader(Workbook workbook, Builder b) {
        this.workbook = workbook;
        this.evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        this.rows = workbook.getSheetAt(b.sheetIndex).rowIterator();

        Row first = rows.hasNext() ? rows.next() : null;
        // getLastCellNum is one past the last cell, e.g. cells A to C give 3 columns. Math.max
        // clamps the -1 returned for a row with no cells to 0, and a sheet with no rows also gives
        // 0.
        int count = first == null ? 0 : Math.max(first.getLastCellNum(), 0);
        // The header row is consumed here, so next() starts at the second row; empty header cells
        // become "".
        if (b.withFirstRecordAsHeader) {
            columnNames = new String[count];
            for (int i = 0; i < count; i++) {
                columnNames[i] = text(first, i);
            }
        } else {
            columnNames = AlphabetIndexer.generateHeaders(count);
            // In this branch the first row is data, so it is held until the first next() returns
            // it.
            pendingRow = first;
        }
    }

    private String text(Row row, int index) {
        Cell cell = row == null ? null : row.getCell(index);
        if (cell == null) {
            return "";
        }
        // A formula cell is read by the type of its evaluated result, so a formula that yields a
        // number takes the numeric branch below.
        CellType type = cell.getCellType() == CellType.FORMULA ? evaluator.evaluateFormulaCell(cell) : cell.getCellType();
        // "General" numbers as Excel's own text of the value: 7501234567890, not 7.50123E+12.
        if (type == CellType.NUMERIC && cell.getCellStyle().getDataFormat() == 0) {
            // Format index 0 is "General", which gives the plain digits of the value.
            return NumberToTextConverter.toText(cell.getNumericCellValue());
        }
        // Every other cell uses its own number or date format, with formulas resolved through the
        // evaluator.
        return formatter.formatCellValue(cell, evaluator);
    }

    @Override
    public void close() throws IOException {
        workbook.close();
    }

    @Override
    public int getColumnCount() {
        // Taken from the first row only, even if later rows are wider.
        return columnNames.length;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // A linear scan. With duplicate names the first match wins, and -1 means the name is
        // absent.
        for (int i = 0; i < columnNames.length; i++) {
            if (columnName.equals(columnNames[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // Out-of-range indexes give null instead of throwing.
        if (columnIndex < 0 || columnIndex >= columnNames.length) {
            return null;
        }
        return columnNames[columnIndex];
    }

    @Override
    public ColumnType getColumnType(int column) {
        if (column < 0 || column >= columnNames.length) {
            return ColumnType.UNKNOWN;
        }
        // Every in-range column reports STRING because text() returns strings only.
        return ColumnType.STRING;//valores como texto formateado
    }

    @Override
    public boolean next() {
        // The held first row is returned once and then cleared, so it is never read twice.
        if (pendingRow != null) {
            currentRow = pendingRow;
            pendingRow = null;
            return true;
        }
        if (rows.hasNext()) {
            currentRow = rows.next();
            return true;
        }
        // Cleared at the end, so a later getValue throws instead of returning stale data.
        currentRow = null;
        return false;
    }

    @Override
    public Object getValue(int index) {
        // Also reached when getValue is called before the first next().
        if (currentRow == null) {
            throw new NullPointerException("Values cannot be null");
        }
        // An index past the last cell of this row reads as "" because getCell returns null there.
        return text(currentRow, index);
    }

    @Override
    public Object getValue(String columnName) {
        // Resolved by name through getColumnIndex; an unknown name throws IllegalArgumentException
        // instead of returning a value.
        int index = getColumnIndex(columnName);
        if (index == -1) {
            throw new IllegalArgumentException("Column not found: " + columnName);
        }
        return getValue(index);
    }

    public static class Builder {

        /**
         * Both default to their zero values: no header row, and the first sheet (index 0).
         */
        private boolean withFirstRecordAsHeader;
        private int sheetIndex;

        public Builder firstRecordAsHeader(boolean withFirstRecordAsHeader) {
            this.withFirstRecordAsHeader = withFirstRecordAsHeader;
            return this;
        }

        public Builder sheetIndex(int sheetIndex) {
            this.sheetIndex = sheetIndex;
            return this;
        }

        /**
         * Abre el libro en solo lectura (HSSF para .xls, XSSF para .xlsx); en caso de error lo cierra.
         */
        public ExcelReader open(File file) throws IOException {
            // No password is given, and the final true opens the file read-only.
            Workbook workbook = WorkbookFactory.create(file, null, true);
            try {
                return new ExcelReader(workbook, this);
            } catch (RuntimeException e) {
                workbook.close();
                throw new IOException("No se pudo crear ExcelReader desde File (" + file.getAbsolutePath() + "): " + e.getMessage(), e);
            }
        }
    }
}
