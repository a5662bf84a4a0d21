/*
 * Draws each printer row of a list as a panel, with the name on the left and the address on the
 * right. The list calls getListCellRendererComponent for every row. The same panel instance is
 * refilled and returned each time, so nothing set for one row can be relied on for another.
 */
package com.dalvitor.sync.ui.printer;

import com.dalvitor.sync.model.PrinterModel;
import com.dalvitor.sync.ui.UI;

import java.awt.Component;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

public class PrinterListCell extends JPanel implements ListCellRenderer<PrinterModel> {

	/**
	 * Creates new form PrinterListCell
	 */
	public PrinterListCell() {
		initComponents();
	}

	private void initComponents() {

		lblName = new JLabel();
		lblAddress = new JLabel();

		lblName.setText("Name");

		// Style 1 is Font.BOLD, so the address stands out from the name.
		lblAddress.setFont(new Font("Segoe UI", 1, 15)); // NOI18N
		lblAddress.setText("Address");

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout
				.createSequentialGroup().addGap(10, 10, 10).addComponent(lblName)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 320, Short.MAX_VALUE).addComponent(lblAddress)
				.addGap(10, 10, 10)));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(10, 10, 10)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblName)
								.addComponent(lblAddress))
						.addGap(10, 10, 10)));
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends PrinterModel> list, PrinterModel value, int index,
			boolean isSelected, boolean cellHasFocus) {
		setComponentOrientation(list.getComponentOrientation());
		setFont(list.getFont());

		if (isSelected) {
			setBackground(UI.ITEM_ENTERED_COLOR);
		} else {
			// Unselected rows alternate by index parity: rows 0, 2 and 4 use the first color, rows
			// 1, 3 and 5 the second. Selection overrides both.
			setBackground(index % 2 == 0 ? UI.ITEM_DEFAULT_COLOR_1 : UI.ITEM_DEFAULT_COLOR_2);
		}
		setForeground(list.getForeground());
		setEnabled(list.isEnabled());

		// value is dereferenced directly, so the list must not contain null entries.
		lblName.setText(value.name);
		lblAddress.setText(value.address);

		return this;
	}

	private JLabel lblAddress;
	private JLabel lblName;
}
