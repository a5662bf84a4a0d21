/*
 * A one-row form panel in which the user picks or types a column name in an editable combo box
 * next to a bold option label and a red required marker. The four constructors chain down to the
 * full one, so option doubles as value and required defaults to false. initComponents builds the
 * layout with texts from a resource bundle, and the constructor then overwrites the name and
 * marker labels with the option and the required flag. option, value and required are public and
 * fixed, so code outside the panel reads them after the user's choice.
 */
package com.dalvitor.sync.components;

import java.awt.Color;
import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class ColumSelectionPanel extends JPanel {

	/**
	 * The caption shown in bold; with the shorter constructors it is also used as value.
	 */
	public final String option;
	public final String value;
	public final boolean required;
	private JComboBox<String> comboBox;
	private JLabel jLabel2;
	private JLabel lblName;
	private JLabel lblRequired;
	private JLabel lblSelectTheColumn;

	/**
	 * initComponents must run first, since it creates the labels that the next two lines relabel.
	 * A non-required panel gets a space in the marker label, which keeps the marker's width.
	 */
	public ColumSelectionPanel(String option, String value, boolean required) {
		this.option = option;
		this.value = value;
		this.required = required;

		initComponents();
		lblName.setText(option);
		lblRequired.setText(required?"*":" ");
	}
	
	public ColumSelectionPanel(String option, boolean required) {
		this(option, option, required);
	}

	public ColumSelectionPanel(String option, String value) {
		this(option, value, false);
	}

	public ColumSelectionPanel(String option) {
		this(option, option);
	}

	public JComboBox<String> getComboBox() {
		return comboBox;
	}

	public void setSelectedItem(Object anObject) {
		comboBox.setSelectedItem(anObject);
	}

	public Object getSelectedItem() {
		return comboBox.getSelectedItem();
	}

	/**
	 * Swapping the model would drop the current selection, so it is saved and set again. Because
	 * the combo box is editable, the old item stays shown even if the new model does not hold it.
	 */
	@SuppressWarnings("unchecked")
	public void setComboBoxModel(DefaultComboBoxModel model) {
		var selected = comboBox.getSelectedItem();
		comboBox.setModel(model);
		comboBox.setSelectedItem(selected);
	}

	private void initComponents() {
		lblSelectTheColumn = new JLabel();
		comboBox = new JComboBox<>();
		jLabel2 = new JLabel();
		lblName = new JLabel();
		lblRequired = new JLabel();

		// Every label text comes from this bundle, so a missing key throws while the panel is
		// being built.
		ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");
		lblSelectTheColumn.setText(bundle.getString("ColumSelectionPanel.lblSelectTheColumn.text"));

		comboBox.setEditable(true);

		jLabel2.setText(bundle.getString("ColumSelectionPanel.jLabel2.text"));

		lblName.setFont(new Font("Segoe UI", Font.BOLD, 15));
		lblName.setText(bundle.getString("ColumSelectionPanel.lblName.text"));

		lblRequired.setFont(new Font("Consolas", Font.PLAIN, 18));
		lblRequired.setForeground(new Color(153, 0, 0));
		lblRequired.setText(bundle.getString("ColumSelectionPanel.lblRequired.text"));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The combo box is fixed at 230 pixels wide.
		// Vertically it is fixed at its preferred height.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(2, 2, 2).addComponent(lblSelectTheColumn)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblRequired)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(comboBox, GroupLayout.PREFERRED_SIZE, 230, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jLabel2)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblName)
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(2, 2, 2)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(lblSelectTheColumn).addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel2).addComponent(lblName).addComponent(lblRequired))
						.addGap(2, 2, 2)));
	}
}
