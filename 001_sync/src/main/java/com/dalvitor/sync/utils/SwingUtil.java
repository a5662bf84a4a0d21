/*
 * Static Swing helpers with no shared state, covering component lookup and hit-testing, enabling a
 * whole tree, label and scroll settings, error dialogs, the clipboard and bringing a frame to
 * front. rightClick builds one menu through popupRightClick and attaches it to every field it is
 * given. The menu's actions work on whichever text component has focus, so one menu serves several
 * fields.
 */
package com.dalvitor.sync.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.lang.reflect.Array;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import juno.util.Strings;

public class SwingUtil {

	@SuppressWarnings("unchecked")
	public static <T> T[] getComponents(Container container, Class<T> clazz) {
		Component[] components = container.getComponents();
		T[] result = (T[]) Array.newInstance(clazz, components.length);
		for (int i=0;i<components.length;i++) {
			result[i] = (T) components[i];
		}
		return result;		
	}

	public static void setTextHtml(JLabel lbl, String text) {
		// Wrapping the text in html tags makes the label render it as HTML, so markup inside text
		// takes effect.
		lbl.setText(Strings.concat("<html>", text, "</html>"));
	}

	public static void adjustSpeedScroll(JScrollPane scrollPane, int velocidadUnitaria, int velocidadBloque) {
		// Obtener la barra vertical del JScrollPane
		JScrollBar barraVertical = scrollPane.getVerticalScrollBar();
		// Establecer el incremento de unidad (velocidad de rotación pequeña)
		barraVertical.setUnitIncrement(velocidadUnitaria);
		// Establecer el incremento de bloque (velocidad al hacer clic en el borde de la barra)
		barraVertical.setBlockIncrement(velocidadBloque);

		// Obtener la barra horizontal del JScrollPane
		JScrollBar barraHorizontal = scrollPane.getHorizontalScrollBar();
		// Establecer el incremento de unidad (velocidad de rotación pequeña)
		barraHorizontal.setUnitIncrement(velocidadUnitaria);
		// Establecer el incremento de bloque (velocidad al hacer clic en el borde de la barra)
		barraHorizontal.setBlockIncrement(velocidadBloque);
	}

	public static void showError(Component v, Exception e) {
		String msg = e.getMessage();
		// A null or empty message makes the dialog show the exception's canonical class name, so
		// the user never sees a blank error. The dialog is modal, so the exception is logged only
		// after it is closed.
		if (Strings.isEmpty(msg))
			JOptionPane.showMessageDialog(v, e.getClass().getCanonicalName(), "Error", JOptionPane.ERROR_MESSAGE);
		else
			JOptionPane.showMessageDialog(v, msg, "Error", JOptionPane.ERROR_MESSAGE);
		Log.e(e);
	}

	public static JPopupMenu popupRightClick() {
		// Each call creates a fresh menu. The editor-kit actions act on the focused text
		// component, not on a fixed one.
		JPopupMenu menu = new JPopupMenu();
		Action cut = new DefaultEditorKit.CutAction();
		cut.putValue(Action.NAME, "Cut");
		cut.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control X"));
		menu.add(cut);
		Action copy = new DefaultEditorKit.CopyAction();
		copy.putValue(Action.NAME, "Copy");
		copy.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
		menu.add(copy);
		Action paste = new DefaultEditorKit.PasteAction();
		paste.putValue(Action.NAME, "Paste");
		paste.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
		menu.add(paste);
		Action selectAll = new SelectAll();
		menu.add(selectAll);
		return menu;
	}

	/**
	 * Text action shown as "Select All" with Ctrl+A; it selects the whole text of the focused text
	 * component and asks for focus on it again so further keys go there.
	 */
	public static class SelectAll extends TextAction {
		public SelectAll() {
		    super("Select All");
		    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control A"));
		}
		public void actionPerformed(ActionEvent e) {
			JTextComponent component = getFocusedComponent();
			component.selectAll();
			component.requestFocusInWindow();   
		}
	}

	public static void rightClick(JTextComponent ... texts) {
		// A single menu instance is shared by every given component. With no arguments the menu is
		// built but attached nowhere.
		JPopupMenu menu = popupRightClick();
		for(JTextComponent text : texts)
			text.setComponentPopupMenu(menu);
	}

	public static void copyToClipboard(String str) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection ss = new StringSelection(str);
		// The selection is passed as both contents and owner, so it is notified when another copy
		// replaces it.
		cb.setContents(ss, ss);
	}

	public static void setEnable(Component container, boolean enable) {
		container.setEnabled(enable);
		// The cast requires every component reached to be a Container, as every Swing JComponent
		// is. The flag is set on the component first, then on each descendant depth first.
		Component[] components = ((Container)container).getComponents();
		for (Component component : components)
			setEnable(component, enable);
	}

	public static void commitEdit(JSpinner ... spinners) {
		for (JSpinner spinner : spinners)
			try {
				// Each spinner is committed separately. One whose text can't be parsed throws, is
				// skipped, and the remaining spinners are still committed.
				spinner.commitEdit();
			}
			catch(Exception e) {};
	}

	public static Component findComponentByPoint(Container container, Point p, boolean recursive) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component it = container.getComponent(i);
			int x1 = it.getX();
			int x2 = it.getX() + it.getWidth();
			int y1 = it.getY();
			int y2 = it.getY() + it.getHeight();
			// p is in container's coordinates. Bounds are inclusive on both edges: a child at x=10
			// with width 20 matches x from 10 to 30, so on a shared edge the lower-indexed child
			// wins.
			if (p.x >= x1 && p.x <= x2 && p.y >= y1 && p.y <= y2) {
				// Only JPanels are descended into, after converting the point into the panel's
				// coordinates. If no child of the panel contains it, the result is null rather
				// than the panel.
				if (recursive && it instanceof JPanel) {
					JPanel panel = (JPanel)it;
					Point contextPoint = SwingUtilities.convertPoint(container, p, panel);
					return findComponentByPoint(panel, contextPoint, recursive);
				}
				else {
					return it;
				}
			}
		}
		return null;
	}

	public static void frameFocus(JFrame frame) {
		frame.setVisible(true);
		int state = frame.getExtendedState();
		// Clearing only the ICONIFIED bit restores a minimized window while keeping any maximized
		// bits.
		state &= ~Frame.ICONIFIED;
		frame.setExtendedState(state);
		// Briefly setting always-on-top lifts the frame above other windows. Resetting it
		// afterwards restores normal stacking.
		frame.setAlwaysOnTop(true);    
		frame.toFront();
		frame.requestFocus();
		frame.setAlwaysOnTop(false);
	}

}
