/*
 * Checks that a ProgressDialog disposed in the same event-thread task that asked to show it does
 * not show once the queued show runs. onEdt runs that task, an empty invokeAndWait lets the queue
 * drain, and the dialog is disposed again whatever the result.
 */
package com.dalvitor.sync.components;

import static com.dalvitor.sync.ui.SwingDriver.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class ProgressDialogTest {

    @Test
    void workDoneBeforeTheQueuedShowRunsLeavesTheDialogClosed() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        ProgressDialog dialog = onEdt(() -> {
            ProgressDialog d = new ProgressDialog().setMessage("Quick").showDialog(null);
            d.dispose();
            return d;
        });
        try {
            // An empty task passed to invokeAndWait runs after every task queued before it, so the
            // queued show has run by the time it returns.
            SwingUtilities.invokeAndWait(() -> { }); // runs after the queued show
            assertFalse(onEdt(dialog::isShowing));
        } finally {
            onEdt(dialog::dispose);
        }
    }
}
