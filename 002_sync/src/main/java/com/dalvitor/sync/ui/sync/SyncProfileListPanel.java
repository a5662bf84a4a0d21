/*
 * Shows the saved sync profiles in a list, streams colored log lines into a text pane, and lets
 * the user start or stop the shared SyncProfileService and create, edit, delete, import or export
 * profiles. The constructor builds the widgets, attaches the list renderer and model, then
 * subscribes to service and log events. Service start and stop events call updateComponent, which
 * switches the buttons and reloads the list through updateList and updateListOrFaild. That reload
 * reads every profile from the JSON store and writes the result into both the service's
 * syncProfiles and the list model, so the two always match after a reload. Profile dialogs are
 * built fresh by createSyncProfileDialog, and the list is reloaded when they close.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.RoundedBorder;
import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.json.JsonDao;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.service.FileWatcherError;
import com.dalvitor.sync.service.SyncProfileService;
import com.dalvitor.sync.ui.MainFrame;
import com.dalvitor.sync.ui.TabPanel;
import com.dalvitor.sync.ui.log.T2bLog;
import com.dalvitor.sync.utils.Log;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

/**
 * Classe principale, onde ficam os serviços listados.
 */
public class SyncProfileListPanel extends javax.swing.JPanel implements TabPanel {

  /**
   * The service is a singleton shared with the rest of the program; updateListOrFaild replaces its
   * syncProfiles contents, so what the service runs is whatever this panel last loaded.
   */
  public final SyncProfileService services = SyncProfileService.getInstance();

  /**
   * Backing model of listView; it is cleared and refilled on each reload, in the same order as
   * services.syncProfiles.
   */
  private DefaultListModel<SyncProfile> listModel = new DefaultListModel();

  public SyncProfileListPanel() {
    // Must run first: every widget field is null until initComponents assigns it, and the lines
    // below use them.
    initComponents();

    // Para não ficar colindo no canto.
    jScrollPane2.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(6, 8, 2, 8, Color.white),
        new RoundedBorder(20)));

    // listViewMousePressed casts the renderer back to SyncProfileListItem to test for the options
    // area, so changing the renderer type here breaks that cast.
    listView.setCellRenderer(new SyncProfileListItem());
    listView.setModel(listModel);

    // Precisamos acessar o método updateComponent quando alguns eventos ocorrem.
    registerReceivers();
  }

  /**
   * Called once, from the constructor; the listeners stay bound to this panel, so calling it again
   * would register duplicates and each log line would be appended twice.
   */
  private void registerReceivers() {
    Log.d("SyncProfileListPanel.registerReceivers");

    Events.onError(evt -> {
      // The cast assumes the error event value is a FileWatcherError; any other value type raises
      // ClassCastException inside the listener. The service is stopped only when the error sets
      // stopService.
      FileWatcherError e = (FileWatcherError) evt.getValue();
      e.printStackTrace();
      if (e.stopService) {
        services.stop();
      }
    });

    // Start and stop events both refresh the same way, so button states follow the service's real
    // running state rather than the button that was clicked.
    Events.onServicesStarted(evt -> {
      updateComponent();
    });

    Events.onServicesStoped(evt -> {
      updateComponent();
    });

    T2bLog.addListener(evt -> {
      T2bLog log = (T2bLog) evt.getValue();

      // Text is appended in the color of its log type; SUCCESS and ERROR entries get an extra
      // newline in the LOG color, leaving a blank line that separates finished blocks.
      T2bLog.appendToPane(txtLogs, log.toString(), log.type.color);
      if (log.type == T2bLog.Type.SUCCESS || log.type == T2bLog.Type.ERROR) {
        T2bLog.appendToPane(txtLogs, "\n", T2bLog.Type.LOG.color);
      }

      // Limita os logs a 100000 caracteres.
      StyledDocument doc = txtLogs.getStyledDocument();
      // Trimming happens after every append. Example: a document of 100250 characters gives excess
      // 250, so the oldest 250 characters at offset 0 are removed and 100000 remain.
      int excess = doc.getLength() - 100000;
      if (excess > 0) {
        try {
          // Offset 0 with a positive length no larger than the document is in range, so the
          // exception is not expected here and is ignored.
          doc.remove(0, excess);
        } catch (BadLocationException e) {
        }
      }
    });
  }

  /**
   * Builds every widget, popup menu and layout; each listener only forwards to a named handler
   * method, so behavior changes belong in those handlers.
   */
  @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    newServicePopupMenu = new javax.swing.JPopupMenu();
    menuItemCreateService = new javax.swing.JMenuItem();
    separatorImport = new javax.swing.JPopupMenu.Separator();
    menuItemImportTemplateWeb = new javax.swing.JMenuItem();
    menuItemImporTemplateFile = new javax.swing.JMenuItem();
    morePopupMenu = new javax.swing.JPopupMenu();
    menuItemExport = new javax.swing.JMenuItem();
    listViewPopupMenu = new javax.swing.JPopupMenu();
    menuItemTitleObject = new javax.swing.JMenuItem();
    menuItemEditObject = new javax.swing.JMenuItem();
    menuItemDeleteObject = new javax.swing.JMenuItem();
    topPanel = new javax.swing.JPanel();
    btnAdd = new javax.swing.JButton();
    btnMore = new javax.swing.JButton();
    jLabel1 = new javax.swing.JLabel();
    jScrollPane2 = new javax.swing.JScrollPane();
    // Tracks the viewport width only while the text fits; when the preferred width exceeds the
    // parent width it returns false, so long log lines scroll horizontally instead of wrapping.
    // Example: preferred 900 px in a 600 px viewport gives false.
    txtLogs = new javax.swing.JTextPane() {
      public boolean getScrollableTracksViewportWidth() {
        return getUI().getPreferredSize(this).width <= getParent().getSize().width;
      }
    };
    centerPanel = new javax.swing.JPanel();
    jScrollPane1 = new javax.swing.JScrollPane();
    listView = new javax.swing.JList();
    lefPanel = new javax.swing.JPanel();
    btnPanel = new javax.swing.JPanel();
    btnStart = new javax.swing.JButton();
    btnStop = new javax.swing.JButton();

    // All visible texts come from this resource bundle; a missing key throws
    // MissingResourceException while the panel is being built.
    java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string"); // NOI18N
    menuItemCreateService.setText(bundle.getString("SyncProfileListPanel.menuItemCreateService.text")); // NOI18N
    menuItemCreateService.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    menuItemCreateService.setMargin(new java.awt.Insets(6, 10, 6, 10));
    menuItemCreateService.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        menuItemCreateServiceActionPerformed(evt);
      }
    });
    newServicePopupMenu.add(menuItemCreateService);
    newServicePopupMenu.add(separatorImport);

    menuItemImportTemplateWeb.setText(bundle.getString("SyncProfileListPanel.menuItemImportTemplateWeb.text")); // NOI18N
    // Starts disabled and is never enabled in this class, so its handler is not reachable from the
    // menu.
    menuItemImportTemplateWeb.setEnabled(false);
    menuItemImportTemplateWeb.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    menuItemImportTemplateWeb.setMargin(new java.awt.Insets(6, 10, 6, 10));
    menuItemImportTemplateWeb.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        menuItemImportTemplateWebActionPerformed(evt);
      }
    });
    newServicePopupMenu.add(menuItemImportTemplateWeb);

    menuItemImporTemplateFile.setText(bundle.getString("SyncProfileListPanel.menuItemImporTemplateFile.text")); // NOI18N
    menuItemImporTemplateFile.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
    menuItemImporTemplateFile.setMargin(new java.awt.Insets(6, 10, 6, 10));
    menuItemImporTemplateFile.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        menuItemImporTemplateFileActionPerformed(evt);
      }
    });
    newServicePopupMenu.add(menuItemImporTemplateFile);

    menuItemExport.setText(bundle.getString("SyncProfileListPanel.menuItemExport.text")); // NOI18N
    menuItemExport.setMargin(new java.awt.Insets(6, 10, 6, 10));
    menuItemExport.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        menuItemExportActionPerformed(evt);
      }
    });
    morePopupMenu.add(menuItemExport);

    // Disabled item used as a header; listViewMousePressed sets its text to the clicked profile's
    // name just before the popup is shown.
    menuItemTitleObject.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
    menuItemTitleObject.setText(bundle.getString("SyncProfileListPanel.menuItemTitleObject.text")); // NOI18N
    menuItemTitleObject.setEnabled(false);
    listViewPopupMenu.add(menuItemTitleObject);

    menuItemEditObject.setText(bundle.getString("SyncProfileListPanel.menuItemEditObject.text")); // NOI18N
    menuItemEditObject.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        menuItemEditObjectActionPerformed(evt);
      }
    });
    listViewPopupMenu.add(menuItemEditObject);

    menuItemDeleteObject.setText(bundle.getString("SyncProfileListPanel.menuItemDeleteObject.text")); // NOI18N
    menuItemDeleteObject.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        menuItemDeleteObjectActionPerformed(evt);
      }
    });
    listViewPopupMenu.add(menuItemDeleteObject);

    setBackground(new java.awt.Color(255, 255, 255));
    setLayout(new java.awt.BorderLayout());

    topPanel.setBackground(new java.awt.Color(237, 240, 242));
    topPanel.setOpaque(false);

    btnAdd.setBackground(new java.awt.Color(39, 191, 206));
    btnAdd.setForeground(new java.awt.Color(255, 255, 255));
    btnAdd.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/plus_24_light.png"))); // NOI18N
    btnAdd.setText(bundle.getString("SyncProfileListPanel.btnAdd.text")); // NOI18N
    btnAdd.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnAddActionPerformed(evt);
      }
    });

    btnMore.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/ic_action_more_dark.png"))); // NOI18N
    btnMore.setText(bundle.getString("SyncProfileListPanel.btnMore.text")); // NOI18N
    btnMore.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnMoreActionPerformed(evt);
      }
    });

    jLabel1.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
    jLabel1.setText(bundle.getString("SyncProfileListPanel.jLabel1.text")); // NOI18N

    txtLogs.setBackground(new java.awt.Color(250, 250, 250));
    txtLogs.setFont(new java.awt.Font("Consolas", 0, 14)); // NOI18N
    txtLogs.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(java.awt.event.MouseEvent evt) {
        txtLogsMousePressed(evt);
      }
    });
    jScrollPane2.setViewportView(txtLogs);

    GroupLayout topPanelLayout = new GroupLayout(topPanel);
    topPanel.setLayout(topPanelLayout);
    topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, topPanelLayout.createSequentialGroup()
                            .addGap(10, 10, 10)
                            .addComponent(jLabel1)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 327, Short.MAX_VALUE)
                            .addComponent(btnMore)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(btnAdd)
                            .addGap(8, 8, 8))
                    .addGroup(topPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(jScrollPane2)
                            .addContainerGap())
    );
    // The log pane has a fixed height of 114 px above the row holding the title and the add and
    // more buttons.
    topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(topPanelLayout.createSequentialGroup()
                            .addGap(6, 6, 6)
                            .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addGroup(topPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                    .addComponent(jLabel1)
                                    .addComponent(btnMore)
                                    .addComponent(btnAdd))
                            .addGap(4, 4, 4))
    );

    add(topPanel, java.awt.BorderLayout.PAGE_START);

    centerPanel.setBackground(new java.awt.Color(237, 240, 242));
    centerPanel.setOpaque(false);
    // CardLayout with one card simply makes the list's scroll pane fill the center area.
    centerPanel.setLayout(new java.awt.CardLayout());

    jScrollPane1.setBorder(null);

    // Single selection matters: the edit and delete handlers act on getSelectedValue, the one
    // profile last clicked.
    listView.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    listView.setVisibleRowCount(20);
    listView.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(java.awt.event.MouseEvent evt) {
        listViewMousePressed(evt);
      }
    });
    jScrollPane1.setViewportView(listView);

    centerPanel.add(jScrollPane1, "card2");

    add(centerPanel, java.awt.BorderLayout.CENTER);

    lefPanel.setOpaque(false);
    // An empty 5 px strip used only as a left margin.
    lefPanel.setPreferredSize(new java.awt.Dimension(5, 439));

    GroupLayout lefPanelLayout = new GroupLayout(lefPanel);
    lefPanel.setLayout(lefPanelLayout);
    lefPanelLayout.setHorizontalGroup(
            lefPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGap(0, 5, Short.MAX_VALUE)
    );
    lefPanelLayout.setVerticalGroup(
            lefPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGap(0, 439, Short.MAX_VALUE)
    );

    add(lefPanel, java.awt.BorderLayout.WEST);

    btnPanel.setOpaque(false);

    btnStart.setFont(new java.awt.Font("Helvetica Neue", 0, 16)); // NOI18N
    btnStart.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/play_24.png"))); // NOI18N
    btnStart.setText(bundle.getString("SyncProfileListPanel.btnStart.text")); // NOI18N
    btnStart.setIconTextGap(10);
    btnStart.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnStartActionPerformed(evt);
      }
    });

    btnStop.setFont(new java.awt.Font("Helvetica Neue", 0, 16)); // NOI18N
    btnStop.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/stop_24.png"))); // NOI18N
    btnStop.setText(bundle.getString("SyncProfileListPanel.btnStop.text")); // NOI18N
    // Disabled until updateComponent sees the service running; btnStart and btnStop are then kept
    // in opposite states.
    btnStop.setEnabled(false);
    btnStop.setIconTextGap(10);
    btnStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnStopActionPerformed(evt);
      }
    });

    GroupLayout btnPanelLayout = new GroupLayout(btnPanel);
    btnPanel.setLayout(btnPanelLayout);
    btnPanelLayout.setHorizontalGroup(
            btnPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, btnPanelLayout.createSequentialGroup()
                            .addContainerGap(266, Short.MAX_VALUE)
                            .addComponent(btnStop)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(btnStart)
                            .addContainerGap())
    );
    btnPanelLayout.setVerticalGroup(
            btnPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(btnPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(btnPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                    .addComponent(btnStop)
                                    .addComponent(btnStart))
                            .addContainerGap())
    );

    add(btnPanel, java.awt.BorderLayout.PAGE_END);
  }// </editor-fold>//GEN-END:initComponents

  private void btnAddActionPerformed(ActionEvent evt) {
    // Opens the popup directly below the button: x 0 and y equal to the button's height place it
    // at its lower left corner.
    newServicePopupMenu.show(btnAdd, 0, btnAdd.getHeight());
  }

  private void btnMoreActionPerformed(ActionEvent evt) {
    // Same placement as the add menu, below the more button.
    morePopupMenu.show(btnMore, 0, btnMore.getHeight());
  }

  // Para abrir o dialogo de log com mais espaço.
  private void txtLogsMousePressed(MouseEvent evt) {
    // Only a double click opens the larger log view; single clicks pass through to the pane as
    // usual.
    if (evt.getClickCount() == 2) {
      JTextPane area = new JTextPane();
      area.setFont(txtLogs.getFont());
      // The dialog's pane shares txtLogs' document instead of copying it, so it shows the whole
      // log, including lines appended while it is open, and the trimming applies to it too.
      area.setDocument(txtLogs.getDocument());
      area.setCaretPosition(0);

      JScrollPane jsp = new JScrollPane();
      jsp.setViewportView(area);

      JPanel panel = new JPanel(new CardLayout());
      panel.add(jsp);

      JDialog dialog = new JDialog();
      // Being modal, setVisible blocks until the dialog closes, which is why the cleanup lines
      // after it run only once the user closes the window.
      dialog.setModal(true);
      dialog.setSize(890, 725);
      dialog.setContentPane(panel);
      dialog.setTitle("LOG");
      dialog.setLocationRelativeTo(this.getRootPane());
      dialog.setVisible(true);
      // Once closed, the view leaves the shared log document and the window is released.
      area.setDocument(new DefaultStyledDocument());
      dialog.dispose();
    }
  }

  private void listViewMousePressed(MouseEvent evt) {
    // While the service runs, enableProfileButtons disables the list, and this check makes clicks
    // on it do nothing.
    if (!evt.getComponent().isEnabled()) {
      return;
    }

    int index = listView.locationToIndex(evt.getPoint());
    // locationToIndex returns the nearest cell even for empty space below the last row; the bounds
    // check limits actions to clicks inside a cell. Example: with three profiles, a click below
    // them returns index 2 but the bounds test fails.
    if (index != -1 && listView.getCellBounds(index, index).contains(evt.getPoint())) {
      listView.setSelectedIndex(index);

      SyncProfile model = listModel.getElementAt(index);

      if (SwingUtilities.isLeftMouseButton(evt)) {
        SyncProfileListItem listCellRenderer = (SyncProfileListItem) listView.getCellRenderer();

        // A left click on the cell's options area opens the same menu as a right click; anywhere
        // else on the cell it opens the editor directly.
        if (listCellRenderer.isOptionsPressed(listView, evt.getPoint())) {
          menuItemTitleObject.setText(model.name);
          listViewPopupMenu.show(listView, evt.getX(), evt.getY());
        } else {
          edit(model);
        }
      } else if (SwingUtilities.isRightMouseButton(evt)) {
        menuItemTitleObject.setText(model.name);
        listViewPopupMenu.show(listView, evt.getX(), evt.getY());
      }
    }
  }

  private void btnStartActionPerformed(ActionEvent evt) {
    services.start();
  }

  private void btnStopActionPerformed(ActionEvent evt) {
    services.stop();
  }

  /**
   * Each call builds a new modal dialog and registers its colleague panels in this order;
   * SyncProfileDialog coordinates them, so a new settings panel has to be added here to appear.
   */
  private SyncProfileDialog createSyncProfileDialog(Frame parent) {
    SyncProfileDialog dialogMediator = new SyncProfileDialog(parent, true);
    dialogMediator.addColleague(new NameServicePanel(dialogMediator));
    dialogMediator.addColleague(new DatabaseTypePanel(dialogMediator));
    dialogMediator.addColleague(new SyncFilePanel(dialogMediator));
    dialogMediator.addColleague(new SyncFileColumnMappingPanel(dialogMediator));
    dialogMediator.addColleague(new DatabaseSourcePanel(dialogMediator));
    dialogMediator.addColleague(new DatabaseQueryPanel(dialogMediator));
    dialogMediator.addColleague(new DatabaseColumnMappingPanel(dialogMediator));
    dialogMediator.addColleague(new DestinationTypePanel(dialogMediator));
    dialogMediator.addColleague(new GoogleDriveSettingsPanel(dialogMediator));
    dialogMediator.addColleague(new CloudSettingsPanel(dialogMediator));
    dialogMediator.addColleague(new SMPCloudSettingsPanel(dialogMediator));

    return dialogMediator;
  }

  private void menuItemCreateServiceActionPerformed(ActionEvent evt) {
    MainFrame mainFrame = MainFrame.getInstance();
    SyncProfileDialog dialog = createSyncProfileDialog(mainFrame);

    // showDialog reports whether the user confirmed; only then is the panel refreshed, and it uses
    // updateComponent, which also reapplies button states.
    if (dialog.showDialog(mainFrame)) {
      updateComponent();
    }
  }

  private void menuItemImportTemplateWebActionPerformed(ActionEvent evt) {

  }

  private void menuItemImporTemplateFileActionPerformed(ActionEvent evt) {
    ImportProfileDialog dialog = new ImportProfileDialog(MainFrame.getInstance(), true);
    // The list is reloaded only when the import dialog reports success.
    if (dialog.showDialog(this.getRootPane())) {
      updateList();
    }
  }

  private void menuItemDeleteObjectActionPerformed(ActionEvent evt) {
    try {
      // Relies on the selection that listViewMousePressed set before showing the popup. The
      // profile is deleted from the JSON store first, then the list and the service's profiles are
      // reloaded from the store.
      SyncProfile object = (SyncProfile) listView.getSelectedValue();
      if (object != null) {
        JsonDao<SyncProfile> dao = JsonDB.getDao(SyncProfile.class);
        dao.delete(object);
        updateList();
      }
    } catch (Exception e) {
      // Any failure in the lookup, delete or reload is shown in an error dialog instead of
      // propagating out of the menu action.
      SwingUtil.showError(this, e);
    }
  }

  private void menuItemEditObjectActionPerformed(ActionEvent evt) {
    SyncProfile object = (SyncProfile) listView.getSelectedValue();
    if (object != null) {
      edit(object);
    }
  }

  private void menuItemExportActionPerformed(ActionEvent evt) {

    MainFrame mainFrame = MainFrame.getInstance();
    ExportProfileDialog dialog = new ExportProfileDialog(mainFrame, true);
    if (dialog.showDialog(mainFrame)) {

    }
  }

  /**
   * Opens the profile dialog already filled with the given profile, then reloads from the store
   * whatever the result, so the list never keeps showing stale edits.
   */
  void edit(SyncProfile model) {
    MainFrame mainFrame = MainFrame.getInstance();

    SyncProfileDialog dialog = createSyncProfileDialog(mainFrame);
    dialog.setModel(model);

    if (dialog.showDialog(mainFrame)) {
      updateList();
    } else {
      // Se der errado, atualiza a lista também
      updateList();
    }
  }

  // <editor-fold defaultstate="collapsed" desc="Variables Declaration">//GEN-BEGIN:variables
  private javax.swing.JButton btnAdd;
  private javax.swing.JPanel btnPanel;
  private javax.swing.JButton btnMore;
  private javax.swing.JButton btnStart;
  private javax.swing.JButton btnStop;
  private javax.swing.JPanel centerPanel;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JPanel lefPanel;
  private javax.swing.JList listView;
  private javax.swing.JPopupMenu listViewPopupMenu;
  private javax.swing.JMenuItem menuItemCreateService;
  private javax.swing.JMenuItem menuItemDeleteObject;
  private javax.swing.JMenuItem menuItemEditObject;
  private javax.swing.JMenuItem menuItemExport;
  private javax.swing.JMenuItem menuItemImporTemplateFile;
  private javax.swing.JMenuItem menuItemImportTemplateWeb;
  private javax.swing.JMenuItem menuItemTitleObject;
  private javax.swing.JPopupMenu morePopupMenu;
  private javax.swing.JPopupMenu newServicePopupMenu;
  private javax.swing.JPopupMenu.Separator separatorImport;
  private javax.swing.JPanel topPanel;
  private javax.swing.JTextPane txtLogs;
  // End of variables declaration//GEN-END:variables

  @Override
  public void updateComponent() {
    Log.d("ServiceListPanel.updateComponent");

    // While running, starting again and changing profiles are both blocked; when stopped, the
    // reverse holds.
    if (services.isRun()) {
      btnStart.setEnabled(false);
      btnStop.setEnabled(true);
      enableProfileButtons(false);
    } else {
      btnStart.setEnabled(true);
      btnStop.setEnabled(false);
      enableProfileButtons(true);
    }

    // Atualize essa lista.
    updateList();
  }

  /**
   * Also disables btnAdd, which is the only way to reach the create and import menu items; btnMore
   * stays enabled but its export item is disabled.
   */
  void enableProfileButtons(boolean b) {
    btnAdd.setEnabled(b);
    menuItemExport.setEnabled(b);
    menuItemEditObject.setEnabled(b);
    menuItemDeleteObject.setEnabled(b);
    listView.setEnabled(b);
  }

  // Esse método, permite que varios catchs possam ser usados de uma
  // vez so
  private void updateListOrFaild() throws Exception {
    Log.d("ServiceListPanel.updateListOrFaild");

    // Descarta o cache para ler os perfis salvos.
    JsonDao<SyncProfile> dao = JsonDB.getDao(SyncProfile.class);
    dao.invalidateCache();
    // all() returns the profiles as read from the store after the cache was dropped.
    List<SyncProfile> objects = dao.all();
    // Reverses that list in place before display. Example: a store order of A, B, C is shown as C,
    // B, A.
    Collections.reverse(objects);

    // The service list is cleared and refilled first, and the model is then built from it, so list
    // rows and service profiles stay in the same order.
    services.syncProfiles.clear();
    services.syncProfiles.addAll(objects);
    listModel.clear();
    for (SyncProfile model : services.syncProfiles) {
      listModel.addElement(model);
    }
  }

  private void updateList() {
    // Wraps the reload so any failure becomes an error dialog; the method itself never throws.
    Log.d("ServiceListPanel.updateList");

    try {
      // Aguarde, pode está lento.
      setCursor(new Cursor(Cursor.WAIT_CURSOR));

      // Aqui, pode ser que alguma falha possa acontecer
      updateListOrFaild();

    } catch (Exception e) {
      // The cursor is restored before the modal error dialog opens, so it does not show the wait
      // cursor while the user reads the error.
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      SwingUtil.showError(this, e);
      return;
    } finally {
      // Sempre restaura o cursor.
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

  }
}
