/*
 * A list cell renderer that draws each SyncProfile as a card. JList calls
 * getListCellRendererComponent for each visible row, and one shared panel is restamped through
 * setModel with that profile's name, service type, origin, app type and destination before it is
 * returned. Because the same labels are reused for every row, a field that a call leaves alone
 * keeps the text from the row drawn before it. isOptionsPressed renders the row under a mouse
 * point again and hit-tests it, so a click can be told apart from a click on the options button.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.RoundedBorder;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.ui.UI;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.border.Border;

import juno.util.Strings;

public class SyncProfileListItem extends javax.swing.JPanel  implements ListCellRenderer{

    /**
     * The border set here replaces the one that initComponents sets, so it must come after that
     * call. It keeps the white outer margin (6 top, 8 left and right, 2 bottom) but draws a
     * RoundedBorder of radius 14 instead of the generated light-gray line.
     */
    public SyncProfileListItem() {
        initComponents();
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(6, 8, 2, 8, Color.white),
                new RoundedBorder(14)
        ));
    }

    /**
     * Builds the labels and the options button and lays them out in three rows. The texts loaded
     * here from the resource bundle stay in place for jLabel1 to jLabel3 and btnOptions. setModel
     * overwrites the others for each row.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblName = new javax.swing.JLabel();
        lblServiceType = new javax.swing.JLabel();
        lblOrigen = new javax.swing.JLabel();
        lblDestino = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        lblAppType = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        btnOptions = new javax.swing.JButton();

        setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createMatteBorder(6, 8, 2, 8, java.awt.Color.white), new javax.swing.border.LineBorder(java.awt.Color.lightGray, 1, true)));
        setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));

        lblName.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        lblName.setForeground(new java.awt.Color(51, 51, 51));
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string"); // NOI18N
        lblName.setText(bundle.getString("SyncProfileListItem.lblName.text")); // NOI18N

        lblServiceType.setForeground(new java.awt.Color(51, 51, 51));
        lblServiceType.setText(bundle.getString("SyncProfileListItem.lblServiceType.text")); // NOI18N

        lblOrigen.setForeground(new java.awt.Color(51, 51, 51));
        lblOrigen.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/folder_dark_24.png"))); // NOI18N
        lblOrigen.setText(bundle.getString("SyncProfileListItem.lblOrigen.text")); // NOI18N

        lblDestino.setBackground(new java.awt.Color(251, 251, 251));
        lblDestino.setForeground(new java.awt.Color(51, 51, 51));
        lblDestino.setText(bundle.getString("SyncProfileListItem.lblDestino.text")); // NOI18N

        jLabel1.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(51, 51, 51));
        jLabel1.setText(bundle.getString("SyncProfileListItem.jLabel1.text")); // NOI18N

        lblAppType.setForeground(new java.awt.Color(51, 51, 51));
        lblAppType.setText(bundle.getString("SyncProfileListItem.lblAppType.text")); // NOI18N

        jLabel2.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
        jLabel2.setForeground(new java.awt.Color(51, 51, 51));
        jLabel2.setText(bundle.getString("SyncProfileListItem.jLabel2.text")); // NOI18N

        jLabel3.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
        jLabel3.setForeground(new java.awt.Color(51, 51, 51));
        jLabel3.setText(bundle.getString("SyncProfileListItem.jLabel3.text")); // NOI18N

        btnOptions.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/ic_action_more_dark.png"))); // NOI18N
        btnOptions.setText(bundle.getString("SyncProfileListItem.btnOptions.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // In the upper row group, the gap before jLabel3 prefers 213 pixels and can grow without
        // limit, so jLabel3 is pushed toward the destination column. In the bottom row, the gap
        // before btnOptions keeps the button at the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblServiceType)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 213, Short.MAX_VALUE)
                                .addComponent(jLabel3))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(lblName)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabel2)))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblDestino)
                            .addComponent(lblAppType)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblOrigen)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnOptions)))
                .addContainerGap())
        );
        // Rows top to bottom: name with jLabel2 and app type, then service type with jLabel1,
        // jLabel3 and destination, then origin with the options button, ending with a fixed
        // 6-pixel gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblName)
                    .addComponent(jLabel2)
                    .addComponent(lblAppType))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblServiceType)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3)
                    .addComponent(lblDestino))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(lblOrigen)
                    .addComponent(btnOptions))
                .addGap(6, 6, 6))
        );
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The button is only painted and is never clicked directly, so it just mirrors the list's
        // enabled state to look greyed out along with it.
        btnOptions.setEnabled(list.isEnabled());

        if (isSelected) {
            setBackground(COLOR_ENTERED);
        } else {
            setBackground(UI.ITEM_DEFAULT_COLOR_2);
        }

        // The cast throws if the model holds anything other than a SyncProfile. A null value
        // leaves all labels showing the previously rendered profile, because setModel returns
        // early on null.
        SyncProfile profile = (SyncProfile) value;
        this.setModel(profile);

        return this;
    }

    /**
     * Compares by reference, so a different Color object with the same RGB still triggers
     * setBackground. Only the very same instance skips the call.
     */
    public void setBackgroundIfDif(Color background) {
        Color thisBackground = this.getBackground();
        if (thisBackground != background) {
            this.setBackground(background);
        }
    }

    /**
     * Same reference check as setBackgroundIfDif, here for the border.
     */
    public void setBorderIfDif(Border border) {
        Border thisborder = this.getBorder();
        if (thisborder != border) {
            this.setBorder(border);
        }
    }

    public void setModel(SyncProfile model) {
        if (null == model) {
            return;
        }

        lblName.setText(model.name);

        // For a file profile the origin is folder, separator, then a blue glob. With scanFolder
        // "/data", pattern "sale" and extensions "csv", this gives "/data/" followed by a blue
        // "*sale*.csv". An empty pattern gives "*.csv". For a service type other than the two
        // handled here, lblServiceType, lblOrigen and its icon keep the previous row's values.
        if (model.serviceType == SyncProfile.ServiceType.SYNC_FILE) {
            lblServiceType.setText("SyncFile");
            StringBuilder origin = new StringBuilder();
            origin.append("<font>");
            origin.append(model.syncFile.scanFolder).append(File.separatorChar);
            origin.append("</font>");
            origin.append("<font color='blue'>");
            if (Strings.isNotEmpty(model.syncFile.scanFileNamePattern)) {
                origin.append("*").append(model.syncFile.scanFileNamePattern).append("*");
            } else {
                origin.append("*");
            }
            origin.append(".").append(model.syncFile.allowedFileExtensions);
            origin.append("</font>");
            SwingUtil.setTextHtml(lblOrigen, origin.toString());
            lblOrigen.setIcon(model.sgbdType.icon);
        } else if (model.serviceType == SyncProfile.ServiceType.DIRECT_LINK) {
            lblServiceType.setText("DirectLink");
            StringBuilder origin = new StringBuilder();
            origin.append("<font>");
            // A direct link shows the JDBC URL built from the profile's database config as its
            // origin.
            origin.append(model.databaseConfig.buildJdbcUrl());
            origin.append("</font>");
            SwingUtil.setTextHtml(lblOrigen, origin.toString());
            lblOrigen.setIcon(model.sgbdType.icon);
        }

        lblAppType.setText(model.appType.name);

        // Known destinations get fixed display labels. Any other constant falls back to its enum
        // name(), so adding a constant still shows something readable.
        if (model.destinationType == SyncProfile.Destination.DRIVE) {
            lblDestino.setText("Drive");
        } else if (model.destinationType == SyncProfile.Destination.CLOUD) {
            lblDestino.setText("Acme Cloud");
        } else if (model.destinationType == SyncProfile.Destination.DIRECTORY) {
            lblDestino.setText("Directory");
        } else if (model.destinationType == SyncProfile.Destination.SMP_CLOUD) {
            lblDestino.setText("SMP Cloud");
        } else {
            lblDestino.setText(model.destinationType.name());
        }

    }

    /**
     * Finds the row under p and renders it again, as selected and focused, so the component layout
     * matches a real cell. The point's y is then shifted by the cell's top, so p at (300, 250)
     * over a cell starting at y 200 becomes (300, 50). x is passed unchanged. This call leaves the
     * shared renderer holding that row's profile and the selected background.
     */
    public boolean isOptionsPressed(JList listView, Point p) {
        ListModel listModel = listView.getModel();
        int index = listView.locationToIndex(p);
        SyncProfile value = (SyncProfile) listModel.getElementAt(index);

        Container container = (Container) getListCellRendererComponent(listView, value, index, true, true);
        Rectangle rectangle = listView.getCellBounds(index, index);
        // translate the point into the cell's own coordinates
        Point rectanglepoint = new Point(p.x, p.y - rectangle.y);

        Component src = SwingUtil.findComponentByPoint(container, rectanglepoint, true);

        // True only when the component under the translated point is the options button itself.
        return src == btnOptions;
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnOptions;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel lblAppType;
    private javax.swing.JLabel lblDestino;
    private javax.swing.JLabel lblName;
    /**
     * Receives HTML text from setModel together with the profile's sgbdType icon, replacing the
     * folder icon set in initComponents.
     */
    private javax.swing.JLabel lblOrigen;
    private javax.swing.JLabel lblServiceType;
    // End of variables declaration//GEN-END:variables

    public static final Border BORDER_ENTERED = BorderFactory.createLineBorder(Color.decode("#90CAF9"), 1, true);
    /**
     * Light blue background that getListCellRendererComponent gives to selected rows. Unselected
     * rows use UI.ITEM_DEFAULT_COLOR_2.
     */
    public static final Color COLOR_ENTERED = Color.decode("#E3F2FD");

}
