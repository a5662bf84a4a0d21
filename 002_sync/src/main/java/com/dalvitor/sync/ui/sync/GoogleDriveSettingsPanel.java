/*
 * Shows whether the profile being edited has a Google sign-in, offers sign-in or sign-out, and
 * blocks the wizard until a sign-in exists. Each check builds a new OAuthApi from the uuid of the
 * mediator's current model, so the state shown follows that uuid at the moment of the call rather
 * than a kept object. Sign-in runs authorize on a SwingWorker and refreshes the view in done on
 * the event thread. Sign-out and validation call the API directly. The panel counts as a wizard
 * step only when the model's destination is DRIVE.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.api.OAuthApi;
import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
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
import javax.swing.SwingWorker;

import juno.util.Strings;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog step for the Google Drive destination. The Google credential is kept by OAuthApi under
 * the profile's uuid, not in the profile, so this step edits nothing in the model.
 */
public class GoogleDriveSettingsPanel extends JPanel implements PanelColleague<SyncProfile> {
    /**
     * Supplies the model whose uuid keys the credential; api() reads it on each call.
     */
    private final DialogMediator<SyncProfile> mediator;
    private final ErrorProvider errorProvider = new ErrorProvider();

    public GoogleDriveSettingsPanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = SyncProfileDialog.BUNDLE;
        lblTitle = new JLabel(bundle.getString("GoogleDriveSettingsPanel.lblTitle.text"));
        lblDesc = new JLabel(bundle.getString("GoogleDriveSettingsPanel.lblDesc.text"));
        lblAccount = new JLabel();
        btnSignIn = new JButton(bundle.getString("GoogleDriveSettingsPanel.btnSignIn.text"));
        btnSignOut = new JButton(bundle.getString("GoogleDriveSettingsPanel.btnSignOut.text"));
        centerPanel = new JPanel(new MigLayout("wrap 1, insets 50 100 50 100, hidemode 3", "[grow]"));

        setLayout(new BorderLayout());
        add(SyncProfileDialog.createHeader(lblTitle, lblDesc, "https://help.example/sync-guide/#google-drive"), BorderLayout.PAGE_START);

        lblAccount.setFont(new Font("Segoe UI", 1, 15)); // NOI18N
        btnSignIn.setBackground(new Color(28, 116, 206));
        btnSignIn.setFont(new Font("Segoe UI", 1, 15)); // NOI18N
        btnSignIn.setForeground(new Color(255, 255, 255));
        btnSignIn.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/login_24.png"))); // NOI18N
        btnSignIn.addActionListener(evt -> btnSignInActionPerformed());
        btnSignOut.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/logout_dark_24.png"))); // NOI18N
        btnSignOut.addActionListener(evt -> btnSignOutActionPerformed());

        centerPanel.setBackground(new Color(255, 255, 255));
        centerPanel.add(lblAccount);
        centerPanel.add(btnSignIn, "split 2, gaptop 22");
        centerPanel.add(btnSignOut, "gaptop 22");
        add(centerPanel, BorderLayout.CENTER);
    }

    private OAuthApi api() {
        // A new instance on every call; this panel never holds one between calls.
        return new OAuthApi(mediator.getModel().uuid);
    }

    /**
     * The sign-in waits for the browser to come back, so it runs off the event thread.
     */
    private void btnSignInActionPerformed() {
        errorProvider.clear();
        // The disabled button prevents a second authorize while the first is still waiting. done
        // re-enables it whether the sign-in worked or failed.
        btnSignIn.setEnabled(false);
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // Built before the worker starts, so the background thread never reads the mediator's
        // model.
        OAuthApi api = api();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                api.authorize();
                return null;
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                btnSignIn.setEnabled(true);
                // get rethrows a failure from doInBackground wrapped in an ExecutionException. The
                // cause is unwrapped so the user sees the real error; if the cause is not an
                // Exception, such as an Error, the wrapper is shown instead.
                try {
                    get();
                } catch (Exception e) {
                    SwingUtil.showError(GoogleDriveSettingsPanel.this, e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                }
                // Runs after success and failure alike, so the buttons match whatever the
                // credential store now holds.
                updateComponent();
            }
        }.execute();
    }

    private void btnSignOutActionPerformed() {
        // Clears the credential on the event thread and refreshes at once, with no worker.
        api().signOut();
        updateComponent();
    }

    void updateComponent() {
        OAuthApi api = api();
        // Exactly one of the two buttons is visible at a time, and the label is emptied while
        // signed out.
        boolean isAuth = api.isAuthorized();
        btnSignIn.setVisible(!isAuth);
        btnSignOut.setVisible(isAuth);
        String email = isAuth ? api.getAccountEmail() : null;
        // When signed in but no e-mail is known (null or empty), the label is filled with "Google"
        // instead of an address.
        lblAccount.setText(isAuth ? Lang.get("GoogleDriveSettingsPanel.lblAccount.text", Strings.isEmpty(email) ? "Google" : email) : "");
    }

    @Override
    public JComponent reloadColleague() {
        // Runs each time the step is shown, so a sign-in already stored for the same uuid shows as
        // signed in.
        updateComponent();
        return this;
    }

    @Override
    public void commitColleague() {
    }

    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();
        // Asks the API again instead of reading the buttons, so a credential removed since the
        // last refresh fails validation.
        if (!api().isAuthorized()) {
            errorProvider.setError(btnSignIn, Lang.get("validation.requires_login"));
            return false;
        }
        return true;
    }

    @Override
    public boolean isColleagueVisible() {
        return mediator.getModel().destinationType == SyncProfile.Destination.DRIVE;
    }

    private JButton btnSignIn;
    private JButton btnSignOut;
    private JPanel centerPanel;
    private JLabel lblAccount;
    private JLabel lblDesc;
    private JLabel lblTitle;
}
