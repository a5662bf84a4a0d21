/*
 * Tests the printer calibration dialog against a fake network printer: for each pairing of printer
 * language and media type it clicks Calibrate and compares each job the fake receives with the
 * expected text, then reopens the dialog to see that the last choices were kept.
 */
package com.dalvitor.sync.ui.tools;

import static com.dalvitor.sync.print.FakePrinters.next;
import static com.dalvitor.sync.ui.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.print.FakePrinters;
import com.dalvitor.sync.ui.UI;

import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class ToolsPanelTest {

	@BeforeAll
	static void display() {
		// Swing windows cannot be built without a display, so the whole class is skipped on a
		// headless machine.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		UI.setLookAndFeel();
	}

	/**
	 * Selects each named radio button of the dialog within one EDT step.
	 */
	private static void choose(CalibratePrinterDialog dialog, String... buttons) throws Exception {
		onEdt(() -> {
			for (String b : buttons)
				((AbstractButton) field(dialog, b)).setSelected(true);
		});
	}

	@Test
	void calibrateSendsZplAndTsplMediaCommandsToTheNetworkPrinterAndKeepsTheChoices() throws Exception {
		ToolsPanel panel = onEdt(ToolsPanel::new);
		try (FakePrinters.NetPrinter printer = new FakePrinters.NetPrinter()) {
			// The dialog is found by polling for its window rather than by waiting on the click.
			clickLater(panel, "btnCalibrate");
			CalibratePrinterDialog dialog = waitForWindow(CalibratePrinterDialog.class);
			choose(dialog, "rbtnIp");
			onEdt(() -> ((JTextField) field(dialog, "txtIpAddress")).setText(printer.address()));
			String setup = "^XA ^LT0 ^LS0 ^LH0,0 ^PON ^PMN ^JMA ^BY2,3,10 ^MD0 ^PRA,D,A ^XZ\r\n";
			// Each row holds the language button, the media button, then the jobs expected in
			// order: ZPL rows expect a setup job and then a media job, TSPL rows a single job.
			String[][] cases = {
					{"rbtnZpl", "rbtnGap", setup, "^XA^MNY^XZ ~JC^XA^JUS^XZ\r\n"},
					{"rbtnZpl", "rbtnBlackMark", setup, "^XA^MNM^XZ ~JC^XA^JUS^XZ\r\n"},
					{"rbtnZpl", "rbtnContinuous", setup, "^XA^MNN^XZ ~JC^XA^JUS^XZ\r\n"},
					{"rbtnTspl", "rbtnGap", "GAPDETECT\r\n"},
					{"rbtnTspl", "rbtnBlackMark", "BLINEDETECT\r\n"},
					{"rbtnTspl", "rbtnContinuous", "GAP 0,0\r\n"}};
			for (String[] c : cases) {
				choose(dialog, c[0], c[1]);
				onEdt(() -> ((JButton) field(dialog, "btnCalibrate")).doClick());
				// Starts after the two button names, so a ZPL row reads two jobs and a TSPL row
				// reads one.
				for (int i = 2; i < c.length; i++)
					assertEquals(c[i], next(printer.jobs), c[0] + " " + c[1]);
			}
			onEdt(dialog::dispose);

			// The next opening shows the last choices
			clickLater(panel, "btnCalibrate");
			CalibratePrinterDialog again = waitForWindow(CalibratePrinterDialog.class);
			// Waits until the reopened dialog shows the printer address; fieldOrNull turns a
			// failed field lookup into null instead of an exception.
			waitUntil(() -> printer.address().equals(((JTextField) fieldOrNull(again, "txtIpAddress")).getText()));
			// The last row chose TSPL and continuous media, so those and the IP option must be the
			// selected buttons.
			for (String b : new String[]{"rbtnIp", "rbtnTspl", "rbtnContinuous"})
				assertTrue(onEdt(() -> ((AbstractButton) field(again, b)).isSelected()), b);
			assertEquals(printer.address(), onEdt(() -> ((JTextField) field(again, "txtIpAddress")).getText()));
			onEdt(again::dispose);
		}
	}

	private static Object fieldOrNull(Object owner, String name) {
		try {
			return field(owner, name);
		} catch (Exception e) {
			return null;
		}
	}
}
