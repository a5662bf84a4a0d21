/*
 * Drives the printer list panel and its form dialog to add, refuse, edit and delete a network
 * printer, checking each step against both the JsonDB store and the panel's list model. Every
 * action runs on the Swing thread through SwingDriver. The dialog is modal, so it is opened with
 * clickLater and found with waitForWindow. save fills and submits the form and reports whether the
 * form closed, and stored clears the DAO cache before each lookup so it reads what was written.
 */
package com.dalvitor.sync.ui.printer;

import static com.dalvitor.sync.ui.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.json.JsonDao;
import com.dalvitor.sync.model.PrinterModel;
import com.dalvitor.sync.print.FakePrinters;
import com.dalvitor.sync.ui.UI;

import java.awt.GraphicsEnvironment;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class PrinterListPanelTest {

	@BeforeAll
	static void display() {
		// Skipped on headless machines, because the test builds real windows.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		UI.setLookAndFeel();
	}

	/** Fills the open form and presses Save; returns whether the form closed (was saved). */
	private static boolean save(PrinterFormDialog form, String name, String address) throws Exception {
		onEdt(() -> {
			((JTextField) field(form, "txtName")).setText(name);
			((JTextField) field(form, "txtAddress")).setText(address);
			((JButton) field(form, "btnSave")).doClick();
		});
		// A form that is still showing means validation refused the input.
		return onEdt(() -> !form.isShowing());
	}

	private static PrinterModel stored(JsonDao<PrinterModel> dao, String address) throws Exception {
		// Without clearing the cache, find could answer from data loaded before the dialog saved.
		dao.invalidateCache();
		return dao.find(it -> address.equals(it.address));
	}

	@Test
	void addEditAndDeleteANetworkPrinterKeptInJsonDB() throws Exception {
		JsonDao<PrinterModel> dao = JsonDB.getDao(PrinterModel.class);
		// A free port makes the address unique, so records left by other runs cannot count as
		// duplicates.
		String address = "127.0.0.1:" + FakePrinters.freePort();
		PrinterListPanel panel = onEdt(() -> {
			PrinterListPanel p = new PrinterListPanel();
			p.updateComponent();
			return p;
		});
		DefaultListModel<PrinterModel> rows = field(panel, "listModel");

		// Add: name and address are required
		clickLater(panel, "btnAddPrinter");
		PrinterFormDialog form = waitForWindow(PrinterFormDialog.class);
		// A blank name or an empty address keeps the form open and stores nothing.
		assertFalse(save(form, " ", address));
		assertFalse(save(form, "Front desk", ""));
		assertNull(stored(dao, address));
		// Surrounding spaces are trimmed on save: the record is found afterwards under the
		// untrimmed address and name.
		assertTrue(save(form, " Front desk ", " " + address + " "));
		PrinterModel added = stored(dao, address);
		assertEquals("Front desk", added.name);
		assertNotNull(added.uuid);
		assertTrue(onEdt(() -> Collections.list(rows.elements()).stream().anyMatch(it -> added.uuid.equals(it.uuid))));

		// A second printer with the same address is refused
		clickLater(panel, "btnAddPrinter");
		PrinterFormDialog duplicate = waitForWindow(PrinterFormDialog.class);
		assertFalse(save(duplicate, "Copy", address));
		// The refused form stays open, so it is cancelled before the count confirms there is
		// exactly one record.
		onEdt(() -> ((JButton) field(duplicate, "btnCancel")).doClick());
		dao.invalidateCache();
		assertEquals(1, dao.all().stream().filter(it -> address.equals(it.address)).count());

		// Edit from the row's menu: same record, new name; its own address is not a duplicate
		JList<?> list = field(panel, "listView");
		// The edit and delete menu items act on the selected row, so the row holding the added
		// uuid is selected first.
		onEdt(() -> list.setSelectedIndex(Collections.list(rows.elements()).stream().map(it -> it.uuid).toList().indexOf(added.uuid)));
		clickLater(panel, "menuItemEditObject");
		PrinterFormDialog edit = waitForWindow(PrinterFormDialog.class);
		assertEquals(address, onEdt(() -> ((JTextField) field(edit, "txtAddress")).getText()));
		assertTrue(save(edit, "Back office", address));
		PrinterModel edited = stored(dao, address);
		assertEquals("Back office", edited.name);
		// The unchanged uuid shows that the edit updated the record and did not add a new one.
		assertEquals(added.uuid, edited.uuid);

		// Delete the selected row
		onEdt(() -> list.setSelectedIndex(Collections.list(rows.elements()).stream().map(it -> it.uuid).toList().indexOf(added.uuid)));
		onEdt(() -> ((javax.swing.JMenuItem) field(panel, "menuItemDeleteObject")).doClick());
		assertNull(stored(dao, address));
		assertFalse(onEdt(() -> Collections.list(rows.elements()).stream().anyMatch(it -> added.uuid.equals(it.uuid))));
	}
}
