/*
 * Starts the desktop app through BaseApp's single-instance launch, using the port from AppConfigs.
 * The startup steps run on the Swing event thread. When another launch happens,
 * notifyRunningInstance writes "show" to the socket, and handlePeerMessage brings the main window
 * forward.
 */
package com.dalvitor.sync;

import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.service.SyncProfileService;
import com.dalvitor.sync.service.WebPrintService;
import com.dalvitor.sync.storage.AppData;
import com.dalvitor.sync.ui.Dock;
import com.dalvitor.sync.ui.MainFrame;
import com.dalvitor.sync.ui.UI;
import com.dalvitor.sync.utils.BaseApp;
import com.dalvitor.sync.utils.Log;
import com.dalvitor.sync.utils.SwingUtil;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.Options;

/**
 * Punto de entrada: una sola instancia por equipo; un segundo arranque trae al frente la ventana
 * de la instancia que ya corre y termina.
 */
public class App extends BaseApp {

    public static void main(String[] args) {
        try {
            // A false result ends the process with status 0. Any exception from the launch is
            // printed and ends it with status 1.
            if (!new App().launchSingleInstance(AppConfigs.APP_PORT, new Options(), args)) {
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    protected void onStart() {
        // These steps run in this order on the event thread. UI.init comes first. The dock, the
        // main window focus and both services start only after AppData.load has finished or
        // failed.
        SwingUtilities.invokeLater(() -> {
            UI.init();
            try {
                AppData.load();
            } catch (Exception e) {
                // Se sigue con los valores por defecto
                Log.e("App: " + e.getMessage(), e);
            }
            Dock.get().init();
            SwingUtil.frameFocus(MainFrame.getInstance());
            SyncProfileService.getInstance().startIfNecessary();
            WebPrintService.getInstance().startIfNecessary();
        });
    }

    @Override
    protected void notifyRunningInstance(AppSocket socket, String... args) throws java.io.IOException {
        socket.sendLine("show");
    }

    @Override
    protected void handlePeerMessage(AppSocket socket, String line) {
        // The line's text is never checked, so any message from a peer focuses the main window.
        SwingUtilities.invokeLater(() -> SwingUtil.frameFocus(MainFrame.getInstance()));
    }
}
