/*
 * Bundles what one sync job needs: a source, either a SyncFile or a DatabaseConfig picked by
 * serviceType, plus column mappings, a destination and credentials for the cloud destinations. The
 * nested enums supply display names, icons and folder names. SGBDType.mapToSGBDType links a
 * DatabaseType to its display entry.
 */
package com.dalvitor.sync.model;

import com.dalvitor.sync.json.JsonModel;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

@JsonTypeName
public class SyncProfile extends JsonModel {

    @JsonProperty
    public String name;

    @JsonProperty
    public ServiceType serviceType;

    @JsonProperty
    public SGBDType sgbdType;

    @JsonProperty
    public SyncFile syncFile;

    /**
     * Read and written under the JSON key "direckLink"; changing it changes the key used for
     * stored profiles.
     */
    @JsonProperty("direckLink")
    public DatabaseConfig databaseConfig;

    @JsonProperty
    public AppType appType;

    /**
     * LinkedHashMap keeps mappings in the order they were added.
     */
    @JsonProperty
    public Map<String, String> columnMappings = new LinkedHashMap<>();

    @JsonProperty
    public Destination destinationType;

    @JsonProperty
    public String destinationFileName = "Products";

    @JsonProperty
    public Cloud cloud;

    @JsonProperty
    public SMPCloud smpCloud;

    public enum ServiceType {
        SYNC_FILE, DIRECT_LINK;

    }

    public enum SGBDType {
        Excel("Excel", "/com/dalvitor/sync/assets/img/sgbd_excel_24.png"),
        CSV("CSV", "/com/dalvitor/sync/assets/img/sgbd_file_csv_24.png"),
        firebird("Firebird", "/com/dalvitor/sync/assets/img/sgbd_firebird_24.png"),
        MariaDB("MariaDB", "/com/dalvitor/sync/assets/img/sgbd_mariadb_24.png"),
        MySQL("MySQL", "/com/dalvitor/sync/assets/img/sgbd_mysql_24.png"),
        Oracle("Oracle", "/com/dalvitor/sync/assets/img/db_dark_24.png"),
        Odbc("ODBC", "/com/dalvitor/sync/assets/img/sgbd_odbc_24.png"),
        PostgreSQL("PostgreSQL", "/com/dalvitor/sync/assets/img/sgbd_postgre_24.png"),
        SQLServer("SQL Server", "/com/dalvitor/sync/assets/img/db_dark_24.png"),
        SQLite("SQLite", "/com/dalvitor/sync/assets/img/sgbd_sqlite_24.png")
        ;

        /**
         * Separate from the enum's name(): SQLServer.name is "SQL Server", while name() returns
         * "SQLServer".
         */
        public final String name;
        public final ImageIcon icon;

        SGBDType(String name, String icon) {
            this.name = name;
            // Icons load from the classpath when the enum is first initialised, so every path must
            // exist as a resource.
            this.icon = new ImageIcon(getClass().getResource(icon));
        }

        /**
         * Excel and CSV have no DatabaseType, and none or null maps to null.
         */
        public static SGBDType mapToSGBDType(DatabaseType dbType) {
            if (dbType == null) return null;

            switch (dbType) {
                case mysql:
                    return SGBDType.MySQL;
                case mariadb:
                    return SGBDType.MariaDB;
                case postgresql:
                    return SGBDType.PostgreSQL;
                case oracle:
                    return SGBDType.Oracle;
                case firebird:
                    return SGBDType.firebird;
                case sqlserver:
                    return SGBDType.SQLServer;
                case sqlite:
                    return SGBDType.SQLite;
                case odbc:
                    return SGBDType.Odbc;
                default:
                    return null;
            }
        }

    }

    public enum AppType {
        /**
         * Each constant pairs a folder name with a display name; as in SGBDType, the name field is
         * distinct from name().
         */
        DALVITOR("LDCODALY", "Dalvitor"), SMP("LDDATA", "Suite Mobile POS"), DIRECTORY("Dalvitor Sync", "Local Directory");

        public final String folderName;
        public final String name;

        AppType(String folderName, String name) {
            this.folderName = folderName;
            this.name = name;
        }

    }

    public enum Destination {
        DRIVE, CLOUD, SMP_CLOUD, DIRECTORY;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, so cloud and smpCloud leave out
        // secretToken and password.
        return "SyncProfile{" + "name=" + name + ", serviceType=" + serviceType + ", sgbdType=" + sgbdType + ", syncFile=" + syncFile + ", direckLink=" + databaseConfig + ", appType=" + appType + ", columnMappings=" + columnMappings + ", destinationType=" + destinationType + ", destinationFileName=" + destinationFileName + ", cloud=" + cloud + ", smpCloud=" + smpCloud + '}';
    }

}
