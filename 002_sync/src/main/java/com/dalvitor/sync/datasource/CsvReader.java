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
 * Lector concreto de archivos CSV implementando {@link DataReaderStrategy}.
 * <p>
 * Esta clase utiliza Apache Commons CSV para parsear archivos CSV, manejando
 * tanto archivos con encabezados como sin ellos. mediante {@link Builder}.
 * </p>
 * <p>
 * ************************************************************************
 * Uso basico:
 * <pre>{@code
 * try (DataReaderStrategy dataReader = new CsvReader.Builder()
 *          .firstRecordAsHeader(true)
 *          .charset(StandardCharsets.UTF_8)
 *          .open("Z:\\samples\\data\\partes.csv")) {
 *
 *     String[] headers = dataReader.getColumnNames();
 *     System.out.println(String.join(" | ", headers));
 *
 *     while (dataReader.next()) {
 *         List<String> row = new ArrayList<>();
 *         for (int i = 0; i < headers.length; i++) {
 *             String val = Convert.toString(dataReader.getValue(i));
 *             row.add(!val.isEmpty() ? val : "___");
 *         }
 *         System.out.println(String.join(" | ", row));
 *     }
 * }
 * }</pre>
 * ************************************************************************
 * ************************************************************************
 * Ejemplo completo
 * ************************************************************************
 * <pre>{@code
 * public static void main(String[] args) throws Exception {
 *     String file = "Z:\\GitHub\\Text2BarcodeDesktopLD\\.samples\\Ejemplos CSV\\5 Registros.csv";
 *
 *     try (DataReaderStrategy dataReader = new CsvReader.Builder()
 *                                              .firstRecordAsHeader(true)
 *                                              .charset("UTF-8")
 *                                              .open(file)
 *     ) {
 *         String[] headers = dataReader.getColumnNames();
 *         System.out.println(String.join(" | ", headers));
 *
 *         while (dataReader.next()) {
 *             List<String> row = new ArrayList<>();
 *             for (int i = 0; i < headers.length; i++) {
 *                 String val = Convert.toString(dataReader.getValue(i));
 *                 row.add(!val.isEmpty() ? val : "___");
 *             }
 *             System.out.println(String.join(" | ", row));
 *         }
 *     }
 * }
 * }</pre>
 * ************************************************************************
 * ************************************************************************
 * Ejemplo minimo
 * ************************************************************************
 * <code><pre>
 *  try (DataReaderStrategy reader = new CsvReader.Builder()
 *     .firstRecordAsHeader(true)
 *     .ignoreEmptyLines(true)
 *     .open("Z:\\data\\file.csv")) {
 *
 *         String[] header = reader.getColumnNames();
 *         System.out.println(String.join(", ", header));
 *
 *         while (reader.next()) {
 *
 *             String message = reader.isCurrentRowEmpty() ? "Row empty" : java.util.Arrays.toString(reader.getRow());
 *             System.out.println(message);
 *         }
 *     }
 *
 * </pre></code>
 * ************************************************************************
 *
 */
public class CsvReader implements DataReaderStrategy {


    /**
     * Kept as its own field so close() can release it after the parser that wraps it.
     */
    private final Reader sourceReader;
    public final CSVParser csvParser;
    public final Iterator<CSVRecord> iterator;
    private final String[] columnNames;
    private CSVRecord currentRow;
    /**
     * False only while the first data row, read in the constructor, is waiting to be handed out by
     * the first next().
     */
    private boolean firstRowConsumed = false;


    /**
     * The first record is read right away. It either becomes the header or is held as the first
     * data row. Parse errors thrown here reach Builder.build, which wraps them in IOException.
     */
    public CsvReader(Reader reader, Builder b) throws IOException {
        Log.d("CsvReader.open: " + b);

        this.sourceReader = reader;

        // Quoting and escaping come from CSVFormat.DEFAULT; only the delimiter and empty-line
        // handling come from the builder. The charset was already applied when the Reader was
        // created.
        CSVFormat format = CSVFormat.DEFAULT.builder()
                .setDelimiter(b.delimiter)
                .setIgnoreEmptyLines(b.ignoreEmptyLines)
                .build();

        this.csvParser = format.parse(reader);
        this.iterator = csvParser.iterator();

        if (iterator.hasNext()) {
            CSVRecord firstRow = iterator.next();

            if (b.withFirstRecordAsHeader) {
                // Header names are taken exactly as read. Duplicates are kept, and getColumnIndex
                // returns the first match.
                this.columnNames = new String[firstRow.size()];
                for (int i = 0; i < firstRow.size(); i++) {
                    columnNames[i] = firstRow.get(i);
                }
                this.currentRow = null;
                this.firstRowConsumed = true;
            } else {
                this.currentRow = firstRow;
                // Without a header, the column count is the width of the first row. A shorter
                // later row reads as an empty string at each missing index.
                this.columnNames = AlphabetIndexer.generateHeaders(firstRow.size());
                this.firstRowConsumed = false;
            }
        } else {
            // Empty input gives no columns, and next() returns false at once.
            this.columnNames = new String[0];
            this.currentRow = null;
            this.firstRowConsumed = true;
        }
    }

    @Override
    public void close() throws IOException {
        // The parser is closed before the reader it wraps.
        IOUtils.closeQuietly(csvParser);
        IOUtils.closeQuietly(sourceReader);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String[] getColumnNames() {
        // Returns the internal array itself, so a caller that changes it changes this reader's
        // headers.
        return columnNames;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Exact, case-sensitive match. A null columnName throws NullPointerException.
        for (int i = 0; i < columnNames.length; i++) {
            if (columnName.equals(columnNames[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getColumnName(int columnIndex) {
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
        return ColumnType.STRING;//todos son STRING, no se infieren tipos reales
    }

    @Override
    public boolean next() {
        // Hand out the row buffered by the constructor before moving the iterator, so a headerless
        // first row is not skipped.
        if (!firstRowConsumed && currentRow != null) {
            firstRowConsumed = true;
            return true;
        }

        if (iterator.hasNext()) {
            currentRow = iterator.next();
            return true;
        }
        return false;
    }

    @Override
    public Object getValue(int index) {
        // Throws before the first next() and when the input held only a header. An index past the
        // row's field count gives an empty string.
        checkValuesNotNull();
        return index < currentRow.size() ? currentRow.get(index) : "";
    }

    @Override
    public Object getValue(String columnName) {
        int index = getColumnIndex(columnName);
        // An unknown name throws instead of returning null.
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


    public static class Builder {//patron "fluent builder": metodos devuelven 'Builder' para encadenar llamadas, sin repetir la instancia 'this.' en una cadena de metodos

        private String delimiter = ",";
        private boolean ignoreEmptyLines;
        private boolean withFirstRecordAsHeader;
        /**
         * Used only by open() and from(InputStream). from(Reader) reads characters already decoded
         * by the caller.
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
            // Charset.forName throws on illegal or unsupported names.
            return charset(Charset.forName(charset));
        }

        public Builder delimiter(String delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        public Builder ignoreEmptyLines(boolean ignoreEmptyLines) {
            this.ignoreEmptyLines = ignoreEmptyLines;
            return this;
        }

        public Builder firstRecordAsHeader(boolean withFirstRecordAsHeader) {
            this.withFirstRecordAsHeader = withFirstRecordAsHeader;
            return this;
        }

        /**
         * Crea un reader desde un Reader (se cierra al cerrar el CsvReader); en caso de error el Reader no se cierra.
         */
        public CsvReader from(Reader reader) throws IOException {
            if (reader == null) throw new IllegalArgumentException("Reader es null");
            validate();
            return build(reader, false, "Reader", null);
        }

        /**
         * Crea un reader desde un InputStream (el CsvReader lo cierra al cerrar el CsvReader) en caso de error tambien se cierra el InputStreamReader.
         */
        public CsvReader from(InputStream inputStream) throws IOException {
            if (inputStream == null) throw new IllegalArgumentException("InputStream es null");
            validate();
            // Closing this InputStreamReader also closes the caller's InputStream.
            Reader reader = new InputStreamReader(inputStream, charset);
            // Si falla la construcción, aseguramos cerrar el reader.
            return build(reader, true, "InputStream", null);
        }

        /**
         * Abre un archivo y crea un CSV reader. En caso de error asegura cerrar el reader.
         */
        public CsvReader open(File file) throws IOException {
            if (file == null) throw new IllegalArgumentException("El archivo CSV es null");
            // These checks and validate() throw IllegalArgumentException directly. Only failures
            // inside the CsvReader constructor are wrapped in IOException.
            if (!file.exists())
                throw new IllegalArgumentException("No existe el archivo: " + file.getAbsolutePath());
            validate();

            // This reader reports bytes that are invalid for the charset as
            // MalformedInputException instead of replacing them.
            Reader reader = Files.newBufferedReader(file.toPath(), charset);
            return build(reader, true, "File", file.getAbsolutePath());
        }

        public CsvReader open(String path) throws IOException {
            if (path == null || path.trim().isEmpty())
                throw new IllegalArgumentException("path es null/vacío");
            return open(new File(path));
        }

        private void validate() {
            if (delimiter == null || delimiter.isEmpty()) {
                throw new IllegalArgumentException("Delimiter cannot be null or empty.");
            }
            if (charset == null) {
                throw new IllegalArgumentException("charset es null");
            }
        }

        /**
         * closeReaderOnClose is true only for readers this builder created itself.
         */
        private CsvReader build(Reader reader, boolean closeReaderOnClose, String sourceType, String sourceValue) throws IOException {
            try {
                return new CsvReader(reader, this);
            } catch (Exception e) {
                // Si el reader fue abierto por nosotros, cerrarlo evita leaks.
                if (closeReaderOnClose) IOUtils.closeQuietly(reader);//si el Reader vino de fuera, quien lo dio debe liberarlo
                throw new IOException(buildMessage(sourceType, sourceValue, e), e);
            }
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "delimiter='" + delimiter + '\'' +
                    ", ignoreEmptyLines=" + ignoreEmptyLines +
                    ", withFirstRecordAsHeader=" + withFirstRecordAsHeader +
                    '}';
        }
    }

    /**
     * Mensaje intuitivo, incluyendo el origen y el tipo de error para que el desarrollador
     * pueda reaccionar rápido sin tener que adivinar.
     */
    private static String buildMessage(String sourceType, String sourceValue, Exception e) {
        StringBuilder sb = new StringBuilder();

        // Example: "No se pudo crear CsvReader desde File (/data/a.csv). Error de I/O. Detalle:
        // ...".
        sb.append("No se pudo crear CsvReader desde ").append(sourceType);
        if (sourceValue != null) sb.append(" (").append(sourceValue).append(")");
        sb.append(". ");

        if (e instanceof IllegalArgumentException) {
            sb.append("Detalle: ").append(e.getMessage());
        } else if (e instanceof IOException) {
            sb.append("Error de I/O. Detalle: ").append(e.getMessage());
        } else {
            sb.append("Error inesperado. Detalle: ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
        }

        return sb.toString();

    }


    public static void main(String[] args)throws Exception{
        String file = "C:\\GitHub\\exampleuser\\Text2Barcode\\Text2BarcodeDesktopLD\\.samples\\Ejemplos CSV\\5 Registros.csv";
        try (DataReaderStrategy dataReader = new CsvReader.Builder()
                .firstRecordAsHeader(true)
                .charset("UTF-8")
                .open(file)) {

            String[] headers = dataReader.getColumnNames();
            System.out.println(Strings.join(headers, " | "));

            for (int i = 0; i < dataReader.getColumnCount(); i++) {
                if(i>0) {
                    System.out.print(" | ");
                }
                System.out.print(dataReader.getColumnType(i));
            }
            System.out.println("");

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
