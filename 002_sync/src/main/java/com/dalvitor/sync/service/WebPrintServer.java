/*
 * Runs the web print endpoint as an HTTP server and an HTTPS server that share one route table and
 * one access middleware, with the routes dispatching to WebPrintController methods by name.
 * start() first calls stop(), then brings up each server on its configured port in its own try
 * block, so one failing port does not block the other. It then reports the ports that are actually
 * alive and any startup errors through the event manager and the app message events. stop()
 * records which ports were alive, shuts both servers down and clears their fields so the alive
 * checks return false.
 */
package com.dalvitor.sync.service;

import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.httpserver.HttpResponseIO;
import com.dalvitor.sync.httpserver.HttpRoutes;
import com.dalvitor.sync.httpserver.HttpServer;
import com.dalvitor.sync.httpserver.Middleware;
import com.dalvitor.sync.network.CertificateIdentity;
import com.dalvitor.sync.storage.AppData;
import com.dalvitor.sync.utils.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import juno.concurrent.EventManager;
import juno.util.Strings;

public class WebPrintServer {

    /**
     * Receives the "onStart", "onError" and "onStop" messages built in start() and stop().
     */
    final EventManager eventManager = EventManager.get(WebPrintServer.class);
    /**
     * A single route table built in the constructor and passed to both servers, so HTTP and HTTPS
     * expose identical endpoints.
     */
    private final HttpRoutes routes = new HttpRoutes();
    private HttpServer http;
    private HttpServer https;

    public WebPrintServer() {
        // The root route echoes the incoming request back as JSON, and the middleware lets this
        // route through without checks.
        routes.add("GET", "/", request -> new HttpResponseIO(200).json(request));
        // Other routes name a WebPrintController method by string, so renaming a controller method
        // breaks its route.
        routes.add("GET", "/available", WebPrintController.class, "available");
        routes.add("GET", "/config", WebPrintController.class, "config");
        routes.add("POST", "/convert", WebPrintController.class, "convert");
        routes.add("GET", "/default", WebPrintController.class, "defaultPrinter");
        routes.add("POST", "/read", WebPrintController.class, "read");
        routes.add("POST", "/write", WebPrintController.class, "write");
        routes.add("POST", "/writeBlob", WebPrintController.class, "writeBlob");
    }

    final Middleware middleware = (request) -> {
        // Default (index page) allow
        if ("GET".equals(request.method) && "/".equals(request.uri)) {
            return true;
        }

        // Reject requests that carry neither an Origin nor an access token
        String origin = request.headers.getValue("Origin", "").toLowerCase();
        String accessToken = request.headers.getValue("Access-Token", "");
        if (origin.isEmpty() && accessToken.isEmpty()) {
            return false;
        }

        String VALID_TOKEN = "YOUR_ACCESS_TOKEN";
        String host = origin.replaceFirst("^[a-z][a-z0-9+.-]*://", "").replaceFirst("[:/?#].*", "");
        boolean isDalvitorDomain = host.matches("(.+\\.)?dalvitor\\.(com|app)");
        boolean hasValidToken = accessToken.equals(VALID_TOKEN);
        return isDalvitorDomain || hasValidToken;
    };

    public void startHttpServer(int port) throws Exception {
        http = new HttpServer(routes);
        http.middlewares.add(middleware);
        http.start(port);
    }

    public void startHttpsServer(int port) throws Exception {
        // The HTTPS identity is read from a PKCS#12 bundle on the classpath.
        InputStream p12 = getClass().getResourceAsStream("/com/dalvitor/sync/assets/ssl/domain.p12");
        CertificateIdentity identity = CertificateIdentity.fromP12InputStream(p12, "YOUR_P12_PASSWORD");
        https = new HttpServer(identity, routes);
        https.middlewares.add(middleware);
        https.start(port);
    }

    public synchronized void start() {
        Log.d("WebPrintServer.start");

        // Shuts down any previous servers first, so calling start() again replaces them instead of
        // leaving old ports bound.
        stop();

        // Ports that failed to start
        List<String> errors = new ArrayList<>();
        // State of each connection
        List<String> activePorts = new ArrayList<>();
        AppData appData = AppData.get();
        try {
            startHttpServer(appData.webPrintPort);
            // A port is listed only if the server also passes the alive check after start returns.
            if (isHttpAlive()) activePorts.add(String.valueOf(appData.webPrintPort));
        } catch (Exception e) {
            e.printStackTrace();
            errors.add(appData.webPrintPort + ": " + e.getMessage());
        }

        try {
            startHttpsServer(appData.webPrintSafetyPort);
            if (isHttpsAlive()) activePorts.add(String.valueOf(appData.webPrintSafetyPort));
        } catch (Exception e) {
            e.printStackTrace();
            errors.add(appData.webPrintSafetyPort + ": " + e.getMessage());
        }

        // 'Port 9100 running'
        if (!activePorts.isEmpty()) {
            String msg = "Port " + Strings.join(activePorts, ", ") + " running";
            eventManager.send("onStart", msg);
            Events.notifyAppMessage(msg);
        }

        // 'ERROR port 9100: Socket is closed'
        if (!errors.isEmpty()) {
            String msg = "ERROR port " + Strings.join(errors, " | ");
            eventManager.send("onError", msg);
            Events.notifyAppMessageError(msg);
        }
    }

    public void stop() {
        Log.d("WebPrintServer.stop");
        List<String> activePorts = new ArrayList<>();

        if (http != null) {
            // Alive state and port are read before stop() and before the field is nulled, because
            // isHttpAlive() reads http.
            if (isHttpAlive()) activePorts.add(String.valueOf(http.getPort()));
            http.stop();
            http = null;
        }
        if (https != null) {
            if (isHttpsAlive()) activePorts.add(String.valueOf(https.getPort()));
            https.stop();
            https = null;
        }

        // Sent even when nothing was running, in which case the port list is empty.
        eventManager.send("onStop", "Port " + Strings.join(activePorts, ", ") + " stopped");
    }

    public boolean isHttpAlive() {
        // True only while the server object exists, its isAlive() check passes and its port is
        // open.
        return http != null && http.isAlive() && http.isPortOpen();
    }

    public boolean isHttpsAlive() {
        return https != null && https.isAlive() && https.isPortOpen();
    }

    /**
     * The port the HTTP server listens on, or -1 when it is not running.
     */
    public int getActiveHttpPort() {
        return isHttpAlive() ? http.getPort() : -1;
    }

}
