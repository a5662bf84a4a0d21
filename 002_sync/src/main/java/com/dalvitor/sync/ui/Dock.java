package com.dalvitor.sync.ui;

import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.service.SyncProfileService;
import com.dalvitor.sync.utils.ImageUtils;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Log;
import com.dalvitor.sync.utils.SwingUtil;
import com.dalvitor.sync.utils.Utils;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

/**
 * Dock
 *
 */
public class Dock {

    /**
     * Created on first get(). Event receivers are registered in the constructor, so they are
     * registered once for as long as a single instance exists.
     */
    private static Dock instance;
    private TrayIcon trayIcon;

    /**
     * Constructor principal
     */
    private Dock() {
        // Receivers are registered before init() creates the tray icon. Their handlers check
        // trayIcon for null, so earlier events are ignored.
        registerReceivers();
    }

    /**
     * Return a Singleton instance
     *
     * @return
     */
    public static Dock get() {
        if (instance == null) {
            instance = new Dock();
        }

        return instance;
    }

    /**
     * Inicializa el tray icon y el dock
     */
    public void init() {
        // The tray is set up first. initDock() catches its own errors, so a dock failure does not
        // affect the tray.
        initTryIcon();
        initDock();
    }

    /**
     * Inicializa el tryIcon de la aplicación
     *
     */
    public void initTryIcon() {

        Log.d("Dock.initTryIcon");

        try {
            // check if the system tray is supported
            if (SystemTray.isSupported()) {

                // create the tray icon with its popup menu
                trayIcon = new TrayIcon(ImageUtils.iconImage16, AppConfigs.APP_NAME, createPopupMenu());

                // Scales the 16-pixel image to whatever size the system tray slot uses.
                trayIcon.setImageAutoSize(true);
                trayIcon.setToolTip(AppConfigs.APP_NAME);
                // Activating the icon itself focuses the main window, the same as the bold title
                // item.
                trayIcon.addActionListener(this::openMainMenu);

                // Acceder al system tray
                SystemTray tray = SystemTray.getSystemTray();
                // Agregar el TrayIcon a la Bandeja del Sistema                                    
                tray.add(trayIcon);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Se destruye tray icon
     */
    public void destroyTrayIcon() {
        Log.d("Dock.destroy");

        try {

            // check if the system tray is supported
            if (SystemTray.isSupported()) {
                // Acceder al system tray
                SystemTray tray = SystemTray.getSystemTray();
                // Quitar el TrayIcon de la Bandeja del Sistema
                tray.remove(trayIcon);
                // Cleared so that invalidatePopupMenu() and displayMessage() become no-ops after
                // removal.
                trayIcon = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Crea el menu del tray icon
     *
     * @return
     */
    public PopupMenu createPopupMenu() {

        // create a popup menu
        PopupMenu popup = new PopupMenu();

        // Titulo con el nombre y la versión
        String title = AppConfigs.APP_NAME + " v" + AppConfigs.APP_VERSION;

        // Agregar la etiqueta al popup menu (se mostrará como parte del menú)
        addMenuItem(popup, title, this::openMainMenu, true);

        // The first item is the bold name-and-version title, and it also focuses the main window.
        popup.addSeparator();
        // Agregar ítems personalizados
        addMenuItem(popup, Lang.get("window.open"), this::showMainWindow);
        addMenuItem(popup, Lang.get("window.hide"), this::hideMainWindow);

        // The start or stop label reflects the service state only when the menu is built. Start
        // and stop events rebuild it through invalidatePopupMenu().
        SyncProfileService service = SyncProfileService.getInstance();
        if (service.isRun()) {
            addMenuItem(popup, Lang.get("SyncProfileListPanel.btnStop.text"), this::toggleService);
        } else {
            addMenuItem(popup, Lang.get("SyncProfileListPanel.btnStart.text"), this::toggleService);
        }

        popup.addSeparator();

        addMenuItem(popup, Lang.get("exit"), this::exitApplication);

        return popup;
    }

    /**
     * Método auxiliar para agregar un ítem al popup menu
     *
     * @param popup
     * @param label
     * @param listener
     * @param bold
     */
    private static void addMenuItem(
            PopupMenu popup, String label, ActionListener listener, boolean bold) {
        MenuItem item = new MenuItem(label);
        // Establecer la fuente en negrita si se solicita
        item.setFont(new Font("Arial", bold ? Font.BOLD : Font.PLAIN, 14));
        item.addActionListener(listener);
        popup.add(item);
    }

    /**
     * Método auxiliar para agregar un ítem al popup menu
     *
     * @param popup
     * @param label
     * @param listener
     */
    private static void addMenuItem(PopupMenu popup, String label, ActionListener listener) {
        addMenuItem(popup, label, listener, false);
    }

    /**
     * Does nothing when MainFrame.getInstance() returns null.
     */
    private void openMainMenu(ActionEvent e) {
        MainFrame mainFrame = MainFrame.getInstance();
        if (mainFrame != null) {
            // Enfocar la ventana
            SwingUtil.frameFocus(mainFrame);
        }
    }

    private void showMainWindow(ActionEvent e) {
        MainFrame mainFrame = MainFrame.getInstance();
        if (mainFrame != null) {
            // Enfocar la ventana
            SwingUtil.frameFocus(mainFrame);
        }
    }

    /**
     * Only hides the frame. The application keeps running in the tray.
     */
    private void hideMainWindow(ActionEvent e) {
        MainFrame mainFrame = MainFrame.getInstance();
        if (mainFrame != null) {
            // Ocultar la ventana
            mainFrame.setVisible(false);
        }
    }

    /**
     * Rebuilding the menu label is left to the start and stop events, not done here.
     */
    private void toggleService(ActionEvent e) {
        SyncProfileService service = SyncProfileService.getInstance();
        if (service.isRun()) {
            service.stop();
        } else {
            service.start();
        }
    }

    private void exitApplication(ActionEvent e) {
        destroyTrayIcon();
        // The tray icon is removed before exit so it does not linger in the system tray.
        System.exit(0);
    }

    /**
     * Update the popup menu
     */
    public void invalidatePopupMenu() {
        if (trayIcon != null) {
            // The whole menu is replaced because the start or stop label depends on the current
            // service state.
            trayIcon.setPopupMenu(createPopupMenu());
        }
    }

    /**
     * show notificación on desktop
     *
     * @param caption
     * @param message
     * @param messageType
     */
    public void displayMessage(String caption, String message, TrayIcon.MessageType messageType) {
        if (trayIcon != null) {
            trayIcon.displayMessage(caption, message, messageType);
        }
    }

    /**
     * @param caption
     * @param message
     */
    public void displayMessage(String caption, String message) {
        displayMessage(caption, message, TrayIcon.MessageType.NONE);
    }

    /**
     * inicia dock
     */
    public void initDock() {

        try {

            Desktop desktop = Desktop.getDesktop();

            // Reflection keeps this working on runtimes without java.awt.desktop. Any lookup or
            // invoke failure only falls through to the log.
            Method desktopMethod =
                    Utils.getMethod(
                            desktop.getClass(),
                            "addAppEventListener",
                            "java.awt.desktop.SystemEventListener");

            // New proxy instance
            Object appReopenedListener =
                    Utils.newInstance(
                            "java.awt.desktop.AppReopenedListener",
                            (Object proxy, Method method, Object[] args) -> {
                                // Every call on the proxy reaches this handler. Only appReopened
                                // acts, and all other methods return null.
                                if (method.getName().equals("appReopened")) {
                                    // Mostrar la ventana principal
                                    MainFrame frame = MainFrame.getInstance();

                                    if (frame != null) {
                                        // Reopening from the dock makes the main frame visible
                                        // again after hideMainWindow().
                                        frame.setVisible(true);
                                    }
                                }

                                return null;
                            });

            // invoke for dock icon
            desktopMethod.invoke(desktop, appReopenedListener);

        } catch (Exception e) {
             // Logged at debug level because this path is expected on platforms without the dock
             // API.
             Log.d("Dock.initDock.error: " + e.getMessage());
        }
    }

    /**
     * base posee varios receive para los eventos que van a ir desde lo services hasta la UI
     *
     */
    private void registerReceivers() {

        Events.onServicesStarted(
                (evt) -> {
                    invalidatePopupMenu();
                });

        Events.onServicesStoped(
                (evt) -> {
                    invalidatePopupMenu();
                });

        // These events must carry a String, or the handler throws.
        Events.onAppMessage((evt) -> displayMessage("Message", evt.getValue()));

        Events.onAppMessageError((evt) -> displayMessage("Error", evt.getValue(), TrayIcon.MessageType.ERROR));
    }
}
