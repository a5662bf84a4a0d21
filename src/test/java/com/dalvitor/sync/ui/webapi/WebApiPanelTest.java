/*
 * Tests that the web API panel moves the running print server to new ports when they are saved.
 * The settings file is copied before each test and written back, or deleted if it did not exist,
 * afterwards; then the service is stopped and AppData reloaded, so each test leaves the stored and
 * loaded settings as it found them.
 */
package com.dalvitor.sync.ui.webapi;

import static com.dalvitor.sync.ui.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.print.FakePrinters;
import com.dalvitor.sync.service.WebPrintService;
import com.dalvitor.sync.storage.AppData;
import com.dalvitor.sync.ui.UI;
import com.dalvitor.sync.utils.FileManager;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class WebApiPanelTest {

	private final File file = new File(FileManager.appDataDir, "data/appData.json");
	private byte[] original;

	@BeforeEach
	void keep() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		UI.setLookAndFeel();
		// Null records that no settings file existed, so restore deletes the file the test
		// creates.
		original = file.exists() ? Files.readAllBytes(file.toPath()) : null;
	}

	@AfterEach
	void restore() throws Exception {
		WebPrintService.getInstance().stop();
		if (original != null)
			Files.write(file.toPath(), original);
		else
			Files.deleteIfExists(file.toPath());
		AppData.load();
	}

	/**
	 * Probes a loopback port by connecting: a refused connection means nothing listens there,
	 * while any other I/O error propagates.
	 */
	private static boolean listening(int port) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}

	@Test
	void savingANewHttpPortRestartsTheRunningServerOnIt() throws Exception {
		int port = FakePrinters.freePort();
		int sport = FakePrinters.freePort();
		AppData.get().webPrintPort = port;
		AppData.get().webPrintSafetyPort = sport;
		WebApiPanel panel = onEdt(() -> {
			WebApiPanel p = new WebApiPanel();
			// updateComponent fills the fields from the ports just set in AppData, as the next
			// assertion checks.
			p.updateComponent();
			return p;
		});
		JTextField txtPort = field(panel, "txtPort");
		JTextField txtSport = field(panel, "txtSport");
		assertEquals(String.valueOf(port), onEdt(() -> txtPort.getText()));

		// The start switch saves the form and starts the server on the ports shown
		onEdt(() -> ((JCheckBox) field(panel, "chckStart")).doClick());
		assertEquals(port, WebPrintService.getInstance().webPrintServer.getActiveHttpPort());
		assertTrue(listening(sport));

		int newPort = FakePrinters.freePort();
		int newSport = FakePrinters.freePort();
		onEdt(() -> {
			txtPort.setText(String.valueOf(newPort));
			txtSport.setText(String.valueOf(newSport));
			((JButton) field(panel, "btnSave")).doClick();
		});
		// With the server running, saving new values must move it: both new ports answer and the
		// old HTTP port no longer does.
		assertEquals(newPort, WebPrintService.getInstance().webPrintServer.getActiveHttpPort());
		assertTrue(listening(newPort));
		assertTrue(listening(newSport));
		assertFalse(listening(port));

		// Both ports were saved
		AppData loaded = AppData.load();
		// Read back from the file rather than the in-memory object, so these confirm the ports
		// were written.
		assertEquals(newPort, loaded.webPrintPort);
		assertEquals(newSport, loaded.webPrintSafetyPort);
	}
}
