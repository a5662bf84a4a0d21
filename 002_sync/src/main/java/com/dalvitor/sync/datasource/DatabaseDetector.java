package com.dalvitor.sync.datasource;

import com.dalvitor.sync.model.DatabaseType;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Busca servidores de bases de datos en un host probando el puerto por defecto de cada tipo conocido.
 */
public class DatabaseDetector {

    private static final int TIMEOUT_MS = 800;

    public static class DatabaseInstance {
        /** DBMS name that {@link DatabaseType#fromDbmsName} knows. */
        public String type;
        public String host;
        public int port;
        private boolean portAvailable;

        public boolean isPortAvailable() {
            return portAvailable;
        }

        @Override
        public String toString() {
            return type + " - " + host + ":" + port;
        }
    }

    /**
     * One instance per default port of the DatabaseType constants; each is probed with a TCP connect.
     * Port 3306 answers with the MySQL handshake, whose server version tells MariaDB from MySQL.
     */
    public static List<DatabaseInstance> getInstances(String host) {
        Map<Integer, String> ports = new LinkedHashMap<>();
        ports.put(DatabaseType.postgresql.defaultPortNumber, "PostgreSQL");
        ports.put(DatabaseType.mysql.defaultPortNumber, "MySQL");
        ports.put(DatabaseType.sqlserver.defaultPortNumber, "Microsoft SQL Server");
        ports.put(DatabaseType.oracle.defaultPortNumber, "Oracle");
        ports.put(DatabaseType.firebird.defaultPortNumber, "Firebird");

        List<DatabaseInstance> instances = new ArrayList<>();
        ports.forEach((port, type) -> {
            DatabaseInstance instance = new DatabaseInstance();
            instance.type = type;
            instance.host = host;
            instance.port = port;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
                instance.portAvailable = true;
                if (port == DatabaseType.mysql.defaultPortNumber) {
                    socket.setSoTimeout(TIMEOUT_MS);
                    InputStream in = socket.getInputStream();
                    byte[] buf = new byte[256];
                    int n = in.read(buf);
                    if (n > 0 && new String(buf, 0, n, StandardCharsets.ISO_8859_1).contains("MariaDB")) {
                        instance.type = "MariaDB";
                    }
                }
            } catch (Exception e) {
                // Nothing answers on that port (or the handshake was not read).
            }
            instances.add(instance);
        });
        return instances;
    }
}
