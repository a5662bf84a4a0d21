/*
 * A Swing settings tab that edits the web print service options kept in AppData and switches the
 * WebPrintService singleton on and off. updateComponent copies the stored values and the service's
 * live state into the widgets and enables or disables them. save does the reverse: it copies the
 * widgets into AppData and persists them, showing an error dialog on failure. The start switch
 * saves and then starts, or stops, the service. The Save button restarts a running service only
 * when its port has changed. Both directions work on the one AppData object held in a field, so
 * the widgets and that object stay in step only through these two methods.
 */
package com.dalvitor.sync.ui.webapi;

import com.dalvitor.sync.ui.UI;
import com.dalvitor.sync.components.HintTextFieldUI;
import com.dalvitor.sync.lib.printer.LabelPrintExecutor;
import com.dalvitor.sync.ui.TabPanel;
import com.dalvitor.sync.service.WebPrintService;
import com.dalvitor.sync.storage.AppData;
import com.dalvitor.sync.utils.Sys;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import juno.util.Convert;

import org.apache.commons.lang3.SystemUtils;

public class WebApiPanel extends JPanel implements TabPanel {
    /**
     * The AppData instance is fetched once when the panel is built. save writes into it and
     * updateComponent reads from it, so both act on the same object for the panel's whole life.
     */
    private final AppData appData = AppData.get();

    private JButton btnReset;
    private JButton btnSave;
    private JComboBox<String> cbCodePage;
    private JCheckBox chckAutoRun;
    private JCheckBox chckHardwareAcceleration;
    private JCheckBox chckStart;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel linkPort;
    private JLabel linkSport;
    private JTextField txtFilter;
    private JTextField txtPort;
    private JTextField txtSport;

    /**
     * initComponents must run first because every widget field is null until it creates them. The
     * hint UI and the switch styling below assume those widgets already exist.
     */
    public WebApiPanel() {
        initComponents();
        // The hint text is installed as the field's UI delegate, so the hint shows while the field
        // is empty, including after btnReset clears it.
        txtFilter.setUI(new HintTextFieldUI("4barcode, zebra, tsc, bixolon"));

        UI.setupSwitch(chckStart);
        UI.setupSwitch(chckAutoRun);
        UI.setupSwitch(chckHardwareAcceleration);
    }

    /**
     * Creates every widget, loads their texts from the string bundle under keys of the form
     * "WebApiPanel.<field>.text", wires the listeners and lays out a fixed label column beside the
     * inputs. Initial texts such as the port fields come from the bundle, and updateComponent
     * overwrites them.
     */
    @SuppressWarnings({"unchecked", "Convert2Diamond"})
    private void initComponents() {
        jLabel2 = new JLabel();
        chckStart = new JCheckBox();
        txtPort = new JTextField();
        chckAutoRun = new JCheckBox();
        chckHardwareAcceleration = new JCheckBox();
        jLabel3 = new JLabel();
        cbCodePage = new JComboBox<>();
        jLabel4 = new JLabel();
        txtFilter = new JTextField();
        btnSave = new JButton();
        btnReset = new JButton();
        jLabel1 = new JLabel();
        jLabel5 = new JLabel();
        txtSport = new JTextField();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        linkPort = new JLabel();
        linkSport = new JLabel();

        setBackground(new Color(255, 255, 255));

        jLabel2.setFont(new Font("Helvetica Neue", 1, 18)); // NOI18N
        // One bundle lookup serves every label. ResourceBundle.getString throws
        // MissingResourceException for an absent key, which would abort panel construction.
        ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string"); // NOI18N
        jLabel2.setText(bundle.getString("WebApiPanel.jLabel2.text")); // NOI18N

        // An ActionListener fires only on a user click, not on setSelected. So updateComponent and
        // btnReset can change this switch without starting or stopping the service.
        chckStart.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                chckStartActionPerformed(evt);
            }
        });

        txtPort.setText(bundle.getString("WebApiPanel.txtPort.text")); // NOI18N

        chckAutoRun.setSelected(true);
        // An ItemListener, unlike the ActionListener above, also fires on programmatic setSelected
        // calls such as those in updateComponent and btnReset.
        chckAutoRun.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                chckAutoRunItemStateChanged(evt);
            }
        });

        chckHardwareAcceleration.setSelected(true);

        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText(bundle.getString("WebApiPanel.jLabel3.text")); // NOI18N

        // Editable, so the user may type a charset name that is not in the list. save stores
        // whatever is shown through toString, without checking it.
        cbCodePage.setEditable(true);
        cbCodePage.setModel(new DefaultComboBoxModel<>(new String[]{"UTF-8", "ISO-8859-1", "ISO-8859-15", "UTF-16", "US-ASCII", "Windows-1252", "Cp1252", "GB2312", "GB18030"}));

        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText(bundle.getString("WebApiPanel.jLabel4.text")); // NOI18N

        btnSave.setText(bundle.getString("WebApiPanel.btnSave.text")); // NOI18N
        btnSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });

        btnReset.setText(bundle.getString("WebApiPanel.btnReset.text")); // NOI18N
        btnReset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnResetActionPerformed(evt);
            }
        });

        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText(bundle.getString("WebApiPanel.jLabel1.text")); // NOI18N

        jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel5.setText(bundle.getString("WebApiPanel.jLabel5.text")); // NOI18N

        txtSport.setText(bundle.getString("WebApiPanel.txtSport.text")); // NOI18N

        jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel6.setText(bundle.getString("WebApiPanel.jLabel6.text")); // NOI18N

        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel7.setText(bundle.getString("WebApiPanel.jLabel7.text")); // NOI18N

        jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel8.setText(bundle.getString("WebApiPanel.jLabel8.text")); // NOI18N

        // Both link labels use the same icon and a hand cursor to look clickable. The click is
        // handled on mousePressed rather than mouseClicked.
        linkPort.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/link_24.png"))); // NOI18N
        linkPort.setText(bundle.getString("WebApiPanel.linkPort.text")); // NOI18N
        linkPort.setCursor(new Cursor(Cursor.HAND_CURSOR));
        linkPort.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                linkPortMousePressed(evt);
            }
        });

        linkSport.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/link_24.png"))); // NOI18N
        linkSport.setText(bundle.getString("WebApiPanel.linkSport.text")); // NOI18N
        linkSport.setCursor(new Cursor(Cursor.HAND_CURSOR));
        linkSport.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                linkSportMousePressed(evt);
            }
        });

        // Horizontally there are 20px side margins and a 170px label column. cbCodePage is fixed
        // at 224px, while txtFilter stretches with the panel width. The trailing zero-to-max gap
        // keeps the other rows at their preferred widths, pinned to the left.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                .addComponent(jLabel4, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                                                .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                                        .addGap(3, 3, 3)
                                                        .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)))
                                        .addGap(10, 10, 10)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(cbCodePage, GroupLayout.PREFERRED_SIZE, 224, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(txtFilter, GroupLayout.DEFAULT_SIZE, 634, Short.MAX_VALUE)))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabel2)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGap(4, 4, 4)
                                                        .addComponent(btnSave)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(btnReset))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                        .addComponent(chckStart))
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                                                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                                .addComponent(chckAutoRun, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                                                .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                                .addComponent(chckHardwareAcceleration)))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                                                        .addGap(10, 10, 10)
                                                        .addComponent(txtPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(linkPort))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                        .addComponent(txtSport, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(linkSport)))
                                        .addGap(0, 0, Short.MAX_VALUE)))
                        .addGap(20, 20, 20))
        );
        // Vertically the rows run: title, start switch, port, secure port, auto-run, hardware
        // acceleration, code page, filter. A flexible gap of at least 220px then pushes the Save
        // and Reset row to the bottom, and that row is aligned on the text baseline.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(30, 30, 30)
                        .addComponent(jLabel2)
                        .addGap(51, 51, 51)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(chckStart)
                                .addComponent(jLabel6))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(txtPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel1)
                                .addComponent(linkPort))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(txtSport, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel5)
                                .addComponent(linkSport))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(jLabel7)
                                .addComponent(chckAutoRun))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(chckHardwareAcceleration)
                                .addComponent(jLabel8))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(cbCodePage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel3))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(txtFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel4))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 220, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnSave)
                                .addComponent(btnReset))
                        .addGap(18, 18, 18))
        );
    }

    /**
     * Turning the switch on saves first and starts the service only if save returned true.
     * updateComponent then runs in every case and sets the switch from isAlive. So if saving or
     * starting fails, the switch falls back to off and the fields are disabled again.
     */
    private void chckStartActionPerformed(ActionEvent evt) {
        if (chckStart.isSelected()) {
            if (save()) {
                WebPrintService httpServer = WebPrintService.getInstance();
                httpServer.start();
            }
            updateComponent();
        } else {
            // Stopping does not save. Any unsaved edits in the fields are replaced by the stored
            // values when updateComponent reloads from appData.
            WebPrintService httpServer = WebPrintService.getInstance();
            httpServer.stop();
            updateComponent();
        }
    }

    private void chckAutoRunItemStateChanged(ItemEvent evt) {

    }

    /**
     * Example: the service is listening on 9100 and the user saves 9200, so the service is stopped
     * and started again on the new setting. If the service reports -1, or the port is unchanged,
     * nothing is restarted. Changes to the secure port, filter or code page alone therefore never
     * trigger a restart here.
     */
    private void btnSaveActionPerformed(ActionEvent evt) {
        if (save()) {
            // The port is parsed again from the text field here, not read back from appData after
            // save.
            int newPort = Convert.toInt(this.txtPort.getText());
            WebPrintService httpServer = WebPrintService.getInstance();

            // The comparison uses the port the running server reports, so it reflects what is
            // actually bound rather than the previously saved setting. The code treats -1 as no
            // active port.
            int activeHttpPort = httpServer.webPrintServer
                    .getActiveHttpPort();
            if (activeHttpPort != -1 && activeHttpPort != newPort) {
                httpServer.stop();
                httpServer.start();
            }
        }
    }

    /**
     * Only fills the widgets with defaults: nothing is written to appData until save runs.
     * Selecting chckStart here does not fire its ActionListener, so the service is neither started
     * nor stopped. The code page comes from the printer executor's constant, not from the combo's
     * first entry.
     */
    private void btnResetActionPerformed(ActionEvent evt) {
        txtPort.setText("9100");
        txtSport.setText("9101");
        chckAutoRun.setSelected(true);
        chckHardwareAcceleration.setSelected(true);
        txtFilter.setText("");
        chckStart.setSelected(true);
        cbCodePage.setSelectedItem(LabelPrintExecutor.DEFAULT_CODE_PAGE);
    }

    private void linkPortMousePressed(MouseEvent evt) {
        Sys.openUrl("http://localhost:" + txtPort.getText());
    }

    private void linkSportMousePressed(MouseEvent evt) {
        Sys.openUrl("https://localhost:" + txtSport.getText());
    }

    /**
     * Copies each widget into appData and then persists it. Any exception, including one from
     * guardarOrFail, is caught, its message is shown in a dialog and false is returned. Callers
     * use that boolean to decide whether to start or restart the service. The fields are assigned
     * before persisting, so after a failure appData still holds the new values in memory.
     */
    public boolean save() {
        try {
            appData.webAutoRun = chckAutoRun.isSelected();
            // Port texts are converted with 9100 and 9101 passed as fallbacks, matching the values
            // btnReset fills in.
            appData.webPrintPort = Convert.toInt(txtPort.getText(), 9100);
            appData.webPrintSafetyPort = Convert.toInt(txtSport.getText(), 9101);
            appData.webIsHardwareAcceleration = chckHardwareAcceleration.isSelected();
            appData.webFilterPrinter = txtFilter.getText();
            // If the editable combo has no selected item, getSelectedItem returns null and this
            // throws. The catch below turns that into a dialog, and save returns false.
            appData.webCodePage = cbCodePage.getSelectedItem().toString();
            appData.guardarOrFail();
            return true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this.getRootPane(), e.getMessage());
            return false;
        }
    }

    /**
     * Reloads every field from appData, then sets the start switch from the service's real state,
     * and lastly enables or disables the inputs based on that switch. The order matters because
     * the enable checks read chckStart after it has been synced.
     */
    @Override
    public void updateComponent() {
        chckAutoRun.setSelected(appData.webAutoRun);
        txtPort.setText(String.valueOf(appData.webPrintPort));
        txtSport.setText(String.valueOf(appData.webPrintSafetyPort));
        chckHardwareAcceleration.setSelected(appData.webIsHardwareAcceleration);
        cbCodePage.setSelectedItem(appData.webCodePage);
        txtFilter.setText(appData.webFilterPrinter);

        WebPrintService httpServer = WebPrintService.getInstance();
        // setSelected does not fire the switch's ActionListener, so syncing it here cannot loop
        // back into a start or stop.
        chckStart.setSelected(httpServer.isAlive());

        // While the service is stopped, the port, secure port, links, switches and filter are
        // disabled. cbCodePage and the Save and Reset buttons are not touched here.
        txtPort.setEnabled(chckStart.isSelected());
        linkPort.setEnabled(chckStart.isSelected());
        txtSport.setEnabled(chckStart.isSelected());
        linkSport.setEnabled(chckStart.isSelected());

        chckAutoRun.setEnabled(chckStart.isSelected());
        chckHardwareAcceleration.setEnabled(chckStart.isSelected());
        // The hardware acceleration switch and its label are shown only on macOS or Linux. On
        // other systems they are hidden, but save still stores the switch's current value.
        chckHardwareAcceleration.setVisible(SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX);
        jLabel8.setVisible(chckHardwareAcceleration.isVisible());

        jLabel3.setEnabled(chckStart.isSelected());
        txtFilter.setEnabled(chckStart.isSelected());
    }


}
