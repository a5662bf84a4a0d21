/*
 * A wizard page that offers one toggle button per Destination value in a single ButtonGroup, plus
 * a file name field. Clicking a button writes the destination into the model at once and tells the
 * mediator, so the steps that follow can change before the page is committed. The file name is
 * written only by commitColleague. reloadColleague selects the button matching the model, and
 * validation requires both a selection and a non-blank name.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.model.SyncProfile.Destination;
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
 * Wizard step for where the data goes (Google Drive, the cloud, SMP Cloud or a local directory)
 * and the name of the file written there. The chosen destination decides which settings step
 * follows.
 */
public class DestinationTypePanel extends JPanel implements PanelColleague<SyncProfile> {
    private final ErrorProvider errorProvider = new ErrorProvider();
    private final DialogMediator<SyncProfile> mediator;
    /**
     * An EnumMap iterates in the order the constants are declared, so the buttons appear and are
     * scanned in that same order.
     */
    private final Map<Destination, JToggleButton> destinationButtons = new EnumMap<>(Destination.class);

    public DestinationTypePanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
    }

    private void initComponents() {
        lblTitle = new JLabel(SyncProfileDialog.BUNDLE.getString("DestinationTypePanel.lblTitle.text"));
        lblDesc = new JLabel(SyncProfileDialog.BUNDLE.getString("DestinationTypePanel.lblDesc.text"));
        txtDestinationFileName = new JTextField();
        btnGroupDestination = new ButtonGroup();
        destinationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        centerPanel = new JPanel(new MigLayout("wrap 1, insets 40", "[grow]"));

        setLayout(new BorderLayout());
        add(SyncProfileDialog.createHeader(lblTitle, lblDesc, "https://help.example/sync-guide/#destination"), BorderLayout.PAGE_START);

        destinationPanel.setOpaque(false);
        for (Destination destination : Destination.values()) {
            // The bundle key is built from the constant's name; for example, CLOUD reads
            // "DestinationTypePanel.btnCLOUD.text". A new constant needs a matching key, or
            // getString throws MissingResourceException.
            JToggleButton button = new JToggleButton(SyncProfileDialog.BUNDLE.getString("DestinationTypePanel.btn" + destination.name() + ".text"));
            button.setMargin(new Insets(8, 8, 8, 8));
            // Writes the model immediately instead of waiting for commit, so the mediator can pick
            // the next settings step from the new destination.
            button.addActionListener(evt -> {
                mediator.getModel().destinationType = destination;
                mediator.colleagueChanged();
            });
            // The group keeps at most one button selected. No button is selected until a click or
            // a reload.
            btnGroupDestination.add(button);
            destinationPanel.add(button);
            destinationButtons.put(destination, button);
        }
        // Only CLOUD gets an image, with its text centred below it; the other buttons show text
        // only.
        destinationButtons.get(Destination.CLOUD).setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/dalvitor_cloud_64.png"))); // NOI18N
        destinationButtons.get(Destination.CLOUD).setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        destinationButtons.get(Destination.CLOUD).setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        centerPanel.setBackground(new Color(255, 255, 255));
        centerPanel.add(SyncProfileDialog.createLabel("DestinationTypePanel.lblDestination.text"));
        centerPanel.add(destinationPanel);
        centerPanel.add(SyncProfileDialog.createLabel("DestinationTypePanel.lblFileName.text"), "gaptop 20");
        centerPanel.add(txtDestinationFileName, "growx");
        add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * Null only when no button has been selected yet, because a ButtonGroup cannot return to empty
     * through a click.
     */
    private Destination getSelectedDestination() {
        for (Map.Entry<Destination, JToggleButton> entry : destinationButtons.entrySet())
            if (entry.getValue().isSelected())
                return entry.getKey();
        return null;
    }

    @Override
    public JComponent reloadColleague() {
        SyncProfile model = mediator.getModel();
        // When the model has no destination, any earlier selection is left as it is.
        if (model.destinationType != null)
            destinationButtons.get(model.destinationType).setSelected(true);
        txtDestinationFileName.setText(model.destinationFileName);
        return this;
    }

    @Override
    public void commitColleague() {
        SyncProfile model = mediator.getModel();
        // With nothing selected, the model keeps its current destination instead of being set to
        // null.
        if (getSelectedDestination() != null)
            model.destinationType = getSelectedDestination();
        // Validation tests the untrimmed text with isBlank, so a name of only spaces is rejected
        // before an empty name could be stored here.
        model.destinationFileName = txtDestinationFileName.getText().trim();
    }

    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();
        if (getSelectedDestination() == null) {
            errorProvider.setError(destinationPanel, Lang.get("validation.select_an_option", ""));
            return false;
        }
        if (Strings.isBlank(txtDestinationFileName.getText())) {
            errorProvider.setError(txtDestinationFileName, Lang.get("validation.required", ""));
            return false;
        }
        return true;
    }

    @Override
    public boolean isColleagueVisible() {
        // This page is always part of the wizard, whatever the service type.
        return true;
    }

    /**
     * Assigned in initComponents, so they are null until the constructor's call to it has
     * finished.
     */
    private ButtonGroup btnGroupDestination;
    private JPanel centerPanel;
    private JPanel destinationPanel;
    private JLabel lblDesc;
    private JLabel lblTitle;
    private JTextField txtDestinationFileName;
}
