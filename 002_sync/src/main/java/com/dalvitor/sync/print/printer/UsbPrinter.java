/*
 * Stands for a USB printer identified by port number and holds descriptive device fields, but it
 * cannot carry data. write throws just like open, and close does nothing.
 */
package com.dalvitor.sync.print.printer;

import com.ribetec.sdk.printer.PrinterSocket;

/**
 * A USB printer; USB connections are only supported on Android, so opening one fails.
 */
public class UsbPrinter extends PrinterSocket {

    /**
     * Plain fields with no checks. Only portNumber is set by this class; the others stay 0 or null
     * unless a caller fills them.
     */
    public static class Device {
        public int deviceAddress;
        public int busNumber;
        public int portNumber;
        public String serialNumber;
        public String manufacturerName;
        public int productId;
        public String productName;
        public int vendorId;
        public int deviceSpeed;
    }

    public final Device device = new Device();

    public UsbPrinter(int portNumber) {
        device.portNumber = portNumber;
    }

    @Override
    public String getId() {
        // For example, port 3 gives "usb:3", so two printers on the same port share one id.
        return "usb:" + device.portNumber;
    }

    @Override
    public void open(long timeoutMillis) throws Exception {
        throw new UnsupportedOperationException("USB connection not support, only android");
    }

    @Override
    public void write(byte[] data) throws Exception {
        throw new UnsupportedOperationException("USB connection not support, only android");
    }

    /**
     * Empty, so closing after the failed open raises nothing.
     */
    @Override
    public void close(long timeoutMillis) {
    }
}
