/*
 * Reads a delimited text source one record at a time through Apache Commons CSV and exposes it as
 * a DataReaderStrategy cursor. The constructor pulls the first record at once to fix the column
 * names. With the header option that record's fields become the names; otherwise the names come
 * from AlphabetIndexer for its field count and the record is held back as the first data row. next
 * hands out that held record once before pulling more from the parser's iterator, and getValue
 * reads from whichever record is current. Builder checks the options, opens the source and always
 * constructs through build, which turns any failure into an IOException.
 */
package com.dalvitor.sync.datasource;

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

/**
 * Lee un CSV fila a fila (streaming, sin cargar todo a memoria).
 */
public class CsvReader implements DataReaderStrategy {

	private final Reader sourceReader;
	public final CSVParser csvParser;
	public final Iterator<CSVRecord> iterator;
	private final String[] columnNames;
	private CSVRecord currentRow;
	/**
	 * Together with currentRow, marks whether a held-back first data row is still waiting to be
	 * returned by next.
	 */
	private boolean firstRowConsumed = false;

	public CsvReader(Reader reader, Builder b) throws IOException {
		Log.d("CsvReader.open: " + b);
		this.sourceReader = reader;

		// The format sets no header, so the first-record handling below is done by hand; quoting
		// and the other parsing rules come from CSVFormat.DEFAULT.
		var format = CSVFormat.DEFAULT.builder().setDelimiter(b.delimiter).setIgnoreEmptyLines(b.ignoreEmptyLines)
				.build();

		this.csvParser = format.parse(reader);
		this.iterator = csvParser.iterator();
		// Column names are fixed from this first record. Later records may have fewer fields,
		// which getValue(int) reads as empty strings.
		if (iterator.hasNext()) {
			var firstRow = iterator.next();
			if (b.withFirstRecordAsHeader) {
				columnNames = new String[firstRow.size()];
				for (int i = 0; i < firstRow.size(); i++) {
					columnNames[i] = firstRow.get(i);
				}
				currentRow = null; // La primera fila se usó como encabezado.
				firstRowConsumed = true;
			} else {
				currentRow = firstRow;
				columnNames = AlphabetIndexer.generateHeaders(firstRow.size());
				firstRowConsumed = false;
			}
		} else {
			// Empty input gives zero columns, and with the flag set and the iterator drained the
			// first next returns false.
			columnNames = new String[0];
			currentRow = null;
			firstRowConsumed = true;
		}
	}

	@Override
	public void close() throws IOException {
		// The parser is closed before the reader it was built on, and the reader is closed even
		// when the caller supplied it through from(Reader).
		IOUtils.closeQuietly(csvParser);
		IOUtils.closeQuietly(sourceReader);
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
			// Names match exactly and case-sensitively. With duplicate header names the first one
			// wins, and a null name throws.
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
		if (column >= 0 && column < columnNames.length) {
			// CSV fields are text, so every column in range reports STRING; no values are
			// inspected.
			return ColumnType.STRING;
		}
		return ColumnType.UNKNOWN;
	}

	@Override
	public boolean next() {
		// Trace without a header for records A and B: the constructor holds A with the flag false.
		// The first call only sets the flag and keeps A, the second pulls B, and the third returns
		// false. With the header on, the flag starts true, so the first call already pulls the
		// record after the header.
		if (!firstRowConsumed && currentRow != null) {
			firstRowConsumed = true;
			return true;
		}

		if (iterator.hasNext()) {
			currentRow = iterator.next();
			return true;
		}

		// currentRow keeps the last record after false, so getValue still reads it.
		return false;
	}

	@Override
	public Object getValue(int index) {
		checkValuesNotNull();
		// An index at or past the record's field count gives an empty string, so short lines read
		// as blank cells.
		return index < currentRow.size() ? currentRow.get(index) : "";
	}

	@Override
	public Object getValue(String columnName) {
		int index = getColumnIndex(columnName);
		// An unknown name throws. A known name whose index is past the current record's field
		// count throws from CSVRecord.get.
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

	public static class Builder {
		private String delimiter = ",";
		private boolean ignoreEmptyLines;
		private boolean withFirstRecordAsHeader;
		/**
		 * The charset is used only when this builder decodes bytes itself, in from(InputStream)
		 * and open(File); from(Reader) reads text that is already decoded.
		 */
		private Charset charset = Charset.forName("UTF-8");

		public Builder charset(Charset charset) {
			this.charset = charset;
			return this;
		}

		public Builder charset(String charset) {
			if (charset == null || charset.trim().isEmpty()) {
				throw new IllegalArgumentException("charset string es null/vacío");
			}
			return charset(Charset.forName(charset));
		}

		/**
		 * Stored as given; a null or empty delimiter is only rejected by validate when a source is
		 * opened.
		 */
		public Builder delimiter(String delimiter) {
			this.delimiter = delimiter;
			return this;
		}

		public Builder ignoreEmptyLines(boolean b) {
			this.ignoreEmptyLines = b;
			return this;
		}

		public Builder firstRecordAsHeader(boolean b) {
			this.withFirstRecordAsHeader = b;
			return this;
		}

		/**
		 * Lee desde un Reader externo (no se cierra si falla la construcción).
		 */
		public CsvReader from(Reader reader) throws IOException {
			if (reader == null) {
				throw new IllegalArgumentException("Reader es null");
			}
			validate();
			// Passing false only spares the caller's reader on a failed construction; once the
			// reader is built, close on the CsvReader still closes it.
			return build(reader, false, "Reader", null);
		}

		/**
		 * Lee desde InputStream (se cerrará al cerrar el CsvReader).
		 */
		public CsvReader from(InputStream inputStream) throws IOException {
			if (inputStream == null) {
				throw new IllegalArgumentException("InputStream es null");
			}
			validate();
			var r = new InputStreamReader(inputStream, charset);
			return build(r, true, "InputStream", null);
		}

		/**
		 * Abre archivo (se cerrará al cerrar el CsvReader).
		 */
		public CsvReader open(File file) throws IOException {
			if (file == null) {
				throw new IllegalArgumentException("El archivo CSV es null");
			}
			if (!file.exists()) {
				throw new IllegalArgumentException("No existe el archivo: " + file.getAbsolutePath());
			}
			validate();
			// The reader is opened here, before build, which is why build must close it if the
			// constructor throws.
			var r = Files.newBufferedReader(file.toPath(), charset);
			return build(r, true, "File", file.getAbsolutePath());
		}

		/**
		 * Conveniencia: abre por path.
		 */
		public CsvReader open(String path) throws IOException {
			if (path == null || path.trim().isEmpty()) {
				throw new IllegalArgumentException("path es null/vacío");
			}
			return open(new File(path));
		}

		/**
		 * Runs on each open, so one builder can be reused and changed between sources.
		 */
		private void validate() {
			if (delimiter == null || delimiter.isEmpty()) {
				throw new IllegalArgumentException("Delimiter cannot be null or empty.");
			}
			if (charset == null) {
				throw new IllegalArgumentException("charset es null");
			}
		}

		/**
		 * Única ruta de construcción (evita duplicar try/catch en cada método).
		 */
		private CsvReader build(Reader r, boolean closeReaderOnClose, String sourceType, String sourceValue)
				throws IOException {
			// Catching Exception covers parse I/O errors and runtime errors alike, and the cause
			// is kept on the rethrown IOException.
			try {
				return new CsvReader(r, this);
			} catch (Exception e) {
				if (closeReaderOnClose) {
					IOUtils.closeQuietly(r);
				}
				throw new IOException(buildMessage(sourceType, sourceValue, e), e);
			}
		}

		@Override
		public String toString() {
			// The constructor logs this string, so the charset does not appear in that log line.
			return "Builder{" + "delimiter='" + delimiter + '\'' + ", ignoreEmptyLines=" + ignoreEmptyLines
					+ ", withFirstRecordAsHeader=" + withFirstRecordAsHeader + '}';
		}

	}

	/**
	 * For sourceType "File", sourceValue "data.csv" and an IOException with message "bad", the
	 * text is "No se pudo crear CsvReader desde File (data.csv). Error de I/O. Detalle: bad".
	 */
	private static String buildMessage(String sourceType, String sourceValue, Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append("No se pudo crear CsvReader desde ").append(sourceType);
		if (sourceValue != null) {
			sb.append(" (").append(sourceValue).append(")");
		}
		sb.append(". ");

		if (e instanceof IllegalArgumentException) {
			sb.append("Detalle: ").append(e.getMessage());
		} else if (e instanceof IOException) {
			sb.append("Error de I/O. Detalle: ").append(e.getMessage());
		} else {
			sb.append("Error inesperado. Detalle: ").append(e.getClass().getSimpleName()).append(": ")
					.append(e.getMessage());
		}
		return sb.toString();
	}

	/**
	 * Prints the header line, one type per column and then each row joined with " | ", reading a
	 * fixed local file path.
	 */
	public static void main(String[] args) throws Exception {

		String file = "C:\\data\\example\\samples\\5 Registros.csv";

		// try-with-resources closes the reader, which also closes the file reader opened by open.
		try (DataReaderStrategy dataReader = new Builder().firstRecordAsHeader(true).charset("UTF-8")
				.open(file)) {

			// Imprime encabezados
			String[] headers = dataReader.getColumnNames();
			System.out.println(Strings.join(headers, " | "));

			// Imprime tipos de columna
			for (int i = 0; i < dataReader.getColumnCount(); i++) {
				if (i > 0) {
					System.out.print(" | ");
				}
				System.out.print(dataReader.getColumnType(i));
			}
			System.out.println();

			// Leer y mostrar filas
			while (dataReader.next()) { // Usar next() para moverse a la siguiente fila
				List<String> row = new ArrayList<>();
				for (int i = 0; i < headers.length; i++) {
					String val = Convert.toString(dataReader.getValue(i));
					// Empty values print as "___" so blank cells stay visible between the
					// separators.
					row.add(val.isEmpty() ? "___" : val);
				}
				System.out.println(Strings.join(row, " | "));
			}
		}

	}

}
