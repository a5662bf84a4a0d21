/*
 * Tab panel that lists stored printers and lets the user add, edit and delete them. The list shows
 * listModel, which updateList refills from the JSON DAO. A saved form and a delete both end by
 * calling updateList, so the view is rebuilt after the data changes. A left click on a row opens
 * the edit form, and a right click shows a context menu whose actions use the row that click
 * selected. The add button opens an empty form.
 */
package com.dalvitor.sync.ui.printer;

import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.json.JsonDao;
import com.dalvitor.sync.model.PrinterModel;
import com.dalvitor.sync.ui.MainFrame;
import com.dalvitor.sync.ui.TabPanel;
import com.dalvitor.sync.utils.Log;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class PrinterListPanel extends JPanel implements TabPanel {

	/**
	 * Backs the JList. It is filled only by updateListOrFaild, which rebuilds it from scratch each
	 * time.
	 */
	private DefaultListModel<PrinterModel> listModel = new DefaultListModel<>();

	/**
	 * Creates new form PrinterListPanel
	 */
	public PrinterListPanel() {
		initComponents();
		// One renderer instance paints every row.
		listView.setCellRenderer(new PrinterListCell());
		listView.setModel(listModel);
	}

	private void initComponents() {

		listViewPopupMenu = new JPopupMenu();
		menuItemTitleObject = new JMenuItem();
		menuItemEditObject = new JMenuItem();
		menuItemDeleteObject = new JMenuItem();
		jLabel1 = new JLabel();
		jScrollPane1 = new JScrollPane();
		listView = new JList<PrinterModel>();
		btnAddPrinter = new JButton();

		menuItemTitleObject.setFont(new Font("Segoe UI", 1, 15)); // NOI18N
		ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");
		menuItemTitleObject.setText(bundle.getString("PrinterListPanel.menuItemTitleObject.text")); // NOI18N
		// Disabled so it acts as a heading that cannot be clicked. Its text is replaced with the
		// printer name before the menu is shown.
		menuItemTitleObject.setEnabled(false);
		listViewPopupMenu.add(menuItemTitleObject);

		menuItemEditObject.setText(bundle.getString("PrinterListPanel.menuItemEditObject.text")); // NOI18N
		menuItemEditObject.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				menuItemEditObjectActionPerformed(evt);
			}
		});
		listViewPopupMenu.add(menuItemEditObject);

		menuItemDeleteObject.setText(bundle.getString("PrinterListPanel.menuItemDeleteObject.text")); // NOI18N
		menuItemDeleteObject.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				menuItemDeleteObjectActionPerformed(evt);
			}
		});
		listViewPopupMenu.add(menuItemDeleteObject);

		setBackground(new Color(255, 255, 255));

		jLabel1.setFont(new Font("Arial", 1, 18)); // NOI18N
		jLabel1.setText(bundle.getString("PrinterListPanel.jLabel1.text")); // NOI18N

		listView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listView.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				listViewMousePressed(evt);
			}
		});
		jScrollPane1.setViewportView(listView);

		btnAddPrinter.setBackground(new Color(39, 191, 206));
		btnAddPrinter.setForeground(new Color(255, 255, 255));
		btnAddPrinter.setIcon(new ImageIcon(getClass().getResource("/com/dalvitor/sync/assets/img/plus_24_light.png"))); // NOI18N
		btnAddPrinter.setText(bundle.getString("PrinterListPanel.btnAddPrinter.text")); // NOI18N
		btnAddPrinter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnAddPrinterActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(20, 20, 20)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup().addComponent(jLabel1)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 548, Short.MAX_VALUE)
										.addComponent(btnAddPrinter))
								.addComponent(jScrollPane1))
						.addGap(20, 20, 20)));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(30, 30, 30)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel1)
								.addComponent(btnAddPrinter))
						.addGap(24, 24, 24).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 518, Short.MAX_VALUE)
						.addGap(30, 30, 30)));
	}

	/**
	 * Passing null opens an empty form for a new printer. The list is reloaded only when the
	 * dialog reports a successful save, and after a cancel it is left as it is.
	 */
	private void openForm(PrinterModel model) {
		MainFrame frame = MainFrame.getInstance();
		PrinterFormDialog dialog = new PrinterFormDialog(frame, true);
		if (model != null) {
			dialog.setModel(model);
		}
		if (dialog.showDialog(frame)) {
			updateList();
		}
	}

	private void btnAddPrinterActionPerformed(ActionEvent evt) {
		openForm(null);
	}

	/**
	 * Acts on the press itself for both buttons, and ignores presses on a disabled list.
	 */
	private void listViewMousePressed(MouseEvent evt) {
		if (!evt.getComponent().isEnabled()) {
			return;
		}

		// locationToIndex returns the nearest row even for a point below the last row, so the
		// bounds check discards clicks on empty space. An index of -1 means the list is empty.
		int index = this.listView.locationToIndex(evt.getPoint());
		if (index == -1 || !this.listView.getCellBounds(index, index).contains(evt.getPoint())) {
			return;
		}

		// Selecting the row first lets the popup menu actions find it through getSelectedValue.
		this.listView.setSelectedIndex(index);
		PrinterModel model = listModel.getElementAt(index);

		if (SwingUtilities.isLeftMouseButton(evt)) {
			openForm(model);
		} else if (SwingUtilities.isRightMouseButton(evt)) {
			menuItemTitleObject.setText(model.name);
			listViewPopupMenu.show(listView, evt.getX(), evt.getY());
		}
	}

	/**
	 * Edits the row chosen by the right click that opened the menu; nothing happens when no row is
	 * selected.
	 */
	private void menuItemEditObjectActionPerformed(ActionEvent evt) {
		PrinterModel object = (PrinterModel) listView.getSelectedValue();
		if (object != null) {
			openForm(object);
		}
	}

	/**
	 * Deletes the selected printer at once and reloads the list. A DAO failure is shown in an
	 * error dialog and the list is not reloaded.
	 */
	private void menuItemDeleteObjectActionPerformed(ActionEvent evt) {
		try {
			PrinterModel object = (PrinterModel) listView.getSelectedValue();
			if (object != null) {
				JsonDao<PrinterModel> dao = JsonDB.getDao(PrinterModel.class);
				dao.delete(object);
				updateList();
			}
		} catch (Exception e) {
			SwingUtil.showError(this, e);
		}
	}

	/**
	 * Called through the TabPanel interface and reloads the list from storage.
	 */
	@Override
	public void updateComponent() {
		updateList();
	}

	/**
	 * Shows a wait cursor while reloading and restores the default cursor in finally, whether or
	 * not loading fails. A failure is also shown to the user.
	 */
	private void updateList() {
		Log.d("PrinterListPanel.updateList");
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));

			updateListOrFaild();
		} catch (Exception e) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			SwingUtil.showError(this, e);
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Exceptions propagate to updateList, which reports them.
	 */
	private void updateListOrFaild() throws Exception {
		Log.d("PrinterListPanel.updateListOrFaild");

		JsonDao<PrinterModel> dao = JsonDB.getDao(PrinterModel.class);
		dao.invalidateCache();
		List<PrinterModel> objects = dao.all();
		// The DAO's order is reversed, so the last record returned by all() appears at the top of
		// the list.
		Collections.reverse(objects);
		// Clearing happens only after the read has succeeded, so a failed read keeps the old rows
		// on screen.
		listModel.clear();

		for (PrinterModel model : objects) {
			listModel.addElement(model);
		}
	}

	private javax.swing.JButton btnAddPrinter;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JList listView;
	private javax.swing.JPopupMenu listViewPopupMenu;
	private javax.swing.JMenuItem menuItemDeleteObject;
	private javax.swing.JMenuItem menuItemEditObject;
	private javax.swing.JMenuItem menuItemTitleObject;
}
