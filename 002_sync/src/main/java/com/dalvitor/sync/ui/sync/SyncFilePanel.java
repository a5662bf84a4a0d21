/*
 * Edits model.syncFile for file-based profiles. It covers the folder to scan, an optional file
 * name pattern, the allowed extensions, and whether processed files are deleted or renamed to a
 * new extension. It also covers a sample file for the column mapping and the charset, delimiter
 * and header switch used for CSV/TXT. reloadColleague creates syncFile when missing and copies it
 * into the controls; isValidateColleague checks the controls in screen order and stops at the
 * first error; commitColleague writes them back. reloadColleague must run first, since
 * commitColleague and the sample-file chooser read syncFile with no null check. The CSV options
 * panel is shown or hidden from syncFile as it stood at the last reload, and that visibility also
 * decides whether charset and delimiter are validated.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.model.SyncFile;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Lang;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import juno.util.Convert;
import juno.util.Strings;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard step for a file source: the folder watched, which files are taken, what happens to them
 * afterwards, a sample file for the column mapping and, for CSV/TXT, how the text is read.
 */
public class SyncFilePanel extends JPanel implements PanelColleague<SyncProfile> {
    private final ErrorProvider errorProvider = new ErrorProvider();
    /**
     * Source of the profile being edited; syncFile on its model is read and written directly.
     */
    private final DialogMediator<SyncProfile> mediator;

    public SyncFilePanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = SyncProfileDialog.BUNDLE;
        lblTitle = new JLabel(bundle.getString("SyncFilePanel.lblTitle.text"));
        lblDesc = new JLabel(bundle.getString("SyncFilePanel.lblDesc.text"));
        txtScanFolder = new JTextField();
        btnScanFolder = new JButton("...");
        ckScanByFileName = new JCheckBox(bundle.getString("SyncFilePanel.ckScanByFileName.text"));
        txtScanFileNamePattern = new JTextField();
        txtAllowedFileExtensions = new JTextField();
        rbtnChangeExt = new JRadioButton(bundle.getString("SyncFilePanel.rbtnChangeExt.text"));
        rbtnDelete = new JRadioButton(bundle.getString("SyncFilePanel.rbtnDelete.text"));
        btnGroupAction = new ButtonGroup();
        txtExtensionAfterProcessing = new JTextField();
        txtFileMapping = new JTextField();
        btnFileMapping = new JButton("...");
        // Only common names are listed. The box is made editable below so any charset name can be
        // typed, and isCharsetSupported then checks it.
        cbCharset = new JComboBox<>(new String[]{"ISO-8859-1", "UTF-8", "windows-1252", "US-ASCII", "UTF-16"});
        // The tab appears as the two characters backslash and t, because a real tab would not be
        // visible in the box. Reload and commit convert between the two forms.
        cbFieldDelimiter = new JComboBox<>(new String[]{",", ";", "|", "\\t"});
        ckFirstRecordAsHeader = new JCheckBox(bundle.getString("SyncFilePanel.ckFirstRecordAsHeader.text"));
        csvPanel = new JPanel(new MigLayout("insets 0, wrap 2", "[][grow]"));
        // hidemode 3 makes hidden components, such as csvPanel for Excel samples, take no space in
        // the grid.
        centerPanel = new JPanel(new MigLayout("wrap 3, insets 30 40 30 40, hidemode 3", "[][grow][]"));

        setLayout(new BorderLayout());
        add(SyncProfileDialog.createHeader(lblTitle, lblDesc, "https://help.example/sync-guide/#sync-file"), BorderLayout.PAGE_START);

        btnScanFolder.addActionListener(evt -> btnScanFolderActionPerformed());
        btnFileMapping.addActionListener(evt -> btnFileMappingActionPerformed());
        // The pattern field can be used only while scanning by name.
        ckScanByFileName.addItemListener(evt -> txtScanFileNamePattern.setEnabled(ckScanByFileName.isSelected()));
        // The new-extension field can be used only while the rename option is chosen.
        rbtnChangeExt.addItemListener(evt -> txtExtensionAfterProcessing.setEnabled(rbtnChangeExt.isSelected()));
        btnGroupAction.add(rbtnChangeExt);
        btnGroupAction.add(rbtnDelete);
        // Editable so values outside the lists can be entered; commit and validation read
        // getSelectedItem, which returns the typed text.
        cbCharset.setEditable(true);
        cbFieldDelimiter.setEditable(true);
        ckScanByFileName.setOpaque(false);
        rbtnChangeExt.setOpaque(false);
        rbtnDelete.setOpaque(false);
        ckFirstRecordAsHeader.setOpaque(false);

        csvPanel.setOpaque(false);
        csvPanel.add(SyncProfileDialog.createLabel("SyncFilePanel.lblCharset.text"));
        csvPanel.add(cbCharset, "w 200!");
        csvPanel.add(SyncProfileDialog.createLabel("SyncFilePanel.lblFieldDelimiter.text"));
        csvPanel.add(cbFieldDelimiter, "w 80!");
        csvPanel.add(ckFirstRecordAsHeader, "span 2");

        centerPanel.setBackground(new Color(255, 255, 255));
        centerPanel.add(SyncProfileDialog.createLabel("SyncFilePanel.lblScanFolder.text"));
        centerPanel.add(txtScanFolder, "growx");
        centerPanel.add(btnScanFolder);
        centerPanel.add(ckScanByFileName);
        centerPanel.add(txtScanFileNamePattern, "growx, wrap");
        centerPanel.add(SyncProfileDialog.createLabel("SyncFilePanel.lblAllowedFileExtensions.text"));
        centerPanel.add(txtAllowedFileExtensions, "growx, wrap");
        centerPanel.add(SyncProfileDialog.createLabel("SyncFilePanel.lblActionAfterProcessing.text"), "gaptop 15");
        centerPanel.add(rbtnChangeExt, "split 2, gaptop 15");
        centerPanel.add(txtExtensionAfterProcessing, "w 120!, wrap");
        // skip 1 moves past the label column, so the delete option sits under the rename option.
        centerPanel.add(rbtnDelete, "skip 1, wrap");
        centerPanel.add(SyncProfileDialog.createLabel("SyncFilePanel.lblFileMapping.text"), "gaptop 15");
        centerPanel.add(txtFileMapping, "growx, gaptop 15");
        centerPanel.add(btnFileMapping, "gaptop 15");
        // span 3 lets the CSV options use the full width of the three-column grid.
        centerPanel.add(csvPanel, "span 3, gaptop 15");
        add(centerPanel, BorderLayout.CENTER);
    }

    private void btnScanFolderActionPerformed() {
        // Only a chosen folder replaces the text; a null result leaves it as it was.
        File dir = FileManager.chooserDirectory(this, txtScanFolder.getText());
        if (dir != null)
            txtScanFolder.setText(dir.getAbsolutePath());
    }

    /**
     * The sample file is only read for the column preview; it should not sit in the scanned folder,
     * or the service takes it once started.
     */
    private void btnFileMappingActionPerformed() {
        // Reads the extensions from the model, not from the text field, so extensions typed since
        // the last commit do not affect the filter.
        String[] extensions = mediator.getModel().syncFile.parseAllowedExtensions();
        JFileChooser chooser = FileManager.newChooser(txtFileMapping.getText());
        // With no allowed extensions no filter is set and every file is listed. Extensions {"csv",
        // "txt"} give a filter named "csv, txt".
        if (extensions.length > 0)
            chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions), extensions));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            txtFileMapping.setText(chooser.getSelectedFile().getAbsolutePath());
    }

    @Override
    public JComponent reloadColleague() {
        SyncProfile model = mediator.getModel();
        if (model.syncFile == null)
            model.syncFile = new SyncFile();
        SyncFile syncFile = model.syncFile;
        txtScanFolder.setText(syncFile.scanFolder);
        ckScanByFileName.setSelected(syncFile.scanByFileName);
        txtScanFileNamePattern.setText(syncFile.scanFileNamePattern);
        // setSelected fires the item listener only when the state changes, so the enabled state is
        // set here directly as well.
        txtScanFileNamePattern.setEnabled(syncFile.scanByFileName);
        txtAllowedFileExtensions.setText(syncFile.allowedFileExtensions);
        rbtnChangeExt.setSelected(syncFile.actionAfterProcessing == SyncFile.ActionAfter.CHANGE_EXT);
        rbtnDelete.setSelected(syncFile.actionAfterProcessing == SyncFile.ActionAfter.DELETE);
        txtExtensionAfterProcessing.setText(syncFile.extensionAfterProcessing);
        // Set directly for the same reason. If neither action is stored, both options are
        // unselected and the field is disabled.
        txtExtensionAfterProcessing.setEnabled(rbtnChangeExt.isSelected());
        txtFileMapping.setText(syncFile.fileMapping);
        // A null charset clears the box's selection.
        cbCharset.setSelectedItem(syncFile.charset == null ? null : syncFile.charset.name());
        // A stored real tab is shown as the escaped list entry so that it matches an item in the
        // list.
        cbFieldDelimiter.setSelectedItem("\t".equals(syncFile.fieldDelimiter) ? "\\t" : syncFile.fieldDelimiter);
        ckFirstRecordAsHeader.setSelected(syncFile.firstRecordAsHeader);
        // Excel files ignore charset and delimiter.
        csvPanel.setVisible(syncFile.supportsCsvOrTxt());
        return this;
    }

    @Override
    public void commitColleague() {
        SyncFile syncFile = mediator.getModel().syncFile;
        syncFile.scanFolder = txtScanFolder.getText().trim();
        syncFile.scanByFileName = ckScanByFileName.isSelected();
        syncFile.scanFileNamePattern = txtScanFileNamePattern.getText().trim();
        syncFile.allowedFileExtensions = txtAllowedFileExtensions.getText().trim();
        // Anything other than delete is saved as CHANGE_EXT, including neither option chosen.
        syncFile.actionAfterProcessing = rbtnDelete.isSelected() ? SyncFile.ActionAfter.DELETE : SyncFile.ActionAfter.CHANGE_EXT;
        syncFile.extensionAfterProcessing = txtExtensionAfterProcessing.getText().trim();
        syncFile.fileMapping = txtFileMapping.getText().trim();
        // An unsupported or illegal name leaves the stored charset unchanged instead of letting
        // Charset.forName throw.
        if (isCharsetSupported())
            syncFile.charset = Charset.forName(Convert.toString(cbCharset.getSelectedItem()).trim());
        String delimiter = Convert.toString(cbFieldDelimiter.getSelectedItem());
        // The escaped entry becomes a real tab again. Any other text, such as ";", is stored as
        // read, with no trim.
        syncFile.fieldDelimiter = "\\t".equals(delimiter) ? "\t" : delimiter;
        syncFile.firstRecordAsHeader = ckFirstRecordAsHeader.isSelected();
    }

    private boolean isCharsetSupported() {
        // Charset.isSupported throws for an illegal name, such as "utf 8" with a space; the catch
        // turns that into false.
        try {
            return Charset.isSupported(Convert.toString(cbCharset.getSelectedItem()).trim());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();
        String required = Lang.get("validation.required", "");
        // Blank is tested before existence, so an empty field reports that it is required rather
        // than not found.
        if (Strings.isBlank(txtScanFolder.getText())) {
            errorProvider.setError(txtScanFolder, required);
            return false;
        }
        // The path must be an existing directory when validated; a path to a regular file fails
        // here.
        if (!new File(txtScanFolder.getText().trim()).isDirectory()) {
            errorProvider.setError(txtScanFolder, Lang.get("validation.file_not_found", ""));
            return false;
        }
        // The pattern is required only while scanning by name.
        if (ckScanByFileName.isSelected() && Strings.isBlank(txtScanFileNamePattern.getText())) {
            errorProvider.setError(txtScanFileNamePattern, required);
            return false;
        }
        if (Strings.isBlank(txtAllowedFileExtensions.getText())) {
            errorProvider.setError(txtAllowedFileExtensions, required);
            return false;
        }
        // The new extension is required only for the rename option; delete needs nothing more.
        if (rbtnChangeExt.isSelected() && Strings.isBlank(txtExtensionAfterProcessing.getText())) {
            errorProvider.setError(txtExtensionAfterProcessing, required);
            return false;
        }
        if (Strings.isBlank(txtFileMapping.getText())) {
            errorProvider.setError(txtFileMapping, required);
            return false;
        }
        // The sample must be an existing regular file because the column mapping step reads it for
        // its preview.
        if (!new File(txtFileMapping.getText().trim()).isFile()) {
            errorProvider.setError(txtFileMapping, Lang.get("validation.file_not_found", ""));
            return false;
        }
        // Charset and delimiter are checked only while the CSV panel is showing, so Excel samples
        // skip both checks.
        if (csvPanel.isVisible() && !isCharsetSupported()) {
            errorProvider.setError(cbCharset, Lang.get("validation.select_an_option", ""));
            return false;
        }
        // The delimiter is checked in its escaped form as shown in the box, before commit turns it
        // into a tab.
        if (csvPanel.isVisible() && Strings.isEmpty(Convert.toString(cbFieldDelimiter.getSelectedItem()))) {
            errorProvider.setError(cbFieldDelimiter, required);
            return false;
        }
        return true;
    }

    @Override
    public boolean isColleagueVisible() {
        // Shown only for SYNC_FILE services, the same test the column mapping step uses.
        return mediator.getModel().serviceType == SyncProfile.ServiceType.SYNC_FILE;
    }

    private ButtonGroup btnGroupAction;
    private JButton btnFileMapping;
    private JButton btnScanFolder;
    private JComboBox<String> cbCharset;
    private JComboBox<String> cbFieldDelimiter;
    private JPanel centerPanel;
    private JCheckBox ckFirstRecordAsHeader;
    private JCheckBox ckScanByFileName;
    private JPanel csvPanel;
    private JLabel lblDesc;
    private JLabel lblTitle;
    private JRadioButton rbtnChangeExt;
    private JRadioButton rbtnDelete;
    private JTextField txtAllowedFileExtensions;
    private JTextField txtExtensionAfterProcessing;
    private JTextField txtFileMapping;
    private JTextField txtScanFolder;
    private JTextField txtScanFileNamePattern;
}
