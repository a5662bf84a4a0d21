/*
 * Shows a preview of the profile's database query result and lets the user map each field of the
 * chosen app type to one of the result's columns. The mediator calls reloadColleague to rebuild
 * the field selectors, apply the saved mappings and load up to 100 preview rows. It calls
 * commitColleague to write the non-empty selections back to the shared SyncProfile. The preview
 * table, the field selector list and the column highlight all read from one list of
 * ColumSelectionPanel objects, so that list must be rebuilt before the selectors are laid out and
 * the headers are loaded.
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

/**
 * Wizard page that is shown only for direct-link profiles; its mappings go from a field key to a
 * column name of the query result.
 */
public class DatabaseColumnMappingPanel extends JPanel implements PanelColleague<SyncProfile> {

    /**
     * Each row of the preview is a list of column values in the reader's column order.
     */
    private final BaseTableModel<List<Object>> tableModel = new BaseTableModel.TList<>();
    /**
     * Current field selectors; replaced as a whole whenever the app type's field set is rebuilt.
     */
    private final List<ColumSelectionPanel> columSelectionPanels = new ArrayList<>();
    /**
     * Marks the table columns that are currently chosen in any selector.
     */
    private final HighlightColumnRenderer highlightRenderer = new HighlightColumnRenderer();
    private final ErrorProvider errorProvider = new ErrorProvider();
    private final DialogMediator<SyncProfile> mediator;

    /**
     * The table model is set after initComponents because that method creates tableView; turning
     * off reordering keeps header positions equal to the reader's column order.
     */
    public DatabaseColumnMappingPanel(DialogMediator<SyncProfile> mediator) {
        this.mediator = mediator;
        initComponents();
        tableView.getTableHeader().setReorderingAllowed(false);
        tableView.setModel(tableModel);
        SwingUtil.adjustSpeedScroll(tableScrollPane, 20, 80);
    }

    /**
     * Top band holds the title, the description and a help link; the centre holds a fixed-height
     * preview table above a growing scroll area for the field selectors.
     */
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
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string"); // NOI18N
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
        topPanelLayout.setHorizontalGroup(
                topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(topPanelLayout.createSequentialGroup()
                                .addGap(30, 30, 30)
                                .addComponent(lblDesc)
                                .addContainerGap(605, Short.MAX_VALUE))
                        .addGroup(topPanelLayout.createSequentialGroup()
                                .addGap(14, 14, 14)
                                .addComponent(lblTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel8)
                                .addGap(14, 14, 14))
        );
        topPanelLayout.setVerticalGroup(
                topPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(topPanelLayout.createSequentialGroup()
                                .addGap(14, 14, 14)
                                .addGroup(topPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblTitle)
                                        .addComponent(jLabel8))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblDesc)
                                .addGap(14, 14, 14))
        );

        add(topPanel, BorderLayout.PAGE_START);

        centerPanel.setBackground(new Color(255, 255, 255));
        centerPanel.setForeground(new Color(255, 255, 255));

        // Auto-resize is off so wide previews scroll sideways, and updateComponent sizes columns
        // to their content.
        tableView.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tableScrollPane.setViewportView(tableView);

        GroupLayout centerPanelLayout = new GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        centerPanelLayout.setHorizontalGroup(
                centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(centerPanelLayout.createSequentialGroup()
                                .addGap(25, 25, 25)
                                .addGroup(centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(comboBoxScrollPane)
                                        .addComponent(tableScrollPane, GroupLayout.DEFAULT_SIZE, 853, Short.MAX_VALUE))
                                .addGap(25, 25, 25))
        );
        centerPanelLayout.setVerticalGroup(
                centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(centerPanelLayout.createSequentialGroup()
                                .addGap(25, 25, 25)
                                .addComponent(tableScrollPane, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(comboBoxScrollPane, GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE)
                                .addGap(20, 20, 20))
        );

        add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * Passes the column-mapping help address to Sys.openUrl.
     */
    private void jLabel8MouseClicked(MouseEvent evt) {
        Sys.openUrl("https://help.sync-docs.example/sync-guide/#column-mapping");
    }

    private JPanel centerPanel;
    private JScrollPane comboBoxScrollPane;
    private JLabel jLabel8;
    private JLabel lblDesc;
    private JLabel lblTitle;
    private JScrollPane tableScrollPane;
    private JTable tableView;
    private JPanel topPanel;

    /**
     * Opens the reader of the preview; SyncFileColumnMappingPanel reads its sample file instead.
     */
    DataReaderStrategy openPreview(int previewLimit) throws Exception {
        // The preview runs the profile's own SQL query on its database config, so it reflects what
        // a sync would read.
        final DatabaseConfig config = mediator.getModel().databaseConfig;
        return DataReaderFactory.createPreview(config, config.getSqlQuery(), previewLimit);
    }

    /**
     * Clears the rows, reopens the preview reader, resets headers and selector choices, then
     * copies each row value by value; the reader is closed by try-with-resources even when reading
     * fails.
     */
    void updateTableView() {
        // Passed both to the reader and to the loop guard, so the table holds at most 100 rows.
        final int previewLimit = 100;

        tableModel.clearRows();
        try (DataReaderStrategy reader = openPreview(previewLimit)) {
            setHeaders(reader.getColumnNames());

            // The row-count check stops copying once 100 rows are in the table even if the reader
            // has more.
            while (reader.next() && tableModel.getRowCount() < previewLimit) {
                int valueCount = reader.getColumnCount();
                List<Object> values = new ArrayList<>(valueCount);

                for (int i = 0; i < valueCount; i++) {
                    values.add(reader.getValue(i));
                }

                tableModel.addRow(values);
            }
            // A successful read removes any error shown by an earlier failed preview.
            errorProvider.clear();
        } catch (Exception e) {
            // On failure the rows stay cleared and the exception message is attached to the table,
            // so updateComponent then disables both areas.
            errorProvider.setError(tableView, e.getMessage());
        }

        updateComponent();
    }

    /**
     * Replaces the table columns with the reader's names and gives every selector the same names
     * as its choices.
     */
    void setHeaders(String[] headers) {
        tableModel.clearColumns();
        tableModel.setColumnIdentifiers(headers);

        // Reapplied because the column set was just replaced.
        highlightRenderer.applyCellRenderer(tableView);

        for (ColumSelectionPanel columSelectionPanel : columSelectionPanels) {
            // Each selector gets its own model since a Swing combo box model holds the selected
            // item; one shared model would make every selector show the same choice.
            DefaultComboBoxModel boxModel = new DefaultComboBoxModel<>();
            for (String header : headers) {
                boxModel.addElement(header);
            }
            columSelectionPanel.setComboBoxModel(boxModel);
        }
    }

    /**
     * With at least one preview row the table and selectors are enabled and columns are sized to
     * content; with zero rows, including after an error, both areas are disabled.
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
     * Stacks the selectors one per row in a single growing column and puts the stack in the scroll
     * area.
     */
    void initComboBoxLayout() {
        JPanel linearLayout = new JPanel(new MigLayout("wrap", "[grow]", "[]"));
        for (ColumSelectionPanel columSelectionPanel : columSelectionPanels) {
            linearLayout.add(columSelectionPanel, "grow, wrap");
            // The selectors are new objects after each rebuild, so the listener is attached to
            // each new combo box here.
            columSelectionPanel.getComboBox().addItemListener(updateHighlightRenderer);
        }

        comboBoxScrollPane.setViewportView(linearLayout);
    }

    /**
     * On any selection change, collects the non-empty chosen column names of all selectors and
     * passes them to the renderer; with nothing chosen the list is empty.
     */
    final ItemListener updateHighlightRenderer = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            highlightRenderer.setHighlightedColumns(columSelectionPanels.stream()
                    .map(it -> Convert.toString(it.getSelectedItem()))
                    .filter(it -> Strings.isNotEmpty(it))
                    .collect(Collectors.toList()));
            // Makes the table repaint with the new highlighted column set.
            tableView.updateUI();
        }
    };

    /**
     * Field set used for DALVITOR profiles. clear() drops the previous set, so switching app type
     * never mixes the two field lists.
     */
    void setLabelUpColumns() {
        columSelectionPanels.clear();
        // Twelve selectors in all; each shows a display label and keeps the key used in the
        // mappings map, and only this first one is built with the extra true argument.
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
     * Field set for SMP profiles: eight named fields then ten numbered price fields, eighteen
     * selectors in all, where the label is also the mapping key.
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

        // i counts the ten passes while n supplies the suffix, giving PRECIO1 through PRECIO10.
        for (int i = 0, n = 1; i < 10; i++, n++) {
            columSelectionPanels.add(new ColumSelectionPanel("PRECIO" + n));
        }

        initComboBoxLayout();
    }

    /**
     * Builds a map from each selector's key to its chosen column name, for example CODE mapped to
     * the column ITEM_ID; empty or unset selections are left out, and LinkedHashMap keeps the
     * selector order.
     */
    public Map<String, String> getColumnMappings() {
        Map<String, String> columnMappings = new LinkedHashMap<>();

        // Convert.toString turns the selected item into text so a missing selection can be tested
        // with Strings.isNotEmpty.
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
     * Selects for each current selector the column saved under its key, or null when the key is
     * absent; the map must not be null, and keys with no matching selector are ignored.
     */
    public void setColumnMappings(Map<String, String> columnMappings) {
        for (ColumSelectionPanel columSelectionPanel : columSelectionPanels) {
            columSelectionPanel.setSelectedItem(columnMappings.getOrDefault(columSelectionPanel.value, null));
        }
    }

    /**
     * Rebuilds the selectors for the profile's app type, then applies the saved mappings, then
     * loads the preview; with any other app type the previous selectors are kept.
     */
    @Override
    public JComponent reloadColleague() {
        final SyncProfile model = mediator.getModel();
        if (model.appType == SyncProfile.AppType.DALVITOR) {
            setLabelUpColumns();
        } else if (model.appType == SyncProfile.AppType.SMP) {
            setSMPColumns();
        }

        // Must follow the rebuild above so the saved choices land on the new selectors.
        setColumnMappings(model.columnMappings);

        updateTableView();
        return this;
    }

    @Override
    public void commitColleague() {
        final SyncProfile model = mediator.getModel();
        model.columnMappings = getColumnMappings();
    }

    /**
     * Clears older errors and checks required selectors in list order, stopping at the first empty
     * one so only that selector is flagged.
     */
    @Override
    public boolean isValidateColleague() {
        errorProvider.clear();
        for (ColumSelectionPanel columSelectionPanel : columSelectionPanels) {
            if (columSelectionPanel.required) {
                String value = Convert.toString(columSelectionPanel.getSelectedItem());
                if (Strings.isEmpty(value)) {
                    // The empty argument goes to Lang.get together with the validation key.
                    errorProvider.setError(columSelectionPanel, Lang.get("validation.required", ""));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The page takes part in the flow only for the DIRECT_LINK service type.
     */
    @Override
    public boolean isColleagueVisible() {
        final SyncProfile model = mediator.getModel();
        return model.serviceType == SyncProfile.ServiceType.DIRECT_LINK;
    }
}
