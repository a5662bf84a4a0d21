/*
 * Lets the user calibrate a label printer by choosing a connection (an installed driver printer or
 * an IP address), a command language (ZPL or TSPL) and a media type, then writing the matching
 * command strings to the printer. Pressing the button picks the calibrate method from the language
 * radio; each sendCommand call obtains a fresh PrinterSocket from newSocket, writes one command
 * plus a CRLF suffix and closes the socket. The radio choices, the IP text and the selected driver
 * printer are read from LocalStorage when the window opens and written back when it closes, using
 * index codes 0, 1 and 2 for the radio groups. updateComponent shows either the IP field or the
 * printer list, following the connection radio. All printer I/O runs on the Swing event thread, so
 * the dialog stays unresponsive until every write has finished or failed.
 */
package com.dalvitor.sync.ui.tools;

import com.dalvitor.sync.components.HintTextFieldUI;
import com.dalvitor.sync.components.Toast;
import com.dalvitor.sync.print.PrinterSocketFactory;
import com.dalvitor.sync.storage.LocalStorage;
import com.dalvitor.sync.utils.Log;
import com.dalvitor.sync.utils.SwingUtil;
import com.ribetec.sdk.printer.NetPrinter;
import com.ribetec.sdk.printer.PrinterSocket;
import com.ribetec.sdk.printer.desktop.PrintServiceUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import juno.util.Strings;

/**
 * Dialog that sends calibration commands to a ZPL or TSPL label printer.
 */
public class CalibratePrinterDialog extends JDialog {

    /**
     * Return status of the dialog.
     */
    private boolean resultOk;

    /**
     * initComponents must run first because it creates every field used afterwards; the hint UI
     * only draws sample placeholder text in the empty IP field, and the driver-printer combo is
     * passed to PrintServiceUtils.fill so newSocket can later read the selected entry through
     * toString.
     */
    public CalibratePrinterDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        txtIpAddress.setUI(new HintTextFieldUI("192.168.0.117")); // NOI18N
        PrintServiceUtils.fill(cbDriverPrinters);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Each button group makes its radios mutually exclusive; the calibrate, save and load
        // methods rely on exactly one radio per group being selected.
        btnGroupPrinterConnection = new javax.swing.ButtonGroup();
        btnGroupPrinterMode = new javax.swing.ButtonGroup();
        btnMediaType = new javax.swing.ButtonGroup();
        centerPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        rbtnDriverPrinter = new javax.swing.JRadioButton();
        rbtnIp = new javax.swing.JRadioButton();
        lblIpAddress = new javax.swing.JLabel();
        txtIpAddress = new javax.swing.JTextField();
        lblDriverPrinters = new javax.swing.JLabel();
        cbDriverPrinters = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        rbtnZpl = new javax.swing.JRadioButton();
        rbtnTspl = new javax.swing.JRadioButton();
        jLabel3 = new javax.swing.JLabel();
        rbtnGap = new javax.swing.JRadioButton();
        rbtnBlackMark = new javax.swing.JRadioButton();
        rbtnContinuous = new javax.swing.JRadioButton();
        btnPanel = new javax.swing.JPanel();
        btnCalibrate = new javax.swing.JButton();

        // DISPOSE_ON_CLOSE makes closing the window dispose it, which fires windowClosed and so
        // runs savePreferences.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/dalvitor/sync/assets/lang/string"); // NOI18N
        setTitle(bundle.getString("CalibratePrinterDialog.title")); // NOI18N
        // windowOpened sets field visibility and restores saved choices; windowClosed persists
        // them, so choices survive between openings of the dialog.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        centerPanel.setBackground(new java.awt.Color(255, 255, 255));

        jLabel1.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
        jLabel1.setText(bundle.getString("CalibratePrinterDialog.jLabel1.text")); // NOI18N

        btnGroupPrinterConnection.add(rbtnDriverPrinter);
        // The driver connection is the default; loadPreferences may switch to IP, which fires
        // rbtnIp's item listener and reruns updateComponent.
        rbtnDriverPrinter.setSelected(true);
        rbtnDriverPrinter.setText(bundle.getString("CalibratePrinterDialog.rbtnDriverPrinter.text")); // NOI18N
        rbtnDriverPrinter.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                rbtnDriverPrinterItemStateChanged(evt);
            }
        });

        btnGroupPrinterConnection.add(rbtnIp);
        rbtnIp.setText(bundle.getString("CalibratePrinterDialog.rbtnIp.text")); // NOI18N
        rbtnIp.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                rbtnIpItemStateChanged(evt);
            }
        });

        lblIpAddress.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
        lblIpAddress.setText(bundle.getString("CalibratePrinterDialog.lblIpAddress.text")); // NOI18N

        lblDriverPrinters.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
        lblDriverPrinters.setText(bundle.getString("CalibratePrinterDialog.lblDriverPrinters.text")); // NOI18N

        jLabel2.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
        jLabel2.setText(bundle.getString("CalibratePrinterDialog.jLabel2.text")); // NOI18N

        btnGroupPrinterMode.add(rbtnZpl);
        // ZPL is the default language when no preference has been saved (stored value 0).
        rbtnZpl.setSelected(true);
        rbtnZpl.setText(bundle.getString("CalibratePrinterDialog.rbtnZpl.text")); // NOI18N

        btnGroupPrinterMode.add(rbtnTspl);
        rbtnTspl.setText(bundle.getString("CalibratePrinterDialog.rbtnTspl.text")); // NOI18N

        jLabel3.setFont(new java.awt.Font("Segoe UI", 1, 15)); // NOI18N
        jLabel3.setText(bundle.getString("CalibratePrinterDialog.jLabel3.text")); // NOI18N

        btnMediaType.add(rbtnGap);
        // Gap media is the default, matching stored media code 0.
        rbtnGap.setSelected(true);
        rbtnGap.setText(bundle.getString("CalibratePrinterDialog.rbtnGap.text")); // NOI18N

        btnMediaType.add(rbtnBlackMark);
        rbtnBlackMark.setText(bundle.getString("CalibratePrinterDialog.rbtnBlackMark.text")); // NOI18N

        btnMediaType.add(rbtnContinuous);
        rbtnContinuous.setText(bundle.getString("CalibratePrinterDialog.rbtnContinuous.text")); // NOI18N

        // GroupLayout stacks the connection, language and media sections in one column; because
        // GroupLayout collapses invisible components by default, hiding the IP or printer inputs
        // also removes their space.
        javax.swing.GroupLayout centerPanelLayout = new javax.swing.GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        centerPanelLayout.setHorizontalGroup(
            centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(centerPanelLayout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(centerPanelLayout.createSequentialGroup()
                        .addGroup(centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(txtIpAddress)
                            .addComponent(cbDriverPrinters, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(centerPanelLayout.createSequentialGroup()
                                .addGroup(centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(lblDriverPrinters)
                                    .addComponent(jLabel1)
                                    .addGroup(centerPanelLayout.createSequentialGroup()
                                        .addComponent(rbtnDriverPrinter)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(rbtnIp))
                                    .addComponent(lblIpAddress))
                                .addGap(0, 285, Short.MAX_VALUE)))
                        .addGap(20, 20, 20))
                    .addGroup(centerPanelLayout.createSequentialGroup()
                        .addGroup(centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(centerPanelLayout.createSequentialGroup()
                                .addComponent(rbtnGap)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(rbtnBlackMark)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(rbtnContinuous))
                            .addComponent(jLabel3)
                            .addGroup(centerPanelLayout.createSequentialGroup()
                                .addComponent(rbtnZpl)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(rbtnTspl)))
                        .addGap(0, 0, Short.MAX_VALUE))))
        );
        centerPanelLayout.setVerticalGroup(
            centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbtnDriverPrinter)
                    .addComponent(rbtnIp))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblIpAddress)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtIpAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblDriverPrinters)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbDriverPrinters, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbtnZpl)
                    .addComponent(rbtnTspl))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(centerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbtnGap)
                    .addComponent(rbtnBlackMark)
                    .addComponent(rbtnContinuous))
                .addContainerGap(111, Short.MAX_VALUE))
        );

        // The form sits in the centre of the BorderLayout and the calibrate button in the bottom
        // strip.
        getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

        btnCalibrate.setText(bundle.getString("CalibratePrinterDialog.btnCalibrate.text")); // NOI18N
        btnCalibrate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCalibrateActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout btnPanelLayout = new javax.swing.GroupLayout(btnPanel);
        btnPanel.setLayout(btnPanelLayout);
        btnPanelLayout.setHorizontalGroup(
            btnPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(btnPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnCalibrate)
                .addContainerGap(558, Short.MAX_VALUE))
        );
        btnPanelLayout.setVerticalGroup(
            btnPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, btnPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnCalibrate)
                .addContainerGap())
        );

        getContentPane().add(btnPanel, java.awt.BorderLayout.PAGE_END);

        // pack sizes the dialog to the preferred layout sizes, so this must come after every
        // component is added.
        pack();
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Only the SELECTED event is handled, since switching radios also fires a DESELECTED event on
	 * the other button and one refresh is enough.
	 */
	private void rbtnDriverPrinterItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_rbtnDriverPrinterItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			updateComponent();
		}
	}//GEN-LAST:event_rbtnDriverPrinterItemStateChanged

	private void rbtnIpItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_rbtnIpItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			updateComponent();
		}
	}//GEN-LAST:event_rbtnIpItemStateChanged

	/**
	 * updateComponent runs before loadPreferences so visibility is correct even when the stored
	 * connection is 0: reselecting the already selected driver radio fires no item event, so its
	 * listener would not refresh the fields.
	 */
	private void formWindowOpened(WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
		updateComponent();
		loadPreferences();
	}//GEN-LAST:event_formWindowOpened

	/**
	 * Runs once the dialog is disposed, so the last choices are stored whether the user calibrated
	 * or not.
	 */
	private void formWindowClosed(WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
		savePreferences();
	}//GEN-LAST:event_formWindowClosed

	/**
	 * Reads the stored values with defaults of 0 and an empty string; unknown codes match no case
	 * and leave the current radio as it is, for example a stored connection value of 5 keeps the
	 * driver radio selected.
	 */
	private void loadPreferences() {
		LocalStorage prefs = LocalStorage.get(CalibratePrinterDialog.class);

		{
			int printerConnectionType = prefs.getInt("btnGroupPrinterConnection", 0);
			switch (printerConnectionType) {
			case 0:
				rbtnDriverPrinter.setSelected(true);
				break;
			case 1:
				rbtnIp.setSelected(true);
				break;
			}

			txtIpAddress.setText(prefs.getString("txtIpAddress", ""));
			// On a non-editable JComboBox, Swing leaves the selection unchanged when the stored
			// name is not one of the listed printers, such as after a printer has been removed.
			cbDriverPrinters.setSelectedItem(prefs.getString("cbDriverPrinters", ""));
		}

		{
			int printerMode = prefs.getInt("btnGroupPrinterMode", 0);
			switch (printerMode) {
			case 0:
				rbtnZpl.setSelected(true);
				break;
			case 1:
				rbtnTspl.setSelected(true);
				break;
			}
			
			int mediaType = prefs.getInt("btnMediaType", 0);
			switch (mediaType) {
			case 0:
				rbtnGap.setSelected(true);
				break;
			case 1:
				rbtnBlackMark.setSelected(true);
				break;
			case 2:
				rbtnContinuous.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Writes the same keys that loadPreferences reads, encoding each radio group as the index of
	 * its selected button (connection 0 or 1, language 0 or 1, media 0, 1 or 2).
	 */
	private void savePreferences() {
		LocalStorage prefs = LocalStorage.get(CalibratePrinterDialog.class);

		if (rbtnDriverPrinter.isSelected()) {
			prefs.put("btnGroupPrinterConnection", 0);
		} else if (rbtnIp.isSelected()) {
			prefs.put("btnGroupPrinterConnection", 1);
		}
		
		prefs.put("txtIpAddress", txtIpAddress.getText());
		// The selected item is stored as an Object and may be null when the combo is empty.
		prefs.put("cbDriverPrinters", cbDriverPrinters.getSelectedItem());

		if (rbtnZpl.isSelected()) {
			prefs.put("btnGroupPrinterMode", 0);
		} else if (rbtnTspl.isSelected()) {
			prefs.put("btnGroupPrinterMode", 1);
		}
		
		if (rbtnGap.isSelected()) {
			prefs.put("btnMediaType", 0);
		} else if (rbtnBlackMark.isSelected()) {
			prefs.put("btnMediaType", 1);
		} else if (rbtnContinuous.isSelected()) {
			prefs.put("btnMediaType", 2);
		}

		// commit is called only after every key has been put, so all values are saved together.
		prefs.commit();
	}

	/**
	 * Shows the success toast only when every command was written without throwing; any exception
	 * from socket creation, opening or writing skips the toast, restores the cursor and reports
	 * the error through SwingUtil.showError.
	 */
	private void btnCalibrateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCalibrateActionPerformed
		try {
			// The wait cursor signals the blocking I/O that follows; both exit paths reset it to
			// the default cursor.
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			if (rbtnZpl.isSelected()) {
				calibrateAsZpl();
			} else if (rbtnTspl.isSelected()) {
				calibrateAsTspl();
			}

			Toast.makeToast(btnPanel, "Success", 3000, Toast.Style.SUCCESS).show();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			
		} catch (Exception e) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			SwingUtil.showError(this, e);
		}
	}//GEN-LAST:event_btnCalibrateActionPerformed

	/**
	 * Sends two separate commands, each over its own socket: first a format block that resets
	 * layout and print settings, then the calibration string. For gap media, calibrating opens,
	 * writes to and closes a connection twice.
	 */
	private void calibrateAsZpl() throws Exception {
		// Send ZPL command to set metrics
		sendCommand("^XA ^LT0 ^LS0 ^LH0,0 ^PON ^PMN ^JMA ^BY2,3,10 ^MD0 ^PRA,D,A ^XZ");

		// Send calibrate command
		if (rbtnGap.isSelected()) {
			// The three calibration strings differ only in the ^MN media-tracking letter (Y, M or
			// N); each then runs ~JC to calibrate and ^JUS to save the settings.
			sendCommand("^XA^MNY^XZ ~JC^XA^JUS^XZ");
		} else if (rbtnBlackMark.isSelected()) {
			sendCommand("^XA^MNM^XZ ~JC^XA^JUS^XZ");
		} else if (rbtnContinuous.isSelected()) {
			sendCommand("^XA^MNN^XZ ~JC^XA^JUS^XZ");
		}
	}

	/**
	 * TSPL needs a single command: gap or black-line sensor detection, or GAP 0,0 for continuous
	 * media.
	 */
	private void calibrateAsTspl() throws Exception {
		// Send calibrate command
		if (rbtnGap.isSelected()) {
			sendCommand("GAPDETECT");
		} else if (rbtnBlackMark.isSelected()) {
			sendCommand("BLINEDETECT");
		} else if (rbtnContinuous.isSelected()) {
			sendCommand("GAP 0,0");
		}
	}

	/**
	 * Builds the socket for the selected connection. A null or blank printer name and a blank
	 * trimmed IP both raise the same user-facing "Select a printer" message. Reaching the final
	 * throw would need neither connection radio selected.
	 */
	private PrinterSocket newSocket() throws Exception {
		if (rbtnDriverPrinter.isSelected()) {
			Object selectedPrinter = cbDriverPrinters.getSelectedItem();
			String printerName = selectedPrinter == null ? "" : selectedPrinter.toString();
			if (Strings.isBlank(printerName)) {
				throw new Exception("Select a printer");
			}

			// The name passed is the combo entry's toString, as shown in the list.
			return PrinterSocketFactory.createSocketForDriverPrinter(printerName, true);
		}

		if (rbtnIp.isSelected()) {
			String printerIp = txtIpAddress.getText().trim();
			if (Strings.isBlank(printerIp)) {
				throw new Exception("Select a printer");
			}

			// Only blank input is rejected here, so a malformed address fails later in open or
			// write.
			return new NetPrinter(printerIp);
		}

		throw new RuntimeException("Connection type not available");
	}

	/**
	 * Every command is followed by CRLF, which terminates the TSPL commands; the ZPL strings
	 * receive the same suffix.
	 */
	private void sendCommand(String command) throws Exception {
		sendCommand(command, "\r\n");
	}
	
	/**
	 * Opens, writes and closes the socket. Because close sits in finally, the connection is
	 * released even when open or write throws, and the exception still reaches
	 * btnCalibrateActionPerformed. An empty or null suffix is skipped by the isNotEmpty check.
	 */
	private void sendCommand(String command, String suffix) throws Exception {
		final PrinterSocket socket = newSocket();
		
		Log.d("CalibratePrinterDialog.send:"
				+"\n\tname:"+ socket.getId()
				+"\n\tcommand:"+ command);
		
		try {
			// open is given a 4000L timeout and close a 250L one, in units set by PrinterSocket.
			socket.open(4000L);
			Log.d("ToolsDialog.open: type:"+ socket.getClass().getCanonicalName() +", id:"+ socket.getId());
			
			// String.getBytes with no argument encodes with the platform default charset; the
			// command strings shown are plain ASCII.
			socket.write(command.getBytes());
			Log.d("ToolsDialog.write:"+ socket.getId());
			
			// Optional suffix written after the command
			if (Strings.isNotEmpty(suffix)) {
				socket.write(suffix.getBytes()); 
			}
		} finally {
			socket.close(250L);
			Log.d("ToolsDialog.close:"+ socket.getId());
		}
	}

	/**
	 * Shows the input that matches the connection radio and hides the other. Hidden fields keep
	 * their text, so savePreferences stores both the IP and the printer name whichever connection
	 * is chosen.
	 */
	private void updateComponent() {
		if (rbtnDriverPrinter.isSelected()) {
			lblIpAddress.setVisible(false);
			txtIpAddress.setVisible(false);
			lblDriverPrinters.setVisible(true);
			cbDriverPrinters.setVisible(true);
		} else if (rbtnIp.isSelected()) {
			lblIpAddress.setVisible(true);
			txtIpAddress.setVisible(true);
			lblDriverPrinters.setVisible(false);
			cbDriverPrinters.setVisible(false);
		}
	}

	/**
	 * Opens the dialog.
	 *
	 * @param component - the parent component for the dialog; can be null
	 * @return the result flag after the dialog is closed
	 */
	public boolean showDialog(Component component) {
		// The flag is reset before showing, so a value left over from an earlier opening is not
		// returned.
		resultOk = false;
		setLocationRelativeTo(component);
		// For a modal dialog, setVisible blocks until the window closes, so resultOk is read only
		// after the user has finished.
		setVisible(true);
		return resultOk;
	}

	// <editor-fold defaultstate="collapsed" desc="Variables">//GEN-BEGIN:variables
    private javax.swing.JButton btnCalibrate;
    /**
     * Groups the driver and IP radios; stored under the same name as connection code 0 or 1.
     */
    private javax.swing.ButtonGroup btnGroupPrinterConnection;
    private javax.swing.ButtonGroup btnGroupPrinterMode;
    /**
     * Groups gap, black mark and continuous; stored as media code 0, 1 or 2.
     */
    private javax.swing.ButtonGroup btnMediaType;
    private javax.swing.JPanel btnPanel;
    /**
     * Raw-typed combo; its items are read as Object and converted with toString in newSocket.
     */
    private javax.swing.JComboBox cbDriverPrinters;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel lblDriverPrinters;
    /**
     * Hidden together with txtIpAddress whenever the driver connection is selected.
     */
    private javax.swing.JLabel lblIpAddress;
    private javax.swing.JRadioButton rbtnBlackMark;
    private javax.swing.JRadioButton rbtnContinuous;
    /**
     * Its selection decides whether newSocket builds a driver-printer socket or a NetPrinter.
     */
    private javax.swing.JRadioButton rbtnDriverPrinter;
    private javax.swing.JRadioButton rbtnGap;
    private javax.swing.JRadioButton rbtnIp;
    private javax.swing.JRadioButton rbtnTspl;
    /**
     * Checked before rbtnTspl in btnCalibrateActionPerformed to choose between calibrateAsZpl and
     * calibrateAsTspl.
     */
    private javax.swing.JRadioButton rbtnZpl;
    /**
     * Its trimmed text becomes the NetPrinter address; its untrimmed text is what gets saved.
     */
    private javax.swing.JTextField txtIpAddress;
    // End of variables declaration//GEN-END:variables
	// </editor-fold>
}
