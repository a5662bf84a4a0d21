/*
 * Tools tab holding a bold title and a single button. The button's handler opens a new modal
 * CalibratePrinterDialog owned by the main frame each time it is clicked. The layout is built once
 * in the constructor with GroupLayout, and updateComponent has nothing to refresh.
 */
package com.dalvitor.sync.ui.tools;

import com.dalvitor.sync.ui.MainFrame;
import com.dalvitor.sync.ui.TabPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tools tab. Its one tool, printer calibration, opens in its own dialog.
 */
public class ToolsPanel extends JPanel implements TabPanel {
    public ToolsPanel() {
        super();
        initComponents();
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        btnCalibrate = new JButton();

        setBackground(new java.awt.Color(255, 255, 255));

        jLabel1.setFont(new java.awt.Font("Helvetica Neue", 1, 18));// NOI18N
        // Loads the same bundle path as SyncProfileDialog.BUNDLE, but as a separate lookup.
        ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");
        jLabel1.setText(bundle.getString("ToolsPanel.jLabel1.text"));

        btnCalibrate.setText(bundle.getString("ToolsPanel.btnCalibrate.text"));
        btnCalibrate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCalibrateActionPerformed(evt);
            }
        });

        // The label and button share a 20-pixel left margin, and the large trailing container gaps
        // let the panel stretch while both stay at the top left.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(20, 20, 20)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(btnCalibrate)
                                        .addComponent(jLabel1))
                                .addContainerGap(581, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(30, 30, 30)
                                .addComponent(jLabel1)
                                .addGap(50, 50, 50)
                                .addComponent(btnCalibrate)
                                .addContainerGap(300, Short.MAX_VALUE))
        );
    }

    /**
     * The dialog is modal, so this returns when it closes.
     */
    private void btnCalibrateActionPerformed(ActionEvent evt) {
        // The owner is the main frame rather than this panel, and a new dialog is built on every
        // click.
        new CalibratePrinterDialog(MainFrame.getInstance(), true).showDialog(this);
    }

    @Override
    public void updateComponent() {
    }

    private JButton btnCalibrate;
    private JLabel jLabel1;
}
