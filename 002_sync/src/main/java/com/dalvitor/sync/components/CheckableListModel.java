package com.dalvitor.sync.components;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Clase para gestionar un modelo de lista con elementos marcables.
 *
 * @param <T> Tipo de los elementos de la lista.
 */
public class CheckableListModel<T> extends DefaultListModel<T> {

	/** Mapa que almacena el estado de marcado de cada elemento. */
	private final Map<T, Boolean> checkStatusMap = new HashMap<>();

	public CheckableListModel() {
		// A removed element takes its check state with it, so it is no longer returned as checked
		// and an equal element added later starts unchecked.
		addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				checkStatusMap.keySet().removeIf(element -> !contains(element));
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
			}
		});
	}

	/**
	 * Establece el estado de marcado de un elemento en la lista.
	 *
	 * @param index     Índice del elemento.
	 * @param isChecked Estado de marcado a establecer.
	 */
	public void setChecked(int index, boolean isChecked) {
		// Check state is keyed by element value, not index. Equal elements share one state, and a
		// state follows its element when rows move.
		T element = get(index);
		checkStatusMap.put(element, isChecked);
		fireContentsChanged(this, index, index);
	}

	/**
	 * Verifica si un elemento está marcado en la lista.
	 *
	 * @param index Índice del elemento a verificar.
	 * @return `true` si el elemento está marcado, `false` en caso contrario.
	 */
	public boolean isChecked(int index) {
		T element = get(index);
		return checkStatusMap.getOrDefault(element, false);
	}

	/**
	 * Limpia el estado de marcado de todos los elementos.
	 */
	public void clearChecks() {
		checkStatusMap.clear();
		fireContentsChanged(this, 0, getSize() - 1);
	}

	/**
	 * Marca o desmarca todos los elementos en la lista.
	 *
	 * @param check Boolean que indica si se deben marcar o desmarcar todos los
	 *              elementos.
	 */
	public void checkAll(boolean check) {
		// Fires one change event per row.
		for (int i = 0; i < getSize(); i++) {
			setChecked(i, check);
		}
	}

	/**
	 * Obtiene una lista de elementos que están marcados.
	 *
	 * @return Lista de elementos marcados.
	 */
	public List<T> getCheckedItems() {
		// The order follows the hash map, not the order of the list.
		List<T> checkedItems = new ArrayList<>();
		for (Map.Entry<T, Boolean> entry : checkStatusMap.entrySet()) {
			if (entry.getValue()) {
				checkedItems.add(entry.getKey());
			}
		}
		return checkedItems;
	}

	/**
	 * Configura un JList con elementos marcables.
	 *
	 * @param list JList a configurar.
	 */
	public void configureList(JList<T> list) {
		list.setCellRenderer(new CheckBoxCellRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Drops the click listener of an earlier call first, so calling this again does not stack
		// toggles and one click flips a box only once. The look and feel's listeners stay.
		removeClickListeners(list);
		attachClickListener(list);
		list.setModel(this);
	}

	/**
	 * Adjunta un listener de clic al JList.
	 *
	 * @param list JList al que se adjunta el listener.
	 */
	private void attachClickListener(JList<T> list) {
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// locationToIndex gives -1 only for an empty list. Otherwise it returns the
				// nearest row, so the bounds check keeps a click below the last item from
				// toggling that item.
				int index = (list.locationToIndex(e.getPoint()));
				if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint())) {
					setChecked(index, !isChecked(index));
				}
			}
		});
	}

	/**
	 * Elimina de un JList los listeners de clic que añadió esta clase.
	 *
	 * @param list JList del que se eliminan los listeners.
	 */
	private static void removeClickListeners(JList<?> list) {
		for (MouseListener ml : list.getMouseListeners()) {
			if (ml.getClass().getEnclosingClass() == CheckableListModel.class) {
				list.removeMouseListener(ml);
			}
		}
	}

}
