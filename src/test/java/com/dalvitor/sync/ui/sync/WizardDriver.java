package com.dalvitor.sync.ui.sync;

import static org.junit.jupiter.api.Assertions.fail;

import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.json.JsonDao;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.service.SyncProfileService;
import com.dalvitor.sync.ui.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the Services tab the way a user does, from a test thread: clicks run on the EDT, and any
 * message box they open is closed and its text handed back.
 */
final class WizardDriver {

    private static Set<String> before = new HashSet<>();

    private WizardDriver() {
    }

    /** The Services tab of the main window. */
    static SyncProfileListPanel listPanel() throws Exception {
        return call(() -> {
            Map<Class<?>, Object> panels = field(MainFrame.getInstance(), "panels");
            return (SyncProfileListPanel) panels.get(SyncProfileListPanel.class);
        });
    }

    /** Remembers the stored profiles, so cleanUp removes only those a test added. */
    static void rememberProfiles() throws Exception {
        before = new HashSet<>();
        for (SyncProfile p : dao().all())
            before.add(p.uuid);
    }

    static void cleanUp() throws Exception {
        SyncProfileService.getInstance().stop();
        for (Window w : Window.getWindows())
            if (w instanceof JDialog)
                SwingUtilities.invokeAndWait(w::dispose);
        for (SyncProfile p : dao().all())
            if (!before.contains(p.uuid))
                dao().delete(p);
        dao().invalidateCache();
    }

    static JsonDao<SyncProfile> dao() {
        return JsonDB.getDao(SyncProfile.class);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static <T> T call(Callable<T> callable) throws Exception {
        List<T> result = new ArrayList<>();
        run(() -> result.add(callable.call()));
        return result.get(0);
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action on the EDT and waits for it; message boxes it opens are closed. Returns their
     * texts joined by newlines, or null when none opened.
     */
    static String run(Action action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Exception[] error = new Exception[1];
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Exception e) {
                error[0] = e;
            } finally {
                done.countDown();
            }
        });
        StringBuilder messages = new StringBuilder();
        long end = System.currentTimeMillis() + 60000;
        while (!done.await(100, TimeUnit.MILLISECONDS)) {
            String message = closeMessageBox();
            if (message != null)
                messages.append(messages.length() > 0 ? "\n" : "").append(message);
            if (System.currentTimeMillis() > end)
                fail("EDT action did not end; windows: " + List.of(Window.getWindows()));
        }
        if (error[0] != null)
            throw error[0];
        return messages.length() > 0 ? messages.toString() : null;
    }

    /** Closes a showing message box, returning its text, or null when there is none. */
    static String closeMessageBox() throws Exception {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane pane = find((JDialog) w, JOptionPane.class);
                if (pane != null) {
                    SwingUtilities.invokeLater(w::dispose);
                    return String.valueOf(pane.getMessage());
                }
            }
        }
        return null;
    }

    /** Waits for a message box opened later (by a background task) and closes it. */
    static String waitMessageBox() throws Exception {
        for (int i = 0; i < 600; i++) {
            String message = closeMessageBox();
            if (message != null)
                return message;
            Thread.sleep(100);
        }
        throw new AssertionError("no message box opened");
    }

    static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            Thread.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " did not open");
    }

    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (call(condition::getAsBoolean))
                return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /** Clicks a button held in a field of owner, waiting for what it does. */
    static String click(Object owner, String button) throws Exception {
        AbstractButton b = field(owner, button);
        return run(b::doClick);
    }

    /** Clicks a button whose action opens a modal dialog, without waiting for it. */
    static void clickLater(Object owner, String button) throws Exception {
        AbstractButton b = field(owner, button);
        SwingUtilities.invokeLater(b::doClick);
    }

    static void type(Object owner, String textField, String text) throws Exception {
        JTextComponent c = field(owner, textField);
        run(() -> c.setText(text));
    }

    static void select(AbstractButton button) throws Exception {
        run(() -> button.setSelected(true));
    }

    /** A left press (clicks = 1) or double click (clicks = 2) on a row of a list. */
    static void clickRow(JList<?> list, Object value, int clicks) throws Exception {
        run(() -> {
            int index = -1;
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (String.valueOf(list.getModel().getElementAt(i)).equals(String.valueOf(value)))
                    index = i;
            Rectangle r = list.getCellBounds(index, index);
            int id = clicks == 1 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_CLICKED;
            list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
                    r.x + 2, r.y + 2, clicks, false, MouseEvent.BUTTON1));
        });
    }

    /** The wizard step on screen. */
    static PanelColleague<SyncProfile> step(SyncProfileDialog dialog) throws Exception {
        return call(() -> {
            List<PanelColleague<SyncProfile>> colleagues = field(dialog, "colleagues");
            int current = field(dialog, "current");
            return colleagues.get(current);
        });
    }

    /** Clicks Next (or Save); fails on a message box. Returns the step shown afterwards. */
    static PanelColleague<SyncProfile> next(SyncProfileDialog dialog) throws Exception {
        String message = click(dialog, "btnNext");
        if (message != null)
            fail("Next showed: " + message);
        return step(dialog);
    }
}
