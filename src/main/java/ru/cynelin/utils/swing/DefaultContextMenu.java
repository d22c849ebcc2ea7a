/*
 * Attaches a Russian-labelled edit menu to a text component.
 */
package ru.cynelin.utils.swing;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The usual Cut / Copy / Paste / Select all popup menu of a text field.
 */
public final class DefaultContextMenu {
	private DefaultContextMenu() {
	}

	public static void addDefaultContextMenu(JTextComponent component) {
		JPopupMenu menu = new JPopupMenu();
		menu.add(item("Вырезать", component::cut));
		menu.add(item("Копировать", component::copy));
		menu.add(item("Вставить", component::paste));
		menu.addSeparator();
		menu.add(item("Выделить всё", component::selectAll));
		// The component opens this menu itself on the platform's popup trigger, so no mouse
		// listener is needed.
		component.setComponentPopupMenu(menu);
	}

	private static JMenuItem item(String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		// The event is ignored. Each item runs the component method that was bound when the menu
		// was built.
		item.addActionListener(e -> action.run());
		return item;
	}
}
