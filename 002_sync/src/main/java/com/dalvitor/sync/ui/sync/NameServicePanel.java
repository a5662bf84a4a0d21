/*
 * Collects the profile's name and its AppType. There is one toggle button per enum constant, all
 * in a single button group, so at most one type is selected. reloadColleague copies the model into
 * the controls, isValidateColleague requires both values, and commitColleague writes them back.
 * The step is shown for every profile. The EnumMap links each AppType to its button: by key when
 * loading, and by scanning for the selected button when reading.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.model.SyncProfile.AppType;
import com.dalvitor.sync.utils.Lang;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import juno.util.Strings;

import net.miginfocom.swing.MigLayout;

/**
 * First wizard step: the service name and the application the data is meant for. Both mapping
 * steps build their target columns from appType.
 */
public class NameServicePanel extends JPanel implements PanelColleague<SyncProfile> {
    private final ErrorProvider errorProvider = new ErrorProvider();
    private final DialogMediator<SyncProfile> mediator;
    /**
     * An EnumMap iterates in declaration order, and the button group keeps at most one button
     * selected, so the scan finds at most one match.
     */
    private final Map<AppType, JToggleButton> appTypeButtons = new EnumMap<>(AppType.class);

    public NameServicePanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
    }

    private void initComponents() {
        lblTitle = new JLabel(SyncProfileDialog.BUNDLE.getString("NameServicePanel.lblTitle.text"));
        lblDesc = new JLabel(SyncProfileDialog.BUNDLE.getString("NameServicePanel.lblDesc.text"));
        txtName = new JTextField();
        btnGroupAppType = new ButtonGroup();
        appTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        centerPanel = new JPanel(new MigLayout("wrap 1, insets 40", "[grow]"));

        setLayout(new BorderLayout());
        add(SyncProfileDialog.createHeader(lblTitle, lblDesc, "https://help.example/sync-guide/#service-name"), BorderLayout.PAGE_START);

        appTypePanel.setOpaque(false);
        // One button per constant, in declaration order, so a new AppType gets its button here
        // with no other change.
        for (AppType appType : AppType.values()) {
            JToggleButton button = new JToggleButton(appType.name);
            button.setMargin(new Insets(8, 8, 8, 8));
            btnGroupAppType.add(button);
            appTypePanel.add(button);
            appTypeButtons.put(appType, button);
        }

        centerPanel.setBackground(new Color(255, 255, 255));
        centerPanel.add(SyncProfileDialog.createLabel("NameServicePanel.lblName.text"));
        centerPanel.add(txtName, "growx");
        centerPanel.add(SyncProfileDialog.createLabel("NameServicePanel.lblAppType.text"), "gaptop 20");
        centerPanel.add(appTypePanel);
        add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * Returns null until the user, or reloadColleague, picks a type.
     */
    private AppType getSelectedAppType() {
        for (Map.Entry<AppType, JToggleButton> entry : appTypeButtons.entrySet())
            if (entry.getValue().isSelected())
                return entry.getKey();
        return null;
    }

    @Override
    public JComponent reloadColleague() {
        SyncProfile model = mediator.getModel();
        txtName.setText(model.name);
        // A model with no appType leaves the buttons unchanged, so a new profile starts with none
        // selected.
        if (model.appType != null)
            appTypeButtons.get(model.appType).setSelected(true);
        return this;
    }

    @Override
    public void commitColleague() {
        SyncProfile model = mediator.getModel();
        // Trimmed, so "  Sales " is stored as "Sales"; validation has already rejected blank
        // names.
        model.name = txtName.getText().trim();
        // When nothing is selected the write is skipped and the model keeps its previous appType.
        if (getSelectedAppType() != null)
            model.appType = getSelectedAppType();
    }

    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();
        // The name is checked first, so a blank name hides the missing-type error until the name
        // is filled in.
        if (Strings.isBlank(txtName.getText())) {
            errorProvider.setError(txtName, Lang.get("validation.required", ""));
            return false;
        }
        if (getSelectedAppType() == null) {
            errorProvider.setError(appTypePanel, Lang.get("validation.select_an_option", ""));
            return false;
        }
        return true;
    }

    @Override
    public boolean isColleagueVisible() {
        // Shown whatever the service or destination type.
        return true;
    }

    private JPanel appTypePanel;
    private ButtonGroup btnGroupAppType;
    private JPanel centerPanel;
    private JLabel lblDesc;
    private JLabel lblTitle;
    private JTextField txtName;
}
