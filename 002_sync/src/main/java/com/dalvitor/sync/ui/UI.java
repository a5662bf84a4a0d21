/*
 * Static UI setup shared across screens: color constants, the FlatLaf IntelliJ theme with custom
 * UIManager overrides, longer tooltips, and a helper that turns buttons into image-based switches.
 * init should run before windows are built, because Swing components read UIManager defaults when
 * their delegates are installed.
 */
package com.dalvitor.sync.ui;

import com.dalvitor.sync.components.LabelListCell;
import com.formdev.flatlaf.FlatIntelliJLaf;

import java.awt.Color;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public final class UI {

    public static final Color FREE_COLOR = Color.decode("#E53935");
    public static final Color PRO_COLOR = Color.decode("#18C69C");

    public static final Color TOGGLE_BUTTON_SELECTED_COLOR_1
            = Color.decode("#BBDEFB");
    public static final Color TOGGLE_BUTTON_SELECTED_COLOR_2
            = Color.decode("#1976D2");

    public static final Color ITEM_DEFAULT_COLOR_1
            = Color.decode("#FAFAFA");
    public static final Color ITEM_DEFAULT_COLOR_2
            = Color.decode("#FFFFFF");

    public static final Color ITEM_ENTERED_COLOR = Color.decode("#BBDEFB");

    public static void init() {
        setLookAndFeel();
        // Tooltips stay visible for 8000 ms, that is 8 seconds, before hiding.
        ToolTipManager.sharedInstance().setDismissDelay(8000);
    }

    public static void setLookAndFeel() {
        // If any step throws, the error is printed and the remaining overrides are skipped;
        // startup continues with whatever look and feel was already active.
        try {
            UIManager.setLookAndFeel(new FlatIntelliJLaf());

            UIManager.put("TitlePane.foreground", new Color(255, 255, 255));
            UIManager.put("TitlePane.embeddedForeground", Color.LIGHT_GRAY);
            UIManager.put("TitlePane.background", Color.decode("#3A4B55"));
            UIManager.put("RootPane.background", Color.decode("#3A4B55"));

            UIManager.put("Button.arc", 12);
            UIManager.put("Component.arc", 6);
            UIManager.put("ProgressBar.arc", 12);
            UIManager.put("TextComponent.arc", 6);

            // An arc far larger than any scrollbar's width fully rounds the ends of the track and
            // thumb.
            UIManager.put("ScrollBar.trackArc", 999);
            UIManager.put("ScrollBar.thumbArc", 999);

            // A single renderer instance is stored, so every list that takes the default renderer
            // shares it.
            UIManager.put("List.cellRenderer", new LabelListCell<>());

            UIManager.put("ToggleButton.selectedBackground", TOGGLE_BUTTON_SELECTED_COLOR_1);
            UIManager.put("ToggleButton.background", Color.WHITE);

        } catch (final Exception ex) {
            System.out.println("An Exception occured: " + ex);
        }
    }

    /**
     * The off, pressed and on images replace the button's icons. The selection state picks which
     * icon shows, so b must be a button whose selection toggles for the switch to flip.
     */
    public static void setupSwitch(final AbstractButton b) {
        b.setIcon(new ImageIcon(UI.class
                .getResource("/com/dalvitor/sync/assets/img/switch_off.png")));
        b.setPressedIcon(new ImageIcon(UI.class
                .getResource("/com/dalvitor/sync/assets/img/switch_pressed.png")));
        b.setSelectedIcon(new ImageIcon(UI.class
                .getResource("/com/dalvitor/sync/assets/img/switch_on.png")));
    }

    /**
     * Prints each UIDefaults key whose text contains q, together with its value, to standard
     * output.
     */
    private static void print(final String q) {
        final UIDefaults uiDefaults = UIManager.getDefaults();
        for (final Map.Entry<Object, Object> entry : uiDefaults.entrySet()) {
            final Object key = entry.getKey();
            final String name = key.toString();
            if (name.contains(q)) {
                final Object value = entry.getValue();
                System.out.println(name + " => " + value);
            }
        }
    }
}
