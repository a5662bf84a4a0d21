package com.dalvitor.sync.print.printer;

import com.dalvitor.sync.utils.Sys;
import com.ribetec.sdk.printer.PrinterSocket;
import com.ribetec.sdk.printer.desktop.PrintServiceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterMakeAndModel;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.PrinterURI;

/**
 * A print queue of the operating system. Everything written between open and close is sent raw
 * (the printer's own language: ZPL, TSPL, ESC/POS) as one job when the socket is closed.
 */
public class DriverPrinter extends PrinterSocket {

    /**
     * How the job reaches the queue: through javax.print, or handed to CUPS with "lp -o raw", which
     * skips the queue's driver filters (macOS and Linux).
     */
    public enum PrintProcessor {
        JAVAX_PRINT,
        CUPS_RAW
    }

    public PrintProcessor printProcessor = PrintProcessor.JAVAX_PRINT;

    private final String printerName;

    private PrintService service;

    private ByteArrayOutputStream buffer;

    /**
     * The queue is looked up by name when the socket opens.
     */
    public DriverPrinter(String printerName) {
        this.printerName = printerName.trim();
    }

    public DriverPrinter(PrintService service) {
        this(service.getName());
        this.service = service;
    }

    /**
     * Every installed print queue the filter accepts.
     */
    public static DriverPrinter[] lookup(PrintServiceUtils.Filter filter) {
        PrintService[] services = PrintServiceUtils.lookup(filter);
        DriverPrinter[] printers = new DriverPrinter[services.length];
        for (int i = 0; i < services.length; i++) {
            printers[i] = new DriverPrinter(services[i]);
        }
        return printers;
    }

    /**
     * The queue with this printer's name, or null when it is not installed.
     */
    public PrintService getService() {
        if (service == null) {
            for (PrintService it : PrintServiceUtils.lookup(PrintServiceUtils.Filter.acceptAll())) {
                if (it.getName().equals(printerName)) {
                    service = it;
                }
            }
        }
        return service;
    }

    private String attribute(Class<? extends PrintServiceAttribute> category) {
        PrintService ps = getService();
        Object value = ps == null ? null : ps.getAttribute(category);
        return value == null ? null : value.toString();
    }

    public String getPrinterManufacturer() {
        return attribute(PrinterMakeAndModel.class);
    }

    public String getPrinterConnection() {
        return attribute(PrinterURI.class);
    }

    public String getPrinterInfo() {
        return attribute(PrinterInfo.class);
    }

    public PrinterResolution getPrinterResolution() {
        PrintService ps = getService();
        Object value = ps == null ? null : ps.getDefaultAttributeValue(PrinterResolution.class);
        return value instanceof PrinterResolution ? (PrinterResolution) value : null;
    }

    @Override
    public String getId() {
        return printerName;
    }

    @Override
    public void open(long timeoutMillis) throws Exception {
        if (getService() == null) {
            throw new IOException("Printer not found: " + printerName);
        }
        buffer = new ByteArrayOutputStream();
    }

    @Override
    public void write(byte[] data) throws Exception {
        buffer.write(data);
    }

    /**
     * Sends what was written as one job. A socket that never opened, or had nothing written, sends
     * nothing.
     */
    @Override
    public void close(long timeoutMillis) throws Exception {
        ByteArrayOutputStream written = buffer;
        buffer = null;
        if (written == null || written.size() == 0) {
            return;
        }
        if (printProcessor == PrintProcessor.CUPS_RAW) {
            File file = File.createTempFile("print", ".raw");
            try {
                Files.write(file.toPath(), written.toByteArray());
                Sys.run("lp", "-d", printerName, "-o", "raw", file.getAbsolutePath());
            } finally {
                file.delete();
            }
        } else {
            DocPrintJob job = service.createPrintJob();
            job.print(new SimpleDoc(written.toByteArray(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), new HashPrintRequestAttributeSet());
        }
    }
}
