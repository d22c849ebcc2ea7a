package ru.vallera.cash.settings;

import org.w3c.dom.Element;

/**
 * The property element of a module config file: {@code <property key="..." value="..." description="..."/>}.
 */
public class PropertyDocument {

	private PropertyDocument() {
	}

	public static class Property {

		private final Element element;

		Property(Element element) {
			this.element = element;
		}

		public String getKey() {
			return element.getAttribute("key");
		}

		public void setKey(String key) {
			element.setAttribute("key", key);
		}

		/**
		 * Null when the attribute is absent.
		 */
		public void setDescription(String description) {
			element.setAttribute("description", description);
		}

		public String getValue() {
			return element.hasAttribute("value") ? element.getAttribute("value") : null;
		}

		public void setValue(String value) {
			if (value == null) {
				element.removeAttribute("value");
			} else {
				element.setAttribute("value", value);
			}
		}
	}
}
