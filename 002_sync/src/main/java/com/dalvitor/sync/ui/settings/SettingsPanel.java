/*
 * Shows a settings tab with a title, one auto-run switch and a save button. Toggling the switch
 * writes its state into the shared AppData singleton through commitData, so the in-memory value
 * always tracks the checkbox. Nothing reaches storage until Save calls guardarOrFail on that same
 * singleton. When the tab is refreshed through updateComponent, loadData copies runOnStartup back
 * into the checkbox, so edits made elsewhere to AppData show up here.
 */
package com.dalvitor.sync.ui.settings;

import com.dalvitor.sync.storage.AppData;
import com.dalvitor.sync.ui.TabPanel;
import com.dalvitor.sync.ui.UI;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * Tab panel that edits AppData.runOnStartup directly and has no model of its own.
 */
public class SettingsPanel extends JPanel implements TabPanel {
    public SettingsPanel() {
        super();
        initComponents();
        // Runs after initComponents because chckAutoRun is only created there and would still be
        // null before it.
        UI.setupSwitch(chckAutoRun);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        chckAutoRun = new JCheckBox();
        btnSave = new JButton();

        setBackground(new java.awt.Color(255, 255, 255));

        jLabel1.setFont(new java.awt.Font("Helvetica Neue", 1, 18));// NOI18N
        // Every visible text is looked up by key in this bundle, and a missing key throws
        // MissingResourceException while the panel is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");
        jLabel1.setText(bundle.getString("SettingsPanel.jLabel1.text"));

        chckAutoRun.setText(bundle.getString("SettingsPanel.chckAutoRun.text"));
        chckAutoRun.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                chckAutoRunItemStateChanged(evt);
            }
        });

        btnSave.setText(bundle.getString("SettingsPanel.btnSave.text"));
        btnSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // All three components share one left-aligned column with a fixed 20-pixel left margin,
        // and the stretchable right gap absorbs any extra width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(20, 20, 20)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(btnSave)
                                        .addComponent(chckAutoRun)
                                        .addComponent(jLabel1))
                                .addContainerGap(581, Short.MAX_VALUE))
        );
        // The flexible gap between the switch and the button takes up extra height, which keeps
        // Save 20 pixels from the bottom edge.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(30, 30, 30)
                                .addComponent(jLabel1)
                                .addGap(50, 50, 50)
                                .addComponent(chckAutoRun)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 259, Short.MAX_VALUE)
                                .addComponent(btnSave)
                                .addGap(20, 20, 20))
        );
    }
    /**
     * Every toggle updates AppData in memory at once, and the change is kept only after Save is
     * pressed.
     */
    private void chckAutoRunItemStateChanged(ItemEvent evt) {
        commitData();
    }

    /**
     * Persisting can fail, and the exception is shown in a dialog owned by this panel rather than
     * passed on to the caller.
     */
    private void btnSaveActionPerformed(ActionEvent evt) {
        try {
            AppData appData = AppData.get();
            appData.guardarOrFail();
        }
        catch (Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    /**
     * Synchronized on the panel, so it cannot run at the same time as loadData on this instance.
     */
    public synchronized void commitData() {
        AppData appData = AppData.get();
        appData.runOnStartup = chckAutoRun.isSelected();
    }

    /**
     * If the stored value differs from the checkbox, setSelected fires the item listener, and
     * commitData then writes that same value back into AppData.
     */
    public synchronized void loadData() {
        AppData appData = AppData.get();
        chckAutoRun.setSelected(appData.runOnStartup);
    }

    @Override
    public void updateComponent() {
        loadData();
    }

    private JButton btnSave;
    private JCheckBox chckAutoRun;
    private JLabel jLabel1;
}
