/*
 * Loads a database profile's delay and period into two spinners, and on Save writes them back into
 * the same DatabaseConfig object. setModel must run before Save can be pressed, because the save
 * handler writes into model. showDialog resets resultOk and returns it after the window closes.
 * Cancel and the close box only dispose, leaving the model untouched.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Schedule of the SQL task of a database profile: the delay before the first run and the period
 * between runs. Edits the DatabaseConfig in place, in milliseconds, when saved.
 */
public class TriggerDialog extends JDialog {
    private DatabaseConfig model;
    private boolean resultOk;

    public TriggerDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        // Shares the wizard's bundle rather than loading it again.
        java.util.ResourceBundle bundle = SyncProfileDialog.BUNDLE;
        // The minimums keep initialDelay >= 0 and recurringPeriod > 0, which Timer.schedule needs.
        spnInitialDelay = new JSpinner(new SpinnerNumberModel(2, 0, Integer.MAX_VALUE, 1));
        // These defaults, 2 and 60 seconds, show only until setModel overwrites them.
        spnRecurringPeriod = new JSpinner(new SpinnerNumberModel(60, 1, Integer.MAX_VALUE, 1));
        btnSave = new JButton(bundle.getString("TriggerDialog.btnSave.text"));
        btnCancel = new JButton(bundle.getString("TriggerDialog.btnCancel.text"));
        JPanel centerPanel = new JPanel(new MigLayout("wrap 2, insets 20", "[][grow]"));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("TriggerDialog.title"));
        btnSave.addActionListener(evt -> btnSaveActionPerformed());
        // Closes without writing anything, so resultOk stays false.
        btnCancel.addActionListener(evt -> dispose());

        centerPanel.add(SyncProfileDialog.createLabel("TriggerDialog.lblInitialDelay.text"));
        centerPanel.add(spnInitialDelay, "w 120!");
        centerPanel.add(SyncProfileDialog.createLabel("TriggerDialog.lblRecurringPeriod.text"));
        centerPanel.add(spnRecurringPeriod, "w 120!");
        buttonPanel.add(btnCancel);
        buttonPanel.add(btnSave);
        getContentPane().add(centerPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
        getRootPane().setDefaultButton(btnSave);
        pack();
    }

    /**
     * The spinners show seconds.
     */
    public void setModel(DatabaseConfig model) {
        this.model = model;
        // Integer division truncates, for example 2500 ms shows as 2 s.
        spnInitialDelay.setValue((int) (model.initialDelay / 1000));
        // A stored period under one second, such as 0 or 500 ms, shows as 1, keeping the spinner
        // within its minimum.
        spnRecurringPeriod.setValue((int) Math.max(1, model.recurringPeriod / 1000));
    }

    private void btnSaveActionPerformed() {
        SwingUtil.commitEdit(spnInitialDelay, spnRecurringPeriod);
        // Multiplying by the long 1000L keeps large values from overflowing int, for example
        // Integer.MAX_VALUE seconds still fits as milliseconds.
        model.initialDelay = ((Integer) spnInitialDelay.getValue()) * 1000L;
        model.recurringPeriod = ((Integer) spnRecurringPeriod.getValue()) * 1000L;
        resultOk = true;
        dispose();
    }

    public boolean showDialog(Component component) {
        // Reset so only a Save during this showing returns true.
        resultOk = false;
        setLocationRelativeTo(component);
        setVisible(true);
        return resultOk;
    }

    private JButton btnCancel;
    private JButton btnSave;
    private JSpinner spnInitialDelay;
    private JSpinner spnRecurringPeriod;
}
