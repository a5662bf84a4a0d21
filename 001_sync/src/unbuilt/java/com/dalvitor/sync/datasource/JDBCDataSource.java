/*
 * Opens JDBC connections through DriverManager. The driver class, URL and Properties come from
 * fluent setters, from a "key=value;..." string, or from the nested Builder with a dialect. With
 * caching on, connections are shared across the process in static maps keyed by driver, URL and
 * sorted properties. Each cached connection is a proxy that ignores close() and stamps its last
 * use, and its statements and result sets are proxied to count calls in progress. The first
 * setUseCache(true) starts a daemon scheduler that closes entries idle past their timeout, and
 * adds a shutdown hook that stops it and closes every entry. The cache key is recomputed on each
 * getConnection and closeConnection, so changed settings address a different entry.
 */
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
 * Holds one connection configuration. Instances with equal driver, URL and properties map to the
 * same entry in the static cache, so they share one cached connection.
 */
public class JDBCDataSource {

    private String driverClassName;
    private String url;
    /**
     * Passed whole to DriverManager.getConnection. User name, password and read-only flag are
     * stored here under the keys "user", "password" and "readOnly" rather than as fields, so they
     * are also part of the cache key.
     */
    private Properties properties = new Properties();

    /**
     * When false, getConnection returns the driver's own connection, neither wrapped nor cached,
     * and the caller must close it.
     */
    private boolean useCache = false;
    /**
     * In minutes. The setter clamps it to at least 1, and it is copied into connectionTimeouts
     * only when this source opens a new cached connection.
     */
    private long connectionTimeoutMinutes = 2;

    /**
     * Maps a cache key to the proxy returned by wrap, not to the driver connection; every closing
     * path unwraps it first to reach the real one.
     */
    private static final Map<String, Connection> connectionCache = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of last use per key. Cache hits in getConnection, proxied connection
     * calls and tracked statement calls all refresh it, and the cleanup task compares against it.
     */
    private static final Map<String, Long> lastUsedTime = new ConcurrentHashMap<>();
    // Per cache key, the timeout of the data source that opened the connection, and the calls on
    // its statements and result sets still running
    private static final Map<String, Long> connectionTimeouts = new ConcurrentHashMap<>();
    /**
     * Updated with merge, adding 1 before and -1 after each tracked call, so concurrent calls on
     * one key add up. The entry stays at 0 rather than disappearing.
     */
    private static final Map<String, Integer> callsInProgress = new ConcurrentHashMap<>();
    /**
     * Both flags are checked and set inside the static synchronized setup methods, so the hook and
     * the scheduler are created at most once per JVM.
     */
    private static boolean shutdownHookRegistered = false;
    private static boolean cleanupTaskStarted = false;
    private static ScheduledExecutorService scheduler;

    /**
     * Every new source starts with readOnly=true in its properties. That value goes to the driver
     * and into the cache key unless setReadOnly, loadFrom or setProperties changes it.
     */
    public JDBCDataSource() {
        // Defaults seguros de lectura
        properties.setProperty("readOnly", "true");
    }

    public boolean isUseCache() {
        return useCache;
    }

    /**
     * Enabling the cache also sets up the hook and the cleanup task on first use. Setting it back
     * to false only changes this flag: the scheduler keeps running and existing entries stay
     * cached.
     */
    public JDBCDataSource setUseCache(boolean useCache) {
        this.useCache = useCache;
        // The unsynchronized flag read is only a shortcut; both called methods check their own
        // flags again under the class lock.
        if (useCache && !shutdownHookRegistered) {
            registerShutdownHook();
            startCleanupTask();
        }
        return this;
    }

    public long getConnectionTimeoutMinutes() {
        return connectionTimeoutMinutes;
    }

    public JDBCDataSource setConnectionTimeoutMinutes(long minutes) {
        // Zero or negative values become 1, so setConnectionTimeoutMinutes(-5) stores 1. It only
        // affects connections this source opens afterwards.
        this.connectionTimeoutMinutes = Math.max(1, minutes);
        return this;
    }

    private static synchronized void registerShutdownHook() {
        if (!shutdownHookRegistered) {
            // The hook stops the scheduler before closing, so no further periodic cleanup starts
            // once closing has begun.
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
            // Exceptions are caught inside the task because an exception escaping a
            // scheduleAtFixedRate task cancels all its later runs.
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    cleanupExpiredConnections();
                } catch (Exception e) {
                    Log.d("JDBCDataSource: Error in cleanup task: " + e.getMessage());
                }
            }, 30, 30, TimeUnit.SECONDS); // Check every 30 seconds
            cleanupTaskStarted = true;
            Log.d("JDBCDataSource: Cleanup task started - checking every 30 seconds");
        }
    }

    /**
     * Shuts down gracefully and waits up to 5 seconds, then forces shutdownNow. If interrupted
     * while waiting, it forces shutdown and restores the thread's interrupt flag.
     */
    private static synchronized void stopCleanupTask() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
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
     * Works in two passes: it first collects the expired keys, then removes and closes each one,
     * so the loop over lastUsedTime never removes from that map itself.
     */
    private static synchronized void cleanupExpiredConnections() {
        if (connectionCache.isEmpty()) return;

        long currentTime = System.currentTimeMillis();
        List<String> expiredKeys = new ArrayList<>();

        // Find expired connections (timeout of the data source that opened each one)
        for (Map.Entry<String, Long> entry : lastUsedTime.entrySet()) {
            String key = entry.getKey();
            long lastUsed = entry.getValue();
            // A key with no recorded timeout falls back to 2 minutes.
            long timeoutMs = TimeUnit.MINUTES.toMillis(connectionTimeouts.getOrDefault(key, 2L)); // 2 minutes default timeout

            // With 2 minutes, an entry expires when idle for more than 120000 ms. With checks every
            // 30 s, an idle connection can stay open up to about 150 s. One whose statement or
            // result set is in a call is kept.
            if (currentTime - lastUsed > timeoutMs && callsInProgress.getOrDefault(key, 0) == 0) {
                expiredKeys.add(key);
            }
        }

        if (!expiredKeys.isEmpty()) {
            Log.d("JDBCDataSource: Found " + expiredKeys.size() + " expired connections to close");

            for (String key : expiredKeys) {
                // The entry leaves the cache before the close, so a later getConnection for this
                // key opens a new connection instead of returning the closed one.
                Connection conn = connectionCache.remove(key);
                lastUsedTime.remove(key);

                if (conn != null) {
                    try {
                        // unwrap passes through the proxy to the driver connection, which returns
                        // the underlying connection, so close() reaches the driver rather than the
                        // proxy's ignored close.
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

    /**
     * Closes every cached driver connection, logs any SQLException for an entry and moves on, then
     * empties the cache and the last-use map.
     */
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

        connectionCache.clear();
        lastUsedTime.clear();
        Log.d("JDBCDataSource: All cached connections closed and cache cleared");
    }

    /**
     * Hides password values inside a cache key before it is logged, up to the next comma
     */
    private static String maskCacheKey(String key) {
        // The cache key lists properties in sorted order separated by commas. For example
        // "password=abc,readOnly=true,user=app" becomes "password=****,readOnly=true,user=app".
        return key.replaceAll("password=[^,]*", "password=****");
    }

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

    /**
     * Properties rejects a null value with NullPointerException; Builder.build only calls this
     * when a user name was given.
     */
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

    /**
     * Matching ignores case, so "TRUE" counts. A missing key or any other text reads as false.
     */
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
        // Replaces the whole map, dropping the default readOnly=true and any user or password set
        // earlier. Later setters write into the passed object, which the caller still holds.
        this.properties = properties;
        return this;
    }

    /**
     * Example: "url=jdbc:x; user = app ;usecache=yes;=bad;flag=" sets the URL, sets the user name
     * to "app" and turns caching on. "=bad" is skipped because its '=' is at index 0, and "flag="
     * is skipped because its '=' is the last character.
     */
    public void loadFrom(String propertiesString) {
        if (propertiesString == null || propertiesString.trim().isEmpty()) {
            return;
        }

        // Every ';' splits, including one inside quotes, so a value cannot contain a semicolon.
        String[] propertyArray = propertiesString.split(";");

        for (String property : propertyArray) {
            if (property == null) continue;

            property = property.trim();
            if (property.isEmpty()) continue;

            try {
                int equalIndex = property.indexOf('=');
                // Skips entries with no '=', an empty key (a leading '=') or an empty value (a
                // trailing '=').
                if (equalIndex <= 0 || equalIndex >= property.length() - 1) {
                    continue;
                }

                String key = property.substring(0, equalIndex).trim();
                String value = property.substring(equalIndex + 1).trim();

                if (key.isEmpty() || value.isEmpty()) {
                    continue;
                }

                // Strips one pair of matching outer quotes after trimming, so 'abc' or "abc"
                // becomes abc.
                value = removeQuotes(value);

                applyJDBCProperty(key, value);

            } catch (Exception e) {
                // A failure on one entry is printed to standard error, and the remaining entries
                // are still processed.
                System.err.println("JDBCDataSource: Error procesando propiedad: " + property + " - " + e.getMessage());
            }
        }
    }

    public JDBCDataSource loadFromString(String propertiesString) {
        loadFrom(propertiesString);
        return this;
    }

    /**
     * Matches the key without regard to case. Known aliases go to fields or are stored under one
     * canonical property name; any other key is stored with its original spelling and case.
     */
    private void applyJDBCProperty(String key, String value) {
        String lowerKey = key.toLowerCase();

        switch (lowerKey) {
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
                setUseCache(useCacheValue);
                break;

            // A timeout that is not a number is stored as a raw property under the key as written.
            // It then goes to the driver and changes the cache key; for example
            // "connectionTimeoutMinutes=abc" becomes that property.
            case "connectiontimeoutminutes":
            case "connection_timeout_minutes":
                try {
                    long timeout = Long.parseLong(value);
                    setConnectionTimeoutMinutes(timeout);
                } catch (NumberFormatException e) {
                    properties.setProperty(key, value);
                }
                break;

            // Propiedades relacionadas con el driver
            case "driverclassname":
            case "driver_class_name":
            case "driver":
                setDriverClassName(value);
                break;

            // Propiedades de conexión específicas
            case "url":
            case "jdbcurl":
            case "jdbc_url":
                setUrl(value);
                break;

            // Propiedades generales que van a properties
            case "autocommit":
                boolean autoCommitValue = parseBoolean(value);
                properties.setProperty("autoCommit", String.valueOf(autoCommitValue));
                break;

            // The integer round trip normalizes the text, so "007" or "+7" is stored as "7". Text
            // that is not a number falls back to the raw key, as in the other timeout cases.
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

            // The three SSL variants are each stored under a fixed spelling as "true" or "false".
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

            // Propiedades específicas de encoding y charset
            case "charset":
            case "characterencoding":
            case "character_encoding":
                properties.setProperty("characterEncoding", value);
                break;

            case "timezone":
            case "time_zone":
                properties.setProperty("serverTimezone", value);
                break;

            // Keys not listed above pass through unchanged, so driver-specific options still reach
            // DriverManager.
            default:
                properties.setProperty(key, value);
                break;
        }
    }

    /**
     * "TRUE", "Yes" and "ON" are accepted ignoring case, but "1" must match exactly. Anything
     * else, including "false", "0" and "y", gives false.
     */
    private boolean parseBoolean(String value) {
        return "true".equalsIgnoreCase(value) ||
                "yes".equalsIgnoreCase(value) ||
                "1".equals(value) ||
                "on".equalsIgnoreCase(value);
    }

    private String removeQuotes(String value) {
        // A value shorter than 2 characters is returned as is, so a lone quote mark is kept.
        if (value.length() < 2) return value;

        // Both ends must carry the same quote character, so "abc' keeps its quotes.
        if ((value.startsWith("\"") && value.endsWith("\"")) ||
                (value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }

        return value;
    }

    // Proxy que ignora close() y registra el último uso de la conexión
    public Connection wrap(Connection realConn, String cacheKey) {
        // The proxy implements only the Connection interface and uses the driver connection's
        // class loader. The result cannot be cast to the driver's own connection class.
        return (Connection) Proxy.newProxyInstance(
                realConn.getClass().getClassLoader(),
                new Class[]{Connection.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Actualizar último tiempo de uso cuando se usa la conexión
                        if (useCache && !method.getName().equals("close") && !method.getName().equals("isClosed")) {
                            lastUsedTime.put(cacheKey, System.currentTimeMillis());
                        }

                        // A try-with-resources on the returned connection therefore leaves it open
                        // in the cache.
                        if ("close".equals(method.getName())) {
                            Log.d("JDBCDataSource: close() called — ignored (connection will be closed by timeout or shutdown).");
                            return null;
                        }
                        // A driver error is rethrown as it is, and statements and result sets
                        // come back wrapped by track.
                        try {
                            // The declared return type decides whether the result is wrapped.
                            // createStatement and prepareStatement declare Statement types, so
                            // their results are tracked.
                            return track(method.invoke(realConn, args), method.getReturnType(), cacheKey);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }
        );
    }

    /**
     * Statements and result sets of a cached connection come wrapped as well, so running a query
     * and reading its rows count as use: the connection does not expire during such a call, and
     * its last use is refreshed when the call returns.
     */
    private Object track(Object result, Class<?> type, String cacheKey) {
        // Only results whose declared type is Statement, ResultSet or a subinterface such as
        // PreparedStatement are proxied, and each proxy implements just that declared interface.
        if (result == null || !(Statement.class.isAssignableFrom(type) || ResultSet.class.isAssignableFrom(type))) {
            return result;
        }
        // Wrapping recurses: executeQuery on a tracked statement returns a tracked ResultSet,
        // whose calls count too.
        return Proxy.newProxyInstance(result.getClass().getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // The counter rises before the call, and the finally lowers it even when the call
            // throws. Cleanup therefore sees a nonzero count only while a call is actually
            // running.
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

    private String getCacheKey() {
        List<String> propsList = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            propsList.add(key + "=" + properties.getProperty(key));
        }
        propsList.sort(String::compareTo);

        return driverClassName + "|" + url + "|" + String.join(",", propsList);
    }

    /**
     * A copy of the properties with the password hidden, for logging
     */
    private Properties maskedProperties() {
        Properties masked = new Properties();
        masked.putAll(properties);
        // Only the exact key "password" is hidden; every other entry is shown as is.
        if (masked.containsKey("password")) {
            masked.setProperty("password", "****");
        }
        return masked;
    }

    /**
     * Synchronized on this instance. It validates a cache hit or drops it, loads the driver class,
     * opens a connection and, when caching, wraps and registers it with this source's timeout.
     */
    public synchronized Connection getConnection() throws SQLException {
        String cacheKey = getCacheKey();

        if (useCache) {
            Connection conn = connectionCache.get(cacheKey);
            try {
                // isValid waits at most 2 seconds. A closed or invalid connection without an
                // exception is closed for good and falls through, and the new connection
                // overwrites the entry under the same key.
                if (conn != null && !conn.isClosed() && conn.isValid(2)) {
                    // Actualizar último tiempo de uso
                    lastUsedTime.put(cacheKey, System.currentTimeMillis());
                    Log.d("JDBCDataSource: Reusing cached connection: " + conn.getMetaData().getURL());
                    return conn;
                }
                // An exception from isValid, isClosed or this close goes to the catch below, which
                // drops the entry.
                if (conn != null) conn.unwrap(Connection.class).close();
            } catch (SQLException e) {
                Log.d("JDBCDataSource: Cached connection invalid, reconnecting.");
                connectionCache.remove(cacheKey);
                lastUsedTime.remove(cacheKey);
            }
        }

        try {
            // A null driver name throws SQLException through orElseThrow. Loading the class runs
            // its static initializer, which is how JDBC drivers usually register with
            // DriverManager.
            Class.forName(Optional.ofNullable(driverClassName).orElseThrow(() -> new SQLException("JDBC Driver not set.")));
            Log.d("JDBCDataSource.loadDriver: " + driverClassName);
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC Driver '" + driverClassName + "' not found.", e);
        }

        try {
            // A null URL throws NullPointerException, which the SQLException catch below does not
            // convert.
            Objects.requireNonNull(url, "JDBC url is null.");
            Log.d("JDBCDataSource.opening: " + url);
            if (Log.isDebug()) Log.d("JDBCDataSource.props: " + maskedProperties());

            Connection realConn = DriverManager.getConnection(url, properties);
            // Uncached connections are returned as the driver gave them, with no proxy and no
            // tracking.
            if (!useCache) return realConn;

            Connection wrappedConn = wrap(realConn, cacheKey);
            connectionCache.put(cacheKey, wrappedConn);
            lastUsedTime.put(cacheKey, System.currentTimeMillis());
            // The timeout comes from the source that opened the connection. A later cache hit from
            // another source with a different timeout keeps the opener's value.
            connectionTimeouts.put(cacheKey, connectionTimeoutMinutes);

            Log.d("JDBCDataSource: New connection cached with " + connectionTimeoutMinutes + " minute timeout");
            return wrappedConn;
        } catch (SQLException e) {
            // Any driver error is rethrown with the URL in the message, followed by a blank line
            // and the driver's own message, and keeps the original as its cause.
            throw new SQLException("Failed to connect to '" + url + "'\n\n" + e.getMessage(), e);
        }
    }

    /**
     * Recomputes the key from the current settings, so it finds the entry only if driver, URL and
     * properties are unchanged since getConnection. Otherwise it does nothing.
     */
    public synchronized void closeConnection() {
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
     * cachedConnections counts every key from all sources, while timeoutMinutes and useCache are
     * this instance's own values.
     */
    public synchronized Map<String, Object> getCacheStatus() {
        Map<String, Object> status = new HashMap<>();
        status.put("cachedConnections", connectionCache.size());
        status.put("timeoutMinutes", connectionTimeoutMinutes);
        status.put("useCache", useCache);

        if (!lastUsedTime.isEmpty()) {
            long currentTime = System.currentTimeMillis();
            // The smallest stamp is the oldest use. Integer division truncates, so 150000 ms
            // becomes 2 minutes and 59999 ms becomes 0.
            long oldestConnectionAge = currentTime - Collections.min(lastUsedTime.values());
            status.put("oldestConnectionAgeMinutes", oldestConnectionAge / (60 * 1000));
        }

        return status;
    }

    /**
     * The copy gets its own Properties holding all entries, so later changes to either source do
     * not affect the other. Its cache key starts equal, so both reach the same cached connection.
     */
    public JDBCDataSource copy() {
        JDBCDataSource copy = new JDBCDataSource();
        copy.driverClassName = this.driverClassName;
        copy.url = this.url;
        copy.useCache = this.useCache;
        copy.connectionTimeoutMinutes = this.connectionTimeoutMinutes;

        Properties propsCopy = new Properties();
        propsCopy.putAll(this.properties);
        copy.properties = propsCopy;
        return copy;
    }

    @Override
    public String toString() {
        // Uses maskedProperties so the password is never printed, while driver and URL appear in
        // full.
        return "JDBCDataSource{" +
                "driverClassName='" + driverClassName + '\'' +
                ", url='" + url + '\'' +
                ", useCache=" + useCache +
                ", connectionTimeoutMinutes=" + connectionTimeoutMinutes +
                ", properties=" + maskedProperties() +
                '}';
    }

    /**
     * Collects URL parts for a JDBCDialect. buildUrl receives the builder itself, and the
     * package-private getters expose host, port, database, path and props within the package.
     */
    public static class Builder {
        private JDBCDialect dialect;

        private String host;
        /**
         * Stays null until port() is called, so an unset port can be told apart from any number.
         */
        private Integer port;
        private String database;
        private String path;

        private String username;
        private String password;

        private final Properties props = new Properties();

        public Builder dialect(JDBCDialect dialect) {
            this.dialect = dialect;
            return this;
        }

        String getHost() {
            return host;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        Integer getPort() {
            return port;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        String getDatabase() {
            return database;
        }

        public Builder database(String database) {
            this.database = database;
            return this;
        }

        String getPath() {
            return path;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        Properties getProps() {
            return props;
        }

        public Builder prop(String key, String value) {
            // Pairs with a null key or value are ignored, since Properties rejects nulls.
            if (key != null && value != null) props.setProperty(key, value);
            return this;
        }

        public Builder props(Properties props) {
            // Copies the entries present at the time of the call; later changes to the passed
            // object are not seen. A null argument is ignored.
            if (props != null) this.props.putAll(props);
            return this;
        }

        /**
         * Applies settings in this order: driver name and URL from the dialect, then user and
         * password, then props. A "user", "password" or "readOnly" entry in props therefore
         * overrides the earlier values and the default readOnly=true.
         */
        public JDBCDataSource build() {
            if (dialect == null) {
                throw new IllegalStateException("JDBCDialect is required");
            }

            JDBCDataSource ds = new JDBCDataSource()
                    .setDriverClassName(dialect.getDriverClassName())
                    .setUrl(dialect.buildUrl(this));

            if (username != null) {
                ds.setUsername(username);
            }
            if (password != null) {
                ds.setPassword(password);
            }
            if (!props.isEmpty()) {
                ds.getProperties().putAll(props);
            }

            return ds;
        }
    }

    public static void main(String[] args) {

        // Caching stays off here, so the connection below is the driver's own and
        // try-with-resources really closes it.
        JDBCDataSource source = new Builder()
                .dialect(JDBCDialect.POSTGRES)
                .host("localhost")
                .port(5432)
                .database("sample-db")
                .username("postgres")
                .password("<password>")
                .build();

        try (Connection conn = source.getConnection()) {
            System.out.println("conected: " + source);

            DatabaseMetaData meta = conn.getMetaData();
            // Each row of getCatalogs holds a catalog name in column 1; try-with-resources closes
            // the result set before the connection.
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
