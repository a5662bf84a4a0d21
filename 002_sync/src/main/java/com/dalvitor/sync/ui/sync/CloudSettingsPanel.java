/*
 * Edits the cloud credentials of a SyncProfile as one page of a dialog that shares its model
 * through a DialogMediator. reloadColleague fills the two token fields and the local isAuth flag
 * from model.cloud, creating a Cloud first if none exists. Sign-in checks that both fields are
 * filled, asks DalvitorApi to verify the tokens, and sets isAuth when the response reports
 * success. Sign-out only clears the flag. updateComponent switches the buttons and field
 * editability to match isAuth. commitColleague writes the trimmed tokens and the flag back. The
 * mediator can move past this page only once isAuth is true, and the page is shown only for the
 * CLOUD destination.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.api.DalvitorApi;
import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.model.Cloud;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.SwingUtil;
import com.dalvitor.sync.utils.Sys;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import juno.util.Strings;

import org.json.JSONObject;

public class CloudSettingsPanel extends JPanel implements PanelColleague<SyncProfile> {
    private final DialogMediator<SyncProfile> mediator;
    /**
     * Holds the validation markers, which loginFormIsValid and isValidateColleague both clear
     * before setting new ones.
     */
    private final ErrorProvider errorProvider = new ErrorProvider();
    /**
     * Sign-in state held by the page, read from the model in reloadColleague and written to it
     * only in commitColleague; it stays false until the first reload.
     */
    private boolean isAuth;

    public CloudSettingsPanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
    }

    private void initComponents() {

        topPanel = new JPanel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        txtIdToken = new JTextField();
        txtSecretToken = new JTextField();
        btnSignIn = new JButton();
        btnSignOut = new JButton();
        jLabel5 = new JLabel();
        lblAbout = new JLabel();
        centerPanel = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel8 = new JLabel();

        // topPanel holds the form and fills the CENTER area, while centerPanel is the dark header
        // placed at PAGE_START above it.
        setLayout(new BorderLayout());

        topPanel.setBackground(new Color(255, 255, 255));

        jLabel3.setFont(new Font("Segoe UI", 1, 15));// NOI18N
        ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");
        jLabel3.setText(bundle.getString("CloudSettingsPanel.jLabel3.text"));

        jLabel4.setFont(new Font("Segoe UI", 1, 15));// NOI18N
        jLabel4.setText(bundle.getString("CloudSettingsPanel.jLabel4.text"));

        btnSignIn.setBackground(new Color(28, 116, 206));
        btnSignIn.setFont(new Font("Segoe UI", 1, 15));// NOI18N
        btnSignIn.setForeground(new Color(255, 255, 255));
        btnSignIn.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/login_24.png")));// NOI18N
        btnSignIn.setText(bundle.getString("CloudSettingsPanel.btnSignIn.text"));
        btnSignIn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSignInActionPerformed(evt);
            }
        });

        btnSignOut.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/logout_dark_24.png")));// NOI18N
        btnSignOut.setText(bundle.getString("CloudSettingsPanel.btnSignOut.text"));
        btnSignOut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSignOutActionPerformed(evt);
            }
        });

        jLabel5.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/dalvitor_cloud_64.png")));// NOI18N
        // The hand cursor marks the logo as clickable.
        jLabel5.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jLabel5.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jLabel5MouseClicked(evt);
            }
        });

        lblAbout.setText(bundle.getString("CloudSettingsPanel.lblAbout.text"));

        GroupLayout topPanelLayout = new GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        // The logo is centred between two stretchable container gaps, and the form column keeps
        // 100-pixel margins on both sides, so the fields widen with the window.
        topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, topPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel5)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(topPanelLayout.createSequentialGroup()
                .addGap(100, 100, 100)
                .addGroup(topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(topPanelLayout.createSequentialGroup()
                        .addComponent(btnSignIn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnSignOut)
                        .addContainerGap(489, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, topPanelLayout.createSequentialGroup()
                        .addGroup(topPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(lblAbout, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addComponent(txtIdToken, GroupLayout.Alignment.LEADING)
                            .addGroup(topPanelLayout.createSequentialGroup()
                                .addGroup(topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel4)
                                    .addComponent(jLabel3))
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(txtSecretToken, GroupLayout.Alignment.LEADING))
                        .addGap(100, 100, 100))))
        );
        // Stacks the parts top to bottom as logo, ID label and field, secret label and field, the
        // two buttons on a shared baseline, then the about text.
        topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(topPanelLayout.createSequentialGroup()
                .addGap(50, 50, 50)
                .addComponent(jLabel5)
                .addGap(18, 18, 18)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtIdToken, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtSecretToken, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(22, 22, 22)
                .addGroup(topPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnSignIn)
                    .addComponent(btnSignOut))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblAbout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(125, Short.MAX_VALUE))
        );

        add(topPanel, BorderLayout.CENTER);

        centerPanel.setBackground(new Color(35, 47, 52));

        jLabel1.setFont(new Font("Segoe UI", 1, 18)); // NOI18N
        jLabel1.setForeground(new Color(204, 204, 204));
        jLabel1.setText(bundle.getString("CloudSettingsPanel.jLabel1.text"));

        jLabel2.setFont(new Font("Segoe UI", 0, 16)); // NOI18N
        jLabel2.setForeground(new Color(204, 204, 204));
        jLabel2.setText(bundle.getString("CloudSettingsPanel.jLabel2.text"));

        jLabel8.setForeground(new Color(204, 204, 204));
        jLabel8.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/help_blue_16.png")));// NOI18N
        jLabel8.setText(bundle.getString("CloudSettingsPanel.jLabel8.text"));
        jLabel8.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jLabel8MouseClicked(evt);
            }
        });

        GroupLayout centerPanelLayout = new GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        // The title sits on the left and the help link is pushed to the right edge by a
        // stretchable gap, with a 14-pixel inset on both sides.
        centerPanelLayout.setHorizontalGroup(
            centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addGap(30, 30, 30)
                .addComponent(jLabel2)
                .addContainerGap(616, Short.MAX_VALUE))
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel8)
                .addGap(14, 14, 14))
        );
        centerPanelLayout.setVerticalGroup(
            centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addGroup(centerPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel8)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addGap(14, 14, 14))
        );

        add(centerPanel, BorderLayout.PAGE_START);
    }

    /**
     * Marks the page as signed in only when the API confirms the tokens, then locks the form
     * through updateComponent.
     */
    private void btnSignInActionPerformed(ActionEvent evt) {
        // Returns early when a field is empty, and the error marker has already been placed on
        // that field.
        if (!this.loginFormIsValid())
            return;

        try {
            // The wait cursor is shown during the blocking call, and the finally block restores
            // the default cursor on success, failure or exception.
            this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            DalvitorApi api = DalvitorApi.getInstance();

            // sync() waits for the response on the calling event-dispatch thread. The tokens are
            // trimmed the same way commitColleague trims them before storing.
            JSONObject result = api.isValidTokens(txtIdToken.getText().trim(), txtSecretToken.getText().trim()).sync();
            System.out.println(result);

            // Success is read from the boolean "message" key, and an absent key counts as failure,
            // which leads to the error dialog.
            if (result.optBoolean("message", false)) {
                isAuth = true;
                updateComponent();
                // The dialog shows the server's "result" text when present and a fixed fallback
                // otherwise.
                JOptionPane.showMessageDialog(this, result.optString("result", "Token vinculado"));
            } else {
                JOptionPane.showMessageDialog(this, result.optString("result", "Token inválido"), "Error", JOptionPane.ERROR_MESSAGE);
            }

        } catch (Exception err) {
            // Any exception ends up here and leaves isAuth unchanged.
            SwingUtil.showError(this, err);
        }
        finally {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

    }

    /**
     * Clears the flag locally without calling the API, and the model keeps its old isAuth until
     * commitColleague runs.
     */
    private void btnSignOutActionPerformed(ActionEvent evt) {
        isAuth = false;
        updateComponent();
    }

    private void jLabel5MouseClicked(MouseEvent evt) {
        Sys.openUrl("https://vendor-portal.example/dashboard/settings");
    }

    /**
     * Opens the help page for cloud sync in the browser.
     */
    private void jLabel8MouseClicked(MouseEvent evt) {
        Sys.openUrl("https://help-center.example/sync-guide/#cloud");
    }

    /**
     * When signed in, the tokens cannot be edited and only Sign Out is visible, so the stored
     * tokens stay the ones that passed sign-in until the user signs out.
     */
    void updateComponent() {
        btnSignIn.setVisible(!isAuth);
        btnSignOut.setVisible(isAuth);
        txtIdToken.setEditable(!isAuth);
        txtSecretToken.setEditable(!isAuth);
        lblAbout.setVisible(!isAuth);
    }

    @Override
    public JComponent reloadColleague() {
        // Creates a Cloud object when the profile has none, so both the fields here and a later
        // commitColleague have something to read and write.
        SyncProfile model = this.mediator.getModel();
        if (model.cloud == null)
            model.cloud = new Cloud();

        // A null token clears the field, because JTextComponent.setText treats null as empty.
        txtIdToken.setText(model.cloud.idToken);
        txtSecretToken.setText(model.cloud.secretToken);

        // Taken from the stored profile, so a profile that was signed in before opens in the
        // locked, signed-in state.
        isAuth = model.cloud.isAuth;
        updateComponent();
        return this;
    }

    @Override
    public void commitColleague() {
        SyncProfile model = this.mediator.getModel();
        if (model.cloud == null)
            model.cloud = new Cloud();

        // Trimmed before storing, so surrounding spaces typed around a token never reach the
        // profile.
        model.cloud.idToken = txtIdToken.getText().trim();
        model.cloud.secretToken = txtSecretToken.getText().trim();
        model.cloud.isAuth = this.isAuth;
    }

    private JButton btnSignIn;
    private JButton btnSignOut;
    private JPanel centerPanel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel8;
    private JLabel lblAbout;
    private JPanel topPanel;
    private JTextField txtIdToken;
    private JTextField txtSecretToken;

    /**
     * Checks the ID field before the secret field and stops at the first empty one, so at most one
     * error marker is shown at a time.
     */
    private boolean loginFormIsValid() {
        errorProvider.clear();

        if (Strings.isEmpty(txtIdToken.getText())) {
            errorProvider.setError(txtIdToken, Lang.get("validation.required", ""));
            return false;
        }

        if (Strings.isEmpty(txtSecretToken.getText())) {
            errorProvider.setError(txtSecretToken, Lang.get("validation.required", ""));
            return false;
        }

        return true;
    }

    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();

        if (!isAuth)
            errorProvider.setError(btnSignIn, Lang.get("validation.requires_login"));

        return isAuth;
    }

    @Override
    public boolean isColleagueVisible() {
        // The page takes part in the dialog only when the profile's destination is CLOUD, and the
        // check runs against the current model each time it is called.
        SyncProfile model = this.mediator.getModel();
        return model.destinationType == SyncProfile.Destination.CLOUD;
    }
}
