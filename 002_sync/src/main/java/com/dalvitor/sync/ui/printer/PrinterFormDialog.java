/*
 * Form for creating or editing a printer record that has a name and an address. A caller may first
 * load an existing model with setModel, then calls showDialog, which returns whether Save
 * succeeded. Save validates the fields, copies them into the model through commitChanges, stores
 * it through the JSON DAO and disposes the dialog. Cancel, or closing the window, leaves the
 * result false. The resultOk flag is how the button handlers pass the outcome back to showDialog.
 */
package com.dalvitor.sync.ui.printer;

import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.components.HintTextFieldUI;
import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.json.JsonDao;
import com.dalvitor.sync.model.PrinterModel;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class PrinterFormDialog extends JDialog {

	/**
	 * Set true only after a successful save, and read by showDialog once the dialog has been
	 * disposed.
	 */
	private boolean resultOk;
	/**
	 * Null for a new printer. Otherwise it holds the record given to setModel, which commitChanges
	 * edits in place.
	 */
	private PrinterModel model;
	private ErrorProvider errorProvider = new ErrorProvider();

	public PrinterFormDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Shows a sample address as a hint while the field is empty. This runs after
		// initComponents, because the field is created there.
		txtAddress.setUI(new HintTextFieldUI("10.0.0.1"));
	}

	private void initComponents() {
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		txtName = new JTextField();
		jLabel2 = new JLabel();
		txtAddress = new JTextField();
		jPanel2 = new JPanel();
		btnCancel = new JButton();
		btnSave = new JButton();

		// Closing the window disposes the dialog without touching resultOk, so showDialog reports
		// the close as a cancel.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string");
		setTitle(bundle.getString("PrinterFormDialog.title")); // NOI18N
		jPanel1.setBackground(new Color(255, 255, 255));
		jLabel1.setText(bundle.getString("PrinterFormDialog.jLabel1.text")); // NOI18N

		jLabel2.setText(bundle.getString("PrinterFormDialog.jLabel2.text")); // NOI18N

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup().addGap(20, 20, 20)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(jLabel2).addComponent(jLabel1).addComponent(txtName,
										GroupLayout.DEFAULT_SIZE, 639, Short.MAX_VALUE)
								.addComponent(txtAddress))
						.addGap(20, 20, 20)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup().addGap(28, 28, 28).addComponent(jLabel1)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18).addComponent(jLabel2)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(txtAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addContainerGap(294, Short.MAX_VALUE)));

		getContentPane().add(jPanel1, BorderLayout.CENTER);

		btnCancel.setText(bundle.getString("PrinterFormDialog.btnCancel.text")); // NOI18N
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		btnSave.setText(bundle.getString("PrinterFormDialog.btnSave.text")); // NOI18N
		btnSave.setToolTipText(bundle.getString("PrinterFormDialog.btnSave.toolTipText")); // NOI18N
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnSaveActionPerformed(evt);
			}
		});

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING,
						jPanel2Layout.createSequentialGroup().addContainerGap(487, Short.MAX_VALUE)
								.addComponent(btnSave).addGap(6, 6, 6).addComponent(btnCancel).addGap(6, 6, 6)));
		jPanel2Layout
				.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
								.addGap(6, 6, 6)
								.addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(btnCancel).addComponent(btnSave))
								.addGap(6, 6, 6)));

		getContentPane().add(jPanel2, BorderLayout.PAGE_END);

		pack();
	}

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		resultOk = false;
		dispose();
	}

	/**
	 * Any exception from validation or the DAO is shown as an error and the dialog stays open, so
	 * the user can correct the input or cancel.
	 */
	private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			if (isInputValid()) {
				JsonDao<PrinterModel> dao = JsonDB.getDao(PrinterModel.class);
				dao.save(commitChanges());
				resultOk = true;
				dispose();
			}
		} catch (Exception e) {
			SwingUtil.showError(this, e);
		}
	}

	/**
	 * Checks stop at the first failure and mark only that field. Earlier marks are cleared first,
	 * so a corrected field loses its mark on the next attempt.
	 */
	public boolean isInputValid() throws Exception {
		errorProvider.clear();

		if (txtName.getText().trim().isEmpty()) {
			errorProvider.setError(txtName, Lang.get("validation.required", ""));
			return false;
		}

		if (txtAddress.getText().trim().isEmpty()) {
			errorProvider.setError(txtAddress, Lang.get("validation.required", ""));
			return false;
		}

		String uuid = model != null ? model.uuid : null;
		String address = txtAddress.getText().trim();
		JsonDao<PrinterModel> dao = JsonDB.getDao(PrinterModel.class);
		PrinterModel exists = dao.find(it -> it.address.equals(address) && !it.uuid.equals(uuid));
		if (exists != null) {
			errorProvider.setError(txtAddress, Lang.get("validation.exists", ""));
			return false;
		}

		return true;
	}

	/**
	 * When the dialog is modal, setVisible blocks until a handler calls dispose, so resultOk
	 * already holds the outcome afterwards. It is reset first so that a reused dialog does not
	 * report an earlier save.
	 */
	public boolean showDialog(Component component) {
		resultOk = false;
		setLocationRelativeTo(component);
		setVisible(true);
		return resultOk;
	}

	public PrinterModel getModel() {
		return model;
	}

	/**
	 * The model is dereferenced here, so it must not be null. Its fields fill the text boxes, and
	 * the same object is later overwritten by commitChanges.
	 */
	public void setModel(PrinterModel model) {
		this.model = model;

		txtName.setText(model.name);
		txtAddress.setText(model.address);

	}

	/**
	 * Creates a model when none was loaded, then writes the trimmed field values into it. The
	 * returned object is what Save passes to the DAO.
	 */
	public PrinterModel commitChanges() {

		if (model == null) {
			model = new PrinterModel();
		}

		model.name = txtName.getText().trim();
		model.address = txtAddress.getText().trim();

		return model;
	}

	private javax.swing.JButton btnCancel;
	private javax.swing.JButton btnSave;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JTextField txtAddress;
	private javax.swing.JTextField txtName;
}
