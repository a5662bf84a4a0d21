/*
 * Describes one database source for JSON storage and turns it into connection objects and the
 * query to run. type selects the URL format, driver class and whether credentials apply. For ODBC,
 * detectSubtypeFromODBC fills subtype from the live DBMS name, and getRealType then lets
 * getSqlQuery build SQL for that subtype. database, user, psw, tableName and rawQuery pass through
 * the encrypted serializer classes.
 */
package com.dalvitor.sync.model;

import com.dalvitor.sync.datasource.DatabaseQueryBuilder;
import com.dalvitor.sync.datasource.JDBCDataSource;
import com.dalvitor.sync.json.EncryptedDeserializer;
import com.dalvitor.sync.json.EncryptedSerializer;
import com.dalvitor.sync.utils.Log;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import odbcbridge.ODBCBridge;
import odbcbridge.ODBCDataSource;
import odbcbridge.ODBCInfo;

public class DatabaseConfig {

    @JsonProperty("driver")
    public DatabaseType type;

    @JsonProperty
    public DatabaseType subtype; // Para ODBC cuando el DBMS es conocido (PostgreSQL, Oracle, etc.)

    @JsonProperty
    public String path;  // ruta archivo (Firebird, SQLite)

    @JsonProperty
    public String host;  // servidor

    @JsonProperty
    public int port;

    @JsonSerialize(using = EncryptedSerializer.class)
    @JsonDeserialize(using = EncryptedDeserializer.class)
    @JsonProperty("database")
    public String database;  // nombre BD

    @JsonSerialize(using = EncryptedSerializer.class)
    @JsonDeserialize(using = EncryptedDeserializer.class)
    @JsonProperty("user")
    public String user;

    @JsonSerialize(using = EncryptedSerializer.class)
    @JsonDeserialize(using = EncryptedDeserializer.class)
    @JsonProperty("psw")
    public String psw;

    @JsonProperty
    public boolean isRawQuery;

    @JsonSerialize(using = EncryptedSerializer.class)
    @JsonDeserialize(using = EncryptedDeserializer.class)
    @JsonProperty("tableName")
    public String tableName;

    @JsonSerialize(using = EncryptedSerializer.class)
    @JsonDeserialize(using = EncryptedDeserializer.class)
    @JsonProperty("rawQuery")
    public String rawQuery = "SELECT * FROM tableName";

    @JsonProperty
    public String propertiesString = "";

    @JsonProperty
    public long initialDelay = 2000;

    @JsonProperty
    public long recurringPeriod = 60000;

    /**
     * Overwrites host, port and user with the type's defaults, so call it before applying
     * user-chosen values. For sqlite these become null, 0 and null.
     */
    public final void setType(DatabaseType driver) {
        this.type = driver;
        this.host = driver.defaultHostname;
        this.port = driver.defaultPortNumber;
        this.user = driver.defaultUsername;
    }

    public String buildJdbcUrl(String databaseName) {
        if (databaseName == null) {
            databaseName = "";
        }
        return type.buildUrl(host, port, databaseName, path);
    }

    public String buildJdbcUrl() {
        return buildJdbcUrl(database);
    }

    /**
     * The source is read-only, uncached and has a two-minute timeout. User and password are set
     * only when they are non-null and the type requires authentication, which excludes sqlite and
     * none.
     */
    public JDBCDataSource createJdbcDataSource(String url) {
        JDBCDataSource dsConfig = new JDBCDataSource();
        dsConfig.setDriverClassName(type.jdbcDriverClassName);
        dsConfig.setUrl(url);
        dsConfig.setReadOnly(true);
        dsConfig.setUseCache(false);
        dsConfig.setConnectionTimeoutMinutes(2L);
        if (type.requiresAuthentication()) {
            if (user != null) {
                dsConfig.setUsername(user);
            }
            if (psw != null) {
                dsConfig.setPassword(psw);
            }
        }
        // Si hay propiedades adicionales, usarlas
        dsConfig.loadFromString(propertiesString);
        return dsConfig;
    }

    /**
     * Unlike the JDBC path, user and password are passed even when null.
     */
    public ODBCDataSource createOdbcDataSource(String dsn) {
        ODBCDataSource dataSource = new ODBCDataSource();
        dataSource.setDsn(dsn);
        dataSource.setUser(user);
        dataSource.setPassword(psw);
        dataSource.loadFromString(propertiesString);
        return dataSource;
    }

    public String getSqlQuery() {
        // A raw query is returned unchanged; the default text is not rewritten here.
        if (isRawQuery) {
            return rawQuery;
        }
        // Builds a select on tableName with getRealType's dialect, so an ODBC profile with a
        // detected subtype gets that subtype's SQL.
        return DatabaseQueryBuilder.buildSelect(this.getRealType(), tableName, null, null, null, null, null, null, null);
    }

    /**
     * Detecta el subtipo de ODBC leyendo la información real de la base de
     * datos.
     */
    public void detectSubtypeFromODBC(String dsn, String uid, String psw) throws Exception {
        Log.d("DatabaseConfig.detectSubtypeFromODBC:" + dsn);
        // Uses the uid and psw arguments, not the fields; the psw parameter shadows the field. If
        // connect throws, no close happens because the try has not started.
        long connectionPtr = ODBCBridge.INSTANCE.connect(dsn, uid, psw);
        try {
            ODBCInfo info = ODBCBridge.INSTANCE.getDatabaseInfo(connectionPtr);
            // A missing info object or DBMS name gives none, and fromDbmsName also gives none for
            // an unrecognised name.
            if (info != null && info.dbmsName != null) {
                this.subtype = DatabaseType.fromDbmsName(info.dbmsName);
                Log.d("Detectado subtype ODBC: " + this.subtype + " ← " + info.dbmsName);
            } else {
                this.subtype = DatabaseType.none;
                Log.d("No se pudo detectar subtype desde ODBCInfo");
            }
        } catch (Exception e) {
            // On failure subtype keeps its previous value and the exception is rethrown after
            // logging; the finally block closes the connection in both cases.
            Log.e("Error detectando subtype desde ODBC", e);
            throw e;
        } finally {
            ODBCBridge.INSTANCE.close(connectionPtr);
        }
    }

    /**
     * Devuelve el tipo real de la base de datos, incluso cuando es ODBC.
     */
    public DatabaseType getRealType() {
        // Type odbc with subtype postgresql gives postgresql, while type mysql gives mysql
        // whatever subtype holds.
        if (this.type == DatabaseType.odbc && this.subtype != null && this.subtype != DatabaseType.none) {
            return this.subtype;
        }
        return this.type;
    }

    @Override
    public String toString() {
        // Leaves out psw, subtype and propertiesString.
        return "DatabaseConfig{" + "type=" + type + ", path=" + path + ", host=" + host + ", port=" + port + ", database=" + database + ", user=" + user + ", isRawQuery=" + isRawQuery + ", tableName=" + tableName + ", rawQuery=" + rawQuery + ", initialDelay=" + initialDelay + ", recurringPeriod=" + recurringPeriod + '}';
    }

}
