package com.dalvitor.sync.datasource;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.model.DatabaseType;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DatabaseDetectorTest {

    @Test
    void localPostgresqlAndMariadbAreReachable() throws Exception {
        Map<DatabaseType, DatabaseDetector.DatabaseInstance> found = new HashMap<>();
        for (DatabaseDetector.DatabaseInstance instance : DatabaseDetector.getInstances("127.0.0.1")) {
            if (instance.isPortAvailable()) {
                // A later instance of the same type replaces an earlier one in the map.
                found.put(DatabaseType.fromDbmsName(instance.type), instance);
            }
        }
        // found.get returns null when that type was not found, and the test then fails with a
        // NullPointerException.
        assertEquals(5432, found.get(DatabaseType.postgresql).port);
        // MariaDB tells itself apart from MySQL in its handshake, so the picked type is mariadb.
        assertEquals(3306, found.get(DatabaseType.mariadb).port);
        assertEquals("127.0.0.1", found.get(DatabaseType.mariadb).host);
    }
}
