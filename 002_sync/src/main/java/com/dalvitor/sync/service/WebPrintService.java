/*
 * Holds one shared WebPrintServer and starts or stops it as a whole; startIfNecessary() uses the
 * webAutoRun setting to pick which.
 */
package com.dalvitor.sync.service;

import com.dalvitor.sync.storage.AppData;

public final class WebPrintService {

    private static WebPrintService instance;
    public final WebPrintServer webPrintServer = new WebPrintServer();

    private WebPrintService() { }

    public synchronized void start() {
        webPrintServer.start();
    }

    public void stop() {
        webPrintServer.stop();
    }

    public boolean isAlive() {
        // Alive if either the HTTP or the HTTPS server is running.
        return webPrintServer.isHttpAlive() || webPrintServer.isHttpsAlive();
    }

    public void startIfNecessary() {
        AppData appData = AppData.get();
        if (appData.webAutoRun) {
            start();
        } else {
            stop();
        }
    }

    public static WebPrintService getInstance() {
        // The instance is created on the first call and reused after that.
        if (instance == null) instance = new WebPrintService();
        return instance;
    }

}
