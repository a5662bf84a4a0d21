/*
 * Lets the user browse the tables of the profile's database and preview their rows, or write and
 * run a raw SQL query, and stores that choice in the profile's database config. The panel is one
 * colleague of a `DialogMediator`: `reloadColleague` fills the table list and restores the saved
 * table, query and mode, and then runs the matching query. `commitColleague` writes those values
 * back, and `isValidateColleague` requires a query or a table depending on the mode. Two separate
 * table models hold preview rows and raw-query rows, and `updateComponent` swaps which one the
 * grid shows and enables the matching controls. A tools menu and an export label start
 * asynchronous CSV exports and a schema summary, which report into the text output tab.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.BaseTableModel;
import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.SQLMonokaiEditor;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.datasource.DataReaderFactory;
import com.dalvitor.sync.datasource.DataReaderStrategy;
import com.dalvitor.sync.datasource.DatabaseCsvBackupService;
import com.dalvitor.sync.datasource.DatabaseMetadataService;
import com.dalvitor.sync.datasource.DatabaseQueryBuilder;
import com.dalvitor.sync.datasource.DatabaseSchemaAnalyzer;
import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.ui.MainFrame;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Log;
import com.dalvitor.sync.utils.SwingUtil;
import com.dalvitor.sync.utils.Sys;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import juno.io.Paths;
import juno.util.Convert;
import juno.util.Dates;
import juno.util.Strings;

import org.fife.ui.rtextarea.RTextScrollPane;

@SuppressWarnings("unchecked")
public class DatabaseQueryPanel extends javax.swing.JPanel implements PanelColleague<SyncProfile> {

    /**
     * Holds raw-query results. It is kept apart from the preview model so that toggling the
     * raw-query checkbox shows each mode's last result without running anything again. Cells
     * report as editable, but no method in this panel reads edited values back or writes them to
     * the database.
     */
    private final BaseTableModel<Object[]> dbRecordsRawQueryTableModel = new BaseTableModel.TArray() {
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true; // true para edición
        }
    };
    /**
     * Holds the rows of the table clicked in the list, filled by `previewQuery` with at most 100
     * rows. Like the raw model, its cells are editable only in memory.
     */
    private final BaseTableModel<Object[]> dbRecordsSimpleTableModel = new BaseTableModel.TArray() {
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true; // true para edición
        }
    };
    /**
     * Raw list model of table names. `setTables` refills it, and the mouse handler reads a name
     * from it by the clicked index.
     */
    private final DefaultListModel dbTablesListModel = new DefaultListModel();
    /**
     * SQL editor text area created by `SQLMonokaiEditor`. It is assigned in the constructor after
     * `initComponents`, because its scroll pane goes into `sqlCodePanel`, which does not exist
     * before then.
     */
    private final JTextArea txtRawQuery;
    /**
     * Marks the component that failed the last validation. Each `isValidateColleague` call clears
     * it first, so old marks do not linger.
     */
    private final ErrorProvider errorProvider = new ErrorProvider();
 
    /**
     * Source of the shared `SyncProfile`. Every handler reads `databaseConfig` from it at call
     * time instead of caching it, so values changed by other colleagues are always current.
     */
    final DialogMediator<SyncProfile> mediator;

    /**
     * Order matters here: `initComponents` must run first, since `sqlCodePanel` and `dbTablesList`
     * are null until it builds them.
     */
    public DatabaseQueryPanel(final DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
        SQLMonokaiEditor monokaiEditor = new SQLMonokaiEditor();
        this.txtRawQuery = monokaiEditor.getEditor();
        RTextScrollPane sp = monokaiEditor.getScrollPane(txtRawQuery);
        // `sqlCodePanel` uses a `CardLayout`, so the editor's scroll pane, as its only card, fills
        // the whole SQL area.
        this.sqlCodePanel.add(sp);
        // Binding the model here is what makes entries added by `setTables` appear in the list.
        dbTablesList.setModel(dbTablesListModel);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        toolsPopupMenu = new javax.swing.JPopupMenu();
        menuExportToCsv = new javax.swing.JMenuItem();
        menuGetSchema = new javax.swing.JMenuItem();
        topPanel = new javax.swing.JPanel();
        lblTitle = new javax.swing.JLabel();
        lblDesc = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        splitContainerPanel = new javax.swing.JSplitPane();
        dbTablesScoll = new javax.swing.JScrollPane();
        dbTablesList = new javax.swing.JList<>();
        centerPanel = new javax.swing.JPanel();
        splitQueryPanel = new javax.swing.JSplitPane();
        sqlPanel = new javax.swing.JPanel();
        sqlCodePanel = new javax.swing.JPanel();
        outputTabPanel = new javax.swing.JTabbedPane();
        dataOutputPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        dbRecordsTable = new javax.swing.JTable();
        jPanel1 = new javax.swing.JPanel();
        lblExportData = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        txtOutput = new javax.swing.JTextArea();
        btnTrigger = new javax.swing.JButton();
        btnExecute = new javax.swing.JButton();
        ckboxRawQuery = new javax.swing.JCheckBox();
        btnTools = new javax.swing.JButton();

        // All visible texts come from this resource bundle by key, so a label text is changed in
        // the properties file rather than here.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string"); // NOI18N
        menuExportToCsv.setText(bundle.getString("DatabaseQueryPanel.menuExportToCsv.text")); // NOI18N
        menuExportToCsv.setMargin(new java.awt.Insets(6, 10, 6, 10));
        menuExportToCsv.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuExportToCsvActionPerformed(evt);
            }
        });
        // The popup is not attached to any component; `btnToolsActionPerformed` shows it on demand
        // under the tools button.
        toolsPopupMenu.add(menuExportToCsv);

        menuGetSchema.setText(bundle.getString("DatabaseQueryPanel.menuGetSchema.text")); // NOI18N
        menuGetSchema.setMargin(new java.awt.Insets(6, 10, 6, 10));
        menuGetSchema.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuGetSchemaActionPerformed(evt);
            }
        });
        toolsPopupMenu.add(menuGetSchema);

        setLayout(new java.awt.BorderLayout());

        topPanel.setBackground(new java.awt.Color(35, 47, 52));

        lblTitle.setFont(new java.awt.Font("Segoe UI", 1, 18)); // NOI18N
        lblTitle.setForeground(new java.awt.Color(204, 204, 204));
        lblTitle.setText(bundle.getString("DatabaseQueryPanel.lblTitle.text")); // NOI18N

        lblDesc.setFont(new java.awt.Font("Segoe UI", 0, 16)); // NOI18N
        lblDesc.setForeground(new java.awt.Color(204, 204, 204));
        lblDesc.setText(bundle.getString("DatabaseQueryPanel.lblDesc.text")); // NOI18N

        jLabel8.setForeground(new java.awt.Color(204, 204, 204));
        jLabel8.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/help_blue_16.png"))); // NOI18N
        jLabel8.setText(bundle.getString("DatabaseQueryPanel.jLabel8.text")); // NOI18N
        jLabel8.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel8MouseClicked(evt);
            }
        });

        javax.swing.GroupLayout topPanelLayout = new javax.swing.GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, topPanelLayout.createSequentialGroup()
                .addGroup(topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(topPanelLayout.createSequentialGroup()
                        .addGap(30, 30, 30)
                        .addComponent(lblDesc)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(topPanelLayout.createSequentialGroup()
                        .addGap(14, 14, 14)
                        .addComponent(lblTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 929, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel8)))
                .addGap(14, 14, 14))
        );
        topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(topPanelLayout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addGroup(topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblTitle)
                    .addComponent(jLabel8))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblDesc)
                .addGap(14, 14, 14))
        );

        add(topPanel, java.awt.BorderLayout.PAGE_START);

        // Gives the table list an initial width of 200 pixels; the user can drag the divider
        // afterwards.
        splitContainerPanel.setDividerLocation(200);

        dbTablesScoll.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("DatabaseQueryPanel.dbTablesScoll.border.title"))); // NOI18N

        // Uses `mousePressed` instead of a selection listener. The handler works out the row
        // itself, and a press on an already selected table still runs a fresh preview.
        dbTablesList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                dbTablesListMousePressed(evt);
            }
        });
        dbTablesScoll.setViewportView(dbTablesList);

        splitContainerPanel.setLeftComponent(dbTablesScoll);

        centerPanel.setBackground(new java.awt.Color(255, 255, 255));
        centerPanel.setForeground(new java.awt.Color(255, 255, 255));

        splitQueryPanel.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.lightGray));
        // With `VERTICAL_SPLIT` the "left" component is the upper one. The SQL editor therefore
        // sits on top with an initial height of 350 pixels, and the output tabs sit below.
        splitQueryPanel.setDividerLocation(350);
        splitQueryPanel.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        sqlPanel.setBackground(new java.awt.Color(255, 255, 255));

        sqlCodePanel.setOpaque(false);
        sqlCodePanel.setLayout(new java.awt.CardLayout());

        javax.swing.GroupLayout sqlPanelLayout = new javax.swing.GroupLayout(sqlPanel);
        sqlPanel.setLayout(sqlPanelLayout);
        sqlPanelLayout.setHorizontalGroup(
            sqlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(sqlCodePanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        sqlPanelLayout.setVerticalGroup(
            sqlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sqlPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(sqlCodePanel, javax.swing.GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        splitQueryPanel.setLeftComponent(sqlPanel);

        dataOutputPanel.setLayout(new java.awt.BorderLayout());

        // Turning auto-resize off keeps the widths set by `adjustColumnPreferredWidths` and gives
        // wide results a horizontal scroll bar instead of squeezed columns.
        dbRecordsTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jScrollPane1.setViewportView(dbRecordsTable);

        dataOutputPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        lblExportData.setText(bundle.getString("DatabaseQueryPanel.lblExportData.text")); // NOI18N
        lblExportData.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblExportDataMouseClicked(evt);
            }
        });
        jPanel1.add(lblExportData);

        dataOutputPanel.add(jPanel1, java.awt.BorderLayout.PAGE_END);

        // This becomes tab 0, and the text output tab added next becomes tab 1. Handlers select
        // index 1 to show messages, and `updateComponent` retitles index 0, so these two `addTab`
        // calls must stay in this order.
        outputTabPanel.addTab(bundle.getString("DatabaseQueryPanel.dataOutputPanel.TabConstraints.tabTitle"), dataOutputPanel); // NOI18N

        txtOutput.setColumns(20);
        txtOutput.setFont(new java.awt.Font("Consolas", 0, 14)); // NOI18N
        txtOutput.setRows(5);
        jScrollPane2.setViewportView(txtOutput);

        outputTabPanel.addTab(bundle.getString("DatabaseQueryPanel.jScrollPane2.TabConstraints.tabTitle"), jScrollPane2); // NOI18N

        splitQueryPanel.setRightComponent(outputTabPanel);

        btnTrigger.setText(bundle.getString("DatabaseQueryPanel.btnTrigger.text")); // NOI18N
        btnTrigger.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTriggerActionPerformed(evt);
            }
        });

        btnExecute.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/play_16.png"))); // NOI18N
        btnExecute.setText(bundle.getString("DatabaseQueryPanel.btnExecute.text")); // NOI18N
        btnExecute.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExecuteActionPerformed(evt);
            }
        });

        ckboxRawQuery.setText(bundle.getString("DatabaseQueryPanel.ckboxRawQuery.text")); // NOI18N
        // An `ItemListener` fires only when the state really changes, whether by a click or by
        // `setSelected` in `reloadColleague`.
        ckboxRawQuery.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                ckboxRawQueryItemStateChanged(evt);
            }
        });

        btnTools.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/ic_action_more_dark.png"))); // NOI18N
        btnTools.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnToolsActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout centerPanelLayout = new javax.swing.GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        centerPanelLayout.setHorizontalGroup(
            centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(splitQueryPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, centerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(ckboxRawQuery)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnExecute)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnTrigger)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnTools)
                .addContainerGap())
        );
        centerPanelLayout.setVerticalGroup(
            centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(btnTrigger)
                    .addComponent(btnExecute)
                    .addComponent(ckboxRawQuery)
                    .addComponent(btnTools))
                .addGap(0, 0, 0)
                .addComponent(splitQueryPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 587, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        splitContainerPanel.setRightComponent(centerPanel);

        add(splitContainerPanel, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the editor's text into the raw-query model. Empty text is ignored, so nothing is
     * cleared or executed.
     */
    private void btnExecuteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExecuteActionPerformed
        String query = this.txtRawQuery.getText();
        if (Strings.isNotEmpty(query)) {
            executeQuery(this.dbRecordsRawQueryTableModel, query);
        }
    }//GEN-LAST:event_btnExecuteActionPerformed

    /**
     * Opens `TriggerDialog` on the profile's own `DatabaseConfig` object rather than on a separate
     * value, and shows it relative to this panel.
     */
    private void btnTriggerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnTriggerActionPerformed

        MainFrame mainFrame = MainFrame.getInstance();
        TriggerDialog dlg = new TriggerDialog(mainFrame, true);
        dlg.setModel(mediator.getModel().databaseConfig);
        dlg.showDialog(this);
    }//GEN-LAST:event_btnTriggerActionPerformed

    private void dbTablesListMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_dbTablesListMousePressed
        // The list is disabled in raw-query mode by `setTableComponentsVisibility(false)`.
        // Returning here keeps presses on a disabled list from starting previews.
        if (!dbTablesList.isEnabled()) {
            return;
        }
        // `JList.locationToIndex` returns -1 only for an empty list. For a press below the last
        // entry it returns the nearest index, which is why the cell bounds are checked next.
        int index = dbTablesList.locationToIndex(evt.getPoint());
        if (index == -1) {
            return; // Clic fuera de las celdas
        }

        Rectangle bounds = dbTablesList.getCellBounds(index, index);
        if (!bounds.contains(evt.getPoint())) {
            return; // Clic fuera de los límites reales de la celda
        }

        // Seleccionar el elemento clicado
        dbTablesList.setSelectedIndex(index);
        String elementSelected = (String) dbTablesListModel.getElementAt(index);
        
        // Only a left press runs the preview; a right press only changes the selection.
        if (SwingUtilities.isLeftMouseButton(evt)) {
            previewQuery(elementSelected);
        } else if (SwingUtilities.isRightMouseButton(evt)) {
        }
    }//GEN-LAST:event_dbTablesListMousePressed

    private void ckboxRawQueryItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_ckboxRawQueryItemStateChanged
        Log.d("DatabaseQueryPanel.rbtnRawQueryItemStateChanged:" + ckboxRawQuery.isSelected());
        // `updateComponent` reads the checkbox itself and then swaps the grid model and the
        // enabled controls to match the new mode.
        if (ckboxRawQuery.isSelected()) {
            updateComponent();
        } else {
            updateComponent();
        }
    }//GEN-LAST:event_ckboxRawQueryItemStateChanged

    private void btnToolsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnToolsActionPerformed
        // Places the popup's top-left corner at the button's bottom-left, so the menu drops
        // straight down from the button.
        toolsPopupMenu.show(btnTools, 0, btnTools.getHeight());
    }//GEN-LAST:event_btnToolsActionPerformed

    /**
     * Exports every table of the profile's database to CSV files in a new folder. The wait cursor
     * stays on until `onError` or `onFinished` resets it.
     */
    private void menuExportToCsvActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuExportToCsvActionPerformed
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        SyncProfile syncProfile = mediator.getModel();
        DatabaseConfig config = syncProfile.databaseConfig;
        // The stamp pattern uses only underscores and a hyphen as separators, so it is usable in a
        // folder name and sorts by time. The folder becomes `APP_HOME/ExportDB/<uuid>_<stamp>`, so
        // repeated exports never collide.
        String stamp = Dates.format("yyyy_MM_dd-HH_mm_ss", new Date());
        final String outputDir = Paths.join(AppConfigs.APP_HOME_DIRECTORY_PATH, "ExportDB", syncProfile.uuid + "_" + stamp);
        // The first output line names the JDBC URL and the target folder. Switching to tab 1 lets
        // the per-table lines below it be seen as they arrive.
        txtOutput.setText(config.buildJdbcUrl() + " => " + outputDir + "\n");
        this.outputTabPanel.setSelectedIndex(1);

        // Crear servicio y lanzar backup en modo asíncrono
        DatabaseCsvBackupService backupService = new DatabaseCsvBackupService(config);

        // The call returns at once and results arrive through the callback. Each table adds one
        // line, either with its row count or with its error message, and one failing table does
        // not stop the rest.
        backupService.backupAllTablesAsync(outputDir,
                new DatabaseCsvBackupService.BackupCallback() {
            @Override
            public void onTableSuccess(String tableName, DatabaseCsvBackupService.BackupStats stats) {
                txtOutput.append("✔ Tabla " + tableName + " completada: " + stats.recordCount + " filas\n");
                // Moves the caret to the end of the document so the text area scrolls to the
                // newest line.
                txtOutput.setCaretPosition(txtOutput.getDocument().getLength());
            }

            @Override
            public void onTableError(String tableName, Exception ex) {
                txtOutput.append("Error en tabla " + tableName + ":\n" + ex.getMessage() + "\n");
                txtOutput.setCaretPosition(txtOutput.getDocument().getLength());
            }

            @Override
            public void onError(Exception ex) {
                // Ends the wait state and shows the error against the root pane.
                setCursor(Cursor.getDefaultCursor());
                SwingUtil.showError(getRootPane(), ex);

            }

            @Override
            public void onFinished() {
                // The dialog and the cursor reset are queued on the Swing event thread with
                // `invokeLater`. `outputDir` is `final` so this lambda can capture it.
                SwingUtilities.invokeLater(() -> {
                    setCursor(Cursor.getDefaultCursor());
                    int option = JOptionPane.showConfirmDialog(centerPanel,
                            "Backup completado en:\n" + outputDir + "\n\n"
                            + "¿Desea abrir la carpeta?",
                            "Backup Completado",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);

                    if (option == JOptionPane.YES_OPTION) {
                        try {
                            // Asks the desktop to open the folder. If that throws `IOException`,
                            // the user at least gets a message with the folder path.
                            Desktop.getDesktop().open(new File(outputDir));
                        } catch (IOException e) {
                            JOptionPane.showMessageDialog(centerPanel,
                                    "Backup guardado en: " + outputDir); // Fallback si no puede abrir
                        }
                    }

                });
            }
        });

    }//GEN-LAST:event_menuExportToCsvActionPerformed

    /**
     * Builds a compact schema summary asynchronously. The first text is set synchronously so the
     * tab is not blank before the analyzer reports.
     */
    private void menuGetSchemaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuGetSchemaActionPerformed
        txtOutput.setText("Generating schema..."); // Mensaje sincrónico inicial
        this.outputTabPanel.setSelectedIndex(1);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        SyncProfile syncProfile = mediator.getModel();
        DatabaseConfig config = syncProfile.databaseConfig;
        DatabaseSchemaAnalyzer analyzer = new DatabaseSchemaAnalyzer(config);

        // Progress and the final summary both replace the whole text with `setText`. The user
        // sees, for example, "Progress: 3/10" until `onCompleted` overwrites it with the summary,
        // and the cursor is reset in `onCompleted` or in `onError`.
        analyzer.generateCompactSummaryAsync(new DatabaseSchemaAnalyzer.CompactSummaryCallback() {
            @Override
            public void onProgress(int processed, int total) {
                // Mostrar el progreso en la salida
                txtOutput.setText("Progress: " + processed + "/" + total);
            }

            @Override
            public void onCompleted(List<DatabaseSchemaAnalyzer.TableInfo> tables, String compactSummary) {
                setCursor(Cursor.getDefaultCursor());
                // Mostrar el resumen compacto en la salida
                txtOutput.setText(compactSummary);
            }

            @Override
            public void onError(Exception error) {
                setCursor(Cursor.getDefaultCursor());
                SwingUtil.showError(getRootPane(), error);
            }
        });
    }//GEN-LAST:event_menuGetSchemaActionPerformed

    /**
     * Exports the query in the editor to `query.csv` in `APP_HOME/ExportData/<uuid>_<stamp>`. It
     * uses the editor text, not the rows currently shown in the grid, and empty editor text exits
     * before the wait cursor is set.
     */
    private void lblExportDataMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblExportDataMouseClicked
        String query = this.txtRawQuery.getText();
        if (Strings.isEmpty(query)) {
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        SyncProfile syncProfile = mediator.getModel();
        DatabaseConfig config = syncProfile.databaseConfig;
        String stamp = Dates.format("yyyy_MM_dd-HH_mm_ss", new Date());
        final String outputDir = Paths.join(AppConfigs.APP_HOME_DIRECTORY_PATH, "ExportData", syncProfile.uuid + "_" + stamp);
        txtOutput.setText(config.buildJdbcUrl() + " => " + outputDir + "\n");
        this.outputTabPanel.setSelectedIndex(1);

        DatabaseCsvBackupService backupService = new DatabaseCsvBackupService(config);
        // Unlike the full backup, only the error and finish callbacks change the UI here.
        // `onFinished` resets the cursor on the event thread and offers to open the folder.
        backupService.exportQueryToCsvAsync(outputDir, "query.csv", query,
                new DatabaseCsvBackupService.QueryExportCallback() {
            @Override
            public void onSuccess(String fileName, DatabaseCsvBackupService.BackupStats stats) {
            }

            @Override
            public void onError(String fileName, Exception ex) {
                setCursor(Cursor.getDefaultCursor());
                SwingUtil.showError(getRootPane(), ex);
            }

            @Override
            public void onFinished(String fileName) {
                SwingUtilities.invokeLater(() -> {
                    setCursor(Cursor.getDefaultCursor());
                    int option = JOptionPane.showConfirmDialog(centerPanel,
                            "Backup completado en:\n" + outputDir + "\n\n"
                            + "¿Desea abrir la carpeta?",
                            "Backup Completado",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);

                    if (option == JOptionPane.YES_OPTION) {
                        try {
                            Desktop.getDesktop().open(new File(outputDir));
                        } catch (IOException e) {
                            JOptionPane.showMessageDialog(centerPanel,
                                    "Backup guardado en: " + outputDir); // Fallback si no puede abrir
                        }
                    }

                });
            }
        });

    }//GEN-LAST:event_lblExportDataMouseClicked

    /**
     * Opens the external help page for this panel in the system browser via `Sys.openUrl`.
     */
    private void jLabel8MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLabel8MouseClicked
        Sys.openUrl("https://help.example/sync-guide/#data-query");
    }//GEN-LAST:event_jLabel8MouseClicked

    /**
     * Previsualiza los registro de una tabla
     *
     * @param tableName
     */
    void previewQuery(String tableName) {
        Log.d("DatabaseQueryPanel.previewQuery:" + tableName);
        if (Strings.isNotEmpty(tableName)) {
            DatabaseConfig direckLink = mediator.getModel().databaseConfig;

            String query = DatabaseQueryBuilder.buildSelect(
                    direckLink.getRealType(),
                    tableName,
                    null, // todas las columnas
                    null, // sin condición
                    null, // sin parámetros
                    null, // sin order
                    null, // sin limit específico
                    null, // sin groupBy
                    100 // límite de 100
            );
            executeQuery(this.dbRecordsSimpleTableModel, query);
        }
    }

    /**
     * Clears the model before adding, so repeated reloads replace the list instead of appending
     * duplicates. The entries keep the order of the array.
     */
    void setTables(String[] tables) {
        dbTablesListModel.clear();
        for (String table : tables) {
            dbTablesListModel.addElement(table);
        }
    }

    /**
     * Reads the table names synchronously on the calling thread, which blocks the UI while the
     * database answers. On failure an error is shown and the previous list stays as it was, since
     * `setTables` is never reached.
     */
    void updateTablesDB() {
       
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            DatabaseConfig direckLink = mediator.getModel().databaseConfig;
            // The database name from the same config is passed as the second argument, to choose
            // which catalog's tables are listed.
            String[] tables = DatabaseMetadataService.getTables(direckLink, direckLink.database);
            setTables(tables);
        } catch (Exception ex) {           
            SwingUtil.showError(this, ex);
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Loads the result of `query` into `tableModel`, showing at most 100 rows. Columns and rows
     * are cleared first, so a failing query leaves an empty grid rather than stale data.
     */
    private void executeQuery(BaseTableModel<Object[]> tableModel, String query) {
        Log.d("DatabaseQueryPanel.executeQuery");
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        tableModel.clearColumns();
        tableModel.clearRows();
        DatabaseConfig direckLink = mediator.getModel().databaseConfig;
        // The output tab starts with the query text; the timing line or the error message is added
        // to it afterwards.
        txtOutput.setText(query);
        long startTime = System.currentTimeMillis();
        int previewLimit = 100;
        // The limit is passed to `createPreview` and is also checked in the loop, so the grid
        // never holds more than 100 rows. The try-with-resources block closes the reader on both
        // success and failure.
        try (DataReaderStrategy dataReader = DataReaderFactory.createPreview(direckLink, query, previewLimit)) {
            tableModel.setColumnIdentifiers(dataReader.getColumnNames());
            while (dataReader.next() && tableModel.getRowCount() < previewLimit) {
                Object[] row = dataReader.getRow();  // método que retorna Object[] con la fila actual
                tableModel.addRow(row);
            }
            // Runs only after all rows have been read successfully. On failure the tab title keeps
            // the row count of the previous run.
            updateComponent();
            // Finalizar medición de tiempo
            long endTime = System.currentTimeMillis();
            // The measured time covers running the query and loading the rows. For example, a
            // start of 1000 ms and an end of 1250 ms prints "Query ejecutado en 250 ms".
            long duration = endTime - startTime;
            txtOutput.append("\n-- Query ejecutado en " + duration + " ms --\n");
            Log.d("Tiempo de ejecución: " + duration + " ms");
        } catch (Exception ex) {
            // Puts the error message before the query text at position 0, so the cause is the
            // first thing shown in the output tab.
            txtOutput.insert(ex.getMessage() + "\n\n", 0);
            SwingUtil.showError(this, ex);
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Actualiza los componentes del panel
     */
    void updateComponent() {
        if (ckboxRawQuery.isSelected()) {
            setTableComponentsVisibility(false);
            setSqlPanelVisibility(true);
            dbRecordsTable.setModel(dbRecordsRawQueryTableModel);
        } else {
            setTableComponentsVisibility(true);
            setSqlPanelVisibility(false);
            dbRecordsTable.setModel(dbRecordsSimpleTableModel);
        }
        this.splitQueryPanel.updateUI();
        this.splitContainerPanel.updateUI();
        BaseTableModel.adjustColumnPreferredWidths(this.dbRecordsTable);
        this.outputTabPanel.setTitleAt(0, "Data Output" + " (" + dbRecordsTable.getRowCount() + ")");
        this.lblExportData.setEnabled(dbRecordsTable.getRowCount() > 0);
    }

    /**
     * Only toggles the enabled state; the list and its scroll pane stay on screen in both modes.
     */
    private void setTableComponentsVisibility(boolean isVisible) {
        dbTablesScoll.setEnabled(isVisible);
        dbTablesList.setEnabled(isVisible);

    }

    /**
     * Same approach for the editor and Execute: they are disabled in preview mode, not hidden.
     */
    private void setSqlPanelVisibility(boolean isVisible) {
        txtRawQuery.setEnabled(isVisible);
        btnExecute.setEnabled(isVisible);
    }

    @Override
    public JComponent reloadColleague() {
        updateTablesDB();
        DatabaseConfig direckLink = mediator.getModel().databaseConfig;
        lblDesc.setText(direckLink.buildJdbcUrl());
        lblDesc.setIcon(mediator.getModel().sgbdType.icon);
        // Passing `false` skips scrolling to the item. A name that is not in the list leaves the
        // selection unchanged.
        this.dbTablesList.setSelectedValue(direckLink.tableName, false);
        txtRawQuery.setText(direckLink.rawQuery);
        ckboxRawQuery.setSelected(direckLink.isRawQuery);
        if (ckboxRawQuery.isSelected()) {
            if (Strings.isNotEmpty(direckLink.rawQuery)) {
                executeQuery(this.dbRecordsRawQueryTableModel, direckLink.rawQuery);
            }
        } else {
            previewQuery(direckLink.tableName);
        }
        // Called unconditionally because `setSelected` triggers the item listener only when the
        // state changes, and a reload with an unchanged mode would otherwise keep the previous
        // model and title.
        updateComponent();
        return this;
    }

    @Override
    public void commitColleague() {
        DatabaseConfig direckLink = mediator.getModel().databaseConfig;
        direckLink.isRawQuery = this.ckboxRawQuery.isSelected();
        direckLink.tableName = Convert.toString(this.dbTablesList.getSelectedValue());
        direckLink.rawQuery = this.txtRawQuery.getText();
    }

    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();
        if (ckboxRawQuery.isSelected()) {
            if (Strings.isEmpty(this.txtRawQuery.getText())) {
                errorProvider.setError(this.txtRawQuery, Lang.get("validation.required", ""));
                return false;
            }
        } else {
            String item = Convert.toString(this.dbTablesList.getSelectedValue());
            if (Strings.isEmpty(item)) {
                errorProvider.setError(dbTablesScoll, Lang.get("validation.required", ""));
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isColleagueVisible() {
        SyncProfile model = mediator.getModel();
        return model.serviceType == SyncProfile.ServiceType.DIRECT_LINK;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnExecute;
    private javax.swing.JButton btnTools;
    private javax.swing.JButton btnTrigger;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JCheckBox ckboxRawQuery;
    private javax.swing.JPanel dataOutputPanel;
    /**
     * The grid whose model `updateComponent` swaps between the preview and raw-query models.
     */
    private javax.swing.JTable dbRecordsTable;
    private javax.swing.JList<String> dbTablesList;
    private javax.swing.JScrollPane dbTablesScoll;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lblDesc;
    private javax.swing.JLabel lblExportData;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JMenuItem menuExportToCsv;
    private javax.swing.JMenuItem menuGetSchema;
    /**
     * Tab 0 shows the grid and tab 1 the text output; handlers select or retitle these tabs by
     * index.
     */
    private javax.swing.JTabbedPane outputTabPanel;
    private javax.swing.JSplitPane splitContainerPanel;
    private javax.swing.JSplitPane splitQueryPanel;
    private javax.swing.JPanel sqlCodePanel;
    private javax.swing.JPanel sqlPanel;
    private javax.swing.JPopupMenu toolsPopupMenu;
    private javax.swing.JPanel topPanel;
    /**
     * One shared text area for query texts, timings, export progress and the schema summary. Each
     * operation starts by replacing its content with `setText`.
     */
    private javax.swing.JTextArea txtOutput;
    // End of variables declaration//GEN-END:variables
}
