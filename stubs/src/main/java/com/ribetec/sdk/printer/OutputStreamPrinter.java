// Stand-in for the ribetec printer SDK: a "printer" that writes the job bytes to a given stream (flushed, never closed).
package com.ribetec.sdk.printer;

import java.io.OutputStream;

public class OutputStreamPrinter extends PrinterSocket {

    private final OutputStream out;

    public OutputStreamPrinter(OutputStream out) {
        this.out = out;
    }

    @Override
    public String getId() {
        return out == System.out ? "stdout" : out.getClass().getSimpleName();
    }

    @Override
    public void open(long timeoutMillis) {
    }

    @Override
    public void write(byte[] data) throws Exception {
        out.write(data);
    }

    @Override
    public void close(long timeoutMillis) throws Exception {
        out.flush();
    }
}
