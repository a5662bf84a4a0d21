/*
 * Shows a modal, undecorated box with a message line above an indeterminate progress bar and a
 * cancel button while the caller runs some work. A caller chains setMessage, setOnCancel and
 * setOnDismiss, then calls showDialog. showDialog queues the show on the event thread and returns
 * at once so the work can start, and the caller disposes the dialog when done. The volatile
 * disposed flag is shared between those two threads: showDialog clears it, dispose sets it, and
 * the queued show skips itself if dispose got there first. Cancel runs the cancel callback and
 * then dispose, so the dismiss callback runs after a cancel as well as after a normal finish.
 */
package com.dalvitor.sync.components;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog extends JDialog {

    private OnCancel onCancel;
    private OnDismiss onDismiss;
    /**
     * Written by whichever thread calls dispose or showDialog and read inside the task queued on
     * the event thread, hence volatile so the task sees the latest value.
     */
    private volatile boolean disposed;
    private JButton btnCancelar;
    private JPanel buttonPanell;
    private JPanel centerPanel;
    private JProgressBar jProgressBar1;
    private JLabel messageLabel;

    /**
     * Creates new form ProgressDialog
     */
    public ProgressDialog() {
        // Being modal is why setVisible blocks until the dialog closes, and why showDialog queues
        // the show instead of calling it directly.
        setModal(true);
        setUndecorated(true);
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">    
    private void initComponents() {

        buttonPanell = new javax.swing.JPanel();
        btnCancelar = new javax.swing.JButton();
        jProgressBar1 = new javax.swing.JProgressBar();
        centerPanel = new javax.swing.JPanel();
        messageLabel = new javax.swing.JLabel();

        // Closing the window goes through the overridden dispose, so the flag and the dismiss
        // callback are handled the same way as on cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // This border leaves out the top edge and the message panel's border leaves out the bottom
        // edge, so the two stacked panels draw a single light grey outline.
        buttonPanell.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 1, 1, 1, java.awt.Color.lightGray));

        btnCancelar.setText("Cencel");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        // Indeterminate mode only animates; no code here sets a progress value.
        jProgressBar1.setIndeterminate(true);

        javax.swing.GroupLayout buttonPanellLayout = new javax.swing.GroupLayout(buttonPanell);
        buttonPanell.setLayout(buttonPanellLayout);
        buttonPanellLayout.setHorizontalGroup(
                buttonPanellLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, buttonPanellLayout.createSequentialGroup()
                                .addGap(20, 20, 20)
                                .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 542, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, Short.MAX_VALUE)
                                .addComponent(btnCancelar)
                                .addGap(20, 20, 20))
        );
        buttonPanellLayout.setVerticalGroup(
                buttonPanellLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, buttonPanellLayout.createSequentialGroup()
                                .addGap(25, 25, 25)
                                .addGroup(buttonPanellLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                                        .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 16, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnCancelar))
                                .addGap(25, 25, 25))
        );

        getContentPane().add(buttonPanell, java.awt.BorderLayout.CENTER);

        centerPanel.setBackground(new java.awt.Color(255, 255, 255));
        centerPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 1, 0, 1, java.awt.Color.lightGray));

        messageLabel.setText("...");

        javax.swing.GroupLayout centerPanelLayout = new javax.swing.GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        centerPanelLayout.setHorizontalGroup(
                centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(centerPanelLayout.createSequentialGroup()
                                .addGap(20, 20, 20)
                                .addComponent(messageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
                                .addGap(20, 20, 20))
        );
        centerPanelLayout.setVerticalGroup(
                centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, centerPanelLayout.createSequentialGroup()
                                .addContainerGap(10, Short.MAX_VALUE)
                                .addComponent(messageLabel)
                                .addGap(10, 10, 10))
        );

        // The message panel sits above the progress row, which fills the center.
        getContentPane().add(centerPanel, java.awt.BorderLayout.PAGE_START);

        // pack sizes the window from the layouts: about 690 pixels wide for the message row (20 +
        // 650 + 20), or wider if the bar row (20 + 542 + 18 + button + 20) needs more.
        pack();
    }// </editor-fold>

    /**
     * The cancel callback runs first, while the dialog is still showing, and then dispose fires
     * the dismiss callback.
     */
    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {
        if (onCancel != null) {
            onCancel.onCancell(this);
        }
        dispose();
    }

    /**
     * The flag is set before the callback so that a show still queued by showDialog is skipped.
     * The dismiss callback runs before super.dispose and on every call, so a second dispose
     * notifies again.
     */
    @Override
    public void dispose() {
        disposed = true;
        if (onDismiss != null) {
            onDismiss.onDismiss(this);
        }
        super.dispose();
    }

    /**
     * Returns this so it can be chained with the other setters before showDialog.
     */
    public ProgressDialog setMessage(String message) {
        messageLabel.setText(message);
        return this;
    }

    public ProgressDialog setOnCancel(OnCancel onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    public ProgressDialog setOnDismiss(OnDismiss onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    /**
     * The show is queued with invokeLater because setVisible on a modal dialog blocks until it
     * closes. This method returns at once, before the dialog is visible, so the caller can start
     * the work and must dispose the dialog when it is done. A dispose before the queued show runs
     * keeps the dialog from showing.
     */
    public ProgressDialog showDialog(Component component) {
        // Cleared so that a dialog disposed earlier can be shown again.
        disposed = false;
        SwingUtilities.invokeLater(() -> {
            if (disposed) // the work ended before the show ran
                return;
            // A null component centers the dialog on the screen.
            setLocationRelativeTo(component);
            // This call blocks inside the queued task until dispose runs; a modal dialog keeps the
            // event queue pumping meanwhile, so the rest of the UI still repaints.
            setVisible(true);
        });

        return this;
    }

    /**
     * Called from dispose, so it fires after cancel, after a window close or after the caller's
     * own dispose.
     */
    public interface OnDismiss {

        void onDismiss(ProgressDialog dialog);
    }

    /**
     * Called only from the cancel button, before the dialog is disposed.
     */
    public interface OnCancel {

        void onCancell(ProgressDialog dialog);
    }
}
