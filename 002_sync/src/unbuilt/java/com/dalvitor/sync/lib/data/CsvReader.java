/*
 * Reads delimited text with Apache Commons CSV and hands it out row by row through
 * DataReaderStrategy. The Builder takes a Reader, an InputStream or a File, plus a charset, a
 * delimiter and flags. Its build() turns the source into a Reader and passes itself to the
 * constructor. The constructor reads the first record at once to fix the column names, so next()
 * must be called before any getValue. close() releases the parser and the Reader behind it.
 */
package com.dalvitor.sync.lib.data;

import com.dalvitor.sync.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import juno.io.IOUtils;
import juno.util.Convert;
import juno.util.Strings;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CsvReader implements DataReaderStrategy {
	private final String[] columnNames;
	private CSVRecord currentRow;

	public final CSVParser csvParser;
	public final Iterator<CSVRecord> iterator;
	private boolean firstRowConsumed = false;

	// constructor
	public CsvReader(Builder builder) throws IOException {
		Log.d("CsvReader.open: " + builder);
		CSVFormat csvFormat = CSVFormat.DEFAULT.builder()
				.setDelimiter(builder.delimiter)
				.setIgnoreEmptyLines(builder.ignoreEmptyLines)
				.build();

		this.csvParser = csvFormat.parse(builder.reader);
		this.iterator = csvParser.iterator();

		// The first record is read here so that column names exist before next(). As a header it
		// is consumed. Otherwise it stays in currentRow, and firstRowConsumed=false makes the
		// first next() return it without advancing.
		if (iterator.hasNext()) {
			CSVRecord firstRow = iterator.next();
			if (builder.withFirstRecordAsHeader) {
				this.columnNames = new String[firstRow.size()];
				for (int i = 0; i < firstRow.size(); i++) {
					this.columnNames[i] = firstRow.get(i);
				}
				this.currentRow = null;
				this.firstRowConsumed = true;
			} else {
				this.currentRow = firstRow;
				// Names are generated only from the first row's width. A later, wider row
				// therefore holds values past getColumnCount().
				this.columnNames = AlphabetIndexer.generateHeaders(firstRow.size());
				this.firstRowConsumed = false;
			}
		} else {
			// Empty input gives zero columns, and next() returns false at once because the
			// iterator is exhausted.
			this.columnNames = new String[0];
			this.currentRow = null;
			this.firstRowConsumed = true;
		}
	}

	@Override
	public void close() throws IOException {
		IOUtils.closeQuietly(csvParser);
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public int getColumnIndex(String columnName) {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnName.equals(columnNames[i])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex >= 0 && columnIndex < columnNames.length) {
			return columnNames[columnIndex];
		}
		return null;
	}

	@Override
	public ColumnType getColumnType(int column) {
		// Validate column index
		if (column < 0 || column >= columnNames.length) {
			return ColumnType.UNKNOWN;
		}

		// All values in CSV are strings
		return ColumnType.STRING;
	}

	@Override
	public boolean next() {
		// Returns the row buffered by the constructor exactly once. For headerless rows A and B,
		// the calls give A, then B, then false.
		if (!firstRowConsumed && currentRow != null) {
			firstRowConsumed = true;
			return true;
		}

		if (iterator.hasNext()) {
			currentRow = iterator.next();
			return true;
		}
		// no more rows
		return false;
	}

	@Override
	public Object getValue(int index) {
		checkValuesNotNull();
		// Short records are padded: asking for index 3 on a 2-field row returns an empty string
		// instead of throwing. Calling this before the first next() throws NullPointerException
		// from the check above.
		return index < currentRow.size() ? currentRow.get(index) : "";
	}

	@Override
	public Object getValue(String columnName) {
		int index = getColumnIndex(columnName);
		if (index == -1) {
			throw new IllegalArgumentException("Column not found: " + columnName);
		}
		return currentRow.get(index);
	}

	private void checkValuesNotNull() {
		if (currentRow == null) {
			throw new NullPointerException("Values cannot be null");
		}
	}

	/**
	 * Keeps a single source. Each constructor clears the other two, and charset matters only for
	 * InputStream and File sources.
	 */
	public static class Builder {
		Reader reader;
		InputStream inputStream;
		File file;
		Charset charset;
		String delimiter = ",";
		boolean ignoreEmptyLines;
		boolean withFirstRecordAsHeader;

		public Builder(Reader reader) {
			this.reader = reader;
			this.inputStream = null;
			this.file = null;
		}

		public Builder(InputStream inputStream, Charset charset) {
			this.inputStream = inputStream;
			this.charset = charset;
			this.reader = null;
			this.file = null;
		}

		public Builder(InputStream inputStream, String charset) {
			this(inputStream, Charset.forName(charset));
		}

		public Builder(File file, Charset charset) {
			this.file = file;
			this.charset = charset;
			this.reader = null;
			this.inputStream = null;
		}

		public Builder(File file, String charset) {
			this(file, Charset.forName(charset));
		}

		public Builder setDelimiter(String value) {
			this.delimiter = value;
			return this;
		}

		public Builder setIgnoreEmptyLines(boolean value) {
			this.ignoreEmptyLines = value;
			return this;
		}

		/**
		 * When true, the constructor takes the first record as column names and never returns it
		 * as data.
		 */
		public Builder setSkipHeaderRecord(boolean value) {
			this.withFirstRecordAsHeader = value;
			return this;
		}

		public CsvReader build() throws IOException {
			try {
				// Opening happens only in build(), so the Reader, InputStream or File choice is
				// resolved here and not in the constructors.
				if (reader == null && inputStream == null && file == null) {
					throw new IllegalStateException("No data source provided. Please set the source (Reader, InputStream, or File).");
				}

				if (reader == null) {
					if (inputStream != null) {
						this.reader = new InputStreamReader(inputStream, charset);
					} else if (file != null) {
						this.reader = Files.newBufferedReader(file.toPath(), charset);
					}
				}

				if (delimiter == null || delimiter.isEmpty()) {
					throw new IllegalArgumentException("Delimiter cannot be null or empty.");
				}

				return new CsvReader(this);
			} catch (Exception e) {
				// Any failure closes the Reader opened above before rethrowing. This covers a null
				// or empty delimiter and an error while the constructor parses.
				IOUtils.closeQuietly(this.reader);
				throw e;
			}
		}
	}

	// test
	public static void main(String[] args) throws Exception {
		String file = "C:\\Users\\demo\\Documents\\GitHub\\Text2Barcode\\Text2BarcodeDesktopLD\\samples\\Ejemplos CSV\\5 Registros.csv";
		// Prints the header names, then each column's type, then every row, with empty values
		// shown as ___.
		Builder config = new CsvReader.Builder(new File(file), "UTF-8")
				.setSkipHeaderRecord(true);
		try (DataReaderStrategy dataReader = config.build()) {
			String[] headers = dataReader.getColumnNames();
			System.out.println(Strings.join(headers, " | "));
			for (int i = 0; i < dataReader.getColumnCount(); i++) {
				if (i > 0) {
					System.out.print(" | ");
				}
				System.out.print(dataReader.getColumnType(i));
			}
			System.out.println();
			while (dataReader.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 0; i < headers.length; i++) {
					String val = Convert.toString(dataReader.getValue(i));
					row.add(!val.isEmpty() ? val : "___");
				}
				System.out.println(Strings.join(row, " | "));
			}
		}
	}
}
