package com.dalvitor.sync.print.printer;

import com.ribetec.sdk.printer.PrinterSocket;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;

public final class DriverPrinterUtils {

    private DriverPrinterUtils() {
    }

    /**
     * accelerate hands the job straight to CUPS as raw data where CUPS is there (macOS, Linux);
     * otherwise, and without it, the job goes through javax.print.
     */
    public static PrinterSocket createSocketForDriverPrinter(String printerName, boolean accelerate) throws Exception {
        DriverPrinter printer = new DriverPrinter(printerName);
        if (accelerate && !SystemUtils.IS_OS_WINDOWS && new File("/usr/bin/lp").canExecute()) {
            printer.printProcessor = DriverPrinter.PrintProcessor.CUPS_RAW;
        }
        return printer;
    }
}
