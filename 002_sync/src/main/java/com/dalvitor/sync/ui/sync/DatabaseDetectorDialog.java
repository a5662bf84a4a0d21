/*
 * Scans a host for database instances and lets the user pick one by double-clicking it in a list.
 * The scan runs on a SwingWorker: the host text is read in the background, DatabaseDetector lists
 * the instances, and only those whose port is available are appended to the list model on the
 * event thread. A double-click on an entry stores it as the selection, sets the result flag and
 * disposes the dialog. showDialog resets that flag, shows the dialog and returns it, and
 * getSelectedDatabaseInfo then gives the chosen instance; with autoScan set, a scan starts as soon
 * as the window opens.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.datasource.DatabaseDetector;
import com.dalvitor.sync.datasource.DatabaseDetector.DatabaseInstance;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class DatabaseDetectorDialog extends JDialog {
    /**
     * True only after a double-click picked an entry; reset to false by each showDialog call.
     */
    private boolean resultOk;
    /**
     * Checked once when the window opens; it has to be set before showDialog to take effect.
     */
    private boolean autoScan;
    private DatabaseInstance selectedDatabaseInfo;
    private final DefaultListModel<DatabaseInstance> listModel = new DefaultListModel<>();

    public DatabaseDetectorDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        listView.setModel(listModel);
        listView.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Only double-clicks choose an entry; a single click just selects the row in the
                // list.
                if (evt.getClickCount() == 2) {
                    int index = listView.locationToIndex(evt.getPoint());
                    // locationToIndex returns -1 when the list is empty, and for a click below the
                    // last row it gives the nearest index.
                    if (index >= 0) {
                        selectedDatabaseInfo = listModel.getElementAt(index);
                        resultOk = true;
                        DatabaseDetectorDialog.this.dispose();
                    }
                }
            }
        });
    }

    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        txtHost = new JTextField();
        btnScan = new JButton();
        jScrollPane1 = new JScrollPane();
        listView = new JList<>();

        // Disposing on close leaves resultOk false, so showDialog reports that nothing was chosen.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string"); // NOI18N
        setTitle(bundle.getString("DatabaseDetectorDialog.title")); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jLabel1.setText(bundle.getString("DatabaseDetectorDialog.jLabel1.text")); // NOI18N

        txtHost.setText(bundle.getString("DatabaseDetectorDialog.txtHost.text")); // NOI18N

        btnScan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/play_16.png"))); // NOI18N
        btnScan.setText(bundle.getString("DatabaseDetectorDialog.btnScan.text")); // NOI18N
        btnScan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnScanActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel1)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(txtHost)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnScan)
                                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(txtHost, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(btnScan))
                                .addContainerGap())
        );

        getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_START);

        jScrollPane1.setViewportView(listView);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        setBounds(0, 0, 747, 593);
    }

    /**
     * The initial scan starts here, after the window is shown, so the dialog appears before any
     * detection work runs.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {
        if (autoScan) {
            updateListAsync();
        }
    }

    private void btnScanActionPerformed(java.awt.event.ActionEvent evt) {
        updateListAsync();
    }

    /**
     * Sets the busy state on the event thread, then does the detection in a background worker.
     */
    private void updateListAsync() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The disabled button stops a second scan from starting while one is still running.
        btnScan.setEnabled(false);
        listModel.clear();

        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Leading and trailing spaces typed around the host are dropped before detection.
                String host = txtHost.getText().trim();
                for (DatabaseInstance instance : DatabaseDetector.getInstances(host)) {
                    if (instance.isPortAvailable()) {
                        // Swing list models must be changed on the event thread, so each found
                        // instance is queued there and shows up as soon as it is found.
                        SwingUtilities.invokeLater(() -> listModel.addElement(instance));
                    }
                }
                return null;
            }

            // SwingWorker runs done on the event thread even if doInBackground threw, so the
            // cursor and button are always restored.
            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                btnScan.setEnabled(true);
            }

        }.execute();
    }

    private JButton btnScan;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JList listView;
    private JTextField txtHost;

    public DatabaseInstance getSelectedDatabaseInfo() {
        return selectedDatabaseInfo;
    }

    public void setSelectedDatabaseInfo(DatabaseInstance selectedDatabaseInfo) {
        this.selectedDatabaseInfo = selectedDatabaseInfo;
    }

    public void setAutoScan(boolean autoScan) {
        this.autoScan = autoScan;
    }

    /**
     * For a modal dialog setVisible blocks until the dialog is disposed, so the returned flag
     * reflects the user's choice; for a non-modal dialog it returns right away with false.
     */
    public boolean showDialog(Component component) {
        resultOk = false;
        setLocationRelativeTo(component);
        setVisible(true);
        return resultOk;
    }

}
