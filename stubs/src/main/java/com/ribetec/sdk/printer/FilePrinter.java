// Stand-in for the ribetec printer SDK: a "printer" that writes the raw job bytes to a file.
package com.ribetec.sdk.printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FilePrinter extends PrinterSocket {

    public final File file;
    private final String charset;
    private OutputStream out;

    public FilePrinter(File file, String charset) {
        this.file = file;
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public String getId() {
        return file.getPath();
    }

    /** Each job appends to the file. */
    @Override
    public void open(long timeoutMillis) throws Exception {
        out = new FileOutputStream(file, true);
    }

    @Override
    public void write(byte[] data) throws Exception {
        out.write(data);
    }

    @Override
    public void close(long timeoutMillis) throws Exception {
        OutputStream o = out;
        out = null;
        if (o != null) o.close();
    }
}
