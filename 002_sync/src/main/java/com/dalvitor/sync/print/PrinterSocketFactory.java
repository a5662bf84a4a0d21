/*
 * Converts between printer socket objects and plain descriptions of them, and builds sockets from
 * such descriptions. toJsonFromSocket and getInfoMap inspect a socket's runtime type and emit
 * common fields plus type-specific ones. create, createByUid and the list helpers go the other way
 * and choose a socket class from the connection string. For each connection type, the keys that
 * create reads are among those getInfoMap writes, so createPrintersFromSockets and
 * createSocketsFromPrinters can carry a printer list out and back. Driver sockets are built either
 * through DriverPrinterUtils or directly from a uid and a print processor name.
 */
package com.dalvitor.sync.print;

import com.dalvitor.sync.model.PrinterModel;
import com.dalvitor.sync.print.printer.DriverPrinter;
import com.dalvitor.sync.print.printer.DriverPrinterUtils;
import com.dalvitor.sync.print.printer.UsbPrinter;
import com.dalvitor.sync.storage.AppData;
import com.dalvitor.sync.utils.FileManager;
import com.ribetec.sdk.printer.FilePrinter;
import com.ribetec.sdk.printer.NetPrinter;
import com.ribetec.sdk.printer.PrinterSocket;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.print.attribute.standard.PrinterResolution;

import juno.util.Convert;

import org.json.JSONObject;

public class PrinterSocketFactory {

    /**
     * Builds a device descriptor in which uid and name are both the socket id and provider,
     * deviceType and version are fixed. The instanceof chain then adds fields by type; the types
     * are tested in this order and the first match wins. A socket of none of the four types gets
     * connection 'unknown'.
     */
    public static JSONObject toJsonFromSocket(PrinterSocket socket) throws Exception {
        JSONObject printer = new JSONObject();
        printer.put("uid", socket.getId());
        printer.put("name", socket.getId());
        printer.put("provider", "com.zebra.ds.webdriver.desktop.provider.DefaultDeviceProvider");
        printer.put("deviceType", "printer");
        printer.put("version", 4);
     
        if (socket instanceof DriverPrinter) {
            DriverPrinter driverPrinter = (DriverPrinter) socket;
            printer.put("connection", "driver");
            printer.put("manufacturer", driverPrinter.getPrinterManufacturer());
            printer.put("printerConnection", driverPrinter.getPrinterConnection());

            PrinterResolution pr = driverPrinter.getPrinterResolution();

            // Resolution is written only when the driver reports one, so consumers must allow the
            // key to be absent.
            if (pr != null) {
                printer.put("resolution", pr.getFeedResolution(PrinterResolution.DPI));
            }
            printer.put("printProcessor", driverPrinter.printProcessor);
            printer.put("info", driverPrinter.getPrinterInfo());
        } else if (socket instanceof NetPrinter) {
            NetPrinter netPrinter = (NetPrinter) socket;
            printer.put("connection", "network");
            // Only the port is added here; the socket id in uid and name is the other network
            // detail written.
            printer.put("port", netPrinter.socketAddress.getPort());
        } else if (socket instanceof UsbPrinter) {
            UsbPrinter usbPrinter = (UsbPrinter) socket;
            printer.put("connection", "usb");
            printer.put("deviceAddress", usbPrinter.device.deviceAddress);
            printer.put("busNumber", usbPrinter.device.busNumber);
            printer.put("portNumber", usbPrinter.device.portNumber);
            printer.put("serialNumber", usbPrinter.device.serialNumber);
            printer.put("manufacturerName", usbPrinter.device.manufacturerName);
            printer.put("productId", usbPrinter.device.productId);
            printer.put("productName", usbPrinter.device.productName);
            printer.put("vendorId", usbPrinter.device.vendorId);
            printer.put("deviceSpeed", usbPrinter.device.deviceSpeed);
        } else if (socket instanceof FilePrinter) {
            FilePrinter filePrinter = (FilePrinter) socket;
            printer.put("connection", "file");
            printer.put("charset", filePrinter.getCharset());
        } 
        else {
            printer.put("connection", "unknown");
        }
     
        return printer;
    }
       
    /**
     * Describes a stored model as a network printer: uid is the model address, name is the model
     * name, and the port is always 9100 whatever the model holds.
     */
    public static JSONObject toJsonFromModel(PrinterModel model) throws Exception {
        JSONObject printer = new JSONObject();
        printer.put("uid", model.address);
        printer.put("name", model.name);
        printer.put("provider", "com.zebra.ds.webdriver.desktop.provider.DefaultDeviceProvider");
        printer.put("deviceType", "printer");
        printer.put("version", 4); 
        printer.put("connection", "network");
        printer.put("port", 9100);

        return printer;
    }

    /**
     * Unlike create, this takes only an id and a connection string. Driver sockets take the
     * hardware acceleration flag from the current AppData, and network sockets use NetPrinter's
     * one-argument constructor. usb, bluetooth and any other value throw. A null connection fails
     * with NullPointerException at the string switch.
     */
    public static PrinterSocket createByUid(String uid, String connection) throws Exception {       
        switch (connection) {
            case "driver": 
					AppData appData = AppData.get();
                    return createSocketForDriverPrinter(uid, appData.webIsHardwareAcceleration);
            case "network": 
                    return new NetPrinter(uid);
            case "usb": 
                    throw new Exception("USB connection not support, only android");
            case "bluetooth": 
                    throw new Exception("Bluetooth connection not support, only android");
        }
        
        throw new Exception(connection + " connection not support");
    }
    
    /**
     * Writes the same per-type fields as toJsonFromSocket but without provider, deviceType and
     * version. A LinkedHashMap keeps the keys in insertion order, and printProcessor is stored as
     * the enum value itself.
     */
    public static Map<String, Object> getInfoMap(PrinterSocket socket) {
        Map<String, Object> printer = new LinkedHashMap<>();
        printer.put("uid", socket.getId());
        printer.put("name", socket.getId());
            
        if (socket instanceof DriverPrinter) {
            DriverPrinter driverPrinter = (DriverPrinter) socket;
            printer.put("connection", "driver");
            printer.put("manufacturer", driverPrinter.getPrinterManufacturer());
            printer.put("printerConnection", driverPrinter.getPrinterConnection());
            
            PrinterResolution pr = driverPrinter.getPrinterResolution();

            if (pr != null) {
                printer.put("resolution", pr.getFeedResolution(PrinterResolution.DPI));
            }
            
            printer.put("printProcessor", driverPrinter.printProcessor);
            printer.put("info", driverPrinter.getPrinterInfo());
        } else if (socket instanceof NetPrinter) {
            NetPrinter netPrinter = (NetPrinter) socket;
            printer.put("connection", "network");
            printer.put("port", netPrinter.socketAddress.getPort());
        } else if (socket instanceof UsbPrinter) {
            UsbPrinter usbPrinter = (UsbPrinter) socket;
            printer.put("connection", "usb");
            printer.put("deviceAddress", usbPrinter.device.deviceAddress);
            printer.put("busNumber", usbPrinter.device.busNumber);
            printer.put("portNumber", usbPrinter.device.portNumber);
            printer.put("serialNumber", usbPrinter.device.serialNumber);
            printer.put("manufacturerName", usbPrinter.device.manufacturerName);
            printer.put("productId", usbPrinter.device.productId);
            printer.put("productName", usbPrinter.device.productName);
            printer.put("vendorId", usbPrinter.device.vendorId);
            printer.put("deviceSpeed", usbPrinter.device.deviceSpeed);
        } else if (socket instanceof FilePrinter) {
            FilePrinter filePrinter = (FilePrinter) socket;
            printer.put("connection", "file");
            printer.put("charset", filePrinter.getCharset());
        } 
        else {
            printer.put("connection", "unknown");
        }              

        return printer;
    } 

    public static PrinterSocket create(Map<String, Object> props) throws Exception {
        // connection is mandatory and its toString picks the branch; a missing value stops with a
        // NullPointerException carrying the given message.
        String connection = Objects.requireNonNull(props.get("connection"), "The value for 'connection' must not be null").toString();
    
        switch (connection) {
            case "driver": 
                    return createDriverPrinterSocket(props);
            case "network": {
                    String uid = Objects.requireNonNull(props.get("uid"), "The value for 'uuid' must not be null").toString();
                    int port = Convert.toInt(Objects.requireNonNull(props.get("port"), "The value for 'port' must not be null"));
                    NetPrinter netPrinter = new NetPrinter(uid, port);
                    // Network, file and driver sockets built here set disconnectionTimeout to 0;
                    // the usb branch leaves UsbPrinter's own default.
                    netPrinter.disconnectionTimeout = 0;
                    return netPrinter;
                }
            case "usb": {
                    // A USB printer is identified only by its port number; any other USB fields in
                    // the description are ignored.
                    int portNumber = Convert.toInt(Objects.requireNonNull(props.get("portNumber"), "The value for 'portNumber' must not be null"));
                    return new UsbPrinter(portNumber);
                }
            case "file": {
                    // For file printers the uid is the target path.
                    String uid = Objects.requireNonNull(props.get("uid"), "The value for 'uuid' must not be null").toString();
                    String charset = Objects.requireNonNull(props.get("charset"), "The value for 'charset' must not be null").toString();
                    return createFilePrinterSocket(uid, charset);
                }
            }
	    	    
	    // Unrecognised types throw RuntimeException here, whereas createByUid throws a checked
	    // Exception.
	    throw new RuntimeException("Printer Type: " + connection + " not support");     
    }
  
    /**
     * The given path is not opened directly; instead FileManager is asked for a file built from
     * its parent directory and name. For a bare file name getParent returns null, and that null is
     * passed on.
     */
    private static PrinterSocket createFilePrinterSocket(String path, String charset) throws Exception {
        File file = new File(path);
        File uniqueFile = FileManager.generateUniqueFile(file.getParent(), file.getName());
        FilePrinter filePrinter = new FilePrinter(uniqueFile, charset);
        filePrinter.disconnectionTimeout = 0;
        return filePrinter;
    }

    private static DriverPrinter createDriverPrinterSocket(Map<String, Object> props) throws Exception {
        String uid = Objects.requireNonNull(props.get("uid"), "The value for 'uid' must not be null").toString();
        String printProcessor = Objects.requireNonNull(props.get("printProcessor"), "The value for 'printProcessor' must not be null").toString();
        DriverPrinter driverPrinter = new DriverPrinter(uid);
        // valueOf requires the exact enum constant name and throws IllegalArgumentException for
        // anything else.
        driverPrinter.printProcessor = DriverPrinter.PrintProcessor.valueOf(printProcessor);
        driverPrinter.disconnectionTimeout = 0;
        return driverPrinter;
    }

    /**
     * Delegates unchanged to DriverPrinterUtils.
     */
    public static PrinterSocket createSocketForDriverPrinter(String printerName, boolean accelerate) throws Exception {
        return DriverPrinterUtils.createSocketForDriverPrinter(printerName, accelerate);
    }

    /**
     * Maps each socket to its info map in order; an empty input gives an empty list.
     */
    public static List<Map<String, Object>> createPrintersFromSockets(List<PrinterSocket> sockets) {
        List<Map<String, Object>> printers = new ArrayList<Map<String, Object>>();
 
        for (PrinterSocket socket : sockets) {
            printers.add(getInfoMap(socket));
        }
        
        return printers;
    }

    /**
     * Builds one socket per description, in order. The first description that create rejects
     * aborts the whole call, so no partial list is returned.
     */
    public static List<PrinterSocket> createSocketsFromPrinters(List<Map<String, Object>> printerInfoList) throws Exception {
        List<PrinterSocket> sockets = new ArrayList<>();

        for (Map<String, Object> printerInfo : printerInfoList) {
            sockets.add(create(printerInfo));
        }
 
        return sockets;
    }
}
