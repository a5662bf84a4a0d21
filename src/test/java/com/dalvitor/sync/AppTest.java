/*
 * Drives the whole desktop program in this JVM. launch saves settings that make both services
 * start at boot on freshly picked ports. It first runs a separate process that leaves through the
 * tray's Exit, then becomes the single instance here and records the panel and service states seen
 * right after start-up. The tests read those snapshots, then press labels, buttons and tray items
 * on the event thread against one shared MainFrame and the services' singletons, so each test
 * first puts the state it needs in place. restore stops the services and puts the settings file
 * back as it was.
 */
package com.dalvitor.sync;

import static com.dalvitor.sync.ui.SwingDriver.field;
import static com.dalvitor.sync.ui.SwingDriver.onEdt;
import static com.dalvitor.sync.ui.SwingDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.service.SyncProfileService;
import com.dalvitor.sync.service.WebPrintService;
import com.dalvitor.sync.storage.AppData;
import com.dalvitor.sync.ui.AboutDialog;
import com.dalvitor.sync.ui.Dock;
import com.dalvitor.sync.ui.MainFrame;
import com.dalvitor.sync.ui.printer.PrinterListPanel;
import com.dalvitor.sync.ui.settings.SettingsPanel;
import com.dalvitor.sync.ui.sync.SyncProfileListPanel;
import com.dalvitor.sync.ui.tools.ToolsPanel;
import com.dalvitor.sync.ui.webapi.WebApiPanel;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Lang;

import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.apache.commons.cli.Options;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program as App starts it: one instance in this JVM, the second launch in its own process.
 */
class AppTest {

    /**
     * The saved settings file that launch overwrites; its earlier bytes are kept in original so
     * restore can return it to how it was.
     */
    private static final File DATA = new File(FileManager.appDataDir, "data/appData.json");
    /**
     * Null when no settings file existed before the run, which makes restore delete the file
     * instead of rewriting it.
     */
    private static byte[] original;
    private static MainFrame frame;
    /**
     * Captured in launch, before any test presses a tab, because tests run in no fixed order and
     * several of them switch panels.
     */
    private static Object firstPanel;
    /**
     * Snapshots taken at start-up, since a later test may stop or restart the services before the
     * start-up test reads them.
     */
    private static boolean servicesRunAtStart, webPrintAliveAtStart;
    /**
     * Exit status of the ExitThroughTray process: -1 when it did not end within 60 seconds, 3 when
     * the tray's Exit left it running for 10 seconds.
     */
    private static int exitCode;

    @BeforeAll
    static void launch() throws Exception {
        // Without a display the whole class is skipped; frame then stays null, and restore checks
        // for that.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        // Read before AppData saves anything, so restore sees the file as it was before the run.
        original = DATA.exists() ? Files.readAllBytes(DATA.toPath()) : null;
        AppData data = AppData.get();
        data.runOnStartup = true;
        data.webAutoRun = true;
        // Each call asks the OS for a free port, so the web print service does not collide with
        // something already listening on a fixed port.
        data.webPrintPort = freePort();
        data.webPrintSafetyPort = freePort();
        // Written to disk before the child process starts, because that process reads the settings
        // from its own JVM.
        data.guardarOrFail();

        // The tray's Exit ends a program of its own, before this JVM takes the single-instance port
        Process exit = java(ExitThroughTray.class);
        // waitFor returns false on a timeout; -1 then makes trayExitEndsTheProgram fail instead of
        // hanging.
        exitCode = exit.waitFor(60, TimeUnit.SECONDS) ? exit.exitValue() : -1;

        assertTrue(new App().launchSingleInstance(AppConfigs.APP_PORT, new Options()));
        waitUntil(() -> MainFrame.getInstance().isShowing());
        frame = onEdt(MainFrame::getInstance);
        firstPanel = shownPanel();
        // The snapshots below are taken only after the sync service reports running, so a slow
        // start is not read as a failed one.
        waitUntil(() -> SyncProfileService.getInstance().isRun());
        servicesRunAtStart = SyncProfileService.getInstance().isRun();
        webPrintAliveAtStart = WebPrintService.getInstance().isAlive();
    }

    @AfterAll
    static void restore() throws Exception {
        // Frame is null when launch was skipped or failed before the window appeared; nothing was
        // started, so there is nothing to undo.
        if (frame == null) {
            return;
        }
        SyncProfileService.getInstance().stop();
        WebPrintService.getInstance().stop();
        if (original != null) {
            Files.write(DATA.toPath(), original);
        } else {
            Files.deleteIfExists(DATA.toPath());
        }
        // Reloads so the in-memory settings match the restored file for anything that runs later
        // in this JVM.
        AppData.load();
    }

    @Test
    void startsOnServicesWithBothServicesAndEveryTabOpens() throws Exception {
        assertInstanceOf(SyncProfileListPanel.class, firstPanel);
        assertTrue(servicesRunAtStart);
        assertTrue(webPrintAliveAtStart);

        // Each pair is a label field of the frame and the panel class expected after pressing it;
        // ending on lblServices leaves the services panel showing.
        Object[][] tabs = {{"lblMyPrinters", PrinterListPanel.class}, {"lblTools", ToolsPanel.class},
            {"lblWebPrinting", WebApiPanel.class}, {"lblConfig", SettingsPanel.class},
            {"lblServices", SyncProfileListPanel.class}};
        for (Object[] tab : tabs) {
            press((String) tab[0]);
            assertInstanceOf((Class<?>) tab[1], shownPanel());
        }

        // Queued with invokeLater rather than run through onEdt, so the test thread does not wait
        // on the press and can go on to look for the About window.
        javax.swing.SwingUtilities.invokeLater(() -> pressNow("lblAbout"));
        AboutDialog about = com.dalvitor.sync.ui.SwingDriver.waitForWindow(AboutDialog.class);
        onEdt(() -> about.dispose());
    }

    @Test
    void startUpSwitchDecidesWhetherServicesStartNextTime() throws Exception {
        press("lblConfig");
        SettingsPanel settings = (SettingsPanel) shownPanel();
        JCheckBox autoRun = field(settings, "chckAutoRun");
        JButton save = field(settings, "btnSave");

        // The switch goes through the real checkbox and Save button, and AppData.load then rereads
        // what was written to disk; startIfNecessary shows the effect of the saved value.
        onEdt(() -> { autoRun.setSelected(false); save.doClick(); });
        AppData.load();
        assertFalse(AppData.get().runOnStartup);
        SyncProfileService.getInstance().startIfNecessary();
        assertFalse(SyncProfileService.getInstance().isRun());

        onEdt(() -> { autoRun.setSelected(true); save.doClick(); });
        AppData.load();
        SyncProfileService.getInstance().startIfNecessary();
        assertTrue(SyncProfileService.getInstance().isRun());

        // The web print flag is set in memory only, and is set back to true at the end, so later
        // tests find the same values launch saved.
        AppData.get().webAutoRun = false;
        WebPrintService.getInstance().startIfNecessary();
        assertFalse(WebPrintService.getInstance().isAlive());
        AppData.get().webAutoRun = true;
        WebPrintService.getInstance().startIfNecessary();
        assertTrue(WebPrintService.getInstance().isAlive());
    }

    @Test
    void startAndStopAgreeBetweenTabAndTray() throws Exception {
        press("lblServices");
        SyncProfileListPanel panel = (SyncProfileListPanel) shownPanel();
        JButton start = field(panel, "btnStart");
        JButton stop = field(panel, "btnStop");
        JTextPane logs = field(panel, "txtLogs");
        SyncProfileService service = SyncProfileService.getInstance();
        // Another test may have left the service stopped, so it is started from the tab first,
        // giving the stop below something to stop.
        if (!service.isRun()) {
            onEdt(() -> start.doClick());
            waitUntil(stop::isEnabled);
        }

        onEdt(() -> stop.doClick());
        waitUntil(start::isEnabled);
        assertFalse(service.isRun());
        assertFalse(stop.isEnabled());
        assertTrue(logs.getText().contains(Lang.get("service.watch.stopped")));

        // trayItem builds a fresh popup, so its labels reflect the state after the stop; the item
        // is fired through its first action listener on the event thread, as a click would.
        MenuItem trayItem = trayItem(Lang.get("SyncProfileListPanel.btnStart.text"));
        onEdt(() -> trayItem.getActionListeners()[0].actionPerformed(new ActionEvent(trayItem, 0, "")));
        waitUntil(stop::isEnabled);
        assertTrue(service.isRun());
        assertFalse(start.isEnabled());
        assertTrue(logs.getText().contains(Lang.get("service.watch.started")));
        // A popup built after the start offers Stop, showing the tray follows the state changed
        // elsewhere.
        assertNotNull(trayItem(Lang.get("SyncProfileListPanel.btnStop.text")));
    }

    @Test
    void closingHidesTrayOpenShowsAndASecondLaunchBringsTheWindowBack() throws Exception {
        // Sends the close request a window manager would send; the window must hide rather than
        // end the program, since the tray's Open item must bring it back.
        onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        waitUntil(() -> !frame.isShowing());
        assertFalse(frame.isShowing());

        MenuItem open = trayItem(Lang.get("window.open"));
        onEdt(() -> open.getActionListeners()[0].actionPerformed(new ActionEvent(open, 0, "")));
        assertTrue(onEdt(frame::isShowing));

        // Hidden again so the second launch's effect can be seen: the child running App must end
        // with 0 within 30 seconds, and this JVM's window must show again.
        onEdt(() -> frame.setVisible(false));
        Process second = java(App.class);
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
        waitUntil(frame::isShowing);
        assertTrue(frame.isShowing());
    }

    @Test
    void trayExitEndsTheProgram() {
        // Reads the outcome recorded in launch, because the tray-exit process had to run before
        // this JVM took the single-instance port.
        assertEquals(0, exitCode);
    }

    /** Runs the program and leaves it through the tray's Exit item; 3 when it is still running. */
    public static class ExitThroughTray {
        public static void main(String[] args) throws Exception {
            new App().launchSingleInstance(AppConfigs.APP_PORT, new Options());
            waitUntil(() -> MainFrame.getInstance().isShowing());
            MenuItem exit = trayItem(Lang.get("exit"));
            onEdt(() -> exit.getActionListeners()[0].actionPerformed(new ActionEvent(exit, 0, "")));
            // When Exit ends the program, this JVM stops during the sleep; reaching System.exit(3)
            // means it was still running 10 seconds later.
            Thread.sleep(10000);
            System.exit(3);
        }
    }

    /**
     * Starts the same Java runtime with the same class path and user.home, so the child uses the
     * same home folder as this JVM; inheritIO sends its output to the test output.
     */
    private static Process java(Class<?> main) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                main.getName()).inheritIO().start();
    }

    /**
     * Builds a new popup on the event thread and returns the first item whose label equals the
     * text exactly, or null when no item matches.
     */
    private static MenuItem trayItem(String label) throws Exception {
        PopupMenu menu = onEdt(() -> Dock.get().createPopupMenu());
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (label.equals(menu.getItem(i).getLabel())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * The shown tab is the first child of the frame's containerPanel, reached by field name
     * through SwingDriver.field.
     */
    private static Object shownPanel() throws Exception {
        JPanel container = field(frame, "containerPanel");
        return onEdt(() -> container.getComponent(0));
    }

    private static void press(String label) throws Exception {
        onEdt(() -> pressNow(label));
    }

    /**
     * Dispatches a synthetic single-click press at (1,1) to the named label, the way the frame's
     * menu labels switch panels; it must run on the event thread, and checked exceptions are
     * wrapped so it can run inside a Runnable.
     */
    private static void pressNow(String label) {
        try {
            JLabel l = field(frame, label);
            l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binding port 0 makes the OS choose any free port; the socket is closed and only the number
     * is kept, so another process could still take it before it is used.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
