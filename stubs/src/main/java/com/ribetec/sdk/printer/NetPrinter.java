// Stand-in for the ribetec printer SDK: a network printer reached by raw TCP (JetDirect style, port 9100).
package com.ribetec.sdk.printer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetPrinter extends PrinterSocket {

    public static final int DEFAULT_PORT = 9100;

    /** Unresolved until open, so building a printer never waits for DNS. */
    public final InetSocketAddress socketAddress;
    private Socket socket;
    private OutputStream out;

    public NetPrinter(String host, int port) {
        this.socketAddress = InetSocketAddress.createUnresolved(host.trim(), port);
    }

    /** "host" on port 9100, or "host:port". */
    public NetPrinter(String uid) {
        this(host(uid), port(uid));
    }

    private static String host(String uid) {
        int i = uid.trim().lastIndexOf(':');
        return i > 0 && uid.trim().indexOf(':') == i ? uid.trim().substring(0, i) : uid;
    }

    private static int port(String uid) {
        String host = host(uid);
        return host.equals(uid) ? DEFAULT_PORT : Integer.parseInt(uid.trim().substring(host.length() + 1));
    }

    @Override
    public String getId() {
        return socketAddress.getHostString();
    }

    @Override
    public void open(long timeoutMillis) throws Exception {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(socketAddress.getHostString(), socketAddress.getPort()), (int) timeoutMillis);
            out = s.getOutputStream();
            socket = s;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    @Override
    public void write(byte[] data) throws Exception {
        out.write(data);
        out.flush();
    }

    @Override
    public void close(long timeoutMillis) throws Exception {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) s.close();
    }
}
