/*
 * A page of the profile wizard driven by the mediator's SyncProfile. reloadColleague shows or
 * hides each row according to the profile's DatabaseType and fills every field from the
 * DatabaseConfig. isValidateColleague then checks the visible required fields, and commitColleague
 * writes all fields back, trimmed except the password. For an ODBC source with a DSN, it also asks
 * the config to detect the DBMS behind it. The page takes part only when the profile's service
 * type is DIRECT_LINK.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Log;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import juno.util.Strings;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard step for the connection of a database source. Only the fields the chosen DatabaseType
 * needs are shown: host and port, file path, database name or ODBC DSN, and credentials.
 */
public class DatabaseSourcePanel extends JPanel implements PanelColleague<SyncProfile> {
    /**
     * Cleared at the start of each validation, so only the first failing field carries an error
     * mark.
     */
    private final ErrorProvider errorProvider = new ErrorProvider();
    private final DialogMediator<SyncProfile> mediator;

    public DatabaseSourcePanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = SyncProfileDialog.BUNDLE;
        lblTitle = new JLabel(bundle.getString("DatabaseSourcePanel.lblTitle.text"));
        lblDesc = new JLabel();
        lblHost = SyncProfileDialog.createLabel("DatabaseSourcePanel.lblHost.text");
        txtHost = new JTextField();
        lblPort = SyncProfileDialog.createLabel("DatabaseSourcePanel.lblPort.text");
        // The range 0 to 65535 matches the TCP port numbers; the initial 0 is replaced on reload.
        spnPort = new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1));
        lblPath = SyncProfileDialog.createLabel("DatabaseSourcePanel.lblPath.text");
        txtPath = new JTextField();
        btnPath = new JButton("...");
        lblDatabase = SyncProfileDialog.createLabel("DatabaseSourcePanel.lblDatabase.text");
        txtDatabase = new JTextField();
        lblUser = SyncProfileDialog.createLabel("DatabaseSourcePanel.lblUser.text");
        txtUser = new JTextField();
        lblPassword = SyncProfileDialog.createLabel("DatabaseSourcePanel.lblPassword.text");
        txtPassword = new JPasswordField();
        txtPropertiesString = new JTextField();
        // Three columns: label, field and the optional "..." button. hidemode 3 makes hidden
        // components take no space, so rows hidden for other database types leave no gaps.
        // Two-cell rows need an explicit wrap; the path row fills all three cells and wraps on its
        // own.
        centerPanel = new JPanel(new MigLayout("wrap 3, insets 30 40 30 40, hidemode 3", "[][grow][]"));

        setLayout(new BorderLayout());
        add(SyncProfileDialog.createHeader(lblTitle, lblDesc, "https://help.example/sync-guide/#data-source"), BorderLayout.PAGE_START);

        // The "#" pattern shows the port without grouping, for example 5432 instead of "5,432".
        spnPort.setEditor(new JSpinner.NumberEditor(spnPort, "#"));
        btnPath.addActionListener(evt -> btnPathActionPerformed());

        centerPanel.setBackground(new Color(255, 255, 255));
        centerPanel.add(lblHost);
        centerPanel.add(txtHost, "growx, wrap");
        centerPanel.add(lblPort);
        centerPanel.add(spnPort, "w 100!, wrap");
        centerPanel.add(lblPath);
        centerPanel.add(txtPath, "growx");
        centerPanel.add(btnPath);
        centerPanel.add(lblDatabase);
        centerPanel.add(txtDatabase, "growx, wrap");
        centerPanel.add(lblUser);
        centerPanel.add(txtUser, "growx, wrap");
        centerPanel.add(lblPassword);
        centerPanel.add(txtPassword, "growx, wrap");
        centerPanel.add(SyncProfileDialog.createLabel("DatabaseSourcePanel.lblPropertiesString.text"), "gaptop 15");
        centerPanel.add(txtPropertiesString, "growx, gaptop 15, wrap");
        add(centerPanel, BorderLayout.CENTER);
    }

    private void btnPathActionPerformed() {
        // The chooser starts from the current text. A null result leaves the field unchanged.
        File file = FileManager.chooserFile(this, txtPath.getText());
        if (file != null)
            txtPath.setText(file.getAbsolutePath());
    }

    @Override
    public JComponent reloadColleague() {
        SyncProfile model = mediator.getModel();
        DatabaseConfig cfg = model.databaseConfig;
        DatabaseType type = cfg.type;
        // The header describes model.sgbdType, which is read separately from cfg.type.
        lblDesc.setText(model.sgbdType.name);
        lblDesc.setIcon(model.sgbdType.icon);

        // Each row's visibility follows one DatabaseType flag. The validation below relies on
        // this, because it checks only visible fields.
        lblHost.setVisible(type.requiresNetworkConnection());
        txtHost.setVisible(type.requiresNetworkConnection());
        lblPort.setVisible(type.requiresNetworkConnection());
        spnPort.setVisible(type.requiresNetworkConnection());
        lblPath.setVisible(type.requiresFilePath());
        txtPath.setVisible(type.requiresFilePath());
        // Firebird's path is a file on the server, so the local chooser is offered only for SQLite.
        btnPath.setVisible(type.isEmbedded());
        // The same text field holds either a DSN or a database name, and both are stored in
        // cfg.database; only the label changes.
        lblDatabase.setText(SyncProfileDialog.BUNDLE.getString(type.usesDSN() ? "DatabaseSourcePanel.lblDsn.text" : "DatabaseSourcePanel.lblDatabase.text"));
        lblDatabase.setVisible(type.usesJdbcHostUrl() || type.usesDSN());
        txtDatabase.setVisible(type.usesJdbcHostUrl() || type.usesDSN());
        lblUser.setVisible(type.requiresAuthentication());
        txtUser.setVisible(type.requiresAuthentication());
        lblPassword.setVisible(type.requiresAuthentication());
        txtPassword.setVisible(type.requiresAuthentication());

        // Hidden fields are filled too, so values typed for another database type survive and are
        // committed back unchanged.
        txtHost.setText(cfg.host);
        spnPort.setValue(cfg.port);
        txtPath.setText(cfg.path);
        txtDatabase.setText(cfg.database);
        txtUser.setText(cfg.user);
        txtPassword.setText(cfg.psw);
        txtPropertiesString.setText(cfg.propertiesString);
        return this;
    }

    @Override
    public void commitColleague() {
        DatabaseConfig cfg = mediator.getModel().databaseConfig;
        SwingUtil.commitEdit(spnPort);
        cfg.host = txtHost.getText().trim();
        // A SpinnerNumberModel built from int arguments holds Integer values, so this cast
        // matches.
        cfg.port = (Integer) spnPort.getValue();
        cfg.path = txtPath.getText().trim();
        cfg.database = txtDatabase.getText().trim();
        cfg.user = txtUser.getText().trim();
        // The password is not trimmed, so leading or trailing spaces in it are kept.
        cfg.psw = new String(txtPassword.getPassword());
        cfg.propertiesString = txtPropertiesString.getText().trim();
        // The SQL dialect of an ODBC source is the one of the DBMS behind the DSN.
        if (cfg.type == DatabaseType.odbc && Strings.isNotEmpty(cfg.database)) {
            try {
                // A failed detection is only logged, so the commit still keeps the fields written
                // above.
                cfg.detectSubtypeFromODBC(cfg.database, cfg.user, cfg.psw);
            } catch (Exception e) {
                Log.e("DatabaseSourcePanel.commitColleague", e);
            }
        }
    }

    @Override
    public boolean isValidateColleague() {
        // Fields are checked in the order host, path, database, and the first failure returns.
        // User and password are never required here.
        errorProvider.clear();
        String required = Lang.get("validation.required", "");
        // A hidden host never blocks a file-based type such as SQLite.
        if (txtHost.isVisible() && Strings.isBlank(txtHost.getText())) {
            errorProvider.setError(txtHost, required);
            return false;
        }
        if (txtPath.isVisible() && Strings.isBlank(txtPath.getText())) {
            errorProvider.setError(txtPath, required);
            return false;
        }
        if (txtDatabase.isVisible() && Strings.isBlank(txtDatabase.getText())) {
            errorProvider.setError(txtDatabase, required);
            return false;
        }
        return true;
    }

    @Override
    public boolean isColleagueVisible() {
        // The page is skipped for every other service type.
        return mediator.getModel().serviceType == SyncProfile.ServiceType.DIRECT_LINK;
    }

    /**
     * Assigned in initComponents, so they are null until the constructor's call to it has
     * finished.
     */
    private JButton btnPath;
    private JPanel centerPanel;
    private JLabel lblDatabase;
    private JLabel lblDesc;
    private JLabel lblHost;
    private JLabel lblPassword;
    private JLabel lblPath;
    private JLabel lblPort;
    private JLabel lblTitle;
    private JLabel lblUser;
    private JSpinner spnPort;
    private JPasswordField txtPassword;
    private JTextField txtDatabase;
    private JTextField txtHost;
    private JTextField txtPath;
    private JTextField txtPropertiesString;
    private JTextField txtUser;
}
