package ru.vallera.pos.localization;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The message bundles of the modules. A key missing from the module's bundle is looked up in the
 * parent bundle; a key found nowhere gives the key itself.
 */
public final class CoreResBundle {
	private CoreResBundle() {
	}

	public static ResourceBundle getResBundleForName(String name) {
		return getResBundleForName(name, null);
	}

	public static ResourceBundle getResBundleForName(String name, ResourceBundle parent) {
		return new Bundle(name, parent);
	}

	public static String getString(String bundleName, String key) {
		return getResBundleForName(bundleName).getString(key);
	}

	private static final class Bundle extends ResourceBundle {
		private final ResourceBundle own;
		private final ResourceBundle fallback;

		private Bundle(String name, ResourceBundle fallback) {
			ResourceBundle bundle = null;
			try {
				bundle = ResourceBundle.getBundle(name);
			} catch (MissingResourceException e) {
				// no texts for this module: keys are shown
			}
			this.own = bundle;
			this.fallback = fallback;
		}

		@Override
		protected Object handleGetObject(String key) {
			if (own != null && own.containsKey(key)) {
				return own.getObject(key);
			}
			return fallback != null && fallback.containsKey(key) ? fallback.getObject(key) : key;
		}

		@Override
		public Enumeration<String> getKeys() {
			Set<String> keys = new HashSet<>();
			if (own != null) {
				keys.addAll(own.keySet());
			}
			if (fallback != null) {
				keys.addAll(fallback.keySet());
			}
			return Collections.enumeration(keys);
		}
	}
}
