/*
 * Lets the user match columns from a database preview to the fields of a sync profile, as one page
 * of a dialog run by a mediator. On reload it builds one column selector per target field, chosen
 * by the profile's application type. It then restores the saved mappings and runs the configured
 * SQL query to fill a preview table of at most 100 rows. Each selector's choices are the preview's
 * column headers, and choosing a column highlights it in the table. Commit writes the non-empty
 * selections back to the profile, and validation checks the selectors marked required.
 */
package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.BaseTableModel;
import com.dalvitor.sync.components.ColumSelectionPanel;
import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.HighlightColumnRenderer;
import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.components.mediator.PanelColleague;
import com.dalvitor.sync.datasource.DataReaderFactory;
import com.dalvitor.sync.datasource.DataReaderStrategy;
import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.SwingUtil;
import com.dalvitor.sync.utils.Sys;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;

import juno.util.Convert;
import juno.util.Strings;

import net.miginfocom.swing.MigLayout;

public class DatabaseColumnMappingPanel extends javax.swing.JPanel implements PanelColleague<SyncProfile> {

    /**
     * Preview rows, one list of values per row in the reader's column order.
     */
    private final BaseTableModel<List<Object>> tableModel = new BaseTableModel.TList<>();
    /**
     * The current set of field selectors, rebuilt by setLabelUpColumns or setSMPColumns. Layout,
     * header lists, mappings and validation all walk this list in the same order.
     */
    private final List<ColumSelectionPanel> columSelectionPanels = new ArrayList<>();
    private final DialogMediator<SyncProfile> mediator;

    private final HighlightColumnRenderer highlightRenderer = new HighlightColumnRenderer();
    /**
     * Shared by updateTableView, which shows query errors on the table, and isValidateColleague,
     * which clears them and marks empty required selectors.
     */
    private final ErrorProvider errorProvider = new ErrorProvider();

    public DatabaseColumnMappingPanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
        // Column reordering is turned off, so the view's column order stays the same as the header
        // order set on the model.
        tableView.getTableHeader().setReorderingAllowed(false);
        // The model can only be attached here because initComponents creates tableView.
        tableView.setModel(tableModel);
        SwingUtil.adjustSpeedScroll(tableScrollPane, 20, 80);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        topPanel = new JPanel();
        lblTitle = new JLabel();
        lblDesc = new JLabel();
        jLabel8 = new JLabel();
        centerPanel = new JPanel();
        tableScrollPane = new JScrollPane();
        tableView = new JTable();
        comboBoxScrollPane = new JScrollPane();

        setLayout(new BorderLayout());

        topPanel.setBackground(new Color(35, 47, 52));

        lblTitle.setFont(new Font("Segoe UI", 1, 18)); // NOI18N
        lblTitle.setForeground(new Color(204, 204, 204));
        ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string"); // NOI18N
        lblTitle.setText(bundle.getString("DatabaseColumnMappingPanel.lblTitle.text")); // NOI18N

        lblDesc.setFont(new Font("Segoe UI", 0, 16)); // NOI18N
        lblDesc.setForeground(new Color(204, 204, 204));
        lblDesc.setText(bundle.getString("DatabaseColumnMappingPanel.lblDesc.text")); // NOI18N

        jLabel8.setForeground(new Color(204, 204, 204));
        jLabel8.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/help_blue_16.png"))); // NOI18N
        jLabel8.setText(bundle.getString("DatabaseColumnMappingPanel.jLabel8.text")); // NOI18N
        jLabel8.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jLabel8MouseClicked(evt);
            }
        });

        GroupLayout topPanelLayout = new GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        topPanelLayout.setHorizontalGroup(topPanelLayout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        topPanelLayout
                                .createSequentialGroup()
                                .addGap(30, 30, 30)
                                .addComponent(lblDesc)
                                .addContainerGap(
                                        605,
                                        Short.MAX_VALUE))
                .addGroup(
                        topPanelLayout
                                .createSequentialGroup()
                                .addGap(14, 14, 14)
                                .addComponent(lblTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel8)
                                .addGap(14, 14, 14)));
        topPanelLayout.setVerticalGroup(topPanelLayout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        topPanelLayout
                                .createSequentialGroup()
                                .addGap(14, 14, 14)
                                .addGroup(
                                        topPanelLayout
                                                .createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(lblTitle)
                                                .addComponent(jLabel8))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblDesc)
                                .addGap(14, 14, 14)));

        add(topPanel, BorderLayout.PAGE_START);

        centerPanel.setBackground(new Color(255, 255, 255));
        centerPanel.setForeground(new Color(255, 255, 255));

        // With auto resize off, columns keep their own widths and the scroll pane scrolls
        // sideways. updateComponent then sizes the columns to their content.
        tableView.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tableScrollPane.setViewportView(tableView);

        GroupLayout centerPanelLayout = new GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        centerPanelLayout.setHorizontalGroup(centerPanelLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING)
                .addGroup(
                        centerPanelLayout.createSequentialGroup()
                                .addGap(25, 25, 25)
                                .addGroup(
                                        centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(comboBoxScrollPane)
                                                .addComponent(tableScrollPane,
                                                        GroupLayout.DEFAULT_SIZE, 853, Short.MAX_VALUE))
                                .addGap(25, 25, 25)));
        // The table is held at a fixed height of 200 pixels. The selector area below takes the
        // rest of the height and grows with the panel.
        centerPanelLayout.setVerticalGroup(centerPanelLayout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        centerPanelLayout
                                .createSequentialGroup()
                                .addGap(25, 25, 25)
                                .addComponent(tableScrollPane,
                                        GroupLayout.PREFERRED_SIZE,
                                        200,
                                        GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(comboBoxScrollPane,
                                        GroupLayout.DEFAULT_SIZE,
                                        371,
                                        Short.MAX_VALUE)
                                .addGap(20, 20, 20)));

        add(centerPanel, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void jLabel8MouseClicked(MouseEvent evt) {
        // Sends a help address to Sys.openUrl when the help label is clicked.
        Sys.openUrl("https://help.example/sync/#column-mapping");
    }

    /**
     * Rebuilds the preview from the profile's database config and query. Headers are set before
     * any rows are read, so the selectors get their choices even when the query returns no rows.
     * Any exception from creating or reading the preview is shown on the table, and the table
     * keeps the rows read before the failure. updateComponent then runs in every case.
     */
    void updateTableView() {
        DatabaseConfig config = mediator.getModel().databaseConfig;
        int previewLimit = 100;
        // The same limit goes to the reader and into the loop below, so the table never holds more
        // than 100 preview rows even if the reader returns more.
        // Rows are cleared before the reader opens, so if creating the preview throws, no rows of
        // an earlier load stay in the table.
        tableModel.clearRows();
        try (DataReaderStrategy reader = DataReaderFactory.createPreview(config, config.getSqlQuery(),
                previewLimit)) {
            setHeaders(reader.getColumnNames());
            // The row count is checked after reader.next(). When a 101st row exists, the reader
            // has already moved onto it before the loop stops.
            while (reader.next() && tableModel.getRowCount() < previewLimit) {
                // The column count is read again for each row, and each value is stored at its
                // column index.
                int valueCount = reader.getColumnCount();
                List<Object> values = new ArrayList<>(valueCount);
                for (int i = 0; i < valueCount; i++) {
                    values.add(reader.getValue(i));
                }
                tableModel.addRow(values);
            }
            // A good load removes any error left on the table by an earlier failed load.
            errorProvider.clear();
        } catch (Exception e) {
            errorProvider.setError(tableView, e.getMessage());
        }
        updateComponent();
    }

    /**
     * Replaces the table's columns with the given headers and gives every selector the same list
     * of choices. The header array must not be null.
     */
    void setHeaders(String[] headers) {
        tableModel.clearColumns();
        tableModel.setColumnIdentifiers(headers);
        // The renderer is applied again after the new identifiers are set, so it covers the
        // current columns.
        highlightRenderer.applyCellRenderer(tableView);
        for (ColumSelectionPanel columSelectionPanel : columSelectionPanels) {
            // Each selector gets a model of its own, because Swing combo boxes that share a model
            // also share the selected item.
            DefaultComboBoxModel boxModel = new DefaultComboBoxModel<>();
            for (String header : headers) {
                boxModel.addElement(header);
            }
            columSelectionPanel.setComboBoxModel(boxModel);
        }
    }

    /**
     * The preview and the selector area are enabled only when at least one row was loaded. An
     * empty result or a failed query leaves both disabled, and column widths are only adjusted
     * when rows exist.
     */
    void updateComponent() {
        if (tableModel.getRowCount() > 0) {
            SwingUtil.setEnable(tableScrollPane, true);
            SwingUtil.setEnable(comboBoxScrollPane, true);
            BaseTableModel.adjustColumnPreferredWidths(tableView);
        } else {
            SwingUtil.setEnable(tableScrollPane, false);
            SwingUtil.setEnable(comboBoxScrollPane, false);
        }
    }

    /**
     * Puts the current selectors one per line in a new container that replaces the scroll pane's
     * view. It is only called right after the selector list is rebuilt with new panels, so each
     * combo box gets the highlight listener once.
     */
    void initComboBoxLayout() {
        var linearLayout = new JPanel(new MigLayout("wrap", "[grow]", "[]"));
        for (ColumSelectionPanel columSelectionPanel : columSelectionPanels) {
            linearLayout.add(columSelectionPanel, "grow, wrap");
            columSelectionPanel.getComboBox().addItemListener(updateHighlightRenderer);
        }
        comboBoxScrollPane.setViewportView(linearLayout);
    }

    /**
     * On any selection change, collects the selected column names from all selectors, leaving out
     * empty ones. These become the highlighted columns, and the table is then redrawn. When two
     * selectors choose the same column, that name appears twice in the list.
     */
    final ItemListener updateHighlightRenderer = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            var highlightedColumns = columSelectionPanels.stream()
                    .map(it -> Convert.toString(it.getSelectedItem()))
                    .filter(it -> Strings.isNotEmpty(it))
                    .collect(Collectors.toList());
            highlightRenderer.setHighlightedColumns(highlightedColumns);
            tableView.updateUI();
        }
    };

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel centerPanel;
    private JScrollPane comboBoxScrollPane;
    private JLabel jLabel8;
    private JLabel lblDesc;
    private JLabel lblTitle;
    private JScrollPane tableScrollPane;
    private JTable tableView;
    private JPanel topPanel;

    // End of variables declaration//GEN-END:variables
    void setLabelUpColumns() {
        columSelectionPanels.clear();
        columSelectionPanels.add(new ColumSelectionPanel("Código", "CODE", true));
        columSelectionPanels.add(new ColumSelectionPanel("Sku", "SKU"));
        columSelectionPanels.add(new ColumSelectionPanel("Nombre", "NAME"));
        columSelectionPanels.add(new ColumSelectionPanel("Descripción", "DESCRIPTION"));
        columSelectionPanels.add(new ColumSelectionPanel("Precio", "PRICE"));
        columSelectionPanels.add(new ColumSelectionPanel("Precio_1", "PRICE_1"));
        columSelectionPanels.add(new ColumSelectionPanel("Precio_2", "PRICE_2"));
        columSelectionPanels.add(new ColumSelectionPanel("Precio_3", "PRICE_3"));
        columSelectionPanels.add(new ColumSelectionPanel("Oferta", "OFFER"));
        columSelectionPanels.add(new ColumSelectionPanel("Unidad", "UNIT"));
        columSelectionPanels.add(new ColumSelectionPanel("Observación", "OBSERVATION"));
        columSelectionPanels.add(new ColumSelectionPanel("Ubicación", "LOCATION"));
        initComboBoxLayout();
    }

    /**
     * Builds the SMP selector set: eight named fields, then one per numbered price field.
     */
    void setSMPColumns() {
        columSelectionPanels.clear();
        columSelectionPanels.add(new ColumSelectionPanel("CODIGO", true));
        columSelectionPanels.add(new ColumSelectionPanel("CODIGO_INT"));
        columSelectionPanels.add(new ColumSelectionPanel("DESCRIPCION"));
        columSelectionPanels.add(new ColumSelectionPanel("PRECIO"));
        columSelectionPanels.add(new ColumSelectionPanel("OFERTA"));
        columSelectionPanels.add(new ColumSelectionPanel("UNIDAD"));
        columSelectionPanels.add(new ColumSelectionPanel("UBICACION"));
        columSelectionPanels.add(new ColumSelectionPanel("OBSERVACION"));
        // i counts ten passes while n runs from 1 to 10. This adds PRECIO1 through PRECIO10, for
        // 18 selectors in all.
        for (int i = 0, n = 1; i < 10; i++, n++) {
            columSelectionPanels.add(new ColumSelectionPanel("PRECIO" + n));
        }
        initComboBoxLayout();
    }

    /**
     * Maps each selector's value to the column chosen in it, leaving out selectors with nothing
     * selected. The LinkedHashMap keeps the selectors' order. For example, a selector with value
     * SKU and a combo showing ART_CODE gives the entry SKU to ART_CODE.
     */
    public Map<String, String> getColumnMappings() {
        Map<String, String> columnMappings = new LinkedHashMap<>();
        BiConsumer<String, ColumSelectionPanel> putIfNotEmpty = (key, panel) -> {
            String value = Convert.toString(panel.getSelectedItem());
            if (Strings.isNotEmpty(value)) {
                columnMappings.put(key, value);
            }
        };
        for (ColumSelectionPanel columSelectionPanel : columSelectionPanels) {
            putIfNotEmpty.accept(columSelectionPanel.value, columSelectionPanel);
        }
        return columnMappings;
    }

    /**
     * Selects the saved column in each selector. A selector whose value has no entry in the map
     * gets a null selection. The map itself must not be null.
     */
    public void setColumnMappings(Map<String, String> columnMappings) {
        for (ColumSelectionPanel columSelectionPanel : columSelectionPanels) {
            columSelectionPanel.setSelectedItem(columnMappings.getOrDefault(columSelectionPanel.value, null));
        }
    }

    //
    // PanelColleague
    //
    @Override
    public JComponent reloadColleague() {
        SyncProfile model = mediator.getModel();
        if (model.appType == SyncProfile.AppType.DALVITOR) {
            setLabelUpColumns();
        } else if (model.appType == SyncProfile.AppType.SMP) {
            setSMPColumns();
        }
        setColumnMappings(model.columnMappings);
        updateTableView();
        return this;
    }

    @Override
    public void commitColleague() {
        SyncProfile model = mediator.getModel();
        // Replaces the stored mappings as a whole, so a selection that was cleared is removed from
        // the profile.
        model.columnMappings = getColumnMappings();
    }

    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();
        for (ColumSelectionPanel columSelectionPanel : columSelectionPanels) {
            if (columSelectionPanel.required) {
                String value = Convert.toString(columSelectionPanel.getSelectedItem());
                if (Strings.isEmpty(value)) {
                    errorProvider.setError(columSelectionPanel, Lang.get("validation.required", ""));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isColleagueVisible() {
        SyncProfile model = mediator.getModel();
        return model.serviceType == SyncProfile.ServiceType.DIRECT_LINK;
    }
}
