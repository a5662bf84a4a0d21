package com.dalvitor.sync.ui;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Drives Swing forms from a test thread: reads their private fields and runs code on the EDT.
 */
public final class SwingDriver {

	private SwingDriver() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	public interface Action {
		void run() throws Exception;
	}

	public static void onEdt(Action action) throws Exception {
		onEdt(() -> {
			action.run();
			return null;
		});
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** Clicks a button whose action opens a modal dialog, without waiting for it. */
	public static void clickLater(Object owner, String button) throws Exception {
		javax.swing.AbstractButton b = field(owner, button);
		SwingUtilities.invokeLater(b::doClick);
	}

	public static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					// The window shows before its WINDOW_OPENED is queued; after two turns of the
					// queue that event (a windowOpened that loads stored choices) has been handled.
					onEdt(() -> {});
					onEdt(() -> {});
					return type.cast(w);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(type.getSimpleName() + " did not open");
	}

	public static void waitUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !onEdt(condition::getAsBoolean); i++) {
			Thread.sleep(50);
		}
	}
}
