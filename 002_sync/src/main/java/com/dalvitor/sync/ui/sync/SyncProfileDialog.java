/*
 * Runs a step-by-step editor over one shared SyncProfile. showDialog prepares the model, then
 * displays the first visible colleague's view in the content panel. Each Next validates and
 * commits the current step, then moves to the next visible step or, on the last one, saves through
 * the JsonDB DAO and closes. Colleagues must be added before showDialog, and at least one must be
 * visible; otherwise showStep receives -1 and colleagues.get throws. The fields current and
 * resultOk carry state between the button handlers.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.Sys;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * Wizard that creates or edits a SyncProfile. Each colleague is one step; the steps shown are the
 * ones whose isColleagueVisible() is true once the step before has been committed.
 */
public class SyncProfileDialog extends JDialog implements DialogMediator<SyncProfile> {

    /**
     * Package-private so TriggerDialog and the step panels read their captions from the same
     * bundle.
     */
    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");

    /**
     * List order is step order: index i is the i-th step, whether or not it is currently visible.
     */
    private final List<PanelColleague<SyncProfile>> colleagues = new ArrayList<>();
    private SyncProfile model;
    /**
     * Stays -1 until showStep runs, and afterwards always indexes the colleague on screen.
     */
    private int current = -1;
    /**
     * Set to true only after a successful save.
     */
    private boolean resultOk;

    public SyncProfileDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        contentPanel = new JPanel(new BorderLayout());
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        btnBack = new JButton(BUNDLE.getString("SyncProfileDialog.btnBack.text"));
        btnNext = new JButton(BUNDLE.getString("SyncProfileDialog.btnNext.text"));
        btnCancel = new JButton(BUNDLE.getString("SyncProfileDialog.btnCancel.text"));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(BUNDLE.getString("SyncProfileDialog.title"));

        btnBack.addActionListener(evt -> btnBackActionPerformed());
        btnNext.addActionListener(evt -> btnNextActionPerformed());
        btnCancel.addActionListener(evt -> btnCancelActionPerformed());
        buttonPanel.add(btnCancel);
        buttonPanel.add(btnBack);
        buttonPanel.add(btnNext);

        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
        // Enter triggers Next, or Save on the last step.
        getRootPane().setDefaultButton(btnNext);
        setSize(950, 720);
    }

    @Override
    public SyncProfile getModel() {
        return model;
    }

    /**
     * Edits the given profile in place; the caller reloads the list from disk after a cancel.
     */
    public void setModel(SyncProfile model) {
        this.model = model;
    }

    @SafeVarargs
    @Override
    public final void addColleague(PanelColleague<SyncProfile>... subPanelColleague) {
        // Appends in the order given, so repeated calls add later steps; passing the same
        // colleague twice makes it two steps.
        colleagues.addAll(Arrays.asList(subPanelColleague));
    }

    /**
     * Shows the first step and blocks until the dialog closes. True when the profile was saved.
     */
    public boolean showDialog(Component parent) {
        // A fresh SyncProfile is used when no model was set, so the dialog can also create a
        // profile.
        if (model == null)
            model = new SyncProfile();
        // Read before the first save: export folders, Drive credentials, sync file names.
        if (model.uuid == null)
            model.uuid = UUID.randomUUID().toString();
        // Reset here so a reused dialog does not report an earlier save.
        resultOk = false;
        showStep(nextVisible(-1));
        setLocationRelativeTo(parent);
        setVisible(true);
        return resultOk;
    }

    /**
     * Scans forward from the step after from, for example with three steps and step 1 hidden,
     * nextVisible(0) returns 2; -1 means none remain.
     */
    private int nextVisible(int from) {
        for (int i = from + 1; i < colleagues.size(); i++)
            if (colleagues.get(i).isColleagueVisible())
                return i;
        return -1;
    }

    /**
     * Mirror of nextVisible, scanning backward; -1 means the step on screen is the first visible
     * one.
     */
    private int previousVisible(int from) {
        for (int i = from - 1; i >= 0; i--)
            if (colleagues.get(i).isColleagueVisible())
                return i;
        return -1;
    }

    private void showStep(int index) {
        // Updated first so the Back and Save state computed below refer to the new step.
        current = index;
        // The wait cursor covers reloadColleague, and the finally block restores the default
        // cursor even if the reload throws.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            JComponent view = colleagues.get(index).reloadColleague();
            contentPanel.removeAll();
            contentPanel.add(view, BorderLayout.CENTER);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // The component tree changed, so layout and paint must be redone for the new view to
        // appear.
        contentPanel.revalidate();
        contentPanel.repaint();
        // Back is disabled on the first visible step.
        btnBack.setEnabled(previousVisible(current) != -1);
        colleagueChanged();
    }

    /**
     * The button reads Save only when no step follows the one on screen.
     */
    @Override
    public void colleagueChanged() {
        // For example, on the last visible step nextVisible returns -1, so the Save caption is
        // chosen.
        btnNext.setText(BUNDLE.getString(nextVisible(current) == -1 ? "SyncProfileDialog.btnSave.text" : "SyncProfileDialog.btnNext.text"));
    }

    /**
     * Validates and commits the step on screen; the next step is chosen after the commit, since the
     * commit may change which steps apply. With none left, the profile is saved.
     */
    private void btnNextActionPerformed() {
        PanelColleague<SyncProfile> colleague = colleagues.get(current);
        // An invalid step stays on screen with nothing committed.
        if (!colleague.isValidateColleague())
            return;
        colleague.commitColleague();
        int next = nextVisible(current);
        if (next != -1) {
            showStep(next);
            return;
        }
        try {
            // On failure the error is shown and the dialog stays open on the last step, so the
            // user can retry and resultOk remains false.
            JsonDB.getDao(SyncProfile.class).save(model);
        } catch (Exception e) {
            SwingUtil.showError(this, e);
            return;
        }
        resultOk = true;
        dispose();
    }

    /**
     * Keeps what was typed (without validating it) and goes to the previous step.
     */
    private void btnBackActionPerformed() {
        colleagues.get(current).commitColleague();
        int previous = previousVisible(current);
        if (previous != -1)
            showStep(previous);
    }

    private void btnCancelActionPerformed() {
        // Commits already made by earlier steps stay in the model.
        resultOk = false;
        dispose();
    }

    /**
     * Dark header shared by the wizard steps: title, description and a help link.
     */
    static JPanel createHeader(JLabel lblTitle, JLabel lblDesc, String helpUrl) {
        JPanel topPanel = new JPanel();
        JLabel lblHelp = new JLabel();
        topPanel.setBackground(new Color(35, 47, 52));

        lblTitle.setFont(new Font("Segoe UI", 1, 18)); // NOI18N
        lblTitle.setForeground(new Color(204, 204, 204));
        lblDesc.setFont(new Font("Segoe UI", 0, 16)); // NOI18N
        lblDesc.setForeground(new Color(204, 204, 204));

        lblHelp.setForeground(new Color(204, 204, 204));
        // The icon is loaded from the classpath, so the image must be packaged with the classes.
        lblHelp.setIcon(new ImageIcon(SyncProfileDialog.class.getResource("/com/dalvitor/sync/assets/img/help_blue_16.png"))); // NOI18N
        lblHelp.setText(BUNDLE.getString("SyncProfileDialog.lblHelp.text"));
        lblHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblHelp.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Each header gets its own listener bound to the helpUrl passed in.
                Sys.openUrl(helpUrl);
            }
        });

        GroupLayout topPanelLayout = new GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        // The title stretches to push the help link to the right edge, and the description sits
        // alone on the row below, indented 30 pixels.
        topPanelLayout.setHorizontalGroup(
                topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(topPanelLayout.createSequentialGroup()
                                .addGap(30, 30, 30)
                                .addComponent(lblDesc)
                                .addContainerGap(30, Short.MAX_VALUE))
                        .addGroup(topPanelLayout.createSequentialGroup()
                                .addGap(14, 14, 14)
                                .addComponent(lblTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblHelp)
                                .addGap(14, 14, 14))
        );
        // Title and help link share a baseline, and the description follows with 14-pixel margins
        // above and below.
        topPanelLayout.setVerticalGroup(
                topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(topPanelLayout.createSequentialGroup()
                                .addGap(14, 14, 14)
                                .addGroup(topPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblTitle)
                                        .addComponent(lblHelp))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblDesc)
                                .addGap(14, 14, 14))
        );
        return topPanel;
    }

    /**
     * Bold field caption with its text from the bundle.
     */
    static JLabel createLabel(String key) {
        JLabel label = new JLabel(BUNDLE.getString(key));
        label.setFont(new Font("Segoe UI", 1, 15)); // NOI18N
        return label;
    }

    private JButton btnBack;
    private JButton btnCancel;
    private JButton btnNext;
    private JPanel buttonPanel;
    private JPanel contentPanel;
}
