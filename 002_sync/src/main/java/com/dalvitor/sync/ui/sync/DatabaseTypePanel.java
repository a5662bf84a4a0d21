/*
 * Lets the user pick the kind of data source for a sync profile from a grid of mutually exclusive
 * toggle buttons, either a file type or a database type. The SyncProfile being edited always comes
 * from the mediator. reloadColleague copies its sgbdType onto the buttons. commitColleague writes
 * the selected button back as sgbdType, together with a matching SyncFile or DatabaseConfig and a
 * service type. isValidateColleague reports failure until some button is selected, and a clickable
 * label opens a detector dialog whose chosen instance rewrites the model and then re-runs
 * reloadColleague so the buttons follow it.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.datasource.DatabaseDetector;
import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;
import com.dalvitor.sync.model.SyncFile;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.ui.MainFrame;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Sys;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.commons.lang3.SystemUtils;

/**
 * Every widget field below is null until initComponents has run, so any code that touches the
 * buttons must run after the constructor's first call.
 */
public class DatabaseTypePanel extends JPanel implements PanelColleague<SyncProfile> {
    /**
     * Shows the validation message next to lblTitle; isValidateColleague clears it on every call,
     * so picking a button and validating again removes an earlier error.
     */
    private final ErrorProvider errorProvider = new ErrorProvider();
    /**
     * Holds the shared SyncProfile; every read and write goes through mediator.getModel(), so this
     * panel keeps no copy of the model and always sees its current state.
     */
    private final DialogMediator<SyncProfile> mediator;

    public DatabaseTypePanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        // Must come first: the two following lines dereference buttons that initComponents creates
        // and would throw NullPointerException otherwise.
        initComponents();
        // Hiding btnOracle leaves it in btnGropuSGBD and gridPanel, so reloadColleague can still
        // select it when the model holds SGBDType.Oracle, and commitColleague then keeps that
        // type.
        btnOracle.setVisible(false);
        // Solo Windows
        btnOdbc.setEnabled(SystemUtils.IS_OS_WINDOWS);
    }

    /**
     * Builds the widget tree: a dark header with title, description and help label, and a white
     * center with the button grid above the auto-detect label. Each toggle button is added both to
     * btnGropuSGBD and to gridPanel, and isValidateColleague relies on gridPanel holding nothing
     * but toggle buttons.
     */
    private void initComponents() {
        btnGropuSGBD = new javax.swing.ButtonGroup();
        topPanel = new javax.swing.JPanel();
        lblTitle = new javax.swing.JLabel();
        lblDesc = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        centerPanel = new javax.swing.JPanel();
        gridPanel = new javax.swing.JPanel();
        btnCSV = new javax.swing.JToggleButton();
        btnExcel = new javax.swing.JToggleButton();
        btnFirebird = new javax.swing.JToggleButton();
        btnMariaDb = new javax.swing.JToggleButton();
        btnMySql = new javax.swing.JToggleButton();
        btnOdbc = new javax.swing.JToggleButton();
        btnOracle = new javax.swing.JToggleButton();
        btnPostgre = new javax.swing.JToggleButton();
        btnSQLite = new javax.swing.JToggleButton();
        btnSqlServer = new javax.swing.JToggleButton();
        lblAutoDetectDb = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        // Header is dark, so the three header labels below use a light grey foreground to stay
        // readable.
        topPanel.setBackground(new java.awt.Color(35, 47, 52));

        // Font style 1 is Font.BOLD; the 0 used for lblDesc is Font.PLAIN.
        lblTitle.setFont(new java.awt.Font("Segoe UI", 1, 18)); // NOI18N
        lblTitle.setForeground(new java.awt.Color(204, 204, 204));
        // Every visible text comes from this bundle; getString throws MissingResourceException for
        // an absent key, so each key used here must resolve or the panel cannot be built.
        ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");
        lblTitle.setText(bundle.getString("DatabaseTypePanel.lblTitle.text")); // NOI18N

        lblDesc.setFont(new java.awt.Font("Segoe UI", 0, 16)); // NOI18N
        lblDesc.setForeground(new java.awt.Color(204, 204, 204));
        lblDesc.setText(bundle.getString("DatabaseTypePanel.lblDesc.text")); // NOI18N

        jLabel1.setForeground(new java.awt.Color(204, 204, 204));
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/help_blue_16.png"))); // NOI18N
        jLabel1.setText(bundle.getString("DatabaseTypePanel.jLabel1.text")); // NOI18N
        // Clicking the help label only opens an external guide; it never touches the model.
        jLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel1MouseClicked(evt);
            }
        });

        // The title takes all spare width, up to Short.MAX_VALUE, pushing the help label to the
        // right edge with 14 px margins; the description sits on its own row indented 30 px.
        javax.swing.GroupLayout topPanelLayout = new javax.swing.GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        topPanelLayout.setHorizontalGroup(
                topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                topPanelLayout.createSequentialGroup()
                                        .addGap(14, 14, 14)
                                        .addComponent(lblTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 783, Short.MAX_VALUE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jLabel1)
                                        .addGap(14, 14, 14)
                        )
                        .addGroup(
                                topPanelLayout.createSequentialGroup()
                                        .addGap(30, 30, 30)
                                        .addComponent(lblDesc)
                                        .addGap(103, 103, 103)
                        )
        );

        // Title and help label share a baseline on the first row and the description follows, with
        // 14 px above and below the block.
        topPanelLayout.setVerticalGroup(
                topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                topPanelLayout.createSequentialGroup()
                                        .addGap(14, 14, 14)
                                        .addGroup(
                                                topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(lblTitle)
                                                        .addComponent(jLabel1)
                                        )
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(lblDesc)
                                        .addGap(14, 14, 14)
                        )
        );

        add(topPanel, java.awt.BorderLayout.PAGE_START);

        centerPanel.setBackground(new java.awt.Color(255, 255, 255));
        centerPanel.setForeground(new java.awt.Color(255, 255, 255));

        // A left-aligned flow with 10 px gaps wraps the buttons onto new rows as the panel
        // narrows, so adding another button needs no layout change.
        java.awt.FlowLayout flowLayout1 = new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 10);
        flowLayout1.setAlignOnBaseline(true);
        gridPanel.setLayout(flowLayout1);

        // Joining the ButtonGroup keeps at most one button selected at a time. The group starts
        // with none selected, which is exactly the case isValidateColleague rejects.
        btnGropuSGBD.add(btnCSV);
        btnCSV.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_file_csv_64.png"))); // NOI18N
        btnCSV.setText(bundle.getString("DatabaseTypePanel.btnCSV.text")); // NOI18N
        // Text is centered under the 64 px icon with an 8 px margin all round; every button below
        // repeats the same four settings so the grid cells line up.
        btnCSV.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnCSV.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnCSV.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnCSV);

        btnGropuSGBD.add(btnExcel);
        btnExcel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_excel_64.png"))); // NOI18N
        btnExcel.setText(bundle.getString("DatabaseTypePanel.btnExcel.text_1")); // NOI18N
        btnExcel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnExcel.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnExcel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnExcel);

        btnGropuSGBD.add(btnFirebird);
        btnFirebird.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_firebird_64.png"))); // NOI18N
        btnFirebird.setText(bundle.getString("DatabaseTypePanel.btnFirebird.text")); // NOI18N
        btnFirebird.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnFirebird.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnFirebird.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnFirebird);

        btnGropuSGBD.add(btnMariaDb);
        btnMariaDb.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_mariadb_64.png"))); // NOI18N
        btnMariaDb.setText(bundle.getString("DatabaseTypePanel.btnMariaDb.text")); // NOI18N
        btnMariaDb.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnMariaDb.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnMariaDb.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnMariaDb);

        btnGropuSGBD.add(btnMySql);
        btnMySql.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_mysql_64.png"))); // NOI18N
        btnMySql.setText(bundle.getString("DatabaseTypePanel.btnMySql.text")); // NOI18N
        btnMySql.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnMySql.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnMySql.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnMySql);

        // Built like the others; whether it can be clicked is decided afterwards in the
        // constructor from the operating system.
        btnGropuSGBD.add(btnOdbc);
        btnOdbc.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_odbc_64.png"))); // NOI18N
        btnOdbc.setText(bundle.getString("DatabaseTypePanel.btnOdbc.text")); // NOI18N
        btnOdbc.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnOdbc.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnOdbc.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnOdbc);

        btnGropuSGBD.add(btnOracle);
        btnOracle.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_oracle_64.png"))); // NOI18N
        btnOracle.setText(bundle.getString("DatabaseTypePanel.btnOracle.text")); // NOI18N
        btnOracle.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnOracle.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnOracle.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnOracle);

        btnGropuSGBD.add(btnPostgre);
        btnPostgre.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_postgre_64.png"))); // NOI18N
        btnPostgre.setText(bundle.getString("DatabaseTypePanel.btnPostgre.text")); // NOI18N
        btnPostgre.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnPostgre.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnPostgre.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnPostgre);

        btnGropuSGBD.add(btnSQLite);
        btnSQLite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_sqlite_64.png"))); // NOI18N
        btnSQLite.setText(bundle.getString("DatabaseTypePanel.btnSQLite.text")); // NOI18N
        btnSQLite.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnSQLite.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnSQLite.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnSQLite);

        btnGropuSGBD.add(btnSqlServer);
        btnSqlServer.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/sgbd_sql_server_64.png"))); // NOI18N
        btnSqlServer.setText(bundle.getString("DatabaseTypePanel.btnSqlServer.text")); // NOI18N
        btnSqlServer.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnSqlServer.setMargin(new java.awt.Insets(8, 8, 8, 8));
        btnSqlServer.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        gridPanel.add(btnSqlServer);

        // Styled as a link with bold blue text and a hand cursor; a click runs
        // showDatabaseDetector with scanning on.
        lblAutoDetectDb.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
        lblAutoDetectDb.setForeground(Color.blue);
        lblAutoDetectDb.setText(bundle.getString("DatabaseTypePanel.lblAutoDetectDb.text")); // NOI18N
        lblAutoDetectDb.setToolTipText(bundle.getString("DatabaseTypePanel.lblAutoDetectDb.toolTipText")); // NOI18N
        lblAutoDetectDb.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        lblAutoDetectDb.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblAutoDetectDbMouseClicked(evt);
            }
        });

        // 40 px left margin; gridPanel starts at a preferred width of 783 and may grow, keeping 40
        // px on the right, while the detect label keeps its natural width.
        javax.swing.GroupLayout centerPanelLayout = new javax.swing.GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        centerPanelLayout.setHorizontalGroup(
                centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                centerPanelLayout.createSequentialGroup()
                                        .addGap(40, 40, 40)
                                        .addGroup(
                                                centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                centerPanelLayout.createSequentialGroup()
                                                                        .addComponent(lblAutoDetectDb)
                                                                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        )
                                                        .addGroup(
                                                                centerPanelLayout.createSequentialGroup()
                                                                        .addComponent(gridPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 783, Short.MAX_VALUE)
                                                                        .addGap(40, 40, 40)
                                                        )
                                                        
                                        )
                        )
        );
        // gridPanel sits 40 px below the top and absorbs spare height from a default of 410, which
        // keeps the detect label near the bottom with 13 px under it.
        centerPanelLayout.setVerticalGroup(
                centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                centerPanelLayout.createSequentialGroup()
                                        .addGap(40, 40, 40)
                                        .addComponent(gridPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)                                          
                                        .addComponent(lblAutoDetectDb)
                                        .addGap(13, 13, 13)
                        )
        );

        add(centerPanel, java.awt.BorderLayout.CENTER);
    }

    /**
     * Always asks for an automatic scan; the event itself is not used.
     */
    private void lblAutoDetectDbMouseClicked(MouseEvent evt) {
        showDatabaseDetector(true);
    }

    private void jLabel1MouseClicked(MouseEvent evt) {
        Sys.openUrl("https://help.example/guides/database-sync/#data-type");
    }

    /**
     * Opens the detector dialog and, if the user confirms an instance, rewrites the model's
     * database settings from it. Package-private, so callers in this package can pass scan=false.
     * Trace: a detected type name that fromDbmsName recognizes, with host h and port p, gives a
     * new DatabaseConfig {that type, h, p, the type's default user, empty password}, and sgbdType
     * is mapped from the same type. A later commitColleague with that button selected finds the
     * config type already equal and keeps h and p.
     */
    void showDatabaseDetector(boolean scan) {
        // The shared main frame serves as the dialog's owner.
        MainFrame mainFrame = MainFrame.getInstance();
        DatabaseDetectorDialog dialog = new DatabaseDetectorDialog(mainFrame, true);
        // Must be set before showDialog, since that call is what displays the dialog; the label
        // click always passes true.
        dialog.setAutoScan(scan);
        // If user selected a database, fill in the form
        if (dialog.showDialog(getRootPane())) {
            // Only reached when showDialog returns true, meaning the user confirmed a selection.
            DatabaseDetector.DatabaseInstance info = dialog.getSelectedDatabaseInfo();

            System.out.println("getSelectedDatabaseInfo: " + info);
            // DatabaseType.none is the marker for a name fromDbmsName does not recognize, which
            // picks the branch below.
            DatabaseType databaseType = DatabaseType.fromDbmsName(info.type);
            // check if the databaseType is a supported database type
            if (databaseType != DatabaseType.none) {
                // A fresh object replaces model.databaseConfig wholesale, so any field of the
                // previous config not set here is lost.
                DatabaseConfig dbConfig = new DatabaseConfig();
                // Configure default values based on the database type
                dbConfig.type = databaseType;
                dbConfig.host = info.host;
                dbConfig.port = info.port; // Keep the detected port
                // The user name defaults to the one the detected type carries, and the password is
                // left blank for the user to fill in on later pages.
                dbConfig.user = databaseType.defaultUsername;
                dbConfig.psw = ""; // Empty password by default
                System.out.println("dbConfig:" + dbConfig);
                SyncProfile model = mediator.getModel();
                // Keeps sgbdType consistent with the detected type so the reloadColleague call
                // below selects the matching button; serviceType is left for commitColleague to
                // set.
                model.sgbdType = SyncProfile.SGBDType.mapToSGBDType(databaseType);
                model.databaseConfig = dbConfig;
            } else {
                // If the database type is not recognized, show an error message
                JOptionPane.showMessageDialog(this,
                        "Unsupported database type: " + info.type,
                        "Connection Error",
                        JOptionPane.ERROR_MESSAGE);
                // On an unrecognized type only sgbdType changes, to Odbc, and model.databaseConfig
                // keeps whatever it held before.
                SyncProfile model = mediator.getModel();
                model.sgbdType = SyncProfile.SGBDType.Odbc;
            }

            // Runs in both branches so the button selection always reflects the model just
            // written.
            reloadColleague();
        }
    }

    /**
     * Pushes model.sgbdType onto the buttons; selecting one through the ButtonGroup deselects any
     * other. If sgbdType matches none of the ten cases, null included, the current selection is
     * left as it was. Returns this panel as the component.
     */
    @Override
    public JComponent reloadColleague() {
        SyncProfile model = mediator.getModel();
        if (model.sgbdType == SyncProfile.SGBDType.CSV)
            btnCSV.setSelected(true);
        else if (model.sgbdType == SyncProfile.SGBDType.Excel)
            btnExcel.setSelected(true);
        else if (model.sgbdType == SyncProfile.SGBDType.MySQL)
            btnMySql.setSelected(true);
        else if (model.sgbdType == SyncProfile.SGBDType.firebird)
            btnFirebird.setSelected(true);
        else if (model.sgbdType == SyncProfile.SGBDType.SQLite)
            btnSQLite.setSelected(true);
        else if (model.sgbdType == SyncProfile.SGBDType.Oracle)
            btnOracle.setSelected(true);
        else if (model.sgbdType == SyncProfile.SGBDType.Odbc)
            btnOdbc.setSelected(true);
        else if (model.sgbdType == SyncProfile.SGBDType.MariaDB)
            btnMariaDb.setSelected(true);
        else if (model.sgbdType == SyncProfile.SGBDType.PostgreSQL)
            btnPostgre.setSelected(true);
        else if (model.sgbdType == SyncProfile.SGBDType.SQLServer)
            btnSqlServer.setSelected(true);
        return this;
    }

    /**
     * Switches the model to file-based sync. An existing SyncFile is reused and only its extension
     * list replaced when different, so its other fields survive. Example: with "csv, txt" and a
     * SyncFile already holding "xlsx, xls", only allowedFileExtensions changes.
     * model.databaseConfig is left untouched.
     */
    private static void setSyncFile(SyncProfile model, String allowedFileExtensions) {
        if (model.syncFile == null)
            model.syncFile = new SyncFile();

        if (!allowedFileExtensions.equals(model.syncFile.allowedFileExtensions))
            model.syncFile.allowedFileExtensions = allowedFileExtensions;

        // File types always go through the sync-file service, whatever serviceType held before.
        model.serviceType = SyncProfile.ServiceType.SYNC_FILE;
    }

    /**
     * Switches the model to a direct database link. A missing config is created with type dt; an
     * existing one only has setType called when its type differs, so host, port and the other
     * fields kept from detection or earlier pages survive. model.syncFile is left untouched.
     */
    private static void setDatabaseType(SyncProfile model, DatabaseType dt) {
        if (model.databaseConfig == null){
            model.databaseConfig = new DatabaseConfig();
            model.databaseConfig.setType(dt);
        }

        if (model.databaseConfig.type != dt)
            model.databaseConfig.setType(dt);

        // Database types always use the direct-link service.
        model.serviceType = SyncProfile.ServiceType.DIRECT_LINK;
    }

    /**
     * Pulls the selection back into the model, checking buttons in a fixed order and stopping at
     * the first selected; the ButtonGroup allows at most one anyway. With no selection nothing is
     * written, which is the case isValidateColleague rejects.
     */
    @Override
    public void commitColleague() {
        SyncProfile model = mediator.getModel();
        if (btnCSV.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.CSV;
            // Comma-separated list of extensions the sync file may have; Excel below uses "xlsx,
            // xls" the same way.
            setSyncFile(model, "csv, txt");
        } else if (btnExcel.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.Excel;
            setSyncFile(model, "xlsx, xls");
        } else if (btnFirebird.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.firebird;
            // Each database branch pairs an SGBDType with the matching DatabaseType; keep the two
            // in step when adding a type, or the model will hold mismatched values.
            setDatabaseType(model, DatabaseType.firebird);
        } else if (btnMySql.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.MySQL;
            setDatabaseType(model, DatabaseType.mysql);
        } else if (btnSQLite.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.SQLite;
            setDatabaseType(model, DatabaseType.sqlite);
        } else if (btnOracle.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.Oracle;
            setDatabaseType(model, DatabaseType.oracle);
        } else if (btnOdbc.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.Odbc;
            setDatabaseType(model, DatabaseType.odbc);
        } else if (btnMariaDb.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.MariaDB;
            setDatabaseType(model, DatabaseType.mariadb);
        } else if (btnPostgre.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.PostgreSQL;
            setDatabaseType(model, DatabaseType.postgresql);
        } else if (btnSqlServer.isSelected()) {
            model.sgbdType = SyncProfile.SGBDType.SQLServer;
            setDatabaseType(model, DatabaseType.sqlserver);
        }
    }

    /**
     * Passes when any toggle button in gridPanel is selected, the hidden btnOracle included.
     * Example: on first display none of the ten buttons is selected, so the loop finishes without
     * returning, the error is set and false comes back.
     */
    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();
        for (int i = 0; i < gridPanel.getComponentCount(); i++) {
            // The cast holds because initComponents adds only JToggleButtons to gridPanel; adding
            // any other component there would throw ClassCastException here.
            JToggleButton toggleButton = (JToggleButton) gridPanel.getComponent(i);
            if (toggleButton.isSelected())
                return true;
        }
        // Shown on lblTitle because the page has no single input to flag.
        errorProvider.setError(lblTitle, Lang.get("validation.select_an_option", ""));
        return false;
    }

    /**
     * This page never hides itself, whatever the profile holds.
     */
    @Override
    public boolean isColleagueVisible() {
        return true;
    }

    private javax.swing.JToggleButton btnCSV;
    private javax.swing.JToggleButton btnExcel;
    private javax.swing.JToggleButton btnFirebird;
    /**
     * Groups all ten toggle buttons so selecting one deselects the rest.
     */
    private javax.swing.ButtonGroup btnGropuSGBD;
    private javax.swing.JToggleButton btnMariaDb;
    private javax.swing.JToggleButton btnMySql;
    private javax.swing.JToggleButton btnOdbc;
    private javax.swing.JToggleButton btnOracle;
    private javax.swing.JToggleButton btnPostgre;
    private javax.swing.JToggleButton btnSQLite;
    private javax.swing.JToggleButton btnSqlServer;
    private javax.swing.JPanel centerPanel;
    /**
     * Holds only the toggle buttons, in display order; isValidateColleague iterates its children.
     */
    private javax.swing.JPanel gridPanel;
    private javax.swing.JLabel jLabel1;
    /**
     * The link-styled label that opens the database detector.
     */
    private javax.swing.JLabel lblAutoDetectDb;
    private javax.swing.JLabel lblDesc;
    /**
     * Also serves as the anchor for the validation error.
     */
    private javax.swing.JLabel lblTitle;
    private javax.swing.JPanel topPanel;
    // End of variables declaration
}
