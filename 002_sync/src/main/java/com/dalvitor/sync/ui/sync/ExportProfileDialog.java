/*
 * Loads every stored profile into a checkable list when built, lets the user check some or all of
 * them, and on export asks for a save location and writes the checked ones as one JSON array. The
 * select-all box, the export handler's check and exportTo all read the same list model, through
 * getCheckedProfiles for the last two. showDialog resets the result flag, waits while a modal
 * dialog is shown and returns true only if a file was written before it closed. The static helper
 * is also used by the import dialog with that dialog's own list model.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.CheckableListModel;
import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.json.JsonMapper;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Writes the checked profiles to a JSON file: an array of SyncProfile, the form ImportProfileDialog
 * reads. Secret fields stay encrypted as they are stored.
 */
public class ExportProfileDialog extends JDialog {

    /**
     * A profile in a checked list, shown by its name.
     */
    record Item(SyncProfile profile) {
        @Override
        public String toString() {
            // Two spaces separate the name from the type in brackets: a profile "Sales" whose
            // sgbdType name is "X" reads "Sales  (X)". With no sgbdType only the name shows.
            return profile.name + (profile.sgbdType == null ? "" : "  (" + profile.sgbdType.name + ")");
        }
    }

    /**
     * Holds one Item per stored profile, in the order the DAO returned them, together with the
     * check state of each row.
     */
    private final CheckableListModel<Item> listModel = new CheckableListModel<>();
    private final ErrorProvider errorProvider = new ErrorProvider();
    /**
     * Set only after a successful write; showDialog reads it once the dialog has closed.
     */
    private boolean resultOk;

    public ExportProfileDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must come after initComponents, which is where listView is created.
        listModel.configureList(listView);
        // When loading fails, the error is shown and the dialog stays open with no rows, or only
        // the rows added before the failure. Exporting then stops at the select-an-option error.
        try {
            for (SyncProfile profile : JsonDB.getDao(SyncProfile.class).all())
                listModel.addElement(new Item(profile));
        } catch (Exception e) {
            SwingUtil.showError(parent, e);
        }
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = SyncProfileDialog.BUNDLE;
        listView = new JList<>();
        ckSelectAll = new JCheckBox(bundle.getString("ExportProfileDialog.ckSelectAll.text"));
        btnExport = new JButton(bundle.getString("ExportProfileDialog.btnExport.text"));
        btnCancel = new JButton(bundle.getString("ExportProfileDialog.btnCancel.text"));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("ExportProfileDialog.title"));
        ckSelectAll.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        ckSelectAll.addItemListener(evt -> listModel.checkAll(ckSelectAll.isSelected()));
        btnExport.addActionListener(evt -> btnExportActionPerformed());
        btnCancel.addActionListener(evt -> dispose());
        buttonPanel.add(btnCancel);
        buttonPanel.add(btnExport);

        getContentPane().add(ckSelectAll, BorderLayout.PAGE_START);
        getContentPane().add(new JScrollPane(listView), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
        setSize(520, 420);
    }

    /**
     * The checked profiles, in list order.
     */
    static List<SyncProfile> getCheckedProfiles(CheckableListModel<Item> listModel) {
        List<SyncProfile> profiles = new ArrayList<>();
        // Walks by index so the result keeps list order. An empty or fully unchecked model gives
        // an empty list, never null.
        for (int i = 0; i < listModel.getSize(); i++)
            if (listModel.isChecked(i))
                profiles.add(listModel.get(i).profile());
        return profiles;
    }

    private void btnExportActionPerformed() {
        errorProvider.clear();
        // The check runs before the file chooser opens, so no file is chosen or written when
        // nothing is checked.
        if (getCheckedProfiles(listModel).isEmpty()) {
            errorProvider.setError(listView, Lang.get("validation.select_an_option", ""));
            return;
        }
        JFileChooser chooser = FileManager.newChooser(null);
        chooser.setFileFilter(new FileNameExtensionFilter("JSON", "json"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        // On a write failure the error is shown, resultOk stays false and the dialog stays open so
        // another location can be picked.
        try {
            exportTo(FileManager.getSelectedFileWithExtension(chooser));
            resultOk = true;
            dispose();
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    /**
     * Written as an array so each element keeps the SyncProfile type.
     */
    void exportTo(File file) throws IOException {
        // toArray with a zero-length array lets the call allocate an array of the right size and
        // type.
        JsonMapper.getInstance().writeObject(file, getCheckedProfiles(listModel).toArray(new SyncProfile[0]));
    }

    public boolean showDialog(Component component) {
        // Reset on each showing so a later call cannot report an earlier export.
        resultOk = false;
        setLocationRelativeTo(component);
        setVisible(true);
        return resultOk;
    }

    private JButton btnCancel;
    private JButton btnExport;
    private JCheckBox ckSelectAll;
    private JList<Item> listView;
}
