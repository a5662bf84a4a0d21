/*
 * Lets the user open a JSON file of profiles, shows them in a checkable list and saves the checked
 * ones through the SyncProfile DAO. Opening and importing are separate steps. loadFile replaces
 * the rows and checks them all. The import handler then reads the checks through
 * ExportProfileDialog.getCheckedProfiles and gives each profile a fresh random uuid before saving.
 * showDialog returns true only when every checked profile was saved and the dialog closed.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.CheckableListModel;
import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.json.JsonDao;
import com.dalvitor.sync.json.JsonMapper;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.ui.sync.ExportProfileDialog.Item;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Reads a file written by ExportProfileDialog and saves the checked profiles as new ones: each
 * gets a new uuid, so importing never replaces an existing profile. Google Drive profiles need a
 * new sign-in, as the credential belongs to the old uuid.
 */
public class ImportProfileDialog extends JDialog {
    /**
     * Empty until a file is loaded; each load replaces every row.
     */
    private final CheckableListModel<Item> listModel = new CheckableListModel<>();
    private final ErrorProvider errorProvider = new ErrorProvider();
    private boolean resultOk;

    /**
     * Unlike the export dialog, nothing is read when the dialog is built; the list stays empty
     * until a file is opened.
     */
    public ImportProfileDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        listModel.configureList(listView);
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = SyncProfileDialog.BUNDLE;
        listView = new JList<>();
        ckSelectAll = new JCheckBox(bundle.getString("ImportProfileDialog.ckSelectAll.text"));
        btnOpen = new JButton(bundle.getString("ImportProfileDialog.btnOpen.text"));
        btnImport = new JButton(bundle.getString("ImportProfileDialog.btnImport.text"));
        btnCancel = new JButton(bundle.getString("ImportProfileDialog.btnCancel.text"));
        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("ImportProfileDialog.title"));
        ckSelectAll.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        ckSelectAll.addItemListener(evt -> listModel.checkAll(ckSelectAll.isSelected()));
        btnOpen.addActionListener(evt -> btnOpenActionPerformed());
        btnImport.addActionListener(evt -> btnImportActionPerformed());
        btnCancel.addActionListener(evt -> dispose());
        topPanel.add(ckSelectAll, BorderLayout.CENTER);
        topPanel.add(btnOpen, BorderLayout.LINE_END);
        buttonPanel.add(btnCancel);
        buttonPanel.add(btnImport);

        getContentPane().add(topPanel, BorderLayout.PAGE_START);
        getContentPane().add(new JScrollPane(listView), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
        setSize(520, 420);
    }

    private void btnOpenActionPerformed() {
        JFileChooser chooser = FileManager.newChooser(null);
        chooser.setFileFilter(new FileNameExtensionFilter("JSON", "json"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try {
            // A file that fails to parse shows the error and leaves the current list as it was,
            // because readList runs before any row is removed.
            loadFile(chooser.getSelectedFile());
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    /**
     * Lists the profiles of the file, all checked.
     */
    void loadFile(File file) throws Exception {
        List<SyncProfile> profiles = JsonMapper.getInstance().readList(file, SyncProfile.class);
        // The check state and the rows are both reset before the new profiles are added and
        // checked.
        listModel.clearChecks();
        listModel.clear();
        for (SyncProfile profile : profiles)
            listModel.addElement(new Item(profile));
        // Keeps the select-all box in step with the rows. If the box was unchecked, this also
        // fires its item listener, which makes the same checkAll call.
        ckSelectAll.setSelected(true);
        listModel.checkAll(true);
    }

    private void btnImportActionPerformed() {
        errorProvider.clear();
        List<SyncProfile> profiles = ExportProfileDialog.getCheckedProfiles(listModel);
        // No file loaded, or nothing checked, gives an empty list and nothing is written.
        if (profiles.isEmpty()) {
            errorProvider.setError(listView, Lang.get("validation.select_an_option", ""));
            return;
        }
        try {
            JsonDao<SyncProfile> dao = JsonDB.getDao(SyncProfile.class);
            for (SyncProfile profile : profiles) {
                // The uuid is replaced on the loaded object itself. Loading the same file again,
                // or in a new dialog, gives new copies: a file of 3 profiles imported twice adds
                // 6.
                profile.uuid = UUID.randomUUID().toString();
                // If a save throws, profiles saved before it stay stored, the error is shown and
                // resultOk stays false.
                dao.save(profile);
            }
            resultOk = true;
            dispose();
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    public boolean showDialog(Component component) {
        // Reset on each showing so a later call cannot report an earlier import.
        resultOk = false;
        setLocationRelativeTo(component);
        setVisible(true);
        return resultOk;
    }

    private JButton btnCancel;
    private JButton btnImport;
    private JButton btnOpen;
    private JCheckBox ckSelectAll;
    private JList<Item> listView;
}
