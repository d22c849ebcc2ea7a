/*
 * Describes one barcode operation on a product: a caption, the set of values it acts on, and a
 * Type that sets the input length limit and the keyboard.
 */
package ru.vallera.viki.core.scenarios.purchase.packaging;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

public class BarcodesOperationParam {

	/**
	 * BARCODE limits input to 13 characters and uses the integer keyboard; ARTICLE has a null
	 * limit, meaning no limit, and uses a string keyboard with the NUMPAD layout.
	 */
	public static enum Type {
		BARCODE(13, ShowKeyboardTask.integerTask()),
		ARTICLE(null, ShowKeyboardTask.stringTask(KeyboardLayout.NUMPAD));

		private final Integer maxLength;
		private final ShowKeyboardTask keyboardTask;

		private Type(Integer maxLength, ShowKeyboardTask keyboardTask) {
			this.maxLength = maxLength;
			this.keyboardTask = keyboardTask;
		}

		public Integer getMaxLength() {
			return maxLength;
		}

		public ShowKeyboardTask getKeyboardTask() {
			return keyboardTask;
		}
	}

	private final Set<String> values;
	private final String caption;
	private final Type type;

	public BarcodesOperationParam(String caption, Set<String> values, Type type) {
		this.caption = caption;
		// A null set becomes a new empty HashSet, so getValues never returns null. A non-null set
		// is stored as it is, so changes made through getValues reach the caller's set.
		this.values = ObjectUtils.defaultIfNull(values, new HashSet<>());
		this.type = type;
	}

	public Set<String> getValues() {
		return values;
	}

	public String getCaption() {
		return caption;
	}

	public Type getType() {
		return type;
	}
}
