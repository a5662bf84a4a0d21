// Stand-in for the ribetec printer SDK: the base of every printer connection (open, write, close).
package com.ribetec.sdk.printer;

/**
 * One connection to a printer: {@link #open(long)}, any number of {@link #write(byte[])} calls that
 * all belong to the same job, then {@link #close(long)}. close must tolerate a socket that never
 * opened.
 */
public abstract class PrinterSocket {

    /** Passed by the program to close(long); it always sets 0. */
    public long disconnectionTimeout = 0;

    public abstract String getId();

    public abstract void open(long timeoutMillis) throws Exception;

    public abstract void write(byte[] data) throws Exception;

    public abstract void close(long timeoutMillis) throws Exception;

    @Override
    public String toString() {
        return getId();
    }
}
