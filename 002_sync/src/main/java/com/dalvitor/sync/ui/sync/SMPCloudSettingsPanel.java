/*
 * Edits the SMP cloud e-mail and password of the profile and requires a successful sign-in before
 * the wizard may go on. The isAuth field carries the sign-in state between the model and the
 * buttons. reloadColleague loads it from model.smpCloud, sign-in and sign-out change it, and
 * commitColleague writes it back with the trimmed e-mail and the password. reloadColleague must
 * run before commitColleague, because only reloadColleague creates smpCloud when the model has
 * none. The step is shown only for the SMP_CLOUD destination.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.api.SmpFileApi;
import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.model.SMPCloud;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog step for the SMP cloud destination: the account's e-mail and password, checked by signing
 * in. It reads and writes mediator.getModel().smpCloud, creating it when missing.
 */
public class SMPCloudSettingsPanel extends JPanel implements PanelColleague<SyncProfile> {
    /**
     * Supplies the model whose smpCloud is read on reload and written on commit.
     */
    private final DialogMediator<SyncProfile> mediator;
    private final ErrorProvider errorProvider = new ErrorProvider();
    /**
     * Sign-in state shown by this panel; written back to model.smpCloud.isAuth by commitColleague.
     */
    private boolean isAuth;

    public SMPCloudSettingsPanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = SyncProfileDialog.BUNDLE;
        lblTitle = new JLabel(bundle.getString("SMPCloudSettingsPanel.lblTitle.text"));
        lblDesc = new JLabel(bundle.getString("SMPCloudSettingsPanel.lblDesc.text"));
        txtEmail = new JTextField();
        txtPassword = new JPasswordField();
        btnSignIn = new JButton(bundle.getString("SMPCloudSettingsPanel.btnSignIn.text"));
        btnSignOut = new JButton(bundle.getString("SMPCloudSettingsPanel.btnSignOut.text"));
        centerPanel = new JPanel(new MigLayout("wrap 1, insets 50 100 50 100, hidemode 3", "[grow]"));

        setLayout(new BorderLayout());
        add(SyncProfileDialog.createHeader(lblTitle, lblDesc, "https://help.example/sync-guide/#smp-cloud"), BorderLayout.PAGE_START);

        btnSignIn.setBackground(new Color(28, 116, 206));
        btnSignIn.setFont(new Font("Segoe UI", 1, 15)); // NOI18N
        btnSignIn.setForeground(new Color(255, 255, 255));
        btnSignIn.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/login_24.png"))); // NOI18N
        btnSignIn.addActionListener(evt -> btnSignInActionPerformed());
        btnSignOut.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/logout_dark_24.png"))); // NOI18N
        btnSignOut.addActionListener(evt -> btnSignOutActionPerformed());

        centerPanel.setBackground(new Color(255, 255, 255));
        centerPanel.add(SyncProfileDialog.createLabel("SMPCloudSettingsPanel.lblEmail.text"));
        centerPanel.add(txtEmail, "growx");
        centerPanel.add(SyncProfileDialog.createLabel("SMPCloudSettingsPanel.lblPassword.text"), "gaptop 10");
        centerPanel.add(txtPassword, "growx");
        centerPanel.add(btnSignIn, "split 2, gaptop 22");
        centerPanel.add(btnSignOut, "gaptop 22");
        add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * Signs in on the event thread, like CloudSettingsPanel; a failed login throws and is shown.
     */
    private void btnSignInActionPerformed() {
        errorProvider.clear();
        // Returns early when notIsEmail reports a bad address, so the password is only checked
        // once the e-mail passes.
        if (errorProvider.notIsEmail(txtEmail, Lang.get("validation.invalid_email", "")))
            return;
        // Only emptiness is checked here; the sign-in call decides whether the password is right.
        if (txtPassword.getPassword().length == 0) {
            errorProvider.setError(txtPassword, Lang.get("validation.required", ""));
            return;
        }
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // The trimmed e-mail and the password as typed are sent. isAuth is set only if this
            // call returns without throwing, so a failed login leaves the panel signed out.
            SmpFileApi.INSTANCE.login(txtEmail.getText().trim(), new String(txtPassword.getPassword())).sync();
            isAuth = true;
            updateComponent();
        } catch (Exception err) {
            SwingUtil.showError(this, err);
        } finally {
            // Restores the normal cursor on both success and failure.
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private void btnSignOutActionPerformed() {
        // Only the local flag is cleared. The fields keep their text, become editable again, and
        // are written back on commit with isAuth false.
        isAuth = false;
        updateComponent();
    }

    /**
     * While signed in, the account fields are read-only; one of the two buttons shows at a time.
     */
    void updateComponent() {
        btnSignIn.setVisible(!isAuth);
        btnSignOut.setVisible(isAuth);
        txtEmail.setEditable(!isAuth);
        txtPassword.setEditable(!isAuth);
    }

    @Override
    public JComponent reloadColleague() {
        SyncProfile model = mediator.getModel();
        // A profile with no SMP settings gets an empty SMPCloud here; commitColleague relies on it
        // existing.
        if (model.smpCloud == null)
            model.smpCloud = new SMPCloud();
        txtEmail.setText(model.smpCloud.email);
        txtPassword.setText(model.smpCloud.password);
        // The saved state is taken as it is, without contacting the server, so reopening a
        // signed-in profile shows the sign-out button at once.
        isAuth = model.smpCloud.isAuth;
        updateComponent();
        return this;
    }

    @Override
    public void commitColleague() {
        SyncProfile model = mediator.getModel();
        // The e-mail is trimmed, but the password is kept exactly as typed, spaces included.
        model.smpCloud.email = txtEmail.getText().trim();
        model.smpCloud.password = new String(txtPassword.getPassword());
        model.smpCloud.isAuth = isAuth;
    }

    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();
        // Only the flag is checked. The fields are read-only while signed in, so the e-mail
        // committed with isAuth true is the one that signed in.
        if (!isAuth)
            errorProvider.setError(btnSignIn, Lang.get("validation.requires_login"));
        return isAuth;
    }

    @Override
    public boolean isColleagueVisible() {
        // The step is shown only for the SMP_CLOUD destination.
        return mediator.getModel().destinationType == SyncProfile.Destination.SMP_CLOUD;
    }

    private JButton btnSignIn;
    private JButton btnSignOut;
    private JPanel centerPanel;
    private JLabel lblDesc;
    private JLabel lblTitle;
    private JTextField txtEmail;
    private JPasswordField txtPassword;
}
