/*
 * Main application window: a left sidebar of clickable labels and a right content area that shows
 * one section panel at a time. All five section panels are built once with the frame and kept in a
 * map keyed by their class. Clicking a sidebar label goes through showPanel, which swaps that
 * panel into the card container and asks it to refresh. The frame is a lazily created single
 * instance, and its constructor must run initComponents before anything that touches the label
 * fields. Window closing and minimizing are forwarded to handlers that post a message through
 * Dock, with Windows-specific behavior.
 */
package com.dalvitor.sync.ui;

import com.dalvitor.sync.components.NavbarMenu;
import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.ui.printer.PrinterListPanel;
import com.dalvitor.sync.ui.settings.SettingsPanel;
import com.dalvitor.sync.ui.sync.SyncProfileListPanel;
import com.dalvitor.sync.ui.tools.ToolsPanel;
import com.dalvitor.sync.ui.webapi.WebApiPanel;
import com.dalvitor.sync.utils.ImageUtils;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Sys;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

import juno.util.Maps;

import org.apache.commons.lang3.SystemUtils;

public class MainFrame extends JFrame {

    /**
     * Holds the frame returned by getInstance; null until the first call.
     */
    private static MainFrame instance;

    /**
     * Every section panel is constructed here, at the moment the frame is constructed, and the
     * same instance is reused on each visit, so a panel keeps its state between switches. Keys are
     * the classes passed to showPanel, and each value must also be a Component, since showPanel
     * casts it before adding it.
     */
    private final Map<Class<?>, TabPanel> panels = Maps.of(
            SyncProfileListPanel.class, new SyncProfileListPanel(),
            PrinterListPanel.class, new PrinterListPanel(),
            ToolsPanel.class, new ToolsPanel(),
            SettingsPanel.class, new SettingsPanel(),
            WebApiPanel.class, new WebApiPanel()
    );

    /**
     * Order matters: initComponents creates the labels that the next three steps use. The title
     * and version text set here replace the bundle values that initComponents assigned, so the
     * final title is AppConfigs.APP_NAME.
     */
    private MainFrame() {
        initComponents();
        setTitle(AppConfigs.APP_NAME);
        setVersionLabel();
        configureNavbar();
    }

    private void setVersionLabel() {
        // Overwrites the bundle text from initComponents with "v" followed by the configured
        // version.
        lblVersion.setText("v" + AppConfigs.APP_VERSION);
    }

    private void configureNavbar() {
        // The five section labels form the highlighted navbar, listed in the same top-to-bottom
        // order as the sidebar layout.
        var navbar = new NavbarMenu.Builder()
                .selectedForeground(Color.decode("#27BFCE"))
                .foreground(Color.decode("#333129"))
                .items(lblServices, lblMyPrinters, lblTools, lblWebPrinting, lblConfig)
                .build();

        // Selecting lblServices matches the SyncProfileListPanel shown at the end of this method,
        // so the highlight and the visible panel agree at startup.
        navbar.setSelectedItem(lblServices);

        // The link labels get a navbar of their own whose selected and normal colors are equal, so
        // clicking one changes no color; the built object is not stored.
        new NavbarMenu.Builder()
                .selectedForeground(Color.decode("#333129"))
                .foreground(Color.decode("#333129"))
                .items(lblOurProducts, lblHelpCenter, lblAbout)
                .build();

        // Shows the first section; until this runs the card container is empty.
        showPanel(SyncProfileListPanel.class);
    }

    /**
     * Creates the frame on the first call and returns that same object afterwards, even after
     * formWindowIconified has disposed it, because the field is never cleared.
     */
    public static MainFrame getInstance() {
        if (instance == null) {
            instance = new MainFrame();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        tabsPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        lblServices = new javax.swing.JLabel();
        lblHelpCenter = new javax.swing.JLabel();
        lblAbout = new javax.swing.JLabel();
        lblConfig = new javax.swing.JLabel();
        lblVersion = new javax.swing.JLabel();
        lblOurProducts = new javax.swing.JLabel();
        lblWebPrinting = new javax.swing.JLabel();
        lblMyPrinters = new javax.swing.JLabel();
        lblTools = new javax.swing.JLabel();
        containerPanel = new javax.swing.JPanel();

        final ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");
        // Temporary title; the constructor replaces it with AppConfigs.APP_NAME right after this
        // method returns.
        setTitle(bundle.getString("MainFrame.title"));
        // getIconImage is overridden below, so this installs ImageUtils.iconImage16.
        setIconImage(getIconImage());
        // Both window events are forwarded to the private handlers further down.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            @Override
            public void windowIconified(java.awt.event.WindowEvent evt) {
                formWindowIconified(evt);
            }
        });

        // The 1 px right matte border separates the sidebar from the content area. The preferred
        // width of 230 fixes the sidebar width, because BorderLayout gives a WEST component its
        // preferred width.
        tabsPanel.setBackground(new java.awt.Color(239, 237, 229));
        tabsPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 0, 1, new java.awt.Color(233, 231, 223)));
        tabsPanel.setPreferredSize(new java.awt.Dimension(230, 691));

        // Images load from the classpath; if one is missing, getResource returns null and the
        // ImageIcon constructor throws, so the frame cannot be built.
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/logo_192.png"))); // NOI18N
        jLabel1.setText(bundle.getString("MainFrame.jLabel1.text")); // NOI18N

        // Each sidebar label below repeats this styling: bold 16-point Arial (style 1 is
        // Font.BOLD), the same text color, and empty padding of 4 px top and bottom and 12 px left
        // and right. A new label needs the same lines to match.
        lblServices.setFont(new java.awt.Font("Arial", 1, 16)); // NOI18N
        lblServices.setForeground(new java.awt.Color(51, 49, 41));
        lblServices.setText(bundle.getString("MainFrame.lblServices.text")); // NOI18N
        lblServices.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        // Navigation fires on mouse press, not on click, so the panel switches as soon as the
        // button goes down.
        lblServices.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblServicesMousePressed(evt);
            }
        });

        lblHelpCenter.setFont(new java.awt.Font("Arial", 1, 16)); // NOI18N
        lblHelpCenter.setForeground(new java.awt.Color(51, 49, 41));
        lblHelpCenter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/link_24.png"))); // NOI18N
        lblHelpCenter.setText(bundle.getString("MainFrame.lblHelpCenter.text")); // NOI18N
        lblHelpCenter.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        // Puts the text to the left of the link icon, so the icon trails the label text.
        lblHelpCenter.setHorizontalTextPosition(SwingConstants.LEFT);
        lblHelpCenter.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblHelpCenterMousePressed(evt);
            }
        });

        lblAbout.setFont(new java.awt.Font("Arial", 1, 16)); // NOI18N
        lblAbout.setForeground(new java.awt.Color(51, 49, 41));
        lblAbout.setText(bundle.getString("MainFrame.lblAbout.text")); // NOI18N
        lblAbout.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        lblAbout.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblAboutMousePressed(evt);
            }
        });

        lblConfig.setFont(new java.awt.Font("Arial", 1, 16)); // NOI18N
        lblConfig.setForeground(new java.awt.Color(51, 49, 41));
        lblConfig.setText(bundle.getString("MainFrame.lblConfig.text")); // NOI18N
        lblConfig.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        lblConfig.setHorizontalTextPosition(SwingConstants.LEFT);
        lblConfig.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblConfigMousePressed(evt);
            }
        });

        // The version label is plain Segoe UI in grey and has no listener; setVersionLabel
        // replaces its bundle text.
        lblVersion.setFont(new java.awt.Font("Segoe UI", 0, 16)); // NOI18N
        lblVersion.setForeground(new java.awt.Color(153, 153, 153));
        lblVersion.setText(bundle.getString("MainFrame.lblVersion.text")); // NOI18N
        lblVersion.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));

        lblOurProducts.setFont(new java.awt.Font("Arial", 1, 16)); // NOI18N
        lblOurProducts.setForeground(new java.awt.Color(51, 49, 41));
        lblOurProducts.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/link_24.png"))); // NOI18N
        lblOurProducts.setText(bundle.getString("MainFrame.lblOurProducts.text")); // NOI18N
        lblOurProducts.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        lblOurProducts.setHorizontalTextPosition(SwingConstants.LEFT);
        lblOurProducts.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblOurProductsMousePressed(evt);
            }
        });

        lblWebPrinting.setFont(new java.awt.Font("Arial", 1, 16)); // NOI18N
        lblWebPrinting.setForeground(new java.awt.Color(51, 49, 41));
        lblWebPrinting.setText(bundle.getString("MainFrame.lblWebPrinting.text")); // NOI18N
        lblWebPrinting.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        lblWebPrinting.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblWebPrintingMousePressed(evt);
            }
        });

        lblMyPrinters.setFont(new java.awt.Font("Arial", 1, 16)); // NOI18N
        lblMyPrinters.setForeground(new java.awt.Color(51, 49, 41));
        lblMyPrinters.setText(bundle.getString("MainFrame.lblMyPrinters.text")); // NOI18N
        lblMyPrinters.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        lblMyPrinters.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblMyPrintersMousePressed(evt);
            }
        });

        lblTools.setFont(new java.awt.Font("Arial", 1, 16)); // NOI18N
        lblTools.setForeground(new java.awt.Color(51, 49, 41));
        lblTools.setText(bundle.getString("MainFrame.lblTools.text")); // NOI18N
        lblTools.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        lblTools.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lblToolsMousePressed(evt);
            }
        });

        javax.swing.GroupLayout tabsPanelLayout = new javax.swing.GroupLayout(tabsPanel);
        tabsPanel.setLayout(tabsPanelLayout);
        // Horizontally, the section labels have maximum size Short.MAX_VALUE, so they stretch to
        // the sidebar's full width and the whole row is clickable. The logo and lblAbout keep
        // their preferred widths.
        tabsPanelLayout.setHorizontalGroup(
            tabsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tabsPanelLayout.createSequentialGroup()
                .addGroup(tabsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(tabsPanelLayout.createSequentialGroup()
                        .addGroup(tabsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(tabsPanelLayout.createSequentialGroup()
                                .addGap(17, 17, 17)
                                .addComponent(jLabel1))
                            .addGroup(tabsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblAbout)))
                        .addGap(0, 14, Short.MAX_VALUE))
                    .addGroup(tabsPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(tabsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblServices, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblHelpCenter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblConfig, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(tabsPanelLayout.createSequentialGroup()
                                .addComponent(lblVersion)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(lblOurProducts, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblWebPrinting, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblMyPrinters, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblTools, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Vertically, the logo sits 10 px from the top and the section labels are 6 px apart. The
        // gap before lblAbout is at least 211 px and can grow without limit, which pushes lblAbout
        // and lblVersion to the bottom edge as the window gets taller.
        tabsPanelLayout.setVerticalGroup(
            tabsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tabsPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(jLabel1)
                .addGap(20, 20, 20)
                .addComponent(lblServices)
                .addGap(6, 6, 6)
                .addComponent(lblMyPrinters)
                .addGap(6, 6, 6)
                .addComponent(lblTools)
                .addGap(6, 6, 6)
                .addComponent(lblWebPrinting)
                .addGap(6, 6, 6)
                .addComponent(lblConfig)
                .addGap(6, 6, 6)
                .addComponent(lblOurProducts)
                .addGap(6, 6, 6)
                .addComponent(lblHelpCenter)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 211, Short.MAX_VALUE)
                .addComponent(lblAbout)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblVersion)
                .addGap(10, 10, 10))
        );

        getContentPane().add(tabsPanel, BorderLayout.WEST);

        containerPanel.setBackground(new java.awt.Color(255, 255, 255));
        // CardLayout shows the first child added; because showPanel keeps only one child, that
        // child is the one visible.
        containerPanel.setLayout(new java.awt.CardLayout());
        getContentPane().add(containerPanel, BorderLayout.CENTER);

        // setSize must come before setLocationRelativeTo(null), which centers the window on the
        // screen using its current size.
        setSize(new java.awt.Dimension(987, 750));
        setLocationRelativeTo(null);
    }

    @Override
    public Image getIconImage() {
        return ImageUtils.iconImage16;
    }

    private void lblServicesMousePressed(java.awt.event.MouseEvent evt) {
        // Same target as the startup panel chosen in configureNavbar.
        showPanel(SyncProfileListPanel.class);
    }

    private void lblHelpCenterMousePressed(java.awt.event.MouseEvent evt) {
        // Opens a fixed help address through Sys.openUrl; unlike lblOurProducts, this address is
        // written here rather than read from AppConfigs.
        Sys.openUrl("https://help.vendor.example");
    }

    private void lblAboutMousePressed(java.awt.event.MouseEvent evt) {
        // A new AboutDialog owned by this frame is created on every press, and the frame is also
        // passed to showDialog.
        var dialog = new AboutDialog(this, true);
        if (dialog.showDialog(this)) {

        }
    }

    private void lblConfigMousePressed(java.awt.event.MouseEvent evt) {
        showPanel(SettingsPanel.class);
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        // Only on Windows does closing post the message; on other systems this handler does
        // nothing.
        if (SystemUtils.IS_OS_WINDOWS) {
            Dock.get().displayMessage(
                    AppConfigs.APP_NAME, Lang.get("window.closing"));
        }
    }

    private void formWindowIconified(java.awt.event.WindowEvent evt) {
        // On Windows, minimizing disposes the frame, which hides it and releases its native
        // resources. The instance field still points to it, so getInstance hands back this same
        // frame, which can be shown again. On every system the message is then posted.
        if (SystemUtils.IS_OS_WINDOWS) {
            dispose();
        }
        Dock.get().displayMessage(
                AppConfigs.APP_NAME, Lang.get("window.closing"));
    }

    private void lblOurProductsMousePressed(java.awt.event.MouseEvent evt) {
        // The portal address comes from AppConfigs.URL_PORTAL.
        Sys.openUrl(AppConfigs.URL_PORTAL);
    }

    private void lblWebPrintingMousePressed(java.awt.event.MouseEvent evt) {
        showPanel(WebApiPanel.class);
    }

    private void lblMyPrintersMousePressed(java.awt.event.MouseEvent evt) {
        showPanel(PrinterListPanel.class);
    }

    private void lblToolsMousePressed(java.awt.event.MouseEvent evt) {
        showPanel(ToolsPanel.class);
    }

    private void showPanel(final Class<?> classPanel) {
        // Clearing first keeps exactly one card in the CardLayout, so the newly added panel is the
        // one shown.
        containerPanel.removeAll();
        final var panel = panels.get(classPanel);
        // A class that is not in the map leaves the content area empty instead of throwing.
        if (panel != null) {
            containerPanel.add(((Component) panel));
            // The refresh runs after the panel is added and on every visit, including revisits, so
            // a panel can reload its data each time it appears.
            panel.updateComponent();
        }
        // updateUI reinstalls the container's look-and-feel delegate, which revalidates and
        // repaints it so the swapped panel becomes visible.
        containerPanel.updateUI();
    }

    /**
     * The fields below stay null until initComponents assigns them, so no method that uses them
     * may run before it.
     */
    private javax.swing.JPanel containerPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel lblAbout;
    private javax.swing.JLabel lblConfig;
    private javax.swing.JLabel lblHelpCenter;
    private javax.swing.JLabel lblMyPrinters;
    private javax.swing.JLabel lblOurProducts;
    private javax.swing.JLabel lblServices;
    private javax.swing.JLabel lblTools;
    private javax.swing.JLabel lblVersion;
    private javax.swing.JLabel lblWebPrinting;
    private javax.swing.JPanel tabsPanel;

}
