package com.dalvitor.sync.datasource;

import com.dalvitor.sync.utils.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * JDBCDataSource - Fuente de datos JDBC con persistencia y sin autocierre
 */
@SuppressWarnings("unused")
public class JDBCDataSource {
    
    /**
     * Connection settings other than the driver class and url live in properties, which holds
     * "user", "password" and "readOnly" alongside any driver-specific keys.
     */
    private String driverClassName;
    private String url;
    private Properties properties = new Properties();
    private boolean useCache = false;
    private long connectionTimeoutMinutes = 2L; // Configurable timeout (default: 2 minutes)
    
    // Cache global de conexiones (estático y thread-safe)
    private static final Map<String, Connection> connectionCache = new ConcurrentHashMap<>();
    /**
     * This holds per cache key the wall-clock millis of the last use. A refresh comes from
     * getConnection, from any proxied call except close() and isClosed(), and from every call on
     * the connection's statements and result sets.
     */
    private static final Map<String, Long> lastUsedTime = new ConcurrentHashMap<>();
    // Per cache key, the timeout of the data source that opened the connection, and the calls on
    // its statements and result sets still running
    private static final Map<String, Long> connectionTimeouts = new ConcurrentHashMap<>();
    private static final Map<String, Integer> callsInProgress = new ConcurrentHashMap<>();
    private static boolean shutdownHookRegistered = false;
    private static boolean cleanupTaskStarted = false;
    private static ScheduledExecutorService scheduler;
    
    /**
     * Connections default to read-only. Calling setProperties replaces the whole object, so this
     * default is lost unless the new Properties carries "readOnly" itself.
     */
    public JDBCDataSource() {
        properties.setProperty("readOnly", "true");
    }
    
    // ======= Cache Management =======
    
    public boolean isUseCache() {
        return useCache;
    }
    
    public JDBCDataSource setUseCache(boolean useCache) {
        this.useCache = useCache;
        // This unsynchronized check is only a shortcut. Both callees recheck their own flag under
        // the class lock, so concurrent callers register one hook and start one scheduler.
        if (useCache && !shutdownHookRegistered) {
            registerShutdownHook();
            startCleanupTask();
        }
        return this;
    }
    
    public long getConnectionTimeoutMinutes() {
        return connectionTimeoutMinutes;
    }
    
    public JDBCDataSource setConnectionTimeoutMinutes(long connectionTimeoutMinutes) {
        // For example, 0 or -5 is stored as 1.
        this.connectionTimeoutMinutes = Math.max(1, connectionTimeoutMinutes); // Mínimo 1 minuto
        return this;
    }
    
    private static synchronized void registerShutdownHook() {
        if (!shutdownHookRegistered) {
            // The hook stops the scheduler before closing connections, so no cleanup pass runs
            // against a cache that is being cleared.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                Log.d("JDBCDataSource: Shutdown hook triggered - closing all cached connections");
                stopCleanupTask();
                closeAllConnections();
            }));
            shutdownHookRegistered = true;
            Log.d("JDBCDataSource: Shutdown hook registered");
        }
    }
    
    private static synchronized void startCleanupTask() {
        if (!cleanupTaskStarted) {
            // A daemon thread lets the JVM end once the program is done, so the shutdown hook runs.
            scheduler = Executors.newScheduledThreadPool(1, r -> {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            });
            // The body catches everything because an exception escaping a scheduleAtFixedRate task
            // cancels all later runs.
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    cleanupExpiredConnections();
                } catch (Exception e) {
                    Log.d("JDBCDataSource: Error in cleanup task: " + e.getMessage());
                }
            }, 30, 30, TimeUnit.SECONDS); // Check every 30 seconds
            
            // This flag is never reset, so once stopCleanupTask has run, later setUseCache(true)
            // calls do not start a new scheduler.
            cleanupTaskStarted = true;
            Log.d("JDBCDataSource: Cleanup task started - checking every 30 seconds");
        }
    }
    
    private static synchronized void stopCleanupTask() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
                // This waits up to 5 seconds for a running pass to finish, then interrupts it. On
                // interrupt the thread's flag is restored after forcing shutdown.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            Log.d("JDBCDataSource: Cleanup task stopped");
        }
    }
    
    /**
     * This runs on the scheduler thread and holds the class lock, so it cannot interleave with
     * closeAllConnections or with other cleanup passes.
     */
    private static synchronized void cleanupExpiredConnections() {
        if (connectionCache.isEmpty()) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        // Keys are collected first and removed afterwards. The timestamp map is then not changed
        // while it is being iterated.
        List<String> expiredKeys = new ArrayList<>();
        
        // Buscar conexiones expiradas
        for (Map.Entry<String, Long> entry : lastUsedTime.entrySet()) {
            String key = entry.getKey();
            long lastUsed = entry.getValue();
            
            // Timeout configurado por la fuente de datos que abrió la conexión (2 minutos por defecto)
            long timeoutMs = TimeUnit.MINUTES.toMillis(connectionTimeouts.getOrDefault(key, 2L));
            
            // For example, with 2 minutes an entry last used 150000 ms ago exceeds 120000 ms and
            // is closed. One used 90000 ms ago is kept, and so is one whose statement or result set
            // is in a call.
            if (currentTime - lastUsed > timeoutMs && callsInProgress.getOrDefault(key, 0) == 0) {
                expiredKeys.add(key);
            }
        }
        
        if (!expiredKeys.isEmpty()) {
            Log.d("JDBCDataSource: Found " + expiredKeys.size() + " expired connections to close");
            
            for (String key : expiredKeys) {
                Connection conn = connectionCache.remove(key);
                lastUsedTime.remove(key);
                
                if (conn != null) {
                    try {
                        // unwrap is forwarded through the proxy to the driver's connection. The
                        // close() that follows therefore reaches the driver instead of being
                        // swallowed by the proxy's ignored close().
                        Connection realConn = conn.unwrap(Connection.class);
                        if (!realConn.isClosed()) {
                            realConn.close();
                            Log.d("JDBCDataSource: Closed expired connection for key: " + maskCacheKey(key));
                        }
                    } catch (SQLException e) {
                        Log.d("JDBCDataSource: Error closing expired connection for key '" + maskCacheKey(key) + "': " + e.getMessage());
                    }
                }
            }
        }
    }
    
    public static synchronized void closeAllConnections() {
        if (connectionCache.isEmpty()) {
            Log.d("JDBCDataSource: No cached connections to close");
            return;
        }
        
        Log.d("JDBCDataSource: Closing " + connectionCache.size() + " cached connections");
        
        for (Map.Entry<String, Connection> entry : connectionCache.entrySet()) {
            String key = entry.getKey();
            Connection conn = entry.getValue();
            
            try {
                if (conn != null) {
                    Connection realConn = conn.unwrap(Connection.class);
                    if (!realConn.isClosed()) {
                        realConn.close();
                        Log.d("JDBCDataSource: Closed cached connection for key: " + maskCacheKey(key));
                    }
                }
            } catch (SQLException e) {
                Log.d("JDBCDataSource: Error closing connection for key '" + maskCacheKey(key) + "': " + e.getMessage());
            }
        }
        
        // The cache is cleared after the loop whether or not each close succeeded. Failed entries
        // are dropped too.
        connectionCache.clear();
        lastUsedTime.clear();
        Log.d("JDBCDataSource: All cached connections closed and cache cleared");
    }

    /**
     * Oculta los valores de password dentro de una clave de cache antes de registrarla
     */
    private static String maskCacheKey(String key) {
        // Cache keys join properties with ",", so this masks up to the next comma. For example,
        // "...|password=abc,user=u" becomes "...|password=****,user=u".
        return key.replaceAll("password=[^,]*", "password=****");
    }
    
    // ======= Getters / Setters =======

    public String getDriverClassName() {
        return driverClassName;
    }

    public JDBCDataSource setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public JDBCDataSource setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUsername() {
        return properties.getProperty("user");
    }

    public JDBCDataSource setUsername(String username) {
        properties.setProperty("user", username);
        return this;
    }

    public String getPassword() {
        return properties.getProperty("password");
    }

    public JDBCDataSource setPassword(String password) {
        properties.setProperty("password", password);
        return this;
    }

    public boolean isReadOnly() {
        String value = properties.getProperty("readOnly");
        return "true".equalsIgnoreCase(value);
    }

    public JDBCDataSource setReadOnly(boolean readOnly) {
        properties.setProperty("readOnly", Boolean.toString(readOnly));
        return this;
    }

    public Properties getProperties() {
        return properties;
    }

    public JDBCDataSource setProperties(Properties properties) {
        this.properties = properties;
        return this;
    }
    
    /**
     * Carga propiedades desde un String en formato "prop1=value;prop2=value;prop3=value"
     * Las propiedades se asignan directamente a las propiedades JDBC subyacentes
     * 
     * @param propertiesString String con formato "prop1=value;prop2=value;prop3=value"
     */
    public void loadFrom(String propertiesString) {
        // A null, empty or whitespace-only string leaves the configuration untouched.
        if (propertiesString == null || propertiesString.trim().isEmpty()) {
            return;
        }
        
        // Entries are split on ';', so a value cannot itself contain ';'. Only the first '='
        // splits key from value, so "a=b=c" yields key "a" and value "b=c".
        String[] propertyArray = propertiesString.split(";");
        
        for (String property : propertyArray) {
            if (property == null) continue;
            
            property = property.trim();
            if (property.isEmpty()) continue;
            
            try {
                int equalIndex = property.indexOf('=');
                // This requires a non-empty key before '=' and at least one character after it.
                // For example, "=x" and "x=" are skipped.
                if (equalIndex > 0 && equalIndex < property.length() - 1) {
                    String key = property.substring(0, equalIndex).trim();
                    String value = property.substring(equalIndex + 1).trim();
                    
                    // Omitir propiedades con clave o valor vacío
                    if (key.isEmpty() || value.isEmpty()) {
                        continue;
                    }
                    
                    // Remover comillas si existen
                    value = removeQuotes(value);
                    
                    // Asignar directamente a las propiedades JDBC
                    applyJDBCProperty(key, value);
                }
            } catch (Exception e) {
                // Log error pero continuar con las siguientes propiedades
                System.err.println("JDBCDataSource: Error procesando propiedad: " + property + " - " + e.getMessage());
            }
        }
    }
    
    /**
     * Método conveniente para cargar propiedades desde String y devolver this para chaining
     * 
     * @param propertiesString String con formato "prop1=value;prop2=value;prop3=value"
     * @return this (para method chaining)
     */
    public JDBCDataSource loadFromString(String propertiesString) {
        loadFrom(propertiesString);
        return this;
    }
    
    /**
     * Aplica una propiedad JDBC, mapeando a los campos correspondientes o agregando a properties
     */
    private void applyJDBCProperty(String key, String value) {
        // Mapear propiedades conocidas JDBC a los campos correspondientes
        switch (key.toLowerCase()) {
            case "user":
            case "username":
                setUsername(value);
                break;
                
            case "password":
                setPassword(value);
                break;
                
            case "readonly":
                boolean readOnlyValue = parseBoolean(value);
                setReadOnly(readOnlyValue);
                break;
                
            case "usecache":
                boolean useCacheValue = parseBoolean(value);
                // Enabling the cache from a string also registers the shutdown hook and starts the
                // cleanup scheduler.
                setUseCache(useCacheValue);
                break;
                
            case "connectiontimeoutminutes":
            case "connection_timeout_minutes":
                try {
                    // For example, "0" or "-3" parses fine and is raised to 1 by the setter. A
                    // non-numeric value goes into properties under the original key.
                    long timeout = Long.parseLong(value);
                    setConnectionTimeoutMinutes(timeout);
                } catch (NumberFormatException e) {
                    // Si no es un número válido, agregar como propiedad JDBC
                    properties.setProperty(key, value);
                }
                break;
                
            case "driverclassname":
            case "driver_class_name":
            case "driver":
                setDriverClassName(value);
                break;
                
            case "url":
            case "jdbcurl":
            case "jdbc_url":
                setUrl(value);
                break;
                
            // Propiedades JDBC comunes que también deben ir a properties
            case "autocommit":
                boolean autoCommitValue = parseBoolean(value);
                properties.setProperty("autoCommit", String.valueOf(autoCommitValue));
                break;
                
            case "logintimeout":
            case "login_timeout":
                try {
                    int timeout = Integer.parseInt(value);
                    properties.setProperty("loginTimeout", String.valueOf(timeout));
                } catch (NumberFormatException e) {
                    properties.setProperty(key, value);
                }
                break;
                
            case "connecttimeout":
            case "connect_timeout":
                try {
                    int timeout = Integer.parseInt(value);
                    properties.setProperty("connectTimeout", String.valueOf(timeout));
                } catch (NumberFormatException e) {
                    properties.setProperty(key, value);
                }
                break;
                
            case "sockettimeout":
            case "socket_timeout":
                try {
                    int timeout = Integer.parseInt(value);
                    properties.setProperty("socketTimeout", String.valueOf(timeout));
                } catch (NumberFormatException e) {
                    properties.setProperty(key, value);
                }
                break;
                
            case "ssl":
                boolean sslValue = parseBoolean(value);
                properties.setProperty("ssl", String.valueOf(sslValue));
                break;
                
            case "usessl":
            case "use_ssl":
                boolean useSslValue = parseBoolean(value);
                properties.setProperty("useSSL", String.valueOf(useSslValue));
                break;
                
            case "requiressl":
            case "require_ssl":
                boolean requireSslValue = parseBoolean(value);
                properties.setProperty("requireSSL", String.valueOf(requireSslValue));
                break;
                
            case "charset":
            case "characterencoding":
            case "character_encoding":
                properties.setProperty("characterEncoding", value);
                break;
                
            case "timezone":
            case "time_zone":
                properties.setProperty("serverTimezone", value);
                break;
                
            default:
                // Para cualquier otra propiedad, agregar directamente a las propiedades JDBC
                // Esto permite que cualquier propiedad no reconocida se pase al driver JDBC
                properties.setProperty(key, value);
                break;
        }
    }
    
    /**
     * Parsea un string a boolean con mayor flexibilidad
     */
    private boolean parseBoolean(String value) {
        // Any other value, including "false", "no" or a typo, yields false. Only "1" is compared
        // case-sensitively, which does not matter for a digit.
        return "true".equalsIgnoreCase(value) || 
               "yes".equalsIgnoreCase(value) || 
               "1".equals(value) ||
               "on".equalsIgnoreCase(value);
    }
    
    /**
     * Remueve comillas simples o dobles si están presentes al inicio y final del string
     */
    private String removeQuotes(String value) {
        // A single quote character alone is returned unchanged rather than stripped to an empty
        // string.
        if (value.length() < 2) {
            return value;
        }
        
        // Verificar comillas del mismo tipo al inicio y final
        if ((value.startsWith("\"") && value.endsWith("\"")) ||
            (value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        
        return value;
    }
    
    public Connection wrap(Connection realConn, String cacheKey) {
        // The proxy implements only java.sql.Connection. Callers cannot cast it to a
        // driver-specific connection class.
        return (Connection) Proxy.newProxyInstance(
                realConn.getClass().getClassLoader(),
                new Class[]{Connection.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Solo actualizar timestamp si NO es close() y NO es isClosed()
                        if (useCache && !method.getName().equals("close") && !method.getName().equals("isClosed")) {
                            lastUsedTime.put(cacheKey, System.currentTimeMillis());
                        }
                        
                        // Ignorar close()
                        if ("close".equals(method.getName())) {
                            Log.d("JDBCDataSource: close() called — ignored (connection will be closed by timeout or shutdown).");
                            return null;
                        }

                        // Every call other than close() goes straight to the driver connection,
                        // including unwrap, isValid and getMetaData. A driver error is rethrown as
                        // it is, and statements and result sets come back wrapped by track.
                        try {
                            return track(method.invoke(realConn, args), method.getReturnType(), cacheKey);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    /**
     * Statements and result sets of a cached connection come wrapped as well, so running a query
     * and reading its rows count as use: the connection does not expire during such a call, and
     * its last use is refreshed when the call returns.
     */
    private Object track(Object result, Class<?> type, String cacheKey) {
        if (result == null || !(Statement.class.isAssignableFrom(type) || ResultSet.class.isAssignableFrom(type))) {
            return result;
        }
        return Proxy.newProxyInstance(result.getClass().getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            callsInProgress.merge(cacheKey, 1, Integer::sum);
            try {
                return track(method.invoke(result, args), method.getReturnType(), cacheKey);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                callsInProgress.merge(cacheKey, -1, Integer::sum);
                lastUsedTime.put(cacheKey, System.currentTimeMillis());
            }
        });
    }

    /**
     * The key covers driver, url and every property, password included. Keys are sorted so the
     * same configuration always yields the same key regardless of Properties iteration order.
     */
    private String getCacheKey() {
        // Include properties to handle different configurations
        List<String> propsList = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            propsList.add(key + "=" + properties.getProperty(key));
        }
        propsList.sort(String::compareTo);
        return driverClassName + "|" + url + "|" + String.join(",", propsList);
    }

    /**
     * Copia de las propiedades con el password oculto, para registrarlas
     */
    private Properties maskedProperties() {
        Properties masked = new Properties();
        // This is a separate object, so masking the password here leaves the real properties
        // untouched.
        masked.putAll(properties);
        if (masked.containsKey("password")) {
            masked.setProperty("password", "****");
        }
        return masked;
    }

    /**
     * Devuelve una conexión JDBC envuelta en un proxy con cache opcional, sin autocierre
     */
    public synchronized Connection getConnection() throws SQLException {
        // The key is computed from the current configuration. Two data sources with identical
        // settings share one cached connection.
        String cacheKey = getCacheKey();

        // Verificar cache global solo si useCache está habilitado
        if (useCache) {
            Connection conn = connectionCache.get(cacheKey);
            try {
                // The validity probe waits at most 2 seconds. An exception from it drops the
                // entry, and execution falls through to open a new connection.
                if (conn != null && !conn.isClosed() && conn.isValid(2)) {
                    lastUsedTime.put(cacheKey, System.currentTimeMillis());
                    Log.d("JDBCDataSource: Reusing cached connection: " + conn.getMetaData().getURL());
                    return conn;
                }
                // A cached connection found closed or not valid is closed for good before its
                // entry is replaced.
                if (conn != null) conn.unwrap(Connection.class).close();
            } catch (SQLException e) {
                Log.d("JDBCDataSource: Cached connection invalid, reconnecting.");
                connectionCache.remove(cacheKey);
                lastUsedTime.remove(cacheKey);
            }
        }

        // Cargar driver
        try {
            // A null driver name raises SQLException "JDBC Driver not set." before any lookup.
            Class.forName(Optional.ofNullable(driverClassName)
                    .orElseThrow(() -> new SQLException("JDBC Driver not set.")));
            Log.d("JDBCDataSource.loadDriver: " + driverClassName);
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC Driver '" + driverClassName + "' not found.", e);
        }

        // Crear conexión real
        try {
            // A null url raises NullPointerException, which the SQLException handler below does
            // not rewrap.
            Objects.requireNonNull(url, "JDBC url is null.");
            Log.d("JDBCDataSource.opening: " + url);
            if (Log.isDebug())
                Log.d("JDBCDataSource.props: " + maskedProperties());

            Connection realConn = DriverManager.getConnection(url, properties);

            // Si el cache está deshabilitado, devolver conexión directa
            if (!useCache) {
                // Without the cache the caller receives the driver's own connection, and close()
                // really closes it.
                return realConn;
            }

            // Si el cache está habilitado, usar proxy y guardar en cache
            Connection wrappedConn = wrap(realConn, cacheKey);
            // The proxy, not the real connection, is cached. Callers' close() calls on it are
            // ignored, and it stays open until expiry, closeConnection or closeAllConnections.
            connectionCache.put(cacheKey, wrappedConn);
            lastUsedTime.put(cacheKey, System.currentTimeMillis());
            connectionTimeouts.put(cacheKey, connectionTimeoutMinutes);
            Log.d("JDBCDataSource: New connection cached with " + connectionTimeoutMinutes + " minute timeout");
            return wrappedConn;

        } catch (SQLException e) {
            throw new SQLException("Failed to connect to '" + url + "'\n\n" + e.getMessage(), e);
        }
    }

    public synchronized void closeConnection() {
        // Only the connection cached under the current configuration is closed. Changing
        // properties after getConnection produces a different key, and nothing is found.
        String cacheKey = getCacheKey();
        Connection conn = connectionCache.remove(cacheKey);
        lastUsedTime.remove(cacheKey);

        if (conn != null) {
            try {
                Log.d("JDBCDataSource: Forcing real close of cached connection.");
                conn.unwrap(Connection.class).close();
            } catch (Exception e) {
                Log.d("JDBCDataSource: Failed to close real connection: " + e.getMessage());
            }
        }
    }

    /**
     * Devuelve información sobre el estado del cache de conexiones
     */
    public synchronized Map<String, Object> getCacheStatus() {
        Map<String, Object> status = new HashMap<>();
        status.put("cachedConnections", connectionCache.size());
        status.put("timeoutMinutes", connectionTimeoutMinutes);
        status.put("useCache", useCache);
        
        if (!lastUsedTime.isEmpty()) {
            long currentTime = System.currentTimeMillis();
            // The age is truncated to whole minutes. For example, 150000 ms reports 2.
            long oldestConnectionAge = currentTime - Collections.min(lastUsedTime.values());
            status.put("oldestConnectionAgeMinutes", oldestConnectionAge / (60 * 1000L));
        }
        
        return status;
    }

    /**
     * Crea una copia de esta fuente de datos.
     *
     * @return una nueva instancia de JDBCDataSource con la misma configuración.
     */
    public JDBCDataSource copy() {
        JDBCDataSource copy = new JDBCDataSource();
        copy.driverClassName = this.driverClassName;
        copy.url = this.url;
        copy.useCache = this.useCache;
        // The copy gets its own Properties, so later changes to either instance do not affect the
        // other. The connection cache stays shared because it is static.
        copy.connectionTimeoutMinutes = this.connectionTimeoutMinutes;

        // Copiar properties (creando una nueva instancia y clonando las entradas)
        Properties propsCopy = new Properties();
        propsCopy.putAll(this.properties);
        copy.properties = propsCopy;

        return copy;
    }    

    @Override
    public String toString() {
        return "JDBCDataSource{" +
                "driverClassName='" + driverClassName + '\'' +
                ", url='" + url + '\'' +
                ", useCache=" + useCache +
                ", connectionTimeoutMinutes=" + connectionTimeoutMinutes +
                ", properties=" + maskedProperties() +
                '}';
    }

    // ===== Builder =====
    public static class Builder {
        private JDBCDialect dialect;
        private String host;
        /**
         * Port is boxed, so it stays null until set and requirePort can detect that it is missing.
         */
        private Integer port;
        private String database;
        private String path; // for SQLite / Firebird local
        private String username;
        private String password;
        private final Properties props = new Properties();

        public Builder dialect(JDBCDialect dialect) { this.dialect = dialect; return this; }

        // accessors used by JDBCDialect implementations
        String getHost() { return host; }
        public Builder host(String host) { this.host = host; return this; }

        Integer getPort() { return port; }
        public Builder port(int port) { this.port = port; return this; }

        String getDatabase() { return database; }
        public Builder database(String database) { this.database = database; return this; }

        String getPath() { return path; }
        public Builder path(String path) { this.path = path; return this; }

        public Builder username(String username) { this.username = username; return this; }
        public Builder password(String password) { this.password = password; return this; }

        Properties getProps() { return props; }
        /**
         * Null keys or values are ignored because Properties rejects null.
         */
        public Builder prop(String key, String value) { if (key != null && value != null) props.setProperty(key, value); return this; }
        public Builder props(Properties props) { if (props != null) this.props.putAll(props); return this; }

        public JDBCDataSource build() {
            if (dialect == null) throw new IllegalStateException("JDBCDialect is required");
            // The dialect reads this builder's props into the url. The same props are also copied
            // into the data source's JDBC properties below.
            JDBCDataSource ds = new JDBCDataSource()
                    .setDriverClassName(dialect.getDriverClassName())
                    .setUrl(dialect.buildUrl(this));
            // Username and password are set only when present, since Properties.setProperty throws
            // on null.
            if (username != null) ds.setUsername(username);
            if (password != null) ds.setPassword(password);
            if (!props.isEmpty()) ds.getProperties().putAll(props);
            return ds;
        }
    }

    public static void main(String[] args) {
        JDBCDataSource source = new Builder()
                .dialect(JDBCDialect.POSTGRES)
                .host("localhost")
                .port(5432)
                .database("example-db")
                .username("postgres")
                .password("<password>")
                .build();
        
        // The data source uses its default of no cache here, so this try block closes the real
        // connection.
        try (Connection conn = source.getConnection() ){
            System.out.println("conected: " + source );
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getCatalogs()) {
                while (rs.next()) {
                    System.out.println("- " + rs.getString(1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }    
    
   
}
